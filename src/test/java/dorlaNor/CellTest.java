/*
 * Checks, through the TrackerCase helpers, that double right-clicks add cells with outlines, that
 * right-clicks pick by outline per frame, that left clicks add, split and remove waypoints, and
 * that two Ctrl+Shift clicks divide a cell into two tracked daughters.
 */
package dorlaNor;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.VK_D;
import static java.awt.event.KeyEvent.VK_R;
import static java.awt.event.KeyEvent.VK_W;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import testkit.Gui;

public class CellTest extends TrackerCase {

	/**
	 * Centre within 2 px, and area above a disk of radius r−3 and below one of radius 10: for r 6,
	 * between π·9 ≈ 28.3 and π·100 ≈ 314.2.
	 */
	static void disk(Cell c, int t, int[] centre, double r) {
		near(centre, c.getCenter(t), 2);
		double area = c.getArea(t);
		assertTrue("area " + area, area > Math.PI * (r - 3) * (r - 3) && area < Math.PI * 10 * 10);
	}

	/** 80x120 frames: the third disk lies below y = width-1. */
	@Test
	public void doubleRightClickAddsAndRightClickSelects() throws Exception {
		open(4, 80, 120);
		Cell a = add(40, 40);
		to(2);
		Cell b = add(Gui.centre(2, 2));
		assertEquals(2, t.cells.size());
		// Each added cell gets its own id and enters at the shown frame.
		assertNotEquals(a.id, b.id);
		assertEquals(2, b.Tenter);
		disk(a, 0, Gui.centre(0, 0), 6);
		disk(b, 2, Gui.centre(2, 2), 5);

		// A point on no disk picks nothing, while (71,91) lies in b's frame-2 outline.
		select(10, 10);
		assertNull(t.pick);
		select(71, 91);
		assertSame(b, t.pick);
		select(41, 41); // a has no outline at frame 2
		assertNull(t.pick);
		to(0);
		select(41, 41);
		assertSame(a, t.pick);
	}

	@Test
	public void doubleRightClickOffTheDisksStillGivesAnOutline() throws Exception {
		open(2, 160, 120);
		Cell c = add(140, 20);
		// The area must exceed a radius-2 disk, π·4 ≈ 12.6.
		assertTrue("area " + c.getArea(0), c.getArea(0) > Math.PI * 2 * 2);
	}

	static void span(Waypoint w, int start, int end) {
		// Start and end are compared as one string, so a failure shows both.
		assertEquals(start + "-" + end, w.start + "-" + w.end);
	}

	@Test
	public void leftClickAddsWaypointsAndShiftClickRemovesOne() throws Exception {
		open(6, 160, 120);
		to(2);
		Cell c = add(41, 41);
		to(4);
		left(42, 41, 0);
		key(VK_D);
		left(43, 42, 0);
		to(1);
		left(40, 40, 0); // before the first waypoint: goes to the front
		List<Waypoint> w = c.waypoints;
		assertEquals(3, w.size());
		// Each waypoint runs from the previous end to its own frame, 2-4 and 4-5, with the frame-1
		// one in front as 1-2.
		span(w.get(0), 1, 2);
		span(w.get(1), 2, 4);
		span(w.get(2), 4, 5);

		to(3);
		left(0, 0, SHIFT_DOWN_MASK); // the middle one: its neighbours meet halfway
		// Shift+left removes the waypoint covering the shown frame; the point (0,0) plays no part.
		assertEquals(2, w.size());
		span(w.get(0), 1, 3);
		span(w.get(1), 3, 5);
		near(new int[]{42, 41}, c.getWaypointPosition(3), 0);
		near(new int[]{43, 42}, c.getWaypointPosition(5), 0);

		to(2);
		left(45, 45, 0); // inside a waypoint: splits it
		assertEquals(3, w.size());
		span(w.get(0), 1, 2);
		span(w.get(1), 2, 3);
		near(new int[]{45, 45}, c.getWaypointPosition(2), 0);

		to(5);
		left(0, 0, SHIFT_DOWN_MASK); // the last one goes
		assertEquals(2, w.size());
		assertNull(c.getWaypointPosition(5));
	}

	@Test
	public void ctrlShiftClickTwiceMakesTwoDaughtersThatTrack() throws Exception {
		open(5, 160, 120);
		Cell mother = add(40, 40);
		to(3);
		left(42, 41, 0); // her path covers the division frame
		left(39, 41, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		// The first Ctrl+Shift click alone adds no cell.
		assertEquals(1, t.cells.size());
		left(44, 41, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		assertEquals(3, t.cells.size());
		assertEquals(3, mother.Tdiv);
		for (Cell d : t.cells)
			if (d != mother) {
				assertEquals(mother.id, d.motherId);
				assertEquals(1, d.gen);
				assertEquals(3, d.Tbirth);
			}

		for (int n = 0; n < 2; n++) { // W picks each daughter in turn: a waypoint at frame 4
			key(VK_W);
			key(VK_D);
			DoublePoint p = t.pick.getWaypointPosition(3);
			// Each daughter gets a frame-4 waypoint 1 px right of its frame-3 position.
			left((int) p.x + 1, (int) p.y, 0);
		}

		key(VK_R, SHIFT_DOWN_MASK);
		for (Cell d : t.cells)
			if (d != mother)
				for (int f = 3; f < 5; f++) {
					// Both daughters exist at frames 3 and 4 after Shift+R.
					assertTrue(d.exists(f));
					DoublePoint p = d.getWaypointPosition(f);
					near(new int[]{(int) p.x, (int) p.y}, d.getCenter(f), 10); // the two push each other apart
					assertTrue("area " + d.getArea(f), d.getArea(f) > Math.PI * 2 * 2);
				}
	}
}
