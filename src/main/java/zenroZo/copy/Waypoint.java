package zenroZo.copy;

/**
 * 
 * A straight-line path between two points over a range of frames.
 *
 */
public class Waypoint {
	int start;
	int end;
	int x1;
	int x2;
	int y1;
	int y2;
	
	public Waypoint(int start,int end,int x1,int y1,int x2,int y2){
		this.start=start;
		this.end=end;
		this.x1=x1;
		this.x2=x2;
		this.y1=y1;
		this.y2=y2;
	}
	
	/**
	 * 
	 * @param t the frame that we are getting coordinates for.
	 * @return the interpolated DoublePoint if t falls in range of waypoint, otherwise null. 
	 */
	public DoublePoint getPoint(int t){
		if (t<start||t>end)
			return null;
		// A single-frame waypoint returns its start point, avoiding division by zero.
		if (start==end)
			return new DoublePoint(x1,y1);
		// Per-frame step: (0,0) to (10,20) over frames 5 to 15 gives (1,2) per frame, so frame 8
		// is (3,6).
		double dx = ((double)(x2-x1))/(end-start);
		double dy = ((double)(y2-y1))/(end-start);
		return new DoublePoint(x1+dx*(t-start),y1+dy*(t-start));
	}
	
	public boolean contains(int t){
		if (t<start||t>end)
			return false;
		return true;
	}
	
	public double clickDistance(int x, int y, int t) {
		DoublePoint clickPoint = getPoint(t);
		if (clickPoint != null) {
			// Squared distance, so thresholds compared against it must be squared too.
			double d = clickPoint.squaredDistance(x, y);
			return d;
		} else {
			// Large sentinel for frames outside the range, so such waypoints rank behind nearby
			// ones.
			return 999999999.0;
		}
	}
}
