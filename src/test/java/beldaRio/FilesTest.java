/*
 * Checks the file keys of a Tracker: F5 saves cells and F1 loads them back, F6 exports CSV
 * statistics per generation, and F9 writes every frame with its overlay. keyWithFile answers each
 * key's chooser with a file, or with null to cancel, and waits for the key's job, so the
 * assertions read results only after the write or load has finished.
 */
package beldaRio;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

import testkit.Gui;

public class FilesTest extends Driver {

	@Test
	public void f5SavesTheCellsLivingOver20FramesAndF1LoadsThemBack() throws Exception {
		start(22);
		Cell a = add(1, 0);
		go(3);
		left(Gui.centre(1, 3));
		go(5);
		add(2, 0);
		File dat = new File(tmp.getRoot(), "cells.dat");
		keyWithFile(VK_F5, dat);
		// A cancelled load leaves both cells in place.
		keyWithFile(VK_F1, null);
		assertEquals(2, t.cells.size());
		// Loading replaces the list: only a comes back, as a new object with the same id and entry
		// frame; values other than area may round in the file, hence the 0.05 tolerances.
		keyWithFile(VK_F1, dat);
		assertEquals(1, t.cells.size());
		Cell l = t.cells.iterator().next();
		assertNotSame(a, l);
		assertEquals(a.id, l.id);
		assertEquals(a.Tenter, l.Tenter);
		CellStatistics s = a.getStats(0), r = l.getStats(0);
		assertEquals(s.area, r.area);
		assertEquals(s.mass, r.mass, 0.05);
		assertEquals(s.compactness, r.compactness, 0.05);
		assertEquals(s.avg_area, r.avg_area, 0.05);
		assertEquals(s.x, r.x);
		assertEquals(a.getArea(0), l.getArea(0), 0.1);
		// Frame 2 lies before the only waypoint at frame 3, so it reads that waypoint's position.
		near(Gui.centre(1, 3), l.getWaypointPosition(2), 0);
		// The id counter is moved past the loaded ids, so new cells cannot reuse them.
		assertTrue(t.getNextId() > a.id);
	}

	@Test
	public void f5AndF1KeepTheNumbersUnderALocaleWithDecimalCommas() throws Exception {
		Locale before = Locale.getDefault();
		// German formats numbers with a decimal comma; the finally block restores the previous
		// default for the other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			start(22);
			Cell a = add(1, 0);
			go(3);
			left(Gui.centre(1, 3));
			File dat = new File(tmp.getRoot(), "cells.dat");
			keyWithFile(VK_F5, dat);
			keyWithFile(VK_F1, dat);
			Cell l = t.cells.iterator().next();
			assertEquals(a.getStats(0).mass, l.getStats(0).mass, 0.05);
			assertEquals(a.getArea(0), l.getArea(0), 0.1);
			near(Gui.centre(1, 3), l.getWaypointPosition(3), 0);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void cancellingTheDialogOfF5F6OrF9LeavesTheOtherKeysWorking() throws Exception {
		start(4);
		int f = 0;
		// After each cancelled dialog D must still advance, reaching frames 1, 2 and 3.
		for (int code : new int[]{VK_F5, VK_F6, VK_F9}) {
			keyWithFile(code, null);
			key(VK_D);
			assertEquals(++f, t.index);
		}
	}

	@Test
	public void f6WritesOneCsvPerGenerationUpToTheLast() throws Exception {
		start(6);
		// a and b are generation 0, s generation -1 through Shift.
		Cell a = add(1, 0), b = add(2, 0), s = add(0, SHIFT);
		File csv = new File(tmp.getRoot(), "stats.csv");
		keyWithFile(VK_F6, csv);
		// The generation is appended to the name, stats.csv becoming stats_0.csv, with a header
		// plus one row for each of 6 frames.
		List<String> rows = Files.readAllLines(new File(tmp.getRoot(), "stats_0.csv").toPath());
		assertEquals(7, rows.size());
		List<String> head = Arrays.asList(rows.get(0).split(","));
		assertEquals(15, head.size());
		// s, of generation -1, gets no Score column.
		assertFalse(head.contains("Score " + s.id));
		String[] frame0 = rows.get(1).split(",");
		assertEquals(a.getStats(0).area, Double.parseDouble(frame0[head.indexOf("Area " + a.id)]), 0);
		assertEquals(a.getStats(0).compactness, Double.parseDouble(frame0[head.indexOf("Compactness " + a.id)]), 0.001);
		assertEquals(b.getStats(0).x, Double.parseDouble(frame0[head.indexOf("X Cell " + b.id)]), 0);
		// Row 2 is frame 1, where b no longer exists, so its area reads 0.
		assertEquals(0, Double.parseDouble(rows.get(2).split(",")[head.indexOf("Area " + b.id)]), 0);
		// No generation-1 cells exist yet, so there is no stats_1.csv.
		assertFalse(new File(tmp.getRoot(), "stats_1.csv").exists());

		right(Gui.centre(2, 0));
		// Dividing b, the disk-2 cell, gives generation-1 daughters, so stats_1.csv appears with
		// the picked daughter's columns and none of b's.
		click(new int[]{68, 90}, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		click(new int[]{72, 90}, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		keyWithFile(VK_F6, csv);
		String head1 = Files.readAllLines(new File(tmp.getRoot(), "stats_1.csv").toPath()).get(0);
		assertTrue(head1, head1.contains("Score " + t.pick.id) && !head1.contains("Score " + b.id));
	}

	@Test
	public void f9SavesEveryFrameWithItsOverlayIntoAFolder() throws Exception {
		start(4);
		add(2, 0);
		File out = tmp.newFolder("out");
		keyWithFile(VK_F9, out);
		assertEquals(4, out.list().length);
		int[] p = Gui.centre(2, 0);
		// The frame number is padded with spaces to four characters in the name; at frame 0 the
		// cell is tinted red over green.
		int[] cell = rgb(ImageIO.read(new File(out, "frame000.png_processed_   0.png")), p);
		assertTrue(Arrays.toString(cell), cell[0] > cell[1] + 50);
		BufferedImage f1 = ImageIO.read(new File(out, "frame001.png_processed_   1.png"));
		int[] plain = rgb(f1, p);
		// Frame 1 has no cell, so the pixel stays bright grey.
		assertTrue(Arrays.toString(plain), plain[0] == plain[1] && plain[0] > 100);
	}
}
