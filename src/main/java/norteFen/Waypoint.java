/*
 * Segment moving linearly from (x1, y1) at time start to (x2, y2) at time end; other times give no
 * point.
 */
package norteFen;

public class Waypoint {
	int start, end, x1, x2, y1, y2;
	public Waypoint(int start, int end, int x1, int y1, int x2, int y2) {
		super();
		this.start = start;
		this.end = end;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}
	public DoublePoint getPoint(int t) {
		if(t >= start && t <= end) {
			// When start equals end the step is 0, so the single valid time returns (x1, y1).
			double dx = end == start ? 0 : (x2 - x1) / (double)(end - start);
			double dy = end == start ? 0 : (y2 - y1) / (double)(end - start);
			// With start 0, end 10, x1 0, x2 20, dx is 2, so t 5 gives x 10.
			return new DoublePoint(x1 + dx * (t - start),
					y1 + dy * (t - start));
		} else {
			return null;
		}
	}
	public boolean contains(int t) {
		if(t >= start && t <= end) {
			return true;
		} else {
			return false;
		}
	}
	public double clickDistance(int x, int y, int t) {
		DoublePoint clickPoint = getPoint(t);
		if(clickPoint != null) {
			double d = clickPoint.squaredDistance(x, y);
			return d;
		} else {
			return 999999999;
		}
	}
}
