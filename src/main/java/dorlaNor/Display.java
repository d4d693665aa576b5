/*
 * Swing panel that paints the tracker's state through Static.paintOnGraphics, together with its
 * own view settings: display toggles, zoom, center and a short message log. Each repaint reads the
 * tracker's fields afresh.
 */
package dorlaNor;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;

import javax.swing.JPanel;

public class Display extends JPanel {
	LinkedList<String> messages = new LinkedList<String>();
	boolean showImage = true;
	boolean showAllTraces = true;
	boolean showTags = true;
	boolean goodOnly = false;
	int centerx, centery;
	double zoom = 1;
	Tracker tracker;
	
	public Display(Tracker t) {
		super();
		tracker = t;
	}
    public void toggleImage() {
    	showImage = !showImage;
    }
	public void addMessage(String message) {
		messages.add(message);
		// Keeps only the three newest messages; a fourth add drops the oldest.
		if (messages.size() > 3) {
			messages.removeFirst();
		}
	}
	@Override
	public void paintComponent(Graphics g) {
	    super.paintComponent(g);
	    Graphics2D g2 = (Graphics2D)g;
	    // With the tracker's sobel flag set, the sobel image is drawn in place of the current one;
	    // all other arguments stay the same.
	    if (!tracker.sobel) {
	    	Static.paintOnGraphics(g2, tracker.current, tracker.color_by_score, showImage, showAllTraces, showTags, goodOnly, messages, zoom, centerx, centery, tracker.cells, tracker.index, tracker.pick);
	    } else {
	    	Static.paintOnGraphics(g2, tracker.sobelImage, tracker.color_by_score, showImage, showAllTraces, showTags, goodOnly, messages, zoom, centerx, centery, tracker.cells, tracker.index, tracker.pick);
	    }

	}
	
}
