/*
 * Loads a folder of PNG frames as grayscale images and shows one frame at a time in a zoomable
 * Display, where the user steps through frames, places and edits tracked cells with the mouse, and
 * starts batch jobs from the keyboard. setCurrent is the single path for changing frame: it loads
 * the image and refreshes the derived image and grid averages that the other steps read. Cells are
 * found on one frame by voting for circle centres on a Sobel gradient image, then refined frame by
 * frame around their waypoints. The cell set can be saved, reloaded and exported as per-frame
 * statistics in CSV form. Each key release runs on its own thread, and most actions claim
 * finished_task so that two long jobs don't run at once.
 */
package norteFen;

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
 * The constructor blocks in a directory dialog until a folder holding at least one PNG is chosen,
 * so all later code can assume pngs is non-empty and current is loaded.
 */
public class Tracker extends JFrame {

	/**
	 * Lets the anonymous listeners below refer to the frame itself, since their own this is the
	 * listener object.
	 */
	Tracker self = this;
	/**
	 * Grayscale image of the frame at index, optionally min/max adjusted; replaced by every
	 * setCurrent call.
	 */
	BufferedImage current = null;
	/**
	 * Holds Static.getNegative of current, and optimizeCellsToTracks turns it into the field that
	 * cells are fitted against.
	 */
	BufferedImage sobelImage = null;
	int index = 0;
	int[][]current_averages;//stores map of  grid of averages for current frame
	/**
	 * One slot per PNG; setDir fills every slot with a 1x1 placeholder and setCurrent stores the
	 * real grid when that frame is visited.
	 */
	int[][][] img_averages;//store the same map for all frames
	/**
	 * Highest frame index visited so far plus one; it never shrinks when moving backwards.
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
	boolean sobel = false;//filter images with sobel transform
	boolean continuousStitch = false;
    boolean endStitch = false;
    private static int minTrackLength = 0;
    /**
     * False while an exclusive keyboard task runs; it also blocks double-click cell creation.
     */
    boolean finished_task = true; //prevents other tasks from running if the previous one is unfinished. So we won't do unwanted stuff
    boolean debug = true;
	/**
	 * Post-increment counter: returns the current id and moves on, so ids handed out in one
	 * session never repeat unless loadEverything resets id.
	 */
	public int getNextId(){
		int result = id;
		id++;
		return result;
	}

    File dir; //stores the root directory
    ArrayList<File> pngs = new ArrayList<File>();//stores the list of files
 
    /**
     * Orders frames by plain file name, so "f10.png" sorts before "f2.png" unless names are
     * zero-padded.
     */
    private class FComparator implements Comparator<File>{
        @Override
        public int compare(File o1, File o2) {	
        	return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Replaces the frame list with the directory's PNG files sorted by name; any name ending in
     * "png" or "PNG" counts, and mixed-case endings such as "Png" don't.
     */
    private void setDir(File d){
    	dir = d;
    	pngs.clear();
    	if (debug) System.err.println("Found "+d.list().length+" files in dir "+d.getName());
        String []strs = d.list();
    	// The loop pairs names from list() with files from listFiles() by position.
    	File[] files = d.listFiles();
        for (int i = 0; i < files.length; i++) {	
            if (strs[i].endsWith("png")||strs[i].endsWith("PNG")){
                pngs.add(files[i]);
            }
        }
        Collections.sort(pngs, new FComparator());
        // The averages cache is reset to tiny placeholders rather than full grids, so memory grows
        // only with the frames actually visited.
        img_averages = new int[pngs.size()][1][1];//re-initialize to save memory
    }
    

    /**
     * Wraps any index into range and makes that frame current. Java's % keeps the sign, so
     * negatives need the extra step: with 10 frames, index 3 minus 25 gives -22 % 10 = -2, then 10
     * + -2 = 8; index 8 plus 5 gives 13 % 10 = 3.
     */
    private void setCurrent(int new_index){
    	new_index %= pngs.size();
    	if (new_index<0){
    		new_index = pngs.size()+new_index;
    	}
    	current = null;
    	// With applyMinMax on, the frame is passed through Static.adjustMinMax before anything
    	// else is derived from it, so the negative and the averages follow the adjustment.
    	if (applyMinMax){
    		current = Static.adjustMinMax(getImage(new_index));		
    	} else {
    		current = getImage(new_index);
    	}
    	sobelImage = Static.getNegative(current);
    	current_averages =  Static.averageGrids(current);
    	// Caches this frame's grid averages by index so that visited frames keep their map.
    	img_averages[new_index] = current_averages;
   	
    	total_images_processed = Math.max( total_images_processed, new_index+1 );
    	index = new_index;
    	this.setTitle("TrackerMax by Example A., Sample Research Group (C) 2013. Current Frame = "+index+"/"+pngs.size());
    }
    
	public Tracker() {
		super();
		initialize();
	}

	/**
	 * Reads frame index from disk on every call (nothing is cached here) and converts it to
	 * grayscale; returns null when no directory is set or the read fails.
	 */
	private BufferedImage getImage(int index){
		if (dir!=null){
			try {
				return Static.getGrayscale(ImageIO.read(pngs.get(index%pngs.size())));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else return null;
	}
	
	Display disp;
		
	Cell pick;
	boolean ctrl_down = false;
	boolean shift_down = false;
	HashSet<Cell> cells = new HashSet<Cell>();
    
    /**
     * Renders every frame with the cell overlay into the chosen folder. The current frame moves
     * through every index as a side effect, so the viewer ends on the last frame.
     */
    private void saveImages(){
    	File dir = Dialogs.getSaveDir("Save images to dir"); 
    	if (dir == null) return;
    	for (int i = 0; i<pngs.size(); i++){
    		setCurrent(i);
    		// Reads the file again instead of using current, so the min/max adjustment isn't
    		// applied to the saved background.
    		BufferedImage img = getImage(i);
    		BufferedImage ioimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
    		Static.paintOnGraphics((Graphics2D) ioimg.getGraphics(), img, false, true, true, true, false, null, 1.0, 0, 0, cells, index, pick);
    		
    		try {
				// The output name appends "_processed_" and the index padded by %4d to the source
				// name: frame 7 of "a.png" becomes "a.png_processed_   7.png", with spaces, not
				// zeros.
				ImageIO.write(ioimg, "PNG", new File(dir.getAbsolutePath()+File.separator+pngs.get(i).getName()+"_processed_"+String.format("%4d.png", i)));
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	info("Saved all images!");
    }

	/**
	 * Adds a status line to the display and repaints at once, so progress shows even while a long
	 * loop is running on a worker thread.
	 */
	private void info(String string) {
		disp.addMessage(string);
		paint();
	}
	/**
	 * Builds the window. It first loops on the directory chooser until a folder with PNGs is
	 * loaded, because cancelling only shows the dialog again. Then it wires the keyboard, mouse
	 * and wheel handlers to the display and sizes the display to the first frame.
	 */
	private void initialize() {
		JFileChooser fc= new JFileChooser();
		fc.setApproveButtonText("Load");
		fc.setCurrentDirectory(new File("."));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		boolean loading = true;
		while (loading){
			int val = fc.showOpenDialog(this);
			if (val == JFileChooser.APPROVE_OPTION){
				if (fc.getSelectedFile().isDirectory()){
					setDir(fc.getSelectedFile());
					if (!pngs.isEmpty()){
						setCurrent(0);
						loading = false;
					}
				}
			}
		}
        if (disp == null){
            disp = new Display(this);
        }
        disp.addMessage("Welcome to TrackerMax 2013! Get ready to track some cells!");
        disp.addKeyListener(new KeyListener(){
        	public void keyPressed(KeyEvent e) {
    			// Modifier state is recorded on press because mouse handlers read ctrl_down and
    			// shift_down between key events.
    			ctrl_down = e.isControlDown();
    			shift_down = e.isShiftDown();
        	}
        	// Each accepted release spawns a new thread. While an exclusive job holds
        	// finished_task, only Escape and the I, T and G view toggles get through, so Escape
        	// can reach a running optimisation.
        	public void keyReleased(KeyEvent e) {
        		if (e.getKeyCode() == KeyEvent.VK_ESCAPE ||
        				e.getKeyCode() == KeyEvent.VK_I ||
        				e.getKeyCode() == KeyEvent.VK_T ||
        				e.getKeyCode() == KeyEvent.VK_G ||
        				finished_task){
	        		// Escape, I, T and G leave the busy flag to the task that holds it.
	        		final boolean exclusive = e.getKeyCode() != KeyEvent.VK_ESCAPE &&
	        				e.getKeyCode() != KeyEvent.VK_I &&
	        				e.getKeyCode() != KeyEvent.VK_T &&
	        				e.getKeyCode() != KeyEvent.VK_G;
	        		// Claims the busy flag before the thread starts, so a second key released
	        		// while this job runs is ignored, not queued.
	        		if (exclusive) finished_task = false;
	        		Thread t = new Thread(){
	        		public void run(){
	        			
	        			ctrl_down = e.isControlDown();
	        			shift_down = e.isShiftDown();
	        			
	        			// D, E and Page Up move 1, 5 and 25 frames forward; A, Q and Page Down
	        			// move the same steps back, and setCurrent wraps past either end.
	        			if (e.getKeyCode() == KeyEvent.VK_D){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	    					setCurrent(index+1);
	    					if (pick!=null){}
	    					disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_E){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	    					setCurrent(index+5);
	    					if (pick!=null){}
	    					disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_PAGE_UP){ 
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        				setCurrent(index+25);
	        				disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        			}   
	        			
	        			if (e.getKeyCode() == KeyEvent.VK_A){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	        				setCurrent(index-1);
	    					disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_Q){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	        				setCurrent(index-5);
	        				disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	        				setCurrent(index-25);
	        				disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_F3){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	        				// Only flips the flag and repaints; the frame isn't reloaded here.
	        				sobel = !sobel;
	        				System.err.println("Sobel is now "+sobel);
					    	disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					    	
		    			}
        				if (e.getKeyCode() == KeyEvent.VK_I){
	    					disp.toggleImage();   
	    					paint();
	        			}
        				if (e.getKeyCode() == KeyEvent.VK_T){
	    					disp.showAllTraces = !disp.showAllTraces;   
	    					paint();
	        			}
        				if (e.getKeyCode() == KeyEvent.VK_G){
	    					disp.showTags = !disp.showTags;  
	    					paint();
	        			}
        				// O has no entry in the pass-through list above, so unlike I, T and G it
        				// counts as an exclusive task.
        				if (e.getKeyCode() == KeyEvent.VK_O){//reminscent of 'only'
	    					disp.goodOnly = !disp.goodOnly; 
	    					paint();
	        			}
        				if (e.getKeyCode() == KeyEvent.VK_SPACE){
	    					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	    					setCurrent(0);
	    					info("Back to frame 0");
	    					disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_END){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	    					setCurrent((int)(pngs.size()-1));
	    					info("To the end");
	    					disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        			}
	        			// Only sets the flag; a running optimisation stops at its next frame
	        			// boundary.
	        			if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
	        				escape_flag = true;
	        				info("Escape flag is set!");
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_F9){
	        				saveImages();
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_F1){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	        				// Replaces all cells with the file's contents; see loadEverything for
	        				// how ids are continued.
	        				loadEverything(Dialogs.getOpenFile("dat", "load all cells from file"));
	        				disp.repaint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_W){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	        				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        			}
	        			if (e.getKeyCode() == KeyEvent.VK_F){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	        				// Replaces every existing cell, including hand-placed ones, with the
	        				// detections for the current frame only.
	        				cells.clear();
	        				cells.addAll(findAllCells());
	        				paint();
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        			}
	    		    	if (e.getKeyCode() == KeyEvent.VK_F2){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	    					// The current frame is reloaded right after the toggle, because the
	    					// adjustment is applied only when a frame is loaded.
	    					applyMinMax = !applyMinMax;
	    					info("Gamma correction is "+applyMinMax);
	    					setCurrent(index);
	    					disp.repaint();	
        					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    		    	}
	    		    	if (e.getKeyCode() == KeyEvent.VK_F4){
	    		    		color_by_score = !color_by_score;
	    		    		info("Set color by score to: "+color_by_score);
	    		    	}
	    		    	if (e.getKeyCode() == KeyEvent.VK_F5){
	    		    		
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	    					saveEverything(Dialogs.getSaveFile("dat", "Save all cells to file"));
	    					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    		    	}
	    		    	if (e.getKeyCode() == KeyEvent.VK_F6){
	        				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
	    					File csv = Dialogs.getSaveFile("csv", "Save all cell stats to file");
	    					// A null file from the dialog skips the export.
	    					if (csv != null) saveToCSV(csv.getAbsolutePath());
	    					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    		    	}
	    		    	if (e.getKeyCode() == KeyEvent.VK_F7){
		    			
		    				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
		    				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    		    	
		    			}
		    		    if (e.getKeyCode() == KeyEvent.VK_R){
		    		    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
		    		    	// Runs over every frame from 1 on, and can take long; Escape stops it
		    		    	// between frames.
		    		    	optimizeCellsToTracks();
		    		    	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    		    }
        				// Releases the busy flag only if this thread claimed it, so pass-through
        				// keys never free a running job's flag.
        				if (exclusive) finished_task = true;
        			}
        			};
        			t.start();
        		}
        	}
        	public void keyTyped(KeyEvent e) {}   	
        });
        disp.addMouseListener(new MouseListener(){
        	public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {} 
			public void mousePressed(MouseEvent e) {
				// Converts window pixels to image pixels by undoing the zoom: at zoom 2.0 a click
				// at (101, 40) maps to (51, 20), since 50.5 rounds up.
				int clickx = (int) Math.round(e.getX()/disp.zoom);
				int clicky = (int) Math.round(e.getY()/disp.zoom);
				
				if (e.getButton() == MouseEvent.BUTTON1){
					if (pick != null){
						// A plain left click adds a waypoint for the picked cell on the current
						// frame.
						if ((!ctrl_down) && (!shift_down)){
							pick.addWaypoint(index, clickx, clicky);
							paint();
						} else if (ctrl_down){
							Cell host = null;
							for (Cell c : cells){
								if (c.inside(clickx, clicky, index) && !c.equals(pick) ){
									host = c;
									break;
								}
							}
							if (host==null){
								//move the picked cell to the clicked position
								DoublePoint com = pick.getCOM(index);
								if (com != null){
									DoublePoint newpos = new DoublePoint(clickx,clicky);
									DoublePoint vector = newpos.minus(com);
									for (DoublePoint sp : pick.points.get(index)){
										sp.x += (int)(vector.x);
										sp.y += (int)(vector.y);
									}
								}
							}
							
						}
						disp.updateUI();
					}
				} else if (e.getButton() == MouseEvent.BUTTON3){
					// A single right click selects the first cell containing the point, in HashSet
					// order, so which of two overlapping cells wins is arbitrary; a click on empty
					// space clears the selection.
					if (e.getClickCount()==1){
						pick = null;
						for (Cell c : cells){
							if (c.inside(clickx, clicky, index)){
								pick = c;
								break;
							}
						}
						if (pick != null){
							info("Amoeba: "+pick.id+" X:"+pick.getCOM(index).x+" Y:"+pick.getCOM(index).y+" A:"+pick.getArea(index));
							setTitle("Placing cell "+ pick.id+" x: "+pick.getCOM(index).x+" y: "+pick.getCOM(index).y+" area: "+pick.getArea(index));
							disp.updateUI();
						}
					} else if (e.getClickCount()==2 && finished_task){
						if (debug) System.err.println("Adding new cell");
						// The new cell starts at the click point with radius 3.0 and gets its
						// outline fitted to the current image by finalize.
						Cell newcell = new Cell(index, getNextId(), (short)(clickx), (short)(clicky),3.0);
						
						cells.add(newcell);
						pick = newcell;
						pick.finalize(current,index,1.0f);
						setTitle("Created new cell for tracking: "+pick.id);
						disp.updateUI();
					}
				} 
			}
			public void mouseReleased(MouseEvent e) {
			}
        	
        });
        disp.addMouseWheelListener(new MouseWheelListener(){

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				try {
					// Zoom changes by a factor of 1.5 per notch and is clamped to [0.05, 20]: from
					// 1.0 two notches in give 2.25, and from 0.06 one notch out gives 0.04, which
					// is raised to 0.05.
					if (e.getWheelRotation() > 0){
						disp.zoom *= 1.5;
					} else {
						disp.zoom /= 1.5;
					}
					disp.zoom = Math.max(0.05, Math.min(20, disp.zoom));
					// The display's preferred size follows image size times zoom, so the enclosing
					// layout can scroll or grow; any exception in this handler is ignored.
					disp.setPreferredSize(new Dimension((int)(current.getWidth()*disp.zoom),(int)(current.getHeight()*disp.zoom)));
					self.setPreferredSize(new Dimension(self.getWidth(), self.getHeight()));
					self.pack();
					paint();
				} catch (Exception ex){}
			}
        	
        });
        Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		
        disp.setPreferredSize(new Dimension( ((int)(current.getWidth())), ((int)(current.getHeight())) ));
        cp.add(disp,BorderLayout.CENTER);
        cp.invalidate();
        pack();
        disp.requestFocus();
        
        // Set after pack, so the window opens at 800x600 whatever the first frame's size.
        setSize(800, 600);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(true);
        setTitle("TrackerMax by Alex Example 2013. Sample Research Group");
		setVisible(true);
		
	}
	/**
	 * Collects the cells present at time whose centre of mass lies within distance of cell's
	 * centre. Squared distances avoid a square root; with distance 10, a centre 6 right and 8 down
	 * gives 36+64=100, which passes. The cell itself is always included, at distance 0.
	 */
	private HashSet<Cell> getNearby(Cell cell, int distance, int time) {
		HashSet<Cell> nearby = new HashSet<Cell>();
		for (Cell c : cells){
			if (c.exists(time)){
				if (c.getCOM(time).squaredDistance(cell.getCOM(time)) <= distance*distance){
					nearby.add(c);
				}
			}
		}
		return nearby;
	}
	/**
	 * Paints synchronously on the calling thread, so a worker thread's progress is visible before
	 * it moves on.
	 */
	private void paint() {
		disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
	}
    /**
     * Refines every waypointed cell frame by frame from frame 1 to the last; frame 0 is never
     * optimised. Per frame it loads the image, turns the negative image into the fitting field,
     * and finds each cell's neighbours within 10 pixels. It then repeats iterate passes until no
     * cell reports a change (result 1) and finalizes the outlines. Whether the while loop ends
     * depends on Cell.iterate eventually returning something other than 1 for all cells.
     */
    private void optimizeCellsToTracks(){
    	HashMap<Cell, HashSet<Cell>> nearbys = new HashMap<Cell, HashSet<Cell>>();
    	for (int t = 1; t< pngs.size(); t++){
    		// Esc stops the run after the current frame; the flag is cleared for the next run.
    		if (escape_flag){
    			escape_flag = false;
    			break;
    		}
    		setCurrent(t);
    		int[][] field  = Static.getIntArray(sobelImage);
    		nearbys.clear();
    		HashSet<Cell> currentCells = new HashSet<Cell>();
    		for (Cell c : cells){
    			if (c.getWaypointPosition(t)!=null){
    				currentCells.add(c);
    			}
    		}//so we will keep track only of cells that have active waypoints at this time
    		for (Iterator<Cell> it = currentCells.iterator(); it.hasNext();){
    			Cell c = it.next();
    			c.prepareOptimization(t);
    			// Cells that have a waypoint but no points after preparation are dropped from this
    			// frame's set, so the passes below never get a missing neighbour map.
    			if (c.getPoints(t) != null){
    				nearbys.put(c, getNearby(c,10,t));
    			} else it.remove();
    		}
    		boolean changing = true;
    		while (changing){
        		changing = false;
	    		for (Cell c : currentCells){
	    			int result = c.iterate(field, nearbys.get(c), t, c.getWaypointPosition(t));
	    			if (result==1){
	    				changing = true;
	    			}
	    		}
	    		// Constant false: the per-pass repaint with a 100 ms pause is switched off.
	    		boolean drawing = false;
	    		if (drawing){
	    			paint();
	    			try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
    		}
    		for (Cell c : currentCells){
    			c.finalize(current, t, 1.0f);
    		}
    		info("Finished optimizing for frame = "+t);
    	}
    }
    /**
     * Writes only cells whose lifeSpan, measured up to the last frame index, exceeds 20; shorter
     * tracks are left out of the file entirely.
     */
    private void saveEverything(File saveFile){
    	if (saveFile == null) return;
    	try {
			PrintWriter pw = new PrintWriter(saveFile);
			for (Cell c : cells){
				if (c.lifeSpan(pngs.size()-1)>20){
					c.saveSelf(pw);
				}
			}
			pw.close();
			if (debug) System.err.println("Saved everything");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
    private void loadEverything(File openFile){
    	Scanner s = null;
		try {
			s = new Scanner(openFile);
			// Existing cells are cleared before parsing, so a file that fails midway leaves only
			// the cells read so far.
			cells.clear();
	    	while (s.hasNextLine()){
	    		// Each Cell consumes its own record from the scanner. Any exception stops loading
	    		// with a message.
	    		Cell c = new Cell(s);
	    		cells.add(c);
	    		// After the loop id is one past the largest loaded id, so cells created later
	    		// don't reuse a loaded id.
	    		id = Math.max(id, c.id);
	    		if (cells.size()%10 == 0)info("Loaded "+cells.size()+" cells.");
	    		
	    	}
	    	id++;
	    	disp.updateUI();
		} catch (Exception e) {
			info("Could not load cells: "+e);
		} finally {
			if (s != null) s.close();
		}
	    
    }
    /**
     * Circular Hough transform over the gradient image. Each pixel above edge_threshold votes for
     * centres at every offset of each radius, and returns, per radius slot, the centres of the
     * clusters whose votes pass a radius-dependent threshold. Accumulator slot k holds the votes
     * for radius k+1.
     */
    private boolean[][][] getClusteredHotspots (int maximum_radius, int[][] gradient, int edge_threshold, int accumulator_threshold, double min_vote, double vote_per_r){
    	int[][][] accumulator= new int[maximum_radius+1][current.getWidth()][current.getHeight()];
		LinkedList<ShortPoint> edgePixels = new LinkedList<ShortPoint>();
		
		for (int i = 0; i < gradient.length;i++ ){
			for (int j = 0; j < gradient[i].length; j++ ){
				if (gradient[i][j] > edge_threshold){
					edgePixels.add(new ShortPoint(i,j));
				}
			}
		}
		ArrayList<LinkedList<ShortPoint>> circlePoints = new ArrayList<LinkedList<ShortPoint>>();
		
		for (int rr  = 0; rr < maximum_radius; rr++){
			circlePoints.add(new LinkedList<ShortPoint>());
		}
		int r;
		// Buckets every offset in the square by rounded distance: (3,4) gives sqrt(25)=5 and lands
		// in list 4, and (1,1) gives 1.41, rounds to 1, and lands in list 0. Offsets that round to
		// 0 or exceed the maximum are skipped.
		for (int i = -maximum_radius; i <= maximum_radius; i++ ) for ( int j = -maximum_radius; j <= maximum_radius; j++){
			r = (int) Math.round(Math.sqrt( i*i + j*j ));
			if (r <= maximum_radius && r>0){
				circlePoints.get(r-1).add(new ShortPoint(i,j));
			}
		}
		for (int r_i = 1; r_i <= maximum_radius; r_i++ ){
			
			LinkedList<ShortPoint> points = circlePoints.get(r_i-1);
			
			for (ShortPoint point : edgePixels){
				for (ShortPoint sp : points){
					try {
						// Each vote adds 3 at the centre and 1 at each of the four direct
						// neighbours; votes that fall outside the image throw
						// ArrayIndexOutOfBoundsException, and the catch drops them.
						accumulator[r_i-1][point.x+sp.x][point.y+sp.y]+=3;
						
					} catch (Exception ex){
					}
					//this is a weird way to antialias
					try {
						accumulator[r_i-1][point.x+sp.x+1][point.y+sp.y]+=1;
						
					} catch (Exception ex){
					}
					try {
						accumulator[r_i-1][point.x+sp.x-1][point.y+sp.y]+=1;
						
					} catch (Exception ex){
					}
					try {
						accumulator[r_i-1][point.x+sp.x][point.y+sp.y+1]+=1;
						
					} catch (Exception ex){
					}
					try {
						accumulator[r_i-1][point.x+sp.x][point.y+sp.y-1]+=1;
						
					} catch (Exception ex){
					}
				}
			}
		}
		boolean[][][] clustered = new boolean[maximum_radius+1][current.getWidth()][current.getHeight()];
		// Slots are scanned from maximum_radius-1 down to 1, so slot 0 (radius 1) is never tested.
		for (int r_i = maximum_radius-1; r_i >= 1; r_i--){
			// The threshold grows with the slot roughly like a circumference: with min_vote 25 and
			// vote_per_r 4, slot 6 needs more than (int)(25+4*pi*6)=(int)100.4=100 votes.
			int threshold = (int) (min_vote+vote_per_r*Math.PI*r_i);
			for (int i = 0; i < accumulator[r_i].length; i++){
				for (int j = 0; j < accumulator[r_i][i].length; j++){
					if (accumulator[r_i][i][j] > threshold){
						// Each peak is grown into a region by Static.floodFillThreshold and zeroed
						// after use, so later scan positions in the same slot don't report it
						// again.
						LinkedList<ShortPoint> hotspot = Static.floodFillThreshold(accumulator[r_i], gradient, i, j, threshold, accumulator_threshold);
						double centerx = 0;
						double centery = 0;
						for (ShortPoint sp: hotspot){
							centerx += sp.x;
							centery += sp.y;
							accumulator[r_i][sp.x][sp.y] = 0;
						}
						int x = (int) Math.round(centerx/hotspot.size()); 
						int y = (int) Math.round(centery/hotspot.size());
						// Single-pixel regions are discarded; a kept region marks only its rounded
						// centroid.
						if (hotspot.size() > 1) clustered[r_i][x][y] = true;
					}
				}
			}
		} 
		return clustered;
    }
	/**
	 * Detects cells on the current frame. It takes circle centres for accumulator slots 6 down to
	 * 3, orders them largest radius first, and accepts each candidate greedily only if none of its
	 * outline points touches a pixel already claimed by an accepted cell. Only accepted cells get
	 * real ids; the rest keep -1 and are discarded.
	 */
	private ArrayList<Cell> findAllCells(){
		long time = System.nanoTime();
		ArrayList<Cell> list = new ArrayList<Cell>();
		Cell[][] map = new Cell[current.getWidth()][current.getHeight()];
		int maximum_radius = 7;
		int[][] gradient = Static.getIntArray(Static.getSobelTransformed(current));

		// The constants set the edge cut-off on the Sobel magnitude (15000), the flood-fill limit
		// (30000), and the base and per-radius vote thresholds (25 and 4).
		boolean[][][] clustered = getClusteredHotspots(maximum_radius, gradient, 15000, 30000, 25, 4);
		
		ArrayList<Cell> candidates = new ArrayList<Cell>();
		ArrayList<Integer> scores = new ArrayList<Integer>();
		for (int r_i = maximum_radius-1; r_i >= 3; r_i--){
			int hotspots = 0;
			int success = 0;
			for (int i = 0; i < clustered[r_i].length; i++){
				for (int j = 0; j < clustered[r_i][i].length; j++){
					if (clustered[r_i][i][j]){
						hotspots++;
						int addIndex = 0; //find index of the arraylist to insert into 
						//as long as there are elements at addIndex that are bigger, keep progressing, then insert
						while (addIndex < candidates.size() && scores.get(addIndex)> r_i) addIndex++; //keep sorted wrt these r values, these idx values will remain
						candidates.add(addIndex, new Cell(index,-1,i,j,r_i));
						scores.add (addIndex, r_i);
					}
				}
			}
			if (debug) System.err.println("Finished  r="+r_i+" there were "+hotspots+" hotspots and "+success+" candidates");
		}
		for (int i = 0; i < candidates.size();i++){
			Cell newSpot = candidates.get(i);
			int r = scores.get(i);
			int overlap = 0; 
			for (DoublePoint dp: newSpot.points.get(index)){
				// Point coordinates are clamped into the image before lookup, so outlines reaching
				// past an edge are tested against border pixels.
				if ( map[(int)Math.min(map.length-1,Math.max(0, dp.x))][(int)Math.min(Math.max(0, dp.y),map[0].length-1)]!=null
					 ){
					overlap++;
				}
			}
			
			if (overlap == 0){
				// An accepted cell claims the full (2r+1) by (2r+1) square around its centre, not
				// just its outline; for r=5 that is 121 map entries, clamped at the edges like the
				// lookups.
				for (int x = -r; x <= r; x++){
					for (int y = -r; y <= r; y++){
						map[(int)Math.min(map.length-1,Math.max(0, newSpot.getCOM(index).x+x))][(int)Math.min(Math.max(0, newSpot.getCOM(index).y+y),map[0].length-1)] = newSpot; 
					}
				}
				newSpot.id = getNextId();//give it id
				list.add(newSpot);
			}
		}
		
		
		if (debug) System.err.println("Finding all spots took "+(System.nanoTime()-time)/1000000+" miliseconds");
		return list;
	}


	/**
	 * The time part uses hyphens, not colons, so the result contains no colons and can be used
	 * inside a file name.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";
	public static String now() {
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	    return sdf.format(cal.getTime());
	}
	/**
	 * Writes one row per frame with six blocks of columns (score, area, mass, compactness, x, y),
	 * each block holding one column per cell in the iteration order of cells. Two cells give a
	 * header of "Frame#,Score 1,Score 2,Area 1,Area 2,…". Cell columns are numbered by position,
	 * not by cell id.
	 */
	private void saveToCSV(String filename) {
		if (debug) System.err.println("Saving cell properties to csv file.");
		try {
			int maximum_frame = pngs.size();
			PrintWriter pw = new PrintWriter(filename);
			String header = "Frame#";
			for (int i = 0; i < cells.size(); i++){
				header+= ",Score "+ (i+1);
			}
			for (int i = 0; i < cells.size(); i++){
				header+= ",Area "+ (i+1);
			}
			for (int i = 0; i < cells.size(); i++){
				header+= ",Mass "+ (i+1);
			}
			for (int i = 0; i < cells.size(); i++){
				header+= ",Compactness "+ (i+1);
			}
			for (int i = 0; i < cells.size(); i++){
				header+= ",X Cell "+ (i+1);
			}
			for (int i = 0; i < cells.size(); i++){
				header+= ",Y Cell "+ (i+1);
			}
			pw.println(header);
			
			for (int t = 0; t < maximum_frame; t++){
				if (debug) System.err.println(""+t+"/"+maximum_frame);
				double[][] data = new double[cells.size()][6];
				int count = 0;
				// The int argument only sets the builder's initial capacity; the row text starts
				// with the append of t below.
				StringBuilder sb = new StringBuilder(t+1);
				for (Cell c : cells){
					if (c.getStats(t) != null){
						data[count][0] = c.getStats(t).fate_score;
						data[count][1] = c.getStats(t).area;
						data[count][2] = c.getStats(t).mass;
						data[count][3] = c.getStats(t).compactness;
						data[count][4] = c.getStats(t).x;
						data[count][5] = c.getStats(t).y;
					} else {
						// After a cell's last frame its final stats are repeated in later rows;
						// frames before its first frame, or gaps inside its track, stay 0.0, and
						// any failure here also leaves zeros.
						if (c.lastFrame(maximum_frame) < t){
							int tt = c.lastFrame(t);
							try{
								data[count][0] = c.getStats(tt).fate_score;
								data[count][1] = c.getStats(tt).area;
								data[count][2] = c.getStats(tt).mass;
								data[count][3] = c.getStats(tt).compactness;
								data[count][4] = c.getStats(tt).x;
								data[count][5] = c.getStats(tt).y;
							} catch (Exception ex){}
						}
					}
					count++;
				}
				sb.append(t);
				
				for (int i = 0; i < cells.size(); i++){
					sb.append(",");
					sb.append((data[i][0]));
				}
				for (int i = 0; i < cells.size(); i++){
					sb.append(",");
					sb.append((data[i][1]));
				}
				for (int i = 0; i < cells.size(); i++){
					sb.append(",");
					sb.append((data[i][2]));
				}
				for (int i = 0; i < cells.size(); i++){
					sb.append(",");
					sb.append((data[i][3]));
				}
				for (int i = 0; i < cells.size(); i++){
					sb.append(",");
					sb.append((data[i][4]));
				}
				for (int i = 0; i < cells.size(); i++){
					sb.append(",");
					sb.append((data[i][5]));
				}
				pw.println(sb.toString());
				// Reports progress every tenth frame, starting at frame 0.
				if (t%10 == 0) info("Saved frame "+t+" to "+filename);
			}
			if (debug) System.err.println("Saved everything "+cells.size()+" cells and "+maximum_frame+ " frames");
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The window is built entirely by the constructor, which doesn't return until a directory with
	 * PNG frames has been chosen.
	 */
	public static void main(String[] args) {
		new Tracker();
	}

	
}
