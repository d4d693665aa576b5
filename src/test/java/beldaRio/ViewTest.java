/*
 * Checks display options and view controls: the F2 contrast stretch, the F3 Sobel view, F4 score
 * colouring, T traces, G tags, and zoom and pan by keys, wheel and Ctrl-drag. Results are read
 * from t.current, the t.disp fields and painted screenshots.
 */
package beldaRio;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

import testkit.Gui;

public class ViewTest extends Driver {

	static int[] range(Raster r) {
		// Starts at the 16-bit extremes, so any sample lowers the minimum and raises the maximum.
		int[] mm = {65535, 0};
		for (int x = 0; x < r.getWidth(); x++)
			for (int y = 0; y < r.getHeight(); y++) {
				mm[0] = Math.min(mm[0], r.getSample(x, y, 0));
				mm[1] = Math.max(mm[1], r.getSample(x, y, 0));
			}
		return mm;
	}

	@Test
	public void f2StretchesTheFrameFromItsMinimumToItsMaximumAndBack() throws Exception {
		start(2);
		int[] raw = range(t.current.getRaster());
		int v = t.current.getRaster().getSample(5, 5, 0);
		key(VK_F2);
		assertArrayEquals(new int[]{0, 65535}, range(t.current.getRaster()));
		// Each sample maps to 65535/(max−min)·(v−min): with min 1000, max 41000 and v 21000 that
		// gives 32767.
		assertEquals((int) (65535f / (raw[1] - raw[0]) * (v - raw[0])), t.current.getRaster().getSample(5, 5, 0), 1);
		key(VK_F2);
		// A second F2 restores the original samples exactly.
		assertEquals(v, t.current.getRaster().getSample(5, 5, 0));
	}

	@Test
	public void f3ShowsTheSobelImage() throws Exception {
		start(2);
		int[] p = Gui.centre(2, 0), edge = {p[0] + 5, p[1]};
		int[] plain = rgb(shot(), p);
		key(VK_F3);
		assertTrue(t.sobel);
		BufferedImage img = shot();
		assertTrue(rgb(img, p)[0] < plain[0] / 2);
		// Inside the disk turns dark, while 5 px right of the centre the edge shows bright.
		assertTrue(rgb(img, edge)[0] > rgb(img, p)[0] + 50);
	}

	@Test
	public void f4HidesTheImageAndColoursCellsByScoreAlsoWithCellsLackingStatisticsHere() throws Exception {
		start(6);
		add(0, 0);
		go(3);
		add(2, 0);
		right(EMPTY);
		key(VK_F4);
		assertTrue(t.color_by_score);
		BufferedImage img = shot();
		int[] cell = rgb(img, Gui.centre(2, 3));
		// The frame-3 cell shows green, and the background is flat 192 grey while the image is
		// hidden.
		assertTrue(Arrays.toString(cell), cell[1] > 200 && cell[0] < 100 && cell[2] < 100);
		assertArrayEquals(new int[]{192, 192, 192}, rgb(img, EMPTY));
		key(VK_F4);
		assertFalse(t.color_by_score);
		int[] back = rgb(shot(), EMPTY);
		assertTrue(Arrays.toString(back), back[0] < 150);
	}

	@Test
	public void tTogglesTracesAndGTheTags() throws Exception {
		start(2);
		Cell a = add(2, 0);
		follow(2, 1);
		go(0);
		key(VK_R, SHIFT);
		right(EMPTY);
		DoublePoint c = a.getCOM(1);
		int[] p = {(int) c.x, (int) c.y};
		// After tracking, a's frame-1 centre of mass carries a white trace pixel, and T hides it.
		assertArrayEquals(new int[]{255, 255, 255}, rgb(shot(), p));
		key(VK_T);
		assertFalse(Arrays.equals(new int[]{255, 255, 255}, rgb(shot(), p)));
		go(0);
		// Yellow tag pixels show at frame 0 in the searched box until G hides them.
		assertTrue(yellow(shot()) > 0);
		key(VK_G);
		assertEquals(0, yellow(shot()));
	}

	/**
	 * Counts strongly yellow pixels, with red and green above 200 and blue below 80, in the box x
	 * 50–99, y 70–109.
	 */
	static int yellow(BufferedImage img) {
		int n = 0;
		for (int x = 50; x < 100; x++)
			for (int y = 70; y < 110; y++) {
				int[] p = rgb(img, new int[]{x, y});
				if (p[0] > 200 && p[1] > 200 && p[2] < 80)
					n++;
			}
		return n;
	}

	@Test
	public void zoomAndPanChangeTheViewAndClicksMapThroughThem() throws Exception {
		start(2);
		key(VK_U);
		// U zooms by 1.25 and O by 0.75: 1.25·0.75 = 0.9375.
		assertEquals(1.25, t.disp.zoom, 1e-9);
		key(VK_O);
		assertEquals(0.9375, t.disp.zoom, 1e-9);
		for (int rot : new int[]{1, -1}) {
			double z = t.disp.zoom;
			SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp, MouseEvent.MOUSE_WHEEL,
					System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rot)));
			// One wheel notch up multiplies by 1.5 and one down divides, so the pair returns to
			// 0.9375.
			assertEquals(rot > 0 ? z * 1.5 : z / 1.5, t.disp.zoom, 1e-9);
		}
		assertEquals(0.9375, t.disp.zoom, 1e-9);
		int[][] pans = {{VK_J, 20, 0}, {VK_L, 0, 0}, {VK_I, 0, -20}, {VK_K, 0, 0}};
		for (int[] k : pans) {
			key(k[0]);
			assertArrayEquals(new int[]{k[1], k[2]}, new int[]{t.disp.centerx, t.disp.centery});
		}
		// Ctrl is held so the right-button drag from (50,50) to (40,45) pans the view, raising
		// both centre offsets.
		Gui.keyDown(t.disp, VK_CONTROL, CTRL);
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			t.disp.dispatchEvent(new MouseEvent(t.disp, MouseEvent.MOUSE_PRESSED, now, CTRL, 50, 50, 1, false, MouseEvent.BUTTON3));
			t.disp.dispatchEvent(new MouseEvent(t.disp, MouseEvent.MOUSE_DRAGGED, now, CTRL, 40, 45, 1, false, MouseEvent.BUTTON3));
			t.disp.dispatchEvent(new MouseEvent(t.disp, MouseEvent.MOUSE_RELEASED, now, CTRL, 40, 45, 1, false, MouseEvent.BUTTON3));
		});
		key(VK_CONTROL);
		assertTrue(t.disp.centerx > 5 && t.disp.centery > 0);
		int[] p = Gui.centre(2, 0);
		// A screen point is the image point times zoom minus the pan offset, e.g. x 70 at zoom
		// 0.9375 with centerx 10 gives round(65.6)−10 = 56; the added cell must still land on disk
		// 2.
		click(new int[]{(int) Math.round(p[0] * t.disp.zoom) - t.disp.centerx, (int) Math.round(p[1] * t.disp.zoom) - t.disp.centery},
				MouseEvent.BUTTON3, 2, 0);
		near(p, t.pick.getCenter(0), 1.5);
	}
}
