package velbeRel;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Arrays;

import org.junit.Test;

import testkit.Gui;

public class ViewTest extends Drive {

	static int yellow(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 120; y++) {
				int[] p = rgb(img, x, y);
				if (p[0] > 200 && p[1] > 200 && p[2] < 100)
					n++;
			}
		return n;
	}

	@Test
	public void viewKeysChangeWhatIsPainted() throws Exception {
		start(6);
		Cell a = add(0);
		click(L, Gui.centre(0, 0));
		key(VK_END);
		click(L, Gui.centre(0, 5));
		key(VK_R, SHIFT);
		key(VK_SPACE);
		add(1); // added after tracking: statistics at frame 0 only
		key(VK_END);
		click(L, new int[]{130, 100});
		key(VK_SPACE);
		unpick();

		// T: the trace from the centre at the frame before
		key(VK_D);
		DoublePoint from = a.getCOM(0);
		assertArrayEquals(new int[]{255, 255, 255}, rgb(paint(), (int) from.x, (int) from.y));
		key(VK_T);
		assertFalse(Arrays.equals(new int[]{255, 255, 255}, rgb(paint(), (int) from.x, (int) from.y)));
		key(VK_SPACE);

		// G: tags ("e" in yellow where a cell entered)
		assertTrue(yellow(paint()) > 0);
		key(VK_G);
		assertEquals(0, yellow(paint()));

		// F3: the Sobel image is dark inside a disk, the frame is bright there
		int plain = rgb(paint(), 70, 90)[0];
		key(VK_F3);
		int sobel = rgb(paint(), 70, 90)[0];
		assertTrue(plain + " " + sobel, plain > sobel + 80);
		key(VK_F3);

		// F2: stretched from the lowest to the highest level
		key(VK_F2);
		Raster r = t.current.getRaster();
		int min = 65535, max = 0;
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 120; y++) {
				min = Math.min(min, r.getSample(x, y, 0));
				max = Math.max(max, r.getSample(x, y, 0));
			}
		assertEquals(0, min);
		assertEquals(65535, max);

		// F4: no image, cells coloured by score; one with no statistics here keeps its colour
		key(VK_F4);
		BufferedImage img = paint();
		assertArrayEquals(new int[]{192, 192, 192}, rgb(img, 150, 110));
		int[] scored = rgb(img, 41, 41);
		assertTrue(Arrays.toString(scored), scored[1] > scored[0] + 100);
		key(VK_E);
		assertEquals(5, t.index);
		int[] own = rgb(paint(), 130, 100);
		assertTrue(Arrays.toString(own), own[2] > own[0] + 100 && own[2] > own[1] + 100);
	}
}
