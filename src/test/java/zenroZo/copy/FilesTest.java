/*
 * Drives the Tracker's file jobs through display keys: F5 saves cells, F1 loads them, F6 writes
 * one statistics CSV per generation and F9 writes every frame with its overlay. Each test builds
 * cells and waypoints with the Base helpers, then answers the file chooser through keyChoosing,
 * where null cancels. Files go to the rule's temporary folder via file(name). They are read back
 * with java.nio or ImageIO and compared with the live cells' statistics.
 */
package zenroZo.copy;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

import testkit.Gui;

public class FilesTest extends Base {

	/** Presses a key whose job opens a file chooser, answers it with file (null: cancel), waits. */
	void keyChoosing(int code, File file) throws Exception {
		Gui.keyWithFile(t.disp, code, 0, file);
	}

	/** F5 saves cells living over 20 frames; F1 loads them back with every statistic in its place. */
	@Test
	public void saveAndLoadCells() throws Exception {
		// Cell a's waypoints span frames 0 to 21, and it is the one the save keeps. The cell added
		// at frame 1 has no waypoints and must be left out.
		start(22);
		Cell a = add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 21, 0);
		go(1);
		add(1, 0);
		File saved = file("cells.dat");
		keyChoosing(VK_F5, saved);
		String text = new String(Files.readAllBytes(saved.toPath()));
		// Splitting on the marker gives one more piece than there are markers, so the minus one
		// counts the saved cells.
		assertEquals("only the cell living over 20 frames", 1, text.split("END CELL").length - 1);
		assertTrue(text.startsWith(a.id + ",-1,-1,-1,-1,0,0,-1"));

		// Null cancels the chooser, so both cells in memory must survive.
		keyChoosing(VK_F1, null);
		assertEquals("a cancelled load keeps the cells", 2, t.cells.size());
		// Loading replaces the cells rather than adding to them, so the count drops from 2 to 1.
		keyChoosing(VK_F1, saved);
		assertEquals(1, t.cells.size());
		Cell l = t.cells.iterator().next();
		assertEquals(a.id, l.id);
		assertEquals(a.getCenter(0).x, l.getCenter(0).x, 0.001);
		assertEquals(a.getCenter(0).y, l.getCenter(0).y, 0.001);
		assertEquals(CellTest.spans(a), CellTest.spans(l));
		assertEquals(a.getStats(0).area, l.getStats(0).area);
		// The loaded value equals the original rounded to one decimal, e.g. 0.8437 becomes 0.8.
		assertEquals(Math.round(a.getStats(0).compactness * 10) / 10.0, l.getStats(0).compactness, 1e-6);
		assertEquals(Math.round(a.getStats(0).avg_area * 10) / 10.0, l.getStats(0).avg_area, 1e-6);

		// Saving the loaded cells again must give exactly the first file's text, so a load and
		// save round trip changes nothing further.
		File again = file("again.dat");
		keyChoosing(VK_F5, again);
		assertEquals(text, new String(Files.readAllBytes(again.toPath())));
	}

	/** Saved under a locale that writes decimal commas, a cell loads back with its outline and statistics. */
	@Test
	public void saveAndLoadUnderADecimalCommaLocale() throws Exception {
		Locale before = Locale.getDefault();
		// The finally block restores the default locale, so a failed assertion cannot carry the
		// setting into later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			start(22);
			Cell a = add(0, 0);
			waypoint(0, 0, 0);
			waypoint(0, 21, 0);
			File saved = file("cells.dat");
			keyChoosing(VK_F5, saved);
			keyChoosing(VK_F1, saved);
			Cell l = t.cells.iterator().next();
			assertEquals(a.getCenter(0).x, l.getCenter(0).x, 0.001);
			assertEquals(a.getCenter(0).y, l.getCenter(0).y, 0.001);
			assertEquals(a.getStats(0).area, l.getStats(0).area);
			assertEquals(CellTest.spans(a), CellTest.spans(l));
		} finally {
			Locale.setDefault(before);
		}
	}

	/** Cancelling the F5, F6 or F9 chooser ends that job, and the next key works. */
	@Test
	public void cancelledSavesLeaveTheKeysWorking() throws Exception {
		start(4);
		int[] saves = {VK_F5, VK_F6, VK_F9};
		// After each cancelled chooser, D must still step the frame; the index reads 1, 2, 3
		// across the four frames, with no wrap.
		for (int i = 0; i < saves.length; i++) {
			keyChoosing(saves[i], null);
			key(VK_D);
			assertEquals(getKeyText(saves[i]), i + 1, t.index);
		}
	}

	/** F6 writes one CSV per generation from the cells' statistics; F9 saves every frame with its overlay. */
	@Test
	public void exportStatisticsAndFrames() throws Exception {
		start(6);
		Cell black = add(2, SHIFT);
		Cell a = add(0, 0);
		waypoint(0, 0, 0);
		waypoint(0, 5, 0);
		go(0);
		// Shift+R tracks from frame 0 so that statistics exist. The two Ctrl+Shift clicks then
		// divide the selected cell a, which gives generation 1 its cells.
		key(VK_R, SHIFT);
		Gui.click(t.disp, 30, 30, MouseEvent.BUTTON1, 1, CTRL | SHIFT);
		Gui.click(t.disp, 50, 50, MouseEvent.BUTTON1, 1, CTRL | SHIFT);

		keyChoosing(VK_F6, file("stats.csv"));
		// The Shift-added cell has generation -1, yet no file appears for it.
		assertFalse(file("stats_-1.csv").exists());
		List<String> g1 = Files.readAllLines(file("stats_1.csv").toPath());
		assertEquals(7, g1.size());
		assertTrue(g1.get(0).startsWith("Frame#,Score "));
		// Frame# plus seven columns for each of the two daughters gives 15 fields.
		assertEquals(1 + 2 * 7, g1.get(0).split(",").length);
		assertEquals("2,0.000,0.000,0.0,0.0,0.000,0.000,0.000,0.000,0.000,0.000,0.0,0.0,0.0,0.0", g1.get(3));
		List<String> g0 = Files.readAllLines(file("stats_0.csv").toPath());
		assertEquals(7, g0.size());
		int id = a.id;
		assertEquals("Frame#,Score " + id + ",Area " + id + ",Mass " + id + ",MM " + id + ",Compactness " + id
				+ ",X Cell " + id + ",Y Cell " + id, g0.get(0));
		for (int f = 0; f < 6; f++) {
			CellStatistics s = a.getStats(f);
			// Area, x and y are cast to double and printed with %s, so 312 would read "312.0".
			assertEquals(String.format("%d,%3.3f,%s,%3.3f,%3.3f,%3.3f,%s,%s", f, s.fate_score, (double) s.area, s.mass,
					s.modeledMass, s.compactness, (double) s.x, (double) s.y), g0.get(f + 1));
		}
		assertNotSame(black, a);

		File shots = tmp.newFolder("shots");
		keyChoosing(VK_F9, shots);
		File[] written = shots.listFiles();
		assertEquals(6, written.length);
		BufferedImage img = ImageIO.read(new File(shots, "frame002.png_processed_   2.png"));
		int[] c = Gui.centre(0, 2);
		// Just below disk 0's centre the overlay colours the pixel, so red differs from blue. The
		// background at (20, 110) stays grey.
		int cell = img.getRGB(c[0], c[1] + 3), ground = img.getRGB(20, 110);
		assertNotEquals("overlay on the cell", CellTest.red(cell), CellTest.blue(cell));
		assertEquals(CellTest.red(ground), CellTest.blue(ground));
	}
}
