package norteFen;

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
		// a cancelled chooser, and a folder without frames, open it again
		t = Gui.start(Tracker::new, null, tmp.newFolder("empty"), frames);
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
}
