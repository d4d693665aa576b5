/*
 * Checks the first steps in a Tracker: loading a folder of frames through the Load Images chooser,
 * then adding a cell with a double right click on a disk. The first test builds the Tracker and
 * answers the chooser by hand. The second test goes through Drive.open, cancelling the chooser
 * once. It checks that the chooser returns and that frame 0 is painted.
 */
package garviTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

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
	public void loadsAFolderAndAddsACellOnADisk() throws Exception {
		File frames = Gui.frames(tmp.newFolder("frames"), 6, 160, 120);
		AtomicReference<Tracker> made = new AtomicReference<Tracker>();
		SwingUtilities.invokeAndWait(() -> made.set(new Tracker()));
		t = made.get();
		// invokeLater keeps the modal chooser from blocking this thread, which then answers it.
		SwingUtilities.invokeLater(Gui.button(t, "Load Images")::doClick);
		Gui.choose(frames);
		// The empty task waits until the load's queued events have run.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(6, t.pngs.size());
		assertEquals(0, t.index);

		Gui.click(t.disp, 100, 50, MouseEvent.BUTTON3, 2, 0);

		assertEquals(1, t.cells.size());
		Cell c = t.cells.iterator().next();
		DoublePoint centre = c.getCenter(0);
		assertEquals(100, centre.x, 2);
		assertEquals(50, centre.y, 2);
		double area = c.getArea(0);
		// Bounds a disk radius between 5 and 9 pixels.
		assertTrue("area " + area, area > Math.PI * 5 * 5 && area < Math.PI * 9 * 9);
	}

	@Test
	public void aCancelledChooserOpensAgainAndFrame0IsShown() throws Exception {
		t = Drive.open(Gui.frames(tmp.newFolder("frames"), 3, 160, 120), true);
		assertEquals(3, t.pngs.size());
		assertEquals(0, t.index);
		java.awt.image.BufferedImage shot = Drive.shot(t.disp);
		int[] disk = Gui.centre(2, 0);
		// The low byte is blue; the disk must outshine the background by more than 80.
		assertTrue((shot.getRGB(disk[0], disk[1]) & 0xff) > (shot.getRGB(150, 10) & 0xff) + 80);
	}
}
