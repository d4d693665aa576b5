package teldeTia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NavigationTest extends TrackerCase {

	/** Every frame key from frame 0 on 6 frames, wrapping around both ends. */
	@Test
	public void frameKeysStepAndWrap() throws Exception {
		start(6);
		int[][] steps = {{VK_D, 0, 1}, {VK_D, SHIFT, 5}, {VK_E, 0, 4}, {VK_E, SHIFT, 0}, {VK_PAGE_UP, 0, 1},
				{VK_A, 0, 0}, {VK_A, 0, 5}, {VK_A, SHIFT, 1}, {VK_Q, 0, 2}, {VK_Q, SHIFT, 0},
				{VK_PAGE_DOWN, 0, 5}, {VK_SPACE, 0, 0}, {VK_END, 0, 5}};
		for (int[] s : steps) {
			key(s[0], s[1]);
			assertEquals(getKeyText(s[0]) + " mods " + s[1], s[2], t.index);
		}
		// (77,91) lies on disk 2 at frame 5 only
		assertEquals(40000, t.current.getRaster().getSample(77, 91, 0), 5000);
	}
}
