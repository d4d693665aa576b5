package ralreVo;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;


import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

/** Starts a real Tracker on generated frames for each test and disposes it afterwards. */
public abstract class TrackerCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	File frames;

	void start(int n) throws Exception {
		frames = Gui.frames(tmp.newFolder("frames"), n, 160, 120);
		t = Gui.start(Tracker::new, frames);
	}

	void key(int code) throws Exception {
		Gui.key(t.disp, code);
	}

	/** Steps to frame i with D from frame 0 (Space). */
	void go(int i) throws Exception {
		key(KeyEvent.VK_SPACE);
		for (int k = 0; k < i; k++)
			key(KeyEvent.VK_D);
	}

	/** Adds a cell by a double right-click at (x, y) in the frame shown; returns it. */
	Cell add(int x, int y) throws Exception {
		Gui.click(t.disp, x, y, MouseEvent.BUTTON3, 2, 0);
		return t.pick;
	}

	/** The display painted into an image, as the screen shows it. */
	BufferedImage shot() throws Exception {
		return Gui.shot(t.disp);
	}
}
