package velbeRel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;


import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Starts a Tracker on generated frames and drives it; the job tests extend it. */
public abstract class Drive {

	static final int L = MouseEvent.BUTTON1, R = MouseEvent.BUTTON3;
	static final int SHIFT = InputEvent.SHIFT_DOWN_MASK, CTRL = InputEvent.CTRL_DOWN_MASK;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	void start(int frames) throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), frames, 160, 120));
	}

	void key(int code) throws Exception {
		Gui.key(t.disp, code, 0);
	}

	void key(int code, int mods) throws Exception {
		Gui.key(t.disp, code, mods);
	}

	void click(int button, int[] xy) throws Exception {
		Gui.click(t.disp, xy[0], xy[1], button, 1, 0);
	}

	void click(int button, int[] xy, int mods) throws Exception {
		Gui.click(t.disp, xy[0], xy[1], button, 1, mods);
	}

	/** Double right-click on disk k at the frame shown: adds a cell there and returns it. */
	Cell add(int k) throws Exception {
		int[] c = Gui.centre(k, t.index);
		Gui.click(t.disp, c[0], c[1], R, 2, 0);
		return t.pick;
	}

	/** Right-click on empty ground, which clears the selection. */
	void unpick() throws Exception {
		click(R, new int[]{150, 5});
	}

	/** Goes to frame f from the frame shown by D steps. */
	void go(int f) throws Exception {
		while (t.index != f)
			key(java.awt.event.KeyEvent.VK_D);
	}

	/** Paints the display into an image, as the screen would show it. */
	BufferedImage paint() throws Exception {
		return Gui.shot(t.disp);
	}

	static int[] rgb(BufferedImage img, int x, int y) {
		return Gui.rgb(img, x, y);
	}

	/** The start and end of each waypoint of c, as "s-e s-e ...". */
	static String spans(Cell c) {
		StringBuilder sb = new StringBuilder();
		for (Waypoint w : c.waypoints)
			sb.append(sb.length() > 0 ? " " : "").append(w.start).append('-').append(w.end);
		return sb.toString();
	}

	File file(String name) {
		return new File(tmp.getRoot(), name);
	}
}
