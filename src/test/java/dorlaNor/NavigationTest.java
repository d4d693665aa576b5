/*
 * Presses frame keys on a ten-frame tracker and checks the index after each press, then checks the
 * window title.
 */
package dorlaNor;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationTest extends TrackerCase {

	@Test
	public void stepKeysMoveAndWrapAround() throws Exception {
		open(10, 40, 30);
		// Each pair is a key and the index it must give. E and Page Up add 5 and Q and Page Down
		// take 5, wrapping modulo 10, so 6 + 5 gives 1 and 4 − 5 gives 9.
		int[][] steps = {{VK_D, 1}, {VK_E, 6}, {VK_PAGE_UP, 1}, {VK_A, 0}, {VK_A, 9}, {VK_Q, 4},
				{VK_PAGE_DOWN, 9}, {VK_SPACE, 0}, {VK_END, 9}, {VK_D, 0}, {VK_END, 9}};
		for (int[] s : steps) {
			key(s[0]);
			assertEquals(getKeyText(s[0]), s[1], t.index);
		}
		// The title shows the index over the frame count, so index 9 of 10 reads 9/10.
		assertTrue(t.getTitle(), t.getTitle().endsWith("Current Frame = 9/10"));
	}
}
