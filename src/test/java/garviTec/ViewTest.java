/*
 * Drives a Tracker opened on generated frames with key and mouse events, then checks what it
 * paints through screenshots and the view fields it exposes. Each image-mode key is pressed a
 * second time so the next check starts from the plain view. The pan and zoom checks run as one
 * sequence in which each expected value builds on the one before.
 */
package garviTec;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Job 10: what the display shows and how it is panned and zoomed. */
public class ViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	/**
	 * Reads only the green channel; for a gray pixel that is the gray level, and in the score
	 * colour check it separates green from red.
	 */
	private static int gray(BufferedImage img, int[] at) {
		return new Color(img.getRGB(at[0], at[1])).getGreen();
	}

	/**
	 * Dispatches on the event thread and waits, so the display has handled the event before the
	 * caller reads its fields; the click count is always 1.
	 */
	private void mouse(int id, int x, int y, int mods, int button) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseEvent(t.disp, id,
				System.currentTimeMillis(), mods, x, y, 1, false, button)));
	}

	@Test
	public void showsImageSobelOverlayAndScoreColours() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), 6, 160, 120), false);
		int[] disk = Gui.centre(2, 0);
		int[] ground = {150, 10};
		BufferedImage plain = Drive.shot(t.disp);
		// The disk must be well above the ground, since the F2 check below relies on the ground
		// point being dark.
		assertTrue(gray(plain, disk) > gray(plain, ground) + 80);
		// F2 stretches min..max: the dark ground gets darker
		int before = t.current.getRaster().getSample(ground[0], ground[1], 0);
		Drive.key(t, VK_F2);
		// The stretch is checked on the image data in t.current, not on a screenshot.
		assertTrue(t.current.getRaster().getSample(ground[0], ground[1], 0) < before);
		Drive.key(t, VK_F2);
		// F3: the Sobel image is dark inside a disk and bright on its rim
		Drive.key(t, VK_F3);
		BufferedImage sobel = Drive.shot(t.disp);
		assertTrue(gray(sobel, disk) < 60);
		assertTrue(gray(sobel, new int[]{disk[0] + 5, disk[1]}) > 150);
		Drive.key(t, VK_F3);
		// F4: no image, a light gray ground
		Drive.key(t, VK_F4);
		assertEquals(Color.LIGHT_GRAY.getRGB(), Drive.shot(t.disp).getRGB(disk[0], disk[1]));
		Drive.key(t, VK_F4);
		// T and G toggle traces and tags
		Drive.key(t, VK_T);
		Drive.key(t, VK_G);
		assertFalse(t.disp.showAllTraces || t.disp.showTags);

		// F11: a cell with statistics is coloured by its score; daughters with none keep their colour
		int[] m = Gui.centre(0, 0);
		Cell mother = Drive.add(t, m, 0);
		assertTrue(new Color(Drive.shot(t.disp).getRGB(m[0], m[1])).getGreen() < 100);
		// Two Ctrl+Shift left-clicks, 3 px either side of the mother's centre, leave the pick on a
		// cell other than the mother.
		Drive.click(t, new int[]{m[0] - 3, m[1]}, BUTTON1, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		Drive.click(t, new int[]{m[0] + 3, m[1]}, BUTTON1, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		assertNotSame(mother, t.pick);
		Drive.key(t, VK_F11);
		assertTrue(t.color_by_score);
		// The point 3 px below the mother's centre must come out mostly green with little red.
		Color scored = new Color(Drive.shot(t.disp).getRGB(m[0], m[1] + 3));
		assertTrue(scored.toString(), scored.getGreen() > 150 && scored.getRed() < 100);
	}

	@Test
	public void pansAndZooms() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), 4, 160, 120), false);
		int[] disk = Gui.centre(2, 0);
		// Ctrl+right-drag pans
		Gui.keyDown(t.disp, VK_CONTROL, CTRL_DOWN_MASK);
		// A press at (50,50) dragged to (40,45) moves the centre by press minus drag, 50-40 = 10
		// and 50-45 = 5.
		mouse(MouseEvent.MOUSE_PRESSED, 50, 50, CTRL_DOWN_MASK, BUTTON3);
		mouse(MouseEvent.MOUSE_DRAGGED, 40, 45, CTRL_DOWN_MASK, BUTTON3);
		mouse(MouseEvent.MOUSE_RELEASED, 40, 45, CTRL_DOWN_MASK, BUTTON3);
		Gui.key(t.disp, VK_CONTROL, 0);
		assertEquals(10, t.disp.centerx);
		assertEquals(5, t.disp.centery);
		// The disk, shifted on screen by that pan of (-10,-5), must still read bright.
		assertTrue(gray(Drive.shot(t.disp), new int[]{disk[0] - 10, disk[1] - 5}) > 120);
		// J / L / I / K pan by 20
		int[] keys = {VK_J, VK_K, VK_L, VK_I};
		int[][] centre = {{30, 5}, {30, 25}, {10, 25}, {10, 5}};
		for (int i = 0; i < keys.length; i++) {
			Drive.key(t, keys[i]);
			assertArrayEquals(centre[i], new int[]{t.disp.centerx, t.disp.centery});
		}
		// U / O zoom by 1.25 / 0.75, the wheel by 1.5
		Drive.key(t, VK_U);
		assertEquals(1.25, t.disp.zoom, 1e-9);
		Drive.key(t, VK_O);
		// O scales the 1.25 by 0.75, giving 0.9375.
		assertEquals(0.9375, t.disp.zoom, 1e-9);
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		// One wheel notch of rotation 1 scales by 1.5: 0.9375 * 1.5 = 1.40625.
		assertEquals(0.9375 * 1.5, t.disp.zoom, 1e-9);
		BufferedImage zoomed = Drive.shot(t.disp);
		double z = t.disp.zoom;
		// The disk's position is scaled by the zoom, then offset by the unscaled pan of (10,5),
		// and the pixel there must still be bright.
		assertTrue(gray(zoomed, new int[]{(int) (disk[0] * z) - 10, (int) (disk[1] * z) - 5}) > 120);
	}
}
