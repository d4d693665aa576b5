/*
 * Drives a real Tracker through its display with keys, a wheel event and mouse clicks, then checks
 * the painted screen and the tracker's fields. Each test starts on six generated frames through
 * TrackerCase.start, adds a cell with a double right-click and right-clicks the empty spot at
 * (150, 110). Each view mode is switched on, checked, and switched off again, so later checks
 * still compare against the plain picture.
 */
package ralreVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingUtilities;

import org.junit.Test;

import testkit.Gui;

public class ViewTest extends TrackerCase {

	/**
	 * Reads band 0 of every pixel and keeps the smallest and largest sample. An image with no
	 * pixels gives {Integer.MAX_VALUE, 0}.
	 */
	private static int[] minMax(BufferedImage img) {
		Raster r = img.getRaster();
		int min = Integer.MAX_VALUE, max = 0;
		for (int x = 0; x < r.getWidth(); x++)
			for (int y = 0; y < r.getHeight(); y++) {
				min = Math.min(min, r.getSample(x, y, 0));
				max = Math.max(max, r.getSample(x, y, 0));
			}
		return new int[]{min, max};
	}

	/**
	 * Counts pixels that are exactly yellow, ignoring alpha, in a box 12 wide from x0 and 13 high
	 * from y0 - 12 down to y0. The box must lie inside the image, or getRGB throws.
	 */
	private static int yellow(BufferedImage img, int x0, int y0) {
		int n = 0;
		for (int x = x0; x < x0 + 12; x++)
			for (int y = y0 - 12; y <= y0; y++)
				if ((img.getRGB(x, y) & 0xffffff) == 0xffff00)
					n++;
		return n;
	}

	@Test
	public void imageSobelStretchAndZoom() throws Exception {
		start(6);
		add(40, 40);
		Gui.click(t.disp, 150, 110, MouseEvent.BUTTON3);
		int plain = shot().getRGB(70, 90);

		key(KeyEvent.VK_I);
		assertEquals(0xc0c0c0, shot().getRGB(150, 110) & 0xffffff);
		key(KeyEvent.VK_I);
		assertEquals(plain, shot().getRGB(70, 90));

		key(KeyEvent.VK_F3);
		BufferedImage sobel = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		sobel.getGraphics().drawImage(t.sobelImage, 0, 0, null);
		// A column 5 px right of disk 2's centre at frame 0. With F3 on, the screen there must
		// equal t.sobelImage drawn at its own size into a 160 by 120 RGB image.
		int edge = Gui.centre(2, 0)[0] + 5;
		assertEquals(sobel.getRGB(edge, 90), shot().getRGB(edge, 90));
		assertNotEquals(plain, shot().getRGB(70, 90));
		key(KeyEvent.VK_F3);

		// F2 stretches the frame's range (3500..40000) onto 0..65535
		int[] raw = minMax(t.current);
		key(KeyEvent.VK_F2);
		assertTrue(t.applyMinMax);
		assertEquals(0, minMax(t.current)[0]);
		// The top of the stretch may be off by 1.
		assertEquals(65535, minMax(t.current)[1], 1);
		key(KeyEvent.VK_F2);
		// Pressing F2 again must bring t.current back to the raw minimum.
		assertEquals(raw[0], minMax(t.current)[0]);

		// one wheel notch zooms by 1.5, for painting and for clicks
		int cell = shot().getRGB(40, 40);
		// Dispatches one wheel notch (rotation 1) at (10, 10) on the event thread; invokeAndWait
		// returns once it has been handled.
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		assertEquals(1.5, t.disp.zoom, 1e-9);
		BufferedImage big = shot();
		assertEquals(cell, big.getRGB(60, 60));
		// A right-click at (60, 60) under zoom 1.5 must map back to (40, 40) and pick the one
		// cell.
		Gui.click(t.disp, 60, 60, MouseEvent.BUTTON3);
		assertSame(t.cells.iterator().next(), t.pick);
	}

	@Test
	public void tracesAndTags() throws Exception {
		start(6);
		Cell a = add(40, 40);
		go(5);
		Gui.click(t.disp, 43, 42, MouseEvent.BUTTON1);
		Gui.click(t.disp, 150, 110, MouseEvent.BUTTON3);
		key(KeyEvent.VK_R);
		DoublePoint c = a.getCOM(5);
		// After R, a's centre at frame 5 paints white; after T, that pixel is no longer white.
		assertEquals(0xffffff, shot().getRGB((int) c.x, (int) c.y) & 0xffffff);
		key(KeyEvent.VK_T);
		assertNotEquals(0xffffff, shot().getRGB((int) c.x, (int) c.y) & 0xffffff);

		// the entry tag "e" is drawn at the first vertex in the cell's first frame
		go(0);
		// More than 3 yellow pixels must lie in the box at (43, 40).
		assertTrue(yellow(shot(), 43, 40) > 3);
		key(KeyEvent.VK_G);
		assertEquals(0, yellow(shot(), 43, 40));
	}

	@Test
	public void coloursByScore() throws Exception {
		start(6);
		key(KeyEvent.VK_F);
		add(130, 20);
		Gui.click(t.disp, 150, 110, MouseEvent.BUTTON3);
		BufferedImage byId = shot();
		key(KeyEvent.VK_F4);
		assertTrue(t.color_by_score);
		// found cells have no statistics and keep their colour; the added one (score 1) is green
		BufferedImage byScore = shot();
		assertEquals(byId.getRGB(40, 40), byScore.getRGB(40, 40));
		int p = byScore.getRGB(131, 21);
		// Green means a green channel above 150 with red and blue both below 60; on failure the
		// message shows the pixel in hex.
		assertTrue(Integer.toHexString(p), (p >> 8 & 255) > 150 && (p & 255) < 60 && (p >> 16 & 255) < 60);
		assertNotEquals(byId.getRGB(131, 21), p);
	}
}
