/*
 * Plots the picked cell's mass against time as a line graph, redrawn on every paint from the
 * shared Tracker's pick, frame list and current index. The panel is filled gray and the axes are
 * drawn inset by the margins. When a cell is picked, each pixel column is mapped to a frame and
 * joined to the next column's mass, skipping frames without statistics. A dot marks the current
 * frame.
 */
package beldaRio;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class CellDisplay extends JPanel{

	Tracker track;
	public CellDisplay(Tracker t){
		track = t;
	}
	
	int xmargin = 20;
	int ymargin = 20;
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		Color[] colors = {Color.red.darker().darker(), Color.blue, Color.green, Color.cyan, Color.blue.darker(), Color.red.brighter().brighter(), Color.green.darker().darker(), Color.yellow,
				Color.blue.brighter().brighter(),Color.yellow.darker(),Color.orange, Color.magenta.brighter()};
		int w = getWidth();
		int h = getHeight();
		g2.setColor(Color.LIGHT_GRAY);
		g2.fillRect(0, 0, w, h);
		g2.setColor(Color.black);
		g2.drawLine(xmargin,h - ymargin, w, h - ymargin);
		g2.drawLine(xmargin, 0, xmargin, h -ymargin);
		float maxMass = 1200;
		if(track.pick != null){
			// The line color is chosen by cell id modulo the palette size, so id 13 with 12 colors
			// gets index 1, blue.
			int r = colors[track.pick.id%colors.length].getRed();
			int gr = colors[track.pick.id%colors.length].getGreen();
			int b = colors[track.pick.id%colors.length].getBlue();
			
			for(int x = 0; x < w -xmargin-1; x++){
				g2.setColor(new Color(r,gr,b,130));
				// Maps a pixel column to a frame in proportion to the plot width: with w=420 and
				// 100 frames, x=200 gives 200/400*100 = frame 50.
				int frame = (int)((double)(x)/(w-xmargin)*track.pngs.size());
				int frame2 = (int)((double)(x+1)/(w-xmargin)*track.pngs.size());
				if(track.pick.getStats(frame) != null && track.pick.getStats(frame2) != null){
					float mass1 = track.pick.getStats(frame).mass;
					float mass2 = track.pick.getStats(frame2).mass;
					
					// Mass is scaled so that 1200 reaches the top of the plot area, and larger
					// masses draw above it.
					int y1 = Math.round((h - ymargin) * (mass1/maxMass));
					int y2 = Math.round((h - ymargin) * (mass2/maxMass));
					
					g2.drawLine(x + xmargin, h-ymargin-y1, x+1 + xmargin, h-ymargin-y2);
					// A second, darker line offset one pixel down and right thickens the trace.
					g2.setColor(g2.getColor().darker());
					g2.drawLine(x + xmargin+1, h-ymargin-y1+1, x+1+xmargin+1, h-ymargin-y2+1);
				}
			}
			
			// Marker column for the current frame; the dot shows the mass of that frame.
			int x = (int)((double)(track.index)/(track.pngs.size())*(w-xmargin));
			g2.setColor(Color.black);
			
			int frame = track.index;
			if(track.pick.getStats(frame) != null){
				float cmass = track.pick.getStats(frame).mass;
				int y = Math.round((h - ymargin) * (cmass/maxMass));
				g2.fillOval(x + xmargin -1, h - ymargin - y -1, 3, 3);
			}
		}
	}
}
