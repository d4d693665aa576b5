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

		go(3);
		key(VK_X, CTRL);
		assertNull(t.pick);
		assertEquals(3, b.Tdie);
		assertEquals("0-3", spans(b));
		assertTrue(b.exists(0));

		click(R, Gui.centre(0, 5));
		assertSame(a, t.pick);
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
}
