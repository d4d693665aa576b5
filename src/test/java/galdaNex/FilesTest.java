/*
 * Saves, loads and exports through the F-keys, answering each file dialog with Gui.keyWithFile,
 * where null is a cancel. The save file holds only cells that live long enough. Loading replaces
 * the cells with those read back, which are compared by id with the cells from before. Other keys
 * write a statistics CSV and one PNG per frame with its overlay, and a cancelled dialog must leave
 * the keys working.
 */
package galdaNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testkit.Gui.centre;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

public class FilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	@Test
	public void f5SavesCellsLivingOver20FramesAndF1LoadsThemBack() throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), 22, 160, 120));
		Cell a = Drive.add(t, centre(0, 0));
		Drive.left(t, centre(0, 0));
		Drive.go(t, 3);
		Drive.left(t, centre(0, 3));
		Drive.go(t, 0);
		Cell b = Drive.add(t, centre(1, 0));
		Drive.go(t, 1);
		Drive.add(t, centre(2, 1)); // lives 20 frames: not saved
		// Only a and b are expected back; they are kept by id for comparison after the load.
		HashMap<Integer, Cell> before = new HashMap<Integer, Cell>();
		before.put(a.id, a);
		before.put(b.id, b);

		File dat = new File(tmp.getRoot(), "cells");
		// The file is given without an extension, and the check reads cells.dat, so saving adds
		// ".dat".
		Gui.keyWithFile(t.disp, KeyEvent.VK_F5, 0, dat);
		dat = new File(tmp.getRoot(), "cells.dat");
		String text = new String(Files.readAllBytes(dat.toPath()));
		// Each saved cell carries an END CELL marker, so two cells give two markers.
		assertEquals(2, text.split("END CELL").length - 1);

		// a cancelled load leaves the cells as they are
		Gui.keyWithFile(t.disp, KeyEvent.VK_F1, 0, null);
		assertEquals(3, t.cells.size());

		// Loading replaces all three cells with the two read from the file.
		Gui.keyWithFile(t.disp, KeyEvent.VK_F1, 0, dat);
		assertEquals(2, t.cells.size());
		for (Cell c : t.cells) {
			Cell old = before.get(c.id);
			assertEquals(old.points.get(0).size(), c.points.get(0).size());
			for (int i = 0; i < c.points.get(0).size(); i++)
				assertEquals(old.points.get(0).get(i).x, c.points.get(0).get(i).x, 0.001);
			CellStatistics was = old.getStats(0), is = c.getStats(0);
			// Compactness and mean area may differ by up to 0.05 after the round trip, while area
			// and x must match exactly.
			assertEquals(was.compactness, is.compactness, 0.05);
			assertEquals(was.avg_area, is.avg_area, 0.05);
			assertEquals(was.area, is.area);
			assertEquals(was.x, is.x);
			assertEquals(old.waypoints.size(), c.waypoints.size());
		}
		// a's waypoint at frame 3 comes back with its span ending at 3 and its x as clicked.
		assertEquals(3, t.getCellById(a.id).getWaypointAt(3).end);
		assertEquals(centre(0, 3)[0], t.getCellById(a.id).getWaypointPosition(3).x, 0);
	}

	@Test
	public void cellsSavedUnderADecimalCommaLocaleLoadBackTheSame() throws Exception {
		Locale was = Locale.getDefault();
		// Under this locale, numbers print with a decimal comma. The previous locale is restored
		// in finally so that other tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		try {
			t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), 22, 160, 120));
			Cell a = Drive.add(t, centre(0, 0));
			File dat = new File(tmp.getRoot(), "cells.dat");
			Gui.keyWithFile(t.disp, KeyEvent.VK_F5, 0, dat);
			Gui.keyWithFile(t.disp, KeyEvent.VK_F1, 0, dat);
			// Saving and loading both run under this locale, so the loaded cell, found by id, must
			// match the one made.
			Cell c = t.getCellById(a.id);
			assertEquals(a.points.get(0).size(), c.points.get(0).size());
			for (int i = 0; i < c.points.get(0).size(); i++)
				assertEquals(a.points.get(0).get(i).y, c.points.get(0).get(i).y, 0.001);
			assertEquals(a.getStats(0).avg_area, c.getStats(0).avg_area, 0.05);
			assertEquals(a.getStats(0).x, c.getStats(0).x);
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void aCancelledSaveExportOrImageSaveLeavesTheKeysWorking() throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), 5, 160, 120));
		Drive.add(t, centre(0, 0));
		// F5 saves, F6 exports and F9 saves images. Each dialog is cancelled, and D must still
		// move afterwards: after the k-th key the index is k + 1.
		int[] keys = {KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F9};
		for (int k = 0; k < keys.length; k++) {
			Gui.keyWithFile(t.disp, keys[k], 0, null);
			Gui.key(t.disp, KeyEvent.VK_D);
			assertEquals(KeyEvent.getKeyText(keys[k]), k + 1, t.index);
		}
	}

	@Test
	public void f6ExportsStatisticsAndF9SavesEveryFrameWithItsOverlay() throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), 4, 160, 120));
		Drive.add(t, centre(0, 0));
		Drive.add(t, centre(1, 0));

		File csv = new File(tmp.getRoot(), "stats.csv");
		Gui.keyWithFile(t.disp, KeyEvent.VK_F6, 0, csv);
		List<String> lines = Files.readAllLines(csv.toPath());
		// A header plus one row per frame, so 4 frames give 5 lines.
		assertEquals(5, lines.size());
		assertTrue(lines.get(0).startsWith("Frame#,Score 1,Score 2,Area 1,Area 2,Mass 1,"));
		// Row 1 is frame 0. With two cells, each quantity takes two columns: cell i's score is at
		// 1 + i, its area at 3 + i, its compactness at 9 + i and its centre-of-mass x at 11 + i.
		String[] row = lines.get(1).split(",");
		int i = 0;
		for (Cell c : t.cells) {
			assertEquals(1.0, Double.parseDouble(row[1 + i]), 0);
			assertEquals(c.getStats(0).area, Double.parseDouble(row[3 + i]), 0);
			assertEquals(c.getStats(0).compactness, Double.parseDouble(row[9 + i]), 1e-6);
			// The centre-of-mass x is cast to short, so the CSV holds it as a whole number.
			assertEquals((short) c.getCOM(0).x, Double.parseDouble(row[11 + i]), 0);
			i++;
		}
		// At frame 1 neither cell has data, so every column after the frame number is 0.0.
		assertEquals("1,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0", lines.get(2));

		File out = tmp.newFolder("out");
		Gui.keyWithFile(t.disp, KeyEvent.VK_F9, 0, out);
		File[] pngs = out.listFiles();
		// One image per frame.
		assertEquals(4, pngs.length);
		// Each name joins the frame's file name, "_processed_", and the index padded with spaces
		// to four places.
		BufferedImage first = ImageIO.read(new File(out, "frame000.png_processed_   0.png"));
		BufferedImage last = ImageIO.read(new File(out, "frame003.png_processed_   3.png"));
		int[] c = centre(0, 0);
		int[] painted = Drive.rgb(first, c[0], c[1]), bare = Drive.rgb(last, c[0], c[1]);
		// At frame 0 the outline puts red well above green at disk 0's centre. Frame 3 has no
		// cell, so that pixel is gray, with red equal to green.
		assertTrue("cell outline drawn", painted[0] > painted[1] + 60);
		assertEquals("no cell at frame 3", bare[0], bare[1]);
	}
}
