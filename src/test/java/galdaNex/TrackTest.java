/*
 * Tracks three cells over six frames with Shift+R, each with waypoints at its entry frame and at
 * frame 5. Before that, it checks that an Escape pressed before the run stops the run before frame
 * 1.
 */
package galdaNex;

import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testkit.Gui.centre;

import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testkit.Gui;

public class TrackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Tracker t;

	@After
	public void close() {
		if (t != null)
			t.dispose();
	}

	@Test
	public void shiftRTracksCellsAlongTheirWaypointsAndEscapeStopsARun() throws Exception {
		t = Gui.start(Tracker::new, Gui.frames(tmp.newFolder("frames"), 6, 160, 120));
		// cell 1 is added at frame 2
		int[] enter = {0, 2, 0};
		Cell[] cells = new Cell[3];
		for (int k = 0; k < 3; k++) {
			Drive.go(t, enter[k]);
			cells[k] = Drive.add(t, centre(k, enter[k]));
			Drive.left(t, centre(k, enter[k]));
			Drive.go(t, 5);
			Drive.left(t, centre(k, 5));
		}

		// Escape stops the run before its first frame
		Gui.key(t.disp, KeyEvent.VK_ESCAPE);
		Gui.key(t.disp, KeyEvent.VK_R, SHIFT_DOWN_MASK);
		// Cell 1 enters at frame 2, so only cells 0 and 2 could have reached frame 1.
		assertFalse(cells[0].exists(1) || cells[2].exists(1));

		Gui.key(t.disp, KeyEvent.VK_R, SHIFT_DOWN_MASK);
		// The run ends showing frame 5.
		assertEquals(5, t.index);
		for (int k = 0; k < 3; k++)
			for (int f = Math.max(1, enter[k]); f < 6; f++) {
				DoublePoint c = cells[k].getCenter(f);
				assertEquals("cell " + k + " frame " + f, centre(k, f)[0], c.x, 2);
				assertEquals("cell " + k + " frame " + f, centre(k, f)[1], c.y, 2);
				double r = Gui.DISKS[k][2];
				assertEquals("cell " + k + " frame " + f, Math.PI * r * r, cells[k].getArea(f), 0.25 * Math.PI * r * r);
				assertEquals(1.0, cells[k].getStats(f).fate_score, 0);
			}
	}
}
