/*
 * Describes a straight path from (x1,y1) at frame start to (x2,y2) at frame end. getPoint
 * interpolates within that frame range and returns null outside it. clickDistance gives the
 * squared distance from a click to that position.
 */
package beldaRio;

public class Waypoint {
	int start, end, x1,x2,y1,y2;
	public Waypoint(int start, int end, int x1, int y1, int x2, int y2){
		this.start = start;
		this.end = end;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}
	
	public DoublePoint getPoint(int t){
		if(t < start || t > end)
			return null;
		else{
			if(start == end){
				return new DoublePoint(x1,y1);
			}
			else{
				// With start=10, end=20 and x going from 0 to 100, dx is 10, so t=15 gives x=50.
				double dx = (x2 - x1)/((double)(end-start));
				double dy = (y2 - y1)/((double)(end-start));
				return new DoublePoint(x1 + (dx*(t-start)), y1 + (dy*(t-start)));
			}
		}
	}
	
	public boolean contains(int t){
		if(t < start || t > end)
			return false;
		else
			return true;
	}
	
	public double clickDistance(int x, int y, int t){
		DoublePoint clickPoint = getPoint(t);
		if(clickPoint != null){
			double d = clickPoint.squaredDistance(x, y);
			return d;
		}
		else
			return 999999999;
	}
}
