package ralreVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

import testkit.Gui;

public class FilesTest extends TrackerCase {

	/** Presses a key whose job asks for a file, answers with f (null: cancel) and waits for it. */
	private void withFile(int code, File f) throws Exception {
		Gui.keyWithFile(t.disp, code, 0, f);
	}

	private Cell byId(int id) {
		for (Cell c : t.cells)
			if (c.id == id)
				return c;
		throw new AssertionError("no cell " + id);
	}

	@Test
	public void savesAndLoadsAllCells() throws Exception {
		start(22);
		Cell a = add(40, 40);
		Cell b = add(100, 50);
		File dat = tmp.newFile("cells.dat");
		withFile(KeyEvent.VK_F5, dat);
		assertEquals(2, new String(Files.readAllBytes(dat.toPath())).split("END CELL").length - 1);

		// a cancelled load keeps the cells
		withFile(KeyEvent.VK_F1, null);
		assertEquals(new HashSet<Cell>(List.of(a, b)), t.cells);

		// loaded into a fresh start of the program
		t.dispose();
		t = Gui.start(Tracker::new, frames);
		withFile(KeyEvent.VK_F1, dat);
		assertEquals(2, t.cells.size());
		for (Cell old : new Cell[]{a, b}) {
			Cell c = byId(old.id);
			assertEquals(old.points.get(0).size(), c.points.get(0).size());
			assertEquals(old.points.get(0).get(3).x, c.points.get(0).get(3).x, 0.001);
			assertEquals(old.getStats(0).area, c.getStats(0).area);
			// fields come back under the names they were written from
			assertEquals(old.getStats(0).compactness, c.getStats(0).compactness, 0.05);
			assertEquals(old.getStats(0).avg_area, c.getStats(0).avg_area, 0.05);
		}

		// a new cell takes an id after the loaded ones
		Cell n = add(70, 90);
		assertEquals(2, n.id);
	}

	@Test
	public void savesAndLoadsUnderADecimalCommaLocale() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			start(22);
			Cell a = add(40, 40);
			File dat = tmp.newFile("cells.dat");
			withFile(KeyEvent.VK_F5, dat);
			t.dispose();
			t = Gui.start(Tracker::new, frames);
			withFile(KeyEvent.VK_F1, dat);
			Cell c = byId(a.id);
			assertEquals(a.points.get(0).get(3).x, c.points.get(0).get(3).x, 0.001);
			assertEquals(a.getStats(0).compactness, c.getStats(0).compactness, 0.05);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void cancellingASaveEndsItsJob() throws Exception {
		start(6);
		int[] saves = {KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F9};
		for (int i = 0; i < saves.length; i++) {
			withFile(saves[i], null);
			// the job has ended, so the next key acts
			key(KeyEvent.VK_D);
			assertEquals(i + 1, t.index);
		}
	}

	@Test
	public void exportsStatisticsPerFrame() throws Exception {
		start(6);
		add(40, 40);
		go(2);
		int[] c = Gui.centre(1, 2);
		add(c[0], c[1]);
		File csv = new File(tmp.getRoot(), "stats");
		withFile(KeyEvent.VK_F6, csv);

		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "stats.csv").toPath());
		assertEquals(7, lines.size());
		String[] head = lines.get(0).split(",");
		assertEquals(13, head.length);
		assertEquals("Compactness 2", head[8]);
		// each row: frame, then score, area, mass, compactness, x, y for cells 1 and 2
		List<double[]> rows = new ArrayList<double[]>();
		for (String l : lines.subList(1, 7))
			rows.add(Arrays.stream(l.split(",")).mapToDouble(Double::parseDouble).toArray());
		int ia = rows.get(0)[9] == 40 ? 0 : 1, ib = 1 - ia;
		for (int f = 0; f < 6; f++) {
			double[] r = rows.get(f);
			assertEquals(f, r[0], 0);
			// cell a was added at frame 0; later rows carry its last statistics on
			assertEquals(40, r[9 + ia], 0);
			assertEquals(1, r[1 + ia], 0);
			assertTrue("area " + r[3 + ia], r[3 + ia] >= 20 && r[3 + ia] <= 30);
			assertTrue("compactness " + r[7 + ia], r[7 + ia] > 0.8 && r[7 + ia] <= 1);
			// cell b was added at frame 2; before that its columns are 0
			assertEquals(f < 2 ? 0 : c[0], r[9 + ib], 0);
			assertEquals(f < 2 ? 0 : c[1], r[11 + ib], 0);
		}
	}

	@Test
	public void savesEveryFrameWithItsOverlay() throws Exception {
		start(6);
		add(40, 40);
		File out = tmp.newFolder("out");
		withFile(KeyEvent.VK_F9, out);

		assertEquals(6, out.list().length);
		assertEquals(5, t.index);
		BufferedImage f0 = ImageIO.read(new File(out, "frame000.png_processed_   0.png"));
		BufferedImage f1 = ImageIO.read(new File(out, "frame001.png_processed_   1.png"));
		// the cell at frame 0 is painted over the image in its colour (a dark red for id 0)
		int p0 = f0.getRGB(40, 40), p1 = f1.getRGB(40, 40);
		assertTrue(Integer.toHexString(p0), (p0 >> 16 & 255) > (p0 >> 8 & 255) + 30);
		assertEquals(p1 >> 16 & 255, p1 >> 8 & 255);
	}
}
