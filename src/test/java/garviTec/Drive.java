package garviTec;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import testkit.Gui;

/** Drives garviTec's Tracker for this package's tests. */
final class Drive {

	private Drive() {
	}

	/** Starts a Tracker and loads the frames through File > Load Images, cancelling first when asked. */
	static Tracker open(File frames, boolean cancelFirst) throws Exception {
		AtomicReference<Tracker> made = new AtomicReference<Tracker>();
		SwingUtilities.invokeAndWait(() -> made.set(new Tracker()));
		Tracker t = made.get();
		button(t, "Load Images");
		if (cancelFirst)
			cancel();
		choose(frames);
		SwingUtilities.invokeAndWait(() -> {});
		return t;
	}

	/** Clicks a File tab button later on the event thread (its dialogs are answered by the caller). */
	static void button(Tracker t, String text) {
		SwingUtilities.invokeLater(Gui.button(t, text)::doClick);
	}

	static void key(Tracker t, int code, int mods) throws Exception {
		Gui.key(t.disp, code, mods);
	}

	static void key(Tracker t, int code) throws Exception {
		key(t, code, 0);
	}

	/** Double right-click: adds a cell there (with mods SHIFT a placeholder). */
	static Cell add(Tracker t, int[] at, int mods) throws Exception {
		Gui.click(t.disp, at[0], at[1], MouseEvent.BUTTON3, 2, mods);
		return t.pick;
	}

	static void click(Tracker t, int[] at, int button, int mods) throws Exception {
		Gui.click(t.disp, at[0], at[1], button, 1, mods);
	}

	static void move(Tracker t, int x, int y) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.disp.dispatchEvent(new MouseEvent(t.disp, MouseEvent.MOUSE_MOVED,
				System.currentTimeMillis(), 0, x, y, 0, false)));
	}

	/** Selects row i of a cell list and releases the mouse there, clicks times with button. */
	static void list(JList<Cell> list, int i, int clicks, int button) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			list.setSelectedIndex(i);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 2, 2,
					clicks, false, button));
		});
	}



	static void choose(File f) throws Exception {
		Gui.choose(f);
	}

	static void cancel() throws Exception {
		Gui.cancel();
	}

	static void answer(Object option) throws Exception {
		Gui.answer(null, null, option);
	}

	/** Answers the integer dialog the program shows next. */
	static void answerInt(int value) throws Exception {
		Gui.answer(value, null, JOptionPane.OK_OPTION);
	}

	static BufferedImage shot(Component c) throws Exception {
		return Gui.shot(c);
	}

	static List<Thread> press(Tracker t, int code, int mods) throws Exception {
		return Gui.press(t.disp, code, mods);
	}

}
