package beldaRio;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;


import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Starts a Tracker on generated frames and drives it; every test class here extends it. */
abstract class Driver {
	static final int SHIFT = InputEvent.SHIFT_DOWN_MASK, CTRL = InputEvent.CTRL_DOWN_MASK;
	static final int[] EMPTY = {150, 110};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	void start(int n) throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), n, 160, 120));
	}

	void key(int code, int mods) throws Exception {
		Gui.key(t.disp, code, mods);
	}

	void key(int code) throws Exception {
		key(code, 0);
	}

	/** Shows frame f: Space, then D f times. */
	void go(int f) throws Exception {
		key(KeyEvent.VK_SPACE);
		for (int i = 0; i < f; i++)
			key(KeyEvent.VK_D);
		assertEquals(f, t.index);
	}

	void click(int[] p, int button, int clicks, int mods) throws Exception {
		Gui.click(t.disp, p[0], p[1], button, clicks, mods);
	}

	void left(int[] p) throws Exception {
		click(p, MouseEvent.BUTTON1, 1, 0);
	}

	void right(int[] p) throws Exception {
		click(p, MouseEvent.BUTTON3, 1, 0);
	}

	/** Adds a cell on disk k at the frame shown (double right-click); it becomes the picked cell. */
	Cell add(int k, int mods) throws Exception {
		click(Gui.centre(k, t.index), MouseEvent.BUTTON3, 2, mods);
		return t.pick;
	}

	/** Gives the picked cell waypoints on the centre of disk k at frames 0 and last. */
	void follow(int k, int last) throws Exception {
		go(0);
		left(Gui.centre(k, 0));
		go(last);
		left(Gui.centre(k, last));
	}

	/** Answers the file chooser a key opens with file, and waits for the key's job. */
	void keyWithFile(int code, File file) throws Exception {
		Gui.keyWithFile(t.disp, code, 0, file);
	}

	/** The display painted into an image. */
	BufferedImage shot() throws Exception {
		return Gui.shot(t.disp);
	}

	static int[] rgb(BufferedImage img, int[] p) {
		return Gui.rgb(img, p[0], p[1]);
	}

	static void near(int[] expected, DoublePoint p, double tolerance) {
		assertEquals(expected[0], p.x, tolerance);
		assertEquals(expected[1], p.y, tolerance);
	}
}
