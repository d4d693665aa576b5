package garviTec;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.BUTTON1;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Jobs 11 to 13: saving and loading cells, the exports and the batch run. */
public class FilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Tracker> open = new ArrayList<Tracker>();
	private Tracker t;
	private Cell a, b;
	private File frames;

	/** Two cells on disks 0 and 1 with waypoints at frames 0 and 5, refined through 6 frames. */
	@Before
	public void track() throws Exception {
		frames = Gui.frames(tmp.newFolder("f"), 6, 160, 120);
		t = start(frames);
		// small volumes keep the dip of the first refined frame within the exports' RMSD limit of 250
		SwingUtilities.invokeAndWait(() -> t.micrometerMultiplier.setValue(0.5));
		Cell[] c = new Cell[2];
		for (int k = 0; k < 2; k++) {
			c[k] = Drive.add(t, Gui.centre(k, 0), 0);
			Drive.click(t, Gui.centre(k, 0), BUTTON1, 0);
			Drive.key(t, VK_END);
			Drive.click(t, Gui.centre(k, 5), BUTTON1, 0);
			Drive.key(t, VK_SPACE);
		}
		Drive.key(t, VK_R, SHIFT_DOWN_MASK);
		a = c[0];
		b = c[1];
	}

	private Tracker start(File frames) throws Exception {
		Tracker x = Drive.open(frames, false);
		open.add(x);
		return x;
	}

	@After
	public void close() {
		for (Tracker x : open)
			x.dispose();
	}

	/** Presses a key whose job asks for a file, answers with f, and waits for the job. */
	private void keyToFile(int code, int mods, File f) throws Exception {
		List<Thread> job = Drive.press(t, code, mods);
		Drive.choose(f);
		Gui.finish(job);
	}

	private static Cell byId(Tracker x, int id) {
		for (Cell c : x.cells)
			if (c.id == id)
				return c;
		throw new AssertionError("no cell " + id);
	}

	private static void sameStats(Cell c, Cell d) {
		for (int f = 0; f < 6; f++) {
			CellStatistics s = c.getStats(f), r = d.getStats(f);
			assertEquals(s.compactness, r.compactness, 0.06);
			assertEquals(s.avg_area, r.avg_area, 0.06);
			assertEquals(s.area, r.area);
			assertEquals(s.mass, r.mass, 0.06);
			assertEquals(s.x, r.x);
		}
	}

	@Test
	public void savesAndLoadsCells() throws Exception {
		File cellsA = new File(tmp.getRoot(), "a.dat");
		keyToFile(VK_F5, 0, cellsA);
		// F1 cancelled keeps the cells; F1 answered loads the file in their place
		List<Thread> job = Drive.press(t, VK_F1, 0);
		Drive.cancel();
		Gui.finish(job);
		assertEquals(2, t.cells.size());
		Drive.key(t, VK_SPACE);
		Drive.add(t, Gui.centre(2, 0), 0);
		// the cell added since the save is unsaved, so the load offers to save first
		job = Drive.press(t, VK_F1, 0);
		Drive.choose(cellsA);
		Drive.answer(JOptionPane.NO_OPTION);
		Gui.finish(job);
		assertEquals(2, t.cells.size());
		sameStats(a, byId(t, a.id));
		assertEquals(b.waypoints.get(1).x2, byId(t, b.id).waypoints.get(1).x2);

		// the buttons: Save Cells, then Load Cells in a fresh window, which offers to save first
		File cellsB = new File(tmp.getRoot(), "b.dat");
		Drive.button(t, "Save Cells");
		Drive.choose(cellsB);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(new String(Files.readAllBytes(cellsA.toPath())).length(),
				new String(Files.readAllBytes(cellsB.toPath())).length());
		Tracker u = start(frames);
		File before = new File(tmp.getRoot(), "before.dat");
		Drive.button(u, "Load Cells");
		Drive.choose(cellsB);
		Drive.answer(JOptionPane.YES_OPTION);
		Drive.choose(before);
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(before.exists());
		assertEquals(2, u.cells.size());
		sameStats(b, byId(u, b.id));
	}

	@Test
	public void savesAndLoadsCellsUnderACommaLocale() throws Exception {
		Locale was = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			File cells = new File(tmp.getRoot(), "de.dat");
			keyToFile(VK_F5, 0, cells);
			keyToFile(VK_F1, 0, cells);
		} finally {
			Locale.setDefault(was);
		}
		Cell r = byId(t, a.id);
		sameStats(a, r);
		assertEquals(a.getCenter(3).x, r.getCenter(3).x, 0.01);
		assertEquals(a.getCenter(3).y, r.getCenter(3).y, 0.01);
	}

	private static List<String> lines(File f) throws Exception {
		for (int i = 0; i < 400 && !f.exists(); i++)
			Thread.sleep(50);
		Thread.sleep(100);
		return Files.readAllLines(f.toPath());
	}

	private static String cell(List<String> csv, int row, String column) {
		int i = java.util.Arrays.asList(csv.get(0).split(",")).indexOf(column);
		return csv.get(row).split(",")[i];
	}

	/** Selects a by its waypoint at the last frame and lets it die there. */
	private void killA() throws Exception {
		Drive.key(t, VK_END);
		Drive.click(t, Gui.centre(0, 5), java.awt.event.MouseEvent.BUTTON3, 0);
		Drive.key(t, VK_X, CTRL_DOWN_MASK);
		assertEquals(5, a.Tdie);
	}

	@Test
	public void exportsTrajectoriesAndStatistics() throws Exception {
		// F6 and the Save Trajectories button: one CSV per generation, name_0.csv
		keyToFile(VK_F6, 0, new File(tmp.getRoot(), "traj.csv"));
		List<String> csv = lines(new File(tmp.getRoot(), "traj_0.csv"));
		assertEquals(7, csv.size());
		CellStatistics s = a.getStats(3);
		assertEquals(String.format("%3.3f", s.compactness), cell(csv, 4, "Comp. " + a.id));
		assertEquals(String.format("%3.3f", (double) s.area), cell(csv, 4, "Area " + a.id));
		assertEquals(String.format("%3.3f", (double) b.getStats(5).x), cell(csv, 6, "X " + b.id));
		Drive.button(t, "Save Trajectories");
		Drive.choose(new File(tmp.getRoot(), "trajB"));
		assertEquals(csv, lines(new File(tmp.getRoot(), "trajB_0.csv")));

		// F7 and Save Statistics (which asks a start time and a minimum fate time)
		keyToFile(VK_F7, 0, new File(tmp.getRoot(), "stats.csv"));
		List<String> stats = lines(new File(tmp.getRoot(), "stats.csv"));
		assertTrue(stats.get(0).startsWith("Frame,TdivGen0,Gen,E[Tdiv]"));
		assertEquals("", cell(stats, 1, "TdiesGen0"));
		killA();
		Drive.button(t, "Save Statistics");
		Drive.choose(new File(tmp.getRoot(), "statsB.csv"));
		Drive.answerInt(10);
		Drive.answerInt(0);
		// a died at frame 5: 5 + start time 10 - first frame 0
		assertEquals("15", cell(lines(new File(tmp.getRoot(), "statsB.csv")), 1, "TdiesGen0"));
	}

	private static File[] await(File dir, int n) throws Exception {
		for (int i = 0; i < 400 && dir.list().length < n; i++)
			Thread.sleep(50);
		Thread.sleep(200);
		return dir.listFiles();
	}

	@Test
	public void exportsTreesAndImages() throws Exception {
		// F10: the tree PNG and its lineage CSV
		List<Thread> job = Drive.press(t, VK_F10, 0);
		Drive.choose(new File(tmp.getRoot(), "tree.png"));
		Drive.answerInt(3);
		Gui.finish(job);
		List<String> lineage = lines(new File(tmp.getRoot(), "tree_lineage.csv"));
		assertTrue(lineage.contains(a.id + "," + a.id + ",0,155,Survived"));
		assertEquals(4, lineage.size());
		BufferedImage tree = ImageIO.read(new File(tmp.getRoot(), "tree.png"));
		assertEquals((6 + 150) / 10, tree.getWidth());
		assertEquals(3 + 2 * 2 * 3, tree.getHeight());
		// Save Cell Tree asks the branch width, a start time and a minimum fate time
		killA();
		Drive.button(t, "Save Cell Tree");
		Drive.choose(new File(tmp.getRoot(), "treeB.png"));
		Drive.answerInt(2);
		Drive.answerInt(100);
		Drive.answerInt(0);
		assertTrue(lines(new File(tmp.getRoot(), "treeB_lineage.csv")).contains(a.id + "," + a.id + ",0,105,Died"));

		// F8 and Save Images: overlays of the frames from the shown one on
		Drive.key(t, VK_SPACE);
		Drive.key(t, VK_E);
		File over = tmp.newFolder("over");
		keyToFile(VK_F8, 0, over);
		File[] shots = await(over, 1);
		assertEquals(1, shots.length);
		BufferedImage shot = ImageIO.read(shots[0]);
		assertEquals(160, shot.getWidth());
		assertTrue(shots[0].getName().startsWith("frame005.png_processed_"));
		File overB = tmp.newFolder("overB");
		Drive.key(t, VK_A);
		Drive.button(t, "Save Images");
		Drive.choose(overB);
		assertEquals(2, await(overB, 2).length);
		// Save Rescaled: the 16-bit frames stretched from min..max to the full range
		File resc = tmp.newFolder("resc");
		Drive.button(t, "Save Rescaled");
		Drive.choose(resc);
		Drive.answerInt(4000);
		Drive.answerInt(40000);
		assertEquals(6, await(resc, 6).length);
		BufferedImage r = ImageIO.read(new File(resc, "frame003.png"));
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, r.getType());
		int[] disk = Gui.centre(2, 3);
		assertTrue(r.getRaster().getSample(disk[0], disk[1], 0) > 60000);
		assertTrue(r.getRaster().getSample(150, 10, 0) < 4000);
	}

	@Test
	public void batchWritesEverythingIntoAFolder() throws Exception {
		File run = tmp.newFolder("run");
		Drive.key(t, VK_SPACE);
		List<Thread> job = Drive.press(t, VK_R, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		Drive.answerInt(150);
		Drive.answerInt(0);
		Drive.choose(run);
		Gui.finish(job);
		List<String> names = new ArrayList<String>();
		for (File f : await(run, 12))
			names.add(f.getName());
		for (String n : new String[]{"run_cells.dat", "run_results_0.csv", "run_stats.csv", "run_tree.png",
				"run_tree_lineage.csv", "run_tree2.png", "run_tree2_lineage.csv", "frame005.png_processed_   5.jpg"})
			assertTrue(n + " in " + names, names.contains(n));
		assertEquals(13, names.size());
		assertEquals(2, java.util.Collections.frequency(lines(new File(run, "run_cells.dat")), "END CELL"));
		assertEquals(7, lines(new File(run, "run_results_0.csv")).size());
	}

	@Test
	public void cancellingTheBatchFolderKeepsTheKeysWorking() throws Exception {
		List<Thread> job = Drive.press(t, VK_R, CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
		Drive.answerInt(150);
		Drive.answerInt(0);
		Drive.cancel();
		Gui.finish(job);
		Drive.key(t, VK_SPACE);
		assertEquals(0, t.index);
	}
}
