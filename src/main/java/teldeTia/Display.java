/*
 * Swing panel that draws the tracker's current frame, or its Sobel image when tracker.sobel is
 * set. It passes its view flags, zoom, centre, cells, index and pick to Static.paintOnGraphics.
 */
package teldeTia;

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
	boolean rotate90 = false;

	int centerx;
	int centery;
	double zoom = 1.0;
	Tracker tracker;

	public Display(Tracker t) {
		this.tracker = t;
	}

	public void toggleImage() {
		this.showImage = !this.showImage;
	}

	/**
	 * Keeps only the latest five messages: adding a sixth drops the oldest.
	 */
	public void addMessage(String message) {
		this.messages.add(message);
		if (messages.size() > 5)
			messages.removeFirst();
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		// Both branches pass identical arguments except for the source image.
		if (!tracker.sobel)
			Static.paintOnGraphics(g2, tracker.current, tracker.color_by_score,
					showImage, showAllTraces, showTags, goodOnly, rotate90,
					messages, zoom, centerx, centery, tracker.cells,
					tracker.index, tracker.pick);
		else
			Static.paintOnGraphics(g2, tracker.sobelImage,
					tracker.color_by_score, showImage, showAllTraces,
					showTags, goodOnly, rotate90, messages, zoom, centerx,
					centery, tracker.cells, tracker.index, tracker.pick);
	}

}
