/*
 * Loads a directory of PNG frames, shows them in a Swing window, and lets the user place, edit and
 * link tracked cells frame by frame with keys and mouse. Each frame change goes through
 * setCurrent, which reloads the grayscale image and refreshes the shared Sobel gradient array.
 * Both the interactive cell creation and the batch optimizer read that array through
 * getClusteredHotspots, a circle-voting search for round edge clusters near a point. Cells live in
 * a set and an id map that must be changed together through addCell. Results can be saved as a
 * cell data file, a per-frame CSV table or annotated PNGs.
 */
package galdaNex;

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
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class Tracker extends JFrame {
	
	// get a handle to the Main window itself
	Tracker self = this;
	
	// references to current image
	BufferedImage 	current = null;
	BufferedImage 	sobelImage = null;
	int index = 0;	
	/**
	 * Static and shared by every instance and by the static getClusteredHotspots wrapper; it is
	 * only valid after setCurrent has run at least once, and it always describes the most recently
	 * loaded frame, not necessarily the one on screen.
	 */
	static int 		gradient[][];
	/**
	 * Half the side of the square window searched for hotspots around a point, so each search
	 * covers about 40 by 40 pixels.
	 */
	static final int hotspotRadius = 20;
	int 			current_averages[][];
	
	// images stored in memory
	int [][][]	img_averages;
	/**
	 * Highest frame index ever loaded plus one, so it only grows; revisiting earlier frames does
	 * not lower it.
	 */
	int		total_images_processed = 0;
	
	// user input data
	boolean escape_flag = false;
	
	// global parameter
	private int id = 0;
	boolean applyMinMax  = false;
	boolean color_by_score = false;
	boolean sobel = false;
	boolean continuousStitch = false;
	boolean endStitch = false;
	private static int minTrackLength = 0;
	/**
	 * Cleared while an exclusive key command runs on its worker thread and set again when it ends;
	 * while false, most other key commands and double-click cell creation are ignored.
	 */
	boolean finished_task = true;
	boolean debug = true;
	
	// image directory, display and interaction state
	File dir;
	ArrayList<File> 		pngs = new ArrayList<File>();
	Display 				disp;
	Cell 					pick;
	Cell 					daughter1 = null;
	Cell 					daughter2 = null;
	boolean ctrl_down = false;
	boolean shift_down = false;
	/**
	 * Pan anchor in image coordinates; -1 means no ctrl+right-button drag is in progress.
	 */
	int	cx = -1, cy = -1;

	// collection of all Cells and all the images
	HashSet<Cell> 					cells = new HashSet<Cell>();
	/**
	 * Must stay in step with cells; addCell updates both, and loadEverything clears both before
	 * refilling.
	 */
	HashMap<Integer, Cell> 			idmap = new HashMap<Integer, Cell>();

	/**
	 * Post-increment: returns the current counter and then advances it, so the first call gives 0,
	 * the next 1, and so on.
	 */
	public int getNextId() {
		int result = id;
		id ++;
		return result;
	}
		
	/**
	 * Orders frames by plain string comparison of file names, so "img10.png" sorts before
	 * "img2.png" unless names are zero-padded.
	 */
	private class FComparator implements Comparator<File> {
		public int compare(File arg0, File arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}
	}
	
	/**
	 * Keeps only files whose names end in png or PNG, pairing the names from list() with the File
	 * objects from listFiles() by index, then sorts them into frame order.
	 */
	private void setDir(File d) {
		dir = d;
		pngs.clear();
		
		if (debug) System.err.println("Found "
					+ d.list().length + " files in dir "+ d.getName());
		
		String [] strs = d.list();
		File [] files = d.listFiles();
		
		for (int i = 0; i < files.length; i++) {
			if ((strs[i].endsWith("png")) || (strs[i].endsWith("PNG"))) {
				pngs.add(files[i]);
			}
		}

		Collections.sort(pngs, new FComparator());
		// One tiny placeholder array per frame; the per-frame averages are not filled here.
		img_averages = 	new int[pngs.size()][1][1];
	}
	
	/**
	 * Wraps any index into range before loading, so stepping past either end cycles around; with
	 * 50 frames, -1 becomes 49 and 120 becomes 20.
	 */
	private void setCurrent(int new_index) {
		// Java's remainder keeps the sign of the dividend, so a negative index stays negative here
		// and is shifted up on the next line.
		new_index %= pngs.size();
		if (new_index < 0) new_index = pngs.size()+new_index;
		
		current = null;		
		if (applyMinMax) {
			// With the F2 toggle on, the frame is passed through Static.adjustMinMax before the
			// gradient is computed, so the hotspot search also sees the adjusted image.
			current = Static.adjustMinMax(getImage(new_index));
		} else {
			current = getImage(new_index);
		}
		
		// sobel transform for the current image
		sobelImage = Static.getSobelTransformed(current);
		// Refreshes the shared static gradient; everything that searches for hotspots afterwards
		// uses this frame's edges.
		gradient = Static.getIntArray(sobelImage);
		
		// increment counter of images processed
		total_images_processed = Math.max(total_images_processed, new_index+1);
		
		// change current index
		index  = new_index;
		
		setTitle(
				"TrackerMax by Doe J., Example Lab (C) 2013. Current Frame = " 
				+ index + "/" + pngs.size());
	}
	

	/**
	 * Batch tracker run from shift+R: for every frame after the first it loads the frame, prepares
	 * each cell that has a waypoint position there, then repeatedly calls iterate on the cells in
	 * random order until no cell reports a change, and finally snaps each cell with finalize.
	 * Escape stops it at the start of the next frame.
	 */
	private void optimizeCellsToTracks() {
		
		// this is a primary iterative routine. 
		
		HashMap<Cell, HashSet<Cell>> nearbys = new HashMap<Cell, HashSet<Cell>>();
		// Running mean of seconds per frame, used for the progress estimate.
		double avgTime = 0;
		
		// Loop over all frames
		for (int t = 1; t < pngs.size(); t++) {
			// Checked once per frame, so a long frame still finishes before the run stops; the
			// flag is cleared so the next run starts normally.
			if (escape_flag) {escape_flag = false; break;}
			
			long time = System.currentTimeMillis();
			
			// Set current image
			setCurrent(t);
			// Neighbour sets are rebuilt for every frame, because cell positions differ between
			// frames.
			nearbys.clear();
			
			// look at all cells that have a waypoint position in this frame
			ArrayList<Cell> currentCells = new ArrayList<Cell>();
			for (Cell c : cells) {
				if (c.getWaypointPosition(t) != null) {
					// Inserting at a random position gives a random starting order independent of
					// the hash set's iteration order.
					currentCells.add((int) (Math.random()*currentCells.size()), c);
				}
			}
			
			// Iterates over a copy because cells without points are removed from currentCells
			// inside the loop.
			for (Cell c : new ArrayList<Cell>(currentCells)) {
				// prepare optimization. First, get a nearby area for optimization
				DoublePoint position = c.getWaypointPosition(index);
				boolean[][][] clusteredSpots = Tracker.getClusteredHotspots(position.x - hotspotRadius, position.x + hotspotRadius, position.y - hotspotRadius, position.y + hotspotRadius);
				c.prepareOptimization(t, gradient, clusteredSpots, position);

				// Cells that produced no points for this frame are dropped from the frame's
				// optimization and are not finalized.
				if (c.getPoints(t) != null) {
					// register nearby cells for coercing by
					nearbys.put(c, getNearby(c, 10, t));
				} else currentCells.remove(c);
			}
			
			// keep optimizing until convergence
			boolean changing = true;
			// A cell returning 1 from iterate means it moved, which triggers another full pass;
			// the loop ends only after a pass in which no cell returns 1.
			while (changing) {
				// shuffle cells to decrease bias
				changing = false;
				// Reshuffling each pass varies which cell is updated first, because a cell's
				// neighbours may already have moved in this pass.
				Collections.shuffle(currentCells);
				
				for (Cell c : currentCells) {
					int result = c.iterate(gradient, nearbys.get(c) , t, c.getWaypointPosition(t));
					
					if (result == 1) {
						changing = true;
					}
				}
				
				// debug
				boolean drawing = false;
				// Hard-wired off; when switched on, every pass is repainted with a short pause so
				// convergence can be watched.
				if (drawing) {
					paint();
					try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
				}
				
			}
			
			// finalize all cells to snap to their best contour for saving
			for (Cell c : currentCells) {
				c.finalize(current, t, 1.0f);
			}
			
			double seconds = (System.currentTimeMillis()-time)/1000.0;
			// Incremental mean: with 2 s for frame 1 and 4 s for frame 2, the average becomes (2*1
			// + 4)/2 = 3 s.
			avgTime = (avgTime*(t-1) + seconds)/t;
			// Remaining frames times the mean time, in minutes; with 100 frames, t = 40 and 3 s
			// per frame this gives 60*3/60 = 3 minutes.
			double minutes_left = (pngs.size()-t)*avgTime/60.0;
			
			info(
				String.format("Finished frame: %d cells %d. Took %3.2f s, Avg %3.2f s, ETA in %3.2f m",
					t, currentCells.size(), seconds, avgTime, minutes_left));
		}
	}
		
	public Tracker() {
		initialize();
	}
	
	public void addCell(Cell c) {
		cells.add(c);
		idmap.put(c.id, c);
	}
	
	public Cell getCellById(int cellid) {
		return idmap.get(cellid);
	}

	/**
	 * Reads the file from disk on every call and converts it to grayscale; a read failure prints
	 * the trace and returns null.
	 */
	private BufferedImage getImage(int index) {

		if (dir != null) {
			try {
				return Static.getGrayscale(ImageIO.read(pngs.get(index%pngs.size())));				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Writes every frame with the cell overlay into a chosen directory; it also calls setCurrent
	 * for each frame so that index, which the painter uses, matches the frame being drawn.
	 */
	private void saveImages() {
		File dir = Dialogs.getSaveDir("Save images to dir");
		if (dir == null) return;
		for (int i = 0; i < pngs.size(); i++) {
			setCurrent(i);
			BufferedImage img = getImage(i);

			// now draw over the image...
			BufferedImage ioimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// Draws the cells onto a fresh ARGB copy rather than onto the grayscale frame itself;
			// the boolean flags and numbers select the overlay options used by
			// Static.paintOnGraphics.
			Static.paintOnGraphics((Graphics2D)ioimg.getGraphics(), img, false, true, true, true, false, null, 1.0, 0, 0, cells, index, pick);

			try {
				// The frame number is space-padded to four characters, so frame 7 of "a.png"
				// becomes "a.png_processed_   7.png".
				ImageIO.write(ioimg, "PNG",
						new File(
							dir.getAbsolutePath() + File.separator +
							pngs.get(i).getName()+"_processed_"+String.format("%4d.png", i)
						));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		info("Saved all images!");
	}
	
	/**
	 * Queues the message on the display and repaints at once, so it appears even when called from
	 * a worker thread during a long run.
	 */
	private void info(String string) {
		disp.addMessage(string);
		paint();
	}

	/**
	 * Blocks until the user chooses a directory that contains at least one PNG, then builds the
	 * display, attaches all input listeners and shows the window; cancelling the dialog just shows
	 * it again.
	 */
	private void initialize() {
		// Ask user for directory
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText("Load");
		fc.setCurrentDirectory(new File("."));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);

		boolean loading = true;
		while (loading) {
			int val = fc.showOpenDialog(this);
			
			if (val == JFileChooser.APPROVE_OPTION) {
				if (fc.getSelectedFile().isDirectory()) {
					setDir(fc.getSelectedFile());
					if (!pngs.isEmpty()) {
						// Loading frame 0 here is required: the window sizing below reads
						// current's width and height, and setCurrent does not paint, so it is safe
						// before disp exists.
						setCurrent(0);
						loading = false;
					}
					
				}
			}
		}
		
		// Create the display
		if (disp == null) disp = new Display(this);
		disp.addMessage("Welcome to TrackerMax 2013! Get ready to track some cells!");
		
		// Add the Key listener to the Display
		disp.addKeyListener(
			new KeyListener() {
				public void keyTyped(java.awt.event.KeyEvent e) {}
				// Each release starts a new thread for its command, so long work does not block
				// the event thread; Escape, I, T and G always run, even during an exclusive task,
				// so they can stop or change a running job.
				public void keyReleased(final java.awt.event.KeyEvent event) {
					// skip too many commands at once
					if (
							(event.getKeyCode() != KeyEvent.VK_ESCAPE)
							&& (event.getKeyCode() != KeyEvent.VK_I)
							&& (event.getKeyCode() != KeyEvent.VK_T)
							&& (event.getKeyCode() != KeyEvent.VK_G)
							&& (!finished_task)) return;
					
					final boolean exclusive = (event.getKeyCode() != KeyEvent.VK_ESCAPE)
							&& (event.getKeyCode() != KeyEvent.VK_I)
							&& (event.getKeyCode() != KeyEvent.VK_T)
							&& (event.getKeyCode() != KeyEvent.VK_G);
					// Only exclusive commands take the busy flag; it is given back at the end of
					// run, after all command branches.
					if (exclusive) finished_task = false;
					new Thread() {
						public void run() {
							
							// See if key has hotkey associated with it!
							if (event.getKeyCode() == KeyEvent.VK_D) {
								setCursor(Cursor.WAIT_CURSOR);
								// Shift with D steps 100 frames forward instead of 1; setCurrent
								// wraps past the last frame.
								if (shift_down) setCurrent(index+100);
								else setCurrent(index+1);											
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							if (event.getKeyCode() == KeyEvent.VK_E) {
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index+20);
								else setCurrent(index+5);								
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							if (event.getKeyCode() == KeyEvent.VK_PAGE_UP) {
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index+25);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}					
							
							if (event.getKeyCode() == KeyEvent.VK_A) {
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index-100);
								else setCurrent(index-1);								
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							if (event.getKeyCode() == KeyEvent.VK_Q) {
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index-20);
								else setCurrent(index-5);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							// Each step only changes the frame index; the step is wrapped inside
							// setCurrent, so paging back from frame 10 by 25 with 50 frames lands
							// on frame 35.
							if (event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index-25);		
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}	
																							
							if (event.getKeyCode() == KeyEvent.VK_F3) {
								setCursor(Cursor.WAIT_CURSOR);
								// Only flips the flag and repaints; the display reads the flag
								// when it draws.
								sobel = !sobel;
								System.err.println("Sobel is now "+sobel);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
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
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(0); info("Back to frame 0");
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							if (event.getKeyCode() == KeyEvent.VK_END) {
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(pngs.size() - 1); info("To the end");
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
														
							if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
								// Read by optimizeCellsToTracks at the start of each frame; it has
								// no effect if no batch run is active.
								escape_flag = true;
								info("Escape flag is set!");
							}
							
							if (event.getKeyCode() == KeyEvent.VK_F9) {
								saveImages();
							}
							
							// load cells at a given menu/key
							if (event.getKeyCode() == KeyEvent.VK_F1) {
								setCursor(Cursor.WAIT_CURSOR);
								// The same key both asks for the file and loads it; loadEverything
								// replaces all current cells.
								loadEverything(Dialogs.getOpenFile("dat", "load all cells from file"));
								
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}			

							// Picks the unfinished cell whose last waypoint ends soonest after the
							// current frame and jumps there; a cell with no waypoints is ranked by
							// lastFrame(index) instead, and divided or gone cells with waypoints
							// are skipped.
							if (event.getKeyCode() == KeyEvent.VK_N) {	
								setCursor(Cursor.WAIT_CURSOR);
								Cell best = null;
								// Sentinel larger than any frame. If no cell qualifies, the frame
								// stays as it is.
								int earliest_waypoint =  999999;
								
								for (Cell c : cells) {
									if (c.waypoints.size() > 0) {
										if (
												(c.waypoints.get(
														c.waypoints.size()-1).end < earliest_waypoint	
												) && 
												(c.waypoints.get(
														c.waypoints.size()-1).end > index
												)
												&& (c.Tdiv == -1)
												&& (c.Tgone == -1)
											) {
											best = c;
											earliest_waypoint = c.waypoints.get(
													c.waypoints.size()-1
													).end;
										}
									} else {
										if (c.lastFrame(index) < earliest_waypoint) {
											best = c;
											earliest_waypoint = c.lastFrame(index);
										}
									}
								}
								pick = best;
								if (best != null) setCurrent(earliest_waypoint);
								
								if (best != null) {					
									info("The earliest cell path is at frame:"+earliest_waypoint+" now editing cell: "+best.id);
								}
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							// Mirror of the N key: picks the cell whose last waypoint ends latest
							// before the current frame; if no cell qualifies, earliest_waypoint
							// stays 0 and the view goes to frame 0.
							if (event.getKeyCode() == KeyEvent.VK_B) {	
								setCursor(Cursor.WAIT_CURSOR);
								Cell best = null;
								int earliest_waypoint =  0;
								
								for (Cell c : cells) {
									if (c.waypoints.size() > 0) {
										if (
												(c.waypoints.get(
														c.waypoints.size()-1).end > earliest_waypoint	
												) && 
												(c.waypoints.get(
														c.waypoints.size()-1).end < index
												)
												&& (c.Tdiv == -1)
												&& (c.Tgone == -1)
											) {
											best = c;
											earliest_waypoint = c.waypoints.get(
													c.waypoints.size()-1
													).end;
										}
									} else {
										if (c.lastFrame(index) > earliest_waypoint) {
											best = c;
											earliest_waypoint = c.lastFrame(index);
										}
									}
								}
								pick = best;
								setCurrent(earliest_waypoint);
								
								if (best != null) {					
									info("The earliest cell path is at frame:"+earliest_waypoint+" now editing cell: "+best.id);
								}
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							// With a picked cell, jumps to the end of the waypoint covering the
							// current frame, or when already at that end, to the end of the
							// waypoint covering the next frame.
							if (event.getKeyCode() == KeyEvent.VK_W) {
								if (pick != null) {
									// get the next waypoint or set the frame to the next one
									Waypoint current = pick.getWaypointAt(index);
									
									if (current != null) {
										if (index < current.end) {
											setCurrent(current.end);
										} else {
											Waypoint next = pick.getWaypointAt(index+1);
											if (next != null) {
												setCurrent(next.end);
											}
										}
										paint();
									}
								}	
							}
							
							// Backward counterpart of W: goes to the start of the current
							// waypoint, or from its start to the start of the waypoint covering
							// the previous frame.
							if (event.getKeyCode() == KeyEvent.VK_S) {
								if (pick != null) {
									// get the previous waypoint or set the frame to the previous one
									Waypoint current = pick.getWaypointAt(index);
									
									if (current != null) {
										if (index > current.start) {
											setCurrent(current.start);
										} else {
											Waypoint next = pick.getWaypointAt(index-1);
											if (next != null) {
												setCurrent(next.start);
											}
										}
										paint();
									}
								}	
							}
							
							if (event.getKeyCode() == KeyEvent.VK_F) {
								setCursor(Cursor.WAIT_CURSOR);
								setCursor(Cursor.DEFAULT_CURSOR);
							}	
							// Turn Gamma Correction on and off with F2
							if (event.getKeyCode() == KeyEvent.VK_F2) {
								setCursor(Cursor.WAIT_CURSOR);
								// The toggle takes effect only when the frame is reloaded, so the
								// current frame is reloaded at once.
								applyMinMax = !applyMinMax;
								info("Gamma correction is "+applyMinMax);
								setCurrent(index);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}							
							
							if (event.getKeyCode() == KeyEvent.VK_F4) {
								color_by_score = !color_by_score;
								info("Set color by score to: "+color_by_score);
							}
							
							// save all cells to a dat file
							if (event.getKeyCode() == KeyEvent.VK_F5) {
								setCursor(Cursor.WAIT_CURSOR);
								saveEverything(Dialogs.getSaveFile("dat", "Save all cells to file"));
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							// save CSV file with all the data
							if (event.getKeyCode() == KeyEvent.VK_F6) {
								setCursor(Cursor.WAIT_CURSOR);
								File csv = Dialogs.getSaveFile("csv", "Save all cell stats to file");
								// Only runs when a file was chosen; cancelling the dialog leaves
								// nothing written.
								if (csv != null) saveToCSV(csv.getAbsolutePath());
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							if (event.getKeyCode() == KeyEvent.VK_F7) {
								setCursor(Cursor.WAIT_CURSOR);
								setCursor(Cursor.DEFAULT_CURSOR);
							}
														
							// Run iterative transformation over all images
							if (event.getKeyCode() == KeyEvent.VK_R) {
								// The full batch run needs shift+R, so a plain R press does
								// nothing.
								if (shift_down) {
									setCursor(Cursor.WAIT_CURSOR);
									optimizeCellsToTracks();
									setCursor(Cursor.DEFAULT_CURSOR);
								}
							}
							
							// Modifiers are cleared after every command, so shift or ctrl must be
							// pressed again for the next one.
							ctrl_down = false;
							shift_down = false;
							if (exclusive) finished_task = true;
						}
					}.start();
				}
				
				// Records modifier state when any key goes down; the release thread reads these
				// flags later.
				public void keyPressed(final java.awt.event.KeyEvent event) {
					ctrl_down = event.isControlDown();
					shift_down = event.isShiftDown();					
				}
			}
		);
		
		disp.addMouseListener(
			new MouseListener() {
				public void mouseClicked(MouseEvent arg0) {}
				public void mouseEntered(MouseEvent arg0) {}
				public void mouseExited(MouseEvent arg0) {}

				public void mousePressed(MouseEvent event) {
					// Add cell to tracking list
					int clickx = (int) Math.round((event.getX()+disp.centerx)/disp.zoom);
					int clicky = (int) Math.round((event.getY()+disp.centery)/disp.zoom);
					
					if (event.getButton() == MouseEvent.BUTTON3) {
						// Ctrl with a single right click starts a pan and stores the anchor used
						// by mouseDragged.
						if ((event.getClickCount() == 1) && (ctrl_down)) {
							cx = clickx; cy = clicky;
							
						}
					}
					System.err.println("Clicked: "+cx+","+cy);	
					
					if (event.getButton() == MouseEvent.BUTTON1) {
						if (pick != null) {
							if (
									(!ctrl_down)
									&& (!shift_down)
								) {
								
								// Plain left click sets the picked cell's waypoint for this frame
								// at the click point.
								pick.addWaypoint(index, clickx, clicky);
								paint();
								
							} else if (
									(shift_down)
									&& (!ctrl_down)
								) {
								
								// discard waypoint
								pick.removeWaypoint(index);
								paint();
								
							} else if (
									(ctrl_down)
									&& (shift_down)
							) {
								
								// set mitosis mode
								if (daughter1 == null) {
									// set first daughter and exit
									daughter1 = new Cell(index, getNextId(), clickx, clicky, pick);
								} else {
									// set second daughter and complete loop
									daughter2 = new Cell(index, getNextId(), clickx, clicky, pick);
									addCell(daughter1);
									addCell(daughter2);
									pick.Tdiv = index;
									pick = daughter1;
									daughter1 = daughter2 = null;
									paint();
								}
							}							
						}
					}
					else if (event.getButton() == MouseEvent.BUTTON3) {
						// try to pick cell 
						if ((event.getClickCount() == 1) && (!ctrl_down)) {
							pick = null;
							for (Cell c : cells) {
								if (c.insideSimple(clickx, clicky, index)) {
									pick = c;
									break;
								}								
							}
							
							if (pick == null) {
								double best_distance = 9999999.0;
								Cell best = null;
								for (Cell c : cells) {
									DoublePoint position = c.getWaypointPosition(index);
									if (position == null) continue;
									if (position.squaredDistance(clickx, clicky) < best_distance) {
										best = c;
										best_distance = position.squaredDistance(clickx, clicky);
									}
								}
								// The limit is on squared distance, so the nearest waypoint must
								// lie within 5 pixels of the click.
								if ((best != null) && (best_distance < 25)) {
									pick = best;
									info( "Selected "+pick.id);
									paint();
								}
								
							} else {
								info( "Cell: "+pick.id+
										" X:"+pick.getCOM(index).x+
										" Y:"+pick.getCOM(index).y+									
										" A:"+pick.getArea(index));
								setTitle("Placing cell "+pick.id+
										" x: "+pick.getCOM(index).x+
										" y: "+pick.getCOM(index).y+									
										" area: "+pick.getArea(index));
							}	
							paint();
							return;
						}
						
						// double click to add a new cell for tracking
						if ((event.getClickCount() == 2) && finished_task) {
							if (debug) System.err.println("Adding new cell");
							
							// Ensures the shared gradient exists before the hotspot search reads
							// it.
							if (gradient == null) {
								setCurrent(index);
							}
							
							boolean [][][] clusteredSpots = Tracker.getClusteredHotspots(clickx - hotspotRadius, clickx + hotspotRadius, clicky - hotspotRadius, clicky + hotspotRadius);
							Cell newcell = new Cell(self, gradient, clusteredSpots, index, getNextId(), (short)clickx, (short)clicky);
							addCell(newcell);
		
							pick = newcell;
							pick.finalize(current, index, 1.0f);
							
							setTitle("Created new cell for tracking: "+pick.id);
			
							disp.updateUI();
						}
					}
				}
				public void mouseReleased(MouseEvent event) {
					// Any button release ends panning.
					cy = cx = -1;
				}
			}
		);

		disp.addMouseMotionListener(
			new MouseMotionListener() {
				public void mouseDragged(MouseEvent e) {
					// Only pans when a ctrl+right-button anchor was set on press.
					if (cx != -1) {
						int clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
						int clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
						
						// pan image 
						disp.centerx += (cx - clickx)*disp.zoom;
						disp.centery += (cy - clicky)*disp.zoom;
						
						// get X and Y again after pane repositioning
						clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
						clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
						// The anchor is recomputed after the shift so the next drag event measures
						// from the new view.
						cx = clickx; cy = clicky;
						paint();
					}
				}

				public void mouseMoved(MouseEvent arg0) {}
			}
		);

		disp.addMouseWheelListener(
			new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					try {
						if (e.getWheelRotation() > 0) {
							disp.zoom = disp.zoom*1.5;
						} else {
							disp.zoom = disp.zoom/1.5;
						}
						// Each wheel step multiplies or divides zoom by 1.5, clamped to between
						// 0.05 and 20; from 1 one step gives 1.5, two give 2.25.
						disp.zoom = Math.max(0.05, Math.min(20, disp.zoom));
						
						disp.setPreferredSize(new Dimension(
								(int)(current.getWidth()*disp.zoom), (int)(current.getHeight()*disp.zoom)));						
						self.setPreferredSize(new Dimension(self.getWidth(), self.getHeight()));
						self.pack();
						
						// Any exception from resizing or painting is swallowed, so a failed zoom
						// step leaves the window as it was.
						paint();
					} catch (Exception e1) {}					
				}
			}
		);
		
		// Execute vizualization...
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// Starts the display at the frame's size at zoom 1; current was loaded by the directory
		// loop above.
		disp.setPreferredSize(new Dimension(current.getWidth(), current.getHeight()));
		cp.add(disp, BorderLayout.CENTER);		
		cp.invalidate();
		
		pack();
		
		disp.requestFocus();
		
		// Configure and show the frame
		setSize(800, 600);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(true);
		setTitle("TrackerMax by John Doe 2013. Example Lab");
		setVisible(true);
	}

	/**
	 * Returns every cell present at the given time whose centre lies within distance of the given
	 * cell's centre, compared as squared values (distance 10 means squared distance at most 100);
	 * the cell itself is included whenever it exists at that time.
	 */
	private HashSet<Cell> getNearby(Cell cell, int distance, int time) {
		HashSet<Cell> nearby = new HashSet<Cell>();
		
		// get all cells within distance of a given cell
		for (Cell c :cells) {
			if (!c.exists(time)) continue;
			if (c.getCOM(time).squaredDistance(cell.getCOM(time)) <= distance * distance) nearby.add(c);
		}

		return nearby;
	}

	/**
	 * Repaints synchronously instead of queueing a repaint; any painting exception is ignored.
	 */
	private void paint() {
		try {
			disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
		} catch (Exception e) {}
    }	
	
	// save everything to the file
	private void saveEverything(File saveFile) {
		if (saveFile == null) return;
		try {
			PrintWriter pw = new PrintWriter(saveFile);
			for (Cell c : cells) {
				// Only cells whose lifeSpan up to the last frame exceeds 20 are written, so
				// shorter tracks are left out of the file.
				if (c.lifeSpan(pngs.size()-1) > 20) c.saveSelf(pw);
			}
			pw.close();
			
			if (debug) System.err.println("Saved everything");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	// load everything from the file
	private void loadEverything(File openFile) {
		Scanner s = null;
		try {
			s = new Scanner(openFile);
			cells.clear();
			idmap.clear();
			
			while (s.hasNextLine()) {
				Cell c = new Cell(self, s);
				addCell(c);
				// Tracks the largest loaded id; the increment in the finally block then puts the
				// next new id above every loaded one.
				id = Math.max(id, c.id);
				// Reports progress once per ten loaded cells.
				if (cells.size()%10 == 0)  info("Loaded "+cells.size()+" cells.");
			}
			
			disp.updateUI();
		} catch (Exception e) {
			e.printStackTrace();
			info("Could not load cells: "+e);
		} finally {
			id ++;
			if (s != null) s.close();
		}
	}
	
	// call this function to get all the thresholded hotspots for a given set of parameters. 
	public static final boolean[][][] getClusteredHotspots (double xmin, double xmax, double ymin, double ymax) {
		return getClusteredHotspots (
				10, gradient, 
				15000, 30000,
				15, 3, (int)Math.max(0, xmin), (int)Math.min(gradient.length - 1, xmax), (int)Math.max(0, ymin), (int)Math.min(gradient[0].length - 1, ymax));				
	}
		
	/**
	 * Circle-voting search for round edge clusters: each edge pixel in the window votes for
	 * possible centres at every radius, vote peaks above a radius-dependent threshold are grown by
	 * flood fill, and each cluster's rounded centroid is marked in the result indexed by radius, x
	 * and y.
	 */
	public static final boolean[][][] getClusteredHotspots (
				int maximum_radius, int[][] gradient, int edge_threshold, int accumulator_threshold, double min_vote, double vote_per_r,
				int xmin, int xmax, int ymin, int ymax
			) {
		
		// declare required arrays
		boolean[][][] clustered = new boolean[maximum_radius + 1][gradient.length][gradient[0].length];
		int [][][] accumulator = new int[maximum_radius + 1][gradient.length][gradient[0].length];
		
		// get a list of edge pixels
		LinkedList<ShortPoint> edgePixels = new LinkedList<ShortPoint>();
		// The upper bounds are exclusive here and in the filtering loop below, so the pixel at
		// xmax or ymax is not scanned.
		for (int i = xmin; i < xmax; i++) {
			for (int j = ymin; j < ymax; j++) {
				try {
					if (gradient[i][j] > edge_threshold)edgePixels.add(new ShortPoint(i, j));
				} catch (Exception e) {
					// skip pixels outside the gradient bounds
					continue;
				}
			}
		}

		// create circle points
		ArrayList<LinkedList<ShortPoint>> circlePoints = new ArrayList<LinkedList<ShortPoint>>(); 
		// List r-1 holds the offsets for radius r, so there are exactly maximum_radius lists.
		for (int rr = 0; rr < maximum_radius; rr++) {
			circlePoints.add(new LinkedList<ShortPoint>());
		}
		
		for (int i = -maximum_radius; i <= maximum_radius; i++) {
			for (int j = -maximum_radius; j <= maximum_radius; j++) {
				// get distance to origin
				int r = (int) Math.round(Math.sqrt(i*i+j*j));
				if ((r > maximum_radius) || (r <= 0)) continue;
				circlePoints.get(r-1).add(new ShortPoint(i, j));
			}
		}
				
		// now we add all the contributions of edge point circle
		for (int r = 1; r <= maximum_radius; r++) {
			LinkedList<ShortPoint> points = circlePoints.get(r-1); 
			
			for (ShortPoint point : edgePixels) {
				for (ShortPoint sp : points) {
					// Every candidate centre gets 3 votes and each of its four direct neighbours
					// 1, smoothing the peaks; votes that fall outside the array are dropped by the
					// empty catch blocks.
					try {accumulator[r][point.x + sp.x][point.y + sp.y]+=3;} catch (Exception e) {}					
					try {accumulator[r][point.x + sp.x + 1][point.y + sp.y]++;} catch (Exception e) {}
					try {accumulator[r][point.x + sp.x - 1][point.y + sp.y]++;} catch (Exception e) {}
					try {accumulator[r][point.x + sp.x][point.y + sp.y + 1]++;} catch (Exception e) {}
					try {accumulator[r][point.x + sp.x][point.y + sp.y - 1]++;} catch (Exception e) {}
				}
			}
		}
		
		// now we take the hough space and filter it like a particle filter
		for (int r = maximum_radius; r >= 1; r--) {
			// The vote threshold grows with circumference; with a base of 15 and 3 per unit,
			// radius 1 needs more than 24 votes and radius 10 more than (int)109.2 = 109.
			int threshold = (int)(min_vote + vote_per_r*Math.PI*r);
			
			for (int i = xmin; i < xmax; i++) {
				for (int j = ymin; j < ymax; j++) {
								
					// get threshold for a given magnitude of radius
					if (accumulator[r][i][j] <= threshold) continue;
					
					// if above threshold..
					LinkedList<ShortPoint> hotspot = Static.floodFillThreshold(
									accumulator[r], gradient, i, j, threshold, accumulator_threshold
									);
					
					double centerx = 0, centery = 0;
					for (ShortPoint sp : hotspot) {
						centerx += sp.x; centery += sp.y;
						accumulator[r][sp.x][sp.y] = 0;
					}
					int x = (int) Math.round(centerx/hotspot.size());
					int y = (int) Math.round(centery/hotspot.size());
					
					// Single-pixel clusters are discarded; the flood-filled region always holds at
					// least the seed, so the division above never divides by zero.
					if (hotspot.size() > 1)	clustered[r][x][y] = true;
				}
			}
		}

		return clustered;
	}
	

	/**
	 * Formats the current local time with DATE_FORMAT_NOW.
	 */
	public static String now() {
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	    return sdf.format(cal.getTime());
	}
	
	/**
	 * Uses hyphens between hours, minutes and seconds rather than colons.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";
	
	// generate a set of CSV data files. 
	private void saveToCSV(String filename) {
		// 1. compute the modeled masses of all cells
		if (debug) System.err.println("Saving cell properties to csv file.");
		for (Cell c : cells) {
			// Modeled masses must be computed before the stats are read, since the table includes
			// them.
			c.setModeledMasses();
		}

		// 2. Create a CSV file
		try {
			
			// The format of saving: a header line with the frame number, then for all cells
			// Score, Area, Mass, ModeledMass, Compactness, X, Y
			
			// total number of entries
			int maximum_frame = pngs.size();
			
			PrintWriter pw = new PrintWriter(filename);
			String header = "Frame#";
			// Cells are numbered 1..n by their position in the set's iteration order, not by cell
			// id; the row loop walks the set in the same order, so each column keeps the same
			// cell.
			for (int i =0; i < cells.size(); i++) header+= ",Score "+(i+1);
			for (int i =0; i < cells.size(); i++) header+= ",Area "+(i+1);
			for (int i =0; i < cells.size(); i++) header+= ",Mass "+(i+1);
			for (int i =0; i < cells.size(); i++) header+= ",ModeledMass "+(i+1);
			for (int i =0; i < cells.size(); i++) header+= ",Compactness "+(i+1);
			for (int i =0; i < cells.size(); i++) header+= ",X Cell "+(i+1);
			for (int i =0; i < cells.size(); i++) header+= ",Y Cell "+(i+1);
			
			pw.println(header);
			
			for (int t = 0; t < maximum_frame; t++) {
				if (debug) System.err.println(t+"/"+maximum_frame);
				
				// get stats for all cells at this timepoint
				double [][] data = new double[cells.size()][7];
				
				int count = 0;
				StringBuilder sb = new StringBuilder(t + 1);
				for (Cell c: cells) {
					if (c.getStats(t) != null) {
						data[count][0] = c.getStats(t).fate_score;
						data[count][1] = c.getStats(t).area;
						data[count][2] = c.getStats(t).mass;
						data[count][3] = c.getStats(t).modeledMass;
						data[count][4] = c.getStats(t).compactness;
						
						data[count][5] = c.getStats(t).x;
						data[count][6] = c.getStats(t).y;
						
					} 
					// Increments for every cell, with or without stats, so a cell keeps its column
					// position.
					count++;
				}
				
				sb.append(t);
				for (int i =0; i < cells.size(); i++) {
					sb.append(","); sb.append(data[i][0]);
				}
				
				for (int i =0; i < cells.size(); i++) {
					sb.append(",");	sb.append(data[i][1]);
				}
				
				for (int i =0; i < cells.size(); i++) {
					sb.append(",");	sb.append(data[i][2]);
				}
				
				for (int i =0; i < cells.size(); i++) {
					sb.append(",");	sb.append(data[i][3]);
				}
				
				for (int i =0; i < cells.size(); i++) {
					sb.append(",");	sb.append(data[i][4]);
				}
				
				for (int i =0; i < cells.size(); i++) {
					sb.append(",");	sb.append(data[i][5]);
				}
				
				for (int i =0; i < cells.size(); i++) {
					sb.append(",");	sb.append(data[i][6]);
				}
				pw.println(sb.toString());
				
				// Shows progress once per ten frames.
				if (t%10 == 0) info("Saved frame "+t+" to "+filename);
			}
			
			if (debug) System.err.println("Saved everything "+cells.size()+" cells and "+maximum_frame+" frames");
						
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Everything runs from the constructor, which blocks on the directory dialog before showing
	 * the window.
	 */
	public static void main(String [] args) {
		new Tracker();
	}
}
