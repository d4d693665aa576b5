package ralreVo;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;

import javax.swing.JPanel;

//The panel on which the image is displayed, with zooming and scrolling capabilities
//Also has a paint function that can display other stuff
public class Display extends JPanel {
	
	//Messages to print on the screen
	LinkedList<String> messages = new LinkedList<String>();
	boolean showImage = true;
	boolean showAllTraces = true;
	boolean showTags = true;
	boolean goodOnly = false;
	/**
	 * Scroll position and zoom factor, passed straight to Static.paintOnGraphics on every repaint.
	 */
	int centerx;
	int centery;
	double zoom = 1.0;
	Tracker tracker;
	
	public Display(Tracker t)
	{
		tracker = t;
	}
	
	public void toggleImage()
	{
		showImage = !showImage;
	}

	//Adds a message to the messages list
	//Removes oldest message if there are more than 3.
	public void addMessage(String message)
	{
		messages.add(message);
		if(messages.size()>3)
			messages.removeFirst();
	}
	
	//Casts the graphics object to a graphics2D object, and then lets
	//Static paint the image
	public void paintComponent(Graphics g) {
		// Clears the background first so earlier frames do not show through.
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		// When tracker.sobel is set, sobelImage is drawn instead of the current image; every other
		// argument is the same.
		if(!tracker.sobel)
			Static.paintOnGraphics(g2,tracker.current,tracker.color_by_score,showImage,showAllTraces,showTags,goodOnly,messages,zoom,
					centerx,centery,tracker.cells,tracker.index,tracker.pick);
		else
			Static.paintOnGraphics(g2,tracker.sobelImage,tracker.color_by_score,showImage,showAllTraces,showTags,goodOnly,messages,zoom,
					centerx,centery,tracker.cells,tracker.index,tracker.pick);
	}
}
