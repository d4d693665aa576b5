/*
 * Checks the Tracker's display options: F2 contrast stretch, F3 Sobel view, F4 score colours, T
 * traces, G tags, and panning and zooming by keys, Ctrl+right-drag and the wheel. Most checks
 * paint the display with shot() and read pixel colours. The helpers at the end dispatch synthetic
 * mouse events on the event thread and scan images for sample ranges or exact colour counts.
 */
package zenroZo.copy;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingUtilities;

import org.junit.Test;

import testkit.Gui;

public class ViewTest extends Base {

	/** F2 stretches the shown frame from its minimum to its maximum, F2 again shows it as it is. */
	@Test
	public void f2StretchesMinToMax() throws Exception {
		start(3);
		key(VK_F2);
		int[] range = range(t.current);
		assertEquals(0, range[0]);
		assertTrue("max " + range[1], range[1] >= 65000);
		key(VK_F2);
		// A second F2 shows the frame unstretched, so its minimum rises back above 3000.
		assertTrue("min " + range(t.current)[0], range(t.current)[0] > 3000);
	}

	/** F3 shows the Sobel image; F4 hides the image and colours cells by score, usual colour without stats. */
	@Test
	public void f3SobelAndF4ImageAndScoreColours() throws Exception {
		start(6);
		add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 5, 0);
		go(0);
		// Clicking background clears the selection, so no cell carries the selection colour.
		select(20, 110);
		assertNull(t.pick);

		key(VK_F3);
		BufferedImage sobel = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		sobel.getGraphics().drawImage(t.sobelImage, 0, 0, null);
		BufferedImage img = shot();
		for (int[] p : new int[][]{{100, 43}, {70, 90}, {20, 110}})
			assertEquals(sobel.getRGB(p[0], p[1]), img.getRGB(p[0], p[1]));
		// Pressing F3 again leaves the Sobel view, so the same pixel differs.
		assertNotEquals(sobel.getRGB(100, 43), shotAfter(VK_F3).getRGB(100, 43));

		img = shotAfter(VK_F4);
		// With the image hidden, background pixels take a flat 0xc0c0c0 grey.
		assertEquals(0xc0c0c0, img.getRGB(100, 110) & 0xffffff);
		int cell = img.getRGB(40, 43);
		assertTrue("score 1 is green", CellTest.green(cell) > 200 && CellTest.red(cell) < 100);
		img = shotAfter(VK_D);
		int dot = img.getRGB(40, 40);
		// Frame 1 has no statistics before tracking, so the cell keeps its usual red.
		assertTrue("no stats at frame 1: usual red", CellTest.red(dot) > CellTest.green(dot) + 30);
		img = shotAfter(VK_F4);
		assertNotEquals(0xc0c0c0, img.getRGB(100, 110) & 0xffffff);
	}

	/** T shows the traces between frames, G the tags (e at the entry frame). */
	@Test
	public void tracesAndTags() throws Exception {
		start(3);
		add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 2, 0);
		go(0);
		key(VK_R, SHIFT);
		select(20, 110);
		// White trace pixels are counted in the square from 20 to 69.
		assertTrue(count(shot(), 0xffffff) > 0);
		assertEquals(0, count(shotAfter(VK_T), 0xffffff));
		go(0);
		assertTrue(count(shot(), 0xffff00) > 0);
		assertEquals(0, count(shotAfter(VK_G), 0xffff00));
	}

	/** J L I K and Ctrl+right-drag pan; U, O and the wheel zoom (kept within 0.05..20). */
	@Test
	public void panAndZoom() throws Exception {
		start(3);
		int[][] pans = {{VK_J, 20, 40}, {VK_L, 40, 40}, {VK_I, 40, 60}, {VK_K, 40, 40}};
		for (int[] p : pans) {
			BufferedImage img = shotAfter(p[0]);
			assertTrue(getKeyText(p[0]), bright(img, p[1], p[2]) > 100);
		}
		assertEquals(0, t.disp.centerx);
		// Control is held down while dragging from (50, 50) to (40, 45), and the centre moves by
		// the difference, (10, 5).
		Gui.keyDown(t.disp, VK_CONTROL, CTRL);
		mouse(MouseEvent.MOUSE_PRESSED, 50, 50);
		mouse(MouseEvent.MOUSE_DRAGGED, 40, 45);
		mouse(MouseEvent.MOUSE_RELEASED, 40, 45);
		key(VK_CONTROL);
		assertEquals(10, t.disp.centerx);
		assertEquals(5, t.disp.centery);
		assertTrue(bright(shot(), 30, 35) > 100);

		// The centre is reset so the zoom is checked about the origin.
		t.disp.centerx = t.disp.centery = 0;
		assertTrue(bright(shotAfter(VK_U), 125, 63) > 100);
		assertEquals(1.25, t.disp.zoom, 0);
		key(VK_O);
		// O multiplies by 0.75: 1.25 times 0.75 is 0.9375. A wheel step up multiplies by 1.5,
		// giving 1.40625.
		assertEquals(0.9375, t.disp.zoom, 0);
		wheel(1);
		assertEquals(1.40625, t.disp.zoom, 0);
		wheel(-1);
		assertEquals(0.9375, t.disp.zoom, 0);
		for (int i = 0; i < 10; i++)
			wheel(1);
		// 0.9375 times 1.5 to the tenth is about 54, clamped to 20. Then 20 over 1.5 to the
		// fifteenth is about 0.046, clamped to 0.05.
		assertEquals(20, t.disp.zoom, 0);
		for (int i = 0; i < 15; i++)
			wheel(-1);
		assertEquals(0.05, t.disp.zoom, 0);
	}

	BufferedImage shotAfter(int code) throws Exception {
		key(code);
		return shot();
	}

	void mouse(int id, int x, int y) throws Exception {
		// The button-3-down mask is dropped on release, since the button is no longer held then.
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseEvent(t.disp, id, System.currentTimeMillis(),
				CTRL | (id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON3_DOWN_MASK), x, y, 1, false, MouseEvent.BUTTON3)));
	}

	void wheel(int rotation) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 50, 50, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}

	/**
	 * The blue channel stands in for brightness, because frames and background are grey.
	 */
	static int bright(BufferedImage img, int x, int y) {
		return CellTest.blue(img.getRGB(x, y));
	}

	static int count(BufferedImage img, int rgb) {
		int n = 0;
		for (int x = 20; x < 70; x++)
			for (int y = 20; y < 70; y++)
				if ((img.getRGB(x, y) & 0xffffff) == rgb)
					n++;
		return n;
	}

	static int[] range(BufferedImage img) {
		Raster r = img.getRaster();
		// The minimum starts at Integer.MAX_VALUE and the maximum at 0, so the first sample
		// replaces both.
		int[] range = {Integer.MAX_VALUE, 0};
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) {
				range[0] = Math.min(range[0], r.getSample(x, y, 0));
				range[1] = Math.max(range[1], r.getSample(x, y, 0));
			}
		return range;
	}
}
