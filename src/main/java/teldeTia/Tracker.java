/*
 * Loads a directory of PNG frames into a Swing window where the user seeds, picks, edits and
 * divides tracked cells with the mouse and keys. It optimizes the cells frame by frame toward
 * their waypoint tracks on worker threads, and writes the results as dat, per-generation CSV,
 * population-statistics CSV and annotated image files. The frame state (current, sobelImage and
 * the static gradient) is set only through setCurrent, and most work depends on it: the region
 * grid, hotspot seeding and the worker threads all read what setCurrent left behind. Key actions
 * run on fresh threads gated by the finished_task busy flag, and cells live in both the cells set
 * and idmap, which addCell fills together.
 */
package teldeTia;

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
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The constructor blocks in a directory dialog before building the window. All tracking state is
 * held in instance fields except gradient, which is static and read by the Preparer and Iterator
 * threads.
 */
public class Tracker extends JFrame {
	/**
	 * Compare files by name
	 * 
	 */
	private class FComparator implements Comparator<File> {
		
		/**
		 * String.compareTo orders by character codes, so "f10.png" sorts before "f2.png". Frame
		 * order is numeric only when the file names are zero-padded.
		 */
		@Override
		public int compare(File arg0, File arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}

	}

	// This instance of the tracker
	Tracker self = this;
	// Current image of all png files
	BufferedImage current = null;
	// Sobel transformation of the current image
	BufferedImage sobelImage = null;
	// Current index
	int index = 0;
	// Current sobel gradient
	static int[][] gradient;
	//Various constants regarding amoeba hotspot selection
	static final int hotspotRadius = 10;
	/**
	 * Largest circle radius in circlePoints, which also sets the depth of the hotspot
	 * accumulators.
	 */
	static final int maximum_radius = 10;
	/**
	 * Zoom factor per mouse-wheel notch, applied as a multiply or a divide.
	 */
	static final double growthRatio = 1.5;
	
	// List of circle points for radii of 1 to 10
	ArrayList<LinkedList<ShortPoint>> circlePoints = new ArrayList<LinkedList<ShortPoint>>();
	// Current averages
	int[][] current_averages;
	// Image sum averages
	int[][][] img_averages;
	// Total images that have been processed
	int total_images_processed = 0;
	// Boolean used to quit out of tasks
	boolean escape_flag = false;
	// ID for next new Cell
	private int id = 0;
	// Flag to apply gamma correction
	boolean applyMinMax = false;
	// Flag to color by score
	boolean color_by_score = false;
	// Flag to show progress of amoeba boids physics
	boolean animateBlobs = false;
	// Flag to show sobel version of image
	boolean sobel = false;
	// Flag to keep stitching along continuously to advance cells along
	boolean continuousStitch = false;
	// Flag to stitch end-to-end
	boolean endStitch = false;
	// Minimum track length
	private static int minTrackLength = 0;
	// Boolean to indicate that the program is not currently running a significant task
	boolean finished_task = true;
	// Flag to show debugging output to console
	boolean debug = false;
	// Flag to show timing output to console
	boolean timing = false;
	// Current directory with png files
	File dir;
	// List of png files in chosen directory
	ArrayList<File> pngs = new ArrayList<File>();
	// Current display of tracking window
	Display disp;
	// Cell properties display
	CellDisplay cdisp;
	// Current picked Cell for editing
	Cell pick;
	// Daughter cells (used for division)
	Cell daughter1 = null;
	/**
	 * A division takes two ctrl+shift left-clicks. The first stores daughter1, and the second
	 * builds daughter2 and registers both.
	 */
	Cell daughter2 = null;
	// Key flags
	boolean ctrl_down = false;
	/**
	 * Set on key press and cleared in the finally block of each key-release thread, so a modifier
	 * counts for one action only.
	 */
	boolean shift_down = false;
	// Panning coordinates
	int cx = -1;
	/**
	 * Pan anchor in image coordinates. A value of -1 means no pan is in progress: a ctrl+right
	 * press sets it and mouse release clears it.
	 */
	int cy = -1;
	// All cells being tracked
	HashSet<Cell> cells = new HashSet<Cell>();
	/**
	 * addCell fills this map and the cells set together, so getCellById finds every added cell.
	 */
	HashMap<Integer, Cell> idmap = new HashMap<Integer, Cell>();
	/**
	 * Side length, in pixels, of one square of the regions grid.
	 */
	private final int region_size = 15;
	/**
	 * Set to null on every frame change, because it buckets cells by their centers at index.
	 * getNearby rebuilds it on demand.
	 */
	CellRegion[][] regions;
	/**
	 * Returns a new ID for a Cell
	 * @return id
	 */
	public int getNextId() {
		// Post-increment: the first call returns 0, the next 1, and so on.
		int result = id;
		id++;
		return result;
	}
	/**
	 * Sets the reference directory for this Tracker
	 * @param d
	 */
	private void setDir(File d) {
		// Load in the directory
		dir = d;
		// Clear existing data
		pngs.clear();
		if(debug) System.err.println("Found " + d.list().length + " files in dir " + d.getName());
		// The filter below reads the name from strs and adds the File at the same position in
		// files.
		String[] strs = d.list();
		File[] files = d.listFiles();
		// Add all png files to the pngs list
		for(int i=0; i < files.length; i++)
			if(strs[i].endsWith("png") || strs[i].endsWith("PNG")) {
				pngs.add(files[i]); 
			}
		// Sort by file name
		Collections.sort(pngs, new FComparator());
		// allocate space for averages
		img_averages = new int[pngs.size()][1][1];
	}
	/**
	 * Sets the current index to new_index, used to wrap index correctly
	 * @param new_index
	 */
	private void setCurrent(int new_index)
	{
		// Java % keeps the sign of the dividend, so negatives are folded back. With 50 files, -3
		// gives -3 % 50 = -3, then 47, and 53 gives 3. pngs must not be empty or the % throws, and
		// initialize sets the first frame only after checking this.
		new_index = new_index % pngs.size();
		if(new_index < 0) new_index = pngs.size()+new_index;
		
		current = null;
		// Adjust gamma correction if necessary
		if(applyMinMax == true) {
			// With gamma correction on, the Sobel image and gradient below are computed from the
			// adjusted image, not the raw one.
			current = Static.adjustMinMax(getImage(new_index));
		} else {
			current = getImage(new_index);
		}
		// The order matters: the Sobel image comes from current and gradient from the Sobel image.
		// The regions are dropped because their buckets were built for the previous index.
		sobelImage = Static.getSobelTransformed(current);
		regions = null;
		gradient = Static.getIntArray(sobelImage);
		// Update the processed count and the current index
		total_images_processed = Math.max(total_images_processed, new_index+1);
		index = new_index;
		self.setTitle("TrackerMax by Doe J., Example Laboratory (C) 2013. Current Frame = " + index + "/" + pngs.size());
	}
	/**
	 * Populates the regions of this tracker for faster indexing of nearby cells
	 */
	private void populateCellRegions() {
		// The grid uses 15-pixel squares, rounded up. A 100-pixel-wide image has 7 columns,
		// covering x 0..104.
		regions = new CellRegion[(current.getWidth()+region_size-1)/region_size][(current.getHeight()+region_size-1)/region_size];
		// Each existing cell is bucketed by integer-dividing its center at index by 15. A center
		// of (37.9, 14.2) goes to column 2, row 0. Centers outside the grid throw and are skipped
		// by the empty catch.
		for(Cell c : cells) {
			if(c.exists(index)) {
				DoublePoint center = c.getCenter(index);
				int x = (int) (center.x/region_size);
				int y = (int) (center.y/region_size);
				try{
					if(regions[x][y] == null) {
						regions[x][y] = new CellRegion();
					}
					regions[x][y].addCell(c);
				}catch(Exception e) {}
			}
		}
	}
	/**
	 * Optimizes all cells to their waypoint tracks using amoeba algorithm in a multithreaded fashion
	 */
	private void optimizeCellsToTracks() {
		// Maps each cell to the candidates it may collide with. It is refilled every frame and
		// only read by the Iterator threads.
		HashMap<Cell, HashSet<Cell>> nearbys = new HashMap<Cell, HashSet<Cell>>();
		double avgTime = 0;
		int framesDone = 0;
		long timer = 0;
		// This count is passed to splitList as the number of groups, and one Preparer and one
		// Iterator are started per group.
		int cores = Runtime.getRuntime().availableProcessors()-1; // 1 core left to the system
		// Runs from the current frame, or frame 1 when at frame 0, to the last frame. Frame 0 is
		// therefore never optimized here.
		for(int t=Math.max(index, 1); t<pngs.size(); t++) {
			if(escape_flag) {
				escape_flag = false;
				break;
			}
			long time = System.currentTimeMillis();
			timer = time;
			// This must precede the threads: it loads the frame and replaces the static gradient
			// that the Preparers and Iterators read, and it sets index to t.
			setCurrent(t);
			nearbys.clear();
			ArrayList<Cell> currentCells = new ArrayList<Cell>();
			for(Cell c : cells) {
				if(c.getWaypointPosition(t) != null) {
					// Each cell is inserted at a random position, so the groups made by splitList
					// get a mixed order each frame.
					currentCells.add((int)(Math.random()*currentCells.size()), c);
				}
			}
			// Now split up the cells into the right amount of cores
			if(timing) {
				System.err.println("Frame " + index + " Setting current cells took " + (System.currentTimeMillis()-timer) + " ms" + " current Cells: " + currentCells.size());
				timer = System.currentTimeMillis();
			}
			LinkedList<LinkedList<Cell>> cellGroups = Static.splitList(currentCells, cores);
			// Now prepare the cells
			LinkedList<Preparer> preparers = new LinkedList<Preparer>();
			for(LinkedList<Cell> group : cellGroups) {
				preparers.add(new Preparer(group, t));
			}
			// Wait for preparers to finish
			for(Preparer p : preparers) {
				try {
					p.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(timing) {
				System.err.println("Frame " + index + "Preparing cells took " + (System.currentTimeMillis()-timer) + " ms" + " current Cells: " + currentCells.size());
				timer = System.currentTimeMillis();
			}
			// Populate cell regions
			populateCellRegions();
			// The loop runs over a copy so that cells with no points at t can be removed from
			// currentCells as it goes.
			for(Cell c : new ArrayList<Cell>(currentCells)) {
				if(c.getPoints(t) != null)
					nearbys.put(c, getNearby(c, t));
				else
					currentCells.remove(c);
			}
			if(timing) {
				System.err.println("Frame " + index + " Assigning nearby cells took  " + (System.currentTimeMillis()-timer) + " ms");
				timer = System.currentTimeMillis();
			}
			// The animated path runs single-threaded, repainting after every full sweep with a 30
			// ms pause, until a sweep in which no cell's iterate returns 1.
			boolean changing = true;
			if(animateBlobs) {
				// Run amoeba boids physics on all cells until stalemate
				while(changing) {
					changing = false;
					Collections.shuffle(currentCells);
					for(Cell c : currentCells) {
						Waypoint wp = c.getWaypointAt(t);
						// By operator precedence only the y term is scaled by the waypoint
						// duration divided by 10. Differences of 3 in x and 4 in y over 20 frames
						// give d = 9 + 16·20/10 = 41 and a weight of 1/42 ≈ 0.024.
						double d = Math.pow(wp.x1-wp.x2,2)+Math.pow(wp.y1-wp.y2,2)*((double)(wp.end-wp.start))/10.0;
						if(wp != null) {
							int result = c.iterate(gradient,nearbys.get(c), t, wp.getPoint(t), 1.0/(1.0+d));
							if(result == 1) {
								changing = true;
							}
						}
					}
					paint();
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// The threaded path starts one Iterator per group. Each climbs until its own group
				// stops changing, and all are joined before finalizing.
				LinkedList<Iterator> iterators = new LinkedList<Iterator>();
				for(LinkedList<Cell> group : cellGroups) {
					iterators.add(new Iterator(group, t, nearbys));
				}
				for(Iterator i : iterators) {
					try {
						i.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if(timing) {
				System.err.println("Frame " + index + "amoeba physics took " + (System.currentTimeMillis()-timer) + " ms");
			}
			// Now the cells settled in, finalize their stats and add them
			for(Cell c : currentCells) {
				// Stats are finalized against the frame image loaded for t, after every thread has
				// finished moving the cells.
				c.finalize(current, t, 1);
			}
			double seconds = (System.currentTimeMillis()-time)/1000.0;
			// Running mean of seconds per frame. On the third frame tracked, with a mean of 2.0 s
			// and this frame taking 5 s, the new mean is (2.0·2 + 5)/3 = 3.0 s. The ETA multiplies
			// this mean by the frames left.
			framesDone++;
			avgTime = (avgTime*(framesDone-1)+seconds)/framesDone;		
			// This counts the current frame as remaining. With 100 frames, t = 40 and a 3 s
			// average, 60·3/60 gives an ETA of 3.0 minutes.
			double minutes_left = (pngs.size()-t)*(avgTime)/60.0;	
			info(String.format("Finished frame: %d cells %d. Took %3.2f s, Avg %3.2f s, ETA in %3.2f m",t,currentCells.size(),seconds,avgTime,minutes_left));
		}
	}
	/**
	 * Preparing thread
	 *
	 */
	private class Preparer extends Thread {
		/**
		 * Worker that prepares one group of cells for frame t. Constructing it also starts it.
		 */
		LinkedList<Cell> group;
		int t = 0;
		public Preparer(LinkedList<Cell> group, int t) {
			this.group = group;
			this.t = t;
			start();
		}
		@Override
		public void run() {
			// Prepare the amoebas
			for(Cell c : group) {
				// The position is read at the shared index. This equals t because setCurrent(t)
				// ran before the threads were created.
				DoublePoint position = c.getWaypointPosition(index);
				c.prepareOptimizationNoSpots(t, gradient,position);
			}
		}
	}
	/**
	 * Hill climb thread
	 *
	 */
	private class Iterator extends Thread {
		/**
		 * Hill-climbing worker for one group. It shares nearbys and the static gradient with the
		 * other Iterators.
		 */
		LinkedList<Cell> group;
		int t = 0;
		HashMap<Cell, HashSet<Cell>> nearbys;
		/**
		 * Starts true so the loop body runs at least once. It is set back to true whenever a
		 * cell's iterate returns 1.
		 */
		boolean changing = true;
		public Iterator(LinkedList<Cell> group, int t, HashMap<Cell, HashSet<Cell>> nearbys) {
			this.group = group;
			this.t = t;
			this.nearbys = nearbys;
			start();
		}
		@Override
		public void run() {
			// Hill climb for improved blobs
			while(changing) {
				changing = false;
				for(Cell c : group) {
					Waypoint wp = c.getWaypointAt(t);
					double d = Math.pow(wp.x1-wp.x2,2)+Math.pow(wp.y1-wp.y2,2)*((double)(wp.end-wp.start))/10.0;
					if(wp != null) {
						int result = c.iterate(gradient,nearbys.get(c), t, wp.getPoint(t), 1.0/(1.0+d));
						if(result == 1) {
							changing = true;
						}
					}
				}
			}
		}
	}
	/**
	 * Blank tracker constructor
	 */
	public Tracker() {
		// circlePoints must be built first, because cell seeding through getClusteredHotspots
		// indexes into it. initialize then blocks until a directory is chosen and shows the
		// window.
		initializeCirclePoints();
		initialize();
	}
	/**
	 * Returns the list of possibly nearby cells to a given Cell for faster indexing
	 * @param cell
	 * @param time
	 * @return nearby
	 */
	private HashSet<Cell> getNearby(Cell cell, int time) {
		// The grid is built from centers at index, even when time is some other frame.
		if(regions == null) populateCellRegions();
		HashSet<Cell> nearby = new HashSet<Cell>();
		DoublePoint center = cell.getCenter(time);
		int x = (int) (center.x/region_size);
		int y = (int) (center.y/region_size);
		// Scans the 3×3 block of regions around the cell, so every cell whose center lies within
		// 15 pixels on each axis is included, the cell itself among them. Empty squares (null) and
		// squares off the grid throw and are skipped. A center of (44,10) is in region (2,0), so
		// columns 1–3 and rows 0–1 are read.
		for(int i =-1; i <= 1; i++)
			for(int j =-1; j <= 1; j++) {
				try{
					nearby.addAll(regions[x+i][y+j].getCells());
				}catch(Exception e) {}
			}
		return nearby;
	}
	/**
	 * Initializes a list of points on hollow circle perimeter for use in Hough voting 
	 */
	private void initializeCirclePoints() {
		circlePoints.clear();
		// Creates one list per radius 1..10, stored at index r-1.
		for(int rr=0; rr<maximum_radius; rr++) {
			circlePoints.add(new LinkedList<ShortPoint>());
		}
		for(int i=-maximum_radius; i<=maximum_radius; i++) {
			for(int j=-maximum_radius; j<=maximum_radius; j++) {
				// The distance is rounded. Offset (3,4) gives 5 and goes to list 4, (7,7) gives
				// 9.9, rounds to 10 and goes to list 9, and (10,10) gives 14.1, which is too far.
				// The origin is excluded by r > 0.
				int r = (int) Math.round(Math.sqrt(i*i+j*j));
				if(r <= maximum_radius && r > 0) {
					circlePoints.get(r-1).add(new ShortPoint(i,j));
				}
			}
		}
	}
	/**
	 * Add a new cell
	 * @param c
	 */
	public void addCell(Cell c) {
		// The cell's id becomes the key, so a later cell with the same id replaces the earlier one
		// in idmap while both stay in cells.
		cells.add(c); 
		idmap.put(c.id, c);
	}
	/**
	 * Returns a cell by its id
	 * @param cellid
	 * @return cell
	 */
	public Cell getCellById(int cellid) {
		return idmap.get(cellid);
	}
	/**
	 * Returns the grayscale image of png given the index
	 * @param index
	 * @return image
	 */
	private BufferedImage getImage(int index) {
		if(dir != null) {
			try {
				// The index is wrapped again here. The result is always a fresh grayscale read of
				// the raw file, without the gamma correction that setCurrent may apply.
				return Static.getGrayscale(ImageIO.read(pngs.get(index%pngs.size())));
			} catch (IOException e) {
				e.printStackTrace();
				// Read errors are printed and give null, as does having no directory.
				return null;
			}
		}
		else return (null);
	}
	/**
	 * Saves all images to a user-specified directory
	 */
	private void saveImages() {
		// Get save location
		File dir = Dialogs.getSaveDir("Save images to dir");
		for(int i=0; i<pngs.size(); i++) {
			// setCurrent(i) is called for its side effect of setting index, which paintOnGraphics
			// receives as the frame to draw.
			setCurrent(i);
			BufferedImage img = getImage(i);
			BufferedImage ioimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Static.paintOnGraphics((Graphics2D) ioimg.getGraphics(), img, false, true, true, true, false, false, null, 1, 0, 0, cells, index, pick);
			try {
				// %4d pads with spaces, not zeros. Frame 7 of "a.png" is written as
				// "a.png_processed_   7.png".
				ImageIO.write(ioimg, "PNG", new File(dir.getAbsolutePath()+File.separator+pngs.get(i).getName()+"_processed_"+String.format("%4d.png", i)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		info("Saved all images!");
	}
	/**
	 * Prints info to the parent Display
	 * @param string String to print
	 */
	private void info(String string) {
		// The message is added first, then both displays are repainted synchronously so it shows
		// even during long loops.
		disp.addMessage(string);
		paint();
	}
	/**
	 * Initializes the GUI of the Tracker
	 */
	private void initialize() {
		// Allow the user to choose the png directory
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText("Load");
		fc.setCurrentDirectory(new File("."));
		// Only directories can be chosen, one at a time, starting from the working directory.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		boolean loading = true;
		// The dialog reopens until a directory holding png files is approved, so cancelling does
		// not exit. The first frame must be loaded here, because the layout below reads current's size.
		while(loading) {
			int val = fc.showOpenDialog(self);
			if (val == JFileChooser.APPROVE_OPTION && fc.getSelectedFile().isDirectory()) {
				setDir(fc.getSelectedFile());
				// A directory with no PNG files reopens the dialog instead of continuing.
				if(pngs.isEmpty()) continue;
				//Now load the first image
				setCurrent(0);
				loading = false;
			}
		}
		// Create the cell properties display and the main display
		if(cdisp == null) {
			// The displays are built only once, after the first frame is loaded, since they are
			// given the frame itself.
			cdisp = new CellDisplay(self);
		}
		cdisp.setPreferredSize(new Dimension(250,150));
		if(disp == null) {
			disp = new Display(self);
		}
		disp.addMessage("Welcome to TrackerMax 2013! Get ready to track some cells!");
		disp.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(final KeyEvent event) {
				// Only the modifier state is recorded on press. All actions happen on release.
				ctrl_down = event.isControlDown();
				shift_down = event.isShiftDown();
			}
			@Override
			public void keyReleased(final KeyEvent event) {
				// Escape, F3, F5 and F6 run even while another task is busy. Every other
				// key is ignored until finished_task is true again, which lets Escape reach a
				// running tracking loop. Only a key that found the program idle takes the busy
				// flag here and gives it back when done.
				if(event.getKeyCode() == KeyEvent.VK_ESCAPE || event.getKeyCode() == KeyEvent.VK_F5 ||
						event.getKeyCode() == KeyEvent.VK_F3 || event.getKeyCode() == KeyEvent.VK_F6 
						|| self.finished_task) {
					// A key that arrives while busy (Escape, F3, F5 or F6) gets owner false. It
					// therefore never hands back the flag held by the running task.
					final boolean owner = finished_task;
					finished_task = false;
					// Now do the action on a new thread so that it won't stop the drawing thread
					Thread t = new Thread() {
						public void run() {
							try {
							if(event.getKeyCode() == KeyEvent.VK_D) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								// D steps forward 1 frame, or 100 with shift. setCurrent wraps
								// past the last frame to the start.
								if(shift_down) {setCurrent(index+100);} else setCurrent(index+1);
								paint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_E) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								// E steps forward 5, or 20 with shift. Q mirrors it backward, and
								// A mirrors D.
								if(shift_down) {setCurrent(index+20);} else setCurrent(index+5);
								paint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_PAGE_UP) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(index+25);
								paint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_A) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								if(shift_down) {setCurrent(index-100);} else setCurrent(index-1);
								paint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_Q) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								if(shift_down) {setCurrent(index-20);} else setCurrent(index-5);
								paint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(index-25);
								paint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_F1) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								// Allow the user to choose the dat file
								loadEverything(Dialogs.getOpenFile("dat","load all cells from file"));
								disp.repaint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_F2) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								// The flag is flipped before reloading the same frame, so
								// setCurrent applies or drops the correction straight away.
								applyMinMax = !applyMinMax;
								info("Gamma correction is " + applyMinMax);
								setCurrent(index);
								disp.repaint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_F3) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								sobel = !sobel;
								System.err.println("Sobel is now " + sobel);
								disp.repaint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_F4) {
								disp.toggleImage();
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_F5) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								saveEverything(Dialogs.getSaveFile("dat","Save all cells to file"));
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_F6) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								saveToCSV(Dialogs.getSaveFile("csv","Save all cell values to file").getAbsolutePath());						
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_F7) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								saveImages();						
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_F8) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								saveDistributions(Dialogs.getSaveFile("csv","Save all population statistics to file").getAbsolutePath());
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_F9) {
								animateBlobs = !animateBlobs;
								info("Animate Blobs sets to " + animateBlobs);
							}
							if(event.getKeyCode() == KeyEvent.VK_F10) {
								color_by_score = !color_by_score;
								info("Set color by score to: " + color_by_score);
							}
							if(event.getKeyCode() == KeyEvent.VK_T) {
								disp.showAllTraces = !disp.showAllTraces;
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_G) {
								disp.showTags = !disp.showTags;
								paint();
							}
							
							// Shift+O toggles goodOnly, while O without shift zooms out further
							// down.
							if(event.getKeyCode() == KeyEvent.VK_O && shift_down) {
								disp.goodOnly = !disp.goodOnly;
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_J) {
								disp.centerx += 20;
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_L) {
								disp.centerx -= 20;
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_I) {
								disp.centery -= 20;
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_K) {
								disp.centery += 20;
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_U) {
								// U and O are not inverses: 1.25 × 0.75 = 0.9375, so one of each
								// leaves the zoom about 6% smaller.
								disp.zoom *= 1.25;
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_O && !shift_down) {
								disp.zoom *= .75;
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_DELETE) {
								if(pick != null) {
									// Drops every waypoint of the picked cell that ends after the
									// current frame. The i-- keeps the loop from skipping the
									// element that slides into the removed slot.
									for(int i=0; i<pick.waypoints.size(); i++) {
										if(pick.waypoints.get(i).end > index) {
											pick.waypoints.remove(i); i--;
										}
									}
									// A cell left with no waypoints is removed from the cells set.
									if(pick.waypoints.size() == 0) {
										cells.remove(pick);
									}
									paint();
								}
							}
							if(event.getKeyCode() == KeyEvent.VK_SPACE) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(0);
								info("Back to frame 0");
								disp.repaint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_END) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(pngs.size()-1);
								info("To the end");
								disp.repaint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							if(event.getKeyCode() == KeyEvent.VK_ESCAPE) {
								// This only raises the flag. optimizeCellsToTracks stops before
								// starting its next frame.
								escape_flag = true;
								info("Stopping the tracking early...");
							}
							// N selects the cell whose last waypoint ends soonest after the
							// current frame, among cells with Tgone == -1. At frame 50 with last
							// ends 40, 70 and 120, it picks 70 and jumps there. Cells without
							// waypoints compete by lastFrame(index).
							if(event.getKeyCode() == KeyEvent.VK_N) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								Cell best=null;
								int earliest_waypoint = 999999;
								for(Cell c : cells) {
									if(c.waypoints.size() > 0) {
										if(c.waypoints.get(c.waypoints.size()-1).end < earliest_waypoint && 
												c.waypoints.get(c.waypoints.size()-1).end > index && c.Tgone == -1) {
											best=c;
											earliest_waypoint=c.waypoints.get(c.waypoints.size()-1).end;
										}
									} else {
										if(c.lastFrame(index) < earliest_waypoint) {
											best=c;
											earliest_waypoint = c.lastFrame(index);
										}
									}
								}
								pick = best;
								// When no cell qualifies, pick becomes null and the frame stays.
								if(best != null) setCurrent(earliest_waypoint);
								if(best != null) info("The earliest cell path is at frame:"+earliest_waypoint+" now editing cell: "+best.id);
								paint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							// B mirrors N backward: it picks the latest last waypoint end before
							// the current frame. At frame 50 with ends 40, 70 and 10, it picks 40.
							if(event.getKeyCode() == KeyEvent.VK_B) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								Cell best=null;
								int earliest_waypoint = 0;
								for(Cell c : cells) {
									if(c.waypoints.size() > 0) {
										if(c.waypoints.get(c.waypoints.size()-1).end > earliest_waypoint && 
												c.waypoints.get(c.waypoints.size()-1).end < index && c.Tgone == -1) {
											best=c;
											earliest_waypoint=c.waypoints.get(c.waypoints.size()-1).end;
										}
									} else {
										if(c.lastFrame(index) > earliest_waypoint) {
											best=c;
											earliest_waypoint = c.lastFrame(index);
										}
									}
								}
								pick = best;
								// This runs even when no cell qualified, so the view then goes to
								// frame 0.
								setCurrent(earliest_waypoint);
								if(best != null) info("The earliest cell path is at frame:"+earliest_waypoint+" now editing cell: "+best.id);
								paint();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							// Ctrl+X marks the picked cell dead at this frame. Ctrl+Z marks it as
							// having left and then clears the pick.
							if(event.getKeyCode() == KeyEvent.VK_X && self.ctrl_down && pick != null) {
								info("Cell "+pick.id+" died at "+index);
								pick.killAt(index);
								paint();
							}
							if(event.getKeyCode() == KeyEvent.VK_Z && self.ctrl_down && pick != null) {
								info("Cell "+pick.id+" left at "+index);
								pick.leaveAt(index);
								pick = null;
								paint();
							}
							// W with shift jumps to the end of the picked cell's last waypoint.
							// Without shift it goes to the end of the waypoint covering this
							// frame, or to the end of the next one when already at that end.
							if(event.getKeyCode() == KeyEvent.VK_W && pick != null) {
								if(shift_down) {
									if(pick != null && pick.waypoints.size()>0) {
										setCurrent(pick.waypoints.get(pick.waypoints.size()-1).end);
										paint();
									}
								} else {		
									Waypoint current = pick.getWaypointAt(index);
									if(current != null) {
										if(index < current.end) {
											setCurrent(current.end);
										} else {
											// Now check the next waypoint
											Waypoint next = pick.getWaypointAt(index+1);
											if(next != null) {
												setCurrent(next.end);
											}
										}
										paint();
									}
								}
							}
							// S mirrors W toward the start: shift goes to the first waypoint's
							// start, and otherwise to the start of the current or previous
							// waypoint.
							if(event.getKeyCode() == KeyEvent.VK_S) {
								if(shift_down) {
									if(pick != null && pick.waypoints.size()>0) {
										setCurrent(pick.waypoints.get(0).start);
										paint();
									}
								} else {
									if(pick != null) {
										Waypoint current = pick.getWaypointAt(index);
										if(current != null) {
											if(index > current.start) {
												setCurrent(current.start);
											} else {
												// Now check the previous waypoint
												Waypoint next = pick.getWaypointAt(index-1);
												if(next != null) {
													setCurrent(next.start);
												}
											}
											paint();
										}
									}
								}
							}
							if(event.getKeyCode() == KeyEvent.VK_F) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							// Shift+R runs the whole tracking loop on this thread. While it runs,
							// finished_task stays false, so only Escape, F3, F5 and F6 get
							// through.
							if(event.getKeyCode() == KeyEvent.VK_R && shift_down) {
								setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								optimizeCellsToTracks();
								setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							} finally {
							// The modifiers are cleared after every action, so each shifted or
							// ctrl'd action needs the key pressed again.
							ctrl_down=false; shift_down=false; if(owner) finished_task=true;
							}
						}
					};
					t.start();
				}
			}
			@Override
			public void keyTyped(KeyEvent event) {}
		});
		disp.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent event) {}
			@Override
			public void mouseEntered(MouseEvent event) {}
			@Override
			public void mouseExited(MouseEvent event) {}
			@Override
			public void mousePressed(MouseEvent event) {
				// Screen to image coordinates: the offset is added, then the sum is divided by
				// zoom. With zoom 2, centerx 100 and x 50, the image x is 75.
				int clickx = (int) Math.round((event.getX()+disp.centerx)/disp.zoom);
				int clicky = (int) Math.round((event.getY()+disp.centery)/disp.zoom);
				// A single ctrl+right-click starts a pan anchored at this image point.
				if(event.getButton() == MouseEvent.BUTTON3 && event.getClickCount()==1 && self.ctrl_down) {
					// Panning, right-click
					cx = (int) clickx;
					cy = (int) clicky;
				}
				System.err.println("Clicked: " +cx+","+cy);
				// Left clicks act only when a cell is picked: plain adds a waypoint, shift takes
				// over a nearby cell, and ctrl+shift seeds a division.
				if(event.getButton() == MouseEvent.BUTTON1) {
					// Left click
					if(pick != null) {
						if(ctrl_down || shift_down) {
							// Ctrl+click or shift+click
							if(shift_down && !ctrl_down) {
								// Shift select a nearby cell
								Cell best=null;
								// Finds the cell whose waypoint position at this frame is nearest
								// the click. Only a squared distance under 25, meaning closer than
								// 5 pixels, is accepted.
								double best_distance = 9999999;
								for(Cell c : cells) {
									DoublePoint position = c.getWaypointPosition(index);
									if(position != null) {
										if(position.squaredDistance(clickx, clicky) < best_distance) {
											best = c;
											best_distance = position.squaredDistance(clickx, clicky);
										}
									}
								}
								if(best != null && best_distance < 25) {
									pick.takeOver(best, index);
									paint();
								}
								return;
							} else {
								if(ctrl_down && shift_down) {
									// Division detected -- add seed for first daughter cell
									if(daughter1 == null) {
										// The first seed only gets an id here. It is registered
										// together with the second, and abandoning it after one
										// click leaves its id unused.
										daughter1 = new Cell(index, getNextId(), clickx, clicky, pick);
									} else {
										// Add seed for daughter 2
										daughter2 = new Cell(index, getNextId(), clickx, clicky, pick);
										// Register both daughter cells
										addCell(daughter1); addCell(daughter2);
										Cell firstDaughter = daughter1;
										// Reset daughter1 and daughter2
										daughter1 = null; daughter2 = null;
										// Finally set time of division for the parent Cell
										pick.Tdiv = index;
										pick = firstDaughter;
										paint();	
									}
								}
							}
						} else {
							pick.addWaypoint(index, (int)clickx, (int)clicky);
							paint();
						}
					}
				} else {
					// Mouse button 3 is the 'right' mouse button
					if(event.getButton() == MouseEvent.BUTTON3) {
						if(event.getClickCount()==1 && self.ctrl_down == false) {
							// Picking existing Cell setup
							pick = null;
							for(Cell c : cells) {
								if(c.insideSimple((int)clickx, (int)clicky, index)) {
									pick = c;
									cdisp.paintImmediately(0, 0, cdisp.getWidth(), cdisp.getHeight());
									break;
								}
							}
							if(pick == null) {
								// Choose closest cell instead
								Cell best = null;
								double best_distance = 9999999;
								for(Cell c : cells) {
									DoublePoint position = c.getWaypointPosition(index);
									if(position != null) {
										if(position.squaredDistance(clickx, clicky) < best_distance) {
											best = c;
											best_distance = position.squaredDistance(clickx, clicky);
										}
									}
								}
								if(best != null && best_distance < 25) {
									pick = best;
									info("Selected " + best.id);
									paint();
								}
							} else {
								// Cell setup
								synchronized(pick) {
									DoublePoint com = pick.getCenter(index);
									if(com != null) {
										info("Cell: " + pick.id + " X:" + com.x + " Y:" + com.y+" A:"+pick.getArea(index));
										setTitle("Placing cell "+pick.id+" x: "+com.x+" y: "+com.y+" area: "+pick.getArea(index));
									}
								}
							}
							// Finally paint
							paint();
							// Double right click
						} else if(event.getClickCount()==2 && finished_task) {
							// New Cell setup
							if(debug) System.err.println("Adding new cell");
							// Hotspots are searched in a 21×21 square around the click for radii
							// from 2 up to maximum_radius+2, which the full overload clamps to 10.
							boolean[][][] clusteredSpots = getClusteredHotspots(clickx-hotspotRadius, clickx+hotspotRadius, clicky-hotspotRadius, clicky+hotspotRadius,2,maximum_radius+2);						
							Cell newcell = new Cell(self, gradient,clusteredSpots,index,getNextId(),(short)clickx,(short)clicky);	
							if(shift_down) {
								// Shift key will set generation to -1 (these cells are left out of CSV files)
								newcell.gen = -1;
							}
							addCell(newcell); // add the newly created Cell
							pick = newcell; // change the picked Cell						
							// The new cell's stats are computed at once against the current frame.
							pick.finalize(current, index, 1);	// Easily update stats etc
							self.setTitle("Created new cell for tracking: "+pick.id);
							disp.updateUI();
						}
					}
				}
			}
			@Override
			public void mouseReleased(MouseEvent event) {
				//Panning ends
				cx = -1;
				cy = -1;
			}
		});
		disp.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// Panning
				if(cx != -1) {
					int clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
					int clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
					disp.centerx += (cx-clickx)*disp.zoom;
					disp.centery += (cy-clicky)*disp.zoom;	
					clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
					clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
					cx=clickx; cy=clicky;
					paint();
				}
			}
			@Override
			public void mouseMoved(MouseEvent e) {}
		});
		disp.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				try { 
					// A positive rotation multiplies the zoom by 1.5, and any other divides it, so
					// 1 goes to 1.5 then 2.25. The result is clamped to 0.05–20.
					if (e.getWheelRotation() > 0) { 
						disp.zoom *= growthRatio; 
					} else { 
						disp.zoom /= growthRatio; 
					}
					disp.zoom = Math.max(.05, Math.min(20, disp.zoom));
					// The display's preferred size follows the zoomed image size, then the frame
					// keeps its current size and repacks.
					disp.setPreferredSize(new Dimension((int)(current.getWidth()*disp.zoom),(int)(current.getHeight()*disp.zoom)));
					self.setPreferredSize(new Dimension(self.getWidth(), self.getHeight()));
					self.pack();
					paint();
				} catch (Exception ex) {}
			}
		});
		
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// This reads the size of current, which is why the loop above must load a frame first.
		disp.setPreferredSize(new Dimension(current.getWidth(), current.getHeight()));
		cp.add(disp, BorderLayout.CENTER);
		JPanel right = new JPanel();
		right.add(cdisp);
		cp.add(right,BorderLayout.EAST);
		cp.invalidate();
		this.pack();
		disp.requestFocus();
		// Called after pack, so the window opens at 800×600 whatever the packed size was.
		this.setSize(800,600);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setResizable(true);
		this.setTitle("TrackerMax by John Doe 2013. Example Laboratory");
		this.setVisible(true);
	}
	/**
	 * Paint the displays
	 */
	private void paint() { try { disp.paintImmediately(0, 0, disp.getWidth(),disp.getHeight()); }catch(Exception e) { } try { cdisp.paintImmediately(0, 0, cdisp.getWidth(),cdisp.getHeight()); }catch(Exception e) {} }
	/**
	 * Stores tracked cells that live longer than 20 frames to a data file
	 * @param saveFile
	 */
	private void saveEverything(File saveFile) {
		try {
			PrintWriter pw = new PrintWriter(saveFile);
			int count=1;
			for(Cell c : cells) { 
				// Only cells whose lifeSpan up to the last frame index exceeds 20 are written. The
				// progress message counts every cell, including those skipped.
				if(c.lifeSpan(pngs.size()-1) > 20) {
					c.saveSelf(pw);
				}
				info("Cell "+ (count++) + "/" + cells.size() + " finished saving."); 
			}
			pw.close();
			if(debug) System.err.println("Saved everything");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads cells from a data file
	 * @param openFile
	 */
	private void loadEverything(File openFile) {
		Scanner s = null;
		try {
			s = new Scanner(openFile);
			// Existing cells are dropped before reading. If parsing fails part way, the cells read
			// so far remain.
			cells.clear();
			idmap.clear();
			info("Loading cells from " + openFile.getName());
			while(s.hasNextLine()) { 
				// Each Cell constructor call reads its own record from the shared Scanner, so
				// records must appear in the order they are loaded.
				Cell c = new Cell(self,s); 
				addCell(c);
				id = Math.max(id, c.id);
				if(cells.size() % 10 == 0){
					info("Loaded " + cells.size() + " cells.");
				}
			}
			// The next id is one past the largest loaded id: with ids 0–41 it becomes 42.
			id += 1;
			disp.updateUI();
		} catch (Exception e) {
			info("Error:" + e.getLocalizedMessage());
		} finally {
			if(s != null) s.close();
		}
		// This message is posted after the finally block, whether or not loading succeeded.
		info("All cells loaded from " + openFile.getName());
	}

	/**
	 * Returns likely hotspots with cells with default parameters of edge threshold 13k and accumulator threshold 18k 
	 * @param xmin
	 * @param xmax
	 * @param ymin
	 * @param ymax
	 * @param rmin
	 * @param rmax
	 * @return clustered
	 */
	public final boolean[][][] getClusteredHotspots(double xmin, double xmax, double ymin, double ymax, int rmin, int rmax) {
		// The window is clamped to the gradient's bounds. The thresholds used are edge 13000,
		// accumulator 18000, base vote 15 and 2.5 per unit of radius.
		return getClusteredHotspots(gradient,13000,18000,15.0,2.5,(int)Math.max(0,xmin),(int)Math.min(gradient.length-1,xmax),(int)Math.max(0,ymin),(int)Math.min(gradient[0].length-1,ymax),rmin,rmax);
	}
	/**
	 * Returns a clustered set of hotspots for Cell seeding
	 * @param gradient
	 * @param edge_threshold
	 * @param accumulator_threshold
	 * @param min_vote
	 * @param vote_per_r
	 * @param xmin
	 * @param xmax
	 * @param ymin
	 * @param ymax
	 * @param rmin
	 * @param rmax
	 * @return clustered
	 */
	public final boolean[][][] getClusteredHotspots(int[][] gradient, int edge_threshold, int accumulator_threshold, double min_vote, double vote_per_r, int xmin, int xmax, int ymin, int ymax, int rmin, int rmax) {
		// Both arrays cover the whole image at 11 radii, whatever the window. A 1000×1000 frame
		// needs 11 million ints, about 44 MB, for the accumulator alone.
		boolean[][][] clustered = new boolean[maximum_radius+1][gradient.length][gradient[0].length];
		int[][][] accumulator = new int[maximum_radius+1][gradient.length][gradient[0].length];
		LinkedList<ShortPoint> edgePixels = new LinkedList<ShortPoint>();
		for(int i=xmin; i<xmax; i++)
			for(int j=ymin; j<ymax; j++) {
				try{
					if(gradient[i][j] > edge_threshold) {	
						edgePixels.add(new ShortPoint(i,j));
					}
				} catch(Exception e) {}
			}
		// Now circle around the edge pixels
		for(int r=Math.max(rmin, 1); r<=Math.min(rmax, maximum_radius); r++) {
			LinkedList<ShortPoint> points = circlePoints.get(r-1);			
			for(ShortPoint point : edgePixels) {	
				for(ShortPoint sp : points) {
					try{
						accumulator[r-1][point.x+sp.x][point.y+sp.y]+=3;
					}catch(Exception e) { }
					try{
						accumulator[r-1][point.x+sp.x+1][point.y+sp.y]+=1;
					}catch(Exception e) { }
					try{
						accumulator[r-1][point.x+sp.x-1][point.y+sp.y]+=1;
					}catch(Exception e) { }
					try{
						accumulator[r-1][point.x+sp.x][point.y+sp.y+1]+=1;
					}catch(Exception e) { }
					try{
						accumulator[r-1][point.x+sp.x][point.y+sp.y-1]+=1;
					}catch(Exception e) { }
				}
			}
		}
		for(int r=Math.max(rmin, 1); r<=Math.min(rmax, maximum_radius); r++) {
			// The vote threshold grows with the circumference. For r = 4, (int)(15 + 2.5·π·4) =
			// (int)46.4 = 46.
			int threshold = (int) (min_vote + vote_per_r*Math.PI*r);
			for(int i=xmin; i<xmax; i++) {
				for(int j=ymin; j<ymax; j++) {
					if(accumulator[r][i][j] > threshold) {
						// Each cell above threshold is grown into a connected blob by
						// Static.floodFillThreshold. Its points are summed for a centroid and
						// zeroed so they are not found again.
						LinkedList<ShortPoint> hotspot = Static.floodFillThreshold(accumulator[r],gradient,i,j,threshold,accumulator_threshold);
						double centerx=0;
						double centery=0;
						for(ShortPoint sp:hotspot) {
							centerx+=sp.x;
							centery+=sp.y;
							accumulator[r][sp.x][sp.y]=0;
						}
						int x = (int) Math.round(centerx/(double)hotspot.size());
						int y = (int) Math.round(centery/(double)hotspot.size());
						// Limit to approximately circles -- no squares allowed
						if(hotspot.size() > r*r) {
							clustered[r][x][y] = true;
						}
					}
				}
			}
		}
		return clustered;
	}
	/**
	 * Returns the current date/time
	 * @return timestamp
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}
	/**
	 * Hyphens separate the time parts instead of colons, so the stamp can appear in file names.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";
	/**
	 * Saves amoeba statistics to a CSV file
	 * @param filename
	 */
	private void saveToCSV(String filename) {
		if(debug) System.err.println("Saving cell properties to csv file.");
		//adjust model masses and time ranges
		HashMap<Cell, Boolean> grew = new HashMap<Cell, Boolean>();
		int tick = 1; int maxGens = -1;
		for(Cell c : cells) {
			// Modeled masses are recomputed for every cell first, since the growth test and the
			// model-mass columns read them.
			c.setModeledMasses2();
			try{
				// A cell counts as grown when its start mass is below its end mass divided by 1.5
				// and it spans more than 200 frames. Start 10 and end 16 give 16/1.5 = 10.67 > 10.
				// Any exception, such as missing stats, counts as not grown.
				if(c.getStats(c.Tmin).modeledMass < c.getStats(c.Tmax-1).modeledMass/1.5 && c.Tmax-c.Tmin > 200) {
					grew.put(c, true);
				} else {
					grew.put(c,false);
				}
			}catch(Exception e) {
				grew.put(c, false);
			}
			info("Cell "+tick++ +"/"+ cells.size() + " masses modeled.");
			if(c.gen > maxGens)
				maxGens = c.gen;
		}
		ArrayList<ArrayList<Cell>> divisions = new ArrayList<ArrayList<Cell>>();
		// One bucket per generation 0..maxGens. Cells of generation -1 are left out.
		for(int i=0; i<=maxGens; i++)
			divisions.add(new ArrayList<Cell>());
		for(Cell c : cells) {
			if(c.gen > -1)
				divisions.get(c.gen).add(c);
		}
		int maximum_frame = pngs.size();
		// Now save for each division
		for(int g=0; g<=maxGens; g++) {
			try {
				// The last four characters (the extension) are replaced by the generation number:
				// "out.csv" with generation 2 writes "out_2.csv".
				PrintWriter pw = new PrintWriter(filename.substring(0, filename.length()-4)+"_"+g+".csv");
				// The columns come in blocks by quantity, with the cells in the same order in each
				// block. The model-mass header is prefixed "* " for grown cells.
				String header = "Frame#";
				// score
				for(Cell c : divisions.get(g))
					header += ",Score "+c.id;
				// area
				for(Cell c : divisions.get(g))
					header += ",Area "+c.id;
				// mass
				for(Cell c : divisions.get(g))
					header += ",Mass "+c.id;
				// model mass
				for(Cell c : divisions.get(g)) 
					if(grew.get(c))
						header += ",* MM "+c.id;
					else
						header += ",MM "+c.id;
				// compactness
				for(Cell c : divisions.get(g))
					header += ",Compactness "+c.id;
				// x
				for(Cell c : divisions.get(g))
					header += ",X Cell "+c.id;
				// y
				for(Cell c : divisions.get(g))
					header += ",Y Cell "+c.id;
				pw.println(header);
				for(int t=0;t<maximum_frame;t++) {
					if(debug)System.err.println(t+"/"+maximum_frame);
					// Frames where a cell has no stats keep zeros, so they print as 0 rather than
					// blank.
					double[][] data = new double[divisions.get(g).size()][7];
					int count = 0;
					// The int argument only sets the builder's capacity. The frame number is
					// written by the append below.
					StringBuilder sb = new StringBuilder(t+1);
					for(Cell c : divisions.get(g)) {
						if(c.getStats(t) != null) {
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
					// score
					for(int i=0; i<divisions.get(g).size(); i++) {
						sb.append(',');
						// Locale.US fixes the decimal point, so commas appear only as field
						// separators.
						sb.append(String.format(Locale.US, "%3.3f", data[i][0]));
					}
					// area
					for(int i=0; i<divisions.get(g).size(); i++) {
						sb.append(',');
						// Area, x and y are appended unformatted, using Double's default text.
						sb.append(data[i][1]);
					}
					// mass
					for(int i=0; i<divisions.get(g).size(); i++) {
						sb.append(',');
						sb.append(String.format(Locale.US, "%3.3f", data[i][2]));
					}
					// model mass
					for(int i=0; i<divisions.get(g).size(); i++) {
						sb.append(',');
						sb.append(String.format(Locale.US, "%3.3f", data[i][3]));
					}
					// compactness
					for(int i=0; i<divisions.get(g).size(); i++) {
						sb.append(',');
						sb.append(String.format(Locale.US, "%3.3f", data[i][4]));
					}
					// x
					for(int i=0; i<divisions.get(g).size(); i++) {
						sb.append(',');
						sb.append(data[i][5]);
					}
					// y
					for(int i=0; i<divisions.get(g).size(); i++) {
						sb.append(',');
						sb.append(data[i][6]);
					}
					pw.println(sb.toString());
					info("Saved frame " + t + " to " + filename.substring(0, filename.length()-4)+"_"+g+".csv");
				}
				if(debug) System.err.println("Saved division " + g + " containing " + divisions.get(g).size() + " cells and " + maximum_frame + " frames");
				pw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Saves population statistics to a file
	 * @param filename
	 */
	private void saveDistributions(String filename) {
		// The minimums start at 999999 and the maximums at 0, and they are lowered or raised by
		// the scan below.
		int maxTdie = 0;
		int maxTdiv = 0;
		int maxTdecide = 0;
		int minTdie = 999999;
		int minTdiv = 999999;
		int minTdecide = 999999;
		int maxTR = 0;
		int maxTU = 0;
		int gens = 0;
		ArrayList<LinkedList<Integer>> Tdies = new ArrayList<LinkedList<Integer>>();
		ArrayList<LinkedList<Integer>> Tdivs = new ArrayList<LinkedList<Integer>>();
		ArrayList<LinkedList<Integer>> Tdecides = new ArrayList<LinkedList<Integer>>();
		LinkedList<Cell> wellModeled = new LinkedList<Cell>();
		//Scan to find ranges
		for(Cell c: cells) {
			if(c.gen > -1) {
				// Only cells of a real generation that died or divided are considered.
				if(c.Tdie > -1 || c.Tdiv > -1) {
					// Adjust model masses if necessary
					if(c.stats.get(c.Tmin) == null || c.stats.get(c.Tmin).modeledMass == 0) {
						if(c.stats.get(c.Tmin) != null)
							c.setModeledMasses2();
						else if (c.stats.get(c.Tmin) == null) {
							info("A cell has not been tracked... please \"R\"un the tracking from the beginning!");
							return;
						}
					}
					// Look for mismodeled cells
					double normalizedError = 0;
					for(int i=c.Tmin; i<=c.Tmax; i++) {
						normalizedError += c.getStats(i).fate_score;
					}
					normalizedError /= (double)(c.Tmax-c.Tmin);
					if(normalizedError < 75) {
						wellModeled.add(c);
						// Figure out Tdecide
						int t = c.Tmin+1;
						boolean foundInflection = false;
						for(; t<c.Tmax; t++) {
							if(c.getStats(t).modeledMass > c.getStats(c.Tmin).modeledMass) {
								foundInflection = true;
								break;
							} 
						}
						boolean grew = false;
						// Grew means the end mass is more than 1.5 times the start mass: start 10
						// needs an end above 15.
						if(c.getStats(c.Tmin).modeledMass*1.5<c.getStats(c.Tmax-1).modeledMass)
							grew = true;
						// The longest spans of grown and non-grown cells set the lengths of the
						// mass-ratio arrays allocated below.
						if(grew && c.Tmax-c.Tmin > maxTR)
							maxTR = c.Tmax-c.Tmin;
						if(!grew && c.Tmax-c.Tmin > maxTU) 
							maxTU = c.Tmax-c.Tmin;
						if(foundInflection) {
							if(t-c.Tmin > maxTdecide)
								maxTdecide = t-c.Tmin;
							if(t-c.Tmin < minTdecide)
								minTdecide = t-c.Tmin;
						}
						if(c.Tdie > -1 && c.Tdie-c.Tmin > maxTdie)
							maxTdie = c.Tdie-c.Tmin;
						if(c.Tdiv > -1 && c.Tdiv-c.Tmin > maxTdiv)
							maxTdiv = c.Tdiv-c.Tmin; 
						if(c.Tdie > -1 && c.Tdie-c.Tmin < minTdie)
							minTdie = c.Tdie-c.Tmin;
						if(c.Tdiv > -1 && c.Tdiv-c.Tmin < minTdiv)
							minTdiv = c.Tdiv-c.Tmin;
						// gens ends as the highest generation seen plus one.
						if(c.gen >= gens)
							gens = c.gen+1;
					}
				}
			}
		}
		for(int i=0; i<gens; i++) {
			Tdies.add(new LinkedList<Integer>());
			Tdivs.add(new LinkedList<Integer>());
			Tdecides.add(new LinkedList<Integer>());
		}
		int bins = 25;
		int[] responders = new int[gens];
		int[] nonresponders = new int[gens];
		int[][] prTdie = new int[gens][bins+1];
		int[][] prTdiv = new int[gens][bins+1];
		int[][] prTdecide = new int[gens][bins+1];
		// Counts well-modeled cells alive at each frame, per generation, over Tmin..Tmax
		// inclusive.
		int[][] genCells = new int[gens][pngs.size()];
		int[] prGrowAndDiv = new int[gens];
		int[] prGrowAndDie = new int[gens];
		int[] prQuiescentAndDiv = new int[gens];
		int[] prQuiescentAndDie = new int[gens];
		// Slot i collects mass ratios at i frames after each cell's Tmin, split by responders and
		// non-responders.
		FloatList[][] rmasses = new FloatList[gens][maxTR+1];
		FloatList[][] umasses = new FloatList[gens][maxTU+1];
		for(int g=0; g<gens; g++) {
			for(int i=0; i<=maxTR; i++) rmasses[g][i] = new FloatList();
			for(int i=0; i<=maxTU; i++) umasses[g][i] = new FloatList();
		}
		// Each range is split into 25 equal bins. With min 10 and max 60 each bin spans 2 frames,
		// and a value of 33 lands in bin (33-10)/2 = 11; the largest, 60, lands in the extra bin 25.
		double divBinSize = (maxTdiv-minTdiv)/(double)(bins);
		double dieBinSize = (maxTdie-minTdie)/(double)(bins);
		double pBinSize = (maxTdecide-minTdecide)/(double)(bins);
		for(Cell c: wellModeled) {
			for(int i=c.Tmin; i<=c.Tmax; i++) {
				genCells[c.gen][i]++;
			}
			boolean died = false;
			boolean divided = false;
			boolean responded = false;
			if(c.Tdie != -1) {
				Tdies.get(c.gen).add(c.Tdie-c.Tmin);
				died = true;
			}
			if(c.Tdiv != -1) {
				Tdivs.get(c.gen).add(c.Tdiv-c.Tmin);
				divided = true;
			}
			// The decision offset is recorded for every well-modeled cell that finds one. The
			// histogram below counts only responders, using t, which is Tmax when no rise was
			// found.
			int t = c.Tmin+1;
			for(; t<c.Tmax; t++) {
				if(c.getStats(t).modeledMass > c.getStats(c.Tmin).modeledMass) {
					Tdecides.get(c.gen).add(t-c.Tmin);
					break;
				} 
			}
			// The same 1.5× test as above decides whether the cell responded.
			if(c.getStats(c.Tmin).modeledMass*1.5 < c.getStats(c.Tmax-1).modeledMass) {
				responded = true;
			}
			if(responded) {
				responders[c.gen]++;
				if(divided) {
					// The bin index is the time since Tmin minus the minimum, divided by the bin
					// width, truncated.
					prTdiv[c.gen][(int) ((c.Tdiv-c.Tmin-minTdiv)/divBinSize)]++;
					prGrowAndDiv[c.gen]++;
				}
				if(died) {
					prTdie[c.gen][(int) ((c.Tdie-c.Tmin-minTdie)/dieBinSize)]++;
					prGrowAndDie[c.gen]++;
				}
				prTdecide[c.gen][(int) ((t-c.Tmin-minTdecide)/pBinSize)]++;
			} else {
				nonresponders[c.gen]++;
				if(divided) {
					prTdiv[c.gen][(int) ((c.Tdiv-c.Tmin-minTdiv)/divBinSize)]++;
					prQuiescentAndDiv[c.gen]++;
				}
				if(died) {
					prTdie[c.gen][(int) ((c.Tdie-c.Tmin-minTdie)/dieBinSize)]++;
					prQuiescentAndDie[c.gen]++;
				}
			}
			// Now go through the masses for this cell
			float startmass = c.getStats(c.Tmin).modeledMass;
			for(int i=c.Tmin; i<=c.Tmax; i++) {
				float mass = c.getStats(i).modeledMass;
				// Masses are stored relative to the start mass: a start of 200 and a later 300
				// give 1.5.
				if(responded) { rmasses[c.gen][i-c.Tmin].list.add(mass/startmass);}
				else { umasses[c.gen][i-c.Tmin].list.add(mass/startmass);}
			}
		}
				
		try {
			PrintWriter pw = new PrintWriter(filename);
			String header = "Frame";
			for(int i=0; i<gens; i++) 
				header += ",TdivGen"+i;
			header += ",Frame";
			for(int i=0; i<gens; i++) 
				header += ",TdieGen"+i;
			header += ",Frame";
			for(int i=0; i<gens; i++) 
				header += ",TdecideGen"+i;
			header += ",Frame";
			for(int i=0; i<gens; i++) 
				header += ",#CellsGen"+i;
			header += ",TotalCells,Frame";
			for(int i=0; i<gens; i++) 
				header += ",MassRGen"+i;
			for(int i=0; i<gens; i++) 
				header += ",MassUGen"+i;
			for(int i=0; i<gens; i++) 
				header += ",MassSDRGen"+i;
			for(int i=0; i<gens; i++) 
				header += ",MassSDUGen"+i;
			for(int i=0; i<gens; i++) 
				header += ",TdivsGen"+i;
			for(int i=0; i<gens; i++) 
				header += ",TdiesGen"+i;
			for(int i=0; i<gens; i++) 
				header += ",PrRespondGen"+i+","+(((double)responders[i])/((double)(responders[i]+nonresponders[i])));
			for(int i=0; i<gens; i++) 
				header += ",PrQuiescentGen"+i+","+(((double)nonresponders[i])/((double)(responders[i]+nonresponders[i])));
			for(int i=0; i<gens; i++) 
				header += ",PrGrowAndDivGen"+i+","+(((double)prGrowAndDiv[i])/((double)(responders[i])));
			for(int i=0; i<gens; i++) 
				header += ",PrGrowAndDieGen"+i+","+(((double)prGrowAndDie[i])/((double)(responders[i])));
			for(int i=0; i<gens; i++) 
				header += ",PrQuiescentAndDivGen"+i+","+(((double)prQuiescentAndDiv[i])/((double)(nonresponders[i])));
			for(int i=0; i<gens; i++) 
				header += ",PrQuiescentAndDieGen"+i+","+(((double)prQuiescentAndDie[i])/((double)(nonresponders[i])));
			pw.println(header);
			// Enough rows for all 26 bins, every frame and every well-modeled cell. Rows past an
			// array's end throw and leave an empty field.
			int rows = Math.max(bins+1, Math.max(pngs.size(), wellModeled.size()));
			for(int r=0; r<rows; r++) {
				// Each histogram block starts with the lower edge of bin r, then each generation's
				// fraction of its events in that bin.
				String str = (minTdiv+r*divBinSize)+"";
				for(int i=0; i<gens; i++)
					try{
						str += ","+(((double)prTdiv[i][r])/((double)Tdivs.get(i).size()));
					} catch(Exception e) {
						str += ",";
					}
				str += ","+(minTdie+r*dieBinSize)+"";
				for(int i=0; i<gens; i++)
					try{
						str += ","+(((double)prTdie[i][r])/((double)Tdies.get(i).size()));
					} catch(Exception e) {
						str += ",";
					}
				str += ","+(minTdecide+r*pBinSize)+"";
				for(int i=0; i<gens; i++)
					try{
						str += ","+(((double)prTdecide[i][r])/((double)responders[i]));
					} catch(Exception e) {
						str += ",";
					}
				// From here r is used as a frame number, for the per-generation alive counts and
				// the mass-ratio statistics.
				str += ","+ r;
				int totalCells = 0;
				for(int i=0; i<gens; i++)
					try{
						str += ","+(genCells[i][r]);
						totalCells += genCells[i][r];
					} catch(Exception e) {
						str += ",";
					}
				str += "," + totalCells;
				str += "," + r;
				for(int i=0; i<gens; i++)
					try{
						str += ","+(rmasses[i][r].getAvg());
					} catch(Exception e) {
						str += ",";
					}
				for(int i=0; i<gens; i++)
					try{
						str += ","+(umasses[i][r].getAvg());
					} catch(Exception e) {
						str += ",";
					}
				for(int i=0; i<gens; i++)
					try{
						str += ","+(rmasses[i][r].getSD());
					} catch(Exception e) {
						str += ",";
					}
				for(int i=0; i<gens; i++)
					try{
						str += ","+(umasses[i][r].getSD());
					} catch(Exception e) {
						str += ",";
					}
				
				try{
					// Row r writes the whole list of division times of generation r in LinkedList
					// text form, such as "[12, 30]". The next block does the same for death times.
					str += ","+ Tdivs.get(r);
				} catch(Exception e) {
					str += ",";
				}

				
				try{
					str += ","+(Tdies.get(r));
				} catch(Exception e) {
					str += ",";
				}

				pw.println(str);
			}
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		info("Saved statistics to file " + filename);
	}

	/**
	 * Collects floats. getAvg returns the mean and getSD the population standard deviation,
	 * dividing by n. For 1, 2 and 3 they give 2 and sqrt(2/3) ≈ 0.816. An empty list gives NaN
	 * rather than an exception, since the division is done in floating point.
	 */
	private class FloatList {
		LinkedList<Float> list = new LinkedList<Float>();
		public float getAvg() {
			float avg = 0;
			for(float f:list) avg += f;
			return avg/list.size();
		}
		public float getSD() {
			float avg = getAvg();
			float sd = 0;
			for(float f:list) sd += Math.pow(f-avg, 2);
			return (float) Math.sqrt(sd/list.size());
		}
	}
	/**
	 * Launches program
	 * @param args
	 */
	public static void main(String[] args) {
		// The constructor does everything: it blocks in the directory dialog, then builds and
		// shows the window.
		new Tracker();
	}
}
