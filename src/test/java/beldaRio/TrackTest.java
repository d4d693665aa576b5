/*
 * Checks Shift+R tracking, and its animated run that Esc can stop, on generated frames whose disks
 * move by a fixed step each frame.
 */
package beldaRio;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import testkit.Gui;

public class TrackTest extends Driver {

	@Test
	public void shiftRTracksTheCellsThatHaveWaypointsToTheLastFrame() throws Exception {
		start(6);
		Cell[] c = new Cell[3];
		for (int k = 0; k < 2; k++) {
			go(0);
			// Cells 0 and 1 sit on disks 1 and 2, with waypoints at frames 0 and 5.
			c[k] = add(k + 1, 0);
			follow(k + 1, 5);
		}
		go(0);
		Cell idle = add(0, 0);
		go(3);
		// The third cell starts at frame 3 on disk 0, which (k+1)%3 gives for k = 2.
		c[2] = add(0, 0);
		left(Gui.centre(0, 3));
		go(5);
		left(Gui.centre(0, 5));
		go(0);
		key(VK_R, SHIFT);
		assertEquals(5, t.index);
		for (int k = 0; k < 3; k++)
			for (int f = k < 2 ? 1 : 3; f <= 5; f++) {
				double[] d = Gui.DISKS[(k + 1) % 3];
				// Disks drift 0.5 px in x and 0.3 px in y per frame: at frame 4, x is d[0]+2 and y
				// is d[1]+1.2.
				assertEquals(d[0] + 0.5 * f, c[k].getCenter(f).x, 1.5);
				assertEquals(d[1] + 0.3 * f, c[k].getCenter(f).y, 1.5);
				double area = c[k].getArea(f);
				assertTrue("area " + area, area > Math.PI * d[2] * d[2] / 3 && area < Math.PI * (d[2] + 1) * (d[2] + 1));
				assertNotNull(c[k].getStats(f));
			}
		// A cell with no waypoints is not carried forward.
		assertFalse(idle.exists(1));
	}

	@Test
	public void f7AnimatesTheFittingAndEscStopsTheRunAfterTheCurrentFrame() throws Exception {
		start(12);
		Cell a = add(2, 0);
		follow(2, 11);
		go(0);
		key(VK_F7);
		assertTrue(t.animateBlobs);
		List<Thread> job = Gui.press(t.disp, VK_R, SHIFT);
		long end = System.currentTimeMillis() + 60000;
		// Polls for up to 60 s until tracking reaches frame 2, so Esc lands mid-run.
		while (!a.exists(2) && System.currentTimeMillis() < end)
			Thread.sleep(5);
		key(VK_ESCAPE);
		Gui.finish(job);
		assertTrue("stopped at " + t.index, t.index >= 2 && t.index < 11);
		assertTrue(a.exists(t.index));
		assertFalse(a.exists(t.index + 1));
		near(Gui.centre(2, t.index), a.getCenter(t.index), 2);
		// The escape flag is cleared once the run stops.
		assertFalse(t.escape_flag);
		key(VK_F7);
		assertFalse(t.animateBlobs);
	}
}
