package ralreVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

import testkit.Gui;

public class CellsTest extends TrackerCase {

	private void click(int x, int y, int button, int mods) throws Exception {
		Gui.click(t.disp, x, y, button, 1, mods);
	}

	@Test
	public void addsSelectsGivesWaypointsAndMovesCells() throws Exception {
		start(6);
		Cell a = add(40, 40);
		Cell b = add(100, 50);
		assertEquals(0, a.id);
		assertEquals(1, b.id);
		assertSame(b, t.pick);

		click(40, 40, MouseEvent.BUTTON3, 0);
		assertSame(a, t.pick);
		click(130, 20, MouseEvent.BUTTON3, 0);
		assertNull(t.pick);
		click(41, 39, MouseEvent.BUTTON3, 0);
		assertSame(a, t.pick);

		// two waypoints: the first holds still from the cell's frame, the second runs on from it
		go(2);
		click(41, 41, MouseEvent.BUTTON1, 0);
		go(4);
		click(45, 43, MouseEvent.BUTTON1, 0);
		assertEquals(2, a.waypoints.size());
		assertEquals(41, a.getWaypointPosition(1).x, 1e-9);
		assertEquals(43, a.getWaypointPosition(3).x, 1e-9);
		assertEquals(42, a.getWaypointPosition(3).y, 1e-9);
		assertNull(a.getWaypointPosition(5));
		assertEquals(0, b.waypoints.size());

		// Ctrl+left-click moves the selected cell, unless another cell lies under the click
		go(0);
		click(60, 70, MouseEvent.BUTTON1, InputEvent.CTRL_DOWN_MASK);
		assertEquals(60, a.getCOM(0).x, 1);
		assertEquals(70, a.getCOM(0).y, 1);
		click(100, 50, MouseEvent.BUTTON1, InputEvent.CTRL_DOWN_MASK);
		assertEquals(60, a.getCOM(0).x, 1);
		assertEquals(100, b.getCOM(0).x, 1);
		// a plain left-click after the Ctrl one adds a waypoint again
		click(62, 70, MouseEvent.BUTTON1, 0);
		assertEquals(3, a.waypoints.size());
	}
}
