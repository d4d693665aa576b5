/*
 * Checks each frame-step key on seven frames against the expected frame index, then checks the
 * window title.
 */
package velbeRel;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationTest extends Drive {

	@Test
	public void everyStepKeyMovesByItsAmountAndWrapsAround() throws Exception {
		start(7);
		// Each row holds key, modifiers and expected frame. At frame 6, D wraps to 0, and at frame
		// 0, A wraps back to 6.
		int[][] steps = {{VK_D, 0, 1}, {VK_D, SHIFT, 3}, {VK_E, 0, 1}, {VK_E, SHIFT, 0}, {VK_PAGE_UP, 0, 4},
				{VK_A, 0, 3}, {VK_A, SHIFT, 1}, {VK_Q, 0, 3}, {VK_Q, SHIFT, 4}, {VK_PAGE_DOWN, 0, 0},
				{VK_END, 0, 6}, {VK_D, 0, 0}, {VK_A, 0, 6}, {VK_SPACE, 0, 0}};
		for (int[] s : steps) {
			key(s[0], s[1]);
			assertEquals(getKeyText(s[0]) + " mods " + s[1], s[2], t.index);
		}
		assertTrue(t.getTitle(), t.getTitle().endsWith("Current Frame = 0/7"));
	}
}
