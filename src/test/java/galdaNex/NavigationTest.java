/*
 * Checks every frame-stepping key, plain and with Shift, on 17 frames, tracking the expected index
 * with floorMod. It then checks End, Space and a wrap from frame 0 back to 16, and that the image
 * shown is the file at that index.
 */
package galdaNex;

import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertEquals;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

public class NavigationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	@Test
	public void everyFrameKeyStepsItsWayAndWrapsAround() throws Exception {
		// 17 frames: each step below leaves its own remainder, so a wrong step shows
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), 17, 40, 30));
		// Each entry is a key, its modifiers and its step. From 1, Shift+D's +100 gives 101 mod 17
		// = 16, and Shift+A's −100 from 14 gives −86, whose floorMod is 16.
		int[][] steps = {{VK_D, 0, 1}, {VK_D, SHIFT_DOWN_MASK, 100}, {VK_E, 0, 5}, {VK_E, SHIFT_DOWN_MASK, 20},
				{VK_PAGE_UP, 0, 25}, {VK_A, 0, -1}, {VK_A, SHIFT_DOWN_MASK, -100}, {VK_Q, 0, -5},
				{VK_PAGE_DOWN, 0, -25}, {VK_Q, SHIFT_DOWN_MASK, -20}};
		int expected = 0;
		for (int[] s : steps) {
			Gui.key(t.disp, s[0], s[1]);
			expected = Math.floorMod(expected + s[2], 17);
			assertEquals(getKeyText(s[0]) + " mods " + s[1], expected, t.index);
		}
		Gui.key(t.disp, VK_END);
		assertEquals(16, t.index);
		Gui.key(t.disp, VK_SPACE);
		assertEquals(0, t.index);
		// the image shown follows the index
		Gui.key(t.disp, VK_A);
		assertEquals(16, t.index);
		// Compares one sample of the current image with the same sample read from frame 16's file.
		assertEquals(ImageIO.read(t.pngs.get(16)).getRaster().getSample(3, 2, 0), t.current.getRaster().getSample(3, 2, 0));
	}
}
