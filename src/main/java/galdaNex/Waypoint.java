/*
 * Straight-line path from (x1,y1) at time start to (x2,y2) at time end, giving its position at any
 * time in between.
 */
package galdaNex;

public class Waypoint {
	int start, end, x1, x2, y1, y2;
	public Waypoint(int start, int end, int x1, int y1, int x2, int y2) {
		this.start = start;
		this.end = end;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}
	/**
	 * Interpolates linearly. With start 0, end 4, x1 0 and x2 8, dx is 2, so t=1 gives x=2. Times
	 * outside [start,end] give null.
	 */
	public DoublePoint getPoint(int t){
		if(t<start || t>end){
			return null;
		}
		// A single-frame span returns the first point and avoids dividing by zero.
		if(start == end){
			return new DoublePoint(x1, y1);
		}
		double dx =  (double)(x2 - x1) / (end-start);
		double dy =  (double)(y2 - y1) / (end-start);
		return new DoublePoint(x1 + dx * (t - start), y1 + dy * (t - start));
	}
	public boolean contains(int t){
		if(t<start || t>end){
			return false;
		}
		else return true;
	}
	/**
	 * Returns the squared distance from the click to the path position at t, or 999999999 when t
	 * lies outside the span.
	 */
	public double clickDistance(int x, int y, int t){
		DoublePoint clickPoint = getPoint(t);
			if(clickPoint!=null){
			double d = clickPoint.squaredDistance(x, y);
			return d;
			}
			else return 999999999;
	}

}
