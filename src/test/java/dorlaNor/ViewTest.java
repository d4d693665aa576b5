package dorlaNor;

import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ViewTest extends TrackerCase {

	/**
	 * Sends one wheel event at (50, 50) on the event thread and waits for it; a positive rotation
	 * zooms in.
	 */
	void wheel(int rotation) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp,
				MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 50, 50, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}

	@Test
	public void imageKeysAndWheelChangeWhatIsShown() throws Exception {
		open(2, 160, 120);
		// Before any key, the ground's red is below 60 and the disk's red is at least 60 above it,
		// so later changes can be told apart.
		int[] ground = rgb(shot(), 10, 10), disk = rgb(shot(), 100, 50);
		assertTrue(ground[0] < 60 && disk[0] > ground[0] + 60);

		key(VK_F3); // negative
		assertTrue(Arrays.toString(rgb(shot(), 10, 10)), rgb(shot(), 10, 10)[0] > 200);
		assertTrue(rgb(shot(), 100, 50)[0] < 150);
		key(VK_F3);
		assertArrayEquals(ground, rgb(shot(), 10, 10));

		key(VK_F2); // min/max stretch: the disk centre becomes white
		assertEquals(255, rgb(shot(), 100, 50)[0]);
		// This checks that the 255 above comes from the stretch and is not the raw value.
		assertTrue(disk[0] < 250);
		key(VK_F2);
		assertArrayEquals(disk, rgb(shot(), 100, 50));

		key(VK_I); // image off: light gray
		assertArrayEquals(new int[]{192, 192, 192}, rgb(shot(), 10, 10));
		key(VK_I);

		wheel(1);
		assertEquals(1.5, t.disp.zoom, 1e-9);
		// A zoom of 1.5 on a 160-wide frame asks for 1.5 × 160 = 240 pixels, and the disk pixel at
		// (100, 50) now shows at (150, 75).
		assertEquals(240, t.disp.getPreferredSize().width);
		assertArrayEquals(disk, rgb(shot(), 150, 75));
		wheel(-1);
		assertEquals(1, t.disp.zoom, 1e-9);
	}

	/**
	 * Counts pixels of one exact colour over a 160 × 120 area; the loops assume that frame size.
	 */
	static int count(BufferedImage img, int r, int g, int b) {
		int n = 0;
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 120; y++)
				if (Arrays.equals(new int[]{r, g, b}, rgb(img, x, y)))
					n++;
		return n;
	}

	@Test
	public void tracesTagsAndColourByScore() throws Exception {
		open(3, 160, 120);
		Cell a = add(40, 40);
		to(2);
		left(41, 41, 0);
		to(0);
		add(100, 50);
		key(VK_R, SHIFT_DOWN_MASK); // tracks a on frames 1 and 2
		to(1);
		left(101, 50, 0); // the second cell: a waypoint at frame 1, no outline there
		// A single right-click on empty ground, so that no cell is shown selected.
		select(10, 10);

		DoublePoint c1 = a.getCenter(1);
		int x = (int) c1.x, y = (int) c1.y;
		assertArrayEquals(new int[]{255, 255, 255}, rgb(shot(), x, y)); // trace from frame 0
		key(VK_T);
		assertFalse(Arrays.equals(new int[]{255, 255, 255}, rgb(shot(), x, y)));
		int[] own = rgb(shot(), x, y);
		// With traces off, cell a's own colour shows, with red well above green.
		assertTrue(Arrays.toString(own), own[0] > own[1] + 30);

		to(0);
		assertTrue(count(shot(), 255, 255, 0) > 0); // "e" tags where the cells entered
		key(VK_G);
		// G hides the tags, so no pure yellow is left.
		assertEquals(0, count(shot(), 255, 255, 0));

		key(VK_F4);
		int[] scored = rgb(shot(), (int) a.getCenter(0).x, (int) a.getCenter(0).y);
		assertTrue(Arrays.toString(scored), scored[1] > scored[0] + 50 && scored[1] > scored[2] + 50);
		key(VK_D); // the second cell has no statistics at frame 1: its usual colour
		int[] dot = rgb(shot(), 101, 50);
		assertTrue(Arrays.toString(dot), dot[2] > dot[0] + 40);
		scored = rgb(shot(), x, y);
		// Cell a at frame 1 is again painted green by its score.
		assertTrue(Arrays.toString(scored), scored[1] > scored[0] + 50);
	}
}
