package garviTec;

/**
 * A flag is a start, a finish and a start time and end time
 *
 */
public class Waypoint {

	
	int start,end;
	int x1,x2,y1,y2;

	/**
	 * @param start
	 * @param end
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public Waypoint(int start, int end, int x1, int y1, int x2, int y2) {
		this.start=start;
		this.end=end;
		this.x1=x1;
		this.x2=x2;
		this.y1=y1;
		this.y2=y2;
	}
	
	public DoublePoint getPoint(int t) {
		// Outside start..end there is no point, and the result is null.
		if (t<start||t>end) return null;
		else 
		{ 
			// This handles start==end, where the interpolation below would divide by zero.
			if (start==end) return new DoublePoint(x1,y1);
			//linear interpolate between x1,y1 & x2,y2 using t, start and end
			double dx=((double) (x2-x1))/((double) (end-start));
			double dy=((double) (y2-y1))/((double) (end-start));
			//x1 is at start
			return new DoublePoint(x1+(dx*(double) (t-start)),y1+(dy*(double) (t-start)));
		}
	}
	
	public boolean contains(int t) {
		if (t<start||t>end) return false;
		else return true;
	}
	
	public double clickDistance(int x,int y,int t) {
		DoublePoint clickPoint=getPoint(t);
		if (clickPoint!=null) {
			double d=clickPoint.squaredDistance(x,y);
			return d;
		} else {
			// The large value stands in when t is outside the waypoint's range. In range, the
			// squared distance is returned.
			return 999999999.0;
		}
	}
	
	public double getVelocity() {
		// This is distance per frame. When start==end the result is Infinity, or NaN if both
		// points also match.
		return Math.sqrt(Math.pow(x2-x1, 2)+Math.pow(y2-y1, 2))/(end-start);
	}
}
