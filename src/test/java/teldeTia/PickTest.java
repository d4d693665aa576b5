package teldeTia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PickTest extends TrackerCase {

	/** N / B pick the cell whose track ends next / last; W, Shift+W, S, Shift+S jump along its waypoints. */
	@Test
	public void nextCellAndWaypointJumps() throws Exception {
		start(6);
		Cell a = addCell(0, 0);
		waypoint(0, 5);
		waypoint(0, 2);
		frame(0);
		Cell b = addCell(1, 0);
		waypoint(1, 3);

		frame(0);
		key(VK_N);
		assertSame(b, t.pick);
		assertEquals(3, t.index);
		key(VK_N);
		assertSame(a, t.pick);
		assertEquals(5, t.index);
		key(VK_B);
		assertSame(b, t.pick);
		assertEquals(3, t.index);

		t.pick = a;
		frame(0);
		int[][] jumps = {{VK_W, 0, 2}, {VK_W, 0, 5}, {VK_S, 0, 2}, {VK_S, 0, 0}, {VK_W, SHIFT, 5}, {VK_S, SHIFT, 0}};
		for (int[] j : jumps) {
			key(j[0], j[1]);
			assertEquals(getKeyText(j[0]) + " mods " + j[1], j[2], t.index);
		}
	}
}
