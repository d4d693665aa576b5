/*
 * Plots the picked cell's mass against frame number, reading the Tracker's state afresh on every
 * paint. A pixel column x of the plot area maps to frame x/(w-xmargin)*pngs.size(). A mass maps to
 * a height of (h-ymargin)*mass/1800 above the horizontal axis. Over the curve it marks the current
 * frame and any division, death and gone frames, then draws tick labels. With no pick, only the
 * background and axes are drawn.
 */
package teldeTia;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class CellDisplay extends JPanel {
	Tracker track;

	public CellDisplay(Tracker t) {
		this.track = t;
	}

	int xmargin = 30;
	int ymargin = 30;

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		Color[] colors = new Color[] { Color.red.darker().darker(), Color.blue,
				Color.green, Color.cyan, Color.blue.darker(),
				Color.red.brighter().brighter(), Color.green.darker().darker(),
				Color.yellow, Color.blue.brighter().brighter(),
				Color.yellow.darker(), Color.orange, Color.magenta.brighter() };
		int w = getWidth();
		int h = this.getHeight();

		// LIGHT GRAY BACKGROUND.
		g2.setColor(Color.LIGHT_GRAY);
		g2.fillRect(0, 0, w, h);
		// AXES
		g2.setColor(Color.black);
		g2.drawLine(xmargin, h - ymargin, w, h - ymargin);
		g2.drawLine(xmargin, 0, xmargin, h - ymargin);

		float maxMass = 1800f;

		// MASS PLOT CURVE
		if (track.pick != null) {
			// The colour is chosen by id modulo the 12-entry palette, so id 13 gets colors[1].
			int r = colors[track.pick.id % colors.length].getRed();
			int gr = colors[track.pick.id % colors.length].getGreen();
			int b = colors[track.pick.id % colors.length].getBlue();

			// With a 500-pixel plot width and 100 frames, column 250 reads frame 50 and column 251
			// reads frame 50 too. Neighbouring columns can therefore join the same sample into a
			// flat segment.
			for (int x = 0; x < w - xmargin - 1; x++) {
				g2.setColor(new Color(r, gr, b, 130));
				int frame = (int) (x / (double) (w - xmargin) * track.pngs
						.size());
				int frame2 = (int) ((x + 1) / (double) (w - xmargin) * track.pngs
						.size());
				// If either end of a segment has no stats, that column is skipped, which leaves a
				// gap in the curve.
				if (track.pick.getStats(frame) == null
						|| track.pick.getStats(frame2) == null)
					continue;
				float mass1 = track.pick.getStats(frame).mass;
				float mass2 = track.pick.getStats(frame2).mass;
				// With 300 pixels of plot height, mass 900 gives y=150, drawn 150 pixels above the
				// axis. A mass above 1800 lands above the panel top.
				int y1 = Math.round((h - ymargin) * (mass1 / maxMass));
				int y2 = Math.round((h - ymargin) * (mass2 / maxMass));
				g2.drawLine(x + xmargin, h - ymargin - y1, x + 1 + xmargin, h
						- ymargin - y2);
			}

			// CURRENT INDEX
			g2.setFont(new Font("Arial", Font.PLAIN, 9));
			int x = (int) (((double) track.index / track.pngs.size()) * (w - xmargin));
			g2.setColor(Color.black);
			// The frame is taken back from the pixel column, so the dot sits on the sample the
			// curve used at that column.
			int frame = (int) (x / (double) (w - xmargin) * track.pngs.size());
			if (track.pick.getStats(frame) != null) {
				float cmass = track.pick.getStats(frame).mass;
				int y = Math.round((h - ymargin) * (cmass / maxMass));
				g2.fillOval(x + xmargin - 1, h - ymargin - y - 1, 3, 3);
				g2.drawString((int) cmass + "", x + xmargin - 15, h - ymargin - y);
			}

			// DIVISION
			if (track.pick.Tdiv > -1) {
				// Tdiv, Tdie and Tgone use -1 for "no event". Each marker repeats the
				// current-index mapping with its own colour and glyph.
				x = (int) (((double) track.pick.Tdiv / track.pngs.size()) * (w - xmargin));
				g2.setColor(Color.GREEN.darker());
				frame = (int) (x / (double) (w - xmargin) * track.pngs.size());
				if (track.pick.getStats(frame) != null) {
					float cmass = track.pick.getStats(frame).mass;
					int y = Math.round((h - ymargin) * (cmass / maxMass));
					g2.fillOval(x + xmargin - 1, h - ymargin - y - 1, 3, 3);
					g2.drawString("<", x + xmargin, h - ymargin - y);
				}
			}

			// DEATH
			if (track.pick.Tdie > -1) {
				x = (int) (((double) track.pick.Tdie / track.pngs.size()) * (w - xmargin));
				g2.setColor(Color.RED.darker());
				frame = (int) (x / (double) (w - xmargin) * track.pngs.size());
				if (track.pick.getStats(frame) != null) {
					float cmass = track.pick.getStats(frame).mass;
					int y = Math.round((h - ymargin) * (cmass / maxMass));
					g2.fillOval(x + xmargin - 1, h - ymargin - y - 1, 3, 3);
					g2.drawString("x", x + xmargin, h - ymargin - y);
				}
			}

			// GONE
			if (track.pick.Tgone > -1) {
				x = (int) (((double) track.pick.Tgone / track.pngs.size()) * (w - xmargin));
				g2.setColor(Color.BLUE.darker());
				frame = (int) (x / (double) (w - xmargin) * track.pngs.size());
				if (track.pick.getStats(frame) != null) {
					float cmass = track.pick.getStats(frame).mass;
					int y = Math.round((h - ymargin) * (cmass / maxMass));
					g2.fillOval(x + xmargin - 1, h - ymargin - y - 1, 3, 3);
					g2.drawString("->", x + xmargin, h - ymargin - y);
				}
			}

			// ANNOTATION
			g2.setColor(Color.BLACK);
			// f counts down from 5, so the top tick at i=0 reads 1800. With 300 pixels of height
			// the step is 60 and the labels run 1800, 1440, 1080, 720, 360, 0.
			int f = 5;
			// step of at least 1 so a tiny panel cannot stall the loop
			for (int i = 0; i <= h - ymargin; i = i + Math.max(1, (h - ymargin) / 5)) {
				g2.drawLine(-2 + xmargin, i, 2 + xmargin, i);
				g2
						.drawString(String.format("%d", (int) (f * maxMass / 5)),
								xmargin - 20, i + 8);
				f--;

			}
			f = 0;
			// Frame labels use integer division: 100 frames give 0, 20, 40, 60, 80, and with a
			// width of 500 the strict bound stops before a tick at the far end.
			for (int i = 0; i < w - xmargin; i = i + Math.max(1, (w - xmargin) / 5)) {
				g2.drawLine(i + xmargin, h - ymargin - 2, i + xmargin, h
						- ymargin + 2);
				g2
						.drawString(String.format("%d", track.pngs.size() * f
								/ 5), i + xmargin - 5, h - ymargin + 10);
				f++;
			}

			g2.drawString("Frame #", (w - xmargin) / 2 - 5, h - ymargin + 28);
			g2.drawString("Vol", 0, h / 2 - 7);
		}
	}
}
