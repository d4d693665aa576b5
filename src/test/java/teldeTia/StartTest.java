/*
 * Starts Tracker directly, without TrackerCase, to check how the frame folder is chosen and what
 * shows first. Two tests go through Gui.start. The chooser test runs the constructor on its own
 * thread while the test thread answers each chooser, then joins that thread.
 */
package teldeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

public class StartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	@Test
	public void startsOnAFolderAndAddsACellOnADisk() throws Exception {
		File frames = Gui.frames(tmp.newFolder("frames"), 6, 160, 120);
		t = Gui.start(Tracker::new, frames);
		assertEquals(6, t.pngs.size());
		assertEquals(0, t.index);

		// A double right-click at (100, 50) must give one cell centred within 2 px. Its area must
		// lie between circles of radius 5 and 9, about 78.5 and 254.5.
		Gui.click(t.disp, 100, 50, MouseEvent.BUTTON3, 2, 0);

		assertEquals(1, t.cells.size());
		Cell c = t.cells.iterator().next();
		DoublePoint centre = c.getCenter(0);
		assertEquals(100, centre.x, 2);
		assertEquals(50, centre.y, 2);
		double area = c.getArea(0);
		assertTrue("area " + area, area > Math.PI * 5 * 5 && area < Math.PI * 9 * 9);
	}

	/** Cancel and a chosen file reopen the chooser; only PNGs are taken, in name order; frame 0 shows. */
	@Test
	public void chooserReopensUntilAFolderAndShowsFrameZero() throws Exception {
		File frames = Gui.frames(tmp.newFolder("frames"), 4, 160, 120);
		// A non-PNG file in the folder must not be counted among the frames.
		new File(frames, "notes.txt").createNewFile();
		Thread starting = new Thread(() -> t = new Tracker());
		starting.start();
		// A cancel and then a chosen file must each bring the chooser back; the folder ends it.
		Gui.cancel();
		Gui.choose(new File(frames, "frame001.png"));
		Gui.choose(frames);
		// Waits up to 60 seconds for the constructor to return.
		starting.join(60000);

		assertEquals(4, t.pngs.size());
		assertEquals("frame000.png", t.pngs.get(0).getName());
		assertEquals("frame003.png", t.pngs.get(3).getName());
		assertEquals(0, t.index);
		int[] disk = Gui.centre(2, 0);
		// The blue channel is read: above 120 on disk 2 at frame 0 and below 40 on the empty spot.
		int lit = TrackerCase.paint(t).getRGB(disk[0], disk[1]) & 0xff;
		int dark = TrackerCase.paint(t).getRGB(150, 110) & 0xff;
		assertTrue(lit + " vs " + dark, lit > 120 && dark < 40);
	}

	/** A folder without PNGs reopens the chooser instead of ending the start. */
	@Test
	public void chooserReopensOnAFolderWithoutFrames() throws Exception {
		File frames = Gui.frames(tmp.newFolder("frames"), 4, 160, 120);
		// The empty folder is offered first, and the chooser must reopen for the frame folder.
		t = Gui.start(Tracker::new, tmp.newFolder("empty"), frames);
		assertEquals(4, t.pngs.size());
		assertEquals(0, t.index);
	}
}
