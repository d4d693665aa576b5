package velbeRel;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Gui;

public class WaypointsTest extends Drive {

	@Test
	public void leftClickAddsAndShiftLeftClickRemoves() throws Exception {
		start(6);
		go(2);
		Cell a = add(0);
		click(L, Gui.centre(0, 2));
		key(VK_END);
		click(L, Gui.centre(0, 5));
		assertEquals("2-2 2-5", spans(a));
		// before the first waypoint: it goes to the front of the list
		key(VK_SPACE);
		click(L, Gui.centre(0, 0));
		assertEquals("0-2 2-2 2-5", spans(a));
		assertEquals(40, a.getWaypointPosition(0).x, 0);
		assertEquals(Gui.centre(0, 5)[0], a.getWaypointPosition(5).x, 0);
		key(VK_W, SHIFT);
		assertEquals(5, t.index);
		key(VK_S, SHIFT);
		assertEquals(0, t.index);

		// inside one: splits it
		go(4);
		click(L, new int[]{50, 46});
		assertEquals("0-2 2-2 2-4 4-5", spans(a));
		// an inner one: its neighbours meet halfway, in time and place
		go(0);
		go(3);
		click(L, new int[]{0, 0}, SHIFT);
		assertEquals("0-2 2-3 3-5", spans(a));
		Waypoint before = a.waypoints.get(1), after = a.waypoints.get(2);
		assertEquals(before.x2, after.x1);
		assertEquals((Gui.centre(0, 2)[0] + 50) / 2, after.x1);
		// the first one
		key(VK_SPACE);
		click(L, new int[]{0, 0}, SHIFT);
		assertEquals("2-3 3-5", spans(a));
	}
}
