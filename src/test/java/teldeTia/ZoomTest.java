/*
 * Checks panning and zooming of the display through t.disp.centerx, centery and zoom, and whether
 * disk 2 is lit where expected. The steps run in order and each expected value builds on the state
 * the previous step left.
 */
package teldeTia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import testkit.Gui;

public class ZoomTest extends TrackerCase {

	private boolean lit(int x, int y) throws Exception {
		// A pixel counts as lit when its blue channel is above 120.
		return (paint().getRGB(x, y) & 0xff) > 120;
	}

	/**
	 * Sends one right-button mouse event with the given modifiers on the event thread and waits
	 * until it has been handled.
	 */
	private void mouse(int id, int x, int y, int mods) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(
				new MouseEvent(t.disp, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON3)));
	}

	private void wheel(int rotation) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 50, 50, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}

	/** Ctrl+right-drag and J / L / I / K pan; U / O and the wheel zoom. */
	@Test
	public void panAndZoom() throws Exception {
		start(6);
		int[] d = Gui.centre(2, 0);
		assertTrue(lit(d[0], d[1]));
		// Control is held down through the drag and released with key(VK_CONTROL) afterwards.
		Gui.keyDown(t.disp, VK_CONTROL, CTRL);
		mouse(MouseEvent.MOUSE_PRESSED, d[0], d[1], CTRL | InputEvent.BUTTON3_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, d[0] - 20, d[1] - 10, CTRL | InputEvent.BUTTON3_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, d[0] - 20, d[1] - 10, CTRL);
		key(VK_CONTROL);
		// Dragging by (-20, -10) leaves centerx 20 and centery 10, and disk 2 then shows 20 px
		// left and 10 px up.
		assertEquals(20, t.disp.centerx);
		assertEquals(10, t.disp.centery);
		assertTrue(lit(d[0] - 20, d[1] - 10));
		assertFalse(lit(d[0], d[1]));

		int[][] pans = {{VK_J, 40, 10}, {VK_L, 20, 10}, {VK_I, 20, -10}, {VK_K, 20, 10}};
		for (int[] p : pans) {
			key(p[0]);
			assertEquals(getKeyText(p[0]), p[1], t.disp.centerx);
			assertEquals(getKeyText(p[0]), p[2], t.disp.centery);
		}

		key(VK_U);
		assertEquals(1.25, t.disp.zoom, 1e-9);
		// Under zoom 1.25 with offset (20, 10), the disk centre lies at d × 1.25 minus the offset.
		assertTrue(lit((int) (d[0] * 1.25) - 20, (int) (d[1] * 1.25) - 10));
		key(VK_O);
		// U multiplies by 1.25 and O by 0.75: 1.25 × 0.75 = 0.9375.
		assertEquals(0.9375, t.disp.zoom, 1e-9);
		wheel(1);
		// One wheel notch multiplies by 1.5, and a notch the other way divides by it.
		assertEquals(0.9375 * 1.5, t.disp.zoom, 1e-9);
		wheel(-1);
		assertEquals(0.9375, t.disp.zoom, 1e-9);
	}
}
