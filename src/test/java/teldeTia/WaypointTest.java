package teldeTia;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

import testkit.Gui;

public class WaypointTest extends TrackerCase {

	/** Left-click adds waypoints to the picked cell; Shift+left-click near another's waypoint swaps futures. */
	@Test
	public void waypointsAndTakeOver() throws Exception {
		start(6);
		Cell a = addCell(0, 0);
		waypoint(0, 5);
		waypoint(0, 2);
		assertEquals(2, a.waypoints.size());
		int[] at2 = Gui.centre(0, 2), at5 = Gui.centre(0, 5);
		// the first waypoint of a cell is stationary; the click at 2 splits it
		assertEquals(at5[0], a.getWaypointPosition(0).x, 0.01);
		assertEquals(at2[0], a.getWaypointPosition(2).x, 0.01);
		assertEquals(at2[0] + (at5[0] - at2[0]) / 3.0, a.getWaypointPosition(3).x, 0.01);
		assertEquals(at5[0], a.getWaypointPosition(5).x, 0.01);
		assertNull(a.getWaypointPosition(6));

		// a waypoint before the first one goes to the front: Shift+W / Shift+S reach the ends
		frame(2);
		Cell c = addCell(2, 0);
		waypoint(2, 4);
		waypoint(2, 0);
		key(KeyEvent.VK_W, SHIFT);
		assertEquals(4, t.index);
		key(KeyEvent.VK_S, SHIFT);
		assertEquals(0, t.index);
		assertEquals(0, c.waypoints.get(0).start);

		frame(0);
		Cell b = addCell(1, 0);
		waypoint(1, 5);
		int[] b5 = Gui.centre(1, 5);
		t.pick = a;
		frame(3);
		leftClick(b5[0] + 1, b5[1], SHIFT);
		// a now heads for b's old end from frame 3 on, and b for a's
		Waypoint mine = a.getWaypointAt(4);
		assertEquals(3, mine.start);
		assertEquals(b5[0], mine.x2);
		assertEquals(b5[0], a.getWaypointPosition(5).x, 0.01);
		assertEquals(at5[0], b.getWaypointPosition(5).x, 0.01);
		for (Waypoint w : a.waypoints)
			assertTrue("a keeps " + w.start + "-" + w.end, w.end <= 3 || w.start >= 3);
		for (Waypoint w : b.waypoints)
			assertTrue("b keeps " + w.start + "-" + w.end, w.end <= 3 || w.start >= 3);
	}
}
