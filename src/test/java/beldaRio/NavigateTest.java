/*
 * Checks that each frame key moves the index by a fixed step, wrapping within the frames, and that
 * End and Space jump to the last and first frame.
 */
package beldaRio;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;

import javax.imageio.ImageIO;

import org.junit.Test;

public class NavigateTest extends Driver {

	@Test
	public void frameKeysStepByTheirAmountsAndWrapAround() throws Exception {
		start(7);
		int[][] steps = {{VK_D, 0, 1}, {VK_D, SHIFT, 100}, {VK_A, 0, -1}, {VK_A, SHIFT, -100}, {VK_E, 0, 5},
				{VK_E, SHIFT, 20}, {VK_Q, 0, -5}, {VK_Q, SHIFT, -20}, {VK_PAGE_UP, 0, 25}, {VK_PAGE_DOWN, 0, -25}};
		int expected = 0;
		for (int[] s : steps) {
			key(s[0], s[1]);
			// floorMod wraps both ways: from 1, Shift+D adds 100, giving 101 mod 7 = 3; later a
			// total of -98 wraps to 0.
			expected = Math.floorMod(expected + s[2], 7);
			assertEquals("after key " + s[0] + " mods " + s[1], expected, t.index);
		}
		key(VK_END);
		assertEquals(6, t.index);
		int[] c = testkit.Gui.centre(1, 6);
		// The shown image must match the last file's pixel at disk 1's centre.
		assertEquals(ImageIO.read(t.pngs.get(6)).getRaster().getSample(c[0], c[1], 0),
				t.current.getRaster().getSample(c[0], c[1], 0));
		key(VK_SPACE);
		assertEquals(0, t.index);
	}
}
