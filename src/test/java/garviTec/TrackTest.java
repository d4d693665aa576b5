package garviTec;

import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.BUTTON1;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Refinement, path extension, finalizing and the Parameters tab: jobs 7, 8, 9 and 15. */
public class TrackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	/** Two cells on disks 0 and 1 with waypoints on them at frames 0 and last. */
	private Cell[] twoPathed(int n) throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), n, 160, 120), false);
		Cell[] cells = new Cell[2];
		for (int k = 0; k < 2; k++)
			cells[k] = pathed(k, n);
		return cells;
	}

	/** Adds a cell on disk k at the shown frame, with waypoints there and at the last of n frames; back to frame 0. */
	private Cell pathed(int k, int n) throws Exception {
		int f = t.index;
		Cell c = Drive.add(t, Gui.centre(k, f), 0);
		Drive.click(t, Gui.centre(k, f), BUTTON1, 0);
		Drive.key(t, VK_END);
		Drive.click(t, Gui.centre(k, n - 1), BUTTON1, 0);
		Drive.key(t, VK_SPACE);
		return c;
	}

	private static void onDisk(Cell c, int k, int frame) {
		DoublePoint p = c.getCenter(frame);
		assertNotNull("no outline at " + frame, p);
		assertEquals("x at " + frame, Gui.centre(k, frame)[0], p.x, 3);
		assertEquals("y at " + frame, Gui.centre(k, frame)[1], p.y, 3);
		double disk = Math.PI * Gui.DISKS[k][2] * Gui.DISKS[k][2];
		double area = c.getArea(frame);
		assertTrue("area " + area + " at " + frame, area > 0.5 * disk && area < 1.5 * disk);
	}

	@Test
	public void refinesOutlinesThroughTheFrames() throws Exception {
		Cell[] c = twoPathed(6);
		// a cell added at frame 3, tracked from frame 0 with the others
		for (int f = 0; f < 3; f++)
			Drive.key(t, VK_D);
		Cell added = pathed(2, 6);
		Drive.key(t, VK_R, SHIFT_DOWN_MASK);
		for (int k = 0; k < 2; k++)
			for (int f = 1; f < 6; f++)
				onDisk(c[k], k, f);
		for (int f = 3; f < 6; f++) { // and keeps at least the size it was added with
			onDisk(added, 2, f);
			assertTrue("area " + added.getArea(f) + " at " + f, added.getArea(f) >= added.getArea(3));
		}
		assertNotNull(c[0].getStats(5));

		// F9 animates; Esc stops the run after the current frame
		Drive.key(t, VK_SPACE);
		Cell late = pathed(2, 6);
		Drive.key(t, VK_F9);
		assertTrue(t.animateBlobs);
		List<Thread> run;
		synchronized (late) { // holds the run in frame 1 until Esc is in
			run = Drive.press(t, VK_R, SHIFT_DOWN_MASK);
			while (t.index != 1)
				Thread.sleep(5);
			// Esc is sent without waiting for threads: the run's own threads wait for us here
			for (int id : new int[]{KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
				SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new KeyEvent(t.disp, id,
						System.currentTimeMillis(), 0, VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
			while (!t.escape_flag)
				Thread.sleep(5);
		}
		Gui.finish(run);
		assertNotNull(late.getCenter(1));
		assertNull(late.getCenter(2));
	}

	@Test
	public void extendsPathsAutomatically() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), 30, 160, 120), false);
		Cell a = Drive.add(t, Gui.centre(1, 0), 0);
		SwingUtilities.invokeAndWait(() -> t.cellRadius.setValue(9)); // past the rings laid for 7
		Drive.key(t, VK_D);
		Drive.key(t, VK_R);
		Waypoint last = a.waypoints.get(a.waypoints.size() - 1);
		assertTrue("R stopped at " + last.end, last.end >= 27);
		assertEquals(Gui.centre(1, last.end)[0], last.x2, 1);
		assertEquals(Gui.centre(1, last.end)[1], last.y2, 1);

		Drive.key(t, VK_SPACE);
		Cell b = Drive.add(t, Gui.centre(0, 0), 0);
		Cell c = Drive.add(t, Gui.centre(2, 0), 0);
		Drive.key(t, VK_P, SHIFT_DOWN_MASK);
		for (Cell x : new Cell[]{b, c}) {
			last = x.waypoints.get(x.waypoints.size() - 1);
			assertEquals(29, last.end);
		}
		assertEquals(Gui.centre(2, 29)[0], last.x2, 1);
		assertEquals(Gui.centre(2, 29)[1], last.y2, 1);
	}

	@Test
	public void finalizesStatistics() throws Exception {
		Cell[] c = twoPathed(6);
		Drive.key(t, VK_R, SHIFT_DOWN_MASK);
		assertEquals(1.0f, c[1].getStats(3).fate_score, 0);
		Drive.key(t, VK_F, SHIFT_DOWN_MASK);
		for (int f = 0; f < 6; f++) {
			CellStatistics s = c[1].getStats(f);
			assertEquals(c[1].getWaypointPosition(f).squaredDistance(c[1].getCenter(f)), s.fate_score, 1e-3);
			assertEquals((short) c[1].getArea(f), s.area);
		}
	}

	@Test
	public void parametersShapeNewCells() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), 4, 160, 120), false);
		SwingUtilities.invokeAndWait(() -> {
			t.numberOfPoints.setValue(6);
			t.cellRadius.setValue(8);
		});
		Cell a = Drive.add(t, Gui.centre(1, 0), 0);
		assertEquals(1, t.cells.size());
		assertEquals(6, a.pcount);
		assertTrue(a.points.get(0).size() < 8);
		assertEquals(100, a.getCenter(0).x, 1.5);
		SwingUtilities.invokeAndWait(() -> t.cellRadius.setValue(2));
		Cell b = Drive.add(t, Gui.centre(2, 0), 0);
		assertEquals(2, t.cells.size());
		assertTrue("area " + b.getArea(0), b.getArea(0) < Math.PI * 4 * 4);
	}
}
