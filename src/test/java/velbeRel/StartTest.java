/*
 * Checks start-up through the folder chooser that the Tracker constructor opens. A folder of PNG
 * frames loads with frame 0 shown, while a folder without PNGs or a cancelled chooser leads to
 * another chooser. A double right-click on a disk then adds one cell over it. This class does not
 * extend Drive, so it starts and disposes the Tracker itself.
 */
package velbeRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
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
	public void startsOnAFolderAndAddsACellOnADisk() throws Exception {
		File frames = Gui.frames(tmp.newFolder("frames"), 6, 160, 120);
		t = Gui.start(Tracker::new, frames);
		assertEquals(6, t.pngs.size());
		assertEquals(0, t.index);

		Gui.click(t.disp, 100, 50, MouseEvent.BUTTON3, 2, 0);

		assertEquals(1, t.cells.size());
		Cell c = t.cells.iterator().next();
		DoublePoint centre = c.getCenter(0);
		assertEquals(100, centre.x, 2);
		assertEquals(50, centre.y, 2);
		double area = c.getArea(0);
		// Disk 1 has radius 7 (area about 154), so the cell's area must fall between the areas for
		// radius 5 and radius 9, about 78.5 and 254.5.
		assertTrue("area " + area, area > Math.PI * 5 * 5 && area < Math.PI * 9 * 9);
	}

	@Test
	public void aFolderWithoutPngsReopensTheChooser() throws Exception {
		File frames = Gui.frames(tmp.newFolder("frames"), 6, 160, 120);
		// The empty folder holds no PNGs, so the constructor asks again and takes the second
		// folder.
		t = Gui.start(Tracker::new, tmp.newFolder("empty"), frames);
		assertEquals(6, t.pngs.size());
		assertEquals(0, t.index);
	}

	@Test
	public void cancelReopensTheChooserAndFrameZeroIsShown() throws Exception {
		File frames = Gui.frames(tmp.newFolder("frames"), 6, 160, 120);
		// A non-PNG file in the folder must not count as a frame, so the six PNGs stay six.
		new File(frames, "notes.txt").createNewFile();
		AtomicReference<Tracker> made = new AtomicReference<Tracker>();
		// The constructor runs on its own thread because it blocks until its chooser is answered.
		// Gui.cancel answers the first chooser, and Gui.choose answers the reopened one.
		Thread th = new Thread(() -> made.set(new Tracker()));
		th.start();
		Gui.cancel();
		Gui.choose(frames);
		th.join(60000);
		t = made.get();
		assertEquals(6, t.pngs.size());
		assertEquals("frame000.png", t.pngs.get(0).getName());
		assertEquals(0, t.index);

		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> t.disp.paint(img.getGraphics()));
		for (int k = 0; k < 3; k++) {
			int[] c = Gui.centre(k, 0);
			// The blue channel must be bright at each disk centre and dark at (150, 110), matching
			// the bright disks on dark ground.
			assertTrue("disk " + k, (img.getRGB(c[0], c[1]) & 255) > 150);
		}
		assertTrue((img.getRGB(150, 110) & 255) < 100);
	}
}
