/*
 * Runs a Swing window for following cells through a folder of grayscale frames and exporting their
 * tracks. The user picks a cell and lays waypoints with mouse and keys; getClusteredHotspots votes
 * circle centres from Sobel edges, getCellCandidatesNearby turns them into candidates, and
 * predictTrack or predictAllTracks chain the nearest into waypoints. optimizeCellsToTracks walks
 * the frames, calling setCurrent so the shared static gradient matches each frame before Preparer
 * and Iterator threads fit every cell against it and its neighbours from the region grid. Event
 * handlers, worker threads and the autosave timer all share index, current, gradient, cells, pick
 * and escape_flag.
 */
package garviTec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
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

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

/**
 * The frame owns all tracking state itself: the loaded frames, the cell set, the selection and the
 * widgets. The nested thread classes reach it through the enclosing instance, so they read the
 * same index, gradient and cells as the event handlers.
 */
public class Tracker extends JFrame {

	
	/**
	 * Orders frame files by String.compareTo on their names, which compares character by
	 * character; img10.png therefore sorts before img2.png, so frames follow the intended order
	 * only when numbers in the names are padded to equal width.
	 */
	private class FComparator implements Comparator<File> {

		@Override
		public int compare(File arg0, File arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}
		
	}
	
	/**
	 * Alias for the frame, used inside anonymous listeners and threads where this would name the
	 * listener; dialogs take it as parent and long tasks switch its cursor.
	 */
	Tracker self = this;

	/**
	 * Grayscale image of the frame at index, replaced by setCurrent and setCurrentNoGradient; null
	 * until images are loaded.
	 */
	BufferedImage current = null;
	/**
	 * Sobel transform of current, refreshed only by setCurrent, so browsing with
	 * setCurrentNoGradient leaves it describing an earlier frame.
	 */
	BufferedImage sobelImage = null;
	int index = 0;
	
	/**
	 * Edge strength array shared by every instance and by the Preparer and Iterator threads.
	 * setCurrent rebuilds it from sobelImage, and it must belong to frame t before
	 * optimizeCellsToTracks hands it to Cell.iterate and volumize.
	 */
	static int[][] gradient;
	/**
	 * Half-width in pixels of the square searched for circle centres when a double right-click
	 * adds a new cell.
	 */
	static final int hotspotRadius = 10;
	/**
	 * Ring offset table: entry r-1 lists integer offsets whose rounded distance from the origin is
	 * r, for r from 1 to getMaxRadius; getClusteredHotspots and getCellCandidatesNearby walk these
	 * rings.
	 */
	ArrayList<LinkedList<ShortPoint>> circlePoints = new ArrayList<LinkedList<ShortPoint>>();
	
	int[][] current_averages;
	int[][][] img_averages;
	/**
	 * One more than the highest frame index shown so far; setCurrent and setCurrentNoGradient only
	 * ever raise it.
	 */
	int total_images_processed = 0;
	
	/**
	 * Set when Escape is released. Each long loop checks it once per pass, clears it and stops, so
	 * one press ends only the first loop that reads it.
	 */
	boolean escape_flag = false;
	
	/**
	 * Next cell id to hand out; getNextId returns it and advances it, and loadEverything moves it
	 * past the largest id read.
	 */
	private int id = 0;
	/**
	 * Toggled by F2; while true, each loaded frame goes through Static.adjustMinMax before use.
	 */
	boolean applyMinMax = false;
	
	boolean color_by_score = false;
	/**
	 * Toggled by F9; when true, optimizeCellsToTracks runs the shape iterations on its own thread
	 * with a repaint and a 30 ms pause per sweep instead of using Iterator threads.
	 */
	boolean animateBlobs = false;
	
	boolean sobel = false;
	boolean continuousStitch = false;
	boolean endStitch = false;
	
	/**
	 * Gate for key releases and for adding cells: a release is handled only while this is true or
	 * when it is Escape, and the handling thread that cleared it sets it back at the end. A double
	 * right-click adds a cell only while it is true.
	 */
	boolean finished_task = true;
	boolean debug = false;
	boolean timing = false;
	/**
	 * True after a successful save; mouse presses and handled key releases clear it. The autosave
	 * timer skips while it is true, and loadEverything keeps offering to save while it is false.
	 */
	boolean justsaved = false;
	/**
	 * True while optimizeCellsToTracks runs; key-press navigation and the autosave timer both hold
	 * off during that time.
	 */
	boolean running = false;
	
	File dir;
	
	/**
	 * Frame files of dir, sorted by name; a frame index is a position in this list.
	 */
	ArrayList<File> pngs = new ArrayList<File>();
	
	Display disp;
	CellDisplay cdisp;
	
	/**
	 * Selected cell that clicks and editing keys act on, or null when nothing is selected; the
	 * list panels, the N and B keys and right clicks change it.
	 */
	Cell pick;
	
	/**
	 * Pending division: a Ctrl+Shift left click stores the first daughter here, and the second
	 * such click creates daughter2, adds both and clears the pair.
	 */
	Cell daughter1 = null;
	Cell daughter2 = null;
	
	/**
	 * Modifier state taken from the last key press; the release handler resets both after every
	 * handled key, and the mouse handlers read them to choose an action.
	 */
	boolean ctrl_down = false;
	boolean shift_down = false;
	
	/**
	 * Last pointer position in image coordinates, kept by mouseMoved so Ctrl with a navigation key
	 * can drop a waypoint under the pointer.
	 */
	int mX = -1;
	int mY = -1;
	/**
	 * Image point where a Ctrl right-button drag began; -1 means no drag, and mouseReleased
	 * restores that.
	 */
	int cx = -1;
	int cy = -1;

	/**
	 * Frame offset added to a cell's frames to get its true time; with the defaults minFateTime is
	 * 1440 - 150 = 1290. queryStartMechanicalDeathTimes replaces both with the values entered.
	 */
	int startingTime = 150;
	int minFateTime = 1440 - startingTime;
			
	/**
	 * Latest key press, read by the navigation thread. pressed stays true until a release is
	 * handled, and donePressAction is false while a navigation step runs so a press arriving
	 * meanwhile does not start another thread.
	 */
	KeyEvent currentKeyPressed = null;
	
	boolean pressed = false;
	boolean donePressAction = true;
	
	/**
	 * All cells; addCell puts each one both in this set and in idmap, keyed by the cell's id.
	 */
	HashSet<Cell> cells = new HashSet<Cell>();
	HashMap<Integer, Cell> idmap = new HashMap<Integer,Cell>();
	
	/**
	 * Side in pixels of the square regions used to find neighbours; regions is rebuilt by
	 * populateCellRegions and set to null on every frame change.
	 */
	int region_size = 30;
	CellRegion[][] regions;
	
	/**
	 * Five views over cells filled by updateLists: dividing, dying, leaving, not yet given a fate,
	 * and placeholders. Their tab order in tabber matches the codes 0 to 4 used there.
	 */
	JList<Cell> dividing = new JList<Cell>(new DefaultListModel<Cell>());
	JList<Cell> dying = new JList<Cell>(new DefaultListModel<Cell>());
	JList<Cell> leaving = new JList<Cell>(new DefaultListModel<Cell>());
	JList<Cell> unprocessed = new JList<Cell>(new DefaultListModel<Cell>());
	JList<Cell> placeholders =new JList<Cell>(new DefaultListModel<Cell>());
	JTabbedPane tabber;
	
	JSpinner pEdge;
	JSpinner pShape;
	JSpinner pKappa;
	JSpinner pGamma;
	JSpinner pFactor;
	JSpinner pExpectedRadius;
	JSpinner pTooSmall;
	JSpinner pTooLarge;
	JSpinner pSpaceFill;
	JSpinner pEdgeThreshold;
	JSpinner pWaypoint;
	JSpinner pNeighborLin;
	JSpinner pNeighborSq;
	JSpinner pCool;
	/**
	 * Cell Size spinner; getMaxRadius returns twice its value, which bounds the ring table and the
	 * circle search.
	 */
	JSpinner cellRadius;
	JSpinner numberOfPoints;
	
	JSpinner growthThreshold;
	JSpinner endingSizeThreshold;
	JSpinner micrometerMultiplier;
	
	/**
	 * Autosave every 1000*60*10 = 600000 ms, ten minutes, into autosave.dat in the working
	 * directory; javax.swing.Timer fires it on the event thread. A tick is skipped when nothing
	 * changed since the last save, while optimization runs, or while a long task shows the wait
	 * cursor, so cells are not written while they are being changed.
	 */
	Timer autosaver = new Timer(1000*60*10,new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!justsaved && !running && self.getCursor().getType() == Cursor.DEFAULT_CURSOR) {
				File autosaveFile = new File("autosave.dat");
				try {
					// The file is rewritten from scratch on each autosave, one saveSelf call per
					// cell, the same form saveEverything writes and loadEverything reads back.
					BufferedWriter pw = new BufferedWriter(new FileWriter(autosaveFile));
					for (Cell c : cells) {
						c.saveSelf(pw);
					}
					pw.close();
					justsaved = true;
					if (debug) System.err.println("Saved everything");
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			}			
		}
	});
	
	/**
	 * Rebuilds the five list models from cells and reselects pick. Each cell goes to one list,
	 * tested in order: gen at or below -1 goes to placeholders; otherwise a set Tdiv wins, then
	 * Tdie, then Tgone, and the rest are unassigned. A cell with both Tdiv and Tdie thus shows
	 * only under Div. The list locks and then cells are always taken in this one order.
	 */
	private void updateLists() {			
		synchronized(dividing) {
		synchronized(dying) {
		synchronized(leaving) {
		synchronized(unprocessed) {
		synchronized(placeholders) {	
			((DefaultListModel<Cell>)dividing.getModel()).removeAllElements();
			((DefaultListModel<Cell>)dying.getModel()).removeAllElements();
			((DefaultListModel<Cell>)leaving.getModel()).removeAllElements();
			((DefaultListModel<Cell>)unprocessed.getModel()).removeAllElements();
			((DefaultListModel<Cell>)placeholders.getModel()).removeAllElements();
				
			// Records which list and row ended up holding pick, so the matching tab and row can be
			// selected once all lists are filled.
			int pick_list = -1;
			int pick_index = -1;			
			synchronized(cells) {
				for (Cell c : cells) {
					if (c.gen > -1) {
						if (c.Tdiv != -1) {
							((DefaultListModel<Cell>)dividing.getModel()).addElement(c);
							if (c.equals(pick)) {
								pick_list = 0;
								pick_index = dividing.getModel().getSize()-1;
							}
						} else if (c.Tdie != -1){
							((DefaultListModel<Cell>)dying.getModel()).addElement(c);
							if (c.equals(pick)) {
								pick_list = 1;
								pick_index = dying.getModel().getSize()-1;
							}
						} else if (c.Tgone != -1) {
							((DefaultListModel<Cell>)leaving.getModel()).addElement(c);
							if (c.equals(pick)) {
								pick_list = 2;
								pick_index = leaving.getModel().getSize()-1;
							}
						}
						else {
							((DefaultListModel<Cell>)unprocessed.getModel()).addElement(c);
							if (c.equals(pick)) {
								pick_list = 3;
								pick_index = unprocessed.getModel().getSize()-1;
							}
						}
					} else {
						((DefaultListModel<Cell>)placeholders.getModel()).addElement(c);
						if (c.equals(pick)) {
							pick_list = 4;
							pick_index = placeholders.getModel().getSize()-1;
						}
					}
				}
			
				if (pick_list != -1) {
					System.err.println("pick list is "+pick_list+" pick index is "+pick_index);
					switch (pick_list) {
						case 0:
							dividing.setSelectedIndex(pick_index);
							break;
						case 1:
							dying.setSelectedIndex(pick_index);
							break;
						case 2:
							leaving.setSelectedIndex(pick_index);
							break;
						case 3:
							unprocessed.setSelectedIndex(pick_index);
							break;
						case 4:
							placeholders.setSelectedIndex(pick_index);
							break;
					}
					// Tab index and list code agree because the tabs were added in the same order:
					// Div, Die, Leave, ?, Placeholders.
					tabber.setSelectedIndex(pick_list);
				}
			}
		}
		}
		}
		}
		// Paints the tab pane at once instead of waiting for a queued repaint; this method also
		// runs from the key-release worker threads during long actions.
		tabber.paintImmediately(0, 0, tabber.getWidth(), tabber.getHeight());
		}
	}

	/**
	 * Writes every loaded frame, converted to grayscale and passed through Static.renormalize with
	 * min and max, as a PNG of the same name in savefolder. A failed file is printed and skipped;
	 * Escape stops the loop and clears the flag.
	 */
	private void rescaleAndSave(File savefolder, int min, int max) {
		int counter = 0;
		long time = System.nanoTime();
		for (File f : pngs) {
			if (escape_flag) {
				escape_flag = false;
				return;
			}
			try {
				ImageIO.write(Static.renormalize(Static.getGrayscale(ImageIO.read(f)),min,max,false),"png",new File(savefolder.getAbsolutePath()+File.separator+f.getName()));
				// Whole seconds since the start; the ETA divides them by frames done in integer
				// arithmetic. After 30 s with counter 2 of 100 frames: 30/3 = 10, times 98 left
				// gives 980, over 60 gives 16 minutes.
				long elapsed = (System.nanoTime() - time) / 1000000000;
				int remaining = (int) ((elapsed / (counter+1)) * (pngs.size() - counter) / 60.0);
				info("Image rescaled to "+min+"-"+max+" and saved to "+savefolder.getName()+" "+(counter++)+"/"+pngs.size() + " come back in "+remaining+" minutes.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		info("Saved all rescaled images!");
	}

	/**
	 * Post-increment: returns the current value and then advances it, so two calls give
	 * consecutive ids.
	 */
	public int getNextId() {
		int result = id;
		id++;
		return result;
	}
		
	/**
	 * Points the tracker at folder d and collects its image files. Names are matched on a png or
	 * jpg ending in any letter case, and the name list and file list are read by the same
	 * position. img_averages gets one slot per frame.
	 */
	private void setDir(File d) {
		dir = d;
		pngs.clear();
		if (debug) System.err.println("Found "+d.list().length+" files in dir "+d.getName());
		String[] strs= d.list();
		File[] files = d.listFiles();
		for (int i=0;i<files.length;i++) {
			if (strs[i].toLowerCase().endsWith("png") || strs[i].toLowerCase().endsWith("jpg")) {
				pngs.add(files[i]);
			} 
		}
		// Name order fixes the frame order for every later step, including the file names that
		// saveImages writes.
		Collections.sort(pngs, new FComparator());
		img_averages = new int[pngs.size()][1][1];
	}
		
	/**
	 * Moves to frame new_index, wrapping it into range, loads it and computes the Sobel image and
	 * the static gradient, so optimization reads edges of this frame. regions is cleared because
	 * cell positions differ per frame.
	 */
	public void setCurrent(int new_index) {
		if (pngs.size()>0) {
			// Wraps both ways: with 100 frames, 250 becomes 50, and -3 stays -3 after % and is
			// then moved to 97.
			new_index %= pngs.size();
			if (new_index < 0) new_index = pngs.size() + new_index;
			current = null;
			if (applyMinMax) {
				current = Static.adjustMinMax(getImage(new_index));
			} else
			current = getImage(new_index);
			sobelImage = Static.getSobelTransformed(current);
			regions = null;
			
			gradient = Static.getIntArray(sobelImage);	
			
			total_images_processed = Math.max(total_images_processed,new_index+1);
			index = new_index;
			setTitle("Force Algorithm Semi-automated Tracker V2 (C) Jordan Sample Example Research Group 2013-2014. Current Frame = "+index+"/"+pngs.size());
		} else {
			info("No images loaded");
		}
		
	}
	
	/**
	 * Same as setCurrent without the Sobel work, which makes browsing and prediction faster;
	 * sobelImage and gradient keep the values from the last setCurrent.
	 */
	public void setCurrentNoGradient(int new_index) {
		if (pngs.size()>0) {
			new_index %= pngs.size();
			if (new_index < 0) new_index = pngs.size() + new_index;
			current = null;
			if (applyMinMax) {
				current = Static.adjustMinMax(getImage(new_index));
			} else
			current = getImage(new_index);
			regions = null;
			
			total_images_processed = Math.max(total_images_processed,new_index+1);
			index = new_index;
			setTitle("Force Algorithm Semi-automated Tracker(C) Jordan Sample Example Research Group 2013. Current Frame = "+index+"/"+pngs.size());
		} else {
			info("No images loaded");
		}
		
	}
	
	/**
	 * Advances all cells together one frame at a time: each round moves to the next frame and
	 * tries to add one waypoint per cell still tracked. A cell that fails drops out, and the
	 * rounds stop when none succeeds or Escape is pressed. predictTrackOneStep reads the frame
	 * from index, so the frame change comes before the cells are handed out.
	 */
	private void predictAllTracks(boolean multithread) {
		LinkedList<Cell> goodCells = new LinkedList<Cell>();
		goodCells.addAll(cells);
		if (multithread) {
			// One thread per group, sized to one less than the processor count.
			int cores = Runtime.getRuntime().availableProcessors()-1;
			boolean tracking = true;
			while (tracking) {
				if (escape_flag) {
					escape_flag = false;
					return;
				}
				tracking = false;
				// advance every still-tracked cell by one frame
				setCurrentNoGradient(index+1);
				int count = 0;
				// goodCells is refilled from the joined threads with only the cells they extended,
				// so a cell that fails once is not tried again.
				LinkedList<LinkedList<Cell>> cellGroups = Static.splitList(goodCells, cores);
				LinkedList<Predictor> predictors = new LinkedList<Predictor>();
				for (LinkedList<Cell> group : cellGroups) {
					// The Predictor constructor starts its thread, so all groups run at once and
					// are joined in the loop below.
					predictors.add(new Predictor(group,index));
				}
				goodCells.clear();
				for (Predictor p : predictors) {
					try {
						p.join();
						count+=p.count;
						goodCells.addAll(p.remaining);
						// Any group that extended a cell keeps the rounds going.
						tracking |= p.tracking;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				info("Predicted "+count+" cells for a step");
			}
		} else {
			boolean tracking = true;
			while (tracking) {
				if (escape_flag) {
					escape_flag = false;
					break;
				}
				tracking = false;
				// advance every still-tracked cell by one frame
				setCurrentNoGradient(index+1);
				int count = 0;
				LinkedList<Cell> newGoods = new LinkedList<Cell>();
				for (Cell c : goodCells) {
					boolean tracked = predictTrackOneStep(c);
					tracking |= tracked;
					if (tracked) {
						count ++;
						newGoods.add(c);
					}
				}
				goodCells = newGoods;
				info("Predicted "+count+" cells for a step");
			}
		}
	}
	
	/**
	 * Extends the track of one cell forward frame by frame from index, with a step that can grow
	 * up to 5 frames. A match adds a waypoint at the best candidate and moves ahead by step; a
	 * miss shortens the step by one and retries one frame back, and a miss at step 1 steps back
	 * one frame and stops. The loop also ends at the last frame, on Escape, or on any exception,
	 * which is printed.
	 */
	private void predictTrack(Cell c) {
		// Nothing to predict when the cell already has a waypoint at this frame.
		if (c.getWaypointAt(index) != null) return;		
		int searchRadius = 15;
		double distanceNoise = 1;
		double thresholdProbability = 0.95;
		double cumulativeThreshold = 1e-6;
		double cumulativeThreshold2 = 1e-9;
		try {
			int step = 1;
			while (true) {
				if (escape_flag) {
					escape_flag = false;
					return;
				}
				// Reference position in the frame step back: the waypoint position there, else the
				// modelled centre, else the end point of the last waypoint.
				DoublePoint dp = c.getWaypointPosition(index - step);
				if (dp == null) dp = c.getCenter(index-step);
				if (dp == null) dp = new DoublePoint(c.waypoints.get(c.waypoints.size()-1).x2,c.waypoints.get(c.waypoints.size()-1).y2);
				// Candidate cells within 15 pixels of the reference, with circle radii from 2 to
				// 10.
				LinkedList<Cell> candidates = getCellCandidatesNearby((int)Math.round(dp.x), (int)Math.round(dp.y), searchRadius, 2, 10);
				if (candidates.size() > 0) {
					ArrayList<Cell> orderedCells= new ArrayList<Cell>();
					ArrayList<Double> probabilities = new ArrayList<Double>();
					double cumulativeP = 0;
					for (Cell candidate : candidates) {
						double distance = candidate.getCenter(index).distanceTo(dp);
						// Score falls off exponentially with distance in pixels: a candidate 1
						// pixel away scores e^-1 = 0.37 and one at 3 pixels e^-3 = 0.05.
						double p = Math.exp(-distance/distanceNoise);
						cumulativeP += p;
						int i;
						// Inserts before the first lower score, keeping scores in descending order
						// with ties after earlier candidates, so index 0 holds the nearest
						// candidate.
						for (i=0;i<orderedCells.size();i++) {
							if (probabilities.get(i)<p) break;
						}
						orderedCells.add(i,candidate);
						probabilities.add(i,p);
					}
					// Share of the best candidate among all scores. Candidates at 0 and 3 pixels
					// give 1/(1 + 0.0498) = 0.953, which passes 0.95; with the second at 2 pixels
					// it is 1/1.135 = 0.881, which fails.
					double bestProbability = probabilities.get(0)/cumulativeP;
					System.err.println(index+" bestProbability="+bestProbability + " cumulative is "+cumulativeP+" index="+index +" number of candidates: "+probabilities.size());
					if (bestProbability >= thresholdProbability) {
						// The raw score sum must also be large enough, above 1e-6 with several
						// candidates and 1e-9 with one, since a lone candidate's share is 1
						// however far it is. One candidate at 15 pixels sums to e^-15 = 3.1e-7 and
						// passes; at 21 pixels it is 7.6e-10 and fails.
						if ((probabilities.size() > 1 && cumulativeP > cumulativeThreshold) || (probabilities.size() == 1 && cumulativeP > cumulativeThreshold2)) {
							c.addWaypoint(index, (int)Math.round(orderedCells.get(0).getCenter(index).x), (int)Math.round(orderedCells.get(0).getCenter(index).y));
							paint();
							if (bestProbability == cumulativeP && step<5) {
								step ++;
							} 
							// Past the last frame the track stops here instead of letting
							// setCurrentNoGradient wrap to the start.
							if (index + step < pngs.size()) {
								setCurrentNoGradient(index+step);
							} else {
								return;
							}
						} else {
							// After a refusal on a longer step, the search backs off one frame and
							// tries again with a shorter step.
							if (step > 1) {
								setCurrentNoGradient(index-1);
								step --;
							} else {
								setCurrentNoGradient(index-step);
								return;
							}
						}
					} else {
						if (step > 1) {
							setCurrentNoGradient(index-1);
							step --;
						} else {
							setCurrentNoGradient(index-step);
							return;
						}
					}
				} else {
					System.err.println("No candidates!");
					if (step > 1) {
						setCurrentNoGradient(index-1);
						step --;
					} else {
						setCurrentNoGradient(index-step);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tries to add one waypoint for cell c at frame index, with the same scoring and thresholds as
	 * predictTrack, and reports whether it did. It changes no frame and only adds a waypoint, so
	 * predictAllTracks decides when frames move.
	 */
	private boolean predictTrackOneStep(Cell c) {
		// A cell whose last waypoint already reaches this frame or later counts as not extended,
		// so curated tracks ahead are left alone.
		if (c.waypoints.size() > 0 && c.waypoints.get(c.waypoints.size()-1).end >= index) return false;		
		int searchRadius = 15;
		double distanceNoise = 1;
		double thresholdProbability = 0.95;
		double cumulativeThreshold = 1e-6;
		double cumulativeThreshold2 = 1e-9;
		try {
			// Reference point from the previous frame; when the cell has no waypoints, reading the
			// last one throws and the centre at Tmax is used.
			DoublePoint dp = c.getWaypointPosition(index - 1);
			if (dp == null) dp = c.getCenter(index-1);
			if (dp == null) try {
				dp = new DoublePoint(c.waypoints.get(c.waypoints.size()-1).x2,c.waypoints.get(c.waypoints.size()-1).y2);
			} catch (Exception e) {
				dp = c.getCenter(c.Tmax());
			}
			LinkedList<Cell> candidates = getCellCandidatesNearby((int)Math.round(dp.x), (int)Math.round(dp.y), searchRadius, 2, 10);
			if (candidates.size() > 0) {
				ArrayList<Cell> orderedCells= new ArrayList<Cell>();
				ArrayList<Double> probabilities = new ArrayList<Double>();
				double cumulativeP = 0;
				for (Cell candidate : candidates) {
					double distance = candidate.getCenter(index).distanceTo(dp);
					double p = Math.exp(-distance/distanceNoise);
					cumulativeP += p;
					int i;
					for (i=0;i<orderedCells.size();i++) {
						if (probabilities.get(i)<p) break;
					}
					orderedCells.add(i,candidate);
					probabilities.add(i,p);
				}
				double bestProbability = probabilities.get(0)/cumulativeP;
				System.err.println(index+" bestProbability="+bestProbability + " cumulative is "+cumulativeP+" index="+index +" number of candidates: "+probabilities.size());
				if (bestProbability >= thresholdProbability) {
					if ((probabilities.size() > 1 && cumulativeP > cumulativeThreshold) || (probabilities.size() == 1 && cumulativeP > cumulativeThreshold2)) {
						c.addWaypoint(index, (int)Math.round(orderedCells.get(0).getCenter(index).x), (int)Math.round(orderedCells.get(0).getCenter(index).y));
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Finds circle-shaped cells near (x, y): pixels within rad of it that getClusteredHotspots
	 * marks as centres for radii rmin to rmax become scored candidates, and each candidate not
	 * overlapping an earlier one becomes a new Cell with id -99. The predictors read only the
	 * positions of the returned cells.
	 */
	private LinkedList<Cell> getCellCandidatesNearby(int x, int y, int rad, int rmin, int rmax) {
		// The ring table must reach getMaxRadius, which follows the Cell Size spinner, so it is
		// rebuilt when the spinner was raised.
		if (circlePoints.size() < getMaxRadius()) initializeCirclePoints();
		boolean[][][] clusteredSpots = getClusteredHotspots(x,  rad, y, rad, rmin, rmax);
		// The gradient of the current frame around the search, over the window the hotspot search reads.
		int[][] gradient = Static.getSobelGradientNear(current, Math.max(0, x-2*rad), Math.min(current.getWidth()-1, x+2*rad), Math.max(0, y-2*rad), Math.min(current.getHeight()-1, y+2*rad));
		LinkedList<CircleCandidate> goodCandidates = new LinkedList<CircleCandidate>();
		LinkedList<CircleCandidate> badCandidates = new LinkedList<CircleCandidate>();
		LinkedList<CircleCandidate> reallyBadCandidates = new LinkedList<CircleCandidate>();
		int hotspots = 0;
		// Layer r-1 of clusteredSpots and ring r-1 of circlePoints hold radius r.
		for (int r=Math.max(1, rmin);r<=Math.min(clusteredSpots.length-1, rmax);r++) {
			LinkedList<ShortPoint> cps = circlePoints.get(r-1);
			for (int i=Math.max(0,x-rad);i<=Math.min(clusteredSpots[r-1].length-1, x+rad);i++) {
				for (int j=Math.max(0,y-rad);j<=Math.min(clusteredSpots[r-1][i].length-1, y+rad);j++) {
					if (clusteredSpots[r-1][i][j]) {
						// Edge strengths on the ring of radius r around (i, j), kept in ascending
						// order by inserting each before the first larger value.
						ArrayList<Integer> gradients = new ArrayList<Integer>();
						for (ShortPoint sp : cps) {
							try {
								// gradient is computed above from the current frame, which
								// setCurrentNoGradient does not do. Ring offsets outside the
								// image are skipped.
								int edgeness = gradient[sp.x + i][sp.y + j];
								int ind = 0;
								for (ind=0;ind<gradients.size();ind++) {
									if (gradients.get(ind) > edgeness) {
										break;
									}
								}
								gradients.add(ind, edgeness);
							} catch (Exception e) {}
						}
						
						hotspots++;
						DoublePoint vector = new DoublePoint(x,y);
						// grad1 is the value a quarter of the way up the sorted ring, so three
						// quarters of the ring are at least this strong; grad3 is the strongest
						// ring pixel. Requiring both favours a bright outline all round over a
						// single strong edge.
						double grad1 = gradients.get(gradients.size()/4);
						double grad3 = gradients.get(gradients.size()-1);
						// Tiers by ring strength; a candidate joins the first tier whose limits it
						// passes.
						if (grad1 > 5000 && grad3 > 40000) {
							// Score rewards ring strength and radius and falls with distance from
							// the search point: grad1 6000, r 5, 3 pixels away gives 6000*25/(1+9)
							// = 15000. Each tier stays in ascending score order.
							double score = (grad1 * r * r) /(1+vector.squaredDistance(i, j));
							int ind = 0;
							for (ind=0;ind<goodCandidates.size();ind++) {
								if (goodCandidates.get(ind).score > score) {
									break;
								}
							}
							goodCandidates.add(ind, new CircleCandidate(i,j,r,score));	
						} else if (grad1 > 500 && grad3 > 2000) {
							double score = (grad1 * r * r) /(1+vector.squaredDistance(i, j));
							int ind = 0;
							for (ind=0;ind<badCandidates.size();ind++) {
								if (badCandidates.get(ind).score > score) {
									break;
								}
							}
							badCandidates.add(ind, new CircleCandidate(i,j,r,score));	
						} else if (grad1 > 500000 && grad3 > 0) {
							double score = grad1 * r * r /(1+vector.squaredDistance(i, j));
							int ind = 0;
							for (ind=0;ind<reallyBadCandidates.size();ind++) {
								if (reallyBadCandidates.get(ind).score > score) {
									break;
								}
							}
							reallyBadCandidates.add(ind, new CircleCandidate(i,j,r,score));	
						}
					}
				}
			}		
		}
		// Occupancy map over the gradient array: each accepted cell claims a square around its
		// centre, and later candidates touching a claimed pixel are dropped.
		Cell[][] map = new Cell[gradient.length][gradient[0].length];
			LinkedList<Cell> list = new LinkedList<Cell>();
		// Weaker tiers are used only when every stronger one is empty.
		if (goodCandidates.size() == 0)
			goodCandidates.addAll(badCandidates);
		if (goodCandidates.size() == 0)
			goodCandidates.addAll(reallyBadCandidates);
		// Candidates are taken in the order the tier list holds them, lowest score first.
		for (int i=0;i<goodCandidates.size();i++) {
			Cell newSpot = new Cell(this, gradient, clusteredSpots, index, -99, goodCandidates.get(i).x, goodCandidates.get(i).y, goodCandidates.get(i).r);
			int overlap = 0;
			for (DoublePoint dp : newSpot.points.get(index)) {
				// Coordinates are clamped into the map, so points off the image test the border
				// pixel instead of throwing.
				if (map[(int) Math.min(map.length-1,Math.max(0,dp.x))][(int) Math.min(Math.max(0,dp.y),map[0].length-1)]!=null) {
					overlap++;	
				}
			}
			if (map[(int) Math.min(map.length-1,Math.max(0,newSpot.getCenter(index).x))][(int) Math.min(Math.max(0,newSpot.getCenter(index).y),map[0].length-1)]!=null) {
				overlap++;	
			}
			if (overlap == 0) {
				int r = goodCandidates.get(i).r;
				// Claims a (2r+1) by (2r+1) square around the centre of mass, clamped the same
				// way; r 5 claims 121 pixels.
				for (int xx=-r;xx<=r;xx++) {
					for (int yy =-r;yy<=r;yy++) {
						map[(int) Math.min(map.length-1,Math.max(0,newSpot.getCOM(index).x+xx))][(int) Math.min(Math.max(0,newSpot.getCOM(index).y+yy),map[0].length-1)] = newSpot;
					}							
				}
				list.add(newSpot);
			}				
		}
		return list;
	}

	private void populateCellRegions() {
		// Division rounded up keeps the partial strip at the right and bottom. A 1000-pixel width
		// gives 34 columns covering 0 to 1019. Cells outside the image throw on insert and are left
		// out of the grid.
		regions = new CellRegion[(current.getWidth()+region_size-1)/region_size][(current.getHeight()+region_size-1)/region_size];
		// Buckets every cell that exists at index by its centre divided by region_size: a centre
		// at (95, 40) lands in region (3, 1).
		for (Cell c : cells) {
			if (c.exists(index)) {
				DoublePoint center = c.getCenter(index);
				int x = (int) (center.x/region_size);
				int y = (int) (center.y/region_size);
				try {
					if (regions[x][y] == null) {
						regions[x][y] = new CellRegion();
					}
					regions[x][y].addCell(c);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Asks for startingTime and minFateTime, each bounded 0 to 10000 with defaults 150 and 1440;
	 * the values are stored exactly as entered and read by every export.
	 */
	private void queryStartMechanicalDeathTimes() {
		startingTime = Dialogs.getInt("Please enter the start time in frames:",0,10000,1,150);
		minFateTime = Dialogs.getInt("Minimum cell fate time in frames (to avoid counting mechanical death. Start time will  be subtracted to get actual frame):",0,10000,1,1440 );		
	}

	/**
	 * Fits cell shapes frame by frame from the current frame, but no earlier than frame 1, to the
	 * last. Per frame: setCurrent makes the static gradient match, cells with a waypoint there are
	 * prepared on worker threads, neighbour sets come from the region grid, shapes are iterated
	 * until no cell reports a change, and each cell is finalized on the current image. Escape
	 * stops before the next frame.
	 */
	private void optimizeCellsToTracks()  {
		running = true;
		HashMap<Cell,HashSet<Cell>> nearbys = new HashMap<Cell,HashSet<Cell>>();
		double avgTime = 0;
		int framesDone = 0;
		long timer = 0;
		int cores = Runtime.getRuntime().availableProcessors()-1;
		for (int t=Math.max(index,1);t<pngs.size();t++) {
			if (escape_flag) {
				escape_flag = false;
				break;
			}
			long time = System.currentTimeMillis();
			timer = time;
			setCurrent(t);
			nearbys.clear();
			ArrayList<Cell> currentCells = new ArrayList<Cell>();
			for (Cell c : cells) {
				if (c.getWaypointPosition(t)!= null) {
					// Inserting each cell at a random position shuffles the order before it is
					// split into thread groups.
					currentCells.add((int) (Math.random()*currentCells.size()), c);
				}
			}
			if (timing) {
				System.err.println("Frame "+index+" Setting current cells took "+(System.currentTimeMillis()-timer)+" ms current Cells: "+currentCells.size());
				timer = System.currentTimeMillis();
			}
			// The same groups are used for Preparer and Iterator, so each thread works on a fixed
			// set of cells for the whole frame.
			LinkedList<LinkedList<Cell>> cellGroups = Static.splitList(currentCells, cores);
			LinkedList<Preparer> preparers = new LinkedList<Preparer>();
			for (LinkedList<Cell> group : cellGroups) {
				preparers.add(new Preparer(group,t));
			}
			// All Preparer threads are joined before the cells are read again on this thread.
			for (Preparer p : preparers) {
				try {
					p.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (timing) {
				System.err.println("Frame "+index+ "Preparing cells took "+(System.currentTimeMillis()-timer)+" ms current Cells: "+currentCells.size());
				timer = System.currentTimeMillis();
			}

			// Built after setCurrent cleared the grid and after preparation, so neighbour lookups
			// use this frame's positions.
			populateCellRegions();
			for (int ci=0;ci<currentCells.size();ci++) {
				Cell c = currentCells.get(ci);
				if (c.getPoints(t) != null) {
					nearbys.put(c,getNearby(c,t));
				} else {
					// Cells with no points at t cannot be iterated; removing with ci-- keeps the
					// next cell, which slides into this position, from being skipped.
					currentCells.remove(ci--);
				}
			}
			if (timing) {
				System.err.println("Frame "+index+" Assigning nearby cells took  "+(System.currentTimeMillis() - timer)+" ms");
				timer = System.currentTimeMillis();
			}
			boolean changing = true;
			if (animateBlobs) {	
				while (changing) {
					changing = false;		
					Collections.shuffle(currentCells);
					for (Cell c : currentCells) {
						Waypoint wp = c.getWaypointAt(t);
						if (wp != null) {
							// Weight of the waypoint pull: d adds dx squared to dy squared times
							// the span divided by 10. A waypoint from (10,10) to (13,14) over
							// frames 5 to 15 gives d = 9 + 16*10/10 = 25 and a weight of 1/26.
							double d = Math.pow(wp.x1-wp.x2, 2) + (Math.pow(wp.y1-wp.y2, 2)) * (wp.end-wp.start)/10.0;
							int result = c.iterate(gradient,nearbys.get(c),t,wp.getPoint(t),1.0/(1.0+d));
							if (result == 1) changing = true;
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
				// Each Iterator sweeps only its own group until that group stops changing, then
				// calls volumize; groups finish independently and are all joined before
				// finalizing.
				LinkedList<Iterator> iterators = new LinkedList<Iterator>();
				for (LinkedList<Cell> group : cellGroups) {
					iterators.add(new Iterator(group,t,nearbys));
				}
				for (Iterator i : iterators) {
					try {
						i.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (timing)
				System.err.println("Frame "+index+"amoeba physics took "+(System.currentTimeMillis()-timer)+" ms");
			for (Cell c : currentCells) {
				// Finalizing reads the current image, which setCurrent set to frame t at the top
				// of this pass.
				c.finalize(current, t, 1.0f);
			}
			double seconds = (System.currentTimeMillis()-time)/1000.0;
			// Running mean of seconds per frame over the frames done in this run. Example: an
			// average of 2.0 on the third frame with 5 s this frame gives (2*2 + 5)/3 = 3.0. ETA
			// is the frames left times the average, divided by 60.
			framesDone++;
			avgTime = (avgTime*(framesDone-1)+seconds)/framesDone;
			double minutes_left = (pngs.size()-t)*avgTime/(60.0);
			info(String.format("Finished frame: %d cells %d. Took %3.2f s, Avg %3.2f s, ETA in %3.2f m",t,currentCells.size(),seconds,avgTime,minutes_left));
		}
		running = false;
	}
	
	/**
	 * Worker that prepares its group for optimization at frame t; it starts itself in the
	 * constructor, and the caller must join it.
	 */
	private class Preparer extends Thread {
		LinkedList<Cell> group;
		int t = 0;
		public Preparer(LinkedList<Cell> group, int t) {
			this.group = group;
			this.t = t;
			this.start();
		}
		@Override 
		public void run() {
			for (Cell c : group) {
				// Reads the waypoint position at index, which equals t because setCurrent(t) ran
				// before the thread was created.
				DoublePoint position = c.getWaypointPosition(index);
				c.prepareOptimizationNoSpots(t, gradient, position);
			}
		}
	}
	
	/**
	 * Worker that runs Cell.iterate over its group until a full sweep yields no result of 1, then
	 * calls volumize on each cell. It starts itself in the constructor.
	 */
	private class Iterator extends Thread {
		LinkedList<Cell> group;
		int t = 0;
		HashMap<Cell,HashSet<Cell>> nearbys;
		boolean changing = true;
		public Iterator(LinkedList<Cell> group, int t, HashMap<Cell,HashSet<Cell>> nearbys) {
			this.group = group;
			this.t = t;
			this.nearbys = nearbys;
			start();
		}
		@Override 
		public void run() {
			// The sweep repeats while any cell of the group reported a change in the last pass.
			while (changing) {
				changing = false;
				for (Cell c : group) {
					Waypoint wp = c.getWaypointAt(t);
					if (wp != null) {
						double d = Math.pow(wp.x1-wp.x2, 2) + (Math.pow(wp.y1-wp.y2, 2)) * (wp.end-wp.start)/10.0;
						int result = c.iterate(gradient,nearbys.get(c),t,wp.getPoint(t),1.0/(1.0+d));
						if (result == 1) changing = true;
					}
				}				
			}	
			
			for (Cell c : group) {
				c.volumize(gradient, t);
			}
		}
	}
	
	/**
	 * Worker that runs predictTrackOneStep over its group; after join, count, remaining and
	 * tracking hold how many cells were extended, which ones, and whether any were.
	 */
	private class Predictor extends Thread {
		LinkedList<Cell> group;
		LinkedList<Cell> remaining = new LinkedList<Cell>();
		int t = 0;
		boolean tracking = true;
		int count = 0;
		public Predictor(LinkedList<Cell> group, int t) {
			this.group = group;
			this.t = t;
			this.start();
		}
		@Override 
		public void run() {
			tracking = false;
			for (Cell c : group) {
				boolean tracked = predictTrackOneStep(c);
				tracking |= tracked;
				if (tracked) {
					count ++;
					remaining.add(c);
				}
			}
		}
	}
	
	public Tracker() {
	    // The ring table is built first with the default radius 14, because initialize creates the
	    // spinner that getMaxRadius later reads.
	    initializeCirclePoints();
	    initialize();
	}

	// builds the region grid first if it is missing
	private HashSet<Cell> getNearby(Cell cell, int time) {
		if (regions == null) {
			populateCellRegions();
		}
		
		// Gathers cells from the 3 by 3 block of regions around the cell's centre at time; blocks
		// that are empty or off the grid throw and are skipped. The set includes the cell itself.
		// The grid holds positions at index, so time should equal index.
		HashSet<Cell> nearby = new HashSet<Cell>();
		DoublePoint center = cell.getCenter(time);
		int x = (int) (center.x/region_size);
		int y = (int) (center.y/region_size);
		for (int i=-1;i<=1;i++) {
			for (int j=-1;j<=1;j++) {
				try {
					nearby.addAll(regions[x+i][y+j].getCells());
				} catch (Exception e) {}
			}
		}
		
		return nearby;
	}
	
	private void initializeCirclePoints() {
		circlePoints.clear();
	    // Runs from the constructor before the Cell Size spinner exists (radius 1 to 14), and again
	    // when a cell is added or candidates are searched while the rings stop short of getMaxRadius.
	    for (int rr=0;rr<getMaxRadius();rr++) {
	    	circlePoints.add(new LinkedList<ShortPoint>());
	    }
		for (int i=-getMaxRadius();i<=getMaxRadius();i++) {
			for (int j=-getMaxRadius();j<=getMaxRadius();j++) {
				// Each offset goes to the ring of its rounded distance: (3, 4) joins ring 5, (1,
				// 1) rounds 1.41 to ring 1, and corners beyond the maximum radius are left out.
				int r = (int) Math.round(Math.sqrt(i*i+j*j));
				if (r<=getMaxRadius() && r > 0) {
					circlePoints.get(r-1).add(new ShortPoint(i,j));
				}
			}
		}
	}
	
	/**
	 * Twice the Cell Size value, so the default of 7 gives 14, the same value used before the
	 * spinner exists.
	 */
	public int getMaxRadius() {
		if (cellRadius != null) {
			return (2*((Integer)cellRadius.getValue()));
		}
		return 14;
	}
	
	public void addCell(Cell c) {
		cells.add(c);
		idmap.put(c.id, c);
	}

	public Cell getCellById(int cellid) {
		return idmap.get(cellid);
	}
	
	/**
	 * Reads frame index, wrapped by the list size, and converts it to grayscale; returns null when
	 * no folder is loaded or the read fails.
	 */
	private BufferedImage getImage(int index) {
		if (dir != null) {
			try {
				return Static.getGrayscale(ImageIO.read(pngs.get(index%pngs.size())));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * Reads frame index with the first registered PNG reader, keeping the image metadata alongside
	 * the pixels; returns null when no folder is set or reading fails.
	 */
	private IIOImage getIIOImage(int index) {
		if (dir != null) {
			try {
				ImageReader imgRdr = ImageIO.getImageReadersByFormatName( "png" ).next();
				ImageInputStream imgInStrm = ImageIO.createImageInputStream(pngs.get(index));
				imgRdr.setInput( imgInStrm );
				IIOImage iioImg = new IIOImage( imgRdr.read( 0 ), null, imgRdr.getImageMetadata( 0 ) );
				return iioImg;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Writes overlay JPEGs for frames from startIndex on a background thread, so the call returns
	 * at once. Each frame is read again, drawn by Static.paintOnGraphics onto an RGB copy with the
	 * cells at that frame, and saved under the source name plus _processed_ and the frame number.
	 * Escape stops it.
	 */
	private void saveImages(final File dir, final int startIndex) {
		Thread t = new Thread() {
			public void run() {
				for (int i=startIndex;i<pngs.size(); i++) {
					if (escape_flag) {
						escape_flag = false;
						info("Stopped saving images!");
						break;
					}
					BufferedImage img = getImage(i);
					BufferedImage ioimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
					Static.paintOnGraphics((Graphics2D)ioimg.getGraphics(), img, false, true, true, true, false, false, null,1,0,0,cells,i,null);
					try {
						// %4d pads with spaces, not zeros: frame 7 of a.png becomes
						// a.png_processed_   7.jpg.
						File output = new File(dir.getAbsolutePath()+File.separator+pngs.get(i).getName()+"_processed_"+String.format("%4d.jpg", i));
						ImageIO.write(ioimg, "jpg", output);
						info("Saved image: "+output.getName());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				info("Saved all images!");
			}
		};
		t.start();
	}
	
	/**
	 * Shows a status line in the display and repaints both panels at once; disp must already
	 * exist.
	 */
	private void info(String string) {
		disp.addMessage(string);
		paint();
	}
	
	/**
	 * Builds the window: the image display in the centre and a tabbed side panel with File
	 * buttons, Parameters spinners and the Track panel of cell lists. It wires keyboard and mouse
	 * handlers to the display, sizes the frame to the screen, shows it and starts the autosave
	 * timer.
	 */
	private void initialize() {
		
		JTabbedPane menu = new JTabbedPane();	
     
	    JPanel filePanel = new JPanel();
	    menu.addTab("File",filePanel);
	    
	    JButton loadImagesBtn = new JButton("Load Images");
	    loadImagesBtn.setToolTipText("Load directory of PNG images containing cells to be tracked.");
	    loadImagesBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				JFileChooser fc = new JFileChooser();
		        fc.setApproveButtonText("Load");
		        fc.setCurrentDirectory(new File("."));
		        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		        fc.setMultiSelectionEnabled(false);
		        
		        boolean loading = true;
		        // The chooser is shown again until a folder is approved; that folder is then
		        // loaded and frame 0 shown.
		        while (loading) {
		        	int val = fc.showOpenDialog(self);
		        	if (val == JFileChooser.APPROVE_OPTION) {
						if (fc.getSelectedFile().isDirectory()) {
							setDir(fc.getSelectedFile());
							setCurrent(0);
							loading = false;
						}
		        	}
		        }
		        if (disp != null && current != null)
		        	disp.setPreferredSize(new Dimension(current.getWidth(),current.getHeight()));				        	
				disp.paintImmediately(0,0,current.getWidth(), current.getHeight());
				disp.requestFocus();
			}
	    	
	    });

	    JButton saveImagesBtn = new JButton("Save Images");
	    saveImagesBtn.setToolTipText("Save images with overlayed tracked cell tracks starting with current image to folder (JPEG).");
	    saveImagesBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Overlay images start at the frame currently shown.
				File folder = Dialogs.getSaveDir("Save Images to Folder");
				
		        if (folder != null) {
			        saveImages(folder,index);
		        }
			}
	    	
	    });
	
	    JButton saveRescaledBtn = new JButton("Save Rescaled");
	    saveRescaledBtn.setToolTipText("Save original images with intensity values rescaled to min/max for all loaded images to the specified folder.");
	    saveRescaledBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File folder = Dialogs.getSaveDir("Save Rescaled Images to Folder");
		        
		        if (folder != null) {
			        // Both bounds range from 0 to the largest value in the current frame, with
			        // defaults 0 and that maximum, so accepting both defaults keeps the full
			        // range.
			        rescaleAndSave(folder, Dialogs.getInt("Minimum:",0, Static.getMaxValue(current),100,0), Dialogs.getInt("Maximum:",0, Static.getMaxValue(current),100,Static.getMaxValue(current)) );
		        }
			}
	    	
	    });
	    
	    JButton loadCellsBtn = new JButton("Load Cells");
	    loadCellsBtn.setToolTipText("Load cell tracks from file.");
	    loadCellsBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File where = Dialogs.getOpenFile("dat", "Load cell data from file.");
				if (where!=null) {
					loadEverything(where);
				}
			}
	    	
	    });
	    
	    JButton saveCellsBtn = new JButton("Save Cells");
	    saveCellsBtn.setToolTipText("Save cell tracks to file.");
	    saveCellsBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File where = Dialogs.getSaveFile("dat", "Save cell data to file.");
				if (where!=null) {
					saveEverything(where);
				}
			}
	    	
	    });
	    
	    JButton saveStatsBtn = new JButton("Save Statistics");
	    saveStatsBtn.setToolTipText("Save all cell statistics to file (well tracked non-placeholder non-leaving cell statistics are saved to a csv file.");
	    saveStatsBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File where = Dialogs.getSaveFile("csv", "Save cell statistics to file.");
				if (where!=null) {
					// The start and minimum fate times are asked first, since saveDistributions
					// filters and offsets cells by them.
					queryStartMechanicalDeathTimes();					
					setCurrent(3);
					saveDistributions(where.getAbsolutePath());
					setCurrent(0);
				}
			}
	    	
	    });
	    
	    JButton saveTrajectoriesBtn = new JButton("Save Trajectories");
	    saveTrajectoriesBtn.setToolTipText("Save all cell score, area, volume, and modeled volume statistics as a function of frame.");
	    saveTrajectoriesBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File where = Dialogs.getSaveFile("csv", "Save cell trajectories to file (one file per generation)");
				if (where!=null) {
					saveToCSV(where.getAbsolutePath());
				}
			}
	    	
	    });

	    JButton saveTreeBtn = new JButton("Save Cell Tree");
	    saveTreeBtn.setToolTipText("Saves a family tree lifespan representation of the well-modeled cells in png format.");
	    saveTreeBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File f = Dialogs.getSaveFile("png", "Save family tree");
				if (f != null) {
					int delta = Dialogs.getInt("Maximum width of branches (represents volume)?",1,100,5,1);
					// The tree export offsets every lifespan by startingTime, so the times are
					// asked before drawing.
					queryStartMechanicalDeathTimes();
					saveFamilyTree(f.getAbsolutePath(), delta);
				}
			}
	    });
	    
	    filePanel.setPreferredSize(new Dimension(200,800));
	    filePanel.add(loadImagesBtn);
	    filePanel.add(saveImagesBtn);
	    filePanel.add(saveRescaledBtn);
	    filePanel.add(loadCellsBtn);
	    filePanel.add(saveCellsBtn);
	    filePanel.add(saveStatsBtn);
	    filePanel.add(saveTrajectoriesBtn);
	    filePanel.add(saveTreeBtn);
	    
		// Created only when absent; the key and mouse listeners below attach to them.
		if (cdisp == null) cdisp = new CellDisplay(this);
		cdisp.setPreferredSize(new Dimension(250,150));
		if (disp == null) disp = new Display(this);
		disp.addMessage("Welcome to FAST (Force Algorithm Semi-Automated Tracker) 2013! Get ready to track some cells!");
	
	    KeyListener kl = new KeyListener() {
			public void keyTyped(KeyEvent arg0) {}

			// Starts a navigation thread for the held key unless optimization runs or one is
			// already active. Its loop goes on only while the key is held and the last step took
			// over 100 ms; otherwise it ends and the next auto-repeat press starts another. D and
			// A step 1 frame (100 with Shift), E and Q step 5 (20 with Shift), Page Up and Page
			// Down step 25; Ctrl first drops a waypoint for pick at the pointer.
			public void keyPressed(KeyEvent arg0) {	
				ctrl_down = arg0.isControlDown();
				shift_down = arg0.isShiftDown();
				currentKeyPressed = arg0;
				pressed = true;
				if (!running)
				if (donePressAction) {
					Thread t = new Thread() {
						public void run() {
							long lastTime = 0;
							while (pressed && (System.currentTimeMillis() - lastTime > 100) && donePressAction) {
								
								// Cleared for the length of one step, so a press event arriving
								// meanwhile does not start another thread.
								donePressAction = false;
								lastTime = System.currentTimeMillis();
								if (currentKeyPressed.getKeyCode() == KeyEvent.VK_D) {
									if (pick != null && ctrl_down) {
										pick.addWaypoint(index, mX, mY);
									}
									if (shift_down) {
										// Browsing uses setCurrentNoGradient to skip the Sobel
										// work on every step.
										setCurrentNoGradient(index+100);
									} else
									setCurrentNoGradient(index+1);
									paint();
								}
								if (currentKeyPressed.getKeyCode() == KeyEvent.VK_E) {
									if (pick != null && ctrl_down) {
										pick.addWaypoint(index, mX, mY);
									}
									if (shift_down) {
										setCurrentNoGradient(index+20);
									} else
									setCurrentNoGradient(index+5);
									paint();
								}		
								if (currentKeyPressed.getKeyCode() == KeyEvent.VK_PAGE_UP) {
									if (pick != null && ctrl_down) {
										pick.addWaypoint(index, mX, mY);
									}
									setCurrentNoGradient(index+25);
									paint();
								}																
								if (currentKeyPressed.getKeyCode() == KeyEvent.VK_A) {
									if (pick != null && ctrl_down) {
										pick.addWaypoint(index, mX, mY);
									}
									if (shift_down) {
										setCurrentNoGradient(index-100);
									} else
									setCurrentNoGradient(index-1);
									paint();
								}
								if (currentKeyPressed.getKeyCode() == KeyEvent.VK_Q) {
									if (pick != null && ctrl_down) {
										pick.addWaypoint(index, mX, mY);
									}
									if (shift_down) {
										setCurrentNoGradient(index-20);
									} else
									setCurrentNoGradient(index-5);
									paint();
								}		
								if (currentKeyPressed.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
									self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
									setCurrentNoGradient(index-25);
									paint();
									self.setCursor(Cursor.getDefaultCursor());
								}	
								donePressAction = true;
							}
						}
					};
					t.start();
				}
			}

			// Handles every other shortcut on a new thread once the key is released. While a
			// handled release runs, other releases are ignored, except Escape, which always gets
			// through so a running task can be stopped. Each branch tests its own key and
			// modifiers, so more than one branch runs when their conditions overlap.
			public void keyReleased(final KeyEvent arg0) {
				if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE || finished_task) {
					// Remembers whether this release took the gate before closing it for the
					// length of the task.
					final boolean owner = finished_task;
					finished_task = false;
					
					Thread t = new Thread() {
						public void run() {
							if (arg0.getKeyCode() == KeyEvent.VK_F1) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								
								File open = Dialogs.getOpenFile("dat", "load all cells from file");
								if (open != null)
									loadEverything(open);
								
								disp.repaint();
								self.setCursor(Cursor.getDefaultCursor());
							}
							// Any other key may change the cells, so they count as unsaved until
							// the next save.
							justsaved = false;
							if (arg0.getKeyCode() == KeyEvent.VK_F2) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								// Reloads the frame with setCurrent so the switched contrast and
								// the gradient both take effect.
								applyMinMax = !applyMinMax;
								info("Gamma correction is "+applyMinMax);
								setCurrent(index);
								disp.repaint();
								self.setCursor(Cursor.getDefaultCursor());
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F3) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								sobel = !sobel;
								System.err.println("Sobel is now "+sobel);
								disp.repaint();
								self.setCursor(Cursor.getDefaultCursor());
							}		
							if (arg0.getKeyCode() == KeyEvent.VK_F4) {
								disp.toggleImage();
								paint();
							}		
							if (arg0.getKeyCode() == KeyEvent.VK_F5) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								File saveTarget = Dialogs.getSaveFile("dat","Save all cells to file");
								if (saveTarget != null)
									saveEverything(saveTarget);
								self.setCursor(Cursor.getDefaultCursor());
							}			
							if (arg0.getKeyCode() == KeyEvent.VK_F6) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								File csvTarget = Dialogs.getSaveFile("csv","Save all cell values to file");
								if (csvTarget != null) {
									String saveFile = csvTarget.getAbsolutePath();
									saveToCSV(saveFile);
								}
								self.setCursor(Cursor.getDefaultCursor());
							}							
							if (arg0.getKeyCode() == KeyEvent.VK_F7) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								File statsTarget = Dialogs.getSaveFile("csv", "Save all population statistics to file");
								if (statsTarget != null)
									saveDistributions(statsTarget.getAbsolutePath());
								self.setCursor(Cursor.getDefaultCursor());
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F8) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								File dir = Dialogs.getSaveDir("Save images to directory");
								if (dir != null) {
									saveImages(dir,index);
								}
								self.setCursor(Cursor.getDefaultCursor());
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F9) {
								animateBlobs = !animateBlobs;
								info("Animate Blobs sets to "+animateBlobs);
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F10) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								File f = Dialogs.getSaveFile("png", "Save family tree");
								if (f != null) {
									int delta = Dialogs.getInt("Maximum width of branches (represents volume)?",1,100,5,1);
									saveFamilyTree(f.getAbsolutePath(), delta);
								}	
								self.setCursor(Cursor.getDefaultCursor());
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F11) {
								color_by_score = !color_by_score;
								info("Set color by score to: "+color_by_score);
							}						
							// Batch run into one folder: optimize from the current frame, then
							// save cells, trajectories, statistics, overlay images and two trees
							// with branch widths 1 and 10. Files are named after the folder, so a
							// folder run1 gets run1_cells.dat, run1_results.csv, run1_stats.csv,
							// run1_tree.png and run1_tree2.png. saveImages runs on its own thread,
							// so the trees are drawn while images are still being written.
							if (arg0.getKeyCode() == KeyEvent.VK_R && shift_down && ctrl_down) {
								queryStartMechanicalDeathTimes();
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								File folder = Dialogs.getSaveDir("Process and save analysis to folder: ");
								if (folder != null) {
									optimizeCellsToTracks();
									saveEverything(new File(folder.getAbsolutePath()+File.separator+folder.getName()+"_cells.dat"));
									saveToCSV(folder.getAbsolutePath()+File.separator+folder.getName()+"_results.csv");
									saveDistributions(folder.getAbsolutePath()+File.separator+folder.getName()+"_stats.csv");
									saveImages(folder,0);
									saveFamilyTree(folder.getAbsolutePath()+File.separator+folder.getName()+"_tree.png",1);
									saveFamilyTree(folder.getAbsolutePath()+File.separator+folder.getName()+"_tree2.png",10);
								}
								self.setCursor(Cursor.getDefaultCursor());								
							}
							if (arg0.getKeyCode() == KeyEvent.VK_T) {
								disp.showAllTraces = !disp.showAllTraces;
								paint();
							} 
							// Ctrl+F switches pick between placeholder, gen -1, and first
							// generation, gen 0.
							if (pick != null && arg0.getKeyCode() == KeyEvent.VK_F && ctrl_down) {
								if (pick.gen == -1) pick.gen = 0; else pick.gen = -1;
								paint();
							} 
							if (arg0.getKeyCode() == KeyEvent.VK_G) {
								disp.showTags = !disp.showTags;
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
								disp.centery -=20;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_K) {
								disp.centery +=20;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_U) {
								disp.zoom *= 1.25;
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_O) {
								disp.zoom *= 0.75;
								paint();
							}
							// Without Shift, removes every waypoint of pick that ends after the
							// current frame, stepping i back after each removal; with Shift, the
							// whole cell is taken out of the cell set.
							if (arg0.getKeyCode() == KeyEvent.VK_DELETE && pick != null) {
								if (!shift_down) {
									for (int i=0;i<pick.waypoints.size(); i++) {
										if (pick.waypoints.get(i).end > index) {
											pick.waypoints.remove(i);
											i--;
										}
									}
								} else {
									info(pick.toString()+" deleted!");
									cells.remove(pick);
									updateLists();
								}
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_SPACE) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(0);
								info("Back to frame 0");
								disp.repaint();
								self.setCursor(Cursor.getDefaultCursor());
							}
							if (arg0.getKeyCode() == KeyEvent.VK_END) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								setCurrent(pngs.size()-1);
								info("To the end");
								disp.repaint();
								self.setCursor(Cursor.getDefaultCursor());
							}
							if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE) {
								escape_flag = true;
								info("Stopping the tracking early...");
							}
							// N selects the cell whose track ends soonest after the current frame:
							// for cells with waypoints, the end of the last one, skipping cells
							// that left; for cells without, lastFrame(index). The frame then jumps
							// there. At frame 50 with tracks ending at 45, 60 and 80, it picks the
							// one ending at 60.
							if (arg0.getKeyCode() == KeyEvent.VK_N) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								Cell best = null;
								int earliest_waypoint = 999999;
								for (Cell c : cells) {
									if (c.waypoints.size() > 0) {
										if (c.waypoints.get(c.waypoints.size()-1).end < earliest_waypoint && c.waypoints.get(c.waypoints.size()-1).end > index && c.Tgone == -1) {
											best = c;
											earliest_waypoint = c.waypoints.get(c.waypoints.size()-1).end; 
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
								if (best != null)
									info("The earliest cell path is at frame:"+earliest_waypoint + " now editing cell: "+best.id);
								paint();
								self.setCursor(Cursor.getDefaultCursor());
							}	
							// B is the reverse of N: the latest track end before the current
							// frame, counted up from 0, so in the same example it picks 45. When
							// nothing qualifies it goes to frame 0.
							if (arg0.getKeyCode() == KeyEvent.VK_B) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								Cell best = null;
								int earliest_waypoint = 0;
								for (Cell c : cells) {
									if (c.waypoints.size() > 0) {
										if (c.waypoints.get(c.waypoints.size()-1).end > earliest_waypoint && c.waypoints.get(c.waypoints.size()-1).end < index && c.Tgone == -1) {
											best = c;
											earliest_waypoint = c.waypoints.get(c.waypoints.size()-1).end; 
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
								if (best != null)
									info("The earliest cell path is at frame:"+earliest_waypoint + " now editing cell: "+best.id);
								paint();
								self.setCursor(Cursor.getDefaultCursor());
							}
							if (arg0.getKeyCode() == KeyEvent.VK_X && ctrl_down && pick != null) {
								// Ctrl+X marks pick as dying here and Ctrl+Z as leaving; the lists
								// are rebuilt so the new fate shows in the tabs.
								info("Cell "+pick.id+" died at "+index);
								pick.killAt(index);
								updateLists();
								paint();
							}
							if (arg0.getKeyCode() == KeyEvent.VK_Z && ctrl_down && pick != null) {
								info("Cell "+pick.id+" left at "+index);
								pick.leaveAt(index);
								updateLists();
								pick = null;
								paint();
							}
							// Ctrl+Shift+C turns pick and all its descendants into placeholders,
							// one generation per pass: each pass marks its cells gen -1 and
							// gathers, for those that divided, every cell whose motherId is their
							// id.
							if (arg0.getKeyCode() == KeyEvent.VK_C && ctrl_down && shift_down && pick != null) {
								HashSet<Cell> toConvert = new HashSet<Cell>();
								toConvert.add(pick);
								HashSet<Cell> newset;
								while (toConvert.size() > 0) {
									newset = new HashSet<Cell>();
									for (Cell c : toConvert) {
										c.gen = -1;
										info("Cell "+c.id +" was converted to a placeholder.");
										if (c.Tdiv > -1) {
											for (Cell cc : cells) {
												if (cc.motherId == c.id) {
													newset.add(cc);
												}
											}
										}
									}
									toConvert = newset;
								}
								updateLists();
								pick = null;
								paint();
							}
							// W jumps forward along pick's waypoints: to the end of the waypoint
							// covering this frame or, when already at that end, to the end of the
							// one covering the next frame. Shift+W goes to the end of the last
							// waypoint.
							if (arg0.getKeyCode() == KeyEvent.VK_W && pick != null) {
								if (shift_down) {
									if (pick != null && pick.waypoints.size()>0) {
										setCurrent(pick.waypoints.get(pick.waypoints.size()-1).end);
										paint();
									}
								} else {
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
							// Shift+F rereads every frame and finalizes each cell that exists
							// there and has a waypoint, passing the squared distance between
							// waypoint and centre as the last argument. It covers all frames in
							// one go.
							if (arg0.getKeyCode() == KeyEvent.VK_F && shift_down) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								for (int t = 0; t < pngs.size(); t++) {
									BufferedImage img = getImage(t);
									for (Cell c : cells) {
										if (c.exists(t) && c.getWaypointPosition(t) != null)
											c.finalize(img, t, (float)c.getWaypointPosition(t).squaredDistance(c.getCenter(t)));
									}
									info("Finalized all cells for time  "+t);
								}
								self.setCursor(Cursor.getDefaultCursor());
							}
							// S mirrors W backwards: to the start of the covering waypoint or of
							// the one covering the previous frame; Shift+S goes to the start of
							// the first waypoint.
							if (arg0.getKeyCode() == KeyEvent.VK_S) {
								if (shift_down) {
									if (pick != null && pick.waypoints.size()>0) {
										setCurrent(pick.waypoints.get(0).start);
										paint();
									}
								} else {
									if (pick != null) {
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
							}
							if (arg0.getKeyCode() == KeyEvent.VK_R && shift_down && !ctrl_down) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								optimizeCellsToTracks();
								self.setCursor(Cursor.getDefaultCursor());
							}
							if (arg0.getKeyCode() == KeyEvent.VK_F && !shift_down && !ctrl_down) {
								// F alone asks for an id from 0 to 99999 and, when that id exists,
								// selects the cell and reports its centre, area and volume.
								int targetID = Dialogs.getInt("Select cell by id:",0,99999,1,0);
								if (idmap.get(targetID) != null) {
									pick = idmap.get(targetID);
									if (pick!=null) {
										synchronized (pick) {
											DoublePoint com = pick.getCenter(index);
											if (com != null) {
												double area = pick.getArea(index);
												// Volume of a sphere with the cell's equivalent
												// radius, scaled by 1.02 per pixel: an area of 314
												// gives a radius of about 10.0, scaled to 10.2, and
												// a volume near 4440.
												double v = 4.0/3 * Math.PI * Math.pow(Math.sqrt(area/Math.PI) * 1.02,3);
												info(String.format("Cell: %d, at (%d,%d) area: (%d) volume (%d) um^3 ",pick.id,(int)com.x,(int)com.y,(int)area,(int)v));
											}
											updateLists();
										}
									}
								}
							}									
							// R extends only pick with predictTrack; Shift+P below extends all
							// cells with the single-thread form of predictAllTracks.
							if (arg0.getKeyCode() == KeyEvent.VK_R && !shift_down && !ctrl_down) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								if (pick != null) {
									info("Extending track for current cell " + pick.toString());
									predictTrack(pick);
								}
								self.setCursor(Cursor.getDefaultCursor());
							}	
							if (arg0.getKeyCode() == KeyEvent.VK_P && shift_down) {
								self.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								predictAllTracks(false);
								self.setCursor(Cursor.getDefaultCursor());
							}	
							// Modifier flags are reset after every handled release, so a
							// shortcut's modifiers count only for that one key. An Escape that
							// came in during another task leaves finished_task to that task.
							if (owner) finished_task = true;	
							pressed = false;
							ctrl_down = false;
							shift_down = false;
						}
					};
					t.start();
				}
			}
	    };
	    disp.addKeyListener(kl);
		disp.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent arg0) {}

			public void mouseEntered(MouseEvent arg0) {}

			public void mouseExited(MouseEvent arg0) {}

			// Handles presses on the display. Screen points map to image points as (screen +
			// center) / zoom, rounded: x 100 with centerx 50 at zoom 2 gives 75.
			public void mousePressed(MouseEvent arg0) {
				justsaved = false;
				disp.requestFocus();
				int clickx = (int) Math.round((arg0.getX()+disp.centerx)/disp.zoom);
				int clicky = (int) Math.round((arg0.getY()+disp.centery)/disp.zoom);
				// Ctrl with a single right click anchors a drag for panning.
				if (arg0.getButton() == MouseEvent.BUTTON3) {
					if (arg0.getClickCount() == 1 && ctrl_down) {
						cx = clickx;
						cy = clicky;
					}
				}
				System.err.println("Clicked: "+cx+","+cy);
				// With a cell picked, a left click edits it: no modifier adds a waypoint at the
				// click; Shift lets pick take over the nearest cell; Ctrl copies another cell's
				// path; Ctrl+Shift records a division.
				if (arg0.getButton() == MouseEvent.BUTTON1) {
					if (pick != null) {
						if (!ctrl_down && ! shift_down) {
							pick.addWaypoint(index, clickx, clicky);
							paint();
						} else {
							if (shift_down && !ctrl_down) {	
								Cell best = null;
								double best_distance = 9999999;
								for (Cell c : cells) {
									DoublePoint position = c.getWaypointPosition(index);
									if (position != null)
										if (position.squaredDistance(clickx, clicky) < best_distance) {
											best = c;
											best_distance = position.squaredDistance(clickx,clicky);
										}
								}
								// Squared distance under 25 means the nearest waypoint lies within
								// 5 pixels of the click; farther clicks do nothing.
								if (best != null && best_distance < 25) {
									pick.takeOver(best,index);
									updateLists();
									paint();
								}
							} else if (!shift_down && ctrl_down) {
								Cell best = null;
								double best_distance = 9999999;
								for (Cell c : cells) {
									DoublePoint position = c.getWaypointPosition(index);
									if (position != null)
										if (position.squaredDistance(clickx, clicky) < best_distance) {
											best = c;
											best_distance = position.squaredDistance(clickx,clicky);
										}
								}
								if (best != null && best_distance < 25) {
									boolean found=false;
									// From the waypoint of best covering this frame onward, every
									// waypoint is copied to pick at its end frame, offset by 2
									// pixels up and left.
									for (int w=0;w<best.waypoints.size(); w++) {
										if (found || best.waypoints.get(w).contains(index)) {
											found = true;
											pick.addWaypoint(best.waypoints.get(w).end, best.waypoints.get(w).x2-2, best.waypoints.get(w).y2-2);
										}
									}
									updateLists();
									paint();
								}
							} else if (ctrl_down && shift_down) {
								// The first Ctrl+Shift click only stores a daughter; the second
								// adds both, sets pick's division frame to this one and moves the
								// selection to the first daughter.
								if (daughter1 == null) {
									daughter1 = new Cell(index,getNextId(),clickx,clicky,pick);
								} else {
									daughter2 = new Cell(index,getNextId(),clickx,clicky,pick);
									addCell(daughter1);
									addCell(daughter2);
									pick.Tdiv = index;
									pick = daughter1;
									daughter1 = null;
									daughter2 = null;
									updateLists();
									paint();
								}
							}
						}
					}
				} else if (arg0.getButton() == MouseEvent.BUTTON3) {
					// A right click without Ctrl selects: first a cell whose shape contains the
					// point, else the cell with the nearest waypoint within 5 pixels. Selecting by
					// shape also reports area and volume.
					if (arg0.getClickCount() == 1 && !ctrl_down) {
						pick = null;
						
						for (Cell c : cells){
							if (c.insideSimple(clickx, clicky, index)) {
								pick = c;
								cdisp.paintImmediately(0, 0, cdisp.getWidth(), cdisp.getHeight());
								break;
							}
						}
						if (pick == null) {
							Cell best = null;
							double best_distance = 9999999;
							for (Cell c : cells) {
								DoublePoint position = c.getWaypointPosition(index);
								if (position != null)
									if (position.squaredDistance(clickx, clicky) < best_distance) {
										best = c;
										best_distance = position.squaredDistance(clickx,clicky);
									}
							}
							if (best != null && best_distance < 25) {
								pick = best;
								info("Selected "+pick.id);
								paint();
							}
						} else {
							synchronized(pick) {
								DoublePoint com = pick.getCenter(index);
								if (com != null) {
									double area = pick.getArea(index);
									// Same sphere volume as the F key but without the 1.02 scale:
									// an area of 314 gives about 4186.
									double v = 4.0/3 * Math.PI * Math.pow(Math.sqrt(area/Math.PI),3);
									info(String.format("Cell: %d, at (%d,%d) area: (%d) volume (%d) ",pick.id,(int)com.x,(int)com.y,(int)area,(int)v));
								}
								updateLists();
							}
						}		
						paint();
					} else if (arg0.getClickCount() == 2 && finished_task) {
						if (debug) System.err.println("Adding new cell");
						if (circlePoints.size() < getMaxRadius()) initializeCirclePoints();
						boolean[][][] clusteredSpots = getClusteredHotspots(clickx,hotspotRadius,clicky,hotspotRadius, 2, 12);
						Cell newcell = new Cell(self,Static.getIntArray(Static.getSobelTransformed(current)),clusteredSpots,index,getNextId(),(short)clickx,(short)clicky);
						if (shift_down) newcell.gen = -1;
						addCell(newcell);
						pick = newcell;
						pick.finalize(current, index, 1);
						setTitle("Created new cell for tracking: "+pick.id);
						updateLists();
						disp.updateUI();
					}
				} 
			}

			public void mouseReleased(MouseEvent arg0) {
				cx=cy=-1;
			}
		});
		
		disp.addMouseMotionListener(new MouseMotionListener() {

			// Pans so that the image point grabbed at the start stays under the pointer. Zoom 2,
			// centerx 0, grab at 50, pointer now at screen 110: clickx is 55, centerx moves by (50
			// - 55) * 2 to -10, and (110 - 10) / 2 gives 50 again.
			public void mouseDragged(MouseEvent e) {
				int clickx, clicky;
				if (cx != -1) {
					clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
					clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);

					disp.centerx += (cx-clickx)*disp.zoom;
					disp.centery += (cy-clicky)*disp.zoom;
					clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
					clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
					cx = clickx;
					cy = clicky;
					paint();
				}
			}

			// Keeps mX and mY on the image point under the pointer for Ctrl with the navigation
			// keys.
			public void mouseMoved(MouseEvent e) {
				int clickx, clicky;
				clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
				clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
				mX = clickx;	
				mY = clicky;
			}
			
		});
		
		disp.addMouseWheelListener(new MouseWheelListener(){

			// Each notch multiplies or divides zoom by 1.5, clamped to 0.05 through 20: 16 * 1.5 =
			// 24 becomes 20. The display's preferred size follows the zoomed image; with no image
			// loaded the exception is ignored.
			public void mouseWheelMoved(MouseWheelEvent e) {
				try {
					if (e.getWheelRotation() > 0) {
						disp.zoom *= 1.5;
					} else disp.zoom /= 1.5;
					disp.zoom = Math.max(0.05, Math.min(20, disp.zoom));
					disp.setPreferredSize(new Dimension((int) (current.getWidth() * disp.zoom) ,(int) (current.getHeight() * disp.zoom)));
					self.setPreferredSize(new Dimension(self.getWidth(), self.getHeight()));
					self.pack();
					paint();
				} catch (Exception e1) {}
			}
		});
		    
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(disp, BorderLayout.CENTER);
		
		JPanel right = new JPanel(new FlowLayout());
		tabber = new JTabbedPane(JTabbedPane.TOP,JTabbedPane.WRAP_TAB_LAYOUT);
		Font fon = new Font("Calibri",Font.PLAIN,12);
		
		// Spinner models take initial value, minimum, maximum and step; pCool starts at 40 within
		// 1 to 250 in steps of 1.
		pCool = new JSpinner(new SpinnerNumberModel(40,1,250,1));
		pCool.setToolTipText("Optimization cooldown, higher = longer optimization");
		pEdge = new JSpinner(new SpinnerNumberModel(1000,0,1000000,100));
		pEdge.setToolTipText("Strength of edge attraction, higher number = weaker strength 1/(1+sum(strength)*x)");
		pEdgeThreshold = new JSpinner(new SpinnerNumberModel(10000,1,1000000,100));
		pEdgeThreshold.setToolTipText("Default Edge Strength. Higher means cells will tend to grow more near image edges");
		pKappa = new JSpinner(new SpinnerNumberModel(0.02,0.0,1.0,0.01));
		pKappa.setToolTipText("Image edge effect adjustment, higher values will make cells grow more near edges of image to account for fuzziness");
		pGamma = new JSpinner(new SpinnerNumberModel(0.08,0.0,1.0,0.01));
		pGamma.setToolTipText("Velocity adjustment. Higher numbers make faster cells larger to account for cell stretching during movement");
		pFactor = new JSpinner(new SpinnerNumberModel(0.1,0.0,1.0,0.01));
		pFactor.setToolTipText("Intrinsic growth propensity. Higher numbers reflect inherently larger cells");
		pExpectedRadius = new JSpinner(new SpinnerNumberModel(0.025,0.0,1.0,0.005));
		pExpectedRadius.setToolTipText("Determines how big the cell will be given its previous average size, larger numbers mean bigger cells");
		pTooSmall = new JSpinner(new SpinnerNumberModel(0.9,0.0,1.0,0.01));
		pTooSmall.setToolTipText("If the cell is smaller than its average size * this value, then it will grow to correct this. \nBasically the speed with which a cell can shrink from frame to frame");
		pTooLarge = new JSpinner(new SpinnerNumberModel(1.1,0.0,10.0,0.01));
		pTooLarge.setToolTipText("If the cell is larger than its average size * this value, then it will shrink to compensate. \nBasically the speed with which a cell can grow from frame to frame");
		pSpaceFill = new JSpinner(new SpinnerNumberModel(1.0,0.0,10.0,0.01));
		pSpaceFill.setToolTipText("Inherent growth to ensure the cell fills out to the edges, higher numbers = bigger cells");
		pShape = new JSpinner(new SpinnerNumberModel(0.3,0,10,0.01));
		pShape.setToolTipText("The strength with which the cell tries to keep its circularity and shape. Keep this relatively low to avoid runaway vibration effects");
		pNeighborLin = new JSpinner(new SpinnerNumberModel(0.1,0.0,10,0.01));
		pNeighborLin.setToolTipText("The strength of the linear repulsive force from nearby cells");
		pNeighborSq = new JSpinner(new SpinnerNumberModel(1.0,0.0,10,0.1));
		pNeighborSq.setToolTipText("The strength of the quadratic repulsive force from nearby cells. Close range.");
		pWaypoint = new JSpinner(new SpinnerNumberModel(0.05,0.0,10,0.01));
		pWaypoint.setToolTipText("The strength with which the cell will try to follow the curated path. Keep low enough to account for granularity in paths");
		cellRadius = new JSpinner(new SpinnerNumberModel(7,1,50,1));
		cellRadius.setToolTipText("The average size of cells. Cells with radii twice as large should still be handled properly. Higher numbers will slow down the computation.");
		numberOfPoints = new JSpinner(new SpinnerNumberModel(10,3,50,1));
		numberOfPoints.setToolTipText("The number of points used to model a single cell (All new cells will have this many). Higher numbers mean more computation but may help if cells are very irregular or large");
		growthThreshold= new JSpinner(new SpinnerNumberModel(350,0,100000,1));
		growthThreshold.setToolTipText("The volume (assuming sphere and uM length scales) of growth required to be called a \"grower\" cell. ");
		endingSizeThreshold= new JSpinner(new SpinnerNumberModel(800,0,100000,1));
		endingSizeThreshold.setToolTipText("Minimum final volume (assuming sphere and uM length scales) required to be called a \"grower\" cell.");
		micrometerMultiplier= new JSpinner(new SpinnerNumberModel(1.02,0.0,100.0,0.01));
		micrometerMultiplier.setToolTipText("Micrometer conversion factor for one image pixel length. Used to standardize volume measurements in terms of micrometers cubed. Area still in pixels^2");
		
		// 19 rows hold the 19 label and spinner pairs added below, two columns each.
		JPanel paramPanel = new JPanel(new GridLayout(19,2));
		paramPanel.setPreferredSize(new Dimension(250,380));
		paramPanel.add(new JLabel("Cell Size:"));
		paramPanel.add(cellRadius);
		paramPanel.add(new JLabel("Number of points:"));
		paramPanel.add(numberOfPoints);
	    paramPanel.add(new JLabel("1/EdgeStrength:"));
	    paramPanel.add(pEdge);
		paramPanel.add(new JLabel("User path attraction:"));
		paramPanel.add(pWaypoint);
		paramPanel.add(new JLabel("Space Filling Growth:"));
		paramPanel.add(pSpaceFill);
		paramPanel.add(new JLabel("Shape Maintenance:"));
		paramPanel.add(pShape);
		paramPanel.add(new JLabel("Volume growth threshold:"));
		paramPanel.add(growthThreshold);
		paramPanel.add(new JLabel("Ending volume threshold:"));
		paramPanel.add(endingSizeThreshold);
		paramPanel.add(new JLabel("Micrometer conversion:"));
		paramPanel.add(micrometerMultiplier);
		
		paramPanel.add(new JLabel("Cooldown:"));
	    paramPanel.add(pCool);
	    paramPanel.add(new JLabel("Edge Threshold::"));
	    paramPanel.add(pEdgeThreshold);
		paramPanel.add(new JLabel("Image Edge Fuzziness:"));
		paramPanel.add(pKappa);
		paramPanel.add(new JLabel("Cell Speed Mod:"));
		paramPanel.add(pGamma);
		paramPanel.add(new JLabel("Intrinsic Growth:"));
		paramPanel.add(pFactor);
		paramPanel.add(new JLabel("Expected Growth:"));
		paramPanel.add(pExpectedRadius);
		paramPanel.add(new JLabel("Too Small Mult:"));
		paramPanel.add(pTooSmall);
		paramPanel.add(new JLabel("Too Large Mult:"));
		paramPanel.add(pTooLarge);
		paramPanel.add(new JLabel("Lin Neighbor Repulsion:"));
		paramPanel.add(pNeighborLin);
		paramPanel.add(new JLabel("Sq Neighbor Repulsion:"));
		paramPanel.add(pNeighborSq);
		for (Component c : paramPanel.getComponents()) {
			c.setFont(fon);
		}
		JPanel pPanel = new JPanel();
		pPanel.setPreferredSize(new Dimension(250,1000));
		pPanel.add(paramPanel);
		menu.addTab("Parameters",pPanel);
	    
	    // One listener serves all five lists: releasing the mouse makes the selected cell pick, a
	    // double left click jumps to its wmin and a double right click to its wmax.
	    MouseListener listListener = new MouseListener() {

			public void mouseClicked(MouseEvent e) {}

			public void mousePressed(MouseEvent e) {}

			@SuppressWarnings("unchecked")
			public void mouseReleased(MouseEvent e) {
				JList<Cell> list = (JList<Cell>) e.getSource();
				Cell c = list.getSelectedValue();
				pick = c;
				if (pick != null) {
					if (e.getClickCount() == 2) {
						if (e.getButton() == MouseEvent.BUTTON1) {
							setCurrent(c.wmin);
						} else if (e.getButton() == MouseEvent.BUTTON3){
							setCurrent(c.wmax);
						}
					}
				}
				paint();
				disp.requestFocus();
			}

			public void mouseEntered(MouseEvent e) {}

			public void mouseExited(MouseEvent e) {}

	    };
	    dividing.addMouseListener(listListener);
	    dying.addMouseListener(listListener);
	    leaving.addMouseListener(listListener);
	    unprocessed.addMouseListener(listListener);
	    placeholders.addMouseListener(listListener);
	    
	    dividing.setFont(fon);
	    dying.setFont(fon);
	    leaving.setFont(fon);
	    unprocessed.setFont(fon);
	    placeholders.setFont(fon);
	    
		JScrollPane scroll1 = new JScrollPane(dividing);
		JScrollPane scroll2 = new JScrollPane(dying);
		JScrollPane scroll3 = new JScrollPane(leaving);
		JScrollPane scroll4 = new JScrollPane(unprocessed);
		JScrollPane scroll5 = new JScrollPane(placeholders);
		
		tabber.setFont(fon);
		
		tabber.addTab("Div",scroll1);
		tabber.addTab("Die",scroll2);
		tabber.addTab("Leave",scroll3);
		tabber.addTab("?",scroll4);
		tabber.addTab("Placeholders",scroll5);
		
		right.add(cdisp);
		right.add(tabber);
		// The same key listener goes on the cell panel and the tabs, so shortcuts work whichever
		// of them has focus.
		cdisp.addKeyListener(kl);
		tabber.addKeyListener(kl);
		
		tabber.setPreferredSize(new Dimension(260,370));
		right.setPreferredSize(new Dimension(270,750));
		
		menu.addTab("Track",right);
		menu.setFont(fon);
		cp.add(menu, BorderLayout.EAST);
		
		cp.invalidate();
		pack();
		disp.requestFocus();
		disp.requestDefaultFocus();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Fills the screen width and all but 20 pixels of its height.
		setSize(screenSize.width, screenSize.height-20);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setResizable(true);
		setTitle("Force Algorithm Semi-automated Tracker V2 by Jordan Sample (C) 2014. Example Research Group");
		setVisible(true);
		autosaver.start();
	}
	
	/**
	 * Repaints the image display and the cell panel at once; exceptions from either are ignored so
	 * callers keep running.
	 */
	public void paint() {
		try {
			disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
		} catch (Exception e) {}
		try {
			cdisp.paintImmediately(0,0,cdisp.getWidth(),cdisp.getHeight());
		} catch (Exception e) {}
	}
	
	/**
	 * Writes every cell with saveSelf to saveFile. result starts at 0, which is
	 * JOptionPane.YES_OPTION, so a new file is written without asking, while an existing one needs
	 * a yes. justsaved is set only after all cells are written.
	 */
	private void saveEverything(File saveFile) {
		int result = 0;
		if (saveFile.exists()) {
			result = JOptionPane.showConfirmDialog(this, "Are you sure you want to overwrite "+saveFile.getName()+"?");
		}
		if (result == JOptionPane.YES_OPTION) {
			try (BufferedWriter pw = new BufferedWriter(new FileWriter(saveFile))) {
				int count = 1;
				for (Cell c : cells) {
					c.saveSelf(pw);
					info("Cell "+(count++)+"/"+cells.size()+" finished saving.");
				}
				pw.close();
				justsaved = true;
				if (debug) System.err.println("Saved everything");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			info("Save Cancelled!");
		}
	}
	
	/**
	 * Replaces all cells with those read from openFile. While the current state is unsaved it
	 * offers to save first, asking again after a save that did not complete; any answer but yes
	 * goes on to load. Each Cell reads its own record from the Scanner.
	 */
	private void loadEverything(File openFile) {		
		while (!justsaved) {
			int result = JOptionPane.showConfirmDialog(this, "Save current cell state to file before loading?");
			if (result != JOptionPane.YES_OPTION) {
				break;
			} else {
				File saveFile = Dialogs.getSaveFile("dat", "Save all cells to file");
				if (saveFile != null)
					saveEverything(saveFile);
			}
		}
		try (Scanner s = new Scanner(openFile)) {
			cells.clear();
			idmap.clear();
			info("Loading cells from "+openFile.getName());
			while (s.hasNextLine()) {
				Cell c = new Cell(self,s);
				addCell(c);
				// Tracks the largest id read; the increment after the loop makes the next new
				// cell's id one past it.
				id = Math.max(id,c.id);
				if (cells.size()%10 == 0) {
					info("Loaded "+cells.size()+" cells.");
				}
			}
			id++;
			disp.updateUI();
		} catch (Exception e) {
			// A read error stops loading and is reported; cells read so far stay, and the lists
			// are still rebuilt below.
			info("Error:"+e.getLocalizedMessage());
		}
		info("All cells loaded from "+openFile.getName());
		updateLists();
	}
	
	/**
	 * Convenience form with fixed settings: edge threshold 11000, accumulator threshold 35000,
	 * base vote 30 and 2 votes per unit of radius.
	 */
	public final boolean[][][] getClusteredHotspots(double x, double xrad, double y, double yrad, int rmin, int rmax) {
		
		return getClusteredHotspots(11000,35000,30.0,2,(int)x,(int)xrad,(int)y,(int)yrad,rmin,rmax);
	}
	
	/**
	 * Marks likely circle centres: every pixel in the window around (x, y) whose edge strength
	 * exceeds edge_threshold votes along the rings of each radius from rmin to rmax, and each
	 * connected area of high votes is collapsed to its centroid, set true in layer r-1 of the
	 * result. The arrays are indexed by image coordinates; votes falling outside them throw and
	 * are dropped.
	 */
	public final boolean[][][] getClusteredHotspots(int edge_threshold, int accumulator_threshold, double min_vote, double vote_per_r, int x, int xrad, int y, int yrad, int rmin, int rmax) {
		int gradient[][] = Static.getSobelGradientNear(current,Math.max(0, x-2*xrad),Math.min(current.getWidth()-1, x+2*xrad),Math.max(0, y-2*yrad),Math.min(current.getHeight()-1, y+2*yrad));
		boolean[][][] clustered = new boolean[ this.getMaxRadius()+1][gradient.length][gradient[0].length];
		int[][][] accumulator = new int[ this.getMaxRadius()+1][gradient.length][gradient[0].length];
		LinkedList<ShortPoint> edgePixels = new LinkedList<ShortPoint>();
		for (int i=x-xrad;i<=x+xrad;i++) {
			for (int j=y-yrad;j<=y+yrad;j++) {
				try {
					if (gradient[i][j] > edge_threshold) {
						edgePixels.add(new ShortPoint(i,j));
						
					}
				} catch (Exception e) {}
			}
		}
		for (int r=Math.max(rmin,1);r<=Math.min(rmax, this.getMaxRadius());r++) {
			LinkedList<ShortPoint> points = circlePoints.get(r-1);
			for (ShortPoint point : edgePixels) {
				for (ShortPoint sp : points) {
					try {
						// A point on the ring gets 3 votes and each of its four neighbours 1, so
						// slightly irregular outlines still pile votes on the centre.
						accumulator[r-1][point.x+sp.x][point.y+sp.y]+=3;
					} catch (Exception e) {}
					try {
						accumulator[r-1][point.x+sp.x+1][point.y+sp.y]++;
					} catch (Exception e) {}
					try {
						accumulator[r-1][point.x+sp.x-1][point.y+sp.y]++;
					} catch (Exception e) {}
					try {
						accumulator[r-1][point.x+sp.x][point.y+sp.y+1]++;
					} catch (Exception e) {}
					try {
						accumulator[r-1][point.x+sp.x][point.y+sp.y-1]++;
					} catch (Exception e) {}
				}
			}
		}
		for (int r=Math.max(rmin,1);r<=Math.min(rmax, this.getMaxRadius());r++) {
			// Votes needed grow with the ring length: r 5 needs more than (int)(30 + 2 * pi * 5) =
			// 61.
			int threshold = (int) (min_vote+vote_per_r*Math.PI*r);
			for (int i=x-xrad;i<=x+xrad;i++) {
				for (int j=y-yrad;j<=y+yrad;j++) {
					try {
						if (accumulator[r-1][i][j] > threshold) {
							// The flood fill collects the connected area above the thresholds; its
							// votes are zeroed so the scan does not find the same area again.
							LinkedList<ShortPoint> hotspot = Static.floodFillThreshold(accumulator[r-1],gradient,i,j,threshold,accumulator_threshold);
							double centerx = 0;
							double centery = 0;
							for (ShortPoint sp : hotspot) {
								centerx+=sp.x;
								centery+=sp.y;						
								accumulator[r-1][sp.x][sp.y] = 0;
							}
							int xx = (int) Math.round(centerx/hotspot.size());
							int yy = (int) Math.round(centery/hotspot.size());
							// Only areas larger than r squared pixels count, 25 for radius 5, so a
							// small spike of votes is ignored.
							if (hotspot.size() > r*r) {
								clustered[r-1][xx][yy]=true;
							}
						}
					} catch (Exception e) {
						
					}
				}
			}
		}
		return clustered;
	}
	
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";
	 	
    /**
     * Formats the current local time with DATE_FORMAT_NOW, whose time part uses hyphens rather
     * than colons.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }
	
	/**
	 * Writes one CSV per generation of per-frame cell measures, named filename minus its last four
	 * characters plus _g.csv: out.csv gives out_0.csv, out_1.csv and so on. Kept cells are
	 * non-placeholders that did not leave, are not first-generation cells dying before
	 * minFateTime, have stats at Tmin, have RMSD at most 250, and have a response other than -3.
	 */
	private void saveToCSV(String filename) {
		if (debug) System.err.println("Saving cell properties to csv file.");
		HashMap<Cell,Integer> responseMap= new HashMap<Cell,Integer>();
		int tick = 1;
		int maxGens = -1;
		int count = 0;
		LinkedList<Cell> wellModeled = new LinkedList<Cell>();
		for (Cell c : cells) {
			count++;
			int response = 0;
			boolean tooEarly = false;
			if (c.gen == 0 && c.Tdie > -1 && c.getTrueFateTime(startingTime)<minFateTime) tooEarly = true;
			if (c.gen > -1 && c.Tgone  == -1 && !tooEarly) {
				// Modelled masses are filled in when missing; a cell without stats at its first
				// frame has not been tracked and is skipped.
				if (c.stats.get(c.Tmin) == null || c.stats.get(c.Tmin).modeledMass == 0) {
					if (c.stats.get(c.Tmin) != null) {
						c.setModeledMasses2();
					} else if (c.stats.get(c.Tmin) == null){
						info("A cell has not been tracked... throwing it out!");
						continue;
					}
				}
				response = c.response4();
				if (c.RMSD <= 250 && response != -3) {
					wellModeled.add(c);
					responseMap.put(c, response);
					if (c.gen > maxGens) {
						maxGens = c.gen;
					}
				} 
			} 
		}

		// group cells by generation, each group sorted by id
		ArrayList<ArrayList<Cell>> divisions = new ArrayList<ArrayList<Cell>>();
		for (int i=0;i<=maxGens;i++) {
			divisions.add(new ArrayList<Cell>());
		}
		for (Cell c : wellModeled) {
			if (c.gen > -1) {
				divisions.get(c.gen).add(c);
			} 
		}
		for (ArrayList<Cell> div : divisions) {
			Collections.sort(div,new Comparator<Cell>() {
				@Override
				public int compare(Cell o1, Cell o2) {
					if (o1.id>o2.id) return 1;
					if (o1.id<o2.id) return -1;
					if (o1.id==o2.id) return 0;
					return 0;
				}
			});
		}
		
		int maximum_frame = pngs.size();
		
		for (int g=0;g<=maxGens;g++) {
			try {
				PrintWriter pw = new PrintWriter(filename.substring(0,filename.length()-4)+"_"+g+".csv");
				String header = "Frame#";
				for (Cell c : divisions.get(g)) {
					header += ",Sc. "+c.id;
				}
				for (Cell c : divisions.get(g)) {
					header += ",Area "+c.id;
				}
				// Volume columns are marked by response: / for 1, ^ for 0 and - for -1.
				for (Cell c : divisions.get(g)) {
					if (responseMap.get(c) == 1) {
						header += ",/Vol "+c.id;
					} else if (responseMap.get(c) == 0) {
						header += ",^Vol "+c.id;
					} else if (responseMap.get(c) == -1){
						header += ",-Vol "+c.id;
					}
				}
				for (Cell c : divisions.get(g)) {
					if (responseMap.get(c) == 1) {
						header += ",/MV "+c.id;
					} else if (responseMap.get(c) == 0) {
						header += ",^MVl "+c.id;
					} else if (responseMap.get(c) == -1){
						header += ",-MV "+c.id;
					}
				}
				for (Cell c : divisions.get(g)) {
					header += ",Comp. "+c.id;
				}
				for (Cell c : divisions.get(g)) {
					header += ",X "+c.id;
				}
				for (Cell c : divisions.get(g)) {
					header += ",Y "+c.id;
				}
				pw.println(header);
				for (int t=0;t<maximum_frame;t++) {
					if (debug) System.err.println(t+"/"+maximum_frame);
					// Seven measures per cell: fate score, area, volume, modelled volume,
					// compactness, x and y; -1 marks a frame without stats or after the cell's
					// true fate time.
					double[][] data = new double[divisions.get(g).size()][7];
					count = 0;
					// The argument is only the builder's initial capacity; the frame number is
					// appended below.
					StringBuilder sb = new StringBuilder(t+1);
					for (Cell c : divisions.get(g)) {
						if (c.getStats(t) != null && t <= c.getTrueFateTime(startingTime)) {
							data[count][0] = (double)c.getStats(t).fate_score;
							data[count][1] = (double)c.getStats(t).area;
							data[count][2] = (double)c.getStats(t).mass;
							data[count][3] = (double)c.getStats(t).modeledMass;
							data[count][4] = (double)c.getStats(t).compactness;
							data[count][5] = (double)c.getStats(t).x;
							data[count][6] = (double)c.getStats(t).y;
						} else {
							data[count][0] = -1;
							data[count][1] = -1;
							data[count][2] = -1;
							data[count][3] = -1;
							data[count][4] = -1;
							data[count][5] = -1;
							data[count][6] = -1;
						}
						count++;	
					}
					sb.append(t);
					for (int i=0;i<divisions.get(g).size();i++) 
					{
						sb.append(",");
						if (data[i][0] != -1) {
							// Locale.ROOT keeps a dot as decimal separator; missing values become
							// =NA(), a spreadsheet formula for a not-available cell.
							sb.append(String.format(Locale.ROOT,"%3.3f",data[i][0]));
						}
						else {
							sb.append("=NA()");
						}
					}
					for (int i=0;i<divisions.get(g).size();i++) 
					{
						sb.append(",");
						if (data[i][1] != -1) {
							sb.append(String.format(Locale.ROOT,"%3.3f",data[i][1]));
						}
						else {
							sb.append("=NA()");
						}
					}
					for (int i=0;i<divisions.get(g).size();i++) 
					{
						sb.append(",");
						if (data[i][2] != -1) {
							sb.append(String.format(Locale.ROOT,"%3.3f",data[i][2]));
						}
						else {
							sb.append("=NA()");
						}
					}
					for (int i=0;i<divisions.get(g).size();i++) {
						sb.append(",");
						if (data[i][3] != -1) {
							sb.append(String.format(Locale.ROOT,"%3.3f",data[i][3]));
						}
						else {
							sb.append("=NA()");
						}
					}
					for (int i =0;i<divisions.get(g).size();i++) {
						sb.append(",");
						if (data[i][4] != -1) {
							sb.append(String.format(Locale.ROOT,"%3.3f",data[i][4]));
						}
						else {
							sb.append("=NA()");
						}
					}
					for (int i=0;i<divisions.get(g).size();i++) 
					{
						sb.append(",");
						if (data[i][5] != -1) {
							sb.append(String.format(Locale.ROOT,"%3.3f",data[i][5]));
						}
						else {
							sb.append("=NA()");
						}
					}		
					for (int i=0;i<divisions.get(g).size();i++) 
					{
						sb.append(",");
						if (data[i][6] != -1) {
							sb.append(String.format(Locale.ROOT,"%3.3f",data[i][6]));
						}
						else {
							sb.append("=NA()");
						}
					}
					pw.println(sb.toString());
					info("Saved frame "+t+" to "+filename.substring(0,filename.length()-4)+"_"+g+".csv");
				}
				if (debug) System.err.println("Saved division "+g+" containing " + divisions.get(g).size() + " cells and "+maximum_frame+" frames");
				pw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes population statistics to one CSV for cells filtered much as in saveToCSV but
	 * requiring a division or death and RMSD below 250. Per generation it gathers true division,
	 * death and decision ages with histograms, counts of responders and non-responders by fate,
	 * alive counts per frame, volume over 100 lifetime fractions, and paired values for sisters
	 * and cousins. Rows serve several column groups at once, and unused fields stay empty.
	 */
	private void saveDistributions(String filename) {
		int maxTdie = 0;
		int maxTdiv = 0;
		int maxTdecide = 0;
		int maxTgrow = 0;

		int minTdie = 0;
		int minTdiv = 0;
		int minTdecide = 0;
		int minTgrow = 0;
		
		int gens = 0;
		ArrayList<ArrayList<Integer>> Tdies = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> Tdivs = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> Tgrows = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> Tdecides = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Boolean>> TdiesRespond = new ArrayList<ArrayList<Boolean>>();
		ArrayList<ArrayList<Boolean>> TdivsRespond = new ArrayList<ArrayList<Boolean>>();
		LinkedList<Cell> wellModeled = new LinkedList<Cell>();
		int count = 0;
		int placeholders = 0;
		int leavers = 0;
		int prematures = 0;
		HashMap<Cell,Boolean> responseMap= new HashMap<Cell,Boolean>();
		for (Cell c : cells) {
			count++;
			int response = -3;
			boolean tooEarly = false;
			if (c.gen == 0 && c.Tdie > -1 && c.getTrueFateTime(startingTime)<minFateTime) tooEarly = true;
			if (c.gen > -1 && c.Tgone  == -1 && !tooEarly && (c.Tdie > -1 || c.Tdiv > -1)) {
				if (c.stats.get(c.Tmin) == null || c.stats.get(c.Tmin).modeledMass == 0) {
					if (c.stats.get(c.Tmin) != null) {
						c.setModeledMasses2();
					} else if (c.stats.get(c.Tmin) == null){
						info("A cell has not been tracked... throwing it out as an error!");
						continue;
					}
				}
				response = c.response4();
				if (response != -3 && c.RMSD < 250) {
					wellModeled.add(c);
					if (response > 0) {
						responseMap.put(c, true);
					} else {
						responseMap.put(c, false);
					}
					if (c.getTrueDecideAge(startingTime) > -1 && c.getTrueDecideAge(startingTime) > maxTdecide) {
						maxTdecide = c.getTrueDecideAge(startingTime);
					}
					if (c.getTrueDivAge(startingTime) > -1 && c.getTrueDivAge(startingTime) > maxTdiv) {
						maxTdiv = c.getTrueDivAge(startingTime);
					}
					if (c.getTrueDieAge(startingTime) > -1 && c.getTrueDieAge(startingTime) > maxTdie) {
						maxTdie = c.getTrueDieAge(startingTime);
					}
					if (c.inflection > -1 && c.inflection > maxTgrow) {
						maxTgrow = c.inflection;
					}
					if (c.gen > gens) {
						gens = c.gen;
					}
					info("Finished getting stats from cell "+count+"/"+cells.size()+" RMSD="+c.RMSD+" response: "+response);
				} 
			} else if (c.gen == -1) {
				placeholders++;
				info("Finished getting stats from cell "+count+"/"+cells.size()+" The cell was ignored because it was just a placeholder!");
			} else if (c.Tgone > -1) {
				leavers++;
				info("Finished getting stats from cell "+count+"/"+cells.size()+" The cell was ignored because it left the field of view!");
			} else {
				// The last bucket takes every other exclusion, including cells with neither a
				// division nor a death time; cells removed by the RMSD or response check are
				// counted in none.
				prematures++;
				info("Finished getting stats from cell "+count+"/"+cells.size()+" The cell was ignored because it died too early!");
			}
		}
		// Maxima round up to the next whole thousand above them, with minima fixed at 0: 1440
		// becomes 2000, 0 becomes 1000 and 2000 becomes 3000. Six bins then split the range, 333.3
		// wide for 2000.
		maxTdiv = (maxTdiv/1000+1)*1000;
		maxTdie = (maxTdie/1000+ 1)*1000;
		maxTdecide = (maxTdecide/1000+1)*1000;
		maxTgrow = (maxTgrow/1000+1)*1000;
		info("There were "+wellModeled.size()+" well-modeled cells , "+ leavers + " leaving cells, "+placeholders+" placeholder cells, and "+prematures+" premature cells  out of a total of "+cells.size());
		
		// gens becomes the number of generations, one more than the highest gen seen.
		gens++;

		ArrayList<DoublePoint> divCorrelations = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> dieCorrelations = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> decideCorrelations = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> startMassCorrelations = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> endMassCorrelations = new ArrayList<DoublePoint>();
		ArrayList<ArrayList<Double>> rstartMasses = new ArrayList<ArrayList<Double>>();
		ArrayList<ArrayList<Double>> rendMasses = new ArrayList<ArrayList<Double>>();
		ArrayList<ArrayList<Double>> ustartMasses = new ArrayList<ArrayList<Double>>();
		ArrayList<ArrayList<Double>> uendMasses = new ArrayList<ArrayList<Double>>();

		HashMap<Integer,Cell> sisters = new HashMap<Integer,Cell>(); 
		HashMap<Integer,Cell> penultimates = new HashMap<Integer,Cell>(); 
		
		ArrayList<DoublePoint> divCorrelations2 = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> dieCorrelations2 = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> decideCorrelations2 = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> startMassCorrelations2 = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> endMassCorrelations2 = new ArrayList<DoublePoint>();
		
		HashMap<Integer,LinkedList<Cell>> cousins = new HashMap<Integer,LinkedList<Cell>>();

		int massBins = 100;
		
		FloatList[][] rmasses = new FloatList[gens][massBins];
		FloatList[][] umasses = new FloatList[gens][massBins];
		
		for (int i=0;i<gens;i++) {
			Tdies.add(new ArrayList<Integer>());
			Tdivs.add(new ArrayList<Integer>());
			Tgrows.add(new ArrayList<Integer>());
			Tdecides.add(new ArrayList<Integer>());
			TdiesRespond.add(new ArrayList<Boolean>());
			TdivsRespond.add(new ArrayList<Boolean>());
			for (int j=0;j<massBins;j++) {
				rmasses[i][j] = new FloatList();
			}
			for (int j=0;j<massBins;j++) {
				umasses[i][j] = new FloatList();
			}
			rstartMasses.add(new ArrayList<Double>());
			rendMasses.add(new ArrayList<Double>());
			ustartMasses.add(new ArrayList<Double>());
			uendMasses.add(new ArrayList<Double>());
		}
		
		int bins = 6;
		
		int[] fdiv = new int[gens];
		int[] responders = new int[gens];
		int[] nonresponders = new int[gens];
		int[] responders24 = new int[gens];
		int[] nonresponders24 = new int[gens];
		int[] numQuiescentPenultimate = new int[gens];
		
		double divBinSize = ((double)(maxTdiv-minTdiv))/bins;
		double dieBinSize = ((double)(maxTdie-minTdie))/bins;
		double growBinSize = ((double)(maxTgrow - minTgrow))/bins;
		double pBinSize = ((double)(maxTdecide - minTdecide))/bins;
		
		if (divBinSize == 0) divBinSize = 1;
		if (dieBinSize == 0) dieBinSize = 1;
		if (pBinSize == 0) pBinSize = 1;
		if (growBinSize == 0) growBinSize = 1;
		
		int[][] prTdie = new int[gens][bins+1];
		int[][] prTdiv = new int[gens][bins+1];
		int[][] prTgrow = new int[gens][bins+1];
		int[][] prTdecide = new int[gens][bins+1];
		int[][] genCells = new int[gens][pngs.size()];
		
		int[] prGrowAndDiv = new int[gens];
		int[] prGrowAndDie = new int[gens];
		int[] prQuiescentAndDiv = new int[gens];
		int[] prQuiescentAndDie = new int[gens];
		
		int[] prGrowAndDiv24 = new int[gens];
		int[] prGrowAndDie24 = new int[gens];
		int[] prQuiescentAndDiv24 = new int[gens];
		int[] prQuiescentAndDie24 = new int[gens];
		
		int[] prDifferentOutcomes = new int[gens];
		int[] prDifferentOutcomes2 = new int[gens];
		int[] totalSisters = new int[gens];
		for (Cell c : wellModeled) {
			// Daughters are paired by motherId: the first seen waits in sisters, the second forms
			// a pair. Both divided adds division, decision and mass pairs; both died adds death
			// and mass pairs; otherwise the pair counts as different outcomes.
			if (c.motherId != -1) {
				if (sisters.get(c.motherId) == null) {
					sisters.put(c.motherId, c);
				} else {
					Cell sister = sisters.get(c.motherId);
					totalSisters[c.gen]++;
					if (sister.getTrueDivAge(startingTime) > -1 && c.getTrueDivAge(startingTime) > -1) {
						divCorrelations.add(new DoublePoint(sister.getTrueDivAge(startingTime),c.getTrueDivAge(startingTime)));
						decideCorrelations.add(new DoublePoint(sister.getTrueDecideAge(startingTime),c.getTrueDecideAge(startingTime)));
						startMassCorrelations.add(new DoublePoint(sister.getAverageStartingMass(),c.getAverageStartingMass()));
						endMassCorrelations.add(new DoublePoint(sister.getAverageEndingMass(),c.getAverageEndingMass()));
					} else if (sister.getTrueDieAge(startingTime) > -1 && c.getTrueDieAge(startingTime) > -1) {
						dieCorrelations.add(new DoublePoint(sister.getTrueDieAge(startingTime),c.getTrueDieAge(startingTime)));
						startMassCorrelations.add(new DoublePoint(sister.getAverageStartingMass(),c.getAverageStartingMass()));
						endMassCorrelations.add(new DoublePoint(sister.getAverageEndingMass(),c.getAverageEndingMass()));
					} else {
						prDifferentOutcomes[c.gen]++;
					}
				}
				// Cells are also grouped by their grandmother's id for the cousin comparisons
				// below.
				Cell mother = getCellById(c.motherId);
				if (mother != null && mother.motherId > -1) {
					if (cousins.get(mother.motherId) == null) {
						cousins.put(mother.motherId, new LinkedList<Cell>());
					}
					cousins.get(mother.motherId).add(c);
				}
			}
			
			if (responseMap.get(c)) {
				rstartMasses.get(c.gen).add(c.getAverageStartingMass());
				rendMasses.get(c.gen).add(c.getAverageEndingMass());
			} else {
				ustartMasses.get(c.gen).add(c.getAverageStartingMass());
				uendMasses.get(c.gen).add(c.getAverageEndingMass());
			}
			
			// Counts the cell as alive in each frame from Tmin to the latest of its Tdiv, Tgone
			// and Tdie.
			for (int i=c.Tmin;i<=Math.max(Math.max(c.Tdiv,c.Tgone),c.Tdie);i++) genCells[c.gen][i]++;
			boolean died = false;
			boolean divided = false;
			boolean responded = responseMap.get(c);
			if (c.Tdiv > -1) {
				Tdivs.get(c.gen).add(Math.max(0,c.getTrueDivAge(startingTime)));
				TdivsRespond.get(c.gen).add(responded);
				divided = true;
			} else if (c.Tdie > -1) {
				Tdies.get(c.gen).add(Math.max(0,c.getTrueDieAge(startingTime)));
				TdiesRespond.get(c.gen).add(responded);
				died = true;
			} else continue;
			if (divided)
				fdiv[c.gen]++;
			if (responded) {
				Tdecides.get(c.gen).add(Math.max(0, c.getTrueDecideAge(startingTime)));
				Tgrows.get(c.gen).add(Math.max(0, c.getTrueDivAge(startingTime) - c.inflection));
				responders[c.gen]++;
				if (divided) {
					// Bin index is age over bin width: age 700 with width 333.3 falls in bin 2.
					prTdiv[c.gen][(int) ((c.getTrueDivAge(startingTime) - minTdiv)/divBinSize)]++;
					prGrowAndDiv[c.gen]++;
					// The 24-labelled counts take cells with age at most 1440, or first-generation
					// cells with age at most startingTime + 2880.
					if (c.getTrueDivAge(startingTime) <= 1440 || (c.getTrueDivAge(startingTime) <= startingTime + 2880 && c.gen == 0)) {
						prGrowAndDiv24[c.gen]++;
						responders24[c.gen]++;
					}
				}
				if (died) {
					prTdie[c.gen][(int)((c.getTrueDieAge(startingTime) - minTdie)/dieBinSize)]++;
					prGrowAndDie[c.gen]++;
					if (c.getTrueDieAge(startingTime) <= 1440 || (c.getTrueDieAge(startingTime) <= startingTime + 2880 && c.gen == 0)) {
						prGrowAndDie24[c.gen]++;
						responders24[c.gen]++;
					}
					// Dying daughters are keyed by mother: when a second daughter of the same
					// mother also dies, the mother is counted once if it is a non-responder and
					// the entry is removed; mothers left with one dying daughter are counted after
					// the loop.
					if (penultimates.get(c.motherId) == null) {
						penultimates.put(c.motherId, c);
					} else {
						Cell mother = this.idmap.get(c.motherId);
						if (mother != null && responseMap.get(mother) != null && !responseMap.get(mother)) {
							numQuiescentPenultimate[mother.gen]++;
						}
						penultimates.remove(c.motherId);
					}
				}
				prTdecide[c.gen][(int)((c.getTrueDecideAge(startingTime) - minTdecide)/pBinSize)]++;
			} else {
				nonresponders[c.gen]++;
				if (divided) {
					prTdiv[c.gen][(int) ((c.getTrueDivAge(startingTime) - minTdiv)/divBinSize)]++;
					prQuiescentAndDiv[c.gen]++;
					if (c.getTrueDivAge(startingTime) <= 1440 || (c.getTrueDivAge(startingTime) <= startingTime + 2880 && c.gen == 0)) {
						prQuiescentAndDiv24[c.gen]++;
						nonresponders24[c.gen]++;
					}
				}
				if (died) {
					prTdie[c.gen][(int)((c.getTrueDieAge(startingTime) - minTdie)/dieBinSize)]++;
					prQuiescentAndDie[c.gen]++;
					if (c.getTrueDieAge(startingTime) <= 1440 || (c.getTrueDieAge(startingTime) <= startingTime + 2880 && c.gen == 0)) {
						prQuiescentAndDie24[c.gen]++;
						nonresponders24[c.gen]++;
					}
					if (penultimates.get(c.motherId) == null) {
						penultimates.put(c.motherId, c);
					} else {
						Cell mother = this.idmap.get(c.motherId);
						if (mother != null && responseMap.get(mother) != null && !responseMap.get(mother)) {
							numQuiescentPenultimate[mother.gen]++;
						}
						penultimates.remove(c.motherId);
					}
				}
			}
			// Volumes at 100 fractions of the lifetime, pooled per generation and response for the
			// means and spreads written later.
			float[] fractionMasses = c.getRawVolumeOverLifetime(massBins, startingTime);
			for (int i=0;i<fractionMasses.length;i++) 
				if (responded)
					rmasses[c.gen][i].list.add(fractionMasses[i]);
				else 
					umasses[c.gen][i].list.add(fractionMasses[i]);
		}

		int[] validCousinSets = new int[gens];
		
		for (LinkedList<Cell> clist : cousins.values()) {
			if (clist.size() > 1) {
				LinkedList<Cell> left = new LinkedList<Cell>();
				LinkedList<Cell> right = new LinkedList<Cell>();
				// Splits the cousins of one grandmother by mother: those sharing the first cell's
				// mother go left, the rest right. Each left and right pair adds mass pairs and
				// division or death pairs; any mixed pair marks the set as different.
				left.add(clist.removeFirst());
				while (clist.size()>0) {
					Cell first = clist.removeFirst();
					if (first.motherId == left.getFirst().motherId) {
						left.add(first);
					} else {
						right.add(first);
					}
				}
				if (right.size() > 0) {
					boolean different = false;
					for (Cell c : left) {
						for (Cell d : right) {
							startMassCorrelations2.add(new DoublePoint(c.getAverageStartingMass(),d.getAverageStartingMass()));
							endMassCorrelations2.add(new DoublePoint(c.getAverageEndingMass(),d.getAverageEndingMass()));
							
							if (c.getTrueDivAge(startingTime) > -1 && d.getTrueDivAge(startingTime) > -1) {
								divCorrelations2.add(new DoublePoint(c.getTrueDivAge(startingTime),d.getTrueDivAge(startingTime)));
								decideCorrelations2.add(new DoublePoint(c.getTrueDecideAge(startingTime),d.getTrueDecideAge(startingTime)));
							} else if (c.getTrueDieAge(startingTime) > -1 && d.getTrueDieAge(startingTime) > -1) {
								dieCorrelations2.add(new DoublePoint(c.getTrueDieAge(startingTime),d.getTrueDieAge(startingTime)));
							} else {
								different = true;
							}
						}
					}
					if (different) {
						prDifferentOutcomes2[right.getFirst().gen]++;
					}
					validCousinSets[right.getFirst().gen]++;
				}
			}
		}
		
		// Mothers with only one dying daughter are still in penultimates and are counted here.
		for (int id : penultimates.keySet()) {
			Cell mother = getCellById(id);
			if (mother != null && responseMap.get(mother) != null && !responseMap.get(mother)) {
				numQuiescentPenultimate[mother.gen]++;
			}
		}
		
		double[][] logDiv = new double[gens][2];
		double[][] logDie = new double[gens][2];
		double[][] logDecide = new double[gens][2];
		
		try {
			BufferedWriter  pw = new BufferedWriter(new FileWriter(filename));
			String header = "Frame";
			for (int i=0;i<gens;i++) {
				header += ",TdivGen"+i;
			}
			header += ",Gen,E[Tdiv],sd[Tdiv],Frame";
			for (int i=0;i<gens;i++) {
				header += ",TdieGen"+i;
			}	
			header += ",Gen,E[Tdie],sd[Tdie],Frame";
			for (int i=0;i<gens;i++) {
				header += ",TdecideGen"+i;
			}
			header += ",Gen,E[Tdecide],sd[Tdecide],Frame";
			for (int i=0;i<gens;i++) {
				header += ",#CellsGen"+i;
			}
			header+= ",TotalCells,%Lifetime";
			for (int i=0;i<gens;i++) {
				header += ",VRGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header += ",VUGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header += ",VSDRGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header += ",VSDUGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header += ",V#RGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header += ",V#UGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header+=",TdivsGen"+i+",cdf(Tdiv"+i+"),Responded?";
			}
			for (int i=0;i<gens;i++) {
				header+=",TgrowGen"+i+",cdf(Tgrow"+i+")";
			}
			for (int i=0;i<gens;i++) {
				header+=",TdiesGen"+i+",cdf(Tdie"+i+"),Responded?";
			}
			for (int i=0;i<gens;i++) {
				header+=",TdecidesGen"+i+",cdf(Tdecide"+i+")";
			}
			for (int i=0;i<gens;i++) {
				header += ",StartMRGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header += ",EndMRGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header += ",StartMUGen"+i;
			}
			for (int i=0;i<gens;i++) {
				header += ",EndMUGen"+i;
			}
			
			header += ",Gen,Fs,PrGrow,PrNoGrow,PrGrowerDivided,PrGrowerDied,PrNongrowerDivided,PrNongrowerDied,PrNonPenultimateNonGrowDied,PrDifferentSisOutcomes,PrDifferentCousinOutcomes,PrGrowerDivided24,PrGrowerDied24,PrNongrowerDivided24,PrNongrowerDied24,NumResponder,NumQuiescent,NumPenultimateQuiescent,NumResponder24,NumQuiescent24,TDivSis1,TDivSis2,TDieSis1,TDieSis2,TDecSis1,TDecSis2,SMassSis1,SMassSis2,EMassSis1,EmassSis2,TDivCuz1,TDivCuz2,TDieCuz1,TDieCuz2,TDecCuz1,TDecCuz2,SMassCuz1,SMassCuz2,EMassCuz1,EmassCuz2";
			
			pw.write(header);
			pw.newLine();
			pw.flush();
			
			// Rows cover the longest column group, the frame counts, the sorted age lists or the
			// pair lists, with at least 6.
			int rows = Math.max(6,Math.max(pngs.size(), wellModeled.size()));
			
			for (int g=0;g<gens;g++) {
				Collections.sort(Tdivs.get(g));
				Collections.sort(Tdies.get(g));
				Collections.sort(Tdecides.get(g));
				// Age lists are sorted so the cumulative columns below list values in rank order;
				// each list is also fitted by Static.fitLognormalEandSD.
				DoublePoint dpdiv = Static.fitLognormalEandSD(Tdivs.get(g));
				logDiv[g][0] = dpdiv.x;
				logDiv[g][1] = dpdiv.y;
				DoublePoint dpdie = Static.fitLognormalEandSD(Tdies.get(g));
				logDie[g][0] = dpdie.x;
				logDie[g][1] = dpdie.y;
				DoublePoint dpdecide = Static.fitLognormalEandSD(Tdecides.get(g));
				logDecide[g][0] = dpdecide.x;
				logDecide[g][1] = dpdecide.y;
			}
			
			for (int r=0;r<rows;r++) {
				String str = "";
				
				// Histogram part: only rows 0 to 6 carry a bin start; other rows leave that field
				// empty.
				if (r<=6) {
					str += minTdiv + r*divBinSize;
				}
				for (int i=0;i<gens;i++) {
					try {
						// Casting to double makes an empty generation print NaN or Infinity rather
						// than throw; only indexes past the 7 bins throw and give an empty field.
						str += ","+(double)prTdiv[i][r]/Tdivs.get(i).size();
					} catch (Exception e) {
						str += ",";
					}
				}
				if (r<gens) {
					str += ","+r+","+logDiv[r][0]+","+logDiv[r][1];
				} else {
					str+= ",,,";
				}
				
				if (r>6) {
					str+=",";
				} else {
					str+=","+(minTdie + r*dieBinSize);
				}
				for (int i=0;i<gens;i++) {
					try {
						str += ","+(double)prTdie[i][r]/Tdies.get(i).size();
					} catch (Exception e) {
						str += ",";
					}
				}
				if (r<gens) {
					str += ","+r+","+logDie[r][0]+","+logDie[r][1];
				} else {
					str+= ",,,";
				}
				
				if (r>6) {
					str+=",";
				} else {
					str+=","+(minTdecide + r*pBinSize);
				}
				for (int i=0;i<gens;i++) {
					try {
						str += ","+(double)prTdecide[i][r]/responders[i];
					} catch (Exception e) {
						str += ",";
					}
				}
				
				if (r<gens) {
					str += ","+r+","+logDecide[r][0]+","+logDecide[r][1];
				} else {
					str+= ",,,";
				}
				
				// Frame part: row r is frame r, with alive counts per generation and their total.
				str += ","+r;
				int totalCells = 0;
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+genCells[i][r];
						totalCells += genCells[i][r];
					} catch (Exception e) {
						str += ",";
					}
				}
				
				str+=","+totalCells;
				
				// Lifetime part: row r is fraction r of 100, with mean, SD and count of volumes
				// for responders and non-responders per generation.
				if (r>massBins) {
					str+=",";
				} else {
					str+=","+r;
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+rmasses[i][r].getAvg();
					} catch (Exception e) {
						str += ",";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+umasses[i][r].getAvg();
					} catch (Exception e) {
						str += ",";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+rmasses[i][r].getSD();
					} catch (Exception e) {
						str += ",";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+umasses[i][r].getSD();
					} catch (Exception e) {
						str += ",";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+rmasses[i][r].list.size();
					} catch (Exception e) {
						str += ",";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+umasses[i][r].list.size();
					} catch (Exception e) {
						str += ",";
					}
				}
				
				// Cumulative part: row r gives the r-th smallest division age and (r + 1) / n;
				// ages 300, 500 and 900 give rows 300 and 0.33, 500 and 0.67, 900 and 1.0. Lists
				// shorter than r throw and leave empty fields.
				for (int i=0;i<gens;i++) {
					try {
						str+=","+Tdivs.get(i).get(r)+","+(double)(r+1)/Tdivs.get(i).size()+","+TdivsRespond.get(i).get(r);
					} catch (Exception e) {
						str+=",,,";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str+=","+Tgrows.get(i).get(r)+","+(double)(r+1)/Tgrows.get(i).size();
					} catch (Exception e) {
						str+=",,";
					}
				}

				for (int i=0;i<gens;i++) {
					try {
						str+=","+Tdies.get(i).get(r)+","+(double)(r+1)/Tdies.get(i).size()+","+TdiesRespond.get(i).get(r);
					} catch (Exception e) {
						str+=",,,";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str+=","+Tdecides.get(i).get(r)+","+(double)(r+1)/Tdecides.get(i).size();
					} catch (Exception e) {
						str+=",,";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+rstartMasses.get(i).get(r);
					} catch (Exception e) {
						str += ",";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+rendMasses.get(i).get(r);
					} catch (Exception e) {
						str += ",";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+ustartMasses.get(i).get(r);
					} catch (Exception e) {
						str += ",";
					}
				}
				
				for (int i=0;i<gens;i++) {
					try {
						str += ","+uendMasses.get(i).get(r);
					} catch (Exception e) {
						str += ",";
					}
				}
				// Summary part: rows below gens hold one generation each, with the fractions that
				// divided, responded and did not, then fate shares within each group. Rows past
				// the arrays throw and leave empty fields.
				if (r<=gens) {
					str+=","+r;
				} else {
					str+=",";
				}
				
				try {
					str += ","+(double)fdiv[r]/(responders[r] + nonresponders[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)responders[r]/(responders[r]+nonresponders[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)nonresponders[r]/(responders[r] + nonresponders[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prGrowAndDiv[r]/responders[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prGrowAndDie[r]/responders[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prQuiescentAndDiv[r]/nonresponders[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prQuiescentAndDie[r]/nonresponders[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)(prQuiescentAndDiv[r]-numQuiescentPenultimate[r])/(nonresponders[r]-numQuiescentPenultimate[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prDifferentOutcomes[r]/totalSisters[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prDifferentOutcomes2[r]/validCousinSets[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prGrowAndDiv24[r]/responders24[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prGrowAndDie24[r]/responders24[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prQuiescentAndDiv24[r]/nonresponders24[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(double)prQuiescentAndDie24[r]/nonresponders24[r];
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(responders[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(nonresponders[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(numQuiescentPenultimate[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(responders24[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				try {
					str += ","+(nonresponders24[r]);
				} catch (Exception e) {
					str+= ",";
				}
				
				// Pair part: row r holds the r-th sister and cousin pair of each kind.
				try {
					str += ","+divCorrelations.get(r).x+","+divCorrelations.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+dieCorrelations.get(r).x+","+dieCorrelations.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+decideCorrelations.get(r).x+","+decideCorrelations.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+startMassCorrelations.get(r).x+","+startMassCorrelations.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+endMassCorrelations.get(r).x+","+endMassCorrelations.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+divCorrelations2.get(r).x+","+divCorrelations2.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+dieCorrelations2.get(r).x+","+dieCorrelations2.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+decideCorrelations2.get(r).x+","+decideCorrelations2.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+startMassCorrelations2.get(r).x+","+startMassCorrelations2.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				try {
					str += ","+endMassCorrelations2.get(r).x+","+endMassCorrelations2.get(r).y;
				} catch (Exception e) {
					str+= ",,";
				}
				
				pw.write(str);
				pw.newLine();
			}
		

			pw.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		info("Saved statistics to file "+filename);
	}

	/**
	 * Draws the lineage of kept cells as a PNG and writes filename minus its extension plus
	 * _lineage.csv. Cells are filtered as in saveToCSV, but one eligible cell without stats at
	 * Tmin stops the whole export. Trees are built from motherId links, roots are ordered by
	 * depth, and each root is drawn below the last.
	 */
	private void saveFamilyTree(String filename, int delta) {
		//Initialize a BinaryTreeNode for each well modeled Cell
		LinkedList<BinaryTreeNode> roots = new LinkedList<BinaryTreeNode>();
		int count = 0;
		int placeholders = 0;
		int leavers = 0;
		int prematures = 0;
		HashMap<Integer,BinaryTreeNode> nodes = new HashMap<Integer,BinaryTreeNode>();
		HashMap<Integer,Cell> penultimates = new HashMap<Integer,Cell>();
		LinkedList<Cell> candidates = new LinkedList<Cell>();
		for (Cell c : cells) {
			count++;
			int response = 0;
			boolean tooEarly = false;
			if (c.gen == 0 && c.Tdie > -1 && c.getTrueFateTime(startingTime)<minFateTime) tooEarly = true;
			if (c.gen == 0 && c.Tdie > -1 && c.getTrueFateTime(startingTime)<minFateTime) tooEarly = true;
			if (c.gen > -1 && c.Tgone  == -1 && !tooEarly ) {
				if (c.stats.get(c.Tmin()) == null || c.stats.get(c.Tmin()).modeledMass == 0) {
					if (c.stats.get(c.Tmin()) != null) {
						c.setModeledMasses2();
					} else if (c.stats.get(c.Tmin()) == null){
						info("A cell has not been tracked... please \"R\"un the tracking from the beginning!");
						return;
					}
				}
				response = c.response4();
				if (c.RMSD <= 250 && response != -3) {
					candidates.add(c);
					info("Candidate cell found "+c.toString());
				} 
			} 
		}

		HashSet<Cell> connected = new HashSet<Cell>();
		HashSet<Cell> leaves = new HashSet<Cell>();
		int csize = 0;
		// Links cells into trees in passes: a cell without a mother becomes a root, one whose
		// mother already has a node becomes its child, and others go back to the queue. Passes
		// stop when one links nothing, so a cell whose mother was filtered out is left out with
		// all its descendants.
		while (candidates.size()>0 && csize != candidates.size()) {
			csize = candidates.size();
			for (int i=0; i<csize; i++) {
				Cell c = candidates.removeFirst();
				int motherId = c.motherId;
				if (motherId > -1) {
					if (nodes.get(motherId) != null) {
						BinaryTreeNode newnode = nodes.get(motherId).addLeaf(c);
						nodes.put(c.id, newnode);
						connected.add(c);
						// leaves ends as the cells with no linked daughter, which sets the image
						// height.
						leaves.remove(nodes.get(motherId).cell);
						leaves.add(c);
					} else {
						candidates.addLast(c);
					}
				} else {
					BinaryTreeNode newNode = new BinaryTreeNode(null,c);
					nodes.put(c.id, newNode);
					roots.add(newNode);
					connected.add(c);
					leaves.add(c);
				}
			}
		}	

		LinkedList<Integer> depths = new LinkedList<Integer>();
		LinkedList<BinaryTreeNode> orderedRoots = new LinkedList<BinaryTreeNode>();
		// Orders roots by depth, shallow first, inserting after roots of equal depth: depths 2, 1,
		// 2 give the order 1, 2, 2.
		for (BinaryTreeNode node : roots) {
			int maxDepth = node.getMaxDepth();
			int counter = 0;
			for (Integer d : depths) {
				if (d > maxDepth) break;
				counter++;
			}
			orderedRoots.add(counter, node);
			depths.add(counter, maxDepth);
		}
		roots = orderedRoots;
		// Width is one pixel per 10 frames including the start offset, and height gives each leaf
		// 2 * delta: 1000 frames with start 150 give 115 pixels, and 20 leaves with delta 5 give
		// 205.
		int w = (pngs.size()+startingTime)/10;
		int h = delta+leaves.size()*(delta*2);
		BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		Value offset = new Value(delta);
		int rootCount = 0;
		PrintWriter pw = null;
		// A tree.png target writes tree_lineage.csv; when that file cannot be opened, only the
		// image is saved.
		try {
			pw = new PrintWriter(filename.substring(0,filename.length()-4)+"_lineage.csv");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		for (BinaryTreeNode node : roots) {
			if (rootCount==roots.size()-1) System.err.println("Last root!");
			rootCount++;
			drawTreeNode(node, offset, delta,(Graphics2D)img.getGraphics(),img.getWidth(),img.getHeight());
			if (pw != null) {
				pw.println("ID,Branch,Tmin,Tmax,Fate");
				outputTreeNode(pw, node, "");
			}
			// An extra delta separates consecutive trees.
			offset.val += delta;
		}
		if (pw != null) pw.close();
		try {
			ImageIO.write(img, "png", new File(filename));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		info("Saved the family tree to file "+filename);
	}
	
	/**
	 * Writes the node, then its left and right subtrees. Branch joins the parent id and own id
	 * with _, so a root 4 prints 4, its daughter 9 prints 4_9 and her daughter 12 prints 9_12.
	 */
	private void outputTreeNode(PrintWriter pw, BinaryTreeNode node, String prefix) {
		if (prefix.length() > 0) {
			pw.println(node.cell.id+","+(prefix+"_"+node.cell.id)+","+node.cell.Tmin+","+node.cell.getTrueFateTime(startingTime)+","+node.cell.getFate());
		} else {
			pw.println(node.cell.id+","+node.cell.id+","+node.cell.Tmin+","+node.cell.getTrueFateTime(startingTime)+","+node.cell.getFate());
		}
		if (node.left != null) {
			outputTreeNode(pw, node.left, node.cell.id+"");
		}
		if (node.right != null) {
			outputTreeNode(pw, node.right, node.cell.id+"");
		}
	}
	
	/**
	 * Mutable int passed through drawTreeNode's recursion as the next free vertical position.
	 */
	private class Value {
		int val = 0;
		public Value(int val) {
			this.val = val;
		}
	}
	
	/**
	 * Branch colours by generation, cycled with gen modulo the 12 entries.
	 */
	private static Color[] colors = new Color[]{Color.blue, Color.green.darker(), Color.yellow.darker(), Color.MAGENTA.darker(), Color.cyan, Color.red, Color.cyan.darker(), Color.green.brighter().brighter(),Color.blue.brighter().brighter(),Color.yellow.darker(),Color.orange,Color.magenta.brighter()};
	
	/**
	 * Draws a subtree and sets each node's y. A leaf is drawn at the current offset. An inner node
	 * draws its left subtree, moves the offset down by delta, and by another delta when the right
	 * daughter is a leaf, draws the right subtree, then sits delta below a single daughter or
	 * between two, with black connectors at its fate time.
	 */
	private void drawTreeNode(BinaryTreeNode node, Value offset, int delta, Graphics2D g2, int width, int height) {
		Cell c = node.cell;
		if (node.left == null && node.right == null) {
			g2.setColor(colors[c.gen%colors.length]);
			// Horizontal position scales true time into the image width; first-generation cells
			// start at the left edge.
			int xmin = width * (c.Tmin() + startingTime) / (pngs.size() + startingTime);
			if (c.gen==0) xmin = 0;
			int max = c.getTrueFateTime(startingTime);
			if (max == -1) {
				max = startingTime + c.Tmax();
			}
			int xmax = width * max / (pngs.size() + startingTime);
			int tmin = c.Tmin() + startingTime;
			if (c.gen == 0) tmin = 0;
			int tmax = c.getTrueFateTime(startingTime);
			if (tmax == -1) tmax = c.Tmax() + startingTime;
			for (int x=xmin;x<xmax;x++) {
				// t runs linearly from tmin to tmax across the pixels; thickness on each side is
				// 0.5 * delta * mass / 1500, so delta 10 and mass 1500 give 5 pixels above and
				// below. Missing stats draw a 1-pixel line.
				int t = (int)(tmin + (tmax-tmin)*((double)(x-xmin)/(xmax-xmin)));
				int size = 0;
				try {
					size = (int) (0.5*delta*c.getStats(t).mass/1500);
				} catch (Exception e) {}
				g2.drawLine(x, offset.val - size, x, offset.val + size);
			}
			node.y = offset.val;
			return;
		}
		if (node.left != null) {
			drawTreeNode(node.left, offset, delta,g2,width,height);
		} 			
		offset.val += delta;
		if (node.right != null  && node.right.left == null && node.right.right == null) offset.val += delta;
		if (node.right != null) {
			drawTreeNode(node.right, offset, delta,g2,width,height);
		}
		g2.setColor(colors[c.gen%colors.length]);
		int xmin = width * (c.Tmin() + startingTime) / (pngs.size() + startingTime);
		if (c.gen==0) xmin = 0;
		int max = c.getTrueFateTime(startingTime);
		if (max == -1) {
			max = startingTime + c.Tmax();
		}
		int xmax = width * max / (pngs.size() + startingTime);
		int tmin = c.Tmin() + startingTime;
		if (c.gen == 0) tmin = 0;
		int tmax = c.getTrueFateTime(startingTime);
		if (tmax == -1) tmax = c.Tmax() + startingTime;
		int ypos = 0;
		if (node.left != null && node.right == null) {
			ypos = node.left.y + delta;
		} else if (node.left == null && node.right != null) {
			ypos = node.right.y + delta;
		} else {
			// Two daughters: midpoint rounded down to a multiple of delta. Left 10 and right 30
			// with delta 5 give 20; left 10 and right 25 give 17, then 15.
			ypos = (node.left.y+node.right.y)/2/delta*delta;
		}
		for (int x=xmin;x<xmax;x++) {
			int t = (int)(tmin + (tmax-tmin)*((double)(x-xmin)/(xmax-xmin)));
			int size = 0;
			try {
				size = (int) (0.5*delta*c.getStats(t).mass/1500);
			} catch (Exception e) {}
			// Inner branches use half the leaf thickness around ypos.
			g2.drawLine(x, (int)(ypos-size/2.0), x, (int)(ypos+size/2.0));
		}
		g2.setColor(Color.BLACK);
		if (node.left != null)
			g2.drawLine(xmax, node.left.y, xmax, ypos);
		if (node.right != null)
			g2.drawLine(xmax, node.right.y, xmax, ypos);
		node.y = ypos;
	}
	
	/**
	 * Float values with mean and population standard deviation, dividing by n: 1 and 3 give mean 2
	 * and SD 1. An empty list gives NaN.
	 */
	private class FloatList {
		LinkedList<Float> list = new LinkedList<Float>();
		public FloatList() {
		}
		public float getAvg() {
			float avg = 0;
			for (float f : list) {
				avg += f;
			}
			return avg/list.size();
		}
		public float getSD() {
			float avg = getAvg();
			float sd = 0;
			for (float f : list) {
				sd += Math.pow(f-avg, 2);
			}
			return (float) Math.sqrt(sd/list.size());
		}
	}
	
	public static void main(String[] args)  {
		// Creating the frame builds and shows the whole window.
		new Tracker();
	}
}
