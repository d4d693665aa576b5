package testkit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

/**
 * Drives a tracker from a test as a user would: writes frames, answers its dialogs, sends its keys
 * and clicks. Every package's tests share it.
 */
public final class Gui {

	/** Centre x, centre y and radius of the three disks at frame 0; each moves +0.5 x, +0.3 y a frame. */
	public static final double[][] DISKS = {{40, 40, 6}, {100, 50, 7}, {70, 90, 5}};

	private static final long WAIT_MS = 120000;

	private Gui() {
	}

	/** Centre of disk k at frame t, rounded to a pixel: {x, y}. */
	public static int[] centre(int k, int t) {
		return new int[]{(int) Math.round(DISKS[k][0] + 0.5 * t), (int) Math.round(DISKS[k][1] + 0.3 * t)};
	}

	/** Writes n 16-bit gray PNGs frame000.png ... of the three disks on a dark, lightly textured ground. */
	public static File frames(File dir, int n, int w, int h) throws Exception {
		dir.mkdirs();
		for (int t = 0; t < n; t++) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
			WritableRaster r = img.getRaster();
			for (int x = 0; x < w; x++)
				for (int y = 0; y < h; y++) {
					int v = 4000 + (int) (500 * Math.sin(x * 0.7 + y * 1.3 + t));
					for (double[] c : DISKS) {
						double d = Math.hypot(x - (c[0] + 0.5 * t), y - (c[1] + 0.3 * t));
						if (d <= c[2])
							v = 40000 - (int) (d * 800);
					}
					r.setSample(x, y, 0, v);
				}
			ImageIO.write(img, "png", new File(dir, String.format("frame%03d.png", t)));
		}
		return dir;
	}

	/**
	 * Runs a constructor that blocks in a folder chooser, answers its choosers in turn with the
	 * given folders (null cancels one), and returns what it built.
	 */
	public static <T> T start(Callable<T> constructor, File... folders) throws Exception {
		AtomicReference<T> made = new AtomicReference<T>();
		AtomicReference<Exception> failed = new AtomicReference<Exception>();
		Thread t = new Thread(() -> {
			try {
				made.set(constructor.call());
			} catch (Exception e) {
				failed.set(e);
			}
		});
		t.start();
		for (File folder : folders)
			if (folder == null)
				cancel();
			else
				choose(folder);
		t.join(WAIT_MS);
		if (failed.get() != null)
			throw failed.get();
		if (made.get() == null)
			throw new AssertionError("the program did not start");
		return made.get();
	}

	/** Waits for a showing dialog that holds a component of the given type, and returns that component. */
	public static <C extends Component> C dialogWith(Class<C> type) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					C c = find(w, type);
					if (c != null && modalLoopsEntered())
						return c;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName() + " showed up");
	}

	/**
	 * True when no thread is between showing a dialog and entering its event loop: a modal dialog
	 * closed in that gap leaves the thread that showed it blocked for good.
	 */
	private static boolean modalLoopsEntered() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter"))
					break;
				if (e.getClassName().equals("java.awt.Dialog") && e.getMethodName().equals("show"))
					return false;
			}
		return true;
	}

	/** Finds the first component of the given type inside a container, or null. */
	public static <C extends Component> C find(Component c, Class<C> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				C found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Finds the button with this text inside a window or panel, or null. */
	public static JButton button(Component root, String text) {
		if (root instanceof JButton && text.equals(((JButton) root).getText()))
			return (JButton) root;
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents()) {
				JButton found = button(child, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Answers the next file chooser with this file or folder. */
	public static void choose(File file) throws Exception {
		JFileChooser fc = dialogWith(JFileChooser.class);
		Window w = SwingUtilities.getWindowAncestor(fc);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		waitGone(w);
	}

	/** Cancels the next file chooser. */
	public static void cancel() throws Exception {
		JFileChooser fc = dialogWith(JFileChooser.class);
		Window w = SwingUtilities.getWindowAncestor(fc);
		SwingUtilities.invokeAndWait(fc::cancelSelection);
		waitGone(w);
	}

	/**
	 * Answers the next option pane: a spinner in it takes spinnerValue (when not null), an input
	 * pane takes input (when not null), and then the pane closes with the given option value.
	 */
	public static void answer(Object spinnerValue, Object input, Object option) throws Exception {
		JOptionPane pane = dialogWith(JOptionPane.class);
		Window w = SwingUtilities.getWindowAncestor(pane);
		SwingUtilities.invokeAndWait(() -> {
			JSpinner spinner = find(pane, JSpinner.class);
			if (spinner != null && spinnerValue != null)
				spinner.setValue(spinnerValue);
			if (input != null)
				pane.setInputValue(input);
			pane.setValue(option);
		});
		waitGone(w);
	}

	private static void waitGone(Window w) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (w.isShowing() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	/**
	 * Sends only a key press (it sets the modifier state the programs keep) and waits for any job
	 * the press itself starts.
	 */
	public static void keyDown(Component c, int code, int mods) throws Exception {
		finish(started(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED))));
	}

	/**
	 * Presses and releases a key and returns the threads its handlers started, without waiting for
	 * them: for a job that opens a dialog, answer it, then {@link #finish}.
	 */
	public static List<Thread> press(Component c, int code, int mods) throws Exception {
		keyDown(c, code, mods);
		return started(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** Presses and releases a key and waits until the job it started has ended. */
	public static void key(Component c, int code, int mods) throws Exception {
		finish(press(c, code, mods));
	}

	/** Presses and releases a key with no modifier and waits for its job. */
	public static void key(Component c, int code) throws Exception {
		key(c, code, 0);
	}

	/**
	 * Presses a key whose job opens a file chooser, answers it with file (null cancels it) and
	 * waits for the job.
	 */
	public static void keyWithFile(Component c, int code, int mods, File file) throws Exception {
		List<Thread> jobs = press(c, code, mods);
		if (file == null)
			cancel();
		else
			choose(file);
		finish(jobs);
	}

	/** The component painted on the event thread into an image of its size; a throw fails the caller. */
	public static BufferedImage shot(Component c) throws Exception {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics g = img.getGraphics();
			c.paint(g);
			g.dispose();
		});
		return img;
	}

	/** {r, g, b} of a pixel. */
	public static int[] rgb(BufferedImage img, int x, int y) {
		int v = img.getRGB(x, y);
		return new int[]{(v >> 16) & 255, (v >> 8) & 255, v & 255};
	}

	/** Waits until the given job threads have ended. */
	public static void finish(List<Thread> jobs) throws Exception {
		for (Thread t : jobs) {
			t.join(WAIT_MS);
			if (t.isAlive())
				throw new AssertionError("a job did not end in time");
		}
	}

	/**
	 * Clicks button at (x, y), clicks times in a row (2 for a double click). With modifiers, the
	 * matching modifier key is held down first and let go afterwards, as a user does.
	 */
	public static void click(Component c, int x, int y, int button, int clicks, int mods) throws Exception {
		int modKey = (mods & InputEvent.CTRL_DOWN_MASK) != 0 ? KeyEvent.VK_CONTROL : KeyEvent.VK_SHIFT;
		if (mods != 0)
			keyDown(c, modKey, mods);
		int buttonMask = InputEvent.getMaskForButton(button);
		List<Thread> jobs = started(() -> {
			for (int n = 1; n <= clicks; n++) {
				long now = System.currentTimeMillis();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mods | buttonMask, x, y, n, false, button));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, mods, x, y, n, false, button));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, mods, x, y, n, false, button));
			}
		});
		finish(jobs);
		if (mods != 0)
			key(c, modKey, 0);
	}

	/** A single click with no modifier. */
	public static void click(Component c, int x, int y, int button) throws Exception {
		click(c, x, y, button, 1, 0);
	}

	private static List<Thread> started(Runnable onEventThread) throws Exception {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		SwingUtilities.invokeAndWait(onEventThread);
		List<Thread> jobs = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && !t.isDaemon() && t.getName().startsWith("Thread-"))
				jobs.add(t);
		return jobs;
	}
}
