/*
 * Swing panel that draws the tracker's view. It picks either the current frame or its Sobel image
 * and hands that, the tracker's cells, index and pick, and its own view flags, zoom, centre offset
 * and recent messages to Static.paintOnGraphics.
 */
package zenroZo.copy;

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
	double zoom = 1;
	Tracker tracker;
	public Display(Tracker t){
		tracker=t;
	}
	public void toggleImage() {
		showImage = !showImage;
	}
	/**
	 * Keeps only the five newest messages, dropping the oldest first.
	 */
	public void addMessage(String message) {
		messages.add(message);
		if (messages.size() > 5)
			messages.removeFirst();
	}
	public void paintComponent(Graphics g) {

		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		// tracker.sobel selects the source image. Every other argument is the same in both
		// branches.
		if (!tracker.sobel)
			Static.paintOnGraphics(g2, tracker.current, tracker.color_by_score,showImage, showAllTraces,
				showTags, goodOnly, rotate90, messages, zoom, centerx, centery,
				tracker.cells, tracker.index, tracker.pick);
		else
			Static.paintOnGraphics(g2, tracker.sobelImage, tracker.color_by_score, showImage, showAllTraces,
					showTags, goodOnly, rotate90, messages, zoom, centerx, centery, 
					tracker.cells, tracker.index, tracker.pick);
	}
}
