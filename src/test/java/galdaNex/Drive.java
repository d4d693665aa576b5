package galdaNex;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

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
		AtomicReference<BufferedImage> img = new AtomicReference<BufferedImage>();
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage i = new BufferedImage(t.disp.getWidth(), t.disp.getHeight(), BufferedImage.TYPE_INT_RGB);
			t.disp.paint(i.getGraphics());
			img.set(i);
		});
		return img.get();
	}

	/** {r, g, b} of a pixel. */
	static int[] rgb(BufferedImage img, int x, int y) {
		int v = img.getRGB(x, y);
		return new int[]{(v >> 16) & 255, (v >> 8) & 255, v & 255};
	}
}
