package dorlaNor;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Starts the real dorlaNor Tracker on generated frames and drives it with keys and clicks. */
public abstract class TrackerCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Tracker t;
	File frames;
	private final List<Tracker> started = new ArrayList<Tracker>();

	@After
	public void close() {
		for (Tracker s : started)
			s.dispose();
	}

	Tracker open(int n, int w, int h) throws Exception {
		if (frames == null)
			frames = Gui.frames(tmp.newFolder("frames"), n, w, h);
		t = Gui.start(Tracker::new, frames);
		started.add(t);
		return t;
	}

	void key(int code) throws Exception {
		Gui.key(t.disp, code, 0);
	}

	void key(int code, int mods) throws Exception {
		Gui.key(t.disp, code, mods);
	}

	/** A key whose job opens a file dialog, answered with file (null: cancelled). */
	void fileKey(int code, File file) throws Exception {
		Gui.keyWithFile(t.disp, code, 0, file);
	}

	/** Shows frame f by Space and D presses. */
	void to(int f) throws Exception {
		key(KeyEvent.VK_SPACE);
		for (int i = 0; i < f; i++)
			key(KeyEvent.VK_D);
		assertEquals(f, t.index);
	}

	/** Double right-click: adds a cell, which becomes the selected one. */
	Cell add(int x, int y) throws Exception {
		Gui.click(t.disp, x, y, MouseEvent.BUTTON3, 2, 0);
		return t.pick;
	}

	Cell add(int[] p) throws Exception {
		return add(p[0], p[1]);
	}

	void select(int x, int y) throws Exception {
		Gui.click(t.disp, x, y, MouseEvent.BUTTON3, 1, 0);
	}

	void left(int x, int y, int mods) throws Exception {
		Gui.click(t.disp, x, y, MouseEvent.BUTTON1, 1, mods);
	}

	/** The display painted into an image, as it shows now. */
	BufferedImage shot() throws Exception {
		return Gui.shot(t.disp);
	}

	static int[] rgb(BufferedImage img, int x, int y) {
		return Gui.rgb(img, x, y);
	}

	static void near(int[] want, DoublePoint p, double tol) {
		assertEquals("x of " + p, want[0], p.x, tol);
		assertEquals("y of " + p, want[1], p.y, tol);
	}
}
