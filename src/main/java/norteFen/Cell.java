/*
 * Tracks one cell as a closed ring of points for each frame, kept in `points` by frame number,
 * along with per-frame statistics, waypoints and frame markers for its life events.
 * prepareOptimization and optimizeToSpot seed a frame with a copy of the latest earlier ring and
 * reset the shared velocities in `vs`, the iteration count and the area window. iterate then moves
 * every point under image activation, an outward push, neighbour springs, a pull toward a goal and
 * repulsion from other cells, returning 1 while points still move. finalize stores a frame's
 * statistics. saveSelf and the Scanner constructor write and read the same text layout.
 */
package norteFen;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

public class Cell implements Cloneable
{
	/**
	 * Sets the angular step 2π/pcount used to lay out the seed circle in the (frame, id, x0, y0,
	 * r) constructor.
	 */
	private final static int pcount = 7;
	/**
	 * Ring vertices per frame, in ring order; a missing key means the cell has no ring in that
	 * frame, which exists, lastFrame and getCOM rely on.
	 */
	HashMap<Integer, ArrayList<DoublePoint>> points = new HashMap<Integer, ArrayList<DoublePoint>>();
	/**
	 * Sliding window of up to `window` recent areas; avgArea is kept as their mean by
	 * updateAvgArea and rebuilt by the two seeding methods.
	 */
	LinkedList<Double> areas =new LinkedList<Double>();
	int window = 10;
	double avgArea =0;
	
	/**velocity of each ring point*/
	ArrayList<DoublePoint> vs = new ArrayList<DoublePoint>();
	HashMap<Integer, CellStatistics> stats = new HashMap<Integer, CellStatistics>(); 
	ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
	/**
	 * Frame markers use -1 for unset; lifeSpan(int) combines them, and finalize clears any that
	 * fall before the frame it records.
	 */
	int Tdiv = -1;
	int Tdie = -1;
	int Tgone = -1;
	int Tbirth = -1;
	int Tenter = -1;
	int id;
	int gen = 0;
	/**
	 * Counts iterate calls since the last seeding; iterate uses it to damp velocities more
	 * strongly as calls accumulate.
	 */
	int iterations = 0;
	
	boolean debug = false;
	/**
	 * Half-width of the square of offsets sampled around each point in iterate; sampling is
	 * further limited to a disc of squared radius sr.
	 */
	private final static int SearchRadius = 10;

	/**
	 * Returns null when the frame has no ring, unlike getCenter, which needs one.
	 */
	public DoublePoint getCOM(int t)
	{
		 
		ArrayList<DoublePoint> pixs = points.get(t);
		if (pixs==null) return null;
		
		return getCOMPixels(pixs);
	}

	/**
	 * The first waypoint whose span contains t decides the position; null if none does.
	 */
	public DoublePoint getWaypointPosition(int t)
	{
		for (Waypoint w: waypoints)
		{
			if (w.contains(t))
			{
				return w.getPoint(t);
			}
		}
		return null;
	}
	
	/**
	 * @return true if [x,y] is inside the ring
	 */
	public boolean inside(double x, double y, int t)
	{
		
	  if (points.get(t)!=null)
	  {
		// Casts a horizontal line through (x,y) and counts ring edges it crosses on each side; a
		// point inside has an odd count on both sides. Example: square (0,0),(4,0),(4,4),(0,4) and
		// point (2,2): the x=0 edge gives -1, the x=4 edge gives 1, the horizontal edges give -3,
		// so left=1, right=1 and the point is inside.
		int left = 0;
		int right = 0;
		int result;
	    for (int i=0; i < points.get(t).size()-1; i++)
	    {
	       result = intersect(points.get(t).get(i).x, points.get(t).get(i).y, 
	    		   points.get(t).get(i+1).x, points.get(t).get(i+1).y,  x, y);

	       if (result == -1) left++;
	       else if (result==1) right++;
	       else if (result == 0) return true;
	       
	    }
	    // Closing edge from the last vertex back to the first.
	    result = intersect(points.get(t).get(points.get(t).size()-1).x, 
	    				points.get(t).get(points.get(t).size()-1).y,
	    				points.get(t).get(0).x, 
	    				points.get(t).get(0).y,  
	    				x, y);
	    
	    if (result == -1) left++;
	    else if (result==1) right++;
	    else if (result == 0)  return true;

	    if ((left %2 ==1) && (right%2 ==1)) return true;
	    
	    
	  }
	  return false;
	}


	/**
	 * Given a line defined by two points (x1,y1), (x2,y2) and a point (x,y) determine if the horizontal line passing through the point intersects the
	 *  first line to the right or left
	 * @return -3 if does not intersect, -1 if to the left, 1 if to the right, 0 if the point is actually on the line
	 */
	private int intersect(double x1, double y1, double x2, double y2,  double x, double y)
	{
		double xint, yint;
		double m,b;
		
		// Sloped segments are intersected via y = mx + b, vertical ones by comparing x1, and
		// horizontal ones only report a point lying on them. Example: segment (0,0)-(4,4), point
		// (1,3): m=1, b=0, xint=3 > 1, so the crossing is to the right.
		if ((x2!=x1)&&(y2!=y1)) {
		// Find m and b in the equation y = mx + b
		m = (y2-y1)/(x2-x1);
		b = y1 - m*x1;
		 // Yint is known 
		 yint = y;
		 
		// Find the x intercept of the segment and compare it to x.
		//		If it is greater than it is a right intersection
		//		If it is less than it is a left intersection
		xint = (yint-b)/m;
		
		// The crossing counts only if xint lies within the segment's x range.
		if (  (xint>=Math.min(x2,x1))&&(xint<=Math.max(x2,x1)) )
		{
			
			if (xint<x)
				return -1;  //left
			else if (xint>x)
				return 1; //right
			else return 0; // on the line
			
			
		}
		
		return -3;

		}
		
		else if (x2==x1)
		{

		// y has to be between y1 and y2 

		 if (!(  (y<=Math.max(y1,y2))&&(y>=Math.min(y1,y2)) ))
		  return -3;
		//If x1 is greater than x then it is it is a right intersection
		//If x1 is less than x then it is a left intersection
		if (x1<x)
		 return -1;
		else if (x1>x)
		 return 1;
		 if (x1 ==x)
		 return 0;
		}
		else if (y1==y2)
		{
		
		
		 if (  (y==y1)&&(x<=Math.max(x1,x2))&&(x>=Math.min(x1,x2)) )
		  return 0;
		return -3;
		}
		
		return 0;
		
	}	
	
	private synchronized DoublePoint getCOMPixels(ArrayList<DoublePoint> pts)
	{

		
		double x =0, y=0;
		
		// Summing under the list's lock; an empty list gives 0/0, so both coordinates come out
		// NaN.
		synchronized (pts)
		{
			for (DoublePoint dp : pts)
			{
				x += dp.x ; y+= dp.y;
			}
		}
		return new DoublePoint(x/pts.size(), y/pts.size());
	}
	
	public CellStatistics getStats(int t)
	{
		
		if (stats.get(t)!=null)
		{
			
			return stats.get(t);
		}

		return null;	
	}
	
	private void updateAvgArea(double test_area)
	{
		// Once the window is full, the oldest area is dropped and the mean adjusted: window 10,
		// mean 50, oldest 40, new 60 gives (500-40+60)/10 = 52. Before that it is a running mean:
		// 2 areas with mean 50 plus 80 gives (100+80)/3 = 60.
		if (areas.size()==window)
		{
			double oldA = areas.removeFirst();
			
			
			avgArea = (avgArea*window - oldA + test_area )/window;
		}
		else
		{
			avgArea = (avgArea*areas.size() + test_area )/(areas.size()+1);
		}
		
		areas.addLast(test_area);
	}
	
	public Cell(ArrayList<DoublePoint> newpoints, int frame, Cell mother, int id)
	{
		// Copies the list so later changes to the caller's list do not alter the stored ring; the
		// DoublePoint objects themselves are shared.
		ArrayList<DoublePoint> cpy = new ArrayList<DoublePoint>();
		cpy.addAll(newpoints);
		points.put(frame, cpy);
		
		// Without a mother, Tbirth stays -1 and gen stays 0.
		if (mother!=null) 
		{
			Tbirth = frame;
			gen = mother.gen+1;
			
		}
		this.id = id;
	}

	public Cell(int frame, int current_id, double x0, double y0, double r)
	{
		// Lays the seed points on a circle of radius r around (x0,y0), stepping the angle by
		// 2π/pcount.
		Tenter = frame;
		id = current_id;
		ArrayList<DoublePoint> a = new ArrayList<DoublePoint>();
		double a0=0;
		double da = 2*Math.PI/pcount;
		for (; a0 < 2*Math.PI; a0+=da)
		{
			a.add(new DoublePoint(x0+ r*Math.cos(a0), y0+r*Math.sin(a0)));
		}
		points.put(frame, a);
	}


	public void addWaypoint(int t, int x, int y)
	{
		if (waypoints.size()>0)   // add a new waypoint to the last one's end point
		{
			Waypoint last = waypoints.get(waypoints.size()-1);
			waypoints.add(new Waypoint(last.end, t, last.x2, last.y2, x, y));
		}
		else 
		{
			// The first waypoint starts at lastFrame(t), the latest frame at or before t that has
			// a ring, or -1 if there is none.
			int last = lastFrame(t);
			waypoints.add(new Waypoint(last, t, x, y, x,y ));
		}
	}
	
	public Cell(Scanner s)
	{
		
		String s2 = s.nextLine();
		
		
		
		// Header fields follow saveSelf: id, Tdiv, Tdie, Tgone, Tbirth, Tenter, gen.
		String[] f2 = s2.split(",");
		
		id = Integer.parseInt(f2[0]);
		
		
		Tdiv = Integer.parseInt(f2[1]);
		Tdie = Integer.parseInt(f2[2]);
		Tgone = Integer.parseInt(f2[3]);
		Tbirth = Integer.parseInt(f2[4]);
		
		Tenter = Integer.parseInt(f2[5]);
		gen = Integer.parseInt(f2[6]);

		s2 = s.nextLine();
		
		while (s2.compareTo("PIXELS")!=0)
		{
			// Blank lines between statistics rows are skipped.
			if (s2.length()>0)
			{
				String[] framedata = s2.split(",");
			
				// saved column order is mass, area, avg_area, compactness, ...
				stats.put(Integer.parseInt(framedata[0]), new CellStatistics(Float.parseFloat(framedata[1]), 
						Short.parseShort(framedata[2]),
						Float.parseFloat(framedata[4]),
						Float.parseFloat(framedata[3]),
						Short.parseShort(framedata[5]),
						Short.parseShort(framedata[6]),
						Short.parseShort(framedata[7]),
						Float.parseFloat(framedata[8])
						));
			}
			s2 = s.nextLine();
		}
		
		
		s2 = s.nextLine();
		
		while (s2.compareTo("END CELL")!=0)
		{
			String[] pcells = s2.split(",");
			
			ArrayList<DoublePoint> coords = new ArrayList<DoublePoint>();
			
			// Fields after the frame number are x,y pairs; the bound stops before an unpaired
			// trailing field.
			for (int i=1; i<(pcells.length-1); i+=2)
			{
				DoublePoint dp = new DoublePoint(Double.parseDouble(pcells[i]), Double.parseDouble(pcells[i+1]));
				coords.add(dp);
			}
			points.put(Integer.parseInt(pcells[0]), coords);
			
			s2 = s.nextLine();
			
		}
	}
	

	public void prepareOptimization(int frame)
	{
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
        
		synchronized (newpoints)
		{
			// Seeds from the latest ring before `frame`; if there is none, it falls back to the
			// latest ring at any frame up to 999999.
			int last_frame = lastFrame(frame-1);
			ArrayList<DoublePoint> dpts = points.get(last_frame);
			if (dpts==null) 
			{
				int n = lastFrame(999999);
				dpts = points.get(n);
				
			}
			vs.clear();
			iterations = 0;

			/// fill up/update area window
			areas.clear();
			avgArea =0;
			for (int j=0; j<window; j++)
			{
				// Frames without a ring give NaN, which fails a>0, so they and zero areas are left
				// out; if none qualify, avgArea becomes 0/0, which is NaN.
				double a = (double)getArea(last_frame-j);

				if (a>0)
				{
					areas.add(a);
					avgArea+=a;
				}
			}
			
			avgArea = avgArea/(double)areas.size();
			
			for (int i=0; i<dpts.size(); i++)
			{
				// Cloned so moving the new frame's points leaves the earlier frame's ring
				// unchanged; vs gets one zero velocity per point because iterate indexes it by
				// point position.
				newpoints.add(dpts.get(i).clone());
				vs.add(DoublePoint.getORIGIN());
			}

			
			points.put(frame, newpoints);
		}
		
	}
	public void optimizeToSpot(int frame, double x, double y, HashSet<Cell> Cells, int[][] activations, Display disp)
	{
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();

		synchronized (newpoints)
		{
			int last_frame = lastFrame(frame-1);
			ArrayList<DoublePoint> dpts = points.get(last_frame);
			// Returns with nothing changed if no earlier frame has a ring.
			if (dpts==null) return;
			
			DoublePoint oldcenter = getCOM(last_frame);
			
			vs.clear();
			iterations = 0;

			areas.clear();
			avgArea =0;
			for (int j=0; j<window; j++)
			{
				double a = (double)getArea(last_frame-j);
				
				
				if (a>0)
				{
					areas.add(a);
					avgArea+=a;
				}
			}
			
			avgArea = avgArea/(double)areas.size();
			
			// move the last ring so its center sits on the target spot
			for (int i=0; i<dpts.size(); i++)
			{
				// Shifts the previous ring so its centroid lands on (x,y), keeping its shape.
				newpoints.add((dpts.get(i).minus(oldcenter)).plus(new DoublePoint(x,y)));
				vs.add(DoublePoint.getORIGIN());
			}

			
			points.put(frame, newpoints);
			
			DoublePoint to = new DoublePoint(x,y);
			

			// Runs until iterate reports 0 (settled) or -1 (NaN force), then repaints the whole
			// display.
			while (iterate( activations, Cells, frame, to)==1) { }
			
			disp.paintImmediately(0,0,disp.getWidth(), disp.getHeight());
			
		}
	}
	
	
	
	
	public boolean exists(int t)
	{
		if (points.get(t) != null) return true;
		else return false;
	}
	
	public int lifeSpan(int t)
	{
		// Takes the latest end marker, or t if none is set, minus the later of Tenter and Tbirth:
		// Tenter 5, Tbirth -1, all ends -1 and t=20 give 15.
		int a = Math.max(Tdiv, Math.max(Tgone, Tdie));
		if (a==-1) a=t;
		
		return a - Math.max(Tenter, Tbirth);
	}
	
	
	
	public int lifeSpan()
	{
		// Counts frames that hold a ring, not a frame difference.
		return points.size(); 
	}
	
	public int lastFrame(int t)
	{

		// Scans down from t; gives -1 when no ring exists at or below t, including for any
		// negative t.
		for (int i=t; i>=0; i--)
		{
			if (points.get(i)!=null)
				return i;
		}
		return -1;
	}

	public double getArea(int t)
	{
		ArrayList<DoublePoint> dpts = points.get(t);
		if (dpts!=null)
		{
		// Shoelace formula, with abs making it independent of ring direction: square
		// (0,0),(4,0),(4,4),(0,4) sums to 32, giving an area of 16.
		double area=0;
		for (int i=0; i<dpts.size()-1; i++)
		{
			area+=dpts.get(i).x*dpts.get(i+1).y-dpts.get(i).y*dpts.get(i+1).x;
		}
		area+=dpts.get(dpts.size()-1).x*dpts.get(0).y-dpts.get(dpts.size()-1).y*dpts.get(0).x;
		return Math.abs(0.5*area);
		}
		return Double.NaN;
	}

	public DoublePoint getCenter(int t)
	{
		double x=0,y=0;

		// Iterating a missing ring throws NullPointerException; an empty ring yields the origin.
		for (DoublePoint dp : points.get(t))
			{
				x+=dp.x;
				y+=dp.y;
			}
		
		if (points.get(t).size()>0)
			return (new DoublePoint(x,y)).scale(1.0/(points.get(t).size()));
		else return DoublePoint.getORIGIN();
	}


	public void circularize(int t) 
	{
		// Reorders the ring at t so consecutive points are near each other: pairs are sorted by
		// distance, the shortest edges are greedily kept with at most two per point, points left
		// with fewer than two links are spliced into kept edges, and the links are walked from
		// point 0.
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
		
		ArrayList<DoublePoint> dpts = points.get(t);
		ArrayList<ShortPoint> edgeConnections = new ArrayList<ShortPoint>();
		ArrayList<Double> edgeDistances = new ArrayList<Double>();
		
	
		
	
		/// First lets find all the possible edges with length and sort them
		
		for (int i=0; i<dpts.size();i++)
		{
			
			for (int j=i+1; j < dpts.size();j++)
			{
				double dist = dpts.get(i).squaredDistance(dpts.get(j));

				int d=0;
				
				while ((d<edgeConnections.size()) && (edgeDistances.get(d) < dist)) d++;
				
				edgeConnections.add(d, new ShortPoint(i,j));
				edgeDistances.add(d, dist);

			}
		}
		
		/// now we know the connections ordered by increasing distance
		
		int[] edgeCounts = new int[dpts.size()]; 
		
		// For each point, its up to two neighbours as (x,y), with -1 marking an empty slot.
		HashMap<Integer, ShortPoint> pointsConnection = new HashMap<Integer,ShortPoint>();
		ArrayList<ShortPoint> finalEdges = new ArrayList<ShortPoint>();
		
		/// greedily connect the closest pairs, each point gets at most two edges
		
		while (edgeConnections.size()>0)
		{
			ShortPoint next = edgeConnections.remove(0);
			
			// An edge is kept only if neither end already has two links.
			if ((edgeCounts[next.x] < 2) && (edgeCounts[next.y] < 2))
			{
				
				
				edgeCounts[next.x]++;
				edgeCounts[next.y]++;

				if (pointsConnection.get((int)next.x)!=null)
					pointsConnection.put((int)next.x, new ShortPoint(pointsConnection.get((int)next.x).x, next.y)); /// add the other end as connected
				else pointsConnection.put((int)next.x, new ShortPoint(next.y, -1));
				
				
				if (pointsConnection.get((int)next.y)!=null)
					pointsConnection.put((int)next.y, new ShortPoint(pointsConnection.get((int)next.y).x, next.x)); /// add the other end as connected
				else pointsConnection.put((int)next.y, new ShortPoint(next.x, -1));
				
				finalEdges.add(next);
				
			}
			
		}
		
		
		
		ArrayList<Integer> deadends = new ArrayList<Integer>();
		
		for (int i=0; i< edgeCounts.length; i++)
		{
			if (edgeCounts[i]<2)
					deadends.add(i);
		}
		DoublePoint com = getCenter(t);
		// Each pass handles the remaining dead end nearest the ring's centre.
		while (deadends.size()>0)
		{
			double mindeadend = 99999999;
			int mip=-1;
			for (int i=0; i<deadends.size(); i++)
			{
				double  dst = dpts.get(deadends.get(i)).squaredDistance(com);
				if (dst < mindeadend) 
				{
					mindeadend = dst;
					mip = deadends.get(i);
				}
			}
			
			// A dead end that kept one link from the greedy pass gets two new ones, so that link
			// is dropped first; its other end is a dead end too and is spliced in later.
			for (int j=finalEdges.size()-1; j>=0; j--)
				if (finalEdges.get(j).x==mip || finalEdges.get(j).y==mip) finalEdges.remove(j);
			{
				double min = 999999999;
				// finalEdges must still hold an edge here, or get(0) throws.
				ShortPoint bestSP = finalEdges.get(0);
				
				// Chooses the kept edge whose endpoints have the smallest average distance to the
				// dead end.
				for (int j=0; j<finalEdges.size(); j++)
				{
					ShortPoint sp2 = finalEdges.get(j);
					double avg = 0.5*(dpts.get(sp2.x).distanceTo(dpts.get(mip)) +
										dpts.get(sp2.y).distanceTo(dpts.get(mip))
										);
					if (avg<min) 
					{
						min = avg;
						bestSP = sp2;
					}
					
				}
				
				/// disconnect bestSP clip on mip
				
				int xp = pointsConnection.get((int)bestSP.x).x;
				int xn = pointsConnection.get((int)bestSP.x).y;
				int yp = pointsConnection.get((int)bestSP.y).x;
				int yn = pointsConnection.get((int)bestSP.y).y;
				
				// In each endpoint, the slot that held the other endpoint is replaced by mip, so
				// the edge x–y becomes x–mip–y.
				if (xp==bestSP.y)
				{
					pointsConnection.put((int)bestSP.x, new ShortPoint(mip, xn));	
				}
				else 
				{
					pointsConnection.put((int)bestSP.x, new ShortPoint(xp, mip));	
				}
				
				if (yp==bestSP.x)
				{
					pointsConnection.put((int)bestSP.y, new ShortPoint(mip, yn));	
				}
				else 
				{
					pointsConnection.put((int)bestSP.y,new ShortPoint(yp, mip));	
				}
				
				// mip's neighbours become exactly the two endpoints, replacing any it had.
				pointsConnection.put(mip, new ShortPoint((int)bestSP.x, (int)bestSP.y));				
				
				deadends.remove( deadends.indexOf(mip) );
				finalEdges.remove(bestSP);
				finalEdges.add(new ShortPoint((int)bestSP.x, mip));
				finalEdges.add(new ShortPoint(mip, (int)bestSP.y));
				
				
				
			}
			
			
		}
		
		// Walks from point 0, at each step moving to whichever neighbour is not the previous
		// point, until every point has been emitted once as a clone.
		int v = 0;
		int vp = -1;
		
		while (newpoints.size()<dpts.size())
		{
			if (v==-1) System.err.println("!");
			newpoints.add(dpts.get(v).clone());
			ShortPoint n = pointsConnection.get(v);
			
			
			if (n.x!=vp) 
			{
				vp = v;
				v = n.x;
			}
			else 
			{
				vp = v;
				v = n.y;
			}
		}
		points.put(t, newpoints);
		
		
		
	}	
	
	/**
	 * 
	 * @param activation energy field for amoeba ring to deform in
	 * @param Cells to repel from
	 * @param t time point
	 * @param to driving force point (applied to center of amoeba)
	 * @return 1 while points are still moving, 0 once settled, -1 if a force became NaN
	 */
	public int iterate(int[][] activation, Collection<Cell> Cells, int t, DoublePoint to)
	{
		
		iterations++;
		
		DoublePoint com;
		com = getCenter(t);

			ArrayList<DoublePoint> dpts = points.get(t);
			boolean changing = false;
			double current_area = getArea(t);
			// c_r is the radius of a circle with the current area, clamped to [1,25] for rd: area
			// 314.159 gives c_r = 10 and rd = 10.
			double c_r = Math.sqrt(current_area/3.14159);
			double rd = Math.max(1, Math.min(25,c_r));
			// sr limits sampling to offsets within distance 10 of the point.
			double sr = 100.0;

			
			for (int t2=0; t2<dpts.size(); t2++)
			{
				DoublePoint loc = dpts.get(t2);
				DoublePoint force = DoublePoint.getORIGIN();
				

				int a =0;
				double ef = 0;

				//determine a loose circle around the point to test activation
					boolean on_off = true;
					// Each offset in the disc adds a push along its direction weighted by
					// activation/(1+d²); offsets outside the array throw and are dropped by the
					// catch, so fewer samples count near image edges.
					for (int i=-SearchRadius; i<=SearchRadius; i++)
					{

						for (int j=-SearchRadius; j<=SearchRadius; j++)
						{
						
							DoublePoint test = new DoublePoint(1.0*i, 1.0*j);
							if (test.squaredDistance(0, 0) <=sr)
							{

								{
									try
									{
										{
											force.add(test.normalized().scale(
												activation[(int)(loc.x+test.x)][(int)(loc.y+test.y)]
														/(1+test.squaredDistance(0,0))));
											ef += activation[(int)(loc.x+test.x)][(int)(loc.y+test.y)]/(0.5+test.squaredDistance(0,0));
											a++;
										}
									}
									catch (Exception e) 
									{ 
										
									}
								}
							}
							
						}
						
					}
					{
						// Scales the activation push by 1/(1+500a); with all 317 disc offsets
						// inside the image, that is 1/158501.
						force.multiply(1.0/(1.0 +(a)*500));
						
						/// push the point outward, away from the center
						DoublePoint dcom = com.minus(loc);
						// dcom points toward the centre, so scaling by -0.3 gives a constant
						// outward push of length 0.3.
						force.add(dcom.normalized().scale(-0.3));
	
						/// make a curve using a spring model			
						double l;
						
						double theta;
						DoublePoint dp2;
						double d,kpoint,ddl;
						
						
						theta = 1.2566370614359172;
						// Spring rest length grows with rd: rd=10 gives about 10·(1-0.309)·1.2 ≈
						// 8.29.
						l = rd * (1 - Math.cos(theta))*1.2;
						
							// left spring force
							int lp = t2-1;
							// Neighbour indices wrap around so the ring stays closed.
							if (lp < 0) lp = dpts.size()-1;
							dp2 = dpts.get(lp);
							d = loc.distanceTo(dp2);
	
							kpoint = 0.5;
							ddl = Math.pow(d-l, 2);
							// The spring pulls toward the neighbour when stretched and pushes away
							// when compressed, with magnitude 0.5·(d-l)²: d=10 and l=8 give 2.
							if (d-l > 0)
							{
								force.add(dp2.minus(loc).normalized().scale(kpoint * (ddl)));
								
							}
							else
							{
								force.add(dp2.minus(loc).normalized().scale(-kpoint * (ddl)));
								
							}
					
							
							// right spring force
							int rp = (t2+1)%dpts.size();
							dp2 = dpts.get(rp);
							d = loc.distanceTo(dp2);
	
							kpoint = 0.5;
							ddl = Math.pow(d-l, 2);
							if (d-l > 0)
							{
								force.add(dp2.minus(loc).normalized().scale(kpoint * (ddl)));
							}
							else
							{
								force.add(dp2.minus(loc).normalized().scale(-kpoint * (ddl)));
							}
						
						/// pull toward the goal point
						force.add(to.minus(com).scale(0.001*to.squaredDistance(com)));

						
						// repel from the centers of the other cells
						if (Cells!=null)
						{
							for (Cell another: Cells)
							{
								// Repulsion from each other cell's centre has magnitude about
								// 5d/(1+d²); each of those cells needs a ring at t.
								if (another.id!=this.id)
									force.add(loc.minus(another.getCenter(t)).scale( 5.0/(1+loc.squaredDistance(another.getCenter(t)))));
							}
						}
						
						// Returns before touching velocities, so a NaN force never reaches the
						// ring.
						if (Double.isNaN(force.x) || Double.isNaN(force.y))
							return -1;
						
						vs.get(t2).add(force);
						// Damping of 50/(49+iterations) is 1.0 on the first call and 0.5 on the
						// 51st, so repeated calls slow the points.
						vs.get(t2).multiply(50.0/(49.0 + iterations));

						// Speed is capped at 1 per call, and the ring counts as still moving only
						// while some point moves more than 0.5.
						if (vs.get(t2).magnitude() > 1)
						{
							vs.get(t2).multiply(1.0/vs.get(t2).magnitude()); ///cap the speed at 1
						}
						loc.add(vs.get(t2));
						
						if (vs.get(t2).magnitude() > 0.5) changing = true;
						
						if (debug)	System.err.println(t2 + "=" + loc.toString() + ":" + vs.get(t2).toString() + ":" + force.toString() + "" + " currentR "+ loc.distanceTo(com));
					}

			}
				

		if (changing)
			return 1;
		else return 0;
	
	}
	
	/**
	 * Records the statistics of frame t and updates the running area average
	 * @param t
	 */
	public void finalize(BufferedImage img, int t, float fate_score)
	{

		if (points.get(t) == null) return;
		
		// Markers earlier than t are cleared to -1; markers at or after t are kept.
		if (Tdiv < t) 
		{
			Tdiv = -1;
		}
		if (Tdie < t)
		{
			Tdie = -1;
		}
		if (Tgone <t)	
		{
			Tgone = -1;
		}
		
		DoublePoint com = this.getCOM(t);
		CellStatistics cs;
		try{
			
			double area = getArea(t);
			
			updateAvgArea(area);
			short x,y;
			
			x = (short)(int)com.x; y = (short)(int)com.y;
			float avg_area_save = (float)avgArea;
			// Mass is the volume of a sphere whose cross-section has this area: area 100π gives
			// radius 10 and about 4188.8. The area is truncated to a short, and max_brightness is
			// stored as 0.
			cs = new CellStatistics((float)(4.0/3.0*Math.PI*Math.pow(area/Math.PI, 1.5)), 
					 (short)(int)area,
					 (float)getCompactness(t),
					 avg_area_save,
					 x,
					 y,
					 (short)0,
					 fate_score);
			stats.put(t, cs);
			
		}
		catch (NullPointerException e)
		{ System.err.println("NULL"); }
		
	}
	
	
	public LinkedList<DoublePoint> getPoints(int t)
	{
		LinkedList<DoublePoint> intPoints = new LinkedList<DoublePoint>();
		
		DoublePoint v,cur;
		double oldx=0,oldy=0;
		
		for (int i=0; i<points.get(t).size()-1; i++)
		{
			// Samples each edge in steps of 0.5 from its start until within √0.15 of the next
			// vertex, skipping exact repeats: edge (0,0)-(2,0) yields x = 0, 0.5, 1.0 and 1.5.
			v = points.get(t).get(i+1).minus(points.get(t).get(i)).normalized().scale(0.5);
			cur = points.get(t).get(i);
			while (cur.squaredDistance(points.get(t).get(i+1))>0.15)
			{
				double newx = cur.x;
				double newy = cur.y;
				if ((newx!=oldx)||(newy!=oldy)) intPoints.add(new DoublePoint(newx, newy));
				oldx = newx; oldy = newy;
				
				cur = cur.plus(v);
			}
		}

				
		// Same sampling along the closing edge from the last vertex to the first.
		v = points.get(t).get(0).minus(points.get(t).get(points.get(t).size()-1)).normalized().scale(0.5);
		cur = points.get(t).get(points.get(t).size()-1);
		while (cur.squaredDistance(points.get(t).get(0))>0.15)
		{
			double newx = cur.x;
			double newy = cur.y;
			if ((newx!=oldx)||(newy!=oldy)) intPoints.add(new DoublePoint(newx, newy));
			oldx = newx; oldy = newy;
			
			cur = cur.plus(v);
		}
		
		return intPoints;
	}
	public double squaredDistanceTo(Cell amoeba, int t)
	{


		// Both cells need a ring at t.
		return (getCenter(t).squaredDistance(amoeba.getCenter(t)));



	}

	/**
	 * 
	 * @param t
	 * @return 4*pi*area/perimeter^2, which is 1 for a circle and smaller for less round shapes
	 */
	public double getCompactness(int t)
	{
		
		return 4.0*Math.PI*getArea(t)/Math.pow(getPerimeter(t),2.0);
	}
	
	
	private double getPerimeter(int t)
	{
		double perim = 0.0;
		
		// Sums consecutive edge lengths; the closing edge is added after the loop.
		for (int i=1; i<points.get(t).size(); i++)
		{
			perim += points.get(t).get(i).distanceTo(points.get(t).get(i-1));
		}
		
		perim+= points.get(t).get(0).distanceTo(points.get(t).get(points.get(t).size()-1));
		
		return perim;
		
	}
	
	public short getAverageNonEdgeBrightness(BufferedImage img, int t)
	{
		double avg = 0;
		
		LinkedList<DoublePoint> pix = getPoints(t);
			// Averages Static.gray at each rounded outline sample from getPoints; with no samples,
			// avg is NaN, which the int cast turns into 0.
			for (DoublePoint sp: pix)
					{
			
						short x = (short)Static.gray(img,(int) Math.round(sp.x), (int) Math.round(sp.y));
						avg+=x;
					}
		avg/=pix.size();
		
		return (short)(int)avg;
	}
	
	public void saveSelf(PrintWriter pw)
	{
		String out="";
		
		StringBuilder sb = new StringBuilder();
	
			
			
			sb.append(id);
			
			sb.append(",");
			sb.append(Tdiv);
			sb.append(",");
			sb.append(Tdie);
			sb.append(",");
			sb.append(Tgone);
			sb.append(",");
			sb.append(Tbirth);
			sb.append(",");
			sb.append(Tenter);

			sb.append(",");
			sb.append(gen);

			sb.append(Static.newline);
			
			// Each statistics row already ends in a newline from CellStatistics.toString, so none
			// is appended here.
			for (int t : stats.keySet())
			{
				if (stats.get(t)!=null)
				{
				
					sb.append(t);
					sb.append(",");
					sb.append(stats.get(t).toString());
				
				}
			}

			sb.append("PIXELS" + Static.newline);

			// Frames are written in HashMap order; the reader keys each row by its frame number,
			// so order does not matter.
			for (int frame : points.keySet())
			{

				if (points.get(frame)!=null)
				{
					sb.append(frame);
					for (DoublePoint dp : points.get(frame))
					{
						// Locale.US keeps "." as the decimal separator that Double.parseDouble
						// expects when reading back.
						sb.append(String.format(Locale.US, ",%3.3f,%3.3f", dp.x, dp.y));
					}
					sb.append(Static.newline);
				}
			}
			
			sb.append("END CELL"+ Static.newline);
			pw.print(sb.toString());

	}
}
