package teldeTia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Locale;

import org.junit.Test;

public class FilesTest extends TrackerCase {

	/** F5 saves the cells living over 20 frames, F1 loads them back; a cancelled F1 keeps the cells. */
	@Test
	public void savesAndLoadsCells() throws Exception {
		start(22);
		Cell a = addCell(0, 0);
		waypoint(0, 21);
		frame(5);
		addCell(1, 0);
		CellStatistics s = a.getStats(0);

		keyChoose(VK_F1, null);
		assertEquals(2, t.cells.size());
		assertTrue(t.disp.messages.toString(), t.disp.messages.getLast().startsWith("Error:"));

		File dat = new File(tmp.getRoot(), "cells");
		keyChoose(VK_F5, dat);
		dat = new File(tmp.getRoot(), "cells.dat");
		assertTrue(read(dat).startsWith(a.id + ",-1,-1,-1,-1,0,0,-1"));
		keyChoose(VK_F1, dat);

		// only a lives more than 20 frames
		assertEquals(1, t.cells.size());
		Cell b = t.cells.iterator().next();
		assertNotSame(a, b);
		assertEquals(a.id, b.id);
		assertEquals(a.points.get(0).size(), b.points.get(0).size());
		assertEquals(a.getCenter(0).x, b.getCenter(0).x, 0.001);
		assertEquals(a.getArea(0), b.getArea(0), 0.01);
		assertEquals(1, b.waypoints.size());
		assertEquals(21, b.waypoints.get(0).end);
		assertEquals(a.waypoints.get(0).x2, b.waypoints.get(0).x2);
		CellStatistics r = b.getStats(0);
		assertEquals(s.mass, r.mass, 0.1);
		assertEquals(s.area, r.area);
		// written to one decimal: compactness 0.97 comes back as 1.0, avg_area 0.0
		assertEquals(s.compactness, r.compactness, 0.05);
		assertEquals(s.avg_area, r.avg_area, 0.05);
		assertEquals(0, b.Tmin);
	}

	/** Under a locale that writes decimal commas, F5 / F1 bring back the same outline and stats. */
	@Test
	public void savesAndLoadsUnderACommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			start(22);
			Cell a = addCell(0, 0);
			waypoint(0, 21);
			File dat = new File(tmp.getRoot(), "cells.dat");
			keyChoose(VK_F5, dat);
			keyChoose(VK_F1, dat);
			Cell b = t.cells.iterator().next();
			assertNotSame(a, b);
			assertEquals(a.points.get(0).size(), b.points.get(0).size());
			assertEquals(a.getArea(0), b.getArea(0), 0.01);
			assertEquals(a.getStats(0).mass, b.getStats(0).mass, 0.1);
			assertEquals(a.getStats(0).x, b.getStats(0).x);
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** After a cancelled F1 the other keys act again. */
	@Test
	public void keysActAfterACancelledLoad() throws Exception {
		start(6);
		keyChoose(VK_F1, null);
		key(VK_D);
		assertEquals(1, t.index);
	}
}
