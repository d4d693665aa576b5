package teldeTia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import testkit.Gui;

public class TrackTest extends TrackerCase {

	private Cell cellWithTrack(int disk, int from, int to) throws Exception {
		frame(from);
		Cell c = addCell(disk, 0);
		waypoint(disk, to);
		return c;
	}

	private static void follows(Cell c, int disk, int from, int to) {
		for (int f = from; f <= to; f++) {
			int[] p = Gui.centre(disk, f);
			assertTrue("outline at " + f, c.exists(f));
			assertEquals("x at " + f, p[0], c.getCenter(f).x, 3);
			assertEquals("y at " + f, p[1], c.getCenter(f).y, 3);
		}
	}

	/** The outline's area is within half of disk k's at every frame from..to. */
	private static void sized(Cell c, int disk, int from, int to) {
		double r = Gui.DISKS[disk][2], area = Math.PI * r * r;
		for (int f = from; f <= to; f++)
			assertEquals("area at " + f, area, c.getArea(f), area / 2);
	}

	/** Shift+R fits outlines of about their disk's size along the waypoints, from frame 1 on, for a cell added at 0 and one added at 2. */
	@Test
	public void tracksCellsThroughTheFrames() throws Exception {
		start(6);
		Cell a = cellWithTrack(0, 0, 5);
		Cell b = cellWithTrack(1, 2, 5);
		frame(0);
		key(VK_R, SHIFT);
		assertEquals(5, t.index);
		follows(a, 0, 0, 5);
		follows(b, 1, 2, 5);
		assertFalse(b.exists(1));
		sized(a, 0, 0, 5);
		sized(b, 1, 2, 5);
		assertEquals(5, a.Tmax);
		assertNotNull(b.getStats(5));
	}

	/** F9 animates the fitting; Esc during the run stops it after the frame being fitted. */
	@Test
	public void escapeStopsAnAnimatedRun() throws Exception {
		start(8);
		Cell a = cellWithTrack(2, 0, 7);
		key(VK_F9);
		assertTrue(t.animateBlobs);
		frame(0);
		List<Thread> run = Gui.press(t.disp, VK_R, SHIFT);
		for (long end = System.currentTimeMillis() + 60000; t.index < 2 && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		key(VK_ESCAPE);
		Gui.finish(run);
		int last = t.index;
		assertTrue("stopped at " + last, last < 7);
		follows(a, 2, 0, last);
		assertFalse(a.exists(last + 1));
	}
}
