/*
 * Drives the tracker with clicks and keys to check how cells are added, selected, given waypoints,
 * divided and walked. Each test builds frames with Gui.frames, takes positions from Gui.centre,
 * and reads back the cells' waypoints, centre, area and the current pick. The list helper prints a
 * cell's whole path as one string, so a path can be compared in a single assertion.
 */
package galdaNex;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testkit.Gui.centre;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

public class CellsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	/**
	 * Loads n frames of size w × h into a new tracker; each call makes a folder named frames, so
	 * it can run only once per test.
	 */
	private void start(int n, int w, int h) throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), n, w, h));
	}

	/**
	 * Writes each waypoint as [start..end x1,y1->x2,y2], in list order.
	 */
	private static String list(Cell c) {
		StringBuilder sb = new StringBuilder();
		for (Waypoint w : c.waypoints)
			sb.append("[" + w.start + ".." + w.end + " " + w.x1 + "," + w.y1 + "->" + w.x2 + "," + w.y2 + "]");
		return sb.toString();
	}

	@Test
	public void doubleRightClickAddsCellsAndRightClickSelects() throws Exception {
		// taller than wide: disk 2 lies below y = width-1
		start(3, 80, 160);
		Cell a = Drive.add(t, centre(0, 0));
		Cell b = Drive.add(t, centre(2, 0));
		assertEquals(2, t.cells.size());
		assertNotSame(a, b);
		// The cell added last becomes the pick.
		assertSame(b, t.pick);
		assertEquals(40, a.getCenter(0).x, 2);
		assertEquals(40, a.getCenter(0).y, 2);
		assertTrue("area " + b.getArea(0), b.getArea(0) > 50);
		assertEquals(70, b.getCenter(0).x, 2);
		assertEquals(90, b.getCenter(0).y, 2);

		// inside an outline, then on empty ground
		Drive.right(t, 42, 41);
		// A right-click at (42, 41), inside a's outline, selects a, and one at (10, 150) clears
		// the pick.
		assertSame(a, t.pick);
		Drive.right(t, 10, 150);
		assertNull(t.pick);

		// where no outline is drawn, the nearest waypoint within 5 px
		Drive.right(t, 40, 40);
		// With a selected, left-clicks put waypoints at (40, 40) on frame 0 and, after D, at (41,
		// 40) on frame 1, where a has no outline.
		Drive.left(t, new int[]{40, 40});
		Gui.key(t.disp, KeyEvent.VK_D);
		Drive.left(t, new int[]{41, 40});
		Drive.right(t, 10, 150);
		assertNull(t.pick);
		// At frame 1 a click at (44, 40) is 3 px from the waypoint (41, 40) and selects a. A click
		// at (47, 40) is 6 px away, beyond 5, and selects nothing.
		Drive.right(t, 44, 40);
		assertSame(a, t.pick);
		Drive.right(t, 47, 40);
		assertNull(t.pick);
	}

	@Test
	public void aDoubleRightClickOnEmptyGroundAddsASmallCellThere() throws Exception {
		start(3, 160, 120);
		Cell c = Drive.add(t, new int[]{130, 20});
		// On empty ground the cell keeps the click's x exactly.
		assertEquals(130, c.getCenter(0).x, 1e-9);
		assertTrue("area " + c.getArea(0), c.getArea(0) > 20);
	}

	@Test
	public void leftClicksPlaceWaypointsInTimeOrderAndShiftClicksRemoveThem() throws Exception {
		start(6, 160, 120);
		Drive.go(t, 2);
		Cell c = Drive.add(t, centre(0, 2));
		// The first left-click at frame 2 gives the span [2..2].
		Drive.left(t, new int[]{41, 41});
		Drive.go(t, 4);
		Drive.left(t, new int[]{42, 41});
		Drive.go(t, 0);
		Drive.left(t, new int[]{40, 40}); // before the first one
		Drive.go(t, 5);
		Drive.left(t, new int[]{43, 42});
		// Each span runs from one waypoint to the next. Frame 1 lies halfway in time from 0 to 2,
		// so x lies halfway from 40 to 41, giving 40.5.
		assertEquals("[0..2 40,40->41,41][2..2 41,41->41,41][2..4 41,41->42,41][4..5 42,41->43,42]", list(c));
		assertEquals(40.5, c.getWaypointPosition(1).x, 1e-9);

		// one between: its neighbours meet halfway in time and place
		Drive.go(t, 3);
		// The point (0, 0) lies far from every waypoint, yet a waypoint is still removed, so the
		// frame decides which one goes.
		Gui.click(t.disp, 0, 0, MouseEvent.BUTTON1, 1, SHIFT_DOWN_MASK);
		// Frame 3 lies inside the span 2..4. The waypoint at 4 goes, and the spans on either side
		// now meet at frame 3 at (41, 41).
		assertEquals("[0..2 40,40->41,41][2..3 41,41->41,41][3..5 41,41->43,42]", list(c));
		// the last one
		Drive.go(t, 5);
		Gui.click(t.disp, 0, 0, MouseEvent.BUTTON1, 1, SHIFT_DOWN_MASK);
		assertEquals("[0..2 40,40->41,41][2..3 41,41->41,41]", list(c));
		// a click inside splits the one that holds its frame
		Drive.go(t, 1);
		Drive.left(t, new int[]{30, 30});
		// The click at frame 1 falls in [0..2], which is cut into 0..1 and 1..2 through (30, 30).
		assertEquals("[0..1 40,40->30,30][1..2 30,30->41,41][2..3 41,41->41,41]", list(c));
	}

	@Test
	public void ctrlShiftClickingTwiceDividesTheSelectedCell() throws Exception {
		start(6, 160, 120);
		Cell mother = Drive.add(t, centre(1, 0));
		Drive.left(t, centre(1, 0));
		Drive.go(t, 2);
		int[] p = centre(1, 2);
		Drive.left(t, p); // the mother's path covers the division frame
		Gui.click(t.disp, p[0] - 3, p[1], MouseEvent.BUTTON1, 1, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		// The first Ctrl+Shift click only keeps its point, and no cell is added yet.
		assertEquals(1, t.cells.size());
		Gui.click(t.disp, p[0] + 3, p[1], MouseEvent.BUTTON1, 1, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		// The second click makes the two daughters, giving three cells, and the mother divides at
		// frame 2.
		assertEquals(3, t.cells.size());
		assertEquals(2, mother.Tdiv);
		// The pick is the daughter from the first click, at x − 3.
		Cell d1 = t.pick;
		assertNotSame(mother, d1);
		for (Cell d : t.cells)
			if (d != mother) {
				assertEquals(mother.id, d.motherId);
				assertEquals(1, d.gen);
				assertEquals(2, d.Tbirth);
				assertEquals(p[0] + (d == d1 ? -3 : 3), d.getWaypointPosition(2).x, 1e-9);
			}
		// The held first point is cleared once the division is made.
		assertNull(t.daughter1);

		// each daughter goes on to frame 3; Shift+R outlines both, around their clicks, at frames 2 and 3
		Drive.go(t, 3);
		Drive.left(t, new int[]{p[0] - 2, p[1]});
		Drive.go(t, 2);
		// A right-click 2 px from the second daughter's waypoint at p + 3 selects that daughter.
		Drive.right(t, p[0] + 5, p[1]);
		Drive.go(t, 3);
		Drive.left(t, new int[]{p[0] + 4, p[1]});
		Gui.key(t.disp, KeyEvent.VK_R, SHIFT_DOWN_MASK);
		for (Cell d : t.cells)
			if (d != mother)
				for (int f = 2; f < 4; f++) {
					String at = "cell " + d.id + " frame " + f;
					assertTrue(at + " area " + d.getArea(f), d.getArea(f) > 30);
					// Each daughter's outline at frames 2 and 3 covers more than 30 square pixels
					// and lies within 10 px of its path.
					assertTrue(at, d.getCenter(f).distanceTo(d.getWaypointPosition(f)) < 10);
				}
	}

	@Test
	public void nAndBPickTheNextAndPreviousCellAndWAndSWalkTheWaypoints() throws Exception {
		start(8, 160, 120);
		Cell a = Drive.add(t, centre(0, 0));
		Drive.left(t, centre(0, 0));
		Drive.go(t, 2);
		Drive.left(t, centre(0, 2));
		Drive.go(t, 3);
		Drive.left(t, centre(0, 3));
		Drive.go(t, 0);
		Cell b = Drive.add(t, centre(1, 0));
		Drive.left(t, centre(1, 0));
		Drive.go(t, 5);
		Drive.left(t, centre(1, 5));

		Drive.go(t, 0);
		// From frame 0, N picks the next cell and shows the frame where its path ends: a at 3,
		// then b at 5. B then goes back to a.
		Gui.key(t.disp, KeyEvent.VK_N);
		assertSame(a, t.pick);
		assertEquals(3, t.index);
		Gui.key(t.disp, KeyEvent.VK_N);
		assertSame(b, t.pick);
		assertEquals(5, t.index);
		Gui.key(t.disp, KeyEvent.VK_B);
		assertSame(a, t.pick);
		assertEquals(3, t.index);

		// a's waypoints: [0..0] [0..2] [2..3]
		int[] walk = {KeyEvent.VK_S, 2, KeyEvent.VK_S, 0, KeyEvent.VK_W, 2, KeyEvent.VK_W, 3, KeyEvent.VK_W, 3};
		for (int i = 0; i < walk.length; i += 2) {
			Gui.key(t.disp, walk[i]);
			assertEquals("step " + i / 2, walk[i + 1], t.index);
		}
	}
}
