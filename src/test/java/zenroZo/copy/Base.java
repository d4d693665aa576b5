package zenroZo.copy;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;


import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Starts a Tracker on generated frames and drives it; each test gets a fresh one. */
abstract class Base {

	static final int SHIFT = InputEvent.SHIFT_DOWN_MASK, CTRL = InputEvent.CTRL_DOWN_MASK;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	Tracker start(int n) throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), n, 160, 120));
		return t;
	}

	void key(int code) throws Exception {
		Gui.key(t.disp, code, 0);
	}

	void key(int code, int mods) throws Exception {
		Gui.key(t.disp, code, mods);
	}

	/** Goes to frame f with Space and D. */
	void go(int f) throws Exception {
		key(KeyEvent.VK_SPACE);
		for (int i = 0; i < f; i++)
			key(KeyEvent.VK_D);
	}

	/** Double right-click on disk k at the current frame; returns the new cell. */
	Cell add(int k, int mods) throws Exception {
		int[] c = Gui.centre(k, t.index);
		Gui.click(t.disp, c[0], c[1], MouseEvent.BUTTON3, 2, mods);
		return t.pick;
	}

	/** Right-click (select) at x, y. */
	void select(int x, int y) throws Exception {
		Gui.click(t.disp, x, y, MouseEvent.BUTTON3, 1, 0);
	}

	/** Left-click on disk k at frame f (after going there). */
	void waypoint(int k, int f, int mods) throws Exception {
		go(f);
		int[] c = Gui.centre(k, f);
		Gui.click(t.disp, c[0], c[1], MouseEvent.BUTTON1, 1, mods);
	}

	/** The display painted into an image. */
	BufferedImage shot() throws Exception {
		return Gui.shot(t.disp);
	}

	File file(String name) {
		return new File(tmp.getRoot(), name);
	}
}
