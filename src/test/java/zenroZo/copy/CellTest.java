package zenroZo.copy;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import testkit.Gui;

public class CellTest extends Base {

	/** Double right-click adds cells (Shift: generation -1, black); right-click selects or clears. */
	@Test
	public void addAndSelectCells() throws Exception {
		start(6);
		Cell a = add(0, 0);
		Cell b = add(1, SHIFT);
		go(3);
		Cell c = add(2, 0);
		assertEquals(3, t.cells.size());
		assertEquals(0, a.gen);
		assertEquals(-1, b.gen);
		assertTrue(c.exists(3));
		assertFalse(c.exists(0));
		int[] p = Gui.centre(2, 3);
		assertEquals(p[0], c.getCenter(3).x, 2);
		assertEquals(p[1], c.getCenter(3).y, 2);

		go(0);
		select(40, 40);
		assertSame(a, t.pick);
		BufferedImage img = shot();
		int picked = img.getRGB(40, 40), black = img.getRGB(100, 50);
		assertTrue("picked cell is red", red(picked) > green(picked) + 80);
		assertTrue("gen -1 cell is gray", red(black) == green(black) && green(black) == blue(black));
		assertTrue("gen -1 cell is dark", red(black) < blue(img.getRGB(70, 90)) - 40);

		// Away from any outline, a click within 5 px of a waypoint selects its cell.
		waypoint(0, 3, 0);
		select(10, 110);
		assertNull(t.pick);
		select(48, 41);
		assertNull(t.pick);
		select(44, 43);
		assertSame(a, t.pick);
	}

	/** A double right-click on disk 1 at frame 3 fits an outline of the disk's size. */
	@Test
	public void doubleClickFitsTheDiskSize() throws Exception {
		start(4);
		go(3);
		Cell c = add(1, 0);
		double r = Math.sqrt(c.getArea(3) / Math.PI);
		assertTrue("radius " + r, r > 5 && r < 9);
	}

	/** Left-click adds a waypoint before, between or after the others, kept in time order. */
	@Test
	public void leftClickAddsWaypointsInTimeOrder() throws Exception {
		start(6);
		Cell a = add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 5, 0);
		go(2);
		Gui.click(t.disp, 45, 45, MouseEvent.BUTTON1, 1, 0);
		assertEquals("[0-0, 0-2, 2-5]", spans(a));
		assertEquals(45, a.getWaypointPosition(2).x, 1e-9);
		assertEquals(43, a.getWaypointPosition(5).x, 1e-9);

		Cell c = add(2, 0);
		waypoint(2, 2, 0);
		waypoint(2, 4, 0);
		waypoint(2, 5, 0);
		waypoint(2, 0, 0);
		assertEquals("[0-2, 2-2, 2-4, 4-5]", spans(c));
		key(VK_W, SHIFT);
		assertEquals(5, t.index);
		key(VK_S, SHIFT);
		assertEquals(0, t.index);
	}

	/** Shift+left-click takes over a path from this frame; Ctrl+Shift+left-click twice divides. */
	@Test
	public void takeOverAndDivision() throws Exception {
		start(6);
		Cell a = add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 5, 0);
		go(0);
		Cell b = add(1, 0);
		waypoint(1, 0, 0);
		waypoint(1, 5, 0);
		go(0);
		select(40, 40);
		waypoint(1, 2, SHIFT);
		assertEquals(2, a.getWaypointAt(1).end);
		assertTrue("a follows b's path", a.getWaypointPosition(4).x > 75);
		assertTrue("b follows a's path", b.getWaypointPosition(4).x < 70);
		assertEquals(100, b.getWaypointPosition(1).x, 1);

		go(3);
		Gui.click(t.disp, 30, 30, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		assertEquals(2, t.cells.size());
		Gui.click(t.disp, 50, 50, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		assertEquals(4, t.cells.size());
		Cell d = t.pick;
		assertEquals(1, d.gen);
		assertEquals(a.id, d.motherId);
		assertEquals(3, d.Tbirth);
		assertEquals(3, a.Tdiv);
		assertEquals(30, d.getWaypointPosition(3).x, 1e-9);

		// Disk 2's cell divides at frame 3, which its path covers; each daughter gets a waypoint at
		// frame 4. Tracked from frame 0, both daughters have an outline near their click points at
		// frames 3 and 4 (not a circle left unfitted on the disk's centre).
		go(0);
		add(2, 0);
		waypoint(2, 0, 0);
		waypoint(2, 5, 0);
		go(3);
		int[][] at = {{67, 91}, {76, 91}};
		for (int[] p : at)
			Gui.click(t.disp, p[0], p[1], MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		Cell[] daughters = new Cell[2];
		for (int i = 0; i < 2; i++) {
			go(3);
			select(at[i][0], at[i][1]);
			daughters[i] = t.pick;
			go(4);
			Gui.click(t.disp, at[i][0] + 1, at[i][1], MouseEvent.BUTTON1);
		}
		assertNotSame(daughters[0], daughters[1]);
		go(0);
		key(VK_R, SHIFT);
		for (int i = 0; i < 2; i++)
			for (int f = 3; f <= 4; f++) {
				Cell c = daughters[i];
				assertTrue("daughter " + i + " frame " + f + " area " + c.getArea(f), c.getArea(f) > 0);
				assertEquals("daughter " + i + " frame " + f, at[i][0] + f - 3, c.getCenter(f).x, 3);
				assertEquals("daughter " + i + " frame " + f, at[i][1], c.getCenter(f).y, 3);
			}
	}

	/** Ctrl+X kills the selected cell here; Delete cuts its later waypoints, removing an emptied cell. */
	@Test
	public void killAndCut() throws Exception {
		start(6);
		Cell a = add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 5, 0);
		go(3);
		key(VK_X, CTRL);
		assertNull(t.pick);
		assertEquals(3, a.Tdie);
		assertEquals(3, a.waypoints.get(a.waypoints.size() - 1).end);
		assertTrue(a.exists(0));
		Cell b = add(1, 0);
		key(VK_X, CTRL);
		assertFalse(b.exists(3));

		go(0);
		Cell c = add(2, 0);
		waypoint(2, 0, 0);
		waypoint(2, 5, 0);
		go(3);
		Cell d = add(1, 0);
		waypoint(1, 3, 0);
		waypoint(1, 5, 0);
		go(2);
		key(VK_DELETE);
		assertFalse("emptied cell removed", t.cells.contains(d));
		go(3);
		select(Gui.centre(2, 3)[0], Gui.centre(2, 3)[1]);
		assertSame(c, t.pick);
		go(2);
		key(VK_DELETE);
		assertEquals("[0-0]", spans(c));
		assertTrue(t.cells.contains(c));
	}

	/** N / B pick the next / previous cell by its last waypoint; W, S and Shift jump along waypoints. */
	@Test
	public void nextPreviousAndWaypointJumps() throws Exception {
		start(6);
		Cell a = add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 3, 0);
		waypoint(0, 5, 0);
		go(0);
		Cell b = add(1, 0);
		waypoint(1, 0, 0);
		waypoint(1, 2, 0);
		go(0);
		key(VK_N);
		assertSame(b, t.pick);
		assertEquals(2, t.index);
		key(VK_N);
		assertSame(a, t.pick);
		assertEquals(5, t.index);
		key(VK_B);
		assertSame(b, t.pick);
		assertEquals(2, t.index);
		key(VK_B);
		assertNull(t.pick);
		assertEquals(0, t.index);

		select(40, 40);
		int[][] jumps = {{VK_W, 0, 3}, {VK_W, 0, 5}, {VK_S, 0, 3}, {VK_S, 0, 0}, {VK_W, SHIFT, 5}, {VK_S, SHIFT, 0}};
		for (int[] j : jumps) {
			key(j[0], j[1]);
			assertEquals(getKeyText(j[0]) + " mods " + j[1], j[2], t.index);
		}
	}

	static String spans(Cell c) {
		StringBuilder sb = new StringBuilder();
		for (Waypoint w : c.waypoints)
			sb.append(sb.length() == 0 ? "" : ", ").append(w.start).append('-').append(w.end);
		return "[" + sb + "]";
	}

	static int red(int rgb) {
		return (rgb >> 16) & 0xff;
	}

	static int green(int rgb) {
		return (rgb >> 8) & 0xff;
	}

	static int blue(int rgb) {
		return rgb & 0xff;
	}
}
