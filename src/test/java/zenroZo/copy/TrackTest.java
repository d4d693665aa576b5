package zenroZo.copy;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import testkit.Gui;

public class TrackTest extends Base {

	/** Shift+R tracks every cell with a waypoint from the current frame to the last. */
	@Test
	public void shiftRTracksFromTheCurrentFrame() throws Exception {
		start(6);
		Cell[] cells = new Cell[2];
		for (int k = 0; k < 2; k++) {
			go(0);
			cells[k] = add(k, 0);
			waypoint(k, 0, 0);
			waypoint(k, 5, 0);
		}
		go(2);
		key(VK_R, SHIFT);
		assertEquals(5, t.index);
		for (int k = 0; k < 2; k++) {
			Cell c = cells[k];
			assertFalse(c.exists(1));
			for (int f = 2; f <= 5; f++)
				onDisk(c, k, f);
		}

		// From frame 0: a frame-0 cell's first tracked frame and a cell added at frame 3 keep their
		// disk's size and centre.
		go(3);
		Cell later = add(2, 0);
		waypoint(2, 3, 0);
		waypoint(2, 5, 0);
		go(0);
		key(VK_R, SHIFT);
		for (int f = 1; f <= 5; f++)
			for (int k = 0; k < 2; k++)
				onDisk(cells[k], k, f);
		for (int f = 3; f <= 5; f++)
			onDisk(later, 2, f);
	}

	/** Shift+R started more than ten frames after a cell's only outline still fits its disk. */
	@Test
	public void shiftRLongAfterTheLastOutline() throws Exception {
		start(14);
		Cell a = add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 13, 0);
		go(12);
		key(VK_R, SHIFT);
		for (int f = 12; f <= 13; f++)
			onDisk(a, 0, f);
	}

	/** F3 pressed during a run leaves the run's lock: other keys wait until the run ends. */
	@Test
	public void f3DuringARunKeepsTheLock() throws Exception {
		start(6);
		add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 5, 0);
		key(VK_F7);
		go(0);
		List<Thread> run = Gui.press(t.disp, VK_R, SHIFT);
		key(VK_F3);
		assertTrue(run.get(0).isAlive());
		assertFalse("still locked", t.finished_task);
		key(VK_ESCAPE);
		Gui.finish(run);
		assertTrue(t.finished_task);
	}

	private static void onDisk(Cell c, int k, int f) {
		assertEquals("cell " + k + " frame " + f, Gui.DISKS[k][0] + 0.5 * f, c.getCenter(f).x, 1.5);
		assertEquals("cell " + k + " frame " + f, Gui.DISKS[k][1] + 0.3 * f, c.getCenter(f).y, 1.5);
		double r = Gui.DISKS[k][2];
		assertTrue("cell " + k + " frame " + f + " area " + c.getArea(f), c.getArea(f) > Math.PI * (r - 2) * (r - 2) && c.getArea(f) < Math.PI * (r + 3) * (r + 3));
		assertNotNull(c.getStats(f));
	}

	/** F7 animates the fitting; Esc during a run stops it after the frame at hand. */
	@Test
	public void escapeStopsAnAnimatedRun() throws Exception {
		start(6);
		Cell a = add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 5, 0);
		key(VK_F7);
		assertTrue(t.animateBlobs);
		go(0);
		List<Thread> run = Gui.press(t.disp, VK_R, SHIFT);
		long end = System.currentTimeMillis() + 60000;
		while (t.index < 1 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		key(VK_ESCAPE);
		Gui.finish(run);
		assertFalse(t.escape_flag);
		assertTrue(a.exists(1));
		assertFalse("stopped before the last frame", a.exists(5));
		assertTrue(t.index < 5);
	}
}
