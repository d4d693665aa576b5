/*
 * Checks the image modes and the overlays by painting the display and reading pixel colours.
 * imageViews switches F2, F3 and F4 on and back off, measured at disk 2's centre. overlays fits
 * cell a with Shift+R but leaves b without statistics, then checks tags, traces and score
 * colouring.
 */
package teldeTia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

import testkit.Gui;

public class ViewTest extends TrackerCase {

	/**
	 * Rounds the point to the nearest pixel and returns its red, green and blue.
	 */
	private static int[] rgb(BufferedImage img, double x, double y) {
		int p = img.getRGB((int) Math.round(x), (int) Math.round(y));
		return new int[]{(p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff};
	}

	/**
	 * Counts yellowish pixels (red and green above 200, blue below 80) over the full width for y
	 * from 55 to 119.
	 */
	private int yellow() throws Exception {
		BufferedImage img = paint();
		int n = 0;
		for (int x = 0; x < 160; x++)
			for (int y = 55; y < 120; y++) {
				int[] p = rgb(img, x, y);
				if (p[0] > 200 && p[1] > 200 && p[2] < 80)
					n++;
			}
		return n;
	}

	/** F2 stretches min/max, F3 shows the Sobel image, F4 hides the image. */
	@Test
	public void imageViews() throws Exception {
		start(6);
		int[] d = Gui.centre(2, 0);
		// The red value at disk 2's centre with no mode on must lie between 120 and 200.
		int plain = rgb(paint(), d[0], d[1])[0];
		assertTrue("plain " + plain, plain > 120 && plain < 200);
		key(VK_F2);
		assertTrue(rgb(paint(), d[0], d[1])[0] > 240);
		key(VK_F2);
		assertEquals(plain, rgb(paint(), d[0], d[1])[0]);

		key(VK_F3);
		BufferedImage sobel = paint();
		// With F3 on, the disk centre is dark and some pixel 3 to 7 px to its right is above 200.
		assertTrue(rgb(sobel, d[0], d[1])[0] < 40);
		int edge = 0;
		for (int x = d[0] + 3; x < d[0] + 8; x++)
			edge = Math.max(edge, rgb(sobel, x, d[1])[0]);
		assertTrue("edge " + edge, edge > 200);
		key(VK_F3);

		key(VK_F4);
		// With F4 on, the empty spot paints gray 192.
		assertArrayEquals(new int[]{192, 192, 192}, rgb(paint(), 150, 110));
		key(VK_F4);
		assertEquals(plain, rgb(paint(), d[0], d[1])[0]);
	}

	/** T traces, G tags, F10 colour by score (a cell with no statistics here keeps its colour). */
	@Test
	public void overlays() throws Exception {
		start(6);
		Cell a = addCell(2, 0);
		waypoint(2, 5);
		waypoint(2, 0);
		// Only a is fitted; b gets its waypoint later, so b.getStats(3) stays null.
		key(VK_R, SHIFT);
		frame(0);
		Cell b = addCell(1, 0);
		waypoint(1, 5);
		rightClick(150, 110);
		assertNull(t.pick);

		frame(0);
		assertTrue(yellow() > 0);
		key(VK_G);
		assertEquals(0, yellow());

		frame(3);
		DoublePoint at = a.getCenter(3);
		// At frame 3, a's trace paints white at its centre; after T, the same spot shows a reddish
		// id colour.
		assertArrayEquals(new int[]{255, 255, 255}, rgb(paint(), at.x, at.y));
		key(VK_T);
		int[] p = rgb(paint(), at.x, at.y);
		assertTrue("id colour " + p[0] + "," + p[1], p[0] > p[1] + 40);

		assertNull(b.getStats(3));
		key(VK_F10);
		BufferedImage img = paint();
		p = rgb(img, at.x, at.y);
		// Under F10, a turns green while b keeps its bluish colour.
		assertTrue("score colour " + p[0] + "," + p[1], p[1] > p[0] + 100);
		DoublePoint w = b.getWaypointPosition(3);
		p = rgb(img, w.x, w.y);
		assertTrue("b's own colour " + p[0] + "," + p[2], p[2] > p[0] + 40);
	}
}
