/*
 * Checks what the display shows under the view keys, F4 colouring, zoom and panning, by painting
 * the display into an image and reading pixels. Tests first set up cells with clicks and Shift+R.
 * They clear the selection with a right-click on ground at (150, 110) so that no selection colours
 * the pixels, and press each toggle twice to restore the view. The helpers sum a pixel, look for a
 * yellow tag near a point, and find the lowest and highest raw samples.
 */
package galdaNex;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testkit.Gui.centre;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

public class ViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	private void start(int n) throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), n, 160, 120));
	}

	/**
	 * Looks for a near-yellow pixel, with red and green above 200 and blue below 80. The box runs
	 * from 2 px left to 9 px right of the point and from 12 px above it to 2 px below.
	 */
	private static boolean yellowNear(BufferedImage img, int x, int y) {
		for (int i = x - 2; i < x + 10; i++)
			for (int j = y - 12; j < y + 3; j++) {
				int[] p = Drive.rgb(img, i, j);
				if (p[0] > 200 && p[1] > 200 && p[2] < 80)
					return true;
			}
		return false;
	}

	@Test
	public void iHidesTheImageTTogglesTracesAndGTags() throws Exception {
		start(6);
		Cell c = Drive.add(t, centre(0, 0));
		Drive.left(t, centre(0, 0));
		Drive.go(t, 2);
		Drive.left(t, centre(0, 2));
		Gui.key(t.disp, KeyEvent.VK_R, SHIFT_DOWN_MASK);
		Drive.go(t, 2);
		Drive.right(t, 150, 110); // nothing selected
		DoublePoint now = c.getCenter(2);
		int x = (int) now.x, y = (int) now.y;

		// A pure white pixel, summing to 765, at the frame-2 centre is the trace.
		assertEquals("trace", 255 * 3, sum(Drive.rgb(Drive.shot(t), x, y)));
		Gui.key(t.disp, KeyEvent.VK_T);
		assertTrue("no trace", sum(Drive.rgb(Drive.shot(t), x, y)) < 255 * 3);

		// The ground is dark, below 150 per channel on average; with the image hidden it is light
		// gray, 192 in each channel.
		assertTrue(sum(Drive.rgb(Drive.shot(t), 150, 110)) < 3 * 150);
		Gui.key(t.disp, KeyEvent.VK_I);
		assertEquals("light gray ground", 3 * 192, sum(Drive.rgb(Drive.shot(t), 150, 110)));
		Gui.key(t.disp, KeyEvent.VK_I);

		// the tag "e" at the first vertex in the frame the cell entered
		Drive.go(t, 0);
		// The tag belongs at the outline's first vertex in the entry frame, rounded to whole
		// pixels.
		DoublePoint v = c.points.get(0).get(0);
		int vx = (int) Math.round(v.x), vy = (int) Math.round(v.y);
		assertTrue(yellowNear(Drive.shot(t), vx, vy));
		Gui.key(t.disp, KeyEvent.VK_G);
		assertFalse(yellowNear(Drive.shot(t), vx, vy));
	}

	private static int sum(int[] p) {
		return p[0] + p[1] + p[2];
	}

	@Test
	public void f3ShowsTheSobelImageAndF2StretchesMinToMax() throws Exception {
		start(3);
		int[] c = centre(0, 0);
		assertTrue(Drive.rgb(Drive.shot(t), c[0], c[1])[0] > 150);
		Gui.key(t.disp, KeyEvent.VK_F3);
		assertTrue("flat centre is dark in Sobel", Drive.rgb(Drive.shot(t), c[0], c[1])[0] < 40);
		// Six pixels right of the centre the test expects the disk edge, which the Sobel view
		// shows bright.
		assertTrue("edge is bright in Sobel", Drive.rgb(Drive.shot(t), c[0] + 6, c[1])[0] > 150);
		Gui.key(t.disp, KeyEvent.VK_F3);

		// Min and max are read from the current frame's raster before the stretch.
		int[] raw = minMax(t.current.getRaster());
		Gui.key(t.disp, KeyEvent.VK_F2);
		int[] stretched = minMax(t.current.getRaster());
		assertEquals(0, stretched[0]);
		// The stretch maps the minimum to 0 and the maximum to 65535, allowing the top to fall one
		// unit short.
		assertTrue("max " + stretched[1], stretched[1] >= 65534);
		// a value halfway between min and max lands halfway
		int v = t.current.getRaster().getSample(c[0], c[1], 0);
		// The test takes the disk centre's raw sample as 40000 and checks the linear map 65535 ×
		// (v − min) / (max − min). For example, min 1000 and max 41000 would give 65535 × 39000 /
		// 40000 ≈ 63897.
		assertEquals(65535.0 * (40000 - raw[0]) / (raw[1] - raw[0]), v, 2);
		Gui.key(t.disp, KeyEvent.VK_F2);
		// Turning F2 off brings back the raw minimum.
		assertEquals(raw[0], minMax(t.current.getRaster())[0]);
	}

	private static int[] minMax(Raster r) {
		// Scans band 0 of every pixel in the raster.
		int min = Integer.MAX_VALUE, max = 0;
		for (int x = 0; x < r.getWidth(); x++)
			for (int y = 0; y < r.getHeight(); y++) {
				min = Math.min(min, r.getSample(x, y, 0));
				max = Math.max(max, r.getSample(x, y, 0));
			}
		return new int[]{min, max};
	}

	@Test
	public void f4ColoursCellsByScoreAndCellsWithoutStatisticsAsUsual() throws Exception {
		start(3);
		Drive.add(t, centre(0, 0));
		Drive.add(t, centre(1, 0)); // id 1: blue as usual
		// Cell 1 gets waypoints at frames 0 and 1, so at frame 1 it has a waypoint dot but no
		// statistics.
		Drive.left(t, centre(1, 0));
		Drive.go(t, 1);
		Drive.left(t, centre(1, 1));
		Drive.right(t, 150, 110); // nothing selected
		Gui.key(t.disp, KeyEvent.VK_F4);
		assertTrue(t.color_by_score);

		// frame 1: no statistics for either cell; the waypoint dot of cell 1 is blue
		int[] dot = Drive.rgb(Drive.shot(t), centre(1, 1)[0], centre(1, 1)[1]);
		// Blue must be at least 60 above both red and green.
		assertTrue("blue dot " + dot[0] + "," + dot[1] + "," + dot[2], dot[2] > dot[0] + 60 && dot[2] > dot[1] + 60);

		// frame 0: score 1.0 paints green
		Drive.go(t, 0);
		int[] cell = Drive.rgb(Drive.shot(t), centre(0, 0)[0], centre(0, 0)[1]);
		assertTrue("green", cell[1] > cell[0] + 60);
		// With F4 off, cell 0 is drawn red again.
		Gui.key(t.disp, KeyEvent.VK_F4);
		cell = Drive.rgb(Drive.shot(t), centre(0, 0)[0], centre(0, 0)[1]);
		assertTrue("red as usual", cell[0] > cell[1] + 60);
	}

	@Test
	public void theWheelZoomsAndCtrlRightDragPans() throws Exception {
		start(3);
		// Holds Control, then, on the event thread, presses the right button at (100, 100), drags
		// to (90, 95) and releases, all with Ctrl set.
		Gui.keyDown(t.disp, KeyEvent.VK_CONTROL, CTRL_DOWN_MASK);
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			t.disp.dispatchEvent(new MouseEvent(t.disp, MouseEvent.MOUSE_PRESSED, now, CTRL_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON3));
			t.disp.dispatchEvent(new MouseEvent(t.disp, MouseEvent.MOUSE_DRAGGED, now, CTRL_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK, 90, 95, 0, false, 0));
			t.disp.dispatchEvent(new MouseEvent(t.disp, MouseEvent.MOUSE_RELEASED, now, CTRL_DOWN_MASK, 90, 95, 1, false, MouseEvent.BUTTON3));
		});
		Gui.key(t.disp, KeyEvent.VK_CONTROL, 0);
		// Dragging by (−10, −5) moves the view centre to (10, 5), so image point (40, 40) now
		// shows at (30, 35).
		assertEquals(10, t.disp.centerx);
		assertEquals(5, t.disp.centery);
		BufferedImage img = Drive.shot(t);
		assertTrue("disk 0 moved to (30,35)", Drive.rgb(img, 30, 35)[0] > Drive.rgb(img, 40, 40)[0] + 60);

		// The wheel event is at (80, 60), the middle of a 160 × 120 frame. One step in zooms to
		// 1.5, and disk 0 then shows at (50, 55).
		wheel(1);
		assertEquals(1.5, t.disp.zoom, 1e-9);
		img = Drive.shot(t);
		assertTrue("disk 0 at (50,55)", Drive.rgb(img, 50, 55)[0] > Drive.rgb(img, 30, 35)[0] + 60);
		wheel(-1);
		assertEquals(1.0, t.disp.zoom, 1e-9);

		// a cell added on the panned view lands on the disk
		Cell c = Drive.add(t, new int[]{30, 35});
		// A click at view (30, 35) adds the pan offset (10, 5) and lands at image point (40, 40),
		// on disk 0.
		assertEquals(40, c.getCenter(0).x, 2);
		assertEquals(40, c.getCenter(0).y, 2);

		for (int i = 0; i < 10; i++)
			wheel(-1);
		// Ten steps out from 1.0 leave the zoom at 0.05.
		assertEquals(0.05, t.disp.zoom, 1e-9);
	}

	/**
	 * Dispatches one wheel event at (80, 60) on the event thread and waits for it.
	 */
	private void wheel(int rotation) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 80, 60, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}
}
