/*
 * Builds one tracked run for the whole class in track(), then checks the CSV and PNG exports that
 * F6, F8 and F7 write from it. track() creates an ExportTest only to reach TrackerCase's helpers.
 * Before each test, use() points t at the shared Tracker, and the empty close() keeps it alive
 * until dispose() runs after the class. growingCellResponds replaces t with its own Tracker and
 * disposes that one in its finally block.
 */
package teldeTia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** One tracked run of 50 frames: a dies at 15, b divides at 25, c dies at 35, g has generation -1. */
public class ExportTest extends TrackerCase {

	/**
	 * This class-wide folder holds the frames for the shared run. Each test writes its exports
	 * into its own per-test tmp.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	static Tracker shared;
	static Cell a, b, c, g;

	@BeforeClass
	public static void track() throws Exception {
		// tmp is set by hand because a @Rule field is not applied outside a running test.
		ExportTest s = new ExportTest();
		s.tmp = dir;
		s.start(50);
		shared = s.t;
		// Each of a, b and c is added on its disk at frame 0, given a waypoint at 49, and then
		// given one at 0.
		a = s.addCell(0, 0);
		s.waypoint(0, 49);
		s.waypoint(0, 0);
		s.frame(0);
		b = s.addCell(1, 0);
		s.waypoint(1, 49);
		s.waypoint(1, 0);
		s.frame(0);
		c = s.addCell(2, 0);
		s.waypoint(2, 49);
		s.waypoint(2, 0);
		s.frame(10);
		// A Shift double right-click at (140, 15) on frame 10 adds g with generation -1.
		Gui.click(shared.disp, 140, 15, MouseEvent.BUTTON3, 2, SHIFT);
		g = shared.pick;
		s.frame(0);
		// Shift+R from frame 0 fits outlines along all the waypoints.
		s.key(VK_R, SHIFT);
		shared.pick = a;
		s.frame(15);
		// Ctrl+X kills the picked cell at the frame shown: a at 15, then c at 35.
		s.key(VK_X, CTRL);
		shared.pick = c;
		s.frame(35);
		s.key(VK_X, CTRL);
		shared.pick = b;
		s.frame(25);
		int[] p = Gui.centre(1, 25);
		// Two Ctrl+Shift left-clicks 3 px either side of disk 1's centre at frame 25 divide b into
		// two generation-1 daughters. That is why stats_1.csv exists.
		s.leftClick(p[0] - 3, p[1], SHIFT | CTRL);
		s.leftClick(p[0] + 3, p[1], SHIFT | CTRL);
	}

	@AfterClass
	public static void dispose() {
		if (shared != null)
			shared.dispose();
	}

	@Before
	public void use() {
		t = shared;
	}

	/**
	 * Left empty so the shared Tracker is not disposed after each test.
	 */
	@Override
	public void close() {
	}

	private static List<String[]> rows(File f) throws Exception {
		// Splits the text on any line break and each line on commas. A limit of -1 keeps trailing
		// empty fields, so column indexes line up across rows.
		return Arrays.stream(read(f).split("\\R")).map(l -> l.split(",", -1)).collect(java.util.stream.Collectors.toList());
	}

	/** F6 writes one CSV per generation; generation -1 is left out. */
	@Test
	public void statisticsPerGeneration() throws Exception {
		// Given stats.csv, F6 writes stats_<generation>.csv beside it.
		keyChoose(VK_F6, new File(tmp.getRoot(), "stats.csv"));
		File gen0 = new File(tmp.getRoot(), "stats_0.csv");
		assertTrue(new File(tmp.getRoot(), "stats_1.csv").exists());
		assertFalse(new File(tmp.getRoot(), "stats_2.csv").exists());
		List<String[]> rows = rows(gen0);
		// 51 rows are the header plus one row for each of frames 0 to 49.
		assertEquals(51, rows.size());
		List<String> head = Arrays.asList(rows.get(0));
		// A frame column, then seven columns for each of a, b and c; g has no columns.
		assertEquals(1 + 3 * 7, head.size());
		assertFalse(head.contains("Area " + g.id));
		String[] row = rows.get(21);
		assertEquals("20", row[0]);
		double compactness = Double.parseDouble(row[head.indexOf("Compactness " + a.id)]);
		assertTrue("compactness " + compactness, compactness > 0.5 && compactness <= 1.0);
		assertEquals(Gui.centre(2, 20)[0], Double.parseDouble(row[head.indexOf("X Cell " + c.id)]), 3);
	}

	/** F8 writes the population statistics: death frames binned per generation, cells per frame. */
	@Test
	public void populationStatistics() throws Exception {
		File out = new File(tmp.getRoot(), "population.csv");
		keyChoose(VK_F8, out);
		assertTrue("F8 wrote nothing", out.exists());
		List<String[]> rows = rows(out);
		List<String> head = Arrays.asList(rows.get(0));
		assertTrue(head.contains("TdieGen0"));
		assertFalse(head.contains("TdieGen1"));
		int die = head.indexOf("TdieGen0");
		// The column before TdieGen0 holds the bin's frame and TdieGen0 its share. Row 1 is frame
		// 15 with 0.5, since a is one of the two generation-0 deaths.
		assertEquals("15.0", rows.get(1)[die - 1]);
		assertEquals("0.5", rows.get(1)[die]);
		// the longest life before death (35 frames) falls into the extra last bin
		assertEquals("35.0", rows.get(26)[die - 1]);
		assertEquals("0.5", rows.get(26)[die]);
		double sum = 0;
		for (String[] r : rows.subList(1, rows.size()))
			if (r.length > die && !r[die].isEmpty())
				sum += Double.parseDouble(r[die]);
		assertEquals(1.0, sum, 1e-9);
		assertEquals("3", rows.get(11)[head.indexOf("#CellsGen0")]);
		// b's division is the only one, so TdivGen0 holds 1.0 in row 1.
		assertEquals("1.0", rows.get(1)[head.indexOf("TdivGen0")]);
	}

	/** F8 counts a loaded generation-0 cell whose mass grows tenfold over 25 frames as a responder. */
	@Test
	public void growingCellResponds() throws Exception {
		start(26);
		try {
			// A cell header line, then one line per frame. The second field is 250 × 1.1^f, so
			// frame 25 gives 250 × 10.83 ≈ 2708, about tenfold.
			StringBuilder cell = new StringBuilder("0,-1,25,-1,-1,0,0,-1\n");
			for (int f = 0; f <= 25; f++)
				cell.append(f + "," + (int) (250 * Math.pow(1.1, f)) + ",100,100.0,1.0,40,40,0,1.0\n");
			File dat = tmp.newFile("grows.dat"), out = new File(tmp.getRoot(), "grows.csv");
			java.nio.file.Files.write(dat.toPath(), (cell + "PIXELS\nEND CELL\n").getBytes());
			keyChoose(VK_F1, dat);
			keyChoose(VK_F8, out);
			List<String> head = Arrays.asList(rows(out).get(0));
			// The value follows its PrRespondGen0 label in the header row.
			assertEquals("1.0", head.get(head.indexOf("PrRespondGen0") + 1));
		} finally {
			t.dispose();
		}
	}

	/** F7 saves every frame with the cells painted over it. */
	@Test
	public void framesWithOverlay() throws Exception {
		File folder = tmp.newFolder("overlay");
		keyChoose(VK_F7, folder);
		// One PNG per frame: 50 files.
		assertEquals(50, folder.list().length);
		BufferedImage img = ImageIO.read(new File(folder, "frame020.png_processed_  20.png"));
		DoublePoint at = a.getCenter(20);
		// 2 px below the centre, off the white trace that ends there
		int p = img.getRGB((int) at.x, (int) at.y + 2);
		// At a's outline the pixel is coloured (red differs from green); the empty spot at (150,
		// 110) stays gray.
		assertNotEquals("gray at a: " + Integer.toHexString(p), (p >> 16) & 0xff, (p >> 8) & 0xff);
		int q = img.getRGB(150, 110);
		assertEquals((q >> 16) & 0xff, (q >> 8) & 0xff);
	}
}
