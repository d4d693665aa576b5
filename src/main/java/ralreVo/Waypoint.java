package ralreVo;

/**
 * Straight-line path between two clicked positions over the time range start..end.
 */
public class Waypoint {
	
	//Position and time of the previous mouse click of a point
	int x1;
	int y1;
	int start;
	
	
	//Position and time of the next mouse click
	int x2;
	int y2;
	int end;
	
	//R: Tracking data that corresponds to two time points
	//PO: One waypoint
	public Waypoint(int start, int end, int x1, int y1, int x2, int y2)
	{
		this.start = start;
		this.end = end;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}
	
	//R: The time
	//PO: A point between the two coordinates if time falls between
	//start and end.  Otherwise return null.
	public DoublePoint getPoint(int t)
	{
		if ((t>=start) && (t <= end))
		{
			// Linear interpolation, e.g. start 10, end 20, x1 0, x2 100 gives x 50 at t 15.
			double dx = end == start ? 0 : ((double)x2-(double)x1)/(end-start);
			double dy = end == start ? 0 : ((double)y2-(double)y1)/(end-start);
			return new DoublePoint(x1+dx*(t-start),y1+dy*(t-start));
		}
		else
		{
			return null;
		}
	}
	
	//Whether time t is between start and end
	public boolean contains(int t) {
		if ((t>=start) && (t <= end))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	//Squared distance from (x,y) to the interpolated point at time t,
	//or a very large value if t is outside this waypoint
	public double clickDistance(int x, int y, int t)
	{
		DoublePoint clickPoint = getPoint(t);
		if (clickPoint != null)
		{
			double d = clickPoint.squaredDistance(x,y);
	        return d;
		}
		else
		{
			// Sentinel so a time outside start..end makes this waypoint compare as far away.
			return 999999999.0;
		}
	}
}
