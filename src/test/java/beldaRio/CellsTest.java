/*
 * Drives a Tracker through the Driver helpers and checks how mouse clicks and keys add, pick,
 * route, swap, divide, kill and delete cells. Each test starts a fresh run with start(n), moves
 * between frames with go, and then reads the outcome from t.cells, t.pick, t.index and each cell's
 * waypoints, centres and areas. Expected positions come from Gui.centre for a disk index and
 * frame, so they follow the generated images rather than fixed coordinates.
 */
package beldaRio;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import org.junit.Test;

import testkit.Gui;

public class CellsTest extends Driver {

	@Test
	public void doubleRightClickAddsACellAtItsFrameAndWithShiftOfGenerationMinus1DrawnBlack() throws Exception {
		start(6);
		// Disk 2's pixel before any cell is drawn; the outline checked at the end must be grey and
		// under 80% of this red value.
		int[] ref = rgb(shot(), Gui.centre(2, 0));
		// Shift on the double right-click gives generation -1 instead of 0.
		Cell a = add(2, SHIFT);
		go(3);
		Cell b = add(1, 0);
		assertEquals(2, t.cells.size());
		assertEquals(-1, a.gen);
		assertEquals(0, b.gen);
		assertEquals(0, a.Tenter);
		assertEquals(3, b.Tenter);
		// A cell with no waypoints shows only on the frame it was added on: a exists at 0 but not
		// 3, b the other way round.
		assertTrue(a.exists(0) && !a.exists(3) && b.exists(3) && !b.exists(0));
		near(Gui.centre(1, 3), b.getCenter(3), 1.5);
		// Area of a radius-7 disk, π·49 ≈ 153.9, give or take 60, so roughly 94 to 214.
		assertEquals(Math.PI * 49, b.getArea(3), 60);
		go(0);
		int[] black = rgb(shot(), Gui.centre(2, 0));
		assertTrue(black[0] == black[1] && black[1] == black[2] && black[0] < ref[0] * 0.8);
	}

	@Test
	public void rightClickSelectsInsideAnOutlineElseTheNearestWaypointWithin5Px() throws Exception {
		start(6);
		Cell a = add(0, 0), b = add(1, 0);
		right(Gui.centre(0, 0));
		assertSame(a, t.pick);
		// b has no waypoints yet, so this pick can only come from its outline.
		right(new int[]{104, 53});
		assertSame(b, t.pick);
		right(EMPTY);
		assertNull(t.pick);
		// EMPTY cleared the pick, so b is picked again before the left click gives it a waypoint
		// at frame 4.
		right(Gui.centre(1, 0));
		go(4);
		left(new int[]{102, 51});
		go(2);
		// b has no outline at frame 2, so picking falls back to its waypoint position (102,51):
		// (105,51) is 3 px away and picks b, while (106,54) is exactly 5 px away, √(16+9), and
		// picks nothing.
		right(new int[]{105, 51});
		assertSame(b, t.pick);
		right(new int[]{106, 54});
		assertNull(t.pick);
	}

	@Test
	public void leftClickGivesThePickedCellWaypointsFirstStillThenAfterAndBetween() throws Exception {
		start(6);
		Cell a = add(0, 0);
		// With nothing picked, a left click adds no waypoint.
		right(EMPTY);
		left(Gui.centre(0, 0));
		assertTrue(a.waypoints.isEmpty());
		right(Gui.centre(0, 0));
		go(3);
		left(new int[]{43, 42});
		go(5);
		left(new int[]{45, 44});
		go(1);
		left(new int[]{41, 41});
		assertEquals(3, a.waypoints.size());
		// Frames 0 and 3 read the first click (43,42), frame 1 the frame-1 click, frame 4 lies
		// halfway between the frame-3 and frame-5 clicks, ((43+45)/2, (42+44)/2) = (44,43), and
		// frame 6 is past the six frames.
		near(new int[]{43, 42}, a.getWaypointPosition(0), 0);
		near(new int[]{41, 41}, a.getWaypointPosition(1), 0);
		near(new int[]{43, 42}, a.getWaypointPosition(3), 0);
		near(new int[]{44, 43}, a.getWaypointPosition(4), 0);
		assertNull(a.getWaypointPosition(6));

		// a waypoint before the first one goes to the front: Shift+W / Shift+S reach the ends
		go(2);
		Cell b = add(1, 0);
		go(4);
		left(Gui.centre(1, 4));
		go(0);
		left(Gui.centre(1, 0));
		// Shift+W and Shift+S jump to the ends of b's waypoints, frames 4 and 0, since the frame-0
		// waypoint went in front.
		key(VK_W, SHIFT);
		assertEquals(4, t.index);
		key(VK_S, SHIFT);
		assertEquals(0, t.index);
		assertEquals(0, b.waypoints.get(0).start);
	}

	@Test
	public void shiftLeftClickTakesOverTheOtherCellsTrackFromThisFrameOn() throws Exception {
		start(6);
		Cell a = add(0, 0);
		// follow leaves the view on frame 5, hence go(0) before adding b.
		follow(0, 5);
		go(0);
		Cell b = add(1, 0);
		follow(1, 5);
		go(2);
		right(Gui.centre(0, 2));
		assertSame(a, t.pick);
		// Shift+left on b's spot at frame 2 swaps the tracks from there: at frame 5 a holds b's
		// old path and b holds a's, while frame 1 keeps both within 1 px.
		click(Gui.centre(1, 2), MouseEvent.BUTTON1, 1, SHIFT);
		near(Gui.centre(1, 5), a.getWaypointPosition(5), 0);
		near(Gui.centre(0, 5), b.getWaypointPosition(5), 0);
		near(Gui.centre(0, 1), a.getWaypointPosition(1), 1);
		near(Gui.centre(1, 1), b.getWaypointPosition(1), 1);
	}

	@Test
	public void shiftLeftClickWithoutAWaypointOfThePickedCellHereLeavesBothTracks() throws Exception {
		start(6);
		Cell a = add(0, 0), b = add(1, 0);
		follow(1, 3);
		go(5);
		left(Gui.centre(1, 5));
		int n = b.waypoints.size();
		go(0);
		right(Gui.centre(0, 0));
		assertSame(a, t.pick);
		// a has no waypoint at frame 0, so nothing is swapped: a stays without waypoints and b
		// keeps its count and its frame-5 position.
		click(Gui.centre(1, 0), MouseEvent.BUTTON1, 1, SHIFT);
		assertTrue(a.waypoints.isEmpty());
		assertEquals(n, b.waypoints.size());
		near(Gui.centre(1, 5), b.getWaypointPosition(5), 0);
	}

	@Test
	public void twoCtrlShiftLeftClicksDivideThePickedCellIntoTwoDaughters() throws Exception {
		start(6);
		// s is of generation -1; its division at the end checks that its daughters keep that
		// generation.
		Cell a = add(1, 0), s = add(2, SHIFT);
		right(Gui.centre(1, 0));
		follow(1, 5);
		go(2);
		// The first Ctrl+Shift click adds no cell; the count grows by two only on the second.
		click(new int[]{98, 50}, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		assertEquals(2, t.cells.size());
		click(new int[]{104, 52}, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		assertEquals(4, t.cells.size());
		assertEquals(2, a.Tdiv);
		// After the split the pick is the daughter of the first click, whose frame-2 waypoint is
		// that click.
		Cell d1 = t.pick, d2 = null;
		near(new int[]{98, 50}, d1.getWaypointPosition(2), 0);
		for (Cell d : t.cells)
			if (d != a && d != s) {
				assertEquals(1, d.gen);
				assertEquals(a.id, d.motherId);
				assertEquals(2, d.Tbirth);
				d2 = d != d1 ? d : d2;
			}
		go(3);
		left(new int[]{99, 50});
		go(2);
		right(new int[]{104, 52});
		assertSame(d2, t.pick);
		go(3);
		left(new int[]{105, 52});
		go(0);
		// Each daughter now has a frame-3 waypoint, and Shift+R tracks both.
		key(VK_R, SHIFT);
		for (int f = 2; f <= 3; f++)
			for (Cell d : new Cell[]{d1, d2}) {
				// off is a squared distance, so under 9 means the centre lies within 3 px of the
				// waypoint.
				double area = d.getArea(f), off = d.getCenter(f).squaredDistance(d.getWaypointPosition(f));
				assertTrue("area " + area + " off " + off, area > 10 && off < 9);
			}
		go(0);
		right(Gui.centre(2, 0));
		click(new int[]{68, 90}, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		click(new int[]{72, 90}, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		assertEquals(6, t.cells.size());
		assertEquals(s.id, t.pick.motherId);
		// Daughters of a generation -1 cell stay at -1.
		assertEquals(-1, t.pick.gen);
	}

	@Test
	public void ctrlXKillsThePickedCellHereAndDeleteCutsItsWaypointsEndingLater() throws Exception {
		start(6);
		Cell a = add(0, 0);
		follow(0, 5);
		go(3);
		Cell b = add(1, 0);
		// Ctrl+X on b at frame 3 sets Tdie 3, so b does not exist on its own death frame and the
		// pick is cleared.
		key(VK_X, CTRL);
		assertEquals(3, b.Tdie);
		assertFalse(b.exists(3));
		assertNull(t.pick);
		right(Gui.centre(0, 3));
		key(VK_X, CTRL);
		assertEquals(3, a.Tdie);
		// a keeps its earlier frames, but its last waypoint is cut to end at 3 and nothing lies
		// after it.
		assertTrue(a.exists(0));
		assertEquals(3, a.waypoints.get(a.waypoints.size() - 1).end);
		assertNull(a.getWaypointPosition(4));

		go(1);
		right(Gui.centre(0, 1));
		// Delete at frame 1 drops a's waypoints ending after frame 1, leaving one, and a stays
		// listed.
		key(VK_DELETE);
		assertEquals(1, a.waypoints.size());
		assertTrue(t.cells.contains(a));
		Cell c = add(2, 0);
		go(4);
		left(Gui.centre(2, 4));
		go(2);
		// c's only waypoint ends at 4, after frame 2, so Delete leaves it none and c is removed
		// from the cells.
		key(VK_DELETE);
		assertTrue(c.waypoints.isEmpty());
		assertFalse(t.cells.contains(c));
	}

	@Test
	public void ctrlXKeepsThePathPositionsBeforeTheDeathFrame() throws Exception {
		start(6);
		Cell a = add(0, 0);
		left(new int[]{40, 40});
		go(5);
		left(new int[]{90, 40});
		go(4);
		key(VK_X, CTRL);
		// The path from (40,40) at 0 to (90,40) at 5 moves 10 px a frame, so after the kill at 4
		// frame 4 still reads 40 + 50·4/5 = 80 and frame 2 reads 60.
		near(new int[]{80, 40}, a.getWaypointPosition(4), 0);
		near(new int[]{60, 40}, a.getWaypointPosition(2), 0);
	}

	@Test
	public void nAndBPickTheNextOrPreviousCellToEditAndWSJumpAlongItsWaypoints() throws Exception {
		start(8);
		Cell a = add(0, 0);
		go(3);
		left(Gui.centre(0, 3));
		go(0);
		Cell b = add(1, 0);
		go(2);
		left(Gui.centre(1, 2));
		go(6);
		left(Gui.centre(1, 6));
		go(0);
		// N and B move to the next or previous cell and show its last waypoint frame: 3 for a, 6
		// for b.
		key(VK_N);
		assertSame(a, t.pick);
		assertEquals(3, t.index);
		key(VK_N);
		assertSame(b, t.pick);
		assertEquals(6, t.index);
		key(VK_B);
		assertSame(a, t.pick);
		assertEquals(3, t.index);
		key(VK_N);
		// Each row is key, modifiers, expected frame: S and W walk b's waypoint bounds 0, 2 and 6,
		// and Shift jumps to the first or last.
		int[][] jumps = {{VK_S, 0, 2}, {VK_S, 0, 0}, {VK_W, 0, 2}, {VK_W, 0, 6}, {VK_S, SHIFT, 0}, {VK_W, SHIFT, 6}};
		for (int[] j : jumps) {
			key(j[0], j[1]);
			assertEquals(j[2], t.index);
		}
	}
}
