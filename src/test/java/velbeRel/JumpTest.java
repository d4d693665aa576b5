/*
 * Checks that N and B cycle the pick through the cells and its frame, and that W and S move along
 * the picked cell's waypoint ends.
 */
package velbeRel;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Gui;

public class JumpTest extends Drive {

	@Test
	public void nAndBPickTheNextCellAndWSJumpAlongWaypoints() throws Exception {
		start(6);
		Cell a = add(0);
		go(3);
		click(L, Gui.centre(0, 3));
		key(VK_SPACE);
		Cell b = add(1);
		go(1);
		click(L, Gui.centre(1, 1));
		key(VK_END);
		click(L, Gui.centre(1, 5));
		assertEquals("0-3", spans(a));
		assertEquals("0-1 1-5", spans(b));

		key(VK_SPACE);
		key(VK_N);
		assertSame(a, t.pick);
		assertEquals(3, t.index);
		key(VK_N);
		assertSame(b, t.pick);
		assertEquals(5, t.index);
		key(VK_B);
		assertSame(a, t.pick);
		assertEquals(3, t.index);
		key(VK_B);
		assertNull(t.pick);
		assertEquals(0, t.index);

		click(R, Gui.centre(1, 0));
		assertSame(b, t.pick);
		// Each row holds key, modifiers and expected frame. With b's spans 0-1 1-5, W goes 1 then
		// 5 and S goes 1 then 0, while Shift jumps straight to the last or first end.
		int[][] jumps = {{VK_W, 0, 1}, {VK_W, 0, 5}, {VK_S, 0, 1}, {VK_S, 0, 0}, {VK_W, SHIFT, 5}, {VK_S, SHIFT, 0}};
		for (int[] j : jumps) {
			key(j[0], j[1]);
			assertEquals(getKeyText(j[0]) + " mods " + j[1], j[2], t.index);
		}
	}
}
