package zenroZo.copy;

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

@SuppressWarnings("serial")
public class Tracker extends JFrame {
	//timing and setup
	Tracker self = this;
	BufferedImage current = null, sobelImage = null;
	int index = 0; //current frame
	static int[][] gradient;
	static final int hotspotRadius = 15, maximum_radius = 15;
	ArrayList<LinkedList<ShortPoint>> circlePoints = new ArrayList<LinkedList<ShortPoint>>();
	int[][] current_averages;
	int[][][] img_averages; //per-image averages
	int total_images_processed = 0;             
	//Flags
	boolean escape_flag = false; //request a termination of an operation
	private int id = 0; //next id
	boolean applyMinMax = false;
	boolean color_by_score = false, animateBlobs = false;
	boolean sobel = false, continuousStitch = false, endStitch = false;
	private static int minTrackLength = 0;
	boolean finished_task = true, debug = true, timing = true;
	//directory of images
	File dir;
	ArrayList<File> pngs = new ArrayList<File>();
	//cell tracking storage, control
	Display disp;
	Cell pick = null;
	Cell daughter1 = null, daughter2 = null;
	boolean ctrl_down = false, shift_down = false;
	int cx = -1, cy = -1;	
	HashSet<Cell> cells = new HashSet<Cell>();  //all tracked cells
	HashMap<Integer, Cell> idmap = new HashMap<Integer, Cell>(); //Mapping of ID to cells
	//optimization structures
	private final int region_size = 15; //speed up maps by incorporating spatial separation into cell - cell distance measurement
	CellRegion[][] regions;
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";
	//setting, getting, sorting images
	private class FComparator implements Comparator<File> { //comparison of files for sorting
		public int compare(File arg0, File arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}
	}
	public int getNextId() {
		int result = id;
		id++;
		return result;
	}
	private void setDir(File d) {
		dir = d;
		pngs.clear(); //clear the png list
		if (debug) System.err.println("Found "+d.list().length+" files in dir "+d.getName());
		String[] strs = d.list();
		File[] files = d.listFiles(); //get all the files in the directory
		// strs[i] is taken as the name of files[i]. This relies on both listings coming back in
		// the same order. Only lowercase "png" and uppercase "PNG" endings match.
		for(int i=0;i<files.length;i++) if (strs[i].endsWith("png") || strs[i].endsWith("PNG")) pngs.add(files[i]); //find png files
		Collections.sort(pngs, new FComparator()); //sort pngs alphabetically
		int M = pngs.size(); //number of images
		// One 1x1 placeholder per image, so the first dimension matches the image count.
		img_averages = new int[M][1][1]; //set up the image average
	}
	private void setCurrent(int new_index) {
		//set current image, generate gradient transform, reset regions of cells
		new_index = new_index % pngs.size(); //cycle through pngs
		if (new_index < 0) new_index = pngs.size()+new_index; //allow negative numbers
		current = null;
		//apply gamma correction
		if (applyMinMax) current = Static.adjustMinMax(getImage(new_index));
		else current = getImage(new_index); //get the image for a given index
		sobelImage = Static.getSobelTransformed(current); //apply the sobel transform
		// Cleared so that getNearby rebuilds the bins from the new frame instead of using the
		// previous frame's positions.
		regions = null; //reset region map
		gradient = Static.getIntArray(sobelImage); //edge detection as a pixel array
		total_images_processed = Math.max(total_images_processed, new_index+1); //how many images (a total) have been processed or loaded as a max
		index = new_index; //set the image index
		setTitle("TrackerMax by Doe J., Example Lab (C) 2013. Current Frame = "+index+"/"+pngs.size()); //set the new title
	}

	private void populateCellRegions() {
		// Rounded up so partial edge strips get a region: a width of 100 with region_size 15 gives 7
		// columns covering x 0..104.
		regions = new CellRegion[(current.getWidth()+region_size-1)/region_size][(current.getHeight()+region_size-1)/region_size]; //generate the regions
		for (Cell c: cells) {
			if (c.exists(index)) { //if existing on frame: add to correct region of cells
				DoublePoint center= c.getCenter(index);
				int x = (int) (center.x/(double)region_size);
				int y = (int) (center.y/(double)region_size);
				try {
				if (regions[x][y] == null) regions[x][y] = new CellRegion();
				regions[x][y].addCell(c);
				} catch (Exception e) {} //region off screen
			}
		}
	}

	private void optimizeCellsToTracks() {
		//optimize all cells to tracks
		HashMap<Cell,HashSet<Cell>> nearbys = new HashMap<Cell, HashSet<Cell>>();
		double avgTime = 0;
		int framesDone = 0;
		long timer = 0;
		int cores = Runtime.getRuntime().availableProcessors()-1; //How many CPU cores are available for threading?
		// Starts at the current frame but never at 0, so frame 0 is never re-optimized here.
		for (int t=Math.max(index,1);t<pngs.size(); t++) {
			// Reset before breaking so the next run is not cancelled at once.
			if (escape_flag) {
				escape_flag = false;
				break;	
			}
			long time = System.currentTimeMillis();
			timer = time;
			setCurrent(t);
			nearbys.clear();
			ArrayList<Cell> currentCells = new ArrayList<Cell>();
			// The index is drawn from [0, size), so after the first cell each insert lands before
			// an existing entry; this yields a random order, never the file order.
			for (Cell c: cells) if (c.getWaypointPosition(t)!=null) currentCells.add((int) (Math.random()*currentCells.size()),c); //insert at a random position
			if (timing) {
				System.err.println("Frame "+index+" Setting current cells took "+(System.currentTimeMillis()-timer)+" ms current Cells: "+currentCells.size());
				timer = System.currentTimeMillis();
			} 
			//Do thread preparation of cells in a multiprocessor / threaded approach
			LinkedList<LinkedList<Cell>> cellGroups = Static.splitList(currentCells, cores); //split cells into groups
			LinkedList<Preparer> preparers = new LinkedList<Tracker.Preparer>();
			for (LinkedList<Cell> group: cellGroups) preparers.add(new Preparer(group,t)); //add new worker threads to do work
			// All preparers must finish before regions and neighbour sets are built, because those
			// read the state that prepareOptimization sets up.
			for (Preparer p: preparers) try { p.join(); } catch (InterruptedException e) {e.printStackTrace();} //wait for cores to finish preparing...
			if (timing) {
				System.err.println("Frame "+index+"Preparing cells took "+(System.currentTimeMillis()-timer)+" ms current Cells: "+currentCells.size());
				timer = System.currentTimeMillis();
			}
			// Built after the preparers and after setCurrent cleared the map, so the binning uses
			// the centers for frame t.
			populateCellRegions(); //region-based binning of which cell/s are/is closest to a cell
			// Cells without points at t are removed here, so the optimization and finalize steps
			// below never see them.
			for (Iterator<Cell> it = currentCells.iterator(); it.hasNext();) {
				Cell c = it.next();
				if (c.getPoints(t)!= null) {
					nearbys.put(c, getNearby(c, t));
				} 
				else it.remove();
			} //get a set of nearby cells for each cell
			if (timing) {
				System.err.println("Frame "+index+" Assigning nearby cells took  "+(System.currentTimeMillis()-timer)+" ms");
				timer = System.currentTimeMillis();
			}
			//Main optimization routine
			boolean changing = true;
			// Repeats full passes until one pass has no iterate call returning 1. There is no pass
			// limit, and escape_flag is only checked between frames.
			while (changing) {
				changing = false; //no changes yet
				// Reshuffled every pass so no cell always moves first against its neighbours.
				Collections.shuffle(currentCells);
				for (Cell c: currentCells) {
					Waypoint wp = c.getWaypointAt(t);
					if (wp!= null) {
						// Weight passed to iterate is 1/(1+d). With x1-x2=3, y1-y2=4 and
						// end-start=10: d = 9 + 16*10/10 = 25, so the weight is 1/26. Equal
						// endpoints give d=0 and weight 1.
						double d =Math.pow(wp.x1-wp.x2, 2)+Math.pow(wp.y1-wp.y2, 2)*(wp.end-wp.start)/10.;
						int result = c.iterate(gradient, nearbys.get(c),t, wp.getPoint(t), 1./(1+d));
						if (result == 1) changing = true;
					}
				} //end of iteration loop through all cells
				if (animateBlobs) {
					paint();
					try {
						Thread.sleep(300/10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} //end of while loop for "no changes" in the cells
			if (timing) {
				System.err.println("Frame "+index+"amoeba physics took "+(System.currentTimeMillis()-timer)+" ms");
			}
			for (Cell c: currentCells) c.finalize(current,t,1f);
			double seconds = (System.currentTimeMillis() -  time)/1000D;
			// Running mean over the frames of this run: on the first avg=seconds, and on the second
			// avg=(avg*1+seconds)/2.
			framesDone++;
			avgTime = (avgTime*(framesDone-1) + seconds)/(framesDone);
			// Remaining frames times mean seconds per frame, converted to minutes. For example, 50
			// frames left at 3 s each gives 2.5 m.
			double minutes_left =(pngs.size()-t)*avgTime/60D;
			info(String.format("Finished frame: %d cells %d. Took %3.2f s, Avg %3.2f s, ETA in %3.2f m",
					t, currentCells.size(), seconds, avgTime, minutes_left));
		}
	}
	
	/**
	 * Starts itself in the constructor, so the caller only has to join. It reads the shared
	 * gradient and index, so index must already equal t, which setCurrent(t) ensures in
	 * optimizeCellsToTracks.
	 */
	private class Preparer extends Thread { //worker threads for multi-core calculation
		LinkedList<Cell> group; //a subset of all cells to be prepared
		int t = 0; //time(frame)
		public Preparer(LinkedList<Cell> group, int t) { //set the set of cells and time for this thread and start it
			this.group = group;
			this.t = t;
			start();
		}
		public void run() {
			for (Cell c: group) {
				DoublePoint position = c.getWaypointPosition(index); //position of the cell
				// Radius of a circle with the cell's average area: avgArea 314 gives sqrt(100) =
				// 10.
				int radius =(int) (Math.round(Math.sqrt(c.avgArea/3.14159))); //radius of the cell
				int lastFrame = c.lastFrame(t-1); //which frame has the last cell object
				if(c.points.get(lastFrame)==null) { //no points in the last frame
					// No outline in the last frame, so search around the waypoint over radii 2 to
					// maximum_radius-5, which is 2 to 10.
					boolean[][][] clusteredSpots = getClusteredHotspots((double)(position.x-hotspotRadius),
							(double)(position.x+hotspotRadius),(double)(position.y-hotspotRadius),(double)(position.y+hotspotRadius),2,maximum_radius-5);
					c.prepareOptimization(t, gradient, clusteredSpots, position, true); //always do a full optimization
				} else { //something existed in the last frame
					DoublePoint previousCenter = c.getCenter(c.lastFrame(t-1)); //the previous center
					//occasionally do a full optimization with a wider radius range
					if (Math.random()>.9) {
						boolean[][][] clusteredSpots = 
								getClusteredHotspots((double)(previousCenter.x-hotspotRadius),(double)(previousCenter.x+hotspotRadius),
										(double)(previousCenter.y-hotspotRadius),(double)(previousCenter.y+hotspotRadius),radius-1,radius+3);
						c.prepareOptimization(t, gradient, clusteredSpots, previousCenter, true);
					} else {
						boolean[][][] clusteredSpots = 
								getClusteredHotspots((double)(previousCenter.x-hotspotRadius),(double)(previousCenter.x+hotspotRadius),
										(double)(previousCenter.y-hotspotRadius),(double)(previousCenter.y+hotspotRadius),radius,radius+1);
						c.prepareOptimization(t, gradient, clusteredSpots, previousCenter, false);
					}
				}
			} //end cell processing
		} //end preparer run method
	} //end preparer class
	
	public Tracker() {
		initializeCirclePoints(); //initialize the circle offsets for each radius up to maximum_radius
		initialize();
	}
	
	private HashSet<Cell> getNearby(Cell cell, int time) { //what cells are nearby
		if (regions == null) {
			populateCellRegions();
		}
		HashSet<Cell> nearby = new HashSet<Cell>();
		DoublePoint center = cell.getCenter(time); //center of the cell
		int x = (int) (center.x/(double)region_size);
		int y = (int) (center.y/(double)region_size);
		// Searches the 3x3 block of regions, including the cell's own. Out-of-range or empty
		// (null) regions throw and are ignored. The result includes the cell itself.
		for (int i=-1; i<=1; i++) for (int j=-1; j <=1; j++) try {nearby.addAll(regions[x+i][y+j].getCells());} catch (Exception e) {}; //for the 3x3 region around this cell
		return nearby;
	}
	/**
	 * Index r-1 holds every offset within the 31x31 square whose rounded distance from the origin
	 * is r, for r 1..maximum_radius. The offset (3,4) goes into list 4 (r=5). The origin (r=0) is
	 * excluded.
	 */
	private void initializeCirclePoints() {
		//circle points are x,y offsets grouped by radius, used for the circle Hough transform
		circlePoints.clear();
		for (int rr=0; rr<maximum_radius; rr++) circlePoints.add(new LinkedList<ShortPoint>());
		for (int i=-maximum_radius; i<=maximum_radius; i++) for (int j = -maximum_radius; j <= maximum_radius; j++) {
			int r = (int) Math.round(Math.sqrt(i * i + j * j));
			if (r <= maximum_radius && r > 0) {
				circlePoints.get(r-1).add(new ShortPoint(i, j));
			}
		}
	}
	public void addCell(Cell c) {
		cells.add(c);
		idmap.put(c.id,c);			
	}

	public Cell getCellById(int cellid) {
		return idmap.get(cellid);
	}

	/**
	 * Also wraps the index by the image count. Returns null when no directory is set or the read
	 * fails.
	 */
	private BufferedImage getImage(int index) {
		if (dir != null) {
			try {
				return Static.getGrayscale(ImageIO.read(pngs.get(index % pngs.size())));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private void saveImages() {
		//save all the images with cells overlayed so timeseries movies can be made
		File dir = Dialogs.getSaveDir("Save images to dir");
		if (dir == null) return;
		for (int i=0; i<pngs.size(); i++) { //go through frames
			// Sets the frame first so that index, which is passed to the painter, matches the
			// image being drawn.
			setCurrent(i); //set the current frame index
			BufferedImage img = getImage(i); //return the original image
			BufferedImage ioimg = new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_INT_ARGB);
			Static.paintOnGraphics((Graphics2D) ioimg.getGraphics(), img, false,true,true,true,false,false,null, 1, 0,0, cells,index,pick); //draws the image with cells
			try {
				// %4d pads with spaces, not zeros, so frame 7 is written as "   7.png".
				ImageIO.write(ioimg, "PNG", new File(dir.getAbsolutePath()+File.separator+pngs.get(i).getName()+"_processed_"+String.format("%4d.png",i)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		info("Saved all images!");
	}
	
	private void info(String string) {
		disp.addMessage(string);
		paint();
	}

	private void initialize() {
		//Main initialization method
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText("Load");
		fc.setCurrentDirectory(new File("."));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); //select a directory
		fc.setMultiSelectionEnabled(false); //select only one directory
		boolean loading = true;
		// Repeats until an existing directory holding png files is approved; cancelling reopens the dialog.
		while (loading) { //ask until a directory is chosen
			int val = fc.showOpenDialog(this);
			if (val == JFileChooser.APPROVE_OPTION) {
				if (fc.getSelectedFile().isDirectory()) {
					setDir(fc.getSelectedFile());
					if (pngs.size() > 0) {
						setCurrent(0);
						loading = false;
					}
				}
			}
		}
		//start the display with new params
		if (disp == null) disp = new Display(this);
		disp.addMessage("Welcome to TrackerMax 2013! Get ready to track some cells!");
		disp.addKeyListener(new KeyListener() {
			//Key event prep prior pressing the key
			@Override
			public void keyPressed(KeyEvent event) {
				ctrl_down = event.isControlDown(); //ctrl?
				shift_down = event.isShiftDown(); //shift? 
			}
			//Key event hooks upon release : prevent conflicts of simultaneous events
			@Override
			public void keyReleased(final KeyEvent event) {
				//allow these keys to always happen, even if working through a task
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE 
					|| event.getKeyCode() == KeyEvent.VK_F5 
					|| event.getKeyCode() == KeyEvent.VK_F3 
					|| event.getKeyCode() == KeyEvent.VK_F6
					|| event.getKeyCode() == KeyEvent.VK_F7
					|| finished_task) {
					// Runs off the event thread so the window stays responsive. Because of this,
					// Escape can set escape_flag while a long task is still running.
					final boolean owner = finished_task;
					finished_task = false; //lock work
					Thread t = new Thread() { //handle the key in a separate thread
						public void run() {
							
							//Display or navigation controls
							if(event.getKeyCode()==KeyEvent.VK_D) {
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index+100); else setCurrent(index + 1);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_E) {
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index+20); else setCurrent(index + 5);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_PAGE_UP) {
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index+25);
								paint();						
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_A) {
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index-100); else setCurrent(index - 1);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_Q) {
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index-20); else setCurrent(index - 5);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_PAGE_DOWN) {
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index - 25);
								paint();								
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_F3) {
								setCursor(Cursor.WAIT_CURSOR);
								sobel = !sobel;
								System.err.println("Sobel is now "+sobel);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							if(event.getKeyCode()==KeyEvent.VK_F4) {
								disp.toggleImage();
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_T) {
								disp.showAllTraces = !disp.showAllTraces;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_G) {
								disp.showTags = !disp.showTags;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_O && shift_down) {
								disp.goodOnly = !disp.goodOnly;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_J) {
								disp.centerx+=20;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_L) {
								disp.centerx-=20;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_I) {
								disp.centery-=20;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_K) {
								disp.centery+=20;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_U) {
								disp.zoom*=1.25;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_O && !shift_down) {
								disp.zoom*=0.75;
								paint();
							}
							if(event.getKeyCode()==KeyEvent.VK_DELETE) {
								if (pick != null) {
									// Removes every waypoint ending after the current frame. The
									// i-- keeps the element that slides into slot i from being
									// skipped.
									for (int i=0; i<pick.waypoints.size(); i++) {
										if (pick.waypoints.get(i).end>index) {
											pick.waypoints.remove(i);
											i--;
										}
									}
									// A cell with no waypoints left is removed from the tracked
									// set.
									if (pick.waypoints.size() == 0) {
										cells.remove(pick);
									}
								}
							}
							if(event.getKeyCode()==KeyEvent.VK_SPACE) {
								//move to start of stack and display
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(0);
								info("Back to frame 0");
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_END) {
								//move to end of stack and display
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(pngs.size()-1);
								info("To the end");
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							//end global display controls
							//insertions and loading controls	
							if(event.getKeyCode()==KeyEvent.VK_ESCAPE) {
								escape_flag = true;
								info("Escape flag is set!");
							}
							if(event.getKeyCode()==KeyEvent.VK_F9) {
								saveImages();
							}
							if(event.getKeyCode()==KeyEvent.VK_F1) {
								setCursor(Cursor.WAIT_CURSOR);
								loadEverything(Dialogs.getOpenFile("dat","load all cells from file"));
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_N) {
								/*Select earliest cell*/
								setCursor(Cursor.WAIT_CURSOR);
								Cell best = null;
								// Sentinel start value. If no cell qualifies, the frame stays.
								int earliest_waypoint = 999999;
								for (Cell c: cells) {
									if (c.waypoints.size()>0) {
										if (c.waypoints.get(c.waypoints.size()-1).end < earliest_waypoint&&
												c.waypoints.get(c.waypoints.size()-1).end > index &&
													c.Tgone == -1) {
											best = c;
											earliest_waypoint = c.waypoints.get(c.waypoints.size()-1).end;
										}
									} else { //no waypoints
										if (c.lastFrame(index)<earliest_waypoint) {
											best = c;
											earliest_waypoint = c.lastFrame(index);
										}
									}
								}
								pick = best;
								if (best!=null) setCurrent(earliest_waypoint);
								if (best!=null) info("The earliest cell path is at frame:"+earliest_waypoint+" now editing cell: "+best.id);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_B) {
								/*Select latest cell before the current frame*/
								setCursor(Cursor.WAIT_CURSOR);
								Cell best = null;
								// Starts at 0 and keeps the largest last-waypoint end that is
								// still before the current frame.
								int earliest_waypoint = 0;
								for (Cell c: cells) {
									if (c.waypoints.size()>0) {
										if (c.waypoints.get(c.waypoints.size()-1).end > earliest_waypoint &&
												c.waypoints.get(c.waypoints.size()-1).end < index &&
														c.Tgone == -1) {
											best = c;
											earliest_waypoint = c.waypoints.get(c.waypoints.size()-1).end;
										}
									} else { //no waypoints
										if (c.lastFrame(index)>earliest_waypoint) {
											best = c;
											earliest_waypoint = c.lastFrame(index);
										}
									}
								}
								pick = best;
								setCurrent(earliest_waypoint);
								if (best!=null) info("The earliest cell path is at frame:"+earliest_waypoint+" now editing cell: "+best.id);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							
							if(event.getKeyCode()==KeyEvent.VK_X && ctrl_down && pick != null) {
								//Cell death
								if (pick!=null) {
									info("Cell "+pick.id+" died at "+index);
									pick.killAt(index);
									pick = null;
								}
							}
							if(event.getKeyCode()==KeyEvent.VK_W && pick != null) {
								//move to end index of current waypoint
								if (shift_down) {
									if (pick != null && pick.waypoints.size()>0) {
										setCurrent(pick.waypoints.get(pick.waypoints.size()-1).end);
										paint();
									}
								} else {
									Waypoint current = pick.getWaypointAt(index);
									if (current != null) {
										if (index < current.end) setCurrent(current.end);
										else {
											Waypoint next = pick.getWaypointAt(index+1); //move to next waypoint
											if (next!= null) setCurrent(next.end); 
										}
										paint();
									}
								}
							}
							if(event.getKeyCode()==KeyEvent.VK_S) {
								//move to start index of current waypoint
								if (shift_down) {
									if (pick != null && pick.waypoints.size()>0) {
										setCurrent(pick.waypoints.get(0).start);
										paint();
									}
								} else {
									if (pick!= null) {
										Waypoint current = pick.getWaypointAt(index);
										if (current != null) {
											if (index > current.start) setCurrent(current.start);
											else {
												Waypoint next = pick.getWaypointAt(index-1); //move to previous waypoint
												if (next!= null) setCurrent(next.start);
											}
											paint();
										}
									}
								}
							}

							if(event.getKeyCode()==KeyEvent.VK_F) {
								setCursor(Cursor.WAIT_CURSOR);
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_F2) {
								setCursor(Cursor.WAIT_CURSOR);
								applyMinMax = !applyMinMax;
								info("Gamma correction is "+applyMinMax);
								setCurrent(index);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_F4) {
								color_by_score = !color_by_score;
								info("Set color by score to: "+color_by_score);
							}
							if(event.getKeyCode()==KeyEvent.VK_F5) {
								setCursor(Cursor.WAIT_CURSOR);
								File dat = Dialogs.getSaveFile("dat", "Save all cells to file");
								if (dat != null) saveEverything(dat);
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if(event.getKeyCode()==KeyEvent.VK_F6) {
								setCursor(Cursor.WAIT_CURSOR);
								File csv = Dialogs.getSaveFile("csv", "Save all cell stats to file");
								if (csv != null) saveToCSV(csv.getAbsolutePath());
								setCursor(Cursor.DEFAULT_CURSOR);
							}							
							if(event.getKeyCode()==KeyEvent.VK_F7) {
								animateBlobs = !animateBlobs;
								info("Animate Blobs sets to "+animateBlobs);
							}							
							if(event.getKeyCode()==KeyEvent.VK_R && shift_down) {
								//track now
								setCursor(Cursor.WAIT_CURSOR);
								optimizeCellsToTracks();
								setCursor(Cursor.DEFAULT_CURSOR);
							}							
							
							// Modifier state is cleared after every handled key, so shift or ctrl
							// apply to one key release only.
							ctrl_down = false; shift_down = false; if (owner) finished_task = true; //unlock work if taken here and set other keys to off
							
						}
					}; //end of subthread and working on key event
					t.start();
				}
			} //end of keyreleased
			@Override public void keyTyped(KeyEvent arg0) {} //does nothing
		});
		
		//Mouse events
		disp.addMouseListener(new MouseListener() {
			@Override public void mouseClicked(MouseEvent e) {} //does nothing
			@Override public void mouseEntered(MouseEvent e) {} //does nothing
			@Override public void mouseExited(MouseEvent e) {} //does nothing
			//Upon pressing the mouse
			@Override public void mousePressed(MouseEvent e) {
				// Converts screen position to image coordinates: x=100, centerx=50 and zoom 2 give
				// 75.
				int clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
				int clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
				if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1 && ctrl_down) {
					//start moving the image
					cx = clickx;
					cy = clicky;
				}
				System.err.println("Clicked: "+cx+","+cy);
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (pick == null) return;
					if (!ctrl_down && !shift_down) {
						pick.addWaypoint(index,clickx,clicky);
						paint();
					} else if (shift_down && !ctrl_down) {
						Cell best = null;
						double best_distance = 9.999999e6;
						for (Cell c: cells) {
							DoublePoint position = c.getWaypointPosition(index);
							if (position != null)  
								if (position.squaredDistance(clickx, clicky)<best_distance) {
									best = c;
									best_distance = position.squaredDistance(clickx, clicky);
								}					
						}
						//Take over 
						if (best!=null && best_distance < 25) {
							pick.takeOver(best, index);
							paint();
						}
					} //end shift only action  
					//ctrl + shift + LMB marks the daughters of a division
					else if (ctrl_down && shift_down){
						// The first ctrl+shift click only stores daughter1. The second creates
						// daughter2, registers both, records the division frame on the parent and
						// moves the selection to the first daughter.
						if (daughter1 == null) { //daughter one has not been created
							daughter1= new Cell(index, getNextId(), clickx, clicky,pick);
						} else { //second daughter completes the division event
							daughter2 = new Cell(index, getNextId(), clickx, clicky,pick);
							addCell(daughter1); addCell(daughter2);
							Cell firstDaughter = daughter1;
							daughter2 = daughter1 = null;
							pick.Tdiv = index;
							pick = firstDaughter;
							paint();
						}
					}
				}
				else if (e.getButton() == MouseEvent.BUTTON3) {
					//Creating and modifying a cell
					if (e.getClickCount()==1 && !ctrl_down) {
						//select a cell
						pick = null;
						for (Cell c: cells) {
							if (c.insideSimple(clickx, clicky,index)) { //click falls inside cell?
								pick = c;
								break;
							}
						}							
						if (pick == null) { //not inside an existing cell, so pick the nearest one within 5 pixels
							Cell best = null;
							double best_distance = 9.999999e6;
							for (Cell c: cells) {
								DoublePoint position = c.getWaypointPosition(index);
								if (position != null)  
									if (position.squaredDistance(clickx, clicky)<best_distance) {
										best = c;
										best_distance = position.squaredDistance(clickx, clicky);
									}					
							}
							if (best!=null && best_distance < 25) {
								pick = best;
								info("Selected "+best.id);
								paint();
							}
						} else {
							info("Cell: "+pick.id
									+" X:"+pick.getCOM(index).x+" Y:"+pick.getCOM(index).y+" A:"+pick.getArea(index));
							setTitle("Placing cell "+pick.id
									+" x: "+pick.getCOM(index).x+" y: "+pick.getCOM(index).y+" area: "+pick.getArea(index));	
						}
						paint();
					} else if (e.getClickCount()==2 && finished_task) { //double click to add new cell
						if (debug) System.err.println("Adding new cell");
						boolean[][][] clusteredSpots = getClusteredHotspots(clickx-hotspotRadius,clickx+hotspotRadius,clicky-hotspotRadius,clicky+hotspotRadius,2,12);
						Cell newcell = new Cell(self, gradient,clusteredSpots,index,getNextId(),(short)clickx,(short)clicky);
						// Shift at creation marks the new cell with gen -1.
						if (shift_down) newcell.gen = -1;
						addCell(newcell);
						pick = newcell;
						pick.finalize(current,index,1);
						setTitle("Created new cell for tracking: "+pick.id);
						disp.updateUI();
					}
				}
			}
			//on release of mouse event
			@Override public void mouseReleased(MouseEvent e) {
				cx = cy = -1;
			}
		});
		
		disp.addMouseMotionListener(new MouseMotionListener() {
			//Mouse drag hooks
			@Override public void mouseDragged(MouseEvent e){
				//move the view while dragging
				if (cx != -1) {
					int clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
					int clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
					// Shifts the view by the image-space movement scaled to screen units, then
					// re-anchors on the point now under the cursor so the next drag event measures
					// from there.
					disp.centerx += (cx-clickx)*disp.zoom;
					disp.centery += (cy-clicky)*disp.zoom;
					clickx = (int) Math.round((e.getX()+disp.centerx)/disp.zoom);
					clicky = (int) Math.round((e.getY()+disp.centery)/disp.zoom);
					cx = clickx;
					cy = clicky;
					paint();
				}
			}
			@Override public void mouseMoved(MouseEvent arg0) {} //does nothing
		});
		
		//Scrollwheel zoom hooks
		disp.addMouseWheelListener(new MouseWheelListener() {
			//on scroll
			@Override public void mouseWheelMoved(MouseWheelEvent e) {
				try {
					if (e.getWheelRotation()>0) disp.zoom*=1.5; else disp.zoom/=1.5;
					// Zoom is kept between 0.05 and 20.
					disp.zoom = Math.max(.05,Math.min(20,disp.zoom));
					disp.setPreferredSize(new Dimension((int)(current.getWidth()*disp.zoom), (int)(current.getHeight()*disp.zoom))); 
					self.setPreferredSize(new Dimension(self.getWidth(), self.getHeight())); self.pack();
					paint();
				} catch (Exception ex) {}
			}
			
		});
		//GUI Details follow
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());//set layout
		// Needs current to be set, which setCurrent(0) in the directory loop guarantees before
		// this point.
		disp.setPreferredSize(new Dimension(current.getWidth(),current.getHeight())); //set the display preferred size
		cp.add(disp, BorderLayout.CENTER);
		cp.invalidate(); pack();
		disp.requestFocus(); //grab focus for the GUI
		setSize(800, 600);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setResizable(true);
		setTitle("TrackerMax by J. Doe 2013. Example Lab");
		setVisible(true);
	}
	
	private void paint() {
		try {
			// Paints synchronously, so progress shows even while the calling thread keeps working.
			disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
		} catch (Exception e) {
		}
	}
	
	private void saveEverything(File saveFile) {
		//SaveFile is selected by the parent call
		try {
			PrintWriter pw = new PrintWriter(saveFile);
			int count=1;
			for (Cell c: cells) {
				// Only cells with a life span over 20 are written, but the progress counter
				// includes every cell.
				if (c.lifeSpan(pngs.size()-1)>20) {
					c.saveSelf(pw);
				}
				info("Cell "+(count++)+"/"+cells.size()+" finished saving.");
			}
			pw.close();
			if (debug) System.err.println("Saved everything");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void loadEverything(File openFile) {
		Scanner s = null;
		try {
			s = new Scanner(openFile);
			cells.clear();
			idmap.clear();
			while (s.hasNextLine()) { //while there is still input
				Cell c = new Cell(self, s);
				addCell(c);
				// The next id ends up one past the largest loaded id, so new cells never reuse a
				// loaded id.
				id = Math.max(id, c.id);
				if (cells.size()%10==0) info("Loaded "+cells.size()+" cells.");
			}
			id++;
			disp.updateUI();
		} catch (Exception e) {
			id++;
			e.printStackTrace();
			info("Loading failed after "+cells.size()+" cells: "+e);
		} finally {
			if (s != null) s.close();
		}
	}


	public final boolean[][][] getClusteredHotspots(double xmin, double xmax, double ymin,
			  double ymax, int rmin, int rmax) {
		// Clamps the window to the gradient bounds before scanning. The loops in the overload
		// treat xmax and ymax as exclusive.
		return getClusteredHotspots(gradient, 13000, 17000, 12., 3.5, 
				(int)Math.max(0,xmin),(int)Math.min(gradient.length-1,xmax),(int)Math.max(0,ymin),(int)Math.min(gradient[0].length-1,ymax),rmin,rmax);
 	}


	public final boolean[][][] getClusteredHotspots(final int[][] gradient, int edge_threshold, 
			  int accumulator_threshold, double min_vote, double vote_per_r, int xmin, int xmax, int ymin,
			  int ymax, int rmin, int rmax) {
		// Both arrays cover the whole image for every radius layer, regardless of the window size.
		// For a 512x512 image each array has 16*262144 entries per call.
		boolean[][][] clustered = new boolean[maximum_radius+1][gradient.length][gradient[0].length];
		int[][][] accumulator = new int[maximum_radius+1][gradient.length][gradient[0].length];
		LinkedList<ShortPoint> edgePixels = new LinkedList<ShortPoint>();
		for (int i = xmin; i<xmax; i++)
			for (int j=ymin; j<ymax; j++) try { if (gradient[i][j]>edge_threshold) edgePixels.add(new ShortPoint(i,j)); } catch (Exception e) {} //ignores problems like out of bounds points etc
		for (int r=Math.max(rmin,1); r<=Math.min(rmax, maximum_radius); r++) {
			LinkedList<ShortPoint> points = circlePoints.get(r-1);
			//approximate Hough transform: vote for the center and its four neighbours
			for (ShortPoint point: edgePixels) for (ShortPoint sp: points) {
				// The center gets 3 votes and its four neighbours 1 each, which widens peaks.
				// Votes that fall outside the image throw and are dropped.
				try {accumulator[r-1][point.x + sp.x][point.y + sp.y]+=3;} catch (Exception e) {}
				try {accumulator[r-1][point.x + sp.x+1][point.y + sp.y]++;} catch (Exception e) {}
				try {accumulator[r-1][point.x + sp.x-1][point.y + sp.y]++;} catch (Exception e) {}
				try {accumulator[r-1][point.x + sp.x][point.y + sp.y+1]++;} catch (Exception e) {}
				try {accumulator[r-1][point.x + sp.x][point.y + sp.y-1]++;} catch (Exception e) {}
			}
		}
		for (int r=Math.max(rmin,1); r<=Math.min(rmax, maximum_radius); r++) {
			// The threshold grows with circumference: for r=5 it is 12 + 3.5*π*5 ≈ 66.98,
			// truncated to 66.
			int threshold = (int) (min_vote + vote_per_r*Math.PI*r);			
			for (int i=xmin; i<xmax; i++) {
				for (int j=ymin; j<ymax; j++) {
					if (accumulator[r-1][i][j]>threshold) {
						LinkedList<ShortPoint> hotspot =
							Static.floodFillThreshold(accumulator[r-1],gradient,(int)i,(int)j, threshold, accumulator_threshold);
							double centerx = 0, centery = 0;
							for (ShortPoint sp: hotspot) {
								centerx+=sp.x;
								centery+=sp.y;
								// Zeroing the filled cluster stops its other pixels from starting
								// the same cluster again later in the scan.
								accumulator[r-1][sp.x][sp.y] = 0;
							}
							int x = (int) Math.round(centerx/hotspot.size());
							int y = (int) Math.round(centery/hotspot.size());
							// A cluster must hold more than r*r accumulator pixels, for example at
							// least 26 for r=5. Its rounded centroid is then marked.
							if (hotspot.size()>(r*r)) { //minimum area
								clustered[r][x][y] = true;
							}
					}
				}
			}
		}
		return clustered;
	}

	public static String now() {
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	    return sdf.format(cal.getTime());
	}
	
	private void saveToCSV(String s) {
		if (debug) System.err.println("Saving cell properties to csv file.");
		HashMap<Cell, Boolean> grew = new HashMap<Cell, Boolean>();
		int tick = 1;
		int maxGens = -1;
		for (Cell c: cells) {
			c.setModeledMasses2();
			// Grown: first modeled mass under two-thirds of the last, over more than 200 frames;
			// missing stats count as not grown.
			try {
				if (c.getStats(c.Tmin).modeledMass < c.getStats(c.Tmax-1).modeledMass/1.5 && c.Tmax-c.Tmin > 200) grew.put(c, true);
				else grew.put(c, false);
			} catch (Exception e) {
				grew.put(c, false);
			}
			info("Cell "+(tick++)+"/"+cells.size()+" masses modeled.");
			if (c.gen > maxGens) maxGens = c.gen;
		}
		ArrayList<ArrayList<Cell>> divisions = new ArrayList<ArrayList<Cell>>();
		for (int i=0; i<=maxGens; i++) divisions.add(new ArrayList<Cell>());
		for (Cell c: cells) if (c.gen > -1) divisions.get(c.gen).add(c);
		int maximum_frame = pngs.size();
		for (int g=0; g<=maxGens; g++) {
			// One file per generation: out.csv becomes out_0.csv, out_1.csv ...
			String name = s.substring(0, s.length()-4)+"_"+g+".csv";
			try {
				PrintWriter pw = new PrintWriter(name);
				// Columns are grouped by quantity, each group listing the generation's cells in
				// the same order.
				String header = "Frame#";
				for (Cell c: divisions.get(g)) header += ",Score "+c.id;
				for (Cell c: divisions.get(g)) header += ",Area "+c.id;
				for (Cell c: divisions.get(g)) header += ",Mass "+c.id;
				for (Cell c: divisions.get(g)) header += (grew.get(c) ? ",* MM " : ",MM ")+c.id;
				for (Cell c: divisions.get(g)) header += ",Compactness "+c.id;
				for (Cell c: divisions.get(g)) header += ",X Cell "+c.id;
				for (Cell c: divisions.get(g)) header += ",Y Cell "+c.id;
				pw.println(header);
				for (int t=0; t<maximum_frame; t++) {
					// Frames where a cell has no stats leave that cell's columns at 0.
					double[][] data = new double[divisions.get(g).size()][7];
					int count = 0;
					for (Cell c: divisions.get(g)) {
						CellStatistics cs = c.getStats(t);
						if (cs != null) {
							data[count][0] = cs.fate_score;
							data[count][1] = cs.area;
							data[count][2] = cs.mass;
							data[count][3] = cs.modeledMass;
							data[count][4] = cs.compactness;
							data[count][5] = cs.x;
							data[count][6] = cs.y;
						}
						count++;
					}
					StringBuilder sb = new StringBuilder();
					sb.append(t);
					for (int i=0; i<count; i++) sb.append(String.format(Locale.ROOT, ",%3.3f", data[i][0]));
					for (int i=0; i<count; i++) sb.append(","+data[i][1]);
					for (int i=0; i<count; i++) sb.append(String.format(Locale.ROOT, ",%3.3f", data[i][2]));
					for (int i=0; i<count; i++) sb.append(String.format(Locale.ROOT, ",%3.3f", data[i][3]));
					for (int i=0; i<count; i++) sb.append(String.format(Locale.ROOT, ",%3.3f", data[i][4]));
					for (int i=0; i<count; i++) sb.append(","+data[i][5]);
					for (int i=0; i<count; i++) sb.append(","+data[i][6]);
					pw.println(sb.toString());
				}
				info("Saved generation "+g+" to "+name);
				pw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	

	public static void main(String[] args) {
		new Tracker();	
	}
}
