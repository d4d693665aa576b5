/*
 * Checks death and division through keys and clicks. Ctrl+X ends the picked cell's life at the
 * shown frame, and two Ctrl+Shift left clicks on a picked cell split it into two daughters there.
 * The second test then tracks the daughters with Shift+R and checks that their centres and areas
 * follow disks 1 and 2.
 */
package velbeRel;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.util.HashSet;

import org.junit.Test;

import testkit.Gui;

public class DivisionTest extends Drive {

	@Test
	public void ctrlShiftClickTwiceDividesAndCtrlXKills() throws Exception {
		start(6);
		Cell a = add(0);
		key(VK_END);
		click(L, Gui.centre(0, 5));
		key(VK_SPACE);
		Cell b = add(1);
		key(VK_END);
		click(L, Gui.centre(1, 5));

		// b is still picked from add, so Ctrl+X at frame 3 cuts its 0-5 waypoint down to 0-3 and
		// clears the pick.
		go(3);
		key(VK_X, CTRL);
		assertNull(t.pick);
		assertEquals(3, b.Tdie);
		assertEquals("0-3", spans(b));
		assertTrue(b.exists(0));

		click(R, Gui.centre(0, 5));
		assertSame(a, t.pick);
		// The first Ctrl+Shift click leaves the count at 2. Only the second, 10 px to the right,
		// adds both daughters at frame 3 with y = 44, and the daughter placed by the first click
		// ends up picked.
		click(L, new int[]{38, 44}, CTRL | SHIFT);
		assertEquals(2, t.cells.size());
		click(L, new int[]{48, 44}, CTRL | SHIFT);
		assertEquals(4, t.cells.size());
		assertEquals(3, a.Tdiv);
		HashSet<Cell> daughters = new HashSet<Cell>(t.cells);
		daughters.remove(a);
		daughters.remove(b);
		for (Cell d : daughters) {
			assertEquals(1, d.gen);
			assertEquals(a.id, d.motherId);
			assertEquals(3, d.Tbirth);
			assertEquals(44, d.getWaypointPosition(3).y, 0);
		}
		assertTrue(daughters.contains(t.pick));
		assertEquals(38, t.pick.getWaypointPosition(3).x, 0);
	}

	@Test
	public void daughtersOfACellTrackedAtTheDivisionFrameKeepTheirSize() throws Exception {
		start(6);
		Cell a = add(0);
		click(L, Gui.centre(0, 0));
		key(VK_END);
		click(L, Gui.centre(0, 5));
		// a's path covers frame 3; her daughters go to disks 1 and 2, with waypoints at frame 4
		go(3);
		// The centres of disks 1 and 2 at frame 3 are (102, 51) and (72, 91), rounded from 101.5,
		// 50.9 and 71.5, 90.9.
		click(L, Gui.centre(1, 3), CTRL | SHIFT);
		click(L, Gui.centre(2, 3), CTRL | SHIFT);
		for (int k = 1; k < 3; k++) {
			go(3);
			click(R, Gui.centre(k, 3));
			go(4);
			click(L, Gui.centre(k, 4));
		}
		key(VK_SPACE);
		key(VK_R, SHIFT);
		for (int k = 1; k < 3; k++) {
			go(3);
			click(R, Gui.centre(k, 3));
			Cell d = t.pick;
			assertEquals(a.id, d.motherId);
			for (int f = 3; f < 5; f++) {
				int[] c = Gui.centre(k, f);
				double r = Gui.DISKS[k][2];
				assertEquals("disk " + k + " frame " + f, c[0], d.getCenter(f).x, 1.5);
				assertEquals("disk " + k + " frame " + f, c[1], d.getCenter(f).y, 1.5);
				// The tolerance is half the disk's area, so for disk 2 (radius 5, area about 78.5)
				// any area from about 39.3 to 117.8 passes.
				assertEquals("disk " + k + " frame " + f, Math.PI * r * r, d.getArea(f), Math.PI * r * r / 2);
			}
		}
	}
}
