/*
 * Steps the frame index with navigation keys over six frames, checking the index after each key,
 * then that the shown image and the window title match the last frame.
 */
package ralreVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import javax.imageio.ImageIO;

import org.junit.Test;

public class NavigationTest extends TrackerCase {

	@Test
	public void stepsThroughTheFramesAndWraps() throws Exception {
		start(6);
		// From frame 0, E wraps back to 5 and D forward to 0, A goes back and Q forward; Page Up
		// moves forward and Page Down back.
		int[][] steps = {{KeyEvent.VK_E, 5}, {KeyEvent.VK_D, 0}, {KeyEvent.VK_A, 5}, {KeyEvent.VK_Q, 0},
				{KeyEvent.VK_Q, 1}, {KeyEvent.VK_PAGE_UP, 2}, {KeyEvent.VK_PAGE_DOWN, 1}, {KeyEvent.VK_D, 2},
				{KeyEvent.VK_END, 5}, {KeyEvent.VK_SPACE, 0}, {KeyEvent.VK_END, 5}};
		for (int[] s : steps) {
			key(s[0]);
			assertEquals(KeyEvent.getKeyText(s[0]), s[1], t.index);
		}
		// the last frame is the one shown
		assertEquals(ImageIO.read(t.pngs.get(5)).getRaster().getSample(43, 42, 0),
				t.current.getRaster().getSample(43, 42, 0));
		assertTrue(t.getTitle().endsWith("5/6"));
	}
}
