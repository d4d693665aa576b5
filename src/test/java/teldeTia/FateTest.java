package teldeTia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Gui;

public class FateTest extends TrackerCase {

	/** Ctrl+Shift+left-click twice divides; Delete cuts waypoints; Ctrl+X kills; Ctrl+Z marks gone. */
	@Test
	public void divisionCutsDeathAndLeaving() throws Exception {
		start(6);
		Cell a = addCell(0, 0);
		waypoint(0, 5);
		frame(0);
		Cell b = addCell(1, 0);
		waypoint(1, 5);
		frame(0);
		Cell c = addCell(2, 0);
		waypoint(2, 5);

		t.pick = a;
		frame(3);
		int[] p = Gui.centre(0, 3);
		leftClick(p[0] - 3, p[1], SHIFT | CTRL);
		assertEquals(3, t.cells.size());
		leftClick(p[0] + 3, p[1], SHIFT | CTRL);
		assertEquals(5, t.cells.size());
		assertEquals(3, a.Tdiv);
		Cell d1 = t.pick;
		assertNotSame(a, d1);
		assertEquals(1, d1.gen);
		assertEquals(a.id, d1.motherId);
		assertEquals(3, d1.Tbirth);
		assertEquals(p[0] - 3, d1.getWaypointPosition(3).x, 0.01);

		// a's path covers the division frame; tracked through it, each daughter has an outline
		// near her click at 3 and 4
		Cell d2 = t.cells.stream().filter(x -> x.Tbirth == 3 && x != d1).findFirst().get();
		frame(4);
		leftClick(p[0] - 3, p[1], 0);
		t.pick = d2;
		leftClick(p[0] + 3, p[1], 0);
		frame(0);
		key(VK_R, SHIFT);
		for (int f = 3; f <= 4; f++)
			for (int s = -1; s <= 1; s += 2) {
				Cell d = s < 0 ? d1 : d2;
				assertTrue("area at " + f, d.getArea(f) > 0);
				assertEquals("x at " + f, p[0] + 3 * s, d.getCenter(f).x, 3);
				assertEquals("y at " + f, p[1], d.getCenter(f).y, 3);
			}

		// Delete at frame 3 keeps only the waypoints ending by 3
		t.pick = b;
		waypoint(1, 3);
		key(VK_DELETE);
		assertEquals(1, b.waypoints.size());
		assertEquals(3, b.waypoints.get(0).end);
		// at frame 0 it cuts all of c's, which drops c
		t.pick = c;
		frame(0);
		key(VK_DELETE);
		assertFalse(t.cells.contains(c));

		t.pick = b;
		frame(2);
		key(VK_X, CTRL);
		assertEquals(2, b.Tdie);
		assertSame(b, t.pick);

		t.pick = a;
		frame(0);
		key(VK_Z, CTRL);
		assertEquals(0, a.Tgone);
		assertEquals(-1, a.Tdiv);
		assertNull(t.pick);
		assertFalse(a.exists(0));
		assertEquals(0, a.waypoints.get(0).end);
	}
}
