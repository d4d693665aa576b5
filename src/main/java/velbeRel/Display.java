/*
 * A Swing panel that redraws the tracker's current state by handing the display flags, zoom, view
 * center, recent messages and the tracker's cells, index and pick to Static.paintOnGraphics. The
 * tracker's sobel flag picks the edge image or the current frame.
 */
package velbeRel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;

import javax.swing.JPanel;

public class Display extends JPanel {
    LinkedList <String> messages = new LinkedList<String>();
    boolean showImage = true;
    boolean showAllTraces = true;
    boolean showTags = true;
    boolean goodOnly = false;

    int centerx;
    int centery;
    double zoom = 1.0;
    
    Tracker tracker;
    public Display (Tracker t){
        tracker = t;
    }

    /**
     * Only flips the flag. The change appears at the next repaint.
     */
    public void toggleImage (){
        showImage = !showImage;
    }

    /**
     * Keeps at most the five newest messages. For example, a sixth message drops the oldest one.
     */
    public void addMessage( String message){
        messages.add(message);

        if (messages.size() > 5) messages.removeFirst();
    }

    
    @Override
    public void paintComponent(Graphics g){
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;

        if(!tracker.sobel)
            Static.paintOnGraphics(g2, tracker.current, tracker.color_by_score, showImage, showAllTraces, showTags, goodOnly, messages, zoom, centerx, centery, tracker.cells, tracker.index, tracker.pick);
        else
            Static.paintOnGraphics(g2, tracker.sobelImage, tracker.color_by_score, showImage, showAllTraces, showTags, goodOnly, messages, zoom, centerx, centery, tracker.cells, tracker.index, tracker.pick);
    }

}
