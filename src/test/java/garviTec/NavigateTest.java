package garviTec;

import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Job 2: frame navigation by keys, the volume plot, the cell lists and the paths. */
public class NavigateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	@Test
	public void keysStepAndWrapAround() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), 9, 160, 120), false);
		int[] keys = {VK_D, VK_D, VK_A, VK_A, VK_E, VK_E, VK_Q, VK_Q, VK_PAGE_UP, VK_PAGE_DOWN};
		int[] steps = {1, 100, -1, -100, 5, 20, -5, -20, 25, -25};
		for (int i = 0; i < keys.length; i++) {
			int expected = Math.floorMod(t.index + steps[i], 9);
			Drive.key(t, keys[i], i % 2 == 1 && i < 8 ? SHIFT_DOWN_MASK : 0);
			assertEquals("step " + steps[i], expected, t.index);
		}
		Drive.key(t, VK_END);
		assertEquals(8, t.index);
		Drive.key(t, VK_SPACE);
		assertEquals(0, t.index);
	}

	private Cell pathed(int k, int... frames) throws Exception {
		Drive.key(t, VK_SPACE);
		Cell c = Drive.add(t, Gui.centre(k, 0), 0);
		for (int f : frames) {
			while (t.index < f)
				Drive.key(t, VK_D);
			Drive.click(t, Gui.centre(k, f), BUTTON1, 0);
		}
		return c;
	}

	@Test
	public void jumpsAlongPathsListsAndThePlot() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), 8, 160, 120), false);
		Cell b = pathed(1, 0, 4);
		Cell a = pathed(0, 0, 3, 6);
		// W / S along the selected cell's path, Shift+W / Shift+S to its ends
		Drive.key(t, VK_SPACE);
		Drive.key(t, VK_D);
		int[] keys = {VK_W, VK_W, VK_S, VK_S, VK_W, VK_S};
		int[] mods = {0, 0, 0, 0, SHIFT_DOWN_MASK, SHIFT_DOWN_MASK};
		int[] frames = {3, 6, 3, 0, 6, 0};
		for (int i = 0; i < keys.length; i++) {
			Drive.key(t, keys[i], mods[i]);
			assertEquals("key " + i, frames[i], t.index);
		}
		// N / B: the cell whose path ends next after / last before this frame
		Drive.key(t, VK_N);
		assertSame(b, t.pick);
		assertEquals(4, t.index);
		Drive.key(t, VK_N);
		assertSame(a, t.pick);
		assertEquals(6, t.index);
		Drive.key(t, VK_B);
		assertSame(b, t.pick);
		assertEquals(4, t.index);
		// double-click in the list: left to the first waypoint frame, right to the last
		int row = t.unprocessed.getModel().getElementAt(0) == a ? 0 : 1;
		Drive.key(t, VK_D);
		Drive.list(t.unprocessed, row, 2, BUTTON1);
		assertSame(a, t.pick);
		assertEquals(0, t.index);
		Drive.list(t.unprocessed, row, 2, BUTTON3);
		assertEquals(6, t.index);
		// a click on the volume plot goes to the frame under it
		int w = t.cdisp.getWidth();
		int x = 30 + (int) ((w - 30) * 5.5 / 8);
		SwingUtilities.invokeAndWait(() -> t.cdisp.dispatchEvent(new MouseEvent(t.cdisp, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, x, 20, 1, false, BUTTON1)));
		assertEquals(5, t.index);
	}

	@Test
	public void nextStaysWhenNoPathEndsLater() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), 8, 160, 120), false);
		pathed(1, 0, 4);
		Drive.key(t, VK_N);
		assertEquals(4, t.index);
	}
}
