package teldeTia;

/**
 * A straight path from (x1,y1) at frame start to (x2,y2) at frame end, with both ends inclusive.
 */
public class Waypoint {
	int start;
	int end;
	int x1, x2, y1, y2;

	/**
	 * The arguments are in x1, y1, x2, y2 order.
	 */
	public Waypoint(int start, int end, int x1, int y1, int x2, int y2) {
		super();
		this.start = start;
		this.end = end;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}

	/**
	 * Calculate a point on a line across a time gap
	 * 
	 * @param t time point
	 * @return interpolated point, or null if t is outside [start, end]
	 */
	public DoublePoint getPoint(int t) {
		if (t < start || t > end) {
			return null;
		} else {
			// This check avoids dividing by zero when the span is a single frame.
			if (start == end)
				return new DoublePoint(x1, y1);
			// For start 10, end 20, x1 0 and x2 50, dx is 5, so t = 14 gives x = 20.
			double dx = (x2 - x1) / (double) (end - start);
			double dy = (y2 - y1) / (double) (end - start);
			return new DoublePoint(x1 + dx * (t - start), y1 + dy * (t - start));
		}
	}

	public boolean contains(int t) {
		if (t < start || t > end)
			return false;
		else
			return true;
	}

	/**
	 * @param x
	 * @param y
	 * @param t
	 * @return 999999999 if wp doesn't contain the time, the squared distance 
	 * to the interpolated point at that time otherwise
	 */
	public double clickDistance(int x, int y, int t) {
		DoublePoint clickPoint = getPoint(t);
		if (clickPoint != null) {
			double d = clickPoint.squaredDistance((double) x, (double) y);
			return d;
		} else {
			// This sentinel exceeds any real on-screen squared distance, so it loses every
			// nearest-click comparison.
			return 9.99999999E08;
		}

	}
}
