/*
 * Loads a directory of PNG frames as grayscale images, shows one frame at a time in a Display, and
 * lets the user detect, select, place, optimize, save and load tracked cells across the frames.
 * Keyboard, mouse and wheel listeners on the Display drive everything, and each key release runs
 * its action on a new thread. setCurrent is the one path that loads a frame and refreshes the
 * shared current, sobelImage, averages and index fields. Detection runs a circle-voting pass over
 * the Sobel gradient of the current frame. Optimization walks frames 1 onward, loading each one
 * and iterating cells until they stop changing.
 */
package ralreVo;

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

public class Tracker extends JFrame
{
	/**
	 * Orders frames by plain string comparison of file names, so "f10.png" sorts before "f2.png";
	 * frame numbers need zero padding for time order.
	 */
	private class FComparator implements Comparator<File>
	{

		public int compare(File arg0, File arg1)
		{
			return arg0.getName().compareTo(arg1.getName());
		}
	};

	/**
	 * Lets the anonymous listeners below reach the frame, where this would mean the listener
	 * object.
	 */
	Tracker self = this;
	BufferedImage current = null;
	BufferedImage sobelImage = null;
	/**
	 * Zero-based index of the frame shown; setCurrent keeps it within 0 to pngs.size() - 1.
	 */
	int index = 0;
	int[][] current_averages;
	/**
	 * One averages grid per frame, stored when setCurrent loads that frame.
	 */
	int[][][] img_averages;
	/**
	 * One more than the highest frame index loaded so far.
	 */
	int total_images_processed = 0;
	/**
	 * Set by Escape, then read and cleared by optimizeCellsToTracks between frames.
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
	 * False while a key worker that claimed it is running; it blocks most keys and the right
	 * double-click that creates cells.
	 */
	boolean finished_task = true;
	boolean debug = true;

	File dir;
	ArrayList<File> pngs = new ArrayList<File>();
	Display disp;
	/**
	 * Cell selected by right click or just created; left clicks act on it.
	 */
	Cell pick;
	/**
	 * Modifier state, refreshed on each key press and again by each key worker from its own event.
	 */
	boolean ctrl_down = false;
	boolean shift_down = false;

	HashSet<Cell> cells = new HashSet<Cell>();

	/**
	 * Hands out ids 0, 1, 2 and so on: returns the counter, then increments it.
	 */
	public int getNextId()
	{
		int result = id;
		id++;
		return result;
	}

	/**
	 * Drops the previous frame list, keeps only entries whose names end in png or PNG, sorts them
	 * by name and sizes img_averages to match.
	 */
	private void setDir(File d)
	{
		dir = d;
		pngs.clear();

		if (debug)
		{
			System.err.println("Found " + d.list().length + " files in dir " + d.getName());
		}

		String[] strs = d.list();
		File[] files = d.listFiles();

		for (int i = 0; i < files.length; i++)
		{
			if (strs[i].endsWith("png") || strs[i].endsWith("PNG"))
			{
				pngs.add(files[i]);
			}
		}
		Collections.sort(pngs, new FComparator());

		// Placeholder 1x1 grids stand in until setCurrent stores a frame's real averages.
		img_averages = new int[pngs.size()][1][1];
	}

	private void setCurrent(int new_index)
	{
		// make sure given index cycles back and forth,
		// in case we run out of pictures
		new_index = new_index % pngs.size();
		// Java's % keeps the sign of the dividend: with 100 frames, -5 stays -5 and becomes 95
		// here, while 103 becomes 3. An empty pngs list would make % throw ArithmeticException,
		// and initialize calls this only after checking pngs is non-empty.
		if (new_index < 0)
		{
			new_index = pngs.size() + new_index;
		}

		current = null;

		if (applyMinMax)
		{
			// Min-max adjustment, when on, is applied before the Sobel image and averages are
			// derived, so both reflect it.
			current = Static.adjustMinMax(getImage(new_index));
		} else
		{
			current = getImage(new_index);
		}
		sobelImage = Static.getSobelTransformed(current);

		current_averages = Static.averageGrids(current);

		img_averages[new_index] = current_averages;

		total_images_processed = Math.max(total_images_processed, new_index + 1);

		// index changes only after the frame and its derived images are ready.
		index = new_index;

		this.setTitle("TrackerMax by Doe J., Example Research Group (C) 2013. Current Frame = "
				+ index + "/" + pngs.size());
	}

	public Tracker()
	{
		initialize();
	}

	/**
	 * Reads the file and converts it to grayscale on every call, with no caching. Returns null if
	 * no directory is set or the read fails. The index is wrapped by the list size but not made
	 * non-negative.
	 */
	private BufferedImage getImage(int index)
	{
		if (dir != null)
		{
			try
			{
				return Static.getGrayscale(ImageIO.read(pngs.get(index % pngs.size())));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Asks for a target directory, then for every frame loads it as current, draws the cell
	 * overlay onto an ARGB copy and writes that copy as PNG. Cancelling the dialog returns before
	 * any frame changes; otherwise the view ends on the last frame.
	 */
	private void saveImages()
	{
		File dir = Dialogs.getSaveDir("Save images to dir");
		if (dir == null)
		{
			return;
		}

		for (int i = 0; i < pngs.size(); i++)
		{
			setCurrent(i);
			BufferedImage img = getImage(i);
			BufferedImage ioimg = new BufferedImage(img.getWidth(), img.getHeight(),
					BufferedImage.TYPE_INT_ARGB);

			Static.paintOnGraphics((Graphics2D) ioimg.getGraphics(),
					img, false, true,
					true, true, false, null, 1,
					0, 0, cells, index, pick);
			try
			{
				// %4d pads with spaces, so frame 7 ends in "_processed_   7.png".
				ImageIO.write(ioimg, "PNG", new File(dir.getAbsolutePath() +
						File.separator + pngs.get(i).getName() + "_processed_" + String.format("%4d.png", i)));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		info("Saved all images!");
	}

	/**
	 * Paints at once through paintImmediately rather than queuing a repaint.
	 */
	private void info(String string)
	{
		disp.addMessage(string);
		paint();
	}

	/**
	 * Blocks in the directory dialog until frames load, so current is set before the Display is
	 * sized to it below. It then wires the key, mouse and wheel listeners and shows the window.
	 */
	private void initialize()
	{
		final JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText("Load");
		fc.setCurrentDirectory(new File("."));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);

		boolean loading = true;
		// Cancelling or closing the dialog reopens it; the loop ends only once a directory with
		// PNG frames is loaded.
		while (loading)
		{
			int val = fc.showOpenDialog(this);

			if (val == JFileChooser.APPROVE_OPTION)
			{
				if (fc.getSelectedFile().isDirectory())
				{
					setDir(fc.getSelectedFile());
					if (pngs.isEmpty())
					{
						continue;
					}
					setCurrent(0);
					loading = false;
				}
			}
		}

		if (disp == null)
		{
			disp = new Display(this);
		}
		disp.addMessage("Welcome to TrackerMax 2013! Get ready to track some cells!");

		disp.addKeyListener(new KeyListener() {

			// Tracks modifiers so the mouse handler can see Ctrl and Shift while they are held.
			public void keyPressed(KeyEvent arg0)
			{
				ctrl_down = arg0.isControlDown();
				shift_down = arg0.isShiftDown();
			}

			public void keyReleased(final KeyEvent event)
			{
				// Escape, I, T and G always start a worker; any other key runs only when
				// finished_task is true, so it is ignored while an earlier task is still running.
				// Only a worker that found finished_task true sets it back when it ends.
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE
						|| event.getKeyCode() == KeyEvent.VK_I
						|| event.getKeyCode() == KeyEvent.VK_T
						|| event.getKeyCode() == KeyEvent.VK_G
						|| finished_task)
				{
					// Records whether this worker took finished_task, so an Escape, I, T or G
					// worker started during a long task does not clear the flag when it ends.
					final boolean owner = finished_task;
					finished_task = false;
					// Each key runs on its own thread, so long tasks such as F, R, F5 or F6 leave
					// the event thread free; info() still repaints during them.
					Thread t = new Thread() {
						public void run()
						{
							ctrl_down = event.isControlDown();
							shift_down = event.isShiftDown();

							// D, E and Page Up step 1, 5 and 25 frames forward. setCurrent wraps,
							// so with 100 frames, E at frame 98 lands on 3.
							if (event.getKeyCode() == KeyEvent.VK_D)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index + 1);
								if (pick != null)
								{
								}
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode() == KeyEvent.VK_E)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index + 5);
								if (pick != null)
								{
								}
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							if (event.getKeyCode() == KeyEvent.VK_PAGE_UP)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index + 25);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							// A, Q and Page Down step back; -1 from frame 0 wraps to the last
							// frame.
							if (event.getKeyCode() == KeyEvent.VK_A)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index - 1);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode() == KeyEvent.VK_Q)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index - 5);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(index - 25);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							// Only flips the flag and repaints; no frame is reloaded.
							if (event.getKeyCode() == KeyEvent.VK_F3)
							{
								setCursor(Cursor.WAIT_CURSOR);
								sobel = !sobel;
								System.err.println("Sobel is now " + sobel);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							// These display toggles are among the keys allowed while another task
							// runs.
							if (event.getKeyCode() == KeyEvent.VK_I)
							{
								disp.toggleImage();
								paint();
							}

							if (event.getKeyCode() == KeyEvent.VK_T)
							{
								disp.showAllTraces = !disp.showAllTraces;
								paint();
							}

							if (event.getKeyCode() == KeyEvent.VK_G)
							{
								disp.showTags = !disp.showTags;
								paint();
							}

							if (event.getKeyCode() == KeyEvent.VK_O)
							{
								disp.goodOnly = !disp.goodOnly;
								paint();
							}

							if (event.getKeyCode() == KeyEvent.VK_SPACE)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(0);
								info("Back to frame 0");
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							if (event.getKeyCode() == KeyEvent.VK_END)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCurrent(pngs.size() - 1);
								info("To the end");
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							// escape stuff
							if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
							{
								escape_flag = true;
								info("Escape flag is set!");
							}
							// f9

							if (event.getKeyCode() == KeyEvent.VK_F9)
							{
								saveImages();
							}

							// f1
							if (event.getKeyCode() == KeyEvent.VK_F1)
							{
								setCursor(Cursor.WAIT_CURSOR);

								// If the dialog returns null, loadEverything keeps the current
								// cells and shows no message.
								loadEverything(
										Dialogs.getOpenFile(
												"dat",
												"load all cells from file"));
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							if (event.getKeyCode() == KeyEvent.VK_W)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCursor(Cursor.DEFAULT_CURSOR);
							}
							// Replaces every tracked cell, on all frames, with the spots detected
							// on the current frame only.
							if (event.getKeyCode() == KeyEvent.VK_F)
							{
								setCursor(Cursor.WAIT_CURSOR);
								cells.clear();
								cells.addAll(findAllCells());
								paint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							if (event.getKeyCode() == KeyEvent.VK_F2)
							{
								setCursor(Cursor.WAIT_CURSOR);
								// Reloads the same frame so the min-max toggle takes effect
								// immediately.
								applyMinMax = !applyMinMax;
								info("Gamma correction is " + applyMinMax);
								setCurrent(index);
								disp.repaint();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							if (event.getKeyCode() == KeyEvent.VK_F4)
							{
								// Only flips the flag and reports it.
								color_by_score = !color_by_score;
								info("Set color by score to: " + color_by_score);
							}

							if (event.getKeyCode() == KeyEvent.VK_F5)
							{
								setCursor(Cursor.WAIT_CURSOR);

								// Only cells living more than 20 frames are written; see
								// saveEverything.
								File dat = Dialogs.getSaveFile("dat", "Save all cells to file");
								if (dat != null)
								{
									saveEverything(dat);
								}
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							if (event.getKeyCode() == KeyEvent.VK_F6)
							{
								setCursor(Cursor.WAIT_CURSOR);
								File csv = Dialogs.getSaveFile("csv", "Save all cell stats to file");
								if (csv != null)
								{
									saveToCSV(csv.getAbsolutePath());
								}
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							if (event.getKeyCode() == KeyEvent.VK_F7)
							{
								setCursor(Cursor.WAIT_CURSOR);
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							if (event.getKeyCode() == KeyEvent.VK_R)
							{
								setCursor(Cursor.WAIT_CURSOR);
								optimizeCellsToTracks();
								setCursor(Cursor.DEFAULT_CURSOR);
							}

							if (owner)
							{
								finished_task = true;
							}
						}
					};
					t.start();
				}
			}

			public void keyTyped(KeyEvent event)
			{

			}
		});

		disp.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent arg0)
			{

			}

			public void mouseEntered(MouseEvent arg0)
			{

			}

			public void mouseExited(MouseEvent arg0)
			{

			}

			public void mousePressed(MouseEvent event)
			{
				// Mouse coordinates become image coordinates by dividing by zoom and rounding: at
				// zoom 1.5, a click at x 300 maps to 200.
				int clickx = (int) Math.round((event.getX() / disp.zoom));
				int clicky = (int) Math.round(event.getY() / disp.zoom);

				if (event.getButton() == MouseEvent.BUTTON1)
				{
					if (pick != null)
					{
						if (!ctrl_down && !shift_down)
						{
							// A plain left click adds a waypoint for the picked cell at the
							// current frame.
							pick.addWaypoint(index, clickx, clicky);
							paint();
						} else
						// ctrl_down means move the whole selected
						// amoeba to new target
						if (ctrl_down)
						{
							// Looks for another cell under the click; if one is found, nothing
							// moves.
							Cell host = null;
							for (Cell c : cells)
							{
								if (c.inside(clickx, clicky, index) && !c.equals(pick))
								{
									host = c;
									break;
								}
							}
							// check if we are clicking on an amoeba. If not, then
							// shift our entire amoeba
							if (host == null)
							{
								// Moves every point of the picked cell in this frame by the vector
								// from its center of mass to the click, with each component
								// truncated to int, so the outline keeps its shape.
								DoublePoint com = pick.getCOM(index);
								if (com != null)
								{
									DoublePoint newpos = new DoublePoint(clickx, clicky);
									DoublePoint vector = newpos.minus(com);
									for (DoublePoint sp : pick.points.get(index))
									{
										sp.x += (int) vector.x;
										sp.y += (int) vector.y;
									}
								}
							}
						}
						disp.updateUI();
					}
				} else if (event.getButton() == MouseEvent.BUTTON3)
				{
					// right click picks the amoeba under the cursor
					if (event.getClickCount() == 1)
					{
						// Selection is cleared first, so a right click on empty space deselects.
						// Where cells overlap, the first one met in HashSet iteration order is
						// picked.
						pick = null;

						for (Cell c : cells)
						{
							if (c.inside(clickx, clicky, index))
							{
								pick = c;
								break;
							}
						}
						if (pick != null)
						{
							info("Amoeba: " + pick.id + " X:" + pick.getCOM(index).x + " Y:" + pick.getCOM(index).y + " A:"
									+ pick.getArea(index));
							setTitle("Placing cell " + pick.id + " x: " + pick.getCOM(index).x + " y: " + pick.getCOM(index).y + " area: "
									+ pick.getArea(index));
							disp.updateUI();
						}
						return;
					} else if (event.getClickCount() == 2 && finished_task)
					{
						// right double click is adding amoeba
						if (debug)
						{
							System.err.println("Adding new cell");
						}

						// A double right click reaches this point after its first press has
						// already run the pick code above. The new cell starts at the click with
						// size 3 and a fresh id, and is finalized against the current frame at
						// once.
						Cell newcell = new Cell(index, getNextId(), (short) clickx, (short) clicky, 3);
						cells.add(newcell);

						pick = newcell;
						pick.finalize(current, index, 1);

						setTitle("Created new cell for tracking: " + pick.id);
						disp.updateUI();
					}
				}
			}

			public void mouseReleased(MouseEvent arg0)
			{

			}
		});

		disp.addMouseWheelListener(new MouseWheelListener() {

			public void mouseWheelMoved(MouseWheelEvent e)
			{
				try
				{
					// Positive rotation zooms in by 1.5 and negative rotation zooms out. The clamp
					// keeps zoom within 0.05 to 20, so steps from 1 go 1.5, 2.25, 3.375.
					if (e.getWheelRotation() > 0)
					{
						disp.zoom *= 1.5;
					} else
					{
						disp.zoom /= 1.5;
					}
					disp.zoom = Math.max(0.05, Math.min(20, disp.zoom));

					// Resizes the Display to the zoomed frame and repacks the window at its
					// current size.
					disp.setPreferredSize(new Dimension((int) (current.getWidth() * disp.zoom),
							(int) (current.getHeight() * disp.zoom)));

					self.setPreferredSize(new Dimension(
							self.getWidth(),
							self.getHeight()));
					self.pack();
					paint();
				} catch (Exception ex)
				{
				}
			}
		});

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// Relies on setCurrent(0) in the loop above having set current.
		disp.setPreferredSize(new Dimension(current.getWidth(), current.getHeight()));

		cp.add(disp, BorderLayout.CENTER);
		cp.invalidate();
		pack();
		disp.requestFocus();

		setSize(800, 600);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(true);
		setTitle("TrackerMax by Jane Doe 2013. Example Research Group");
		setVisible(true);
	}

	/**
	 * Collects cells present at time whose center of mass lies within distance of the given
	 * cell's. Squared values are compared, so distance 10 accepts a squared distance up to 100.
	 * The cell itself is included when it exists at that time, at distance 0.
	 */
	private HashSet<Cell> getNearby(Cell cell, int distance, int time)
	{
		HashSet<Cell> nearby = new HashSet<Cell>();
		for (Cell c : cells)
		{
			if (c.exists(time))
			{
				if (c.getCOM(time).squaredDistance(cell.getCOM(time)) <= distance * distance)
				{
					nearby.add(c);
				}
			}
		}
		return nearby;
	}

	private void paint()
	{
		disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
	}

	/**
	 * For frames 1 onward, loads the frame and takes its Sobel gradient as the field. It then
	 * refines each cell that has a waypoint in that frame and a lastFrame(t - 1) of 0 or more.
	 * Every such cell is prepared, iterated in rounds against its neighbours until a whole round
	 * returns no 1, and then finalized on the frame.
	 */
	private void optimizeCellsToTracks()
	{
		HashMap<Cell, HashSet<Cell>> nearbys = new HashMap<Cell, HashSet<Cell>>();

		// Frame 0 is never optimized. Each frame is loaded in turn, so the view ends on the last
		// frame reached.
		for (int t = 1; t < pngs.size(); t++)
		{
			// Esc is read once a frame and cleared, so it stops the run after the current frame.
			if (escape_flag)
			{
				escape_flag = false;
				break;
			}
			setCurrent(t);

			// setCurrent(t) has just refreshed sobelImage, so the field matches frame t.
			int[][] field = Static.getIntArray(sobelImage);

			nearbys.clear();
			HashSet<Cell> currentCells = new HashSet<Cell>();
			for (Cell c : cells)
			{
				if (c.getWaypointPosition(t) != null)
				{
					currentCells.add(c);
				}
			}
			// Iterator.remove drops cells from currentCells while it is being walked;
			// prepareOptimization has already run on the dropped ones.
			Iterator<Cell> it = currentCells.iterator();
			while (it.hasNext())
			{
				Cell c = it.next();
				c.prepareOptimization(t);

				if (c.lastFrame(t - 1) >= 0)
				{
					// Neighbours within 10 pixels are computed once per frame, before the rounds,
					// and reused in every round.
					nearbys.put(c, getNearby(c, 10, t));
				} else
				{
					it.remove();
				}
			}

			boolean changing = true;

			// Stops only after a full pass over currentCells in which no cell returns 1.
			while (changing)
			{
				changing = false;
				for (Cell c : currentCells)
				{

					int result = c.iterate(field, nearbys.get(c),
							t, c.getWaypointPosition(t));

					if (result == 1)
					{
						changing = true;
					}
				}
			}

			for (Cell c : currentCells)
			{
				c.finalize(current, t, 1);
			}

			info("Finished optimizing for frame = " + t);
		}
	}// End of optimizeCellsToTracks

	/**
	 * Writes each cell whose lifeSpan up to the last frame exceeds 20 through saveSelf, and
	 * PrintWriter replaces any existing file. A file that cannot be opened prints a stack trace
	 * and nothing is written.
	 */
	private void saveEverything(File saveFile)
	{
		try
		{
			PrintWriter pw = new PrintWriter(saveFile);

			for (Cell c : cells)
			{
				if (c.lifeSpan(pngs.size() - 1) > 20)
				{
					c.saveSelf(pw);
				}
			}
			pw.close();
			if (debug)
			{
				System.err.println("Saved everything");
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	private void loadEverything(File openFile)
	{
		Scanner s = null;
		HashSet<Cell> previous = new HashSet<Cell>(cells);
		try
		{
			// cells is cleared only after the file opens. Any exception puts the earlier cells
			// back and, unless the dialog was cancelled, tells the user.
			s = new Scanner(openFile);
			cells.clear();

			// Each Cell(Scanner) call reads one cell; reading continues while the scanner still
			// has lines.
			while (s.hasNextLine())
			{
				Cell c = new Cell(s);
				cells.add(c);
				// Moves the id counter past the loaded ids, so new cells do not reuse one.
				id = Math.max(id, c.id + 1);

				// Reports progress every 10 cells.
				if (cells.size() % 10 == 0)
				{
					info("Loaded " + cells.size() + " cells.");
				}
			}
			disp.updateUI();
		}
		catch (Exception e)
		{
			cells.clear();
			cells.addAll(previous);
			if (openFile != null)
			{
				info("Could not load cells: " + e);
			}
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
		}
	}

	/**
	 * Circle voting over edge pixels: each pixel whose gradient exceeds edge_threshold votes for
	 * every centre at each radius from 1 to maximum_radius. Vote peaks above a radius-dependent
	 * threshold are flood-filled into clusters. Each cluster is cleared from the accumulator and
	 * its mean position is marked in the returned grid. Arrays are indexed [slot][x][y] and sized
	 * from current, so gradient must have the frame's size.
	 */
	private boolean[][][] getClusteredHotspots(int maximum_radius, int[][] gradient, int edge_threshold,
			int accumulator_threshold, double min_vote, double vote_per_r)
	{
		// here we are holding our voting results
		int[][][] accumulator = new int[maximum_radius + 1][current.getWidth()][current.getHeight()];

		// first get all edge pixels above edge_threshold
		LinkedList<ShortPoint> edgePixels = new LinkedList<ShortPoint>();
		for (int i = 0; i < gradient.length; i++)
		{
			for (int j = 0; j < gradient[i].length; j++)
			{
				if (gradient[i][j] > edge_threshold)
				{
					edgePixels.add(new ShortPoint(i, j));
				}
			}
		}

		ArrayList<LinkedList<ShortPoint>> circlePoints = new ArrayList<LinkedList<ShortPoint>>();
		// preload points for each radius
		for (int rr = 0; rr < maximum_radius; rr++)
		{
			circlePoints.add(new LinkedList<ShortPoint>());
		}
		// circlePoints.get(r - 1) holds every offset whose rounded distance from the origin is r:
		// (3, 4) goes to radius 5, and (1, 1), at 1.41, to radius 1.
		for (int i = -maximum_radius; i <= maximum_radius; i++)
		{
			for (int j = -maximum_radius; j <= maximum_radius; j++)
			{
				int r = (int) Math.round(Math.sqrt(i * i + j * j));
				if (r <= maximum_radius && r > 0)
				{
					circlePoints.get(r - 1).add(new ShortPoint(i, j));
				}
			}
		}

		for (int r = 1; r <= maximum_radius; r++)
		{
			LinkedList<ShortPoint> points = circlePoints.get(r - 1);

			// iterate over all pixels above treshold
			for (ShortPoint point : edgePixels)
			{
				for (ShortPoint sp : points)
				{
					try
					{
						// Each offset gives the centre 3 votes and each of its four neighbours 1
						// vote. A vote that falls outside the image throws
						// ArrayIndexOutOfBoundsException and is dropped by the empty catch.
						accumulator[r - 1][point.x + sp.x][point.y + sp.y] += 3;
					}
					catch (Exception e)
					{
					}
					try
					{
						accumulator[r - 1][point.x + sp.x + 1][point.y + sp.y]++;
					}
					catch (Exception e)
					{
					}
					try
					{
						accumulator[r - 1][point.x + sp.x - 1][point.y + sp.y]++;
					}
					catch (Exception e)
					{
					}
					try
					{
						accumulator[r - 1][point.x + sp.x][point.y + sp.y + 1]++;
					}
					catch (Exception e)
					{
					}
					try
					{
						accumulator[r - 1][point.x + sp.x][point.y + sp.y - 1]++;
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		// will hold the locations of hotspots
		boolean[][][] clustered = new boolean[maximum_radius + 1][current.getWidth()][current.getHeight()];

		// must first sort through all r values above threshold
		for (int r = maximum_radius - 1; r >= 1; r--)
		{
			// The threshold grows with r: with min_vote 25 and vote_per_r 4, r = 5 gives 25 + 4
			// times pi times 5, about 87.8, truncated to 87.
			int threshold = (int) (min_vote + vote_per_r * Math.PI * r);

			// iterate through possible spots
			for (int i = 0; i < accumulator[r].length; i++)
			{
				for (int j = 0; j < accumulator[r][i].length; j++)
				{
					if (accumulator[r][i][j] > threshold)
					{
						// try to cluster this spot
						LinkedList<ShortPoint> hotspot =
								Static.floodFillThreshold(accumulator[r], gradient, i, j,
										threshold,
										accumulator_threshold);

						// now average them together
						double centerx = 0;
						double centery = 0;
						// then zero out accumulator
						for (ShortPoint sp : hotspot)
						{
							centerx += sp.x;
							centery += sp.y;

							// remove all found radii so that they are
							// not reconsidered
							accumulator[r][sp.x][sp.y] = 0;
						}

						// Mean of the flood-filled points, rounded; a cluster of a single point is
						// not marked.
						int x = (int) Math.round((centerx / hotspot.size()));
						int y = (int) Math.round((centery / hotspot.size()));

						if (hotspot.size() > 1)
						{
							clustered[r][x][y] = true;
						}
					}
				}
			}
		}

		return clustered;
	}

	/**
	 * Algorithm for identifying all spots on current frame which might be cells and their
	 * basic properties such as center of mass and apparent radius.
	 */
	private ArrayList<Cell> findAllCells()
	{
		long time = System.nanoTime();
		ArrayList<Cell> list = new ArrayList<Cell>();

		// will hold all spots during identification
		Cell[][] map = new Cell[current.getWidth()][current.getHeight()];

		// prep circles of appropriate radius
		int maximum_radius = 7;

		// Computed fresh from current, whatever the sobel display flag says.
		int[][] gradient = Static.getIntArray(
				Static.getSobelTransformed(
						current));

		// will hold the locations of hotspots
		boolean[][][] clustered = getClusteredHotspots(maximum_radius, gradient, 15000, 30000, 25, 4);

		// some checks
		ArrayList<Cell> candidates = new ArrayList<Cell>();
		ArrayList<Integer> scores = new ArrayList<Integer>();

		// Only hotspot slots 6 down to 3 become candidates, and the slot number is used as the
		// radius r.
		for (int r = maximum_radius - 1; r >= 3; r--)
		{
			int hotspots = 0;
			int success = 0;

			for (int i = 0; i < clustered[r].length; i++)
			{
				for (int j = 0; j < clustered[r][i].length; j++)
				{
					if (clustered[r][i][j])
					{
						hotspots++;

						int addIndex = 0;
						// keep candidates sorted by descending radius
						while (addIndex < candidates.size() && scores.get(addIndex) > r)
						{
							addIndex++;
						}

						// Candidates carry id -1 until accepted.
						candidates.add(addIndex, new Cell(index, -1, i, j, r));
						scores.add(addIndex, r);
					}
				} // END IF FOR J
			} // END IF FOR I

			if (debug)
			{
				System.err.println("Finished  r=" + r + " there were " + hotspots + " hotspots and " + success + " candidates");
			}
		}// end of FOR r

		for (int i = 0; i < candidates.size(); i++)
		{
			Cell newSpot = candidates.get(i);
			int r = scores.get(i);

			// to prevent conflicts, if new spot
			// overlaps with something already existing, neglect

			// now let's try to add them
			int overlap = 0;

			// A candidate is rejected if any of its points for this frame hits a map pixel that is
			// already claimed; coordinates are clamped to the image edges.
			for (DoublePoint dp : newSpot.points.get(index))
			{
				if (map
						[(int) Math.min(map.length - 1, Math.max(0, dp.x))]
						[(int) Math.min(Math.max(0, dp.y), map[0].length - 1)] != null)
				{
					overlap++;
				}
			}

			if (overlap == 0)
			{
				// add everything just found to the
				// 'map'
				for (int x = -r; x <= r; x++)
				{
					for (int y = -r; y <= r; y++)
					{
						map[(int) Math.min(map.length - 1, Math.max(0, newSpot.getCOM(index).x + x))]
								[(int) Math.min(Math.max(0, newSpot.getCOM(index).y + y),
										map[0].length - 1)] = newSpot;
					}
				}

				// Ids are drawn only for accepted spots, so rejected candidates consume none.
				newSpot.id = getNextId();
				list.add(newSpot);
			}// end if overlap=0
		} // end for FOR i=0; i<candidates.size();i++

		if (debug)
		{
			System.err.println("Finding all spots took " + (System.nanoTime() - time) / 1000000 + " miliseconds");
		}
		return list;
	}

	/**
	 * Current local time in DATE_FORMAT_NOW, which separates the time fields with hyphens instead
	 * of colons.
	 */
	public static String now()
	{
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(Tracker.DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";

	/**
	 * Writes one row per frame with six blocks of columns: score, area, mass, compactness, x and
	 * y, each block holding one column per cell. Cells fill the columns in HashSet iteration
	 * order, and headers number them 1 to n rather than by id, so two cells give 13 columns.
	 */
	private void saveToCSV(String filename)
	{
		if (debug)
		{
			System.err.println("Saving cell properties to csv file.");
		}

		try
		{
			int maximum_frame = pngs.size();

			PrintWriter pw = new PrintWriter(filename);

			String header = "Frame#";

			for (int i = 0; i < cells.size(); i++)
			{
				header += ",Score " + (i + 1);
			}
			for (int i = 0; i < cells.size(); i++)
			{
				header += ",Area " + (i + 1);
			}
			for (int i = 0; i < cells.size(); i++)
			{
				header += ",Mass " + (i + 1);
			}
			for (int i = 0; i < cells.size(); i++)
			{
				header += ",Compactness " + (i + 1);
			}
			for (int i = 0; i < cells.size(); i++)
			{
				header += ",X Cell " + (i + 1);
			}
			for (int i = 0; i < cells.size(); i++)
			{
				header += ",Y Cell " + (i + 1);
			}

			pw.println(header);

			for (int t = 0; t < maximum_frame; t++)
			{
				if (debug)
				{
					System.err.println(t + "/" + maximum_frame);
				}

				// 0=score
				// 1=area
				// 2=mass
				// 3=compactness

				// 4=x
				// 5=y
				double[][] data = new double[cells.size()][6];

				int count = 0;
				// The int argument only sets the capacity; the frame number is appended below.
				StringBuilder sb = new StringBuilder(t + 1);

				for (Cell c : cells)
				{

					if (c.getStats(t) != null)
					{
						data[count][0] = c.getStats(t).fate_score;
						data[count][1] = c.getStats(t).area;
						data[count][2] = c.getStats(t).mass;
						data[count][3] = c.getStats(t).compactness;

						data[count][4] = c.getStats(t).x;
						data[count][5] = c.getStats(t).y;
					} else
					{
						// this needs to be done in case future contains info
						// that is needed
						// otherwise cell's last frame stats will not show up in
						// data
						if (c.lastFrame(maximum_frame) < t)
						{
							int tt = c.lastFrame(t);

							try
							{
								data[count][0] = c.getStats(tt).fate_score;
								data[count][1] = c.getStats(tt).area;
								data[count][2] = c.getStats(tt).mass;
								data[count][3] = c.getStats(tt).compactness;

								data[count][4] = c.getStats(tt).x;
								data[count][5] = c.getStats(tt).y;
							}
							catch (Exception e)
							{
							}
						}
					}
					// count advances for every cell, so each cell keeps the same column in every
					// row as long as iteration order stays the same.
					count++;
				}

				sb.append(t);

				for (int i = 0; i < cells.size(); i++)
				{
					sb.append(",");
					sb.append(data[i][0]);// fate
				}
				for (int i = 0; i < cells.size(); i++)
				{
					sb.append(",");
					sb.append(data[i][1]);// area
				}
				for (int i = 0; i < cells.size(); i++)
				{
					sb.append(",");
					sb.append(data[i][2]);// mass
				}
				for (int i = 0; i < cells.size(); i++)
				{
					sb.append(",");
					sb.append(data[i][3]);// compactness
				}

				for (int i = 0; i < cells.size(); i++)
				{
					sb.append(",");
					sb.append(data[i][4]);// x
				}
				for (int i = 0; i < cells.size(); i++)
				{
					sb.append(",");
					sb.append(data[i][5]);// y
				}

				pw.println(sb.toString());

				// Reports progress every 10 frames.
				if (t % 10 == 0)
				{
					info("Saved frame " + t + " to " + filename);
				}
			}

			if (debug)
			{
				System.err.println("Saved everything " + cells.size() + " cells and " + maximum_frame + " frames");
			}
			pw.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public static void main(String args[])
	{
		// The constructor blocks in the directory dialog and then shows the window.
		new Tracker();
	}
}
