package teldeTia;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;


import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Starts a fresh Tracker per test on generated frames and drives it; disposes it afterwards. */
public abstract class TrackerCase {

	static final int SHIFT = InputEvent.SHIFT_DOWN_MASK, CTRL = InputEvent.CTRL_DOWN_MASK;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	void start(int frames) throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), frames, 160, 120));
	}

	void key(int code) throws Exception {
		Gui.key(t.disp, code, 0);
	}

	void key(int code, int mods) throws Exception {
		Gui.key(t.disp, code, mods);
	}

	/** Presses a key whose job opens a file chooser, answers it with file (null: cancel), waits. */
	void keyChoose(int code, File file) throws Exception {
		Gui.keyWithFile(t.disp, code, 0, file);
	}

	/** Goes to a frame with Space, E (+5) and D (+1). */
	void frame(int index) throws Exception {
		key(KeyEvent.VK_SPACE);
		for (int i = 0; i < index / 5; i++)
			key(KeyEvent.VK_E);
		for (int i = 0; i < index % 5; i++)
			key(KeyEvent.VK_D);
	}

	/** Double right-click on disk k at the shown frame: a new cell, picked. */
	Cell addCell(int k, int mods) throws Exception {
		int[] c = Gui.centre(k, t.index);
		Gui.click(t.disp, c[0], c[1], MouseEvent.BUTTON3, 2, mods);
		return t.pick;
	}

	void rightClick(int x, int y) throws Exception {
		Gui.click(t.disp, x, y, MouseEvent.BUTTON3);
	}

	void leftClick(int x, int y, int mods) throws Exception {
		Gui.click(t.disp, x, y, MouseEvent.BUTTON1, 1, mods);
	}

	/** A waypoint on disk k at frame f for the picked cell. */
	void waypoint(int k, int f) throws Exception {
		frame(f);
		int[] c = Gui.centre(k, f);
		leftClick(c[0], c[1], 0);
	}

	/** The display painted into an image of its size. */
	BufferedImage paint() throws Exception {
		return paint(t);
	}

	static BufferedImage paint(Tracker t) throws Exception {
		return Gui.shot(t.disp);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
