/*
 * Checks the file keys through their choosers. F5 saves the cells, F1 loads a saved file in place
 * of the current cells, F6 exports per-frame statistics as CSV, and F9 writes every frame with its
 * overlay as PNG. Gui.keyWithFile presses each key, answers or cancels the chooser it opens, and
 * waits for the job, so the checks that follow see the finished result.
 */
package velbeRel;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

import testkit.Gui;

public class FilesTest extends Drive {

	void saveOrLoad(int key, File answer) throws Exception {
		Gui.keyWithFile(t.disp, key, 0, answer);
	}

	@Test
	public void f5SavesF1LoadsAndF6Exports() throws Exception {
		start(22);
		Cell a = add(0);
		key(VK_END);
		click(L, Gui.centre(0, 21));
		key(VK_SPACE);
		Cell b = add(1);
		key(VK_D);
		add(2); // from frame 1 it lives 20 frames: not saved
		float compactness = a.getStats(0).compactness;
		assertEquals(0.967, compactness, 0.01);

		// The load below reads "cells.dat" after saving to "cells". The fourth cell added next is
		// only in memory and the third was not saved, so the load leaves a and b, as new objects
		// with the same ids.
		saveOrLoad(VK_F5, file("cells"));
		add(2);
		assertEquals(4, t.cells.size());
		saveOrLoad(VK_F1, file("cells.dat"));
		assertEquals(2, t.cells.size());
		Cell a2 = t.getCellById(a.id), b2 = t.getCellById(b.id);
		assertTrue(t.cells.contains(a2) && t.cells.contains(b2) && a2 != a);
		assertEquals("0-21", spans(a2));
		// The fourth point of a's first point list must come back equal to a thousandth.
		assertEquals(a.points.get(0).get(3).x, a2.points.get(0).get(3).x, 0.001);
		assertEquals(b.getArea(0), b2.getArea(0), 0.05);
		assertEquals(compactness, a2.getStats(0).compactness, 0.05);
		assertEquals(a.getStats(0).avg_area, a2.getStats(0).avg_area, 0.05);
		// Area is compared with no tolerance, so the reloaded value must match exactly.
		assertEquals(a.getStats(0).area, a2.getStats(0).area);

		// a cancelled load keeps the cells, and keys still work
		saveOrLoad(VK_F1, null);
		assertEquals(2, t.cells.size());
		key(VK_D);
		assertEquals(2, t.index);

		saveOrLoad(VK_F6, file("stats"));
		List<String> csv = Files.readAllLines(file("stats.csv").toPath());
		// 22 frames give 22 rows plus the header, so 23 lines.
		assertEquals(23, csv.size());
		List<String> head = Arrays.asList(csv.get(0).split(","));
		String[] row0 = csv.get(1).split(",");
		assertEquals("0", row0[0]);
		// Columns are looked up by header name, such as "Compactness " followed by a's id, so
		// their order does not matter.
		assertEquals(compactness, Double.parseDouble(row0[head.indexOf("Compactness " + a.id)]), 0.05);
		assertEquals(a2.getStats(0).area, Double.parseDouble(row0[head.indexOf("Area " + a.id)]), 0);
		// Disk 0 is centred at x = 40 on frame 0, so a's exported X must lie within 1 of it.
		assertEquals(40, Double.parseDouble(row0[head.indexOf("X Cell " + a.id)]), 1);
	}

	@Test
	public void cancelledSaveDialogsLeaveTheKeysWorking() throws Exception {
		start(6);
		// After each cancelled chooser, one D press must still move the frame by exactly one.
		for (int k : new int[]{VK_F5, VK_F6, VK_F9}) {
			int f = t.index;
			saveOrLoad(k, null);
			key(VK_D);
			assertEquals(getKeyText(k), f + 1, t.index);
		}
	}

	@Test
	public void aCommaLocaleSavesReloadsAndExportsTheSame() throws Exception {
		Locale before = Locale.getDefault();
		// The German locale writes decimals with commas. The save must still reload, and every CSV
		// row must split into as many fields as the header.
		Locale.setDefault(Locale.GERMANY);
		try {
			start(22);
			Cell a = add(0);
			key(VK_END);
			click(L, Gui.centre(0, 21));
			saveOrLoad(VK_F5, file("cells"));
			saveOrLoad(VK_F1, file("cells.dat"));
			Cell a2 = t.getCellById(a.id);
			assertNotSame(a, a2);
			assertEquals(a.points.get(0).get(3).x, a2.points.get(0).get(3).x, 0.001);
			assertEquals(a.getStats(0).compactness, a2.getStats(0).compactness, 0.05);

			saveOrLoad(VK_F6, file("stats"));
			List<String> csv = Files.readAllLines(file("stats.csv").toPath());
			assertEquals(csv.get(0).split(",").length, csv.get(1).split(",").length);
		} finally {
			// The default locale is shared by the whole JVM, so it is restored even when a check
			// throws.
			Locale.setDefault(before);
		}
	}

	@Test
	public void f9SavesEveryFrameWithItsOverlay() throws Exception {
		start(6);
		add(0);
		go(2);
		add(1);
		unpick();
		File out = tmp.newFolder("out");
		saveOrLoad(VK_F9, out);
		assertEquals(6, out.list().length);
		BufferedImage f0 = ImageIO.read(new File(out, "frame000.png_processed_   0.png"));
		BufferedImage f2 = ImageIO.read(new File(out, "frame002.png_processed_   2.png"));
		int[] a0 = rgb(f0, 40, 40), b0 = rgb(f0, 100, 50);
		int[] a2 = rgb(f2, 41, 41), b2 = rgb(f2, 101, 51);
		// A cell colours its disk only at frames where it exists. a, living at frame 0 only, is
		// red-dominant at (40, 40) there and gray at (41, 41) on frame 2. b, entering at frame 2,
		// is gray at frame 0 and blue-dominant at (101, 51) on frame 2.
		assertTrue(Arrays.toString(a0), a0[0] > a0[1] + 50);
		assertTrue(Arrays.toString(b0), b0[0] == b0[1] && b0[1] == b0[2] && b0[0] > 100);
		assertTrue(Arrays.toString(a2), a2[0] == a2[1] && a2[1] == a2[2] && a2[0] > 100);
		assertTrue(Arrays.toString(b2), b2[2] > b2[0] + 50);
	}
}
