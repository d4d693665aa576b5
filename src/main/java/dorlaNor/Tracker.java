/*
 * Runs an interactive tool for following round cells across a folder of grayscale PNG frames.
 * Tracker holds the sorted frame list, the current frame with its edge map, and the registry of
 * Cell objects, while key and mouse handlers on the Display panel drive navigation, detection,
 * manual editing and saving. Detection starts in getClusteredHotspots, a circle-voting pass over
 * the edge map whose marked centres findAllCells turns into non-overlapping cells;
 * optimizeCellsToTracks then refits the tracked cells frame by frame. The gradient and
 * clusteredSpots fields are assigned only in setCurrent, and only filled when fitting is true, so
 * code that needs them recomputes them when they are null.
 */
package dorlaNor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Main window and controller; it owns the frame list, the current image state and the cell
 * registry shared by every handler and worker thread.
 */
public class Tracker extends JFrame {

	/**
	 * Orders frame files by plain string comparison of their names, so "10.png" sorts before
	 * "2.png" and frame order depends on zero-padded names.
	 */
	private class FComparator implements Comparator<File> {

		public int compare(File arg0, File arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}

	}

	/**
	 * Reference to the frame that the anonymous listener classes use where this would name the
	 * listener.
	 */
	Tracker self = this;
	BufferedImage current = null;
	BufferedImage sobelImage = null;
	/**
	 * Position of the displayed frame in pngs, kept in the range 0 to pngs.size() - 1 by
	 * setCurrent.
	 */
	int index = 0;
	/**
	 * Edge strengths of the current frame indexed [x][y]; null unless setCurrent ran with fitting
	 * enabled.
	 */
	int[][] gradient;
	/**
	 * Circle centres found by getClusteredHotspots, indexed [radius][x][y]; true marks a clustered
	 * centre for that radius.
	 */
	boolean[][][] clusteredSpots;
	int[][] current_averages;
	int[][][] img_averages;
	/**
	 * One past the highest frame index ever shown, so it only grows.
	 */
	int total_images_processed = 0;

	/**
	 * Set by the Escape key and polled once per frame by optimizeCellsToTracks, which clears it
	 * when it stops.
	 */
	boolean escape_flag = false;
	private int id = 0;

	boolean applyMinMax = false;
	boolean color_by_score = false;
	boolean sobel = false;
	boolean continuousStitch = false;
	boolean endStitch = false;

	private static int minTrackLength = 0;

	/**
	 * True while no key task runs; a key worker thread clears it and restores it when it finishes.
	 */
	boolean finished_task = true;
	boolean debug = true;
	File dir;
	ArrayList<File> pngs = new ArrayList<File>();
	Display disp;
	/**
	 * Cell that clicks edit; chosen by right-click, by the W key or by creating a cell.
	 */
	Cell pick;
	/**
	 * First daughter of a pending division, held until a second ctrl+shift click supplies
	 * daughter2.
	 */
	Cell daughter1 = null;
	Cell daughter2 = null;

	/**
	 * Modifier state recorded on key press and release; the mouse handler reads it to choose the
	 * click action.
	 */
	boolean ctrl_down = false;
	boolean shift_down = false;

	HashSet<Cell> cells = new HashSet<Cell>();
	/**
	 * Lookup from cell id to cell, kept in step with cells by addCell.
	 */
	HashMap<Integer, Cell> idmap = new HashMap<Integer, Cell>();

	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";

	/**
	 * Hands out sequential ids starting at 0; loadEverything raises the counter past the loaded
	 * ids so new cells do not reuse them.
	 */
	public int getNextId() {
		int result = id;
		id++;
		return result;
	}

	/**
	 * Replaces the frame list with the PNG files of d and resizes img_averages to one entry per
	 * frame.
	 */
	private void setDir(File d) {
		dir = d;
		pngs.clear();
		if (debug)
			System.err.println("Found " + d.list().length + " files in dir "
					+ d.getName());
		String[] strs = d.list();
		File[] files = d.listFiles();
		for (int i = 0; i < files.length; i++) {
			// The name list and the file list come from two separate listing calls and are matched
			// by position; only names ending in png or PNG are kept.
			if (strs[i].endsWith("png") || strs[i].endsWith("PNG")) {
				pngs.add(files[i]);
			}
		}

		// Sorting by name fixes frame order, which every index into pngs depends on.
		Collections.sort(pngs, new FComparator());
		img_averages = new int[pngs.size()][1][1];
	}

	/**
	 * Loads frame new_index, wrapping it into range, and with fitting true also builds the edge
	 * map and the circle hotspots used by detection and optimization.
	 */
	private void setCurrent(int new_index, boolean fitting) {
		// Java's remainder keeps the sign, so with 10 frames an index of -3 stays -3 here and
		// becomes 7 below, and 33 becomes 3.
		new_index = new_index % pngs.size();

		if (new_index < 0)
			new_index = pngs.size() + new_index;
		current = null;
		if (applyMinMax) {
			current = Static.adjustMinMax(getImage(new_index));
		} else {
			current = getImage(new_index);
		}
		// The edge map is built from the image returned by Static.getNegative, not from current
		// directly.
		sobelImage = Static.getNegative(current);
		if (fitting) {
			gradient = Static.getIntArray(sobelImage);
			// Hotspot search with radii up to 10, edge pixels above 38000, flood fill limit 45000,
			// and vote threshold 5 + 3.5·π·r.
			clusteredSpots = getClusteredHotspots(10, gradient, 38000, 45000,
					5d, 3.5);
		} else {
			gradient = null;
			clusteredSpots = null;
		}
		// The frame count is kept as a maximum, so stepping backwards never lowers it.
		total_images_processed = Math.max(total_images_processed,
				new_index + 1);
		index = new_index;

		this.setTitle("TrackerMax by Doe J., Example Laboratory (C) 2013. Current Frame = "
				+ index + "/" + pngs.size());
	}

	/**
	 * Refits every tracked cell on each frame from 1 to the last: it loads the frame with fitting,
	 * prepares each cell that has a waypoint there, then repeats shuffled iteration passes until
	 * no cell reports a change, and stores the result. Escape stops it at the start of the next
	 * frame.
	 */
	private void optimizeCellsToTracks() {
		HashMap<Cell, HashSet<Cell>> nearbys = new HashMap<Cell, HashSet<Cell>>();
		for (int t = 1; t < pngs.size(); t++) {
			if (escape_flag) {
				escape_flag = false;
				break;
			}

			// Fitting is required because prepareOptimization and iterate read gradient and
			// clusteredSpots, and this call also sets index to t.
			setCurrent(t, true);

			// optimize the current cell list against the current image
			// to see how well we can keep tracking these cells
			nearbys.clear();
			ArrayList<Cell> currentCells = new ArrayList<Cell>();
			for (Cell c : cells) {
				if (c.getWaypointPosition(t) != null)
				{
					// Inserting at a random position gives a random processing order; with an
					// empty list the position is 0.
					currentCells.add((int) (Math.random() * currentCells.size()),
							c);
				}

			}

			// establish the areas and stuff for this frame
			for (Iterator<Cell> it = currentCells.iterator(); it.hasNext();) {
				Cell c = it.next();
				// index equals t here because setCurrent just set it, so the waypoint passed is
				// the one for this frame.
				c.prepareOptimization(t, gradient, clusteredSpots,
						c.getWaypointPosition(index));
				// A cell whose preparation produced no points for t is dropped for this frame
				// only.
				if (c.getPoints(t) == null)
					it.remove(); // remove failed cells
				else {
					// Neighbours within 10 pixels of the cell's centre of mass at t are found once
					// per frame and reused across all passes.
					nearbys.put(c, getNearby(c, 10, t));
				}
			}

			// iterate until convergence
			boolean changing = true;
			// Convergence means a full pass in which no cell's iterate returned 1; the pass order
			// is reshuffled each time.
			while (changing) {
				changing = false;
				Collections.shuffle(currentCells);
				for (Cell c : currentCells) {
					// iterate cell positioning
					int result = c.iterate(gradient, nearbys.get(c), t,
							c.getWaypointPosition(t));
					if (result == 1)
						changing = true;
				}
				boolean drawing = false;
				if (drawing) {
					paint();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
			// store the converged results
			for (Cell c : currentCells) {
				// Results are stored with the current frame image, after all cells have settled.
				c.finalize(current, t, 1f);
			}

			info("Finished optimizing for frame = " + t);

		}

	}

	/**
	 * Detects cells on the current frame: for radii 9 down to 3 it scores each hotspot by the edge
	 * strengths on its ring, ranks the passing candidates by score, and then accepts them greedily
	 * while rejecting any that overlap an accepted cell.
	 */
	private ArrayList<Cell> findAllCells() {

		long time = System.nanoTime();
		ArrayList<Cell> list = new ArrayList<Cell>();

		// Occupancy grid sized to the image; each cell cleared to null means free and holds the
		// accepted cell that claimed it otherwise.
		Cell[][] map = new Cell[current.getWidth()][current.getHeight()];

		int maximum_radius = 10;
		ArrayList<CircleCandidate> candidates = new ArrayList<CircleCandidate>();

		// Hotspots are computed on demand when the current frame was loaded without fitting.
		if (clusteredSpots == null) {
			setCurrent(index, true);
		}

		// Radii 10 and above are not tried, and 3 is the smallest radius considered.
		for (int r = maximum_radius - 1; r >= 3; r--) {
			int hotspots = 0;
			int success = 0;
			// get the set of pixels
			LinkedList<ShortPoint> circlePoints = new LinkedList<ShortPoint>();
			// prepare circle points
			for (int i = -r; i <= r; i++)
				for (int j = -r; j <= r; j++) {
					// Ring offsets are those whose rounded distance from the centre equals r,
					// giving a one-pixel-wide circle.
					int cradius = (int) Math.round(Math.sqrt(i * i + j * j));
					if (cradius == r)
						circlePoints.add(new ShortPoint(i, j));
				}

			for (int i = 0; i < clusteredSpots[r].length; i++)
				for (int j = 0; j < clusteredSpots[r][i].length; j++)
					if (clusteredSpots[r][i][j]) {
						hotspots++;

						// sort the gradients we are encountering in increasing
						// order
						ArrayList<Integer> gradients = new ArrayList<Integer>();
						for (ShortPoint sp : circlePoints) {
							try {
								// Ring points that fall off the image throw and are skipped by the
								// empty catch, so edge hotspots use fewer samples.
								int edgeness = gradient[sp.x + i][sp.y + j];
								int ind;
								// Insertion sort keeps the ring strengths in ascending order;
								// equal values go after the existing ones.
								for (ind = 0; ind < gradients.size()
										&& gradients.get(ind) <= edgeness; ind++)
									;
								gradients.add(ind, edgeness);
							} catch (Exception e) {

							}
						}

						// if max gradient over 45000 and potential is high
						// combined with the circular gradient then we make a
						// semi-decent fit to an amoeba
						double score = r * gradients.get(gradients.size() / 3);
						// The value one third up the sorted ring must exceed 25000 and the
						// strongest must exceed 45000. With 20 samples that is index 6, and a
						// value of 30000 at r = 5 gives score 150000, so larger radii score higher
						// at equal strength.
						if (gradients.get(gradients.size() / 3) > 25000
								&& gradients.get(gradients.size() - 1) > 45000) {
							// insert candidate, highest score first
							int ind;
							// Inserts before the first candidate with a strictly lower score,
							// keeping the list in descending score order with ties in arrival
							// order.
							for (ind = 0; ind < candidates.size()
									&& !(candidates.get(ind).score < score); ind++)
								;
							candidates.add(ind, new CircleCandidate(i, j, r,
									score));
							System.err.println("r=" + r
									+ " passed with score " + score
									+ " gradients/3="
									+ gradients.get(gradients.size() / 3)
									+ " max gradient: "
									+ gradients.get(gradients.size() - 1));
						} else
							System.err.println("r=" + r
									+ " FAILED with score " + score
									+ " gradients/3="
									+ gradients.get(gradients.size() / 3)
									+ " max gradient: "
									+ gradients.get(gradients.size() - 1));
					}
			if (debug)
				System.err.println("Finished  r=" + r + " there were "
						+ hotspots + " hotspots and " + success
						+ " candidates");
		}

		// add from highest priority down making sure to not trample overlapping
		// cells
		for (int i = 0; i < candidates.size(); i++) {
			// The Cell constructor fits an outline around the candidate centre using the same edge
			// map and hotspots.
			Cell newSpot = new Cell(this, gradient, clusteredSpots, index,
					this.getNextId(), candidates.get(i).x, candidates.get(i).y,
					candidates.get(i).r);
			int overlap = 0;
			// Each outline point is clamped into the image before lookup, so points off the edge
			// test the nearest border pixel.
			for (DoublePoint dp : newSpot.points.get(index)) {
				if (map[(int) Math.min(map.length - 1,
						Math.max(0.0, dp.x))][(int) Math.min(
						Math.max(0.0, dp.y), map[0].length - 1)] != null)
					overlap++;
			}

			// The centre is also tested, which catches a cell placed entirely inside an already
			// accepted one.
			if (map[(int) Math.min(map.length - 1,
					Math.max(0.0, newSpot.getCenter(index).x))][(int) Math.min(
					Math.max(0.0, newSpot.getCenter(index).y),
					map[0].length - 1)] != null)
				overlap++;

			// Only candidates with no overlapping point are kept; since candidates run in
			// descending score, the stronger of two overlapping candidates wins.
			if (overlap == 0) {
				int r = candidates.get(i).r;
				// Claims a (2r+1) by (2r+1) square around the centre of mass, clamped to the
				// image, so later candidates inside it count as overlapping.
				for (int x = -r; x <= r; x++)
					for (int y = -r; y <= r; y++) {
						map[(int) Math.min(map.length - 1, Math.max(0.0, newSpot.getCOM(index).x
								+ x))][(int) Math.min(
								Math.max(0.0, newSpot.getCOM(index).y + y),
								map[0].length - 1)] = newSpot;
					}
				list.add(newSpot);
			}
		}
		if (debug)
			System.err.println("Finding all spots took "
					+ (System.nanoTime() - time) / 1000000l + " miliseconds");
		return list;
	}

	public Tracker() {
		// load all the images

		initialize();
	}

	/**
	 * Registers a cell in both the set and the id map; a cell with an existing id replaces that
	 * id's map entry.
	 */
	public void addCell(Cell c) {
		cells.add(c);
		idmap.put(c.id, c);
	}

	public Cell getCellById(int cellid) {
		return idmap.get(cellid);
	}

	/**
	 * Reads frame index (wrapped modulo the frame count) as grayscale, or returns null when no
	 * folder is set or reading fails.
	 */
	private BufferedImage getImage(int index) {
		if (dir != null)
			try {

				return Static.getGrayscale(ImageIO.read(pngs.get(index
						% pngs.size())));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		else
			return null;
	}

	/**
	 * Writes every frame with the cells drawn on it to a chosen folder, moving the current frame
	 * through each index so drawing uses that frame.
	 */
	private void saveImages() {
		File dir = Dialogs.getSaveDir("Save images to dir");
		for (int i = 0; i < pngs.size(); i++) {
			// Setting the current frame updates index, which paintOnGraphics receives as the frame
			// to draw cells for.
			setCurrent(i, false);
			BufferedImage img = getImage(i);
			BufferedImage ioimg = new BufferedImage(img.getWidth(),
					img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Static.paintOnGraphics((Graphics2D) ioimg.getGraphics(), img, false,
					true, true, true, false, null, 1, 0, 0, cells, index, pick);
			try {
				// The file name is the source name, "_processed_" and the index padded with spaces
				// to width 4, e.g. frame 7 gives "   7.png".
				ImageIO.write(
						ioimg,
						"PNG",
						new File(dir.getAbsolutePath() + File.separator
								+ pngs.get(i).getName() + "_processed_"
								+ String.format("%4d.png", i)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		info("Saved all images!");
	}

	/**
	 * Adds a status message and repaints immediately so progress shows during long loops.
	 */
	private void info(String string) {
		disp.addMessage(string);
		paint();
	}

	/**
	 * Asks for an image folder until one with at least one PNG is chosen, shows frame 0, then
	 * creates the display, attaches the input handlers and lays out the window.
	 */
	private void initialize() {
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText("Load");
		fc.setCurrentDirectory(new File("."));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);

		// load the image
		boolean loading = true;

		// Cancelling the chooser does not exit; the dialog opens again.
		while (loading) {
			// choose the image directory
			int val = fc.showOpenDialog(this);
			if (val == JFileChooser.APPROVE_OPTION
					&& fc.getSelectedFile().isDirectory()) {
				// try to extract the image
				setDir(fc.getSelectedFile());
				// A folder without PNG files is rejected so later code can rely on pngs being
				// non-empty.
				if (pngs.isEmpty())
					continue;
				setCurrent(0, false);
				loading = false;
			}
		}

		// initialize all the static stuff we may need
		if (disp == null)
			disp = new Display(this);
		disp.addMessage("Welcome to TrackerMax 2013! Get ready to track some cells!");

		// All keyboard handling lives on the display panel, which takes focus at the end of
		// initialize.
		disp.addKeyListener(new KeyListener() {
			// Recording modifiers on press lets mouse clicks see ctrl and shift while they are
			// held.
			public void keyPressed(KeyEvent event) {
				ctrl_down = event.isControlDown();
				shift_down = event.isShiftDown();
			}

			// While a task is running (finished_task false), only Esc, I, T and G get through. These
			// only set a flag or toggle a display option. Each accepted key runs on its own thread,
			// which keeps long jobs off the event thread.
			public void keyReleased(final KeyEvent event) {
				if (event.getKeyCode() != KeyEvent.VK_ESCAPE && event.getKeyCode() != KeyEvent.VK_I
						&& event.getKeyCode() != KeyEvent.VK_T
						&& event.getKeyCode() != KeyEvent.VK_G && !finished_task)
					return;
				// Only the thread that found no task running restores finished_task, so an Escape
				// or view toggle sent during a long job does not mark that job as finished.
				final boolean owner = finished_task;
				finished_task = false;

				Thread t = new Thread() {
					public void run() {
						try {
						ctrl_down = event.isControlDown();
						shift_down = event.isShiftDown();
						if (event.getKeyCode() == KeyEvent.VK_D) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							// D, E and PageUp step forward 1, 5 and 25 frames; A, Q and PageDown
							// step back by the same amounts, wrapping at either end.
							setCurrent(index + 1, false);
							if (pick != null) {
							}
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_E) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							setCurrent(index + 5, false);
							if (pick != null) {
							}
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_PAGE_UP) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							setCurrent(index + 25, false);
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_A) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							setCurrent(index - 1, false);
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_Q) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							setCurrent(index - 5, false);
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							setCurrent(index - 25, false);
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_F3) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							sobel = !sobel;
							System.err.println("Sobel is now " + sobel);
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_I) {
							disp.toggleImage();
							paint();
						}

						if (event.getKeyCode() == KeyEvent.VK_T) {
							disp.showAllTraces = !disp.showAllTraces;
							paint();
						}
						if (event.getKeyCode() == KeyEvent.VK_G) {
							disp.showTags = !disp.showTags;
							paint();
						}

						if (event.getKeyCode() == KeyEvent.VK_O) {
							disp.goodOnly = !disp.goodOnly;
							paint();
						}

						if (event.getKeyCode() == KeyEvent.VK_SPACE) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							setCurrent(0, false);
							info("Back to frame 0");
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_END) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							setCurrent(pngs.size() - 1, false);
							info("To the end");
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
							escape_flag = true;
							info("Escape flag is set!");
						}

						if (event.getKeyCode() == KeyEvent.VK_F9) {
							saveImages();
						}

						if (event.getKeyCode() == KeyEvent.VK_F1) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							loadEverything(Dialogs.getOpenFile("dat",
									"load all cells from file"));
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_W) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							// Picks the unfinished cell (no division, not gone) whose last
							// waypoint ends earliest. Cells without waypoints compete on
							// lastFrame(index). If no cell qualifies, the frame stays as it is.
							Cell best = null;
							// Start value above any expected frame number, so the first qualifying
							// cell becomes best.
							int earliest_waypoint = 999999;
							for (Cell c : cells) {
								if (c.waypoints.size() > 0) {
									if (c.waypoints
											.get(c.waypoints.size() - 1).end < earliest_waypoint
											&& c.Tdiv == -1 && c.Tgone == -1) {
										best = c;
										earliest_waypoint = c.waypoints.get(c.waypoints.size() - 1).end;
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
							if (best != null) {
								setCurrent(earliest_waypoint, false);
								info("The earliest cell path is at frame:"
										+ earliest_waypoint
										+ " now editing cell: " + best.id);
							}
							paint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_F) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							// F discards all cells and redetects them on the current frame only.
							cells.clear();
							idmap.clear();
							for (Cell c : findAllCells())
								addCell(c);
							paint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_F2) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));

							// F2 toggles min-max adjustment and reloads the frame so the change
							// shows at once.
							applyMinMax = !applyMinMax;
							info("Gamma correction is " + applyMinMax);
							setCurrent(index, false);
							disp.repaint();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
						if (event.getKeyCode() == KeyEvent.VK_F4) {
							color_by_score = !color_by_score;
							info("Set color by score to: " + color_by_score);
						}

						if (event.getKeyCode() == KeyEvent.VK_F5) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							saveEverything(Dialogs.getSaveFile("dat",
									"Save all cells to file"));
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_F6) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							saveToCSV(Dialogs.getSaveFile("csv",
									"Save all cell stats to file")
									.getAbsolutePath());
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						if (event.getKeyCode() == KeyEvent.VK_F7) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						// Shift+R runs the full frame-by-frame optimization on this worker thread;
						// Escape can stop it between frames.
						if (event.getKeyCode() == KeyEvent.VK_R && shift_down) {
							setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							optimizeCellsToTracks();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						} finally {
							// Runs even when a task throws, so a failed task does not leave input
							// blocked.
							if (owner)
								finished_task = true;
						}

					}
				};
				t.start();
			}

			public void keyTyped(KeyEvent event) {

			}

		});

		disp.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent event) {
			}

			public void mouseEntered(MouseEvent event) {
			}

			public void mouseExited(MouseEvent event) {
			}

			// Left-click edits the picked cell according to the modifiers; right-click selects or
			// creates cells.
			public void mousePressed(MouseEvent event) {
				// Screen coordinates are divided by the zoom to get image pixels, e.g. x = 300 at
				// zoom 1.5 maps to 200.
				int clickx = (int) Math
						.round(event.getX() / disp.zoom);
				int clicky = (int) Math
						.round(event.getY() / disp.zoom);

				if (event.getButton() == MouseEvent.BUTTON1) {
					// clicking moves selected amoeba to new locale
					if (pick != null) {
						// Plain click sets a waypoint at this frame, shift removes it, and
						// ctrl+shift places daughters for a division.
						if (!ctrl_down && !shift_down) {
							pick.addWaypoint(index, clickx, clicky);
							paint();
						} else if (shift_down && !ctrl_down) {
							pick.removeWaypoint(index);
							paint();
						} else if (ctrl_down && shift_down) {
							// add new labels
							if (daughter1 == null)
								daughter1 = new Cell(index, getNextId(),
										clickx, clicky, pick);
							else {
								// The second ctrl+shift click completes the division: both
								// daughters are registered, the pending slots are cleared and the
								// parent's division frame is set to the current frame.
								daughter2 = new Cell(index, getNextId(),
										clickx, clicky, pick);
								addCell(daughter1);
								addCell(daughter2);
								daughter2 = null;
								daughter1 = null;
								pick.Tdiv = index;
								paint();
							}

						}
					}
				} else if (event.getButton() == MouseEvent.BUTTON3) {

					// make new cell from this place
					if (event.getClickCount() == 1) {
						// if right clicked on an amoeba center select that
						// amoeba
						pick = null;
						// The first cell, in set order, whose simple inside test passes becomes
						// the pick; none leaves pick null.
						for (Cell c : cells) {
							if (c.insideSimple(clickx, clicky, index)) {
								pick = c;
								break;
							}
						}

						if (pick != null)
							info("Amoeba: "
									+ pick.id
									+ " X:"
									+ pick.getCOM(index).x
									+ " Y:"
									+ pick.getCOM(index).y
									+ " A:"
									+ pick.getArea(index));

						if (pick != null)
							setTitle("Placing cell "
									+ pick.id
									+ " x: "
									+ pick.getCOM(index).x
									+ " y: "
									+ pick.getCOM(index).y
									+ " area: "
									+ pick.getArea(index)
									);
						paint();
					} else if (event.getClickCount() == 2 && finished_task) {
						if (debug)
							System.err.println("Adding new cell");
						// Creating a cell needs the edge map, so it is computed when the frame was
						// loaded without fitting.
						if (gradient == null)
							setCurrent(index, true);

						Cell newcell = new Cell(self, gradient,
								clusteredSpots, index, getNextId(),
								(short) clickx, (short) clicky);
						Tracker.this.addCell(newcell);
						pick = newcell;

						// Stores the new cell's fit for the current frame right away.
						pick.finalize(current, index, 1f);

						setTitle("Created new cell for tracking: " + pick.id);
						disp.updateUI();

					}
				}
			}

			public void mouseReleased(MouseEvent event) {
			}
		});

		disp.addMouseWheelListener(new MouseWheelListener() {

			public void mouseWheelMoved(MouseWheelEvent e) {
				try {
					// Wheel rotation away from the user zooms in by 1.5 and toward the user zooms
					// out, e.g. 1.0 becomes 1.5 then 2.25.
					if (e.getWheelRotation() > 0) {
						disp.zoom *= 1.5;
					} else {
						disp.zoom /= 1.5;
					}
					// Zoom is kept between 0.05 and 20.
					disp.zoom = Math.max(0.05,
							Math.min(20, disp.zoom));

					// The panel's preferred size follows the scaled image, and the window keeps
					// its own size while pack lays out again.
					disp.setPreferredSize(new Dimension((int) (current.getWidth()
							* disp.zoom),
							(int) (current.getHeight() * disp.zoom)));
					self.setPreferredSize(new Dimension(self.getWidth(), self
							.getHeight()));
					self.pack();
					paint();
				} catch (Exception e1) {
				}
			}
		});

		// initialyze panel and add it into the window
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// The panel starts at the image's natural size before the window is sized to 800 by 600.
		disp.setPreferredSize(new Dimension(current.getWidth(), current
				.getHeight()));
		cp.add(disp, BorderLayout.CENTER);
		cp.invalidate();
		pack();
		disp.requestFocus();
		setSize(800, 600);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(true);
		setTitle("TrackerMax by Jane Doe 2013. Example Laboratory");
		setVisible(true);
	}

	/**
	 * Returns the cells present at time whose centre of mass lies within distance pixels of
	 * cell's; with distance 10 the squared limit is 100. The cell itself is included when it
	 * exists at time, since its distance is zero.
	 */
	private HashSet<Cell> getNearby(Cell cell, int distance, int time) {
		HashSet<Cell> nearby = new HashSet<Cell>();
		for (Cell c : cells) {
			if (c.exists(time)
					&& c.getCOM(time).squaredDistance(cell.getCOM(time)) <= distance * distance)
				nearby.add(c);
		}
		return nearby;
	}

	/**
	 * Repaints synchronously instead of queueing a repaint.
	 */
	private void paint() {
		disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
	}

	/**
	 * Writes each cell whose life span up to the last frame exceeds 20 through Cell.saveSelf;
	 * shorter tracks are not saved.
	 */
	private void saveEverything(File saveFile) {
		try {
			PrintWriter pw = new PrintWriter(saveFile);
			for (Cell c : cells) {
				if (c.lifeSpan(pngs.size() - 1) > 20)
					c.saveSelf(pw);
			}
			pw.close();
			if (debug)
				System.err.println("Saved everything");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces all cells with those read from openFile, one Cell constructor call per remaining
	 * line.
	 */
	private void loadEverything(File openFile) {
		Scanner s = null;
		try {
			s = new Scanner(openFile);
			cells.clear();
			idmap.clear();
			while (s.hasNextLine()) {
				// The Cell constructor reads its own data from the scanner.
				Cell c = new Cell(self, s);
				addCell(c);
				// Moves the id counter past every loaded id so getNextId does not hand out a
				// duplicate.
				id = Math.max(id, c.id + 1);

				// Progress is reported each time the count reaches a multiple of 10.
				if (cells.size() % 10 == 0) {
					info("Loaded " + cells.size() + " cells.");
				}
			}
			disp.updateUI();
		} catch (Exception e) {

		} finally {
			if (s != null)
				s.close();
		}
	}

	/**
	 * Circle voting over the edge map: every edge pixel votes for centres on rings of each radius
	 * from 1 to maximum_radius, then for each radius the peaks above a radius-dependent threshold
	 * are flood-filled, reduced to their rounded centroid and marked in the returned
	 * [radius][x][y] array.
	 */
	public static final boolean[][][] getClusteredHotspots(
			int maximum_radius, int[][] gradient, int edge_threshold,
			int accumulator_threshold, double min_vote, double vote_per_r) {
		// initialize things
		int[][][] accumulator = new int[maximum_radius + 1][gradient.length][gradient[0].length];

		// 1. Create a list of all the edge pixels from the image
		LinkedList<ShortPoint> edgePixels = new LinkedList<ShortPoint>();

		// Edge pixels are those strictly above edge_threshold.
		for (int i = 0; i < gradient.length; i++)
			for (int j = 0; j < gradient[i].length; j++)
				if (gradient[i][j] > edge_threshold) {
					edgePixels.add(new ShortPoint(i, j));
				}

		System.err.println("There were " + edgePixels.size()
				+ " edge pixels found");

		// generate the points that need to be superimposed for a particular
		// radius
		ArrayList<LinkedList<ShortPoint>> circlePoints = new ArrayList<LinkedList<ShortPoint>>();
		// List r - 1 holds the ring offsets whose rounded distance is r; distance 0 is excluded.
		for (int rr = 0; rr < maximum_radius; rr++)
			// for each of the radius points we test
			circlePoints.add(new LinkedList<ShortPoint>());

		// Ring offsets cover the square from -maximum_radius to maximum_radius on both axes.
		for (int i = -maximum_radius; i <= maximum_radius; i++)
			for (int j = -maximum_radius; j <= maximum_radius; j++) {
				int r = (int) Math.round(Math.sqrt(i * i + j * j));
				if (r <= maximum_radius && r > 0)
					circlePoints.get(r - 1).add(new ShortPoint(i, j));
			}

		// 2. Create accumulator matrix for all the radii
		for (int r = 1; r <= maximum_radius; r++) {
			LinkedList<ShortPoint> points = circlePoints.get(r - 1);
			// go through all the points in the edge data
			for (ShortPoint point : edgePixels) {
				// superimpose all possible radius circles at the found position
				// ( the point must be the center of the cell)
				for (ShortPoint sp : points) {
					// Each vote adds 3 at the centre and 1 at each of its four neighbours, which
					// spreads peaks slightly; votes that land off the image are dropped by the
					// catch.
					try {
						accumulator[r][point.x + sp.x][point.y + sp.y] += 3;
					} catch (Exception e) {
					}

					try {
						accumulator[r][point.x + sp.x + 1][point.y + sp.y]++;
					} catch (Exception e) {
					}

					try {
						accumulator[r][point.x + sp.x - 1][point.y + sp.y]++;
					} catch (Exception e) {
					}

					try {
						accumulator[r][point.x + sp.x][point.y + sp.y + 1]++;
					} catch (Exception e) {
					}

					try {
						accumulator[r][point.x + sp.x][point.y + sp.y - 1]++;
					} catch (Exception e) {
					}

				}
			}
			System.err.println("Done with radius: " + r + " with a total of "
					+ edgePixels.size());
		}

		// 3. Choose the cluster locations
		boolean[][][] clustered = new boolean[maximum_radius + 1][gradient.length][gradient[0].length];

		// Scanned radii run from maximum_radius - 1 down to 1, which covers the 3 to 9 range
		// findAllCells reads when the maximum is 10.
		for (int r = maximum_radius - 1; r >= 1; r--) {
			int hotspots = 0;
			// Threshold grows with ring length: with min_vote 5 and vote_per_r 3.5 at r = 4 it is
			// 5 + 43.98, cast to 48.
			int threshold = (int) (min_vote + vote_per_r * Math.PI * r);
			// go through the entire accumulator and look for hotspots
			for (int i = 0; i < accumulator[r].length; i++) {
				for (int j = 0; j < accumulator[r][i].length; j++) {
					// Accumulator values are compared strictly above the threshold.
					if (accumulator[r][i][j] > threshold) {
						// take the center of the flood-filled area about the point
						// 1. flood fill from point
						LinkedList<ShortPoint> hotspot = Static
								.floodFillThreshold(accumulator[r], gradient,
										i, j, threshold,
										accumulator_threshold);

						// 2. find where the center of mass is
						double centerx = 0, centery = 0;
						// Zeroing the filled area stops the scan from starting another cluster
						// inside it.
						for (ShortPoint sp : hotspot) {
							centerx += sp.x;
							centery += sp.y;

							// zero out the floodfilled area
							accumulator[r][sp.x][sp.y] = 0;
						}
						// Centroid is rounded, e.g. points (4,5), (5,5), (5,6) average to (4.67,
						// 5.33) and mark (5,5).
						int x = (int) Math.round(centerx / hotspot.size());
						int y = (int) Math.round(centery / hotspot.size());
						// Single-pixel peaks are not marked.
						if (hotspot.size() > 1) {
							clustered[r][x][y] = true;
							hotspots++;
						}
					}
				}
			}

			System.err.println("r=" + r + "Found " + hotspots + " hotspots");

		}

		// 4. Return the clustered hotspots
		return clustered;
	}

	/**
	 * Formats the current local time with DATE_FORMAT_NOW, whose time part uses hyphens instead of
	 * colons.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

	/**
	 * Writes one CSV row per frame with six groups of columns, score, area, mass, compactness, x
	 * and y, each holding one column per cell.
	 */
	private void saveToCSV(String filename) {

		if (debug)
			System.err.println("Saving cell properties to csv file.");

		try {
			int maximum_frame = pngs.size();
			PrintWriter pw = new PrintWriter(filename);

			String header = "Frame#";

			// Column numbers are 1-based positions in the set's iteration order, not cell ids.
			for (int i = 0; i < cells.size(); i++) {
				header += ",Score " + (i + 1);
			}

			for (int i = 0; i < cells.size(); i++) {
				header += ",Area " + (i + 1);
			}

			for (int i = 0; i < cells.size(); i++) {
				header += ",Mass " + (i + 1);
			}

			for (int i = 0; i < cells.size(); i++) {
				header += ",Compactness " + (i + 1);
			}

			for (int i = 0; i < cells.size(); i++) {
				header += ",X Cell " + (i + 1);
			}

			for (int i = 0; i < cells.size(); i++) {
				header += ",Y Cell " + (i + 1);
			}

			pw.println(header);

			for (int t = 0; t < maximum_frame; t++) {
				if (debug)
					System.err.println(t + "/" + maximum_frame);

				// Rows of data follow the same set iteration order as the header; cells with no
				// value for a frame keep 0.
				double[][] data = new double[cells.size()][6]; // score, area,
																// mass,
																// compactness,
																// x and y
				int count = 0;
				StringBuilder sb = new StringBuilder(t + 1);
				// The cell set is not changed while writing, so each row iterates cells in the
				// same order.
				for (Cell c : cells) {

					if (c.getStats(t) != null) {
						data[count][0] = c.getStats(t).fate_score;

						data[count][1] = c.getStats(t).area;
						data[count][2] = c.getStats(t).mass;
						data[count][3] = c.getStats(t).compactness;

						data[count][4] = c.getStats(t).x;
						data[count][5] = c.getStats(t).y;

					} else if (c.lastFrame(maximum_frame) < t) {
						// When a cell has no stats at t and its last frame before the end lies
						// before t, the stats from frame lastFrame(t) are repeated; any failure
						// leaves zeros.
						int tt = c.lastFrame(t);
						try {
							data[count][0] = c.getStats(tt).fate_score;

							data[count][1] = c.getStats(tt).area;
							data[count][2] = c.getStats(tt).mass;
							data[count][3] = c.getStats(tt).compactness;

							data[count][4] = c.getStats(tt).x;
							data[count][5] = c.getStats(tt).y;
						} catch (Exception e) {

						}
					}
					count++;

				}
				// Each row starts with the 0-based frame number.
				sb.append(t);
				
				for (int i = 0; i < cells.size(); i++) {
					sb.append(",");
					sb.append(data[i][0]);
				}

				for (int i = 0; i < cells.size(); i++) {
					sb.append(",");
					sb.append(data[i][1]);
				}

				for (int i = 0; i < cells.size(); i++) {
					sb.append(",");
					sb.append(data[i][2]);
				}

				for (int i = 0; i < cells.size(); i++) {
					sb.append(",");
					sb.append(data[i][3]);
				}

				for (int i = 0; i < cells.size(); i++) {
					sb.append(",");
					sb.append(data[i][4]);
				}

				for (int i = 0; i < cells.size(); i++) {
					sb.append(",");
					sb.append(data[i][5]);
				}

				pw.println(sb.toString());

				// Progress is reported on frames 0, 10, 20 and so on.
				if (t % 10 == 0) {
					info("Saved frame " + t + " to " + filename);
				}
			}

			if (debug)
				System.err.println("Saved everything " + cells.size()
						+ " cells and " + maximum_frame + " frames");

			pw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		new Tracker();
	}

}
