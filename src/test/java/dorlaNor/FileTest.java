/*
 * Checks the file keys through TrackerCase: F5 saves cells to a .dat file, F1 loads it into a
 * fresh Tracker, F6 writes one CSV row per frame, and F9 writes each frame with its overlay.
 */
package dorlaNor;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

import testkit.Gui;

public class FileTest extends TrackerCase {

	@Test
	public void f5SavesLongLivedCellsAndF1LoadsThem() throws Exception {
		open(22, 160, 120);
		Cell a = add(40, 40);
		Cell b = add(100, 50);
		to(3);
		add(Gui.centre(2, 3)); // lives 18 frames: not saved
		File dat = new File(tmp.getRoot(), "cells.dat");
		// Given the name cells, the file is written as cells.dat.
		fileKey(VK_F5, new File(tmp.getRoot(), "cells"));
		List<String> lines = Files.readAllLines(dat.toPath());
		// Each saved cell ends with one END CELL line, so two such lines mean only a and b.
		assertEquals(2, lines.stream().filter("END CELL"::equals).count());
		CellStatistics saved = a.getStats(0);
		// The run is closed and reopened, so the load starts from no cells.
		t.dispose();

		open(22, 160, 120);
		fileKey(VK_F1, dat);
		assertEquals(2, t.cells.size());
		Cell la = t.getCellById(a.id);
		// The stored point coordinate comes back within 0.001.
		assertEquals(a.points.get(0).get(3).x, la.points.get(0).get(3).x, 0.001);
		assertNotNull(t.getCellById(b.id));
		CellStatistics read = la.getStats(0);
		// The area reloads exactly, and the averaged values within 0.06.
		assertEquals(saved.area, read.area);
		assertEquals(saved.avg_area, read.avg_area, 0.06);
		assertEquals(saved.compactness, read.compactness, 0.06);

		fileKey(VK_F1, null); // cancelled: the loader survives a null file
		assertEquals(2, t.cells.size());
		Cell c = add(70, 90);
		// Loaded ids are registered: c makes the third entry and takes an id above both.
		assertEquals(3, t.idmap.size());
		assertTrue(c.id > Math.max(a.id, b.id));
	}

	@Test
	public void f5UnderADecimalCommaLocaleReloadsTheSameNumbers() throws Exception {
		Locale before = Locale.getDefault();
		// German writes decimal commas; the previous default is restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			open(22, 160, 120);
			Cell a = add(40, 40);
			File dat = new File(tmp.getRoot(), "cells.dat");
			fileKey(VK_F5, new File(tmp.getRoot(), "cells"));
			t.dispose();

			open(22, 160, 120);
			fileKey(VK_F1, dat);
			Cell la = t.getCellById(a.id);
			assertEquals(a.points.get(0).get(3).y, la.points.get(0).get(3).y, 0.001);
			assertEquals(a.getStats(0).area, la.getStats(0).area);
			assertEquals(a.getStats(0).compactness, la.getStats(0).compactness, 0.06);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void aSaveWithItsDialogCancelledLeavesTheKeysWorking() throws Exception {
		open(3, 160, 120);
		fileKey(VK_F5, null);
		key(VK_D);
		// D still advances after the cancelled save.
		assertEquals(1, t.index);
	}

	@Test
	public void f6ExportsStatisticsPerFrame() throws Exception {
		open(5, 160, 120);
		Cell a = add(40, 40);
		to(2);
		Cell b = add(Gui.centre(1, 2));
		fileKey(VK_F6, new File(tmp.getRoot(), "stats"));
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "stats.csv").toPath());
		// A header plus one row for each of 5 frames.
		assertEquals(6, lines.size());
		// Columns are grouped by quantity, with ids 1 and 2 in each group: Area at 3+i,
		// Compactness at 7+i and X at 9+i for the cell at position i of t.cells.
		assertEquals("Frame#,Score 1,Score 2,Area 1,Area 2,Mass 1,Mass 2,Compactness 1,Compactness 2,"
				+ "X Cell 1,X Cell 2,Y Cell 1,Y Cell 2", lines.get(0));
		List<Cell> order = new ArrayList<Cell>(t.cells);
		int ia = order.indexOf(a), ib = order.indexOf(b);
		for (int f = 0; f < 5; f++) {
			String[] row = lines.get(f + 1).split(",");
			assertEquals("" + f, row[0]);
			assertEquals(a.getStats(0).area, Double.parseDouble(row[3 + ia]), 0); // carried after frame 0
			assertEquals(a.getStats(0).compactness, Double.parseDouble(row[7 + ia]), 0.001);
			// a's X stays near 40 on every row.
			assertEquals(40, Double.parseDouble(row[9 + ia]), 1);
			double areaB = Double.parseDouble(row[3 + ib]);
			// b enters at frame 2, so its area is 0 on the rows for frames 0 and 1.
			if (f < 2)
				assertEquals(0, areaB, 0);
			else
				assertEquals(b.getStats(2).area, areaB, 0);
		}
	}

	@Test
	public void f9SavesEveryFrameWithItsOverlay() throws Exception {
		open(3, 160, 120);
		add(40, 40);
		add(100, 50);
		File out = tmp.newFolder("out");
		fileKey(VK_F9, out);
		String[] names = out.list();
		// Sorting makes names[0] and names[1] frames 0 and 1.
		Arrays.sort(names);
		assertEquals(3, names.length);
		assertTrue(names[0], names[0].startsWith("frame000.png_processed_"));
		BufferedImage f0 = ImageIO.read(new File(out, names[0]));
		BufferedImage f1 = ImageIO.read(new File(out, names[1]));
		int[] cell = rgb(f0, 40, 40), ground = rgb(f0, 10, 10), later = rgb(f1, 40, 40);
		assertTrue(Arrays.toString(cell), cell[0] > cell[1] + 30); // tinted by cell 0's colour
		// The background at (10,10) stays grey.
		assertTrue(ground[0] == ground[1] && ground[1] == ground[2]);
		assertTrue(later[0] == later[1] && later[1] == later[2]); // no outline at frame 1
	}
}
