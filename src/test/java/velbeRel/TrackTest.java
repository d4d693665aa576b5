/*
 * Checks Shift+R tracking. Every cell given waypoints by cellWithPath gets centres and areas on
 * its disk at each later frame. Esc stops a run after the current frame. While a run goes on,
 * other keys start no job and a double click adds no cell.
 */
package velbeRel;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import testkit.Gui;

public class TrackTest extends Drive {

	/** Adds a cell on disk k at frame f with waypoints at frames f and 5 on the disk. */
	Cell cellWithPath(int k, int f) throws Exception {
		key(VK_SPACE);
		go(f);
		Cell c = add(k);
		click(L, Gui.centre(k, f));
		key(VK_END);
		click(L, Gui.centre(k, 5));
		key(VK_SPACE);
		return c;
	}

	@Test
	public void shiftRTracksEachCellAlongItsDisk() throws Exception {
		start(6);
		// the cell on disk 1 is added at frame 3
		Cell[] cells = {cellWithPath(0, 0), cellWithPath(1, 3), cellWithPath(2, 0)};
		key(VK_R, SHIFT);
		assertEquals(5, t.index);
		for (int k = 0; k < 3; k++)
			for (int f = k == 1 ? 3 : 1; f < 6; f++) {
				assertNotNull(cells[k].getStats(f));
				int[] c = Gui.centre(k, f);
				DoublePoint p = cells[k].getCenter(f);
				assertEquals("cell " + k + " frame " + f, c[0], p.x, 1.5);
				assertEquals("cell " + k + " frame " + f, c[1], p.y, 1.5);
				double r = Gui.DISKS[k][2];
				assertEquals("cell " + k + " frame " + f, Math.PI * r * r, cells[k].getArea(f), Math.PI * r * r / 2);
			}
	}

	@Test
	public void escStopsTrackingAfterTheCurrentFrame() throws Exception {
		start(6);
		Cell c = cellWithPath(1, 0);
		List<Thread> run = Gui.press(t.disp, VK_R, SHIFT);
		// Busy-waits until tracking reaches frame 1, so Esc arrives during the run.
		while (t.index < 1)
			Thread.sleep(5);
		key(VK_ESCAPE);
		Gui.finish(run);
		assertTrue(c.exists(1));
		assertFalse(c.exists(5));
		// Stopping the run also clears escape_flag again.
		assertFalse(t.escape_flag);
	}

	@Test
	public void whileTrackingRunsOtherKeysAndADoubleClickStartNothing() throws Exception {
		start(25);
		cellWithPath(1, 0);
		List<Thread> run = Gui.press(t.disp, VK_R, SHIFT);
		while (t.index < 1)
			Thread.sleep(5);
		key(VK_T);
		// A D press while tracking runs must start no job thread.
		assertTrue(Gui.press(t.disp, VK_D, 0).isEmpty());
		int[] c = Gui.centre(2, t.index);
		Gui.click(t.disp, c[0], c[1], R, 2, 0);
		assertEquals(1, t.cells.size());
		key(VK_ESCAPE);
		Gui.finish(run);
		int f = t.index;
		key(VK_D);
		// Once the run has ended, a D press steps one frame again.
		assertEquals(f + 1, t.index);
	}
}
