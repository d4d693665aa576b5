/*
 * Exercises a Tracker end to end through synthetic key and mouse events on its display, over
 * folders of generated frames in which three disks drift a little each frame. Helpers add a cell
 * with a right double-click, step with D until a target frame is shown and set waypoints with
 * left-clicks. The tests then check cell ids, outlines, statistics, saved and exported files and
 * the painted view. Each test starts its own Tracker, and the After method disposes the one held
 * in t.
 */
package norteFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

public class JobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	/**
	 * Each call makes a new temporary folder, so one test can make several.
	 */
	private File frames(int n) throws Exception {
		return Gui.frames(tmp.newFolder(), n, 160, 120);
	}

	/** Double right-click on disk k at the shown frame; returns the new cell. */
	private Cell addOn(int k) throws Exception {
		int[] p = Gui.centre(k, t.index);
		// A right double-click (count 2); the result is t.pick, so this relies on a new cell
		// becoming the selection.
		Gui.click(t.disp, p[0], p[1], MouseEvent.BUTTON3, 2, 0);
		return t.pick;
	}

	/** Left-click on disk k at frame f, with the cell selected: a waypoint there. */
	private void waypointOn(int k, int f) throws Exception {
		// D steps one frame forward, so f must be a valid frame index, or this loop never ends.
		while (t.index != f)
			Gui.key(t.disp, KeyEvent.VK_D);
		int[] p = Gui.centre(k, f);
		Gui.click(t.disp, p[0], p[1], MouseEvent.BUTTON1);
	}

	private BufferedImage shot() throws Exception {
		return Gui.shot(t.disp);
	}

	private static void near(int[] expected, DoublePoint p, double tolerance) {
		assertEquals(expected[0], p.x, tolerance);
		assertEquals(expected[1], p.y, tolerance);
	}

	/** Within 1.5 px of disk k's centre at frame f (a cell left where it was would be 2.5 off). */
	private static void onDisk(int k, int f, DoublePoint p) {
		// The expected centre moves 0.5 px in x and 0.3 px in y per frame; at frame 5 that is 2.5
		// and 1.5 px from the start, so a tolerance of 1.5 rejects an x left at frame 0's
		// position.
		assertEquals(Gui.DISKS[k][0] + 0.5 * f, p.x, 1.5);
		assertEquals(Gui.DISKS[k][1] + 0.3 * f, p.y, 1.5);
	}

	@Test
	public void framesStepAndWrapAround() throws Exception {
		t = Gui.start(Tracker::new, frames(6));
		// Each pair is a key and the index expected after it, starting at frame 0 of 6: D 1, E 0,
		// Q 1, A 0, A again wraps to 5, Page Up 0, Page Down 5, Space 0, End 5.
		int[][] steps = {{KeyEvent.VK_D, 1}, {KeyEvent.VK_E, 0}, {KeyEvent.VK_Q, 1}, {KeyEvent.VK_A, 0},
				{KeyEvent.VK_A, 5}, {KeyEvent.VK_PAGE_UP, 0}, {KeyEvent.VK_PAGE_DOWN, 5}, {KeyEvent.VK_SPACE, 0},
				{KeyEvent.VK_END, 5}};
		for (int[] step : steps) {
			Gui.key(t.disp, step[0]);
			assertEquals(KeyEvent.getKeyText(step[0]), step[1], t.index);
		}
	}

	@Test
	public void cellsAreSelectedGivenWaypointsAndMoved() throws Exception {
		t = Gui.start(Tracker::new, frames(6));
		Cell a = addOn(0);
		Cell b = addOn(1);
		assertEquals(0, a.id);
		assertEquals(1, b.id);

		// A single right-click selects the cell under it, here a.
		Gui.click(t.disp, 40, 40, MouseEvent.BUTTON3);
		assertSame(a, t.pick);
		waypointOn(0, 3);
		near(Gui.centre(0, 3), a.getWaypointPosition(3), 0);
		assertTrue(b.waypoints.isEmpty());

		Gui.key(t.disp, KeyEvent.VK_SPACE);
		// Ctrl+left-click moves the selected cell a, so that its centre of mass at frame 0 is the
		// click, and b stays put.
		Gui.click(t.disp, 60, 70, MouseEvent.BUTTON1, 1, InputEvent.CTRL_DOWN_MASK);
		near(new int[]{60, 70}, a.getCOM(0), 1);
		near(Gui.centre(1, 0), b.getCOM(0), 1);

		// A right-click where no cell lies clears the selection.
		Gui.click(t.disp, 10, 10, MouseEvent.BUTTON3);
		assertNull(t.pick);
	}

	@Test
	public void trackingFollowsTheDisksFromTheFrameACellWasAdded() throws Exception {
		t = Gui.start(Tracker::new, frames(6));
		Cell a = addOn(0);
		waypointOn(0, 5);
		Gui.key(t.disp, KeyEvent.VK_SPACE);
		Gui.key(t.disp, KeyEvent.VK_D);
		Gui.key(t.disp, KeyEvent.VK_D);
		// b is added at frame 2, after Space and two D presses, so R tracking from frame 0 must
		// skip it until then.
		Cell b = addOn(1);
		waypointOn(1, 5);

		Gui.key(t.disp, KeyEvent.VK_R);

		for (int f = 1; f <= 5; f++)
			onDisk(0, f, a.getCenter(f));
		assertNull(b.points.get(1));
		onDisk(1, 5, b.getCenter(5));
		assertNotNull(b.getStats(5));
	}

	@Test
	public void escapeStopsTrackingAndIsThenCleared() throws Exception {
		t = Gui.start(Tracker::new, frames(6));
		Cell a = addOn(0);
		waypointOn(0, 5);

		// An Escape while no run is active still stops the next R before frame 1; the second R
		// then reaches frame 5, so the stop is not kept.
		Gui.key(t.disp, KeyEvent.VK_ESCAPE);
		Gui.key(t.disp, KeyEvent.VK_R);
		assertNull("Esc stops the run before its first frame", a.points.get(1));

		Gui.key(t.disp, KeyEvent.VK_R);
		assertNotNull("the next run is not stopped", a.points.get(5));
	}

	@Test
	public void findAllCellsReplacesTheCells() throws Exception {
		t = Gui.start(Tracker::new, frames(6));
		addOn(0);
		// F drops the hand-added cell, which had id 0, and finds one cell per disk; ids above 0
		// show they are numbered after it.
		Gui.key(t.disp, KeyEvent.VK_F);
		assertEquals(3, t.cells.size());
		for (int k = 0; k < 3; k++) {
			boolean found = false;
			for (Cell c : t.cells)
				found |= c.getCOM(0).squaredDistance(Gui.centre(k, 0)[0], Gui.centre(k, 0)[1]) < 4;
			assertTrue("a cell on disk " + k, found);
			for (Cell c : t.cells)
				assertTrue("new ids only", c.id > 0);
		}
	}

	@Test
	public void cellsAreSavedAndLoadedWithTheirIdsAndStatistics() throws Exception {
		File folder = frames(22);
		t = Gui.start(Tracker::new, folder);
		Cell a = addOn(0);
		Cell b = addOn(1);
		Gui.key(t.disp, KeyEvent.VK_E);
		// Only a and b are expected back from the file.
		addOn(2); // lives 16 frames to the end: not saved
		File dat = new File(tmp.getRoot(), "cells.dat");
		// F5's file chooser is answered with dat, and the call waits for the save.
		Gui.keyWithFile(t.disp, KeyEvent.VK_F5, 0, dat);
		t.dispose();

		t = Gui.start(Tracker::new, folder);
		Gui.keyWithFile(t.disp, KeyEvent.VK_F1, 0, dat);
		assertEquals(2, t.cells.size());
		for (Cell saved : new Cell[]{a, b}) {
			Cell loaded = null;
			for (Cell c : t.cells)
				if (c.id == saved.id)
					loaded = c;
			// The statistics are compared as strings, so every printed field must match.
			assertEquals(saved.getStats(0).toString(), loaded.getStats(0).toString());
			assertEquals(saved.getArea(0), loaded.getArea(0), 0.01);
		}
		// With ids 0 and 1 loaded, the next new cell takes 2.
		assertEquals("new ids follow the loaded ones", 2, addOn(2).id);

		// A cancelled load, with a null file, leaves the three cells in place.
		Gui.keyWithFile(t.disp, KeyEvent.VK_F1, 0, null);
		assertEquals(3, t.cells.size());
	}

	@Test
	public void cellsSavedUnderADecimalCommaLocaleLoadBackTheSame() throws Exception {
		Locale was = Locale.getDefault();
		// The German locale formats numbers with a decimal comma; the save and load both run under
		// it, and the previous default is restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			t = Gui.start(Tracker::new, frames(22));
			Cell a = addOn(0);
			File dat = new File(tmp.getRoot(), "cells.dat");
			Gui.keyWithFile(t.disp, KeyEvent.VK_F5, 0, dat);
			Gui.keyWithFile(t.disp, KeyEvent.VK_F1, 0, dat);
			// Only one cell exists after the load, so the first cell in the set is the loaded copy
			// of a.
			Cell c = t.cells.iterator().next();
			assertEquals(a.points.get(0).size(), c.points.get(0).size());
			for (int i = 0; i < c.points.get(0).size(); i++)
				assertEquals(a.points.get(0).get(i).y, c.points.get(0).get(i).y, 0.001);
			assertEquals(a.getStats(0).toString(), c.getStats(0).toString());
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void keysStillActAfterACancelledSaveExportOrImageSave() throws Exception {
		t = Gui.start(Tracker::new, frames(5));
		addOn(0);
		// Each key's chooser is cancelled; if its job did not end, the next D would not act and
		// the index would lag behind k + 1.
		int[] keys = {KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F9};
		for (int k = 0; k < keys.length; k++) {
			Gui.keyWithFile(t.disp, keys[k], 0, null);
			Gui.key(t.disp, KeyEvent.VK_D);
			assertEquals(KeyEvent.getKeyText(keys[k]), k + 1, t.index);
		}
	}

	@Test
	public void statisticsAndOverlaysAreExported() throws Exception {
		t = Gui.start(Tracker::new, frames(6));
		Cell a = addOn(0);
		waypointOn(0, 5);
		Gui.key(t.disp, KeyEvent.VK_SPACE);
		addOn(1);
		Gui.key(t.disp, KeyEvent.VK_R);

		File csv = new File(tmp.getRoot(), "stats.csv");
		Gui.keyWithFile(t.disp, KeyEvent.VK_F6, 0, csv);
		List<String> lines = Files.readAllLines(csv.toPath());
		// A header line plus one row for each of the 6 frames.
		assertEquals(7, lines.size());
		assertTrue(lines.get(0).startsWith("Frame#,Score 1,Score 2,Area 1,Area 2,Mass 1"));
		// Row 6 is frame 5, which must carry a's area there.
		assertTrue(lines.get(6).contains(String.valueOf(a.getStats(5).area)));

		File dir = tmp.newFolder("overlays");
		Gui.keyWithFile(t.disp, KeyEvent.VK_F9, 0, dir);
		// One overlay image for each frame.
		assertEquals(6, dir.list().length);
	}

	@Test
	public void viewKeysChangeWhatIsShown() throws Exception {
		t = Gui.start(Tracker::new, frames(6));
		addOn(1);
		// Pixel (150,110) is read as the background before any view key is pressed.
		int background = shot().getRGB(150, 110);

		Gui.key(t.disp, KeyEvent.VK_I);
		assertEquals(Color.LIGHT_GRAY.getRGB(), shot().getRGB(150, 110));
		Gui.key(t.disp, KeyEvent.VK_I);
		assertEquals(background, shot().getRGB(150, 110));

		Gui.key(t.disp, KeyEvent.VK_T);
		Gui.key(t.disp, KeyEvent.VK_G);
		assertFalse(t.disp.showAllTraces || t.disp.showTags);

		// The low byte of an RGB value is its blue channel.
		int disk = shot().getRGB(40, 40) & 0xff;
		Gui.key(t.disp, KeyEvent.VK_F3);
		assertTrue("negative image", (shot().getRGB(40, 40) & 0xff) < disk);
		Gui.key(t.disp, KeyEvent.VK_F3);

		// min/max stretch: the darkest pixel becomes 0 and the brightest 65535
		Gui.key(t.disp, KeyEvent.VK_F2);
		// Reads band 0 over the whole 160 by 120 frame and sorts it, so the first and last samples
		// are the minimum and maximum.
		int[] samples = t.current.getRaster().getSamples(0, 0, 160, 120, 0, (int[]) null);
		Arrays.sort(samples);
		assertEquals(0, samples[0]);
		assertEquals(65535, samples[samples.length - 1]);
		Gui.key(t.disp, KeyEvent.VK_F2);

		// colour by score: the cell's fate score 1 paints it green; without statistics at a frame
		// it keeps its own colour and painting goes on
		Gui.key(t.disp, KeyEvent.VK_F4);
		Color inside = new Color(shot().getRGB(100, 50));
		assertTrue(inside.toString(), inside.getGreen() > inside.getRed() + 100);
		Gui.key(t.disp, KeyEvent.VK_D);
		// At frame 1 the shot only has to complete.
		shot();

		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseWheelEvent(t.disp,
				MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		// One notch of rotation 1 must leave the zoom at 1.5.
		assertEquals(1.5, t.disp.zoom, 1e-9);
	}
}
