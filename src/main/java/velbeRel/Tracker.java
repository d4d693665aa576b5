/*
 * Interactive Swing tool that steps through a directory of grayscale PNG frames and lets the user
 * place, edit, divide and kill tracked cells with mouse and keys. It can also run an automatic
 * pass that fits every cell to each frame. The constructor builds a table of circle offsets, then
 * blocks in a directory dialog until frame 0 can load. Each frame change through setCurrent
 * replaces the shared Sobel-based gradient array, which the hotspot search and cell optimisation
 * both read. Key actions run on new worker threads gated by finished_task. Cells live in a set
 * plus an id map and are saved, loaded and exported through text files.
 */
package velbeRel;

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

public class Tracker extends JFrame{

	/**
	 * Plain String.compareTo on names, so the order is lexicographic: "f10.png" sorts before
	 * "f2.png", and frame order is only numeric when names are zero-padded.
	 */
	private class FComparator implements Comparator<File> {

		@Override
		public int compare(File arg0, File arg1) {
			return arg0.getName().compareTo(arg1.getName());
		}
		
	}
	
	/**
	 * Lets the anonymous listeners and worker threads pass the frame itself to Cell constructors
	 * and layout calls.
	 */
	Tracker self=this;
	BufferedImage current=null;
	BufferedImage sobelImage=null;
	/**
	 * After any setCurrent this lies in 0..pngs.size()-1.
	 */
	int index=0;
	/**
	 * Indexed [x][y]: the hotspot search clamps x against gradient.length. Every setCurrent
	 * overwrites it, so readers always see the current frame.
	 */
	static int[][] gradient;
	/**
	 * Half-width of the search window placed around a double-clicked point when a cell is created.
	 */
	static final int hotspotRadius=15;
	/**
	 * Largest circle radius searched; it sizes circlePoints and the radius dimension of the
	 * hotspot accumulators.
	 */
	static final int maximum_radius=15;
	/**
	 * Entry r-1 holds every integer offset whose rounded distance from the origin is r, for r from
	 * 1 to maximum_radius.
	 */
	ArrayList<LinkedList<ShortPoint>> circlePoints=new ArrayList<LinkedList<ShortPoint>>();
	int[][] current_averages;
	int[][][] img_averages;
	/**
	 * Largest frame index ever loaded, plus one.
	 */
	int total_images_processed=0;
	/**
	 * Set by Escape. The optimisation loop checks it once per frame, clears it and stops.
	 */
	boolean escape_flag=false;
	private int id=0;
	boolean applyMinMax=false;
	boolean color_by_score=false;
	boolean sobel=false;
	boolean continuousStitch=false;
	boolean endStitch=false;
	private static int minTrackLength=0;
	boolean finished_task=true; //prevents doing too many tasks at once
	boolean debug=true;
	boolean timing=true;
	
	/**
	 * Returns the current value, then increments. loadEverything moves id past the largest loaded
	 * id, so new cells do not reuse ids.
	 */
	public int getNextId(){
		int result=id;
		id++;
		return result;
	}
	
	File dir;
	/**
	 * Frame files in the sorted order; a frame's position here is its frame number.
	 */
	ArrayList<File> pngs=new ArrayList<File>();
	
	Display disp;
	/**
	 * While a division is pending, daughter1 holds the first daughter and daughter2 stays null
	 * until the second click.
	 */
	Cell pick, daughter1=null, daughter2=null;
	boolean ctrl_down=false;
	boolean shift_down=false;
	int cx=-1,cy=-1; //clicked coordinates for mouse functions
	
	/**
	 * addCell updates both containers, and loadEverything clears both.
	 */
	HashSet<Cell> cells=new HashSet<Cell>();
	HashMap<Integer, Cell> idmap=new HashMap<Integer, Cell>();
	
	/**
	 * Side length in pixels of a spatial grid block; Preparer also uses it as the half-width of
	 * its search window.
	 */
	private final int region_size=15;
	/**
	 * Indexed [x/region_size][y/region_size]. setCurrent resets it to null because cell centres
	 * differ per frame, and it is rebuilt on demand.
	 */
	CellRegion regions[][];
	
	/**
	 * Keeps names ending in "png" or "PNG" by a plain suffix test, then sorts them. It also
	 * allocates one small averages slot per frame.
	 */
	private void setDir(File d){
		dir=d;
		pngs.clear();
		if (debug) System.err.println("Found "+d.list().length+" files in dir "+d.getName());
		String[] strs=d.list();
		File[] files=d.listFiles();
		for (int i=0;i<files.length;i++) if (strs[i].endsWith("png") || strs[i].endsWith("PNG")){
			pngs.add(files[i]);
		}
		Collections.sort(pngs, new FComparator());
		img_averages=new int[pngs.size()][1][1];
	}
	
	/**
	 * Wraps the index in both directions: with 50 frames, 53 becomes 3 and -3 becomes -3%50 = -3,
	 * then 50-3 = 47. An empty pngs list would divide by zero, which initialize avoids by loading
	 * only after PNGs are found.
	 */
	private void setCurrent(int new_index){
		new_index=new_index%pngs.size();
		if (new_index<0) new_index=pngs.size()+new_index;
		current=null;
		if (applyMinMax) current=Static.adjustMinMax(getImage(new_index));
		else current=getImage(new_index);
		// Loads the frame, optionally min-max adjusts it, then derives the Sobel image and the
		// gradient array that all later tracking reads.
		sobelImage=Static.getSobelTransformed(current);
		regions=null;
		gradient=Static.getIntArray(sobelImage);
		total_images_processed=Math.max(total_images_processed, new_index+1);
		index=new_index;
		setTitle("TrackerMax by Doe J., Sample Research Group (C) 2013. Current Frame = "+index+"/"+pngs.size());
	}
	
	private void populateCellRegions(){
		// The grid covers the whole image, with partial blocks at the right and bottom edges. A
		// cell whose center falls outside the image throws below, the catch swallows it, and the
		// cell lands in no region.
		regions=new CellRegion[(current.getWidth()+region_size-1)/region_size][(current.getHeight()+region_size-1)/region_size];
		// Example: width 100 gives (100+14)/15 = 7 columns, the last one covering x 90..104. A
		// centre at (47.9, 31) lands in block [3][2].
		for (Cell c:cells) if (c.exists(index)){
			DoublePoint center=c.getCenter(index);
			int x=(int) (center.x/region_size);
			int y=(int) (center.y/region_size);
			try { //lazy initialization
				if (regions[x][y]==null) regions[x][y]=new CellRegion(); 
				regions[x][y].addCell(c);
			} catch (Exception ex){
				
			}
		}
	}
	
	/**
	 * Worker thread that starts itself in its constructor and prepares each cell of its group for
	 * the current frame. It reads index and gradient, both fixed by setCurrent before the threads
	 * start.
	 */
	private class Preparer extends Thread{
		LinkedList<Cell> group;
		int t=0;
		public Preparer(LinkedList<Cell> g, int time){
			group=g;
			t=time;
			start();
		}
		
		public void run(){
			for (Cell c:group){
				DoublePoint position=c.getWaypointPosition(index);
				// Radius estimated from the average area: avgArea 270 gives sqrt(100) = 10, so the
				// search tries radii 10 to 13.
				int radius=(int) Math.round(Math.sqrt(c.avgArea/2.7));
				int lastFrame=c.lastFrame(t-1);
				// With no points at the last recorded frame, it searches a window of ±region_size
				// around the waypoint position with radii 2 to 10. Otherwise it searches around
				// the previous centre with radii near the estimated size.
				if (c.points.get(lastFrame)==null){
					boolean[][][] clusteredSpots=getClusteredHotspots(position.x-region_size, position.x+region_size, position.y-region_size, position.y+region_size, 2, 10);
					c.prepareOptimization(t,gradient, clusteredSpots, position);
				} else {
					DoublePoint previousCenter=c.getCenter(c.lastFrame(t-1));
					boolean[][][] clusteredSpots=getClusteredHotspots(previousCenter.x-region_size, previousCenter.x+region_size, previousCenter.y-region_size, previousCenter.y+region_size, radius, radius+3);
					c.prepareOptimization(t,gradient, clusteredSpots, previousCenter);
				}
			}
		}
	}
	
	/**
	 * Runs from frame 1 to the last frame; frame 0 is only a starting point. Per frame it loads
	 * the image, prepares cells in parallel, builds neighbour sets, and repeats iterate rounds
	 * until no cell reports a change. It then finalises each cell and reports an ETA.
	 */
	private void optimizeCellsToTracks(){
		HashMap<Cell, HashSet<Cell>> nearbys=new HashMap<Cell, HashSet<Cell>>();
		double avgTime=0;
		long timer=0;
		final int cores=Runtime.getRuntime().availableProcessors()-1;
		
		for (int t=1;t<pngs.size();t++){
			if (escape_flag){
				escape_flag=false;
				break;
			}
			long time=System.currentTimeMillis();
			timer=time;
			setCurrent(t);
			nearbys.clear();
			ArrayList<Cell> currentCells=new ArrayList<Cell>();
			for (Cell c:cells){
				if (c.getWaypointPosition(t)!=null){
					// The insertion index is drawn from 0..size, so cells end up in random order
					// before being split into groups.
					currentCells.add((int)(Math.random()*currentCells.size()), c);
				}
			}
			if (timing) {System.err.println("Frame "+index+" Setting current cells took "+(System.currentTimeMillis()-timer)+" ms current Cells: "+currentCells.size());timer=System.currentTimeMillis();}
			// One group per thread, with the group count set to the processor count minus one.
			LinkedList<LinkedList<Cell>> cellGroups=Static.splitList(currentCells, cores);
			LinkedList<Preparer> preparers=new LinkedList<Preparer>();
			for (LinkedList<Cell> group:cellGroups) preparers.add(new Preparer(group,t));
			// All preparers must finish before regions and neighbours are built, since those read
			// the points the preparers produce.
			for (Preparer p:preparers) try {
				p.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (timing) {System.err.println("Frame "+index+"Preparing cells took "+(System.currentTimeMillis()-timer)+" ms current Cells: "+currentCells.size());timer=System.currentTimeMillis();}
			//prep is done
			
			populateCellRegions();
			for (Iterator<Cell> it=currentCells.iterator();it.hasNext();){
				Cell c=it.next();
				// Neighbours come from the 3x3 block of regions around the cell's centre, which
				// can include the cell itself. Cells that got no points this frame leave the list
				// and are neither iterated nor finalised.
				if (c.getPoints(t)!=null) nearbys.put(c,getNearby(c, t));
				else it.remove();
			}
			if (timing) {System.err.println("Frame "+index+" Assigning nearby cells took  "+(System.currentTimeMillis()-timer)+" ms");timer=System.currentTimeMillis();}
			//physics simulation
			boolean changing=true;
			while (changing){
				changing=false;
				Collections.shuffle(currentCells);
				for (Cell c:currentCells){
					Waypoint wp=c.getWaypointAt(t);
					if (wp != null){
						// Waypoint segment length times its frame span damps the pull weight. A
						// waypoint from (0,0) to (30,40) over frames 10..20 gives d = 50 and
						// weight 1/(1+10*50) = 1/501; a zero-length waypoint gives 1.
						double d=Math.sqrt(Math.pow(wp.x1-wp.x2, 2)+Math.pow(wp.y1-wp.y2, 2));
						int result=c.iterate(gradient,nearbys.get(c), t, wp.getPoint(t), 1/(1+(wp.end-wp.start)*d));
						if (result==1) changing=true;
					}
				}
				boolean drawing=false;
				drawing=true;
				if (drawing){
					// Repaints after every round and pauses 30 ms, so each frame's convergence is
					// visible while it runs.
					paint();
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (timing) {System.err.println("Frame "+index+"amoeba physics took "+(System.currentTimeMillis()-timer)+" ms");}
			//output results
			for (Cell c:currentCells){
				c.finalize(current, t, 1);
			}
			double seconds=(System.currentTimeMillis()-time)/1000.0;
			// Running mean of seconds per frame: 4 s at t=1, then 6 s at t=2, gives (4*1+6)/2 = 5.
			// With 100 frames, the ETA at t=2 is 98*5/60 ≈ 8.17 minutes.
			avgTime=(avgTime*(t-1)+seconds)/t;
			double minutes_left=(pngs.size()-t)*avgTime/60.0;
			info(String.format("Finished frame: %d cells %d. Took %3.2f s, Avg %3.2f s, ETA in %3.2f m", t,currentCells.size(),seconds, avgTime, minutes_left));
		}
	}
	
	/**
	 * Blocks outside the grid or still null throw, and the catch skips them, so cells near the
	 * image edge get fewer neighbours. Example: centre (20,50) is block (1,3), and blocks x 0..2,
	 * y 2..4 are scanned.
	 */
	private HashSet<Cell> getNearby(Cell cell, int time) {
		if (regions==null) populateCellRegions();
		HashSet<Cell> nearby=new HashSet<Cell>();
		DoublePoint center=cell.getCenter(time);
		int x=(int) (center.x/region_size);
		int y=(int) (center.y/region_size);
		for (int i=-1;i<=1;i++) for (int j=-1;j<=1;j++) try{
			nearby.addAll(regions[x+i][y+j].getCells());
		}catch (Exception ex){
			
		}
		return nearby;
	}

	/**
	 * Scans the 31x31 square of offsets. (3,4) rounds to 5 and goes into list 4. (1,1) at 1.41
	 * rounds to 1. (10,11) at 14.87 rounds to 15 and is kept. The origin is left out.
	 */
	private void initializeCirclePoints(){
		circlePoints.clear();
		for (int rr=0;rr<maximum_radius;rr++){
			circlePoints.add(new LinkedList<ShortPoint>());
		}
		for (int i=-maximum_radius;i<=maximum_radius;i++) for (int j=-maximum_radius;j<=maximum_radius;j++){
			int r=(int) Math.round(Math.sqrt(i*i + j*j));
			if (r<=maximum_radius && r>0){
				circlePoints.get(r-1).add(new ShortPoint(i,j));
			}
		}
	}
	
	/**
	 * The circle table is filled before initialize, which blocks in the directory dialog and then
	 * shows the window.
	 */
	public Tracker(){
		initializeCirclePoints();
		initialize();
	}
	
	
	
	/**
	 * Map keyed by c.id, so getCellById and the cell set stay in step.
	 */
	public void addCell(Cell c){
		cells.add(c);
		idmap.put(c.id, c);
	}
	
	public Cell getCellById(int cellid){
		return idmap.get(cellid);
	}
	
	/**
	 * Returns null when no directory is set or the read fails.
	 */
	private BufferedImage getImage(int index){
		if (dir!=null) {
			try {
				return Static.getGrayscale(ImageIO.read(pngs.get(index%pngs.size())));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Calls setCurrent(i) so index matches the frame being drawn. Names get the index formatted
	 * with %4d, which pads with spaces: frame 7 yields "   7.png".
	 */
	private void saveImages(){
		File dir=Dialogs.getSaveDir("Save images to dir");
		if (dir==null) return;
		BufferedImage ioimg;
		for (int i=0;i<pngs.size();i++){
			setCurrent(i);
			BufferedImage img=getImage(i);
			ioimg=new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Static.paintOnGraphics((Graphics2D)ioimg.getGraphics(), img, false, true,true,true,false,null,1,0,0,cells,index,pick);
			try{
				ImageIO.write(ioimg, "PNG", new File(dir.getAbsolutePath()+File.separator+pngs.get(i).getName()+"_processed_"+String.format("%4d.png",i)));
			}catch (IOException ex){
				ex.printStackTrace();
			};
		}
		info("Saved all images!");
	}
	
	
	/**
	 * paint() repaints synchronously, so messages appear while long loops run on worker threads.
	 */
	private void info(String string) {
		disp.addMessage(string);
		paint();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		JFileChooser fc=new JFileChooser();
		fc.setApproveButtonText("Load");
		fc.setCurrentDirectory(new File("."));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		// Each dialog only accepts directories.
		boolean loading=true;
		// Cancelling reopens the dialog. The loop only ends once a directory with PNG frames is
		// chosen.
		while (loading){
			int val=fc.showOpenDialog(this);
			if (val==JFileChooser.APPROVE_OPTION) 
				if (fc.getSelectedFile().isDirectory()) {
					setDir(fc.getSelectedFile());
					if (!pngs.isEmpty()) {
						setCurrent(0);
						loading=false;
					}
				}
		}
		// Created only once; the listeners below are attached to it.
		if (disp==null) disp=new Display(this);
		disp.addMessage("Welcome to TrackerMax 2013! Get ready to track some cells!");
		disp.addKeyListener(new KeyListener(){
			// Records modifier state here, because keyReleased's worker thread reads it later.
			public void keyPressed(KeyEvent event){
				ctrl_down=event.isControlDown();
				shift_down=event.isShiftDown();
			}

			public void keyReleased(final KeyEvent event){
				// Escape, I, T and G always start a thread; other keys start one only while
				// finished_task is true. exclusive records whether this thread took that gate, and
				// only such a thread sets finished_task back at the end. An Escape sent during a
				// long run therefore does not reopen the gate.
				if (event.getKeyCode()==KeyEvent.VK_ESCAPE || event.getKeyCode()==KeyEvent.VK_I || event.getKeyCode()==KeyEvent.VK_T || event.getKeyCode()==KeyEvent.VK_G || finished_task){
					final boolean exclusive=finished_task;
					finished_task=false;
					Thread t=new Thread(){
						public void run(){
							finished_task=false;
							// D, E and Page Up step forward 1/100, 5/20 and 25 frames; A, Q and
							// Page Down step back. setCurrent wraps past either end.
							if (event.getKeyCode()==KeyEvent.VK_D){ 
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index+100);
								else setCurrent(index+1); 
								paint(); 
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode()==KeyEvent.VK_E){ 
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index+20);
								else setCurrent(index+5); 
								paint(); setCursor(Cursor.DEFAULT_CURSOR); 
							}
							if (event.getKeyCode()==KeyEvent.VK_PAGE_UP){ 
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index+25);  
								paint(); setCursor(Cursor.DEFAULT_CURSOR); 
							}
							if (event.getKeyCode()==KeyEvent.VK_A){ 
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index-100);
								else setCurrent(index-1); 
								paint(); setCursor(Cursor.DEFAULT_CURSOR); 
							}
							if (event.getKeyCode()==KeyEvent.VK_Q){ 
								setCursor(Cursor.WAIT_CURSOR);
								if (shift_down) setCurrent(index-20);
								else setCurrent(index-5); 
								paint(); setCursor(Cursor.DEFAULT_CURSOR); 
							}
							if (event.getKeyCode()==KeyEvent.VK_PAGE_DOWN){ 
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index-25); 
								paint(); setCursor(Cursor.DEFAULT_CURSOR); 
							}
							if (event.getKeyCode()==KeyEvent.VK_F3){
								setCursor(Cursor.WAIT_CURSOR);
								sobel=!sobel;
								System.err.println("Sobel is now "+sobel);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode()==KeyEvent.VK_F4) {disp.toggleImage(); paint();}
							if (event.getKeyCode()==KeyEvent.VK_T) {disp.showAllTraces=!disp.showAllTraces; paint();}
							if (event.getKeyCode()==KeyEvent.VK_G) {disp.showTags=!disp.showTags; paint();}
							if (event.getKeyCode()==KeyEvent.VK_O && shift_down) {disp.goodOnly=!disp.goodOnly; paint();}
							if (event.getKeyCode()==KeyEvent.VK_J) {disp.centerx+=20; paint();}
							if (event.getKeyCode()==KeyEvent.VK_L) {disp.centerx-=20; paint();}
							if (event.getKeyCode()==KeyEvent.VK_I) {disp.centery-=20; paint();}
							if (event.getKeyCode()==KeyEvent.VK_K) {disp.centery+=20; paint();}
							if (event.getKeyCode()==KeyEvent.VK_U) {disp.zoom*=1.25; paint();}
							if (event.getKeyCode()==KeyEvent.VK_O && !shift_down) {disp.zoom*=.75; paint();}
							if (event.getKeyCode()==KeyEvent.VK_SPACE) {
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(0); 
								info("Back to frame 0"); 
								disp.repaint(); 
								setCursor(Cursor.DEFAULT_CURSOR); 
							}
							if (event.getKeyCode()==KeyEvent.VK_END) {
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(pngs.size()-1);
								info("To the end"); 
								disp.repaint(); 
								setCursor(Cursor.DEFAULT_CURSOR); 
							}
							if (event.getKeyCode()==KeyEvent.VK_ESCAPE){
								escape_flag=true;
								info("Escape flag is set!");
							}
							if (event.getKeyCode()==KeyEvent.VK_F9){ //F9 = output images
								saveImages();
							}
							
							if (event.getKeyCode()==KeyEvent.VK_F1){
								setCursor(Cursor.WAIT_CURSOR);
								loadEverything(Dialogs.getOpenFile("dat", "load all cells from file"));
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode()==KeyEvent.VK_N) {
								setCursor(Cursor.WAIT_CURSOR);
								Cell best=null;
								// Picks the live cell (Tgone == -1) whose last waypoint ends
								// soonest after the current frame. If nothing qualifies, the frame
								// stays.
								int earliest_waypoint=999999;
								for (Cell c:cells){
									if (c.waypoints.size()>0){
										if (c.waypoints.get(c.waypoints.size()-1).end<earliest_waypoint && c.waypoints.get(c.waypoints.size()-1).end>index && c.Tgone==-1){
											best=c;
											earliest_waypoint=c.waypoints.get(c.waypoints.size()-1).end;
										}
									} else {
										if (c.lastFrame(index)<earliest_waypoint) {
											best=c;
											earliest_waypoint=c.lastFrame(index);
										}
									}
								}
								pick=best;
								if (best!=null) setCurrent(earliest_waypoint);
								if (best!=null)	info("The earliest cell path is at frame:"+earliest_waypoint+" now editing cell: "+best.id);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode()==KeyEvent.VK_B) {
								setCursor(Cursor.WAIT_CURSOR);
								Cell best=null;
								// Mirrors N, seeking the latest last-waypoint end before the
								// current frame. setCurrent runs even when nothing qualifies,
								// which sends the view to frame 0.
								int earliest_waypoint=0;
								for (Cell c:cells){
									if (c.waypoints.size()>0){
										if (c.waypoints.get(c.waypoints.size()-1).end>earliest_waypoint && c.waypoints.get(c.waypoints.size()-1).end<index && c.Tgone==-1){
											best=c;
											earliest_waypoint=c.waypoints.get(c.waypoints.size()-1).end;
										}
									} else {
										if (c.lastFrame(index)>earliest_waypoint) {
											best=c;
											earliest_waypoint=c.lastFrame(index);
										}
									}
								}
								pick=best;
								setCurrent(earliest_waypoint);
								if (best!=null)	info("The earliest cell path is at frame:"+earliest_waypoint+" now editing cell: "+best.id);
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							// Ctrl+X ends the picked cell at the current frame and clears the
							// selection.
							if (event.getKeyCode()==KeyEvent.VK_X && ctrl_down) { //kill the cell
								if (pick!=null){
									info("Cell "+pick.id+" died at "+index);
									pick.killAt(index);
									pick=null;
								}
							}
							// Without Shift it jumps to the end of the waypoint covering this
							// frame. Example: for waypoint 10..20, index 15 goes to 20; at 20 it
							// goes to the end of the waypoint covering frame 21. With Shift it
							// jumps to the end of the last waypoint.
							if (event.getKeyCode()==KeyEvent.VK_W){
								if (pick!=null){
									if (shift_down){
										if (pick!=null && pick.waypoints.size()>0){
											setCurrent(pick.waypoints.get(pick.waypoints.size()-1).end);
											paint();
										}
									} else {
										Waypoint current=pick.getWaypointAt(index);
										if (current!=null){
											if (index<current.end){
												setCurrent(current.end);
											} else {
												Waypoint next = pick.getWaypointAt(index+1);
												if (next!=null) setCurrent(next.end);
											}
											paint();
										}
									}
								}
							}
							
							// Mirror of W: jumps back to waypoint starts, or with Shift to the
							// first waypoint's start.
							if (event.getKeyCode()==KeyEvent.VK_S){
								if (shift_down) {
									if (pick!=null && pick.waypoints.size()>0){
										setCurrent(pick.waypoints.get(0).start);
										paint();
									}
								} else {
									if (pick!=null){
										Waypoint current=pick.getWaypointAt(index);
										if (current!=null){
											if (index>current.start){
												setCurrent(current.start);
											} else {
												Waypoint next=pick.getWaypointAt(index-1);
												if (next!=null) setCurrent(next.start);
											}
											paint();
										}
									}
								}
							}
							if (event.getKeyCode()==KeyEvent.VK_F){
								setCursor(Cursor.WAIT_CURSOR);
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode()==KeyEvent.VK_F2){
								setCursor(Cursor.WAIT_CURSOR);
								// Reloads the same frame so the toggled min-max adjustment takes
								// effect at once.
								applyMinMax=!applyMinMax;
								info("Gamma correction is "+applyMinMax);
								setCurrent(index);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode()==KeyEvent.VK_F4){
								color_by_score=!color_by_score;
								info("Set color by score to: "+color_by_score);
							}
							if (event.getKeyCode()==KeyEvent.VK_F5) { //save cells 
								setCursor(Cursor.WAIT_CURSOR);
								saveEverything(Dialogs.getSaveFile("dat", "Save all cells to file"));
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode()==KeyEvent.VK_F6) { //save cell stats 
								setCursor(Cursor.WAIT_CURSOR);
								File csvFile=Dialogs.getSaveFile("csv", "Save all cell stats to file");
								if (csvFile!=null) saveToCSV(csvFile.getAbsolutePath());
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode()==KeyEvent.VK_F7) {
								setCursor(Cursor.WAIT_CURSOR);
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							// Runs the whole tracking pass on this worker thread. Escape skips the
							// gate and can stop it between frames.
							if (event.getKeyCode()==KeyEvent.VK_R && shift_down){
								setCursor(Cursor.WAIT_CURSOR);
								optimizeCellsToTracks();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							// Cleared so the next action relies on its own keyPressed rather than
							// a stale modifier.
							ctrl_down=false;
							shift_down=false;
							if (exclusive) finished_task=true;
						}
					};
					t.start();
				}
			}

			public void keyTyped(KeyEvent event){
				
			}
		});
		disp.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent event){}
			public void mouseEntered(MouseEvent event){}
			public void mouseExited(MouseEvent event){}
			public void mousePressed(MouseEvent event) {
				// Screen to image coordinates: x = 100, centerx = 50 and zoom 2 give (100+50)/2 =
				// 75.
				int clickx=(int) Math.round((event.getX()+disp.centerx)/disp.zoom);
				int clicky=(int) Math.round((event.getY()+disp.centery)/disp.zoom);
				// Ctrl+right single click sets the drag anchor that mouseDragged uses for panning.
				if (event.getButton()==MouseEvent.BUTTON3 && event.getClickCount()==1 && ctrl_down){
					cx=clickx;
					cy=clicky;
				}
				System.err.println("Clicked: "+cx+","+cy);
				if (event.getButton()==MouseEvent.BUTTON1){
					if (pick!=null){
						if (!ctrl_down && !shift_down){
							// With no modifiers a left click sets a waypoint at this frame; Shift
							// removes it.
							pick.addWaypoint(index, clickx, clicky);
							paint();
						} else if (shift_down && !ctrl_down){
							pick.removeWaypoint(index);
							paint();
						} else if (ctrl_down && shift_down){ //divide the cell into two
							// Ctrl+Shift+left takes two clicks. The first places daughter1; the
							// second places daughter2, registers both, marks the parent's division
							// frame and selects daughter1.
							if (daughter1==null){
								daughter1=new Cell(index, getNextId(), clickx, clicky, pick);
							} else {
								daughter2=new Cell(index, getNextId(), clickx, clicky, pick);
								addCell(daughter1);
								addCell(daughter2);
								pick.Tdiv=index;
								pick=daughter1;
								daughter1=daughter2=null;
								paint();
							}
						}
					}
				} else if (event.getButton()==MouseEvent.BUTTON3){
					if (event.getClickCount()==1 && !ctrl_down){
						pick=null;
						// Picks the first cell whose shape contains the point. Failing that, it
						// picks the nearest waypoint only within squared distance 25. A click at
						// (10,10) against (13,14) gives 9+16 = 25, which is not below 25, so
						// nothing is picked.
						for (Cell c:cells) if (c.insideSimple(clickx, clicky,index)){
							pick=c;
							break;
						} //find the clicked cell
						if (pick==null){
							Cell best=null;
							double best_distance=9999999;
							for (Cell c:cells){
								DoublePoint position=c.getWaypointPosition(index);
								if (position!=null) 
									if (position.squaredDistance(clickx, clicky)<best_distance){
										best=c;
										best_distance=position.squaredDistance(clickx, clicky);
									}
							}
							if (best!=null && best_distance<25) {
								pick=best;
								info("Selected "+best.id);
								paint();
							}
						} else {
							info("Cell: "+pick.id+" X:"+pick.getCOM(index).x+" Y:"+pick.getCOM(index).y+" A:"+pick.getArea(index));
							setTitle("Placing cell "+pick.id+" x: "+pick.getCOM(index).x+" y: "+pick.getCOM(index).y+" area: "+pick.getArea(index));
						}
						paint();
					} else if (event.getClickCount()==2 && finished_task) {//double click to create a cell
						if (debug) System.err.println("Adding new cell");
						boolean[][][] clusteredSpots=getClusteredHotspots(clickx-hotspotRadius, clickx+hotspotRadius, clicky-hotspotRadius, clicky+hotspotRadius, 2, 12);
						Cell newcell=new Cell(self, gradient, clusteredSpots, index, getNextId(), (short) clickx, (short) clicky);
						if (shift_down) newcell.gen=-1;
						addCell(newcell);
						pick=newcell;
						pick.finalize(current,index, 1);
						setTitle("Created new cell for tracking: "+pick.id);
						disp.updateUI();
					}
				}
			}
			
			public void mouseReleased(MouseEvent event){
				// -1 means no drag anchor, so mouseDragged does nothing.
				cy=cx=-1;
			}
		});
		
		disp.addMouseMotionListener(new MouseMotionListener(){
			public void mouseDragged(MouseEvent e) {
				if (cx!=-1) {
					int clickx=(int) Math.round((e.getX()+disp.centerx)/disp.zoom);
					int clicky=(int) Math.round((e.getY()+disp.centery)/disp.zoom);
					// Shifts the view so the anchored image point stays under the cursor. The
					// anchor is then recomputed in the new view so the next drag event measures
					// from here.
					disp.centerx+=(cx-clickx)*disp.zoom;
					disp.centery+=(cy-clicky)*disp.zoom;
					clickx=(int) Math.round((e.getX()+disp.centerx)/disp.zoom);
					clicky=(int) Math.round((e.getY()+disp.centery)/disp.zoom);
					cx=clickx;
					cy=clicky; //because of centering we have to do this in case the cx changes
					paint();
				}
			}
			
			public void mouseMoved(MouseEvent e) {
			}
		});
		
		disp.addMouseWheelListener(new MouseWheelListener(){
			public void mouseWheelMoved(MouseWheelEvent e) {
				try{
					// Positive rotation zooms in by 1.5, negative zooms out. Zoom is clamped to
					// 0.05..20, and the display is resized to image size times zoom.
					if (e.getWheelRotation()>0) disp.zoom*=1.5;
					else disp.zoom/=1.5;
					disp.zoom=Math.max(.05, Math.min(20, disp.zoom));
					disp.setPreferredSize(new Dimension((int)(current.getWidth()*disp.zoom),(int) (current.getHeight()*disp.zoom)));
					self.setPreferredSize(new Dimension(self.getWidth(), self.getHeight()));
					self.pack();
					paint();
				} catch (Exception ex){
					//if it is out of scope just ignore it
				}
			}
			
		});
		
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// The display's starting preferred size is the frame at zoom 1.
		disp.setPreferredSize(new Dimension(current.getWidth(),current.getHeight()));
		cp.add(disp,BorderLayout.CENTER);
		cp.invalidate();
		pack();
		disp.requestFocus();
		this.setSize(800, 600);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setResizable(true);
		this.setTitle("TrackerMax by Jane Doe 2013. Sample Research Group");
		
		this.setVisible(true);
	}
	
	/**
	 * Paints synchronously and ignores any exception, so worker threads can call it mid-task.
	 */
	private void paint() {
		try{
			disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
		}catch(Exception ex){
		}
	}

	private void saveEverything(File saveFile) {
		if (saveFile==null) return;
		try{
			PrintWriter pw=new PrintWriter(saveFile);
			for (Cell c:cells) {
				// Writes only cells whose lifeSpan up to the last frame exceeds 20, though every
				// cell is reported as saved.
				if (c.lifeSpan(pngs.size()-1)>20)
					c.saveSelf(pw);
				info("Cell "+c.id+"/"+cells.size()+" finished saving.");
			}
			pw.close();
			if (debug) System.err.println("Saved everything");
		}catch (FileNotFoundException ex){
			ex.printStackTrace();
		}
	}

	private void loadEverything(File openFile) {
		Scanner s=null;
		try {
			// The Scanner opens before the old cells are cleared, so a failed or cancelled open
			// leaves the current cells in place.
			s=new Scanner(openFile);
			cells.clear();
			idmap.clear();
			// Any exception ends loading with a message, and the cells read before it stay loaded.
			while (s.hasNextLine()) {
				// Each Cell constructor consumes its own record from the scanner. The loop runs
				// while lines remain.
				Cell c=new Cell(self,s);
				addCell(c);
				id=Math.max(id, c.id);
				if (cells.size() % 10 == 0) info("Loaded "+cells.size()+" cells.");
			}
			// Moves id past the largest loaded id.
			id++;
			disp.updateUI();
		} catch (Exception ex){
			ex.printStackTrace();
			info("Loading stopped: "+ex);
		} finally {
			if (s!=null) s.close();
		}
	}

	
	/**
	 * Clamps the window to the gradient bounds and applies fixed thresholds: edge above 15000,
	 * flood-fill cut 40000, base vote 20 and 3 votes per unit of circumference.
	 */
	public final boolean[][][] getClusteredHotspots(double xmin, double xmax, double ymin, double ymax, int rmin, int rmax){
		return getClusteredHotspots(gradient,15000, 40000, 20,3,(int)Math.max(0, xmin),(int)Math.min(gradient.length-1, xmax),(int)Math.max(0, ymin),(int)Math.min(gradient[0].length-1, ymax), rmin,rmax);
	}
	/**
	 * Output: clustered [r][x][y]
	 */
	public final boolean[][][] getClusteredHotspots(int[][] gradient_local, int edge_threshold, final int accumulator_threshold, double min_vote, double vote_per_r, int xmin, int xmax, int ymin, int ymax, int rmin, int rmax){
		// Circle Hough search. Each strong edge pixel votes for every centre at distance r: 3
		// votes at the offset and 1 at each of its four neighbours. Both arrays span the whole
		// image per call: 16 radius layers of 512x512 ints is about 4.2 million ints.
		boolean[][][] clustered=new boolean[maximum_radius+1][gradient_local.length][gradient_local[0].length];
		int[][][] accumulator=new int[maximum_radius+1][gradient_local.length][gradient_local[0].length];
		LinkedList<ShortPoint> edgePixels=new LinkedList<ShortPoint>();
		// Upper bounds are exclusive, and indices beyond the array throw and are skipped.
		for (int i=xmin;i<xmax;i++) for (int j=ymin;j<ymax;j++) try{
			if (gradient_local[i][j]>edge_threshold) edgePixels.add(new ShortPoint(i,j));
		} catch (Exception ex){
			//do nothing, this is out of bounds and it's ok
		}
		for (int r=Math.max(rmin,1);r<=Math.min(rmax, maximum_radius);r++){
			LinkedList<ShortPoint> points=circlePoints.get(r-1);
			for (ShortPoint point:edgePixels){
				for (ShortPoint sp:points){
					try{
						accumulator[r][point.x+sp.x][point.y+sp.y]+=3;
					} catch(Exception ex){
						//do nothing
					}
					try{
						accumulator[r][point.x+sp.x+1][point.y+sp.y]++;
					} catch(Exception ex){
						//do nothing
					}
					try{
						accumulator[r][point.x+sp.x-1][point.y+sp.y]++;
					} catch(Exception ex){
						//do nothing
					}
					try{
						accumulator[r][point.x+sp.x][point.y+sp.y+1]++;
					} catch(Exception ex){
						//do nothing
					}
					try{
						accumulator[r][point.x+sp.x][point.y+sp.y-1]++;
					} catch(Exception ex){
						//do nothing
					}
				}
			}
		}
		for (int r=Math.max(rmin,1);r<=Math.min(rmax, maximum_radius);r++){
			// Threshold grows with circumference: r = 10 gives 20+3*π*10 = 114.2, truncated to
			// 114, and a centre needs more than 114 votes.
			int threshold=(int) (min_vote+vote_per_r*Math.PI*r);
			for (int i=xmin;i<xmax;i++) for (int j=ymin;j<ymax;j++){
				if (accumulator[r][i][j]>threshold){
					// Each above-threshold centre is flood-filled into a cluster. The cluster's
					// votes are zeroed so it is found only once, and its rounded centroid is
					// marked if the cluster has more than one pixel.
					LinkedList<ShortPoint> hotspot=Static.floodFillThreshold(accumulator[r], gradient_local, i, j, threshold, accumulator_threshold);
					double centerx=0,centery=0;
					for (ShortPoint sp:hotspot){
						centerx+=sp.x;
						centery+=sp.y;
						accumulator[r][sp.x][sp.y]=0;
					}
					int x=(int) Math.round(centerx/hotspot.size());
					int y=(int) Math.round(centery/hotspot.size());
					if (hotspot.size()>1)
						clustered[r][x][y]=true;
				}
			}
		}
		
		return clustered;
	}

	/**
	 * Formats the current time with DATE_FORMAT_NOW, using hyphens in the time part.
	 */
	public static String now() {
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	    return sdf.format(cal.getTime());
	}
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";
	
	private void saveToCSV(String filename){
		if (debug) System.err.println("Saving cell properties to csv file.");
		// A cell is marked when its first-frame modelled mass is below half its last-frame one and
		// it spans more than 300 frames. Example: 40 against 100 gives 40 < 50. Any exception
		// leaves it unmarked, and marked columns get a "*" prefix.
		HashMap<Cell, Boolean> grew=new HashMap<Cell, Boolean>();
		for (Cell c:cells) {
			c.setModeledMasses2();
			try{
				if (c.getStats(c.Tmin).modeledMass<c.getStats(c.Tmax-1).modeledMass/2f && c.Tmax-c.Tmin>300)
					grew.put(c, true);
				else grew.put(c, false);
			} catch (Exception ex){
				grew.put(c,false);
			}
			info("Cell "+c.id+"/"+cells.size()+" masses modeled.");
		}
		try {
			int maximum_frame=pngs.size();
			PrintWriter pw=new PrintWriter(filename);
			String header="Frame#";
			// Columns are grouped by property, then by cell. Every loop walks the unchanged set,
			// so the cell order matches in the header and rows.
			for (Cell c:cells) header+=",Score "+c.id;
			for (Cell c:cells) header+=",Area "+c.id;
			for (Cell c:cells) header+=",Mass "+c.id;
			for (Cell c:cells) if (grew.get(c)) header+=",* MM "+c.id; else header+=",MM "+c.id;
			for (Cell c:cells) header+=",Compactness "+c.id;
			for (Cell c:cells) header+=",X Cell "+c.id;
			for (Cell c:cells) header+=",Y Cell "+c.id;
			pw.println(header);
			for (int t=0;t<maximum_frame;t++){
				if (debug) System.err.println(t+"/"+maximum_frame);
				// Cells without stats in a frame keep zeros in every column. The StringBuilder
				// argument is only a capacity; sb.append(t) writes the frame number.
				double[][] data=new double[cells.size()][7];
				int count=0;
				StringBuilder sb=new StringBuilder(t+1);
				for (Cell c:cells){
					if (c.getStats(t) != null){
						data[count][0]=c.getStats(t).fate_score;
						data[count][1]=c.getStats(t).area;
						data[count][2]=c.getStats(t).mass;
						data[count][3]=c.getStats(t).modeledMass;
						data[count][4]=c.getStats(t).compactness;
						data[count][5]=c.getStats(t).x;
						data[count][6]=c.getStats(t).y;
					}
					count++;
				}
				sb.append(t);
				for (int i=0;i<cells.size();i++){
					sb.append(",");
					// Locale.ROOT keeps "." as the decimal separator so commas only separate
					// fields. Area and position use plain double text.
					sb.append(String.format(Locale.ROOT, "%3.3f", data[i][0]));
				}
				for (int i=0;i<cells.size();i++){
					sb.append(",");
					sb.append(data[i][1]);
				}
				for (int i=0;i<cells.size();i++){
					sb.append(",");
					sb.append(String.format(Locale.ROOT, "%3.3f", data[i][2]));
				}
				for (int i=0;i<cells.size();i++){
					sb.append(",");
					sb.append(String.format(Locale.ROOT, "%3.3f", data[i][3]));
				}
				for (int i=0;i<cells.size();i++){
					sb.append(",");
					sb.append(String.format(Locale.ROOT, "%3.3f", data[i][4]));
				}
				for (int i=0;i<cells.size();i++){
					sb.append(",");
					sb.append(data[i][5]);
				}
				for (int i=0;i<cells.size();i++){
					sb.append(",");
					sb.append(data[i][6]);
				}
				pw.println(sb.toString());
				if (t%10 == 0) info("Saved frame "+t+" to "+filename);
			}
			if (debug) System.err.println("Saved everything "+cells.size()+" cells and "+maximum_frame+" frames");
			pw.close();
		} catch (FileNotFoundException ex){
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args){
		// Construction runs on the main thread and blocks until a frame directory is loaded.
		new Tracker();
	}
}
