package galdaNex;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;


import testkit.Gui;

/** Small steps shared by this package's tests. */
final class Drive {

	private Drive() {
	}

	/** Shows frame n: Space, then D n times. */
	static void go(Tracker t, int n) throws Exception {
		Gui.key(t.disp, KeyEvent.VK_SPACE);
		for (int i = 0; i < n; i++)
			Gui.key(t.disp, KeyEvent.VK_D);
	}

	static void left(Tracker t, int[] p) throws Exception {
		Gui.click(t.disp, p[0], p[1], MouseEvent.BUTTON1);
	}

	static void right(Tracker t, int x, int y) throws Exception {
		Gui.click(t.disp, x, y, MouseEvent.BUTTON3);
	}

	/** Double right-click: adds a cell there and returns it (the new pick). */
	static Cell add(Tracker t, int[] p) throws Exception {
		Gui.click(t.disp, p[0], p[1], MouseEvent.BUTTON3, 2, 0);
		return t.pick;
	}

	/** The display painted into an image, on the event thread; a throw in painting fails the test. */
	static BufferedImage shot(Tracker t) throws Exception {
		return Gui.shot(t.disp);
	}

	/** {r, g, b} of a pixel. */
	static int[] rgb(BufferedImage img, int x, int y) {
		return Gui.rgb(img, x, y);
	}
}
