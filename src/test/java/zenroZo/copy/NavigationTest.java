package zenroZo.copy;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.Raster;

import org.junit.Test;

import testkit.Gui;

public class NavigationTest extends Base {

	/** Each key moves by its step and wraps around 7 frames; the frame shown follows. */
	@Test
	public void keysStepThroughFramesAndWrap() throws Exception {
		start(7);
		int[][] steps = {{VK_D, 0, 1}, {VK_D, SHIFT, 3}, {VK_E, 0, 1}, {VK_E, SHIFT, 0}, {VK_A, 0, 6},
				{VK_A, SHIFT, 4}, {VK_Q, 0, 6}, {VK_Q, SHIFT, 0}, {VK_PAGE_UP, 0, 4}, {VK_PAGE_DOWN, 0, 0},
				{VK_END, 0, 6}, {VK_SPACE, 0, 0}, {VK_Q, 0, 2}};
		for (int[] s : steps) {
			key(s[0], s[1]);
			assertEquals(getKeyText(s[0]) + " mods " + s[1], s[2], t.index);
			assertDiskAt(s[2]);
		}
		assertTrue(t.getTitle().contains("Current Frame = 2/7"));
	}

	/** The image shown holds disk 0 where frame f has it. */
	private void assertDiskAt(int f) {
		Raster r = t.current.getRaster();
		double sx = 0, sy = 0, n = 0;
		for (int x = 0; x < 70; x++)
			for (int y = 0; y < 70; y++)
				if (r.getSample(x, y, 0) > 20000) {
					sx += x;
					sy += y;
					n++;
				}
		assertEquals(Gui.DISKS[0][0] + 0.5 * f, sx / n, 0.2);
		assertEquals(Gui.DISKS[0][1] + 0.3 * f, sy / n, 0.2);
	}
}
