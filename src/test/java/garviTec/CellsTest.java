/*
 * Tests adding, picking, editing, dividing and setting fates of cells in a Tracker, driven only by
 * simulated keys and mouse events on its display and lists. Each test gets a fresh Tracker over
 * eight synthetic 160x120 frames, made before it and disposed after it. The helpers rely on the
 * Tracker's key map: Space returns to frame 0, D steps one frame and E five. Assertions then read
 * the Tracker's fields (cells, pick, index and its cell lists) directly after each action.
 */
package garviTec;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Adding, selecting and editing cells: jobs 3 to 6. */
public class CellsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@Before
	public void open() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("f"), 8, 160, 120), false);
	}

	@After
	public void close() {
		t.dispose();
	}

	/** A cell with a waypoint on disk k at frames 0 and 5, picked afterwards; ends at frame 0. */
	private Cell pathed(int k) throws Exception {
		Cell c = Drive.add(t, Gui.centre(k, 0), 0);
		Drive.click(t, Gui.centre(k, 0), BUTTON1, 0);
		// E jumps five frames, so the next left click lays the waypoint at frame 5 on the same
		// disk, and Space leaves the view back at frame 0.
		Drive.key(t, VK_E);
		Drive.click(t, Gui.centre(k, 5), BUTTON1, 0);
		Drive.key(t, VK_SPACE);
		return c;
	}

	private void go(int frame) throws Exception {
		// Space first makes the count absolute; with eight frames a target of 8 or more would
		// wrap, which the assertion catches.
		Drive.key(t, VK_SPACE);
		for (int i = 0; i < frame; i++)
			Drive.key(t, VK_D);
		assertEquals(frame, t.index);
	}

	@Test
	public void addsCellsAndPlaceholdersAndSelectsThem() throws Exception {
		Cell a = Drive.add(t, Gui.centre(1, 0), 0);
		go(3);
		Cell b = Drive.add(t, Gui.centre(0, 3), 0);
		Cell p = Drive.add(t, Gui.centre(2, 3), SHIFT_DOWN_MASK);
		// The Shift-added placeholder gets gen -1, so only a and b count as unprocessed.
		assertEquals(3, t.cells.size());
		assertEquals(0, a.gen);
		assertEquals(-1, p.gen);
		assertEquals(1, t.placeholders.getModel().getSize());
		assertEquals(2, t.unprocessed.getModel().getSize());
		// the later cell sits on its disk at frame 3 with about its disk's area
		int[] c = Gui.centre(0, 3);
		assertEquals(c[0], b.getCenter(3).x, 1.5);
		assertEquals(c[1], b.getCenter(3).y, 1.5);
		// That is about 113 square pixels with a tolerance of 40.
		assertEquals(Math.PI * 36, b.getArea(3), 40);
		// b was added at frame 3, so it has no centre at frame 0.
		assertNull(b.getCenter(0));

		Drive.key(t, VK_SPACE);
		Drive.click(t, Gui.centre(1, 0), BUTTON3, 0);
		assertSame(a, t.pick);
		// This point lies off every disk, so the right click clears the pick.
		Drive.click(t, new int[]{150, 110}, BUTTON3, 0);
		assertNull(t.pick);
		// The list order is not fixed, so b's row is looked up.
		int row = t.unprocessed.getModel().getElementAt(0) == b ? 0 : 1;
		Drive.list(t.unprocessed, row, 1, BUTTON1);
		assertSame(b, t.pick);
		// F opens an integer dialog, so the key is pressed without waiting, the placeholder's id
		// is typed, and only then is the job joined.
		List<Thread> job = Drive.press(t, VK_F, 0);
		Drive.answerInt(p.id);
		Gui.finish(job);
		assertSame(p, t.pick);
	}

	private static int[] at(DoublePoint p) {
		// Rounds to the nearest pixel so a model position can be clicked.
		return new int[]{(int) Math.round(p.x), (int) Math.round(p.y)};
	}

	@Test
	public void editsThePathOfTheSelectedCell() throws Exception {
		Cell a = pathed(0);
		Cell b = pathed(1);
		// Frame 3 falls inside the waypoint span running from 0 to 5.
		assertEquals(5, a.getWaypointAt(3).end);
		assertEquals(Gui.centre(0, 3)[0], a.getWaypointPosition(3).x, 1);
		// Shift+left-click: the selected cell takes over the nearest path from this frame on
		go(3);
		int[] a3 = at(a.getWaypointPosition(3));
		Drive.click(t, at(b.getWaypointPosition(3)), BUTTON3, 0);
		assertSame(b, t.pick);
		int aId = a.id;
		Drive.click(t, a3, BUTTON1, SHIFT_DOWN_MASK);
		// b takes over a's id along with the path.
		assertEquals(aId, b.id);
		for (Waypoint w : b.waypoints)
			assertTrue("b's old path runs past frame 3: " + w.start + "-" + w.end, w.start >= 3 || w.end <= 3);
		assertArrayEquals(Gui.centre(0, 5), at(b.getWaypointPosition(5)));
		assertArrayEquals(Gui.centre(1, 5), at(a.getWaypointPosition(5)));

		// Ctrl+left-click copies the nearest path, shifted 2 px up and left
		Cell d = Drive.add(t, Gui.centre(2, 3), 0);
		Drive.click(t, a3, BUTTON1, CTRL_DOWN_MASK);
		assertEquals(a.getWaypointPosition(5).x - 2, d.getWaypointPosition(5).x, 0.01);
		assertEquals(a.getWaypointPosition(5).y - 2, d.getWaypointPosition(5).y, 0.01);

		// Ctrl+D puts a waypoint at the mouse and steps +1; Ctrl+E +5, Ctrl+A -1, Ctrl+Q -5, Ctrl+Page Up +25
		go(0);
		Cell c = Drive.add(t, new int[]{130, 20}, 0);
		int[] steps = {VK_D, VK_E, VK_A, VK_Q, VK_PAGE_UP};
		// Over eight frames: 0+1=1, 1+5=6, 6-1=5, 5-5=0, then 0+25=25, which wraps to 1.
		int[] after = {1, 6, 5, 0, 1};
		for (int i = 0; i < steps.length; i++) {
			int was = t.index;
			// A distinct x per step tells apart which waypoint each key laid.
			Drive.move(t, 30 + i, 30);
			Drive.key(t, steps[i], CTRL_DOWN_MASK);
			assertEquals(after[i], t.index);
			// Only the first four steps have their waypoint's x checked.
			if (i < 4)
				assertEquals(30 + i, c.getWaypointPosition(was).x, 0.01);
		}
		// Delete trims the path after this frame
		go(5);
		Drive.key(t, VK_DELETE);
		assertEquals(5, c.waypoints.get(c.waypoints.size() - 1).end);
		// With the path trimmed at frame 5, frame 6 has no position.
		assertNull(c.getWaypointPosition(6));

		// a waypoint before the first one goes to the front: Shift+W / Shift+S reach the ends
		go(2);
		Cell e = Drive.add(t, new int[]{20, 100}, 0);
		go(4);
		Drive.click(t, new int[]{22, 101}, BUTTON1, 0);
		go(0);
		// This click at frame 0 lies before e's first waypoint, so it becomes the new front.
		Drive.click(t, new int[]{20, 100}, BUTTON1, 0);
		Drive.key(t, VK_W, SHIFT_DOWN_MASK);
		assertEquals(4, t.index);
		Drive.key(t, VK_S, SHIFT_DOWN_MASK);
		assertEquals(0, t.index);
		assertEquals(0, e.waypoints.get(0).start);
	}

	@Test
	public void dividesTheSelectedCell() throws Exception {
		Cell m = pathed(1);
		go(5);
		int[] d1 = {Gui.centre(1, 5)[0] - 4, Gui.centre(1, 5)[1]};
		int[] d2 = {Gui.centre(1, 5)[0] + 4, Gui.centre(1, 5)[1]};
		// One Ctrl+Shift click does not divide yet; the second, 8 px to the right, makes two
		// daughters.
		Drive.click(t, d1, BUTTON1, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		assertEquals(1, t.cells.size());
		Drive.click(t, d2, BUTTON1, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		assertEquals(3, t.cells.size());
		assertEquals(5, m.Tdiv);
		assertSame(m, t.dividing.getModel().getElementAt(0));
		// The pick is the daughter placed at the first click, d1.
		Cell d = t.pick;
		assertEquals(m.id, d.motherId);
		assertEquals(1, d.gen);
		assertEquals(5, d.Tbirth);
		assertEquals(d1[0], d.getWaypointPosition(5).x, 0.01);
		assertEquals(2, t.unprocessed.getModel().getSize());
		assertTrue(t.unprocessed.getModel().getElementAt(0).toString(),
				t.unprocessed.getModel().getElementAt(0).toString().contains("[5-5]"));
		Drive.key(t, VK_SPACE);
		Drive.list(t.unprocessed, 1, 2, BUTTON1);
		// A double click on the row jumps from frame 0 to that daughter's frame 5.
		assertEquals(5, t.index);
	}

	@Test
	public void setsFates() throws Exception {
		Cell a = pathed(0);
		Cell b = pathed(1);
		Cell c = pathed(2);
		go(4);
		int[] at = Gui.centre(2, 4);
		Drive.click(t, Gui.centre(0, 4), BUTTON3, 0);
		Drive.key(t, VK_X, CTRL_DOWN_MASK);
		assertEquals(4, a.Tdie);
		assertSame(a, t.dying.getModel().getElementAt(0));
		Drive.click(t, Gui.centre(1, 4), BUTTON3, 0);
		Drive.key(t, VK_Z, CTRL_DOWN_MASK);
		assertEquals(4, b.Tgone);
		assertEquals(4, b.getWaypointAt(4).end);
		assertNull(t.pick);
		assertSame(b, t.leaving.getModel().getElementAt(0));
		// Ctrl+Shift+C: the cell and its daughters become placeholders
		Drive.click(t, at, BUTTON3, 0);
		Drive.click(t, new int[]{at[0] - 4, at[1]}, BUTTON1, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		Drive.click(t, new int[]{at[0] + 4, at[1]}, BUTTON1, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		// After division the pick is a daughter, so c is picked again.
		Drive.click(t, at, BUTTON3, 0);
		assertSame(c, t.pick);
		Drive.key(t, VK_C, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		// c and its two daughters make the three placeholders.
		assertEquals(3, t.placeholders.getModel().getSize());
		// Ctrl+F toggles a placeholder back, Shift+Delete removes the cell
		Drive.click(t, at, BUTTON3, 0);
		Drive.key(t, VK_F, CTRL_DOWN_MASK);
		assertEquals(0, c.gen);
		Drive.key(t, VK_DELETE, SHIFT_DOWN_MASK);
		assertFalse(t.cells.contains(c));
		// The five cells were a, b, c and c's two daughters; removing c leaves four, so the
		// daughters stay.
		assertEquals(4, t.cells.size());
	}
}
