/*
 * Runs an interactive cell tracker over a folder of PNG frames. A folder dialog supplies the
 * frames, and setCurrent turns each frame into a grayscale image and a Sobel gradient held in the
 * static gradient array. That array feeds both the circle-voting hotspot search and each cell's
 * iterate step. Mouse clicks create, select, assign and split cells, and each key release runs its
 * action on a fresh worker thread. Shift+R runs optimizeCellsToTracks from the current frame
 * onward: it prepares cells on parallel Preparer threads, buckets cells into regions for neighbour
 * lookups, iterates until nothing changes and then finalizes each cell. Results can be saved as
 * text, loaded back, rendered to PNGs or exported as CSV files, one per generation.
 */
package beldaRio;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The frame owns all tracking state. Listeners, worker threads and Preparer threads read and write
 * these fields directly, so setCurrent must run before anything that reads index, current,
 * gradient or regions for a new frame.
 */
public class Tracker extends JFrame {
	/**
	 * Orders frames by plain string comparison of file names, so "f10.png" sorts before "f2.png"
	 * and only zero-padded names keep numeric order.
	 */
	private class FComparator implements Comparator<File> {
		@Override
		public int compare(File arg0, File arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}
	}
	/**
	 * Gives the anonymous listener classes a handle on the frame, since `this` inside them refers
	 * to the listener.
	 */
	Tracker self = this;
	BufferedImage current = null;
	BufferedImage sobelImage = null;
	/**
	 * The current frame number, kept between 0 and pngs.size() - 1 by setCurrent's wrap-around.
	 */
	int index = 0;
	/**
	 * The Sobel magnitudes of the current frame, indexed first by x: getClusteredHotspots clamps x
	 * against gradient.length and y against gradient[0].length.
	 */
	static int[][] gradient;
	/**
	 * Half the side of the square searched for hotspots around a point. A search around x = 50
	 * scans x from 40 up to but not including 60, after clamping to the image.
	 */
	static final int hotspotRadius = 10;

	/**
	 * The largest ring radius used in circle voting; circlePoints holds one ring per radius 1..10,
	 * at list index r - 1.
	 */
	static final int maximum_radius = 10;
	ArrayList<LinkedList<ShortPoint>> circlePoints = new ArrayList<LinkedList<ShortPoint>>();
	int[][] current_averages;
	int[][][] img_averages;
	/**
	 * One more than the highest frame number setCurrent has loaded so far.
	 */
	int total_images_processed = 0;
	/**
	 * Set by Esc and polled once per frame by optimizeCellsToTracks, which clears it and stops
	 * after the frame in progress.
	 */
	boolean escape_flag = false;
	private int id = 0;
	boolean applyMinMax = false;
	boolean color_by_score = false;
	boolean animateBlobs = false;
	boolean sobel = false;

	/**
	 * Returns the current counter and then advances it. loadEverything moves the counter past the
	 * largest loaded id so that new cells do not collide with loaded ones.
	 */
	public int getNextId() {
		int result = id;
		id++;
		return result;
	}

	boolean continuousStitch = false;
	boolean endStitch = false;
	private static int minTrackLength = 0;
	/**
	 * True while no exclusive key task is running; the key handler and the double-click cell
	 * creation both check it before starting work.
	 */
	boolean finished_task = true;
	boolean debug = true;
	boolean timing = true;
	File dir;
	ArrayList<File> pngs = new ArrayList<File>();

	/**
	 * Pairs the names from list() with the File objects from listFiles() by position and keeps
	 * those ending in "png" or "PNG". It then sorts them by name, so frame order follows file
	 * names; a folder without PNGs leaves pngs empty.
	 */
	private void setDir(File d) {
		dir = d;
		pngs.clear();
		if (debug)
			System.err.println("Found " + d.list().length + " files in dir "
					+ d.getName());
		String[] strs = d.list();
		File[] files = d.listFiles();
		for (int i = 0; i < files.length; i++)
			if (strs[i].endsWith("png") || strs[i].endsWith("PNG"))
				pngs.add(files[i]);
		Collections.sort(pngs, new FComparator());
		img_averages = new int[pngs.size()][1][1];

	}

	Display disp;
	CellDisplay cdisp;
	/**
	 * pick is the cell being edited, and most key and mouse actions act on it; daughter1 holds the
	 * first clicked daughter until the second click completes a division.
	 */
	Cell pick;
	Cell daughter1 = null;
	Cell daughter2 = null;
	boolean ctrl_down = false;
	boolean shift_down = false;
	/**
	 * Drag anchor in image coordinates, set by a ctrl+right press; -1 means no drag is in
	 * progress.
	 */
	int cx = -1;
	int cy = -1;

	/**
	 * cells and idmap are kept in step by addCell, and loadEverything rebuilds both.
	 */
	HashSet<Cell> cells = new HashSet<Cell>();
	HashMap<Integer, Cell> idmap = new HashMap<Integer, Cell>();

	private final int region_size = 15;
	CellRegion[][] regions;

	/**
	 * Wraps the requested frame into range and reloads it from disk, applying min/max adjustment
	 * when enabled. It rebuilds the Sobel image and gradient, then drops the region buckets. With
	 * 50 frames, -1 gives -1 % 50 = -1 and then 49, and 52 gives 2.
	 */
	private void setCurrent(int new_index) {
		new_index %= pngs.size();
		if (new_index < 0)
			new_index = pngs.size() + new_index;
		current = null;
		if (applyMinMax)
			current = Static.adjustMinMax(getImage(new_index));
		else
			current = getImage(new_index);
		sobelImage = Static.getSobelTransformed(current);
		// The buckets belong to the previous frame; clearing them makes the next getNearby rebuild
		// them from the new index.
		regions = null;
		gradient = Static.getIntArray(sobelImage);
		total_images_processed = Math.max(total_images_processed, new_index + 1);

		index = new_index;
		setTitle("TrackerMax by Whitlock D., Example Imaging Group (C) 2013. Current Frame = "
				+ index + "/" + pngs.size());
	}

	/**
	 * Cells are bucketed into region_size-pixel squares by their center. The last square of a row
	 * or column may be partial. For example, with width 100 there are 7 columns covering 0..104,
	 * so x = 95 lands in the last one.
	 */
	private void populateCellRegions() {
		this.regions = new CellRegion[(this.current.getWidth() + region_size - 1)
				/ region_size][(this.current.getHeight() + region_size - 1) / region_size];
		for (Cell c : cells) {
			// Only cells present in the current frame are bucketed.
			if (c.exists(index)) {
				DoublePoint center = c.getCenter(index);
				int x = (int) (center.x / (double) region_size);
				int y = (int) (center.y / (double) region_size);
				// A center left of or above the image, or past the last bucket, throws here and is
				// dropped silently, so that cell is in no bucket.
				try {
					if (this.regions[x][y] == null)
						this.regions[x][y] = new CellRegion();
					this.regions[x][y].addCell(c);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Advances frame by frame from the current frame, but never from frame 0, since each frame
	 * starts from a cell's state in an earlier frame. Each frame goes through the same steps: load
	 * the frame, prepare cells in parallel, bucket them and collect neighbours, iterate until a
	 * pass makes no change, then finalize. Esc stops the run between frames.
	 */
	private void optimizeCellsToTracks() {

		double avgTime = 0; // measured in seconds
		int framesDone = 0;
		long timer = 0;
		HashMap<Cell, HashSet<Cell>> nearbys = new HashMap<Cell, HashSet<Cell>>();
		// One group per processor less one is handed to splitList, leaving a core for the
		// interface.
		int cores = Runtime.getRuntime().availableProcessors() - 1;
		for (int t = Math.max(index, 1); t < pngs.size(); t++) {
			if (escape_flag) {
				escape_flag = false;
				break;
			}
			long time = System.currentTimeMillis();
			timer = time;
			setCurrent(t);
			nearbys.clear();
			ArrayList<Cell> currentCells = new ArrayList<Cell>();
			// Only cells with a waypoint position at t take part; inserting each at a random index
			// gives a random starting order.
			for (Cell c : cells)
				if (c.getWaypointPosition(t) != null)
					currentCells.add((int) (Math.random() * currentCells.size()), c);
			if (timing) {
				System.err.println("Frame " + index
						+ " Setting current cells took "
						+ (System.currentTimeMillis() - timer)
						+ " ms current Cells: " + currentCells.size());
				timer = System.currentTimeMillis();
			}
			// Each Preparer starts its thread in its constructor, and joining all of them ensures
			// every prepareOptimization call for frame t has finished before neighbours are
			// collected and iterate runs.
			LinkedList<LinkedList<Cell>> cellGroups = Static.splitList(currentCells, cores);
			LinkedList<Preparer> preparers = new LinkedList<Preparer>();
			for (LinkedList<Cell> group : cellGroups)
				preparers.add(new Preparer(group, t));
			for (Preparer p : preparers)
				try {
					p.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			if (timing) {
				System.err.println("Frame " + index
						+ "Preparing cells took "
						+ (System.currentTimeMillis() - timer)
						+ " ms current Cells: " + currentCells.size());
				timer = System.currentTimeMillis();
			}
			// Rebuilt after preparation, so the buckets reflect centers as prepared for frame t.
			populateCellRegions();
			// Cells that still have no points at t after preparation are dropped from this frame.
			// The others get the cells from the 3x3 block of buckets around their center.
			for (Iterator<Cell> it = currentCells.iterator(); it.hasNext();) {
				Cell c = it.next();
				if (c.getPoints(t) == null) {
					it.remove();
				} else {
					nearbys.put(c, getNearby(c, t));
				}
			}
			if (timing) {
				System.err.println("Frame " +index +" Assigning nearby cells took  " +
					  (System.currentTimeMillis() - timer) + " ms");
				timer = System.currentTimeMillis();
			}
			boolean changing = true;
			// Passes repeat in a fresh random order until one full pass in which no cell's iterate
			// returns 1.
			while (changing) {
				changing = false;
				java.util.Collections.shuffle(currentCells);
				for (Cell c : currentCells) {// go through current cells in
																		// random order
					Waypoint wp = c.getWaypointAt(t);
					if (wp != null) {
						// The weight passed to iterate is 1 / (1 + d), computed exactly as
						// parenthesized. With x1 - x2 = 3, y1 - y2 = 2 and end - start = 20, d = 9
						// + 4·20/10 = 17, so the weight is 1/18.
						double d = (Math.pow((wp.x1 - wp.x2), 2) + Math.pow(
								(wp.y1 - wp.y2), 2) * (wp.end - wp.start) / 10);
						int result = c.iterate(gradient, nearbys.get(c), t,
								wp.getPoint(t), 1.0 / (1 + d));
						if (result == 1)
							changing = true;
					}
				}
				// When animation is on, every pass is drawn with a 30 ms pause so the shapes can
				// be watched converging.
				if (animateBlobs) {
					paint();
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (timing) {
				System.err.println("Frame " +index +"amoeba physics took " +
						  (System.currentTimeMillis() - timer) + " ms");
	
			}
			// Finalizing happens only after the loop settles, so each cell's result for t is fixed
			// against the converged neighbours.
			for (Cell c : currentCells)
				c.finalize(current, t, 1f);
			double seconds = (System.currentTimeMillis() - time) / 1000.0;
			// This is a running mean over the frames of this run. A 2 s first frame followed by a
			// 4 s second frame gives (2·1 + 4)/2 = 3 s. The ETA multiplies that mean by the frames
			// still left.
			framesDone++;
			avgTime = (avgTime * (framesDone - 1) + seconds) / (double) framesDone;
			// For example, 100 frames at t = 40 with a 3 s mean gives 60 · 3 / 60 = 3 minutes.
			double minutes_left = (pngs.size() - t) * avgTime / 60;
			info(String
					.format("Finished frame: %d cells %d. Took %3.2f s, Avg %3.2f s, ETA in %3.2f m",
							t, currentCells.size(), seconds, avgTime,
							minutes_left));
		}
	}

	/**
	 * Worker thread that prepares a group of cells for frame t. For each cell it picks a search
	 * center and a radius range, runs the hotspot search around that center and passes the result
	 * to prepareOptimization.
	 */
	private class Preparer extends Thread {
		LinkedList<Cell> group;
		int t = 0;

		public Preparer(LinkedList<Cell> group, int t) {
			this.group = group;
			// The thread starts here, so t and group must be assigned first; the caller only
			// joins.
			this.t = t;
			start();
		}

		/**
		 * index already equals t here, because optimizeCellsToTracks calls setCurrent(t) before
		 * creating preparers.
		 */
		@Override
		public void run() {
			for (Cell c : group) {
				DoublePoint position = c.getWaypointPosition(index);
				// Radius of a circle with the cell's mean area: an area of 314 gives sqrt(314 /
				// 3.14159), which is about 10.
				int radius = (int) Math.round(Math.sqrt(c.avgArea / 3.14159));
				int lastFrame = c.lastFrame(t - 1);
				// If the cell has no points at its last frame before t, the search centers on its
				// waypoint, covers radii 2..8 and passes true. Otherwise it centers on the
				// previous center with a range of radius..radius+2 and passes false. In about one
				// case in ten it uses radius..radius+3 and passes true instead.
				if (c.points.get(lastFrame) == null) {
					boolean[][][] clusteredSpots = getClusteredHotspots(
							position.x - hotspotRadius, position.x
									+ hotspotRadius,
							position.y - hotspotRadius, position.y
									+ hotspotRadius, 2, 8);
					c.prepareOptimization(t, gradient, clusteredSpots,
							position, true);
				} else {
					DoublePoint previousCenter = c.getCenter(c.lastFrame(t - 1));
					if (Math.random() > 0.90) {
						boolean[][][] clusteredSpots = getClusteredHotspots(
								previousCenter.x - hotspotRadius, previousCenter.x
										+ hotspotRadius, previousCenter.y
										- hotspotRadius, previousCenter.y
										+ hotspotRadius, radius, radius + 3);
						c.prepareOptimization(t, gradient, clusteredSpots,
								previousCenter, true);
					} else {
						boolean[][][] clusteredSpots = getClusteredHotspots(
								previousCenter.x - hotspotRadius, previousCenter.x
										+ hotspotRadius, previousCenter.y
										- hotspotRadius, previousCenter.y
										+ hotspotRadius, radius, radius + 2);
						c.prepareOptimization(t, gradient, clusteredSpots,
								previousCenter, false);
					}
				}
			}
		}
	}

	/**
	 * The ring tables are built first because initialize blocks in the folder dialog and then
	 * wires listeners whose hotspot searches need them.
	 */
	public Tracker() {
		initializeCirclePoints();
		initialize();
	}

	/**
	 * Collects every cell bucketed in the 3x3 block around the cell's center at time, which can
	 * include the cell itself. A center at (47, 20) falls in bucket (3, 1), so buckets 2..4 by
	 * 0..2, covering x 30..74 and y 0..44, are read.
	 */
	private HashSet<Cell> getNearby(Cell cell, int time) {
		if (this.regions == null)
			populateCellRegions();
		HashSet<Cell> nearby = new HashSet<Cell>();
		DoublePoint center = cell.getCenter(time);
		int x = (int) (center.x / (double) region_size);
		int y = (int) (center.y / (double) region_size);
		for (int i = -1; i <= +1; i++) {
			for (int j = -1; j <= +1; j++) {
				try {
					// Empty buckets are null and buckets past the edge are out of range; both
					// throw and are skipped.
					nearby.addAll(this.regions[x + i][y + j].getCells());
				} catch (Exception e) {
				}
			}
		}
		return nearby;
	}

	/**
	 * Sorts every offset within ±10 into the ring of its rounded distance. (3, 4) has distance 5
	 * and goes to list 4. (7, 8) has distance sqrt(113) ≈ 10.63, rounds to 11 and is dropped. The
	 * origin has distance 0 and is dropped too.
	 */
	private void initializeCirclePoints() {
		circlePoints.clear();
		for (int rr = 0; rr < maximum_radius; rr++)
			circlePoints.add(new LinkedList<ShortPoint>());
		for (int i = -maximum_radius; i <= maximum_radius; i++)
			for (int j = -maximum_radius; j <= maximum_radius; j++) {
				int r = (int) Math.round(Math.sqrt(i * i + j * j));
				if (r <= maximum_radius && r > 0)
					circlePoints.get(r - 1).add(new ShortPoint(i, j));
			}
	}

	/**
	 * A cell with an id already in idmap replaces that map entry, while the set keeps both if they
	 * are distinct objects.
	 */
	public void addCell(Cell c) {
		cells.add(c);
		idmap.put(c.id, c);
	}

	public Cell getCellById(int cellid) {
		return idmap.get(cellid);
	}

	/**
	 * Reads the frame from disk on every call, with no caching, and converts it to grayscale. It
	 * returns null when no folder is set or the read fails.
	 */
	private BufferedImage getImage(int index) {
		if (dir != null)
			try {
				return (Static.getGrayscale(ImageIO.read(pngs.get(index
						% pngs.size()))));
			} catch (IOException e) {
				e.printStackTrace();
			}
		return null;
	}

	/**
	 * For each frame, setCurrent keeps index and gradient in step, then the raw frame is reread
	 * without min/max adjustment and drawn with overlays onto an ARGB copy. "%4d" pads with
	 * spaces, so frame 7 ends in "_processed_   7.png". The viewer is left on the last frame.
	 */
	private void saveImages() {
		File dir = Dialogs.getSaveDir("Save images to dir");
		if (dir == null)
			return;
		for (int i = 0; i < pngs.size(); i++) {
			setCurrent(i);
			BufferedImage img = getImage(i);
			BufferedImage ioimg = new BufferedImage(img.getWidth(),
					img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Static.paintOnGraphics((Graphics2D) ioimg.getGraphics(),
					img, false, true, true, true, false,
					false, null, 1.0, 0, 0, cells, index, pick);
			try {
				ImageIO.write(ioimg, "PNG", new File(dir.getAbsolutePath()
						+ File.separator + pngs.get(i).getName() + "_"
						+ "processed_" + String.format("%4d.png", i)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		info("Saved all images!");
	}

	/**
	 * Appends the message to the display and repaints at once, so progress shows during long work
	 * on worker threads.
	 */
	private void info(String string) {
		disp.addMessage(string);
		paint();
	}

	/**
	 * Blocks until a usable folder is loaded, then builds the two display panels, wires the key,
	 * mouse, motion and wheel listeners and lays out the frame.
	 */
	private void initialize() {
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText("Load");
		fc.setCurrentDirectory(new File("."));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		boolean loading = true;
		// The dialog reopens until a directory holding PNG files is chosen; cancelling just shows
		// it again.
		while (loading) {
			int val = fc.showOpenDialog(this);
			if (val == JFileChooser.APPROVE_OPTION) {
				if (fc.getSelectedFile().isDirectory()) {
					setDir(fc.getSelectedFile());
					if (!pngs.isEmpty()) {
						setCurrent(0);
						loading = false;
					}
				}
			}
		}
		if (cdisp == null)
			cdisp = new CellDisplay(this);
		cdisp.setPreferredSize(new Dimension(250, 150));
		if (disp == null)
			disp = new Display(this);
		disp.addMessage("Welcome to TrackerMax 2013! Get ready to track some cells!");
		// keyPressed only records the modifiers; all work happens on release.
		disp.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent arg0) {
				ctrl_down = arg0.isControlDown();
				shift_down = arg0.isShiftDown();
			}

			@Override
			public void keyReleased(final KeyEvent arg0) {
				if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE
						|| arg0.getKeyCode() == KeyEvent.VK_F5
						|| arg0.getKeyCode() == KeyEvent.VK_F3
						|| arg0.getKeyCode() == KeyEvent.VK_F6
						|| arg0.getKeyCode() == KeyEvent.VK_F7 || finished_task) {
					// The work runs on its own thread so the event thread stays free for repaint
					// and Esc. Apart from the listed keys, a new task starts only after the
					// previous one has set finished_task. A listed key pressed during a task
					// leaves finished_task to that task.
					final boolean exclusive = finished_task;
					// The flag is cleared even when another exclusive task is running, so
					// finished_task only becomes true again when the task that claimed it ends.
					finished_task = false;
					Thread t = new Thread() {
						@Override
						public void run() {
							// Navigation keys: D and A step 1 frame (100 with shift), E and Q step
							// 5 (20 with shift), and Page Up and Page Down step 25. setCurrent
							// wraps, so stepping past either end continues from the other.
							if (arg0.getKeyCode() == KeyEvent.VK_D) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								if (shift_down)
									setCurrent(index + 100);
								else
									setCurrent(index + 1);
								paint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_E) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								if (shift_down)
									setCurrent(index + 20);
								else
									setCurrent(index + 5);
								paint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_PAGE_UP) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(index + 25);
								paint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_A) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								if (shift_down)
									setCurrent(index - 100);
								else
									setCurrent(index - 1);
								paint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_Q) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								if (shift_down)
									setCurrent(index - 20);
								else
									setCurrent(index - 5);
								paint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(index - 25);
								paint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F3) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								sobel = !sobel;
								System.err.println("Sobel is now " + sobel);
								disp.repaint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							// F4 is matched here and again further down, so one press toggles the
							// display image and also color_by_score.
							if (arg0.getKeyCode() == KeyEvent.VK_F4) {
								disp.toggleImage();
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_T) {
								disp.showAllTraces = !disp.showAllTraces;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_G) {
								disp.showTags = !disp.showTags;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_O && shift_down) {
								disp.goodOnly = !disp.goodOnly;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_J) {
								disp.centerx += 20;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_L) {
								disp.centerx -= 20;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_I) {
								disp.centery -= 20;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_K) {
								disp.centery += 20;
								paint();
							}
							// U multiplies zoom by 1.25 and O by 0.75, so U then O leaves 0.9375
							// of the start, not the original zoom.
							if (arg0.getKeyCode() == KeyEvent.VK_U) {
								disp.zoom *= 1.25;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_O && !shift_down) {
								disp.zoom *= 0.75;
								paint();
							}
							// Removes the picked cell's waypoints that end after the current
							// frame; a cell left with none is taken out of cells but stays in
							// idmap.
							if (arg0.getKeyCode() == KeyEvent.VK_DELETE
									&& pick != null) {
								// removes all waypoints ending after the current
								// frame
								for (int i = 0; i < pick.waypoints.size(); i++)
									if (pick.waypoints.get(i).end > index) {
										pick.waypoints.remove(i);
										// Stepping back after a removal keeps the element shifted
										// into slot i from being skipped.
										i--;
									}

								if (pick.waypoints.size() == 0)
									cells.remove(pick);

							}
							if (arg0.getKeyCode() == KeyEvent.VK_SPACE) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(0);
								info("Back to frame 0");
								disp.repaint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_END) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(pngs.size() - 1);
								info("To the end");
								disp.repaint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE) {
								escape_flag = true;
								info("Escape flag is set!");
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F9)
								saveImages();
							if (arg0.getKeyCode() == KeyEvent.VK_F1) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								loadEverything(Dialogs.getOpenFile("dat",
										"load all cells from file"));
								disp.repaint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							// N finds the live cell (Tgone == -1) whose last waypoint ends soonest
							// after the current frame. A cell without waypoints competes by
							// lastFrame(index). Cells ending at 12 and 30 from frame 10 pick the
							// one at 12 and jump there; if none qualify, nothing moves.
							if (arg0.getKeyCode() == KeyEvent.VK_N) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								Cell best = null;
								int earliest_waypoint = 999999;
								for (Cell c : cells) {
									if (c.waypoints.size() > 0) {
										if (c.waypoints.get(c.waypoints.size() - 1).end < earliest_waypoint
												&& c.waypoints
														.get(c.waypoints.size() - 1).end > index
												&& c.Tgone == -1) {
											best = c;
											earliest_waypoint = c.waypoints
													.get(c.waypoints.size() - 1).end;
										}
									} else {
										if (c.lastFrame(index) < earliest_waypoint) {
											best = c;
											earliest_waypoint = c
													.lastFrame(index);
										}
									}
								}
								pick = best;
								if (best != null)
									setCurrent(earliest_waypoint);
								if (best != null)
									info("The earliest cell path is at frame:"
											+ earliest_waypoint
											+ " now editing cell: " + best.id);
								paint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							// B mirrors N and picks the live cell whose last waypoint ends latest
							// before the current frame. If none qualify, earliest_waypoint stays 0
							// and the view still moves to frame 0.
							if (arg0.getKeyCode() == KeyEvent.VK_B) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								Cell best = null;
								int earliest_waypoint = 0;
								for (Cell c : cells) {
									if (c.waypoints.size() > 0) {
										if (c.waypoints.get(c.waypoints.size() - 1).end > earliest_waypoint
												&& c.waypoints
														.get(c.waypoints.size() - 1).end < index
												&& c.Tgone == -1) {
											best = c;
											earliest_waypoint = c.waypoints
													.get(c.waypoints.size() - 1).end;
										}
									} else {
										if (c.lastFrame(index) > earliest_waypoint) {
											best = c;
											earliest_waypoint = c
													.lastFrame(index);
										}
									}
								}
								pick = best;
								setCurrent(earliest_waypoint);
								if (best != null)
									info("The earliest cell path is at frame:"
											+ earliest_waypoint
											+ " now editing cell: " + best.id);
								paint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							// Ctrl+X marks the picked cell dead at this frame and clears the
							// selection.
							if (arg0.getKeyCode() == KeyEvent.VK_X
									&& ctrl_down && pick != null) {
								// kill the cell at this frame
								info("Cell " + pick.id + " died at " + index);
								pick.killAt(index);
								pick = null;
							}
							// Shift+W jumps to the end of the picked cell's last waypoint. Plain W
							// jumps to the end of the waypoint covering this frame, or, if already
							// at that end, to the end of the waypoint covering the next frame.
							if (arg0.getKeyCode() == KeyEvent.VK_W && pick != null) {
								if (shift_down) {
									if (pick != null
											&& pick.waypoints.size() > 0) {
										setCurrent(pick.waypoints
												.get(pick.waypoints.size() - 1).end);
										paint();
									}
										
								} else {
									Waypoint current = pick.getWaypointAt(index);
									if (current != null) {
										if (index < current.end)
											setCurrent(current.end);
										else {
											Waypoint next = pick.getWaypointAt(index + 1);
											if (next != null)
												setCurrent(next.end);
										}
										paint();
									}
								}
							}
							// S mirrors W using starts: shift goes to the first waypoint's start,
							// and plain S goes to the covering waypoint's start, or the previous
							// one's start when already there.
							if (arg0.getKeyCode() == KeyEvent.VK_S) {
								if (shift_down){
									if (pick != null
											&& pick.waypoints.size() > 0) {
										setCurrent(pick.waypoints
												.get(0).start);
										paint();
									}
									
								} else if (pick != null) {
									Waypoint current = pick.getWaypointAt(index);
									if (current != null) {
										if (index > current.start)
											setCurrent(current.start);
										else {
											Waypoint next = pick.getWaypointAt(index - 1);
											if (next != null)
												setCurrent(next.start);
										}
										paint();
									}
								}
							}
							// F only flips the cursor to waiting and back.
							if (arg0.getKeyCode() == KeyEvent.VK_F) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}

							// The frame is reloaded so the toggled adjustment shows at once.
							if (arg0.getKeyCode() == KeyEvent.VK_F2) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								applyMinMax = !applyMinMax;
								info("Gamma correction is " + applyMinMax);
								setCurrent(index);
								disp.repaint();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F4) {
								color_by_score = !color_by_score;
								info("Set color by score to: " + color_by_score);
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F5) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								saveEverything(Dialogs.getSaveFile("dat",
										"Save all cells to file"));
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F6) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								File csv = Dialogs.getSaveFile("csv",
										"Save all cell stats to file");
								if (csv != null)
									saveToCSV(csv.getAbsolutePath());
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F7) {
								animateBlobs = !animateBlobs;
								info("Animate Blobs sets to " + (animateBlobs));
							}
							// Shift+R runs tracking from the current frame to the end on this
							// worker thread; Esc, one of the keys that can start alongside it,
							// stops it between frames.
							if (arg0.getKeyCode() == KeyEvent.VK_R && shift_down) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								optimizeCellsToTracks();
								setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							// Modifiers are cleared once the task ends, so the next key needs its
							// own keyPressed to set them again.
							ctrl_down = false;
							shift_down = false;
							if (exclusive)
								finished_task = true;
						}
					};
					t.start();
				}

			}

			@Override
			public void keyTyped(KeyEvent arg0) {
			}
		});
		disp.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
			}

			@Override
			public void mousePressed(MouseEvent arg0) {
				// Converts screen to image coordinates: (screen + offset) / zoom. x = 200 with
				// centerx = 100 and zoom = 2 gives 150.
				int clickx = (int) Math.round((arg0.getX() + disp.centerx)/ disp.zoom);
				int clicky = (int) Math.round((arg0.getY() + disp.centery)/ disp.zoom);

				// Ctrl+right press stores the drag anchor that mouseDragged uses; mouseReleased
				// resets it.
				if (arg0.getButton() == MouseEvent.BUTTON3	&& arg0.getClickCount() == 1 && ctrl_down) {
					cx = clickx; cy = clicky;
				}
				System.err.println("Clicked: " + cx + "," + cy);
				// Left click edits only when a cell is picked. A plain click adds a waypoint.
				// Shift alone hands the nearest cell within 5 px to the picked cell. Ctrl+shift
				// places daughters, taking two clicks. Ctrl alone does nothing.
				if (arg0.getButton() == MouseEvent.BUTTON1) {// left click
					if (pick != null) {
						if (ctrl_down || shift_down) {// assign
							if (shift_down && !ctrl_down) {
								{
									Cell best = null;
									double best_distance = 9999999;
									for (Cell c : cells) {
										DoublePoint position = c
												.getWaypointPosition(index);
										if (position != null)
											if (position.squaredDistance(
													clickx, clicky) < best_distance) {
												best = c;
												best_distance = position
														.squaredDistance(
																clickx, clicky);
											}
									}
									// The squared distance must be under 25, so only a waypoint
									// position within 5 px counts.
									if (best != null && best_distance < 5 * 5) {
										pick.takeOver(best, index);
										paint();
									}
								}
							} else if (ctrl_down && shift_down) {
								// The first click only remembers daughter1; the second creates
								// daughter2, registers both with pick as parent, records the
								// division frame and continues editing daughter1.
								if (daughter1 == null) {
									daughter1 = new Cell(index, getNextId(),
											clickx, clicky, pick);
								} else {
									daughter2 = new Cell(index, getNextId(),
											clickx, clicky, pick);
									addCell(daughter1);
									addCell(daughter2);
									pick.Tdiv = index; // when this cell divided
									pick = daughter1; // continue this track
														// until finished.
									daughter1 = daughter2 = null;
									paint();
								}
							}
						} else {
							pick.addWaypoint(index, clickx, clicky); // add a
																		// waypoint
							paint();
						}
					}
				} else if (arg0.getButton() == MouseEvent.BUTTON3) { // right
																		// click
																		// === select
																		// cell
					if (arg0.getClickCount() == 1 && !ctrl_down) {
						// Selection first tries cells whose shape contains the click, then falls
						// back to the nearest waypoint position within 5 px.
						pick = null;
						for (Cell c : cells)
							if (c.insideSimple(clickx, clicky, index)) {
								pick = c;
								cdisp.paintImmediately(0, 0, cdisp.getWidth(),
										cdisp.getHeight());
								break;
							}
						if (pick == null) {
							Cell best = null;
							double best_distance = 9999999;
							for (Cell c : cells) {
								DoublePoint position = c
										.getWaypointPosition(index);
								if (position != null)
									if (position.squaredDistance(clickx, clicky) < best_distance) {
										best = c;
										best_distance = position
												.squaredDistance(clickx, clicky);
									}
							}
							if (best != null && best_distance < 5 * 5) {
								pick = best;
								info("Selected " + best.id);
								paint();
							}
						} else {
							info("Cell: " + pick.id + " X:"
									+ pick.getCOM(index).x + " Y:"
									+ pick.getCOM(index).y + " A:"
									+ pick.getArea(index));
							setTitle("Placing cell " + pick.id + " x: "
									+ pick.getCOM(index).x + " y: "
									+ pick.getCOM(index).y + " area: "
									+ pick.getArea(index));
						}
						paint();
						// Returning here keeps a single right click from reaching the double-click
						// branch below.
						return;
					}
					// A double right click creates a cell only when no exclusive task runs. The
					// cell is seeded from hotspots of radius 2..12 around the click, clamped to 10
					// by the search.
					if (arg0.getClickCount() == 2 && finished_task) {
						if (debug)
							System.err.println("Adding new cell");
						boolean[][][] clusteredSpots = getClusteredHotspots(
								clickx - hotspotRadius, clickx + hotspotRadius,
								clicky - hotspotRadius, clicky + hotspotRadius,
								2, maximum_radius + 2);
						Cell newcell = new Cell(self, gradient, clusteredSpots,
								index, getNextId(), (short) clickx,
								(short) clicky);
						// Shift gives generation -1, which saveToCSV leaves out of every
						// generation file.
						if (shift_down)
							newcell.gen = -1;
						addCell(newcell);
						pick = newcell;
						pick.finalize(current, index, 1.0f);
						setTitle("Created new cell for tracking: "
								+ pick.id);
						disp.updateUI();
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent arg0) {
				cx = cy = -1;
			}
		});
		disp.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {
				// Shifts the view so the image point under the anchor stays under the cursor, then
				// recomputes the anchor in the new view coordinates so the next drag event is
				// measured from here.
				if (cx != -1) {
					
					//move the image 
					int clickx = (int) Math.round((e.getX()+disp.centerx)/ disp.zoom);
					int clicky = (int) Math.round((e.getY()+disp.centery)/ disp.zoom);
					disp.centerx = (int)(disp.centerx + (cx - clickx)*(disp.zoom));
					disp.centery = (int)(disp.centery + (cy - clicky)*(disp.zoom));
					clickx = (int) Math.round((e.getX()+disp.centerx)/ disp.zoom);
					clicky = (int) Math.round((e.getY()+disp.centery)/ disp.zoom);
					cx = clickx;
					cy = clicky;
					paint();
					
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
			}
		});
		disp.addMouseWheelListener(new MouseWheelListener() {
			
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// A positive wheel rotation zooms in by 1.5, and zoom is clamped to 0.05..20. The
				// panel's preferred size follows the zoomed image, and any exception during the
				// resize is ignored.
				try {
					if (e.getWheelRotation() > 0)
						disp.zoom *= 1.5f;
					else
						disp.zoom /= 1.5f;
					disp.zoom = Math.max(0.05,Math.min(20,disp.zoom));
					disp.setPreferredSize(new Dimension(
						(int) (current.getWidth() * disp.zoom),
						(int) (current.getHeight() * disp.zoom)));
					
						self.setPreferredSize(new Dimension(self.getWidth(), self.getHeight()));
					self.pack();
					paint();
				} catch (Exception e2) {}
				
			}
		});
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// Sized from the frame loaded by the dialog loop, so current is set by this point.
		disp.setPreferredSize(new Dimension(current.getWidth(), current.getHeight()));
		cp.add(disp, BorderLayout.CENTER);
		JPanel right = new JPanel();
		right.add(cdisp);
		cp.add(right, BorderLayout.EAST);
		cp.invalidate();
		pack();
		disp.requestFocus();
		setSize(800, 600);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(true);
		setTitle("TrackerMax by Dana Whitlock 2013. Example Imaging Group");
		setVisible(true);
	}

	/**
	 * Paints both panels synchronously, which lets worker threads show progress at once; an
	 * exception from either panel, such as one not yet created, is ignored.
	 */
	private void paint() {
		try {
			disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
		} catch (Exception e) {
		}
		try {
			cdisp.paintImmediately(0, 0, cdisp.getWidth(), cdisp.getHeight());
		} catch (Exception e) {
		}
	}

	/**
	 * Writes only cells whose lifeSpan up to the last frame exceeds 20, though the progress
	 * message counts every cell. A null file, as from a cancelled dialog, does nothing.
	 */
	private void saveEverything(File saveFile) {
		if (saveFile == null)
			return;
		try {
			PrintWriter pw = new PrintWriter(saveFile);
			int count = 1;
			for (Cell c : cells) {
				if (c.lifeSpan(pngs.size() - 1) > 20)
					c.saveSelf(pw);
				info("Cell " + (count++) + "/" + cells.size()
						+ " finished saving.");
			}
			pw.close();
			if (debug)
				System.err.println("Saved everything");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces all cells with those read from the file, one Cell constructor call per loop
	 * consuming the scanner. Ids 0..41 leave id at 41 and then 42, so new cells do not reuse them.
	 * Any exception restores the previous cells and id map and reports the error.
	 */
	private void loadEverything(File openFile) {
		if (openFile == null)
			return;
		Scanner s = null;
		HashSet<Cell> previous = new HashSet<Cell>(cells);
		try {
			s = new Scanner(openFile);
			cells.clear();
			idmap.clear();
			while (s.hasNextLine()) {
				Cell c = new Cell(self, s);
				addCell(c);
				id = Math.max(id, c.id);
				// Reports progress every 10 cells to limit repaints.
				if (cells.size() % 10 == 0)
					info("Loaded " + cells.size() + " cells.");
			}
			id++;
			disp.updateUI();
		} catch (Exception e) {
			cells.clear();
			cells.addAll(previous);
			for (Cell c : previous)
				idmap.put(c.id, c);
			info("Could not load cells: " + e);
		} finally {
			if (s != null)
				s.close();
		}
	}

	/**
	 * Runs the hotspot search on the current gradient with the default
	 * thresholds, clamping the rectangle to the image bounds.
	 */
	public final boolean[][][] getClusteredHotspots(double xmin, double xmax, double ymin,
			double ymax, int rmin, int rmax) {
		// Coordinates are clamped to the image before the search: xmin = -5 becomes 0, and xmax =
		// 700 on a 640-wide gradient becomes 639.
		return getClusteredHotspots(gradient, 13000, 18000, 15, 2.5, (int) Math
				.max(0, xmin), (int) Math.min(gradient.length - 1, xmax),
				(int) Math.max(0, ymin), (int) Math.min(
						gradient[0].length - 1, ymax), rmin, rmax);
	}

	/**
	 * Circle voting over the edge pixels of the given rectangle.
	 * 
	 * @return per radius, a map marking the centers of clustered hotspots
	 */
	public final boolean[][][] getClusteredHotspots(int[][] gradient,
			int edge_threshold, int accumulator_threshold, double min_vote,
			double vote_per_r, int xmin, int xmax, int ymin, int ymax, int rmin,
			int rmax) {
		// Both arrays cover the whole image, with 11 radius planes, so image coordinates index
		// them directly; out-of-image votes throw and are dropped by the catches below.
		boolean[][][] clustered = new boolean[maximum_radius + 1][gradient.length][gradient[0].length];

		int[][][] accumulator = new int[maximum_radius + 1][gradient.length][gradient[0].length];
		LinkedList<ShortPoint> edgePixels = new LinkedList<ShortPoint>();
		// find edge pixels in the specified rectangle
		for (int i = xmin; i < xmax; i++)
			for (int j = ymin; j < ymax; j++)
				try {
					// Edge pixels are those above edge_threshold in [xmin, xmax) by [ymin, ymax);
					// the upper bounds are exclusive.
					if (gradient[i][j] > edge_threshold)
						edgePixels.add(new ShortPoint(i, j));
				} catch (Exception e) {
				}

		// create the new accumulator for the specified radii --- accumulate the
		// edge pixels into the accumulator
		for (int r = Math.max(rmin, 1); r <= Math.min(rmax, maximum_radius); r++) {
			// Each edge pixel adds 3 at every point of the ring of radius r around it and 1 at
			// each of that point's four neighbours, spreading votes so that nearly concentric
			// rings still pile up.
			LinkedList<ShortPoint> points = circlePoints.get(r - 1);
			for (ShortPoint point : edgePixels) {
				for (ShortPoint sp : points) {
					try {
						accumulator[r - 1][point.x + sp.x][point.y + sp.y] += 3;
					} catch (Exception e) {
					}
					try {
						accumulator[r - 1][point.x + sp.x + 1][point.y + sp.y]++;
					} catch (Exception e) {
					}
					try {
						accumulator[r - 1][point.x + sp.x - 1][point.y + sp.y]++;
					} catch (Exception e) {
					}
					try {
						accumulator[r - 1][point.x + sp.x][point.y + sp.y + 1]++;
					} catch (Exception e) {
					}
					try {
						accumulator[r - 1][point.x + sp.x][point.y + sp.y - 1]++;
					} catch (Exception e) {
					}
				}
			}
		}

		// search the accumulator
		for (int r = Math.max(rmin, 1); r <= Math.min(rmax, maximum_radius); r++) {
			// The vote threshold grows with the ring's circumference: for r = 4, 15 + 2.5 · π · 4
			// = 46.4, truncated to 46.
			int threshold = (int) (min_vote + vote_per_r * Math.PI * r);
			for (int i = xmin; i < xmax; i++)
				for (int j = ymin; j < ymax; j++)
					if (accumulator[r][i][j] > threshold) {
						// The flood fill gathers the connected hotspot from the seed, and zeroing
						// its votes keeps the later scan from seeding the same hotspot again.
						LinkedList<ShortPoint> hotspot = Static
								.floodFillThreshold(accumulator[r], gradient, i,
										j, threshold, accumulator_threshold);
						double centerx = 0;
						double centery = 0;
						for (ShortPoint sp : hotspot) {
							centerx += sp.x;
							centery += sp.y;
							accumulator[r][sp.x][sp.y] = 0;
						}
						// The hotspot center is the rounded mean of its pixels: x values 10, 11
						// and 13 give 11.33, which rounds to 11.
						int x = (int) Math.round(centerx / (double) hotspot.size());
						int y = (int) Math.round(centery / (double) hotspot.size());
						// keep only hotspots larger than r*r pixels
						if (hotspot.size() > r * r)
							clustered[r][x][y] = true;
					}
		}
		return clustered;
	}

	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";

	/**
	 * Formats the current local time with DATE_FORMAT_NOW, which uses hyphens instead of colons
	 * between hours, minutes and seconds.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

	/**
	 * Models masses for every cell, then writes one CSV per generation from 0 to the highest
	 * found. filename loses its last four characters and gains "_g.csv", so "out.csv" gives
	 * "out_0.csv". Each row is one frame: its number, then seven blocks of per-cell columns in
	 * header order.
	 */
	private void saveToCSV(String filename) {
		if (debug)
			System.err.println("Saving cell properties to csv file.");
		HashMap<Cell, Boolean> grew = new HashMap<Cell, Boolean>();
		int tick = 1;
		int maxGens = -1;
		for (Cell c : cells) {
			c.setModeledMasses2();
			try {
				// A cell counts as grown when its first modeled mass is below its last divided by
				// 1.5 and it spans more than 200 frames. First 10 against last 16 gives 10 <
				// 10.67, so it grew; missing stats count as not grown.
				if (c.getStats(c.Tmin).modeledMass < c.getStats(c.Tmax - 1).modeledMass / 1.5
						&& c.Tmax - c.Tmin > 200) {
					grew.put(c, true);
				} else {
					grew.put(c, false);
				}
			} catch (Exception e) {
				grew.put(c, false);
			}
			info("Cell " + (tick++) + "/" + cells.size() + " masses modeled.");
			if (c.gen > maxGens)
				maxGens = c.gen;
		}
		ArrayList<ArrayList<Cell>> divisions = new ArrayList<ArrayList<Cell>>();
		// One list per generation 0..maxGens; with no cells, maxGens stays -1 and no file is
		// written.
		for (int i = 0; i <= maxGens; i++)
			divisions.add(new ArrayList<Cell>());
		for (Cell c : cells)
			if (c.gen > -1)
				divisions.get(c.gen).add(c);
		int maximum_frame = pngs.size();
		for (int g = 0; g <= maxGens; g++) {
			PrintWriter pw;
			try {

				// Opening a new PrintWriter for this name replaces any earlier file of the same
				// name.
				pw = new PrintWriter(filename.substring(0,
						filename.length() - 4)
						+ "_" + g + ".csv");
				String header = "Frame#";
				for (Cell c : divisions.get(g))
					header += ",Score " + c.id;
				for (Cell c : divisions.get(g))
					header += ",Area " + c.id;
				for (Cell c : divisions.get(g))
					header += ",Mass " + c.id;
				// Grown cells are marked by a "* " prefix on their modeled-mass header.
				for (Cell c : divisions.get(g))
					if (grew.get(c))
						header += ",* MM " + c.id;
					else
						header += ",MM " + c.id;
				for (Cell c : divisions.get(g))
					header += ",Compactness " + c.id;
				for (Cell c : divisions.get(g))
					header += ",X Cell " + c.id;
				for (Cell c : divisions.get(g))
					header += ",Y Cell " + c.id;

				pw.println(header);
				for (int t = 0; t < maximum_frame; t++) {
					if (debug)
						System.err.println(t + "/" + maximum_frame);
					// Cells without stats at t keep zeros in their row, so every cell fills every
					// column.
					double[][] data = new double[divisions.get(g).size()][7];
					int count = 0;
					StringBuilder sb = new StringBuilder(t + 1);
					for (Cell c : divisions.get(g)) {
						if (c.getStats(t) != null) {
							data[count][0] = c.getStats(t).fate_score;
							data[count][1] = c.getStats(t).area;
							data[count][2] = c.getStats(t).mass;
							data[count][3] = c.getStats(t).modeledMass;
							data[count][4] = c.getStats(t).compactness;
							data[count][5] = c.getStats(t).x;
							data[count][6] = c.getStats(t).y;
						}
						count++;
					}
					sb.append(t);
					for (int i = 0; i < divisions.get(g).size(); i++) {
						sb.append(",");
						// Locale.ROOT keeps a dot as decimal separator whatever the system locale,
						// which the comma-separated layout relies on.
						sb.append(String.format(Locale.ROOT, "%3.3f", data[i][0]));
					}
					for (int i = 0; i < divisions.get(g).size(); i++) {
						sb.append(",");
						// Area and the two positions are written with Double's default text rather
						// than three decimals.
						sb.append(data[i][1]);
					}
					for (int i = 0; i < divisions.get(g).size(); i++) {
						sb.append(",");
						sb.append(String.format(Locale.ROOT, "%3.3f", data[i][2]));
					}
					for (int i = 0; i < divisions.get(g).size(); i++) {
						sb.append(",");
						sb.append(String.format(Locale.ROOT, "%3.3f", data[i][3]));
					}
					for (int i = 0; i < divisions.get(g).size(); i++) {
						sb.append(",");
						sb.append(String.format(Locale.ROOT, "%3.3f", data[i][4]));
					}
					for (int i = 0; i < divisions.get(g).size(); i++) {
						sb.append(",");
						sb.append(data[i][5]);
					}
					for (int i = 0; i < divisions.get(g).size(); i++) {
						sb.append(",");
						sb.append(data[i][6]);
					}
					pw.println(sb.toString());
					info("Saved frame "
							+ t
							+ " to "
							+ filename
									.substring(0, filename.length() - 4) + "_"
							+ g + ".csv");
				}
				if (debug)
					System.err.println("Saved division " + g + " containing "
							+ divisions.get(g).size() + " cells and "
							+ maximum_frame + " frames");
				pw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The constructor blocks in the folder dialog until a folder with PNG frames is chosen, then
	 * shows the window.
	 */
	public static void main(String[] args) {
		new Tracker();

	}

}
