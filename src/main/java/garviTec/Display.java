/*
 * Renders the tracker's current frame on a Swing panel by handing its view flags, zoom and center,
 * message log and the tracker's cells, index and picked cell to Static.paintOnGraphics. When
 * tracker.sobel is set, the frame first goes through Static.getSobelTransformed.
 */
package garviTec;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;

import javax.swing.JPanel;

public class Display extends JPanel{
	LinkedList<String> messages=new LinkedList<String>();
	boolean showImage=true,showAllTraces=true,showTags=true,goodOnly=false,rotate90=false;
	int centerx,centery;
	double zoom=1;
	Tracker tracker;
	public Display(Tracker t) {
		tracker=t;
	}
	public void toggleImage() {
		showImage=!showImage;
	}
	public void clearMessages() {
		messages.clear();
	}
	public void addMessage(String message) {
		messages.add(message);
		// Keeps only the five newest messages: a sixth add drops the oldest.
		if (messages.size()>5)
		{messages.removeFirst();}
	}
	@Override
	public void paintComponent (Graphics g) {
	super.paintComponent(g);
	    Graphics2D g2 = (Graphics2D)g;
	    // Both branches pass the same arguments except the image.
	    if (!tracker.sobel) {
		    Static.paintOnGraphics(g2 ,tracker.current, tracker.color_by_score,
		    		showImage, showAllTraces, showTags, goodOnly, rotate90, messages, zoom, centerx, centery, tracker.cells, tracker.index, tracker.pick);
	    } else {
	    	Static.paintOnGraphics(g2 , Static.getSobelTransformed(tracker.current), tracker.color_by_score,
		    		showImage, showAllTraces, showTags, goodOnly, rotate90, messages, zoom, centerx, centery, tracker.cells, tracker.index, tracker.pick);
	    }
	}
}
