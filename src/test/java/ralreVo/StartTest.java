/*
 * Starts a Tracker whose constructor asks for a frame folder through a chooser that Gui answers,
 * then checks what loads: the png frames in name order, with frame 0 shown. A folder without pngs,
 * a cancel or a plain file all lead to the chooser opening again. A right double-click on the
 * first frame must add a single small cell at the click.
 */
package ralreVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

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
		// Gui.start answers the chooser with the frames folder.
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
		// a new cell starts as a circle of radius 3 at the click
		assertTrue("area " + area, area > Math.PI * 2 * 2 && area < Math.PI * 4 * 4);
	}

	@Test
	public void aFolderWithoutPngsReopensTheChooser() throws Exception {
		File empty = tmp.newFolder("empty");
		File frames = Gui.frames(tmp.newFolder("frames"), 3, 160, 120);
		// The empty folder is answered first; the chooser opens again and takes the second folder.
		t = Gui.start(Tracker::new, empty, frames);
		assertEquals(3, t.pngs.size());
		assertEquals(0, t.index);
	}

	@Test
	public void cancelOrAFileReopensTheChooserAndOnlyPngsLoad() throws Exception {
		File frames = Gui.frames(tmp.newFolder("frames"), 3, 160, 120);
		File notes = new File(frames, "notes.txt");
		notes.createNewFile();
		AtomicReference<Tracker> made = new AtomicReference<Tracker>();
		// The constructor blocks on the chooser, so it runs on its own thread while this one
		// answers cancel, then the text file, then the folder, and waits up to 60 s for the
		// Tracker.
		Thread th = new Thread(() -> made.set(new Tracker()));
		th.start();
		Gui.cancel();
		Gui.choose(notes);
		Gui.choose(frames);
		th.join(60000);
		t = made.get();

		assertEquals(3, t.pngs.size());
		// The text file in the folder is not loaded, and the first png by name is frame000.png.
		assertEquals("frame000.png", t.pngs.get(0).getName());
		assertEquals(0, t.index);
		// frame 0 is shown as read
		assertEquals(ImageIO.read(t.pngs.get(0)).getRaster().getSample(40, 40, 0),
				t.current.getRaster().getSample(40, 40, 0));
	}
}
