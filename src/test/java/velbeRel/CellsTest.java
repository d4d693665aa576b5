/*
 * Checks, through clicks on the tracker's display, that a double right-click on a disk adds a cell
 * entering at the shown frame, and that a right-click picks the cell under it.
 */
package velbeRel;

import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Gui;

public class CellsTest extends Drive {

	@Test
	public void doubleRightClickAddsAndRightClickSelects() throws Exception {
		start(6);
		Cell a = add(0);
		go(2);
		int[] b2 = Gui.centre(1, 2);
		Gui.click(t.disp, b2[0], b2[1], R, 2, SHIFT);
		Cell b = t.pick;
		assertEquals(2, t.cells.size());
		assertNotSame(a, b);
		assertEquals(0, a.gen);
		assertEquals(-1, b.gen);
		assertEquals(2, b.Tenter);
		assertTrue(a.exists(0) && !a.exists(2) && b.exists(2) && !b.exists(0));
		assertEquals(b2[0], b.getCenter(2).x, 1.5);
		assertEquals(b2[1], b.getCenter(2).y, 1.5);

		unpick();
		assertNull(t.pick);
		click(R, new int[]{b2[0] + 3, b2[1] - 2});
		assertSame(b, t.pick);

		// a has no outline at frame 2: a right-click picks it by its waypoint, within 5 px
		unpick();
		go(0);
		click(R, Gui.centre(0, 0));
		assertSame(a, t.pick);
		go(2);
		// This left click gives the picked cell a a waypoint at (30, 30) on frame 2. (34, 30) lies
		// 4 px from it and picks a, while (30, 36) lies 6 px away and picks nothing.
		click(L, new int[]{30, 30});
		unpick();
		click(R, new int[]{34, 30});
		assertSame(a, t.pick);
		unpick();
		click(R, new int[]{30, 36});
		assertNull(t.pick);
	}
}
