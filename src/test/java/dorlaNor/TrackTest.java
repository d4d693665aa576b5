/*
 * Tracks cells with Shift+R, both to the end and stopped early by Escape. It also checks how keys
 * behave during a run, how F replaces cells with found disks, and where W jumps. A run started
 * with Gui.press goes on in background threads. The test polls a cell's outline at frame 1 to know
 * the run has begun, presses Escape, and then waits for the threads with Gui.finish.
 */
package dorlaNor;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import testkit.Gui;

public class TrackTest extends TrackerCase {

	@Test
	public void shiftRTracksTwoCellsAndEscStopsARun() throws Exception {
		open(6, 160, 120);
		Cell[] c = new Cell[3];
		for (int k = 0; k < 3; k++) {
			to(k == 2 ? 2 : 0); // the third cell is added at frame 2
			c[k] = add(Gui.centre(k, t.index));
			to(5);
			int[] end = Gui.centre(k, 5);
			// A plain left-click at frame 5 gives each cell a path to the end of the six frames.
			left(end[0], end[1], 0);
		}

		List<Thread> run = Gui.press(t.disp, VK_R, SHIFT_DOWN_MASK);
		// Polls every 5 ms until cell 0 has an outline at frame 1 or the run thread has ended, so
		// that Escape lands mid-run.
		while (!c[0].exists(1) && run.get(0).isAlive())
			Thread.sleep(5);
		key(VK_ESCAPE);
		Gui.finish(run);
		// Neither cell that starts at frame 0 reached frame 5, so the run stopped early, and the
		// escape flag is cleared afterwards.
		assertFalse(c[0].exists(5) || c[1].exists(5));
		assertFalse(t.escape_flag);

		key(VK_R, SHIFT_DOWN_MASK);
		for (int k = 0; k < 3; k++)
			for (int f = c[k].Tenter; f < 6; f++) {
				CellTest.disk(c[k], f, Gui.centre(k, f), Gui.DISKS[k][2]);
				// centred on the disk, not left on the waypoint (the path's end point)
				double[] d = Gui.DISKS[k];
				// The disks move 0.5 px in x and 0.3 px in y per frame. At frame 4 the centre must
				// be within 1.5 px of (x0 + 2, y0 + 1.2).
				assertTrue("cell " + k + " frame " + f, c[k].getCenter(f).distanceTo(d[0] + 0.5 * f, d[1] + 0.3 * f) < 1.5);
			}
	}

	@Test
	public void aViewKeyDuringARunKeepsTheOtherKeysOutUntilItEnds() throws Exception {
		open(25, 160, 120);
		Cell c = add(40, 40);
		key(VK_END);
		left(Gui.centre(0, 24)[0], Gui.centre(0, 24)[1], 0);
		key(VK_SPACE);

		List<Thread> run = Gui.press(t.disp, VK_R, SHIFT_DOWN_MASK);
		while (!c.exists(1) && run.get(0).isAlive())
			Thread.sleep(5);
		key(VK_T);
		// T during the run leaves it going.
		assertTrue(run.get(0).isAlive());
		assertFalse(t.finished_task); // the run still holds it
		key(VK_ESCAPE);
		Gui.finish(run);
		assertTrue(t.finished_task);
		int stopped = t.index;
		key(VK_D);
		// After the run, D works again and steps one frame on from where the run stopped, wrapping
		// at 25.
		assertEquals((stopped + 1) % 25, t.index);
	}

	@Test
	public void fReplacesTheCellsWithTheDisksFound() throws Exception {
		open(3, 160, 120);
		to(2);
		Cell mine = add(Gui.centre(0, 2));
		key(VK_F);
		assertEquals(3, t.cells.size());
		// F drops the hand-added cell and puts one cell on each of the three disks at frame 2,
		// each centre within 2 px.
		assertFalse(t.cells.contains(mine));
		for (int k = 0; k < 3; k++) {
			boolean found = false;
			for (Cell c : t.cells)
				found |= c.getCenter(2).distanceTo(Gui.centre(k, 2)[0], Gui.centre(k, 2)[1]) < 2;
			assertTrue("disk " + k, found);
		}
	}

	@Test
	public void wJumpsToTheUnfinishedCellWhosePathEndsFirst() throws Exception {
		open(6, 160, 120);
		Cell a = add(40, 40);
		to(4);
		left(42, 41, 0);
		to(0);
		Cell b = add(100, 50);
		to(2);
		left(101, 51, 0);
		to(5);
		key(VK_W);
		// From frame 5, W goes to b, whose path ends at frame 2, ahead of a, whose path ends at 4.
		assertEquals(2, t.index);
		assertSame(b, t.pick);

		to(5);
		left(102, 52, 0);
		// Once b's path reaches frame 5, the last frame, W passes over b and goes to a at frame 4.
		key(VK_W);
		assertEquals(4, t.index);
		assertSame(a, t.pick);

		// a divides at frame 4: it is finished, so a daughter (path ending at 4) comes first
		left(41, 41, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		left(44, 41, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		to(0);
		key(VK_W);
		assertEquals(4, t.index);
		// W lands on frame 4 with a daughter of a picked, not a itself.
		assertEquals(a.id, t.pick.motherId);
	}
}
