/*
 * Checks that a double right-click adds cells and a right-click selects them, and that the
 * selection drives the mass plot in t.cdisp. Cell a is added on disk 2 at frame 0, and b is added
 * with Shift on disk 1 at frame 2.
 */
package teldeTia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

import testkit.Gui;

public class CellsTest extends TrackerCase {

	/** Pixels of the mass plot beside the image drawn in a colour (the curve), not gray or black. */
	private int plotted() throws Exception {
		// Paints t.cdisp on the event thread into an RGB image of its own size. It then counts
		// pixels whose red exceeds blue by more than 30.
		BufferedImage img = new BufferedImage(t.cdisp.getWidth(), t.cdisp.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> t.cdisp.paint(img.getGraphics()));
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) {
				int p = img.getRGB(x, y);
				if (((p >> 16) & 0xff) > (p & 0xff) + 30)
					n++;
			}
		return n;
	}

	/** Double right-click adds (Shift: generation -1, drawn black); right-click selects or clears. */
	@Test
	public void addsAndSelectsCells() throws Exception {
		start(6);
		Cell a = addCell(2, 0);
		frame(2);
		Cell b = addCell(1, SHIFT);
		assertEquals(2, t.cells.size());
		assertEquals(0, a.gen);
		assertEquals(-1, b.gen);
		assertEquals(2, b.Tenter);
		assertFalse(b.exists(0));
		// b's centre at frame 2 must lie within 2 px of disk 1's centre.
		int[] disk = Gui.centre(1, 2);
		assertEquals(disk[0], b.getCenter(2).x, 2);

		frame(0);
		// (71, 91) is expected to fall inside a at frame 0.
		rightClick(71, 91);
		assertSame(a, t.pick);
		assertTrue(t.disp.messages.getLast().startsWith("Cell: " + a.id));
		assertTrue(plotted() > 20);

		frame(2);
		// At b's disk centre, equal red and green below 100 reads as black.
		int p = paint().getRGB(disk[0], disk[1]);
		int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff;
		assertTrue("black cell " + Integer.toHexString(p), r == g && r < 100);

		// A right-click on the empty spot clears the pick, and the plot then has no coloured
		// pixels.
		rightClick(150, 110);
		assertNull(t.pick);
		assertEquals(0, plotted());
	}
}
