/*
 * Checks that the view keys, the mouse wheel and a Ctrl right drag set the display's centre and
 * zoom, and that a double click at the shown position of disk 1 lands on disk 1. mouse and wheel
 * dispatch raw events on the event thread and return once those events are handled.
 */
package velbeRel;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import testkit.Gui;

public class PanZoomTest extends Drive {

	void mouse(int id, int x, int y, int mods) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseEvent(t.disp, id,
				System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON3)));
	}

	/**
	 * One wheel unit at (10, 10). By the asserts below, a positive rotation multiplies zoom by 1.5
	 * and a negative one divides it by 1.5.
	 */
	void wheel(int rotation) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}

	@Test
	public void keysWheelAndCtrlRightDragMoveTheView() throws Exception {
		start(6);
		key(VK_J);
		key(VK_K);
		key(VK_K);
		assertEquals(20, t.disp.centerx);
		assertEquals(40, t.disp.centery);
		key(VK_L);
		key(VK_I);
		assertEquals(0, t.disp.centerx);
		assertEquals(20, t.disp.centery);
		key(VK_U);
		key(VK_U);
		key(VK_O);
		// Two U and one O give 1.25 * 1.25 * 0.75 = 1.171875.
		assertEquals(1.25 * 1.25 * 0.75, t.disp.zoom, 1e-9);
		wheel(1);
		assertEquals(1.25 * 1.25 * 0.75 * 1.5, t.disp.zoom, 1e-9);
		wheel(-1);
		wheel(-1);
		assertEquals(1.25 * 1.25 * 0.75 / 1.5, t.disp.zoom, 1e-9);
		for (int i = 0; i < 10; i++)
			wheel(-1);
		// Zoom stops at 0.05 going out and at 20 going in. Ten and sixteen turns go past each
		// limit.
		assertEquals(0.05, t.disp.zoom, 1e-9);
		for (int i = 0; i < 16; i++)
			wheel(1);
		assertEquals(20, t.disp.zoom, 1e-9);
		wheel(-1);
		wheel(-1);
		wheel(-1);
		wheel(-1);
		wheel(-1); // 20 / 1.5^5 = 2.63...
		double zoom = t.disp.zoom;

		Gui.keyDown(t.disp, VK_CONTROL, CTRL);
		mouse(MouseEvent.MOUSE_PRESSED, 100, 100, CTRL | MouseEvent.BUTTON3_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, 90, 70, CTRL | MouseEvent.BUTTON3_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 90, 70, CTRL);
		key(VK_CONTROL);
		// A drag after Ctrl is let go, with no button held, must leave the view where the Ctrl
		// drag put it.
		mouse(MouseEvent.MOUSE_DRAGGED, 0, 0, 0);
		// Dragging 10 left and 30 up moves the centre from (0, 20) to (10, 50), within zoom, about
		// 2.63.
		assertEquals(0 + 10, t.disp.centerx, zoom);
		assertEquals(20 + 30, t.disp.centery, zoom);

		// the view and the clicks agree: a cell added where disk 1 is shown lies on disk 1
		int sx = (int) Math.round(100 * zoom - t.disp.centerx), sy = (int) Math.round(50 * zoom - t.disp.centery);
		assertTrue((paint().getRGB(sx, sy) & 255) > 150);
		Gui.click(t.disp, sx, sy, R, 2, 0);
		assertEquals(100, t.pick.getCenter(0).x, 1.5);
		assertEquals(50, t.pick.getCenter(0).y, 1.5);
	}
}
