/*
 * Checks that F, pressed at the last frame after E, replaces a hand-added cell with one cell per
 * disk. Each new cell must exist at frame 5, lie within 1.5 px of its disk there and take an id
 * from 1 to 3.
 */
package ralreVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import testkit.Gui;

public class FindTest extends TrackerCase {

	@Test
	public void findsTheThreeDisksInPlaceOfTheCells() throws Exception {
		start(6);
		Cell hand = add(130, 20);
		key(KeyEvent.VK_E);
		key(KeyEvent.VK_F);

		assertEquals(3, t.cells.size());
		assertFalse(t.cells.contains(hand));
		HashSet<Integer> disks = new HashSet<Integer>(), ids = new HashSet<Integer>();
		for (Cell c : t.cells) {
			ids.add(c.id);
			assertTrue(c.exists(5));
			for (int k = 0; k < 3; k++) {
				int[] d = Gui.centre(k, 5);
				// A disk counts as found when some cell's centre at frame 5 lies within 1.5 px of
				// it.
				if (c.getCenter(5).distanceTo(new DoublePoint(d[0], d[1])) < 1.5)
					disks.add(k);
			}
		}
		assertEquals(3, disks.size());
		assertEquals(new HashSet<Integer>(List.of(1, 2, 3)), ids);
	}
}
