package ralreVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

import testkit.Gui;

public class TrackTest extends TrackerCase {

	/** The outline's centre lies on disk k at frame f. */
	private static void onDisk(int k, int f, Cell c) {
		int[] d = Gui.centre(k, f);
		double r = c.getCenter(f).distanceTo(new DoublePoint(d[0], d[1]));
		assertTrue("off disk " + k + " by " + r, r <= Gui.DISKS[k][2]);
	}

	/** A waypoint for the selected cell at frame f, on disk k. */
	private void waypoint(int f, int k) throws Exception {
		go(f);
		int[] c = Gui.centre(k, f);
		Gui.click(t.disp, c[0], c[1], MouseEvent.BUTTON1);
	}

	@Test
	public void tracksACellFromFrame0AndOneAddedLater() throws Exception {
		start(6);
		Cell a = add(40, 40);
		waypoint(5, 0);
		go(2);
		int[] c = Gui.centre(1, 2);
		Cell b = add(c[0], c[1]);
		waypoint(5, 1);

		key(KeyEvent.VK_R);

		// the cell added at frame 2 has no outline before it and is left out there
		assertTrue("the job ended", t.finished_task);
		assertEquals(5, t.index);
		for (int f = 1; f <= 5; f++)
			assertTrue("a at " + f, a.exists(f));
		assertFalse(b.exists(1));
		for (int f = 3; f <= 5; f++)
			assertTrue("b at " + f, b.exists(f));
		onDisk(0, 5, a);
		onDisk(1, 5, b);
		assertTrue(b.getStats(5) != null);
	}

	@Test
	public void escapeStopsTheRunAndIsCleared() throws Exception {
		start(6);
		Cell a = add(40, 40);
		waypoint(5, 0);
		go(0);

		// Esc pressed while idle stops the next run at its first frame
		key(KeyEvent.VK_ESCAPE);
		key(KeyEvent.VK_R);
		assertFalse(a.exists(1));
		assertFalse(t.escape_flag);

		// the flag was cleared, so the next run tracks
		key(KeyEvent.VK_R);
		assertTrue(a.exists(5));
	}
}
