package garviTec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

/**
 * plots the volume of the picked cell over the frames
 */
public class CellDisplay extends JPanel
{
	Tracker track;
	public CellDisplay(Tracker track) {
		self=this;
		this.track=track;
		addMouseListener(new cdMouseListener());
	}
	
	private class cdMouseListener implements MouseListener {
		@Override
		public void mouseClicked(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {
			int x=e.getX()-xmargin;
			// Maps a click to a frame in proportion to its position past the margin. For example,
			// width 430, margin 30, 100 frames and a click at x=230 give 200/400*100 = frame 50.
			// Clicks left of the axis give frame 0 or a negative value.
			int frame=(int) (((double) x/(self.getWidth()-xmargin))*track.pngs.size());
			track.setCurrent(frame);
			track.paint();
		}
		@Override
		public void mouseReleased(MouseEvent e) {}
		@Override
		public void mouseEntered(MouseEvent e) {}
		@Override
		public void mouseExited(MouseEvent e) {}
	}
	
	CellDisplay self;
	int xmargin=30,ymargin=30;
	float maxMass=1500;
	@Override
	public void paintComponent (Graphics g) {
	super.paintComponent(g);
	    Graphics2D g2 = (Graphics2D)g;
	    Color[] colors=new Color[]{Color.RED.darker().darker(),Color.BLUE,Color.GREEN,Color.CYAN,Color.BLUE.darker(),Color.RED.brighter().brighter(),
	    		Color.GREEN.darker().darker(),Color.YELLOW,Color.BLUE.brighter().brighter(),Color.YELLOW.darker(),Color.ORANGE,Color.MAGENTA.brighter()};
	    
	    //draw a background there:
	    int r,gr,b;
	    int w=getWidth();
	    int h=getHeight();
	    g2.setColor(Color.LIGHT_GRAY);
	    g2.fillRect(0, 0, w, h);
	    
	    g2.setColor(Color.BLACK);
	    //draw the coord axes
	    g2.drawLine(xmargin,h-ymargin, w, h-ymargin);//x-axis
	    g2.drawLine(xmargin, 0, xmargin, h-ymargin);//y-axis
	    
	    if (track.pick==null) return;
	    b=0;gr=0;r=0;
	    // Picks with gen of -1 or less are drawn in black. Otherwise the color is chosen by id
	    // modulo the 12 palette entries, so ids 0 and 12 share a color.
	    if (track.pick.gen>-1) {
	    	r=colors[track.pick.id%colors.length].getRed();
	    	gr=colors[track.pick.id%colors.length].getGreen();
	    	b=colors[track.pick.id%colors.length].getBlue();
	    }
	    // Stopping at w-xmargin-1 keeps (x+1)/(w-xmargin) below 1, so frame2 never reaches
	    // pngs.size().
	    for (int x=0;x<w-xmargin-1;x++) {
	    	g2.setColor(new Color(r,gr,b,130));//fails if color values are out of bounds
	    	int frame=(int) (((double) x/(w-xmargin))*track.pngs.size());//cell index at current pixel location x
	    	int frame2=(int) (((double) (x+1)/(w-xmargin))*track.pngs.size());//cell index at current pixel location x+1
	    	// Frames without stats leave a gap in the curve instead of dropping to zero.
	    	if (track.pick.getStats(frame)==null||track.pick.getStats(frame2)==null) continue;//draw nothing
	    	float mass1=track.pick.getStats(frame).mass;
	    	float mass2=track.pick.getStats(frame2).mass;
	    	//h-ymargin is the 0 line
	    	int y1=Math.round((h-ymargin)*(mass1/maxMass)); 
	    	int y2=Math.round((h-ymargin)*(mass2/maxMass));
	    	g2.drawLine(x+xmargin, h-ymargin-y1, x+1+xmargin, h-ymargin-y2);
	    } 
	    //draw the 'current' mark:
	    g2.setFont(new Font("Arial",Font.PLAIN,9));
	    // The index is mapped to a pixel for placement, and the dot shows the mass of the
	    // index frame itself.
	    int x=(int) (((double) track.index/track.pngs.size())*(w-xmargin));//pixel location at current index
	    
	    g2.setColor(Color.BLACK);
	    int frame=track.index;//cell index of the current frame
    	if (track.pick.getStats(frame)!=null) {
	    	float cmass=track.pick.getStats(frame).mass;
	    	int y=Math.round((h-ymargin)*(cmass/maxMass)); 
	    	g2.fillOval(x+xmargin-1, h-ymargin-y-1, 3, 3);
	    	g2.drawString(new Integer((int) cmass).toString(), x+xmargin-15, h-ymargin-y);
    	}
    	
    	//draw the Tdiv if applicable:
    	if (track.pick.Tdiv>-1) {
    		x=(int) (((double) track.pick.Tdiv/track.pngs.size())*(w-xmargin));
    		g2.setColor(Color.GREEN.darker());
    		frame=track.pick.Tdiv;
        	if (track.pick.getStats(frame)!=null) {
	        	float cmass=track.pick.getStats(frame).mass;
	        	int y=Math.round((h-ymargin)*(cmass/maxMass)); 
	        	g2.fillOval(x+xmargin-1, h-ymargin-y-1, 3, 3);
	        	g2.drawString("<", x+xmargin, h-ymargin-y);
        	}
    	}
    	
    	if (track.pick.Tdie>-1) {
    		x=(int) (((double) track.pick.Tdie/track.pngs.size())*(w-xmargin));
    		g2.setColor(Color.RED.darker());
    		frame=track.pick.Tdie;
        	if (track.pick.getStats(frame)!=null) {
	        	float cmass=track.pick.getStats(frame).mass;
	        	int y=Math.round((h-ymargin)*(cmass/maxMass)); 
	        	g2.fillOval(x+xmargin-1, h-ymargin-y-1, 3, 3);
	        	g2.drawString("x", x+xmargin, h-ymargin-y);
        	}
    	}
    	
    	if (track.pick.Tgone>-1) {
    		x=(int) (((double) track.pick.Tgone/track.pngs.size())*(w-xmargin));
    		g2.setColor(Color.BLUE.darker());
    		frame=track.pick.Tgone;
        	if (track.pick.getStats(frame)!=null) {
	        	float cmass=track.pick.getStats(frame).mass;
	        	int y=Math.round((h-ymargin)*(cmass/maxMass)); 
	        	g2.fillOval(x+xmargin-1, h-ymargin-y-1, 3, 3);
	        	g2.drawString("->", x+xmargin, h-ymargin-y);
        	}
    	}
    	
    	//axis labels and tick marks:
    	g2.setColor(Color.BLACK);
    	int f=5;
    	// The step of at least 1 keeps the loop moving when the plot is under 5 px tall. Labels
    	// count down in fifths of maxMass, e.g. 1500, 1200, ..., 0.
    	for (int i=0;i<=h-ymargin;i+=Math.max(1,(h-ymargin)/5))
    	{
    		g2.drawLine(-2+xmargin, i, 2+xmargin, i);
    		g2.drawString(String.format("%d", (int) (f*maxMass/5.0)), xmargin-20, i+8);
    		f--;//step down one fifth of the max every tick, starting at i=0
    	}
    	f=0;
    	//f will be 0 to 5
    	for (int i=0;i<w-xmargin;i+=Math.max(1,(w-xmargin)/5))
    	{
    		g2.drawLine(i+xmargin, h-ymargin-2, i+xmargin, h-ymargin+2);
    		// Labels are integer fifths of the frame count, e.g. 100 frames gives 0, 20, 40, 60,
    		// 80.
    		g2.drawString(String.format("%d", (track.pngs.size()*f/5)), i+xmargin-5, h-ymargin+10);
    		f++;//step up one fifth of the frames every tick
    	}
    	
    	//axis names:
    	g2.drawString("Frame #", (w-xmargin)/2-5, h-ymargin+28);
    	g2.drawString("Vol", 0, h/2-7);
    	}
}
