/*
 * Models one tracked cell across the frames of an image sequence. For each frame it keeps a
 * polygon outline, statistics computed from that outline, and a path of waypoint segments that can
 * be edited. A frame's outline is seeded by prepareOptimization or prepareOptimizationNoSpots. The
 * seed is a circle on a gradient hotspot, a copy of an earlier outline, or a daughter circle sized
 * from the mother. iterate then moves it, its return value reporting whether it still moves, and
 * finalize records it into stats and the Tmin/Tmax span, which the mass fits read later. saveSelf
 * writes a text block that the Scanner constructor reads back, and -1 in the T fields means that
 * event has not happened.
 */
package teldeTia;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class Cell implements Cloneable{
	/**
	 * Outline vertices per frame, in order around the polygon; getArea, inside and getPerimeter
	 * treat the last vertex as joined to the first.
	 */
	HashMap<Integer, ArrayList<DoublePoint>> points = new HashMap<Integer, ArrayList<DoublePoint>>();
	/**
	 * Number of past frames whose areas are averaged when a new frame is seeded.
	 */
	int window = 50;
	/**
	 * Target area that iterate's expansion and contraction forces pull the outline toward; the
	 * prepare methods set it.
	 */
	double avgArea;
	/**
	 * One velocity per moved vertex, rebuilt by the prepare methods and damped inside iterate.
	 */
	ArrayList<DoublePoint>vs = new ArrayList<DoublePoint>();
	/**
	 * Statistics per frame, filled by finalize and the reading constructor; the mass fits
	 * overwrite modeledMass and fate_score in these entries.
	 */
	HashMap<Integer, CellStatistics> stats = new HashMap<Integer, CellStatistics>();
	/**
	 * Ordered path segments, each spanning frames start..end from (x1,y1) to (x2,y2);
	 * removeWaypoint and takeOver make neighbouring segments share a frame and position.
	 */
	ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();

	/**
	 * Only the first pcount vertices are moved by iterate, so an outline being optimised needs at
	 * least this many vertices.
	 */
	private static final int pcount = 10;
	/**
	 * Radius in pixels of the disc sampled around each vertex in iterate, and half-width of the
	 * square searched for hotspot centres.
	 */
	private static final int searchRadius = 10;
	private static final int gradientRadius = 10;
	/**
	 * Squared radius inside which gradient values above 10000 count as nearby edge pixels,
	 * compared without square roots.
	 */
	private static final int nearbyEdgeRadiusSquared = 5*5;

	Tracker track = null;
	/**
	 * Count of iterate calls since the last prepare; it drives the velocity damping.
	 */
	int iterations;

	/**
	 * Frames of division, death, leaving, birth and entry; -1 means the event has not occurred,
	 * which lifeSpan and lastFrame rely on.
	 */
	int Tdiv=-1;
	int Tdie=-1;
	int Tgone=-1;
	int Tbirth=-1;
	int Tenter=-1;
	int id;
	int gen=0;
	int motherId=-1;
	/**
	 * Span of frames recorded by finalize or read from file; the sentinels let the first recorded
	 * frame set both ends.
	 */
	int Tmin=999999;
	int Tmax=0;
	boolean debug=false;

	/**
	 * Seeds the outline at frame t by searching hotspots within searchRadius of (x,y) for a circle
	 * of radius 2 to 10.
	 */
	public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int t, int id, int x, int y){
		this.track = track;
		iterations = 0;
		this.Tenter = t;
		this.id = id;
		jumpToBestSpotNearby(gradient, hotspots, x, y, searchRadius, t,2,10);
	}
	/**
	 * Same as the previous constructor, but the search only tries radius r.
	 */
	public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int t, int id, int x, int y, int r){
		this.track = track;
		iterations = 0;
		this.Tenter = t;
		this.id = id;
		jumpToBestSpotNearby(gradient, hotspots, x, y, searchRadius, t,r,r);
	}
	/**
	 * Creates a daughter at frame t. It marks the mother's division at t, takes the generation one
	 * past hers (a mother at -1 passes -1 on), and starts the path with a zero-length waypoint at
	 * (x,y). No outline is set here; prepareOptimization on the birth frame sizes it from the
	 * mother.
	 */
	public Cell(int t, int id, int x, int y, Cell mother){
		this.track = mother.track;
		iterations = 0;
		this.Tbirth = t;
		mother.Tdiv=t;
		this.id = id;
		this.motherId = mother.id;
		if(mother.gen>-1)this.gen=mother.gen+1;
		else this.gen=-1;
		waypoints.add(new Waypoint(t,t,x,y,x,y));
	}
	/**
	 * Reads one block in the layout saveSelf writes: a header of eight integers, statistics lines
	 * until PIXELS, outline lines until WAYPOINTS or END CELL, then optional waypoint lines until
	 * END CELL. A parse failure or the end of input is printed to stderr and leaves the cell
	 * partly filled.
	 */
	public Cell(Tracker track, Scanner s){
		this.track = track;
		try{
			String[] header = s.nextLine().split(",");
			id = Integer.parseInt(header[0]);
			Tdiv = Integer.parseInt(header[1]);
			Tdie = Integer.parseInt(header[2]);
			Tgone = Integer.parseInt(header[3]);
			Tbirth = Integer.parseInt(header[4]);
			Tenter = Integer.parseInt(header[5]);
			gen = Integer.parseInt(header[6]);
			motherId = Integer.parseInt(header[7]);
			
			String line = s.nextLine();
			while(line.compareTo("PIXELS")!=0){
				if(line.length()>0){
					String[] split = line.split(",");
					int frame = Integer.parseInt(split[0]);
					// Empty lines are skipped; columns 3 and 4 are passed to CellStatistics in
					// swapped order, and each frame read widens Tmin/Tmax.
					stats.put(frame, new CellStatistics(Float.parseFloat(split[1]), Short.parseShort(split[2]), Float.parseFloat(split[4]), Float.parseFloat(split[3]), Short.parseShort(split[5]), Short.parseShort(split[6]), Short.parseShort(split[7]), Float.parseFloat(split[8])));
					if(frame>Tmax)Tmax = frame;
					if(frame<Tmin)Tmin = frame;
				}
				line = s.nextLine();
			}
		
			line = s.nextLine();
			while(line.compareTo("WAYPOINTS")!=0 && line.compareTo("END CELL")!=0){
				String[] split = line.split(",");
				ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
				// Coordinates follow the frame number in x,y pairs; the bound split.length-1 drops
				// an unpaired trailing value.
				for(int i=1;i<split.length-1;i+=2)
					list.add(new DoublePoint(Double.parseDouble(split[i]), Double.parseDouble(split[i+1])));
				points.put(Integer.parseInt(split[0]), list);
				line = s.nextLine();
			}
			if(line.compareTo("WAYPOINTS")==0){
				line = s.nextLine();
				while(line.compareTo("END CELL")!=0){
					String[] split = line.split(",");
					Waypoint w = new Waypoint(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]), Integer.parseInt(split[4]), Integer.parseInt(split[5]));
					waypoints.add(w);
					line = s.nextLine();
				}
			}
		}catch(Exception e){
			System.err.println("Error when reading a cell from file: "+e.getMessage());
		}
	}

	/**
	 * Deletes the first waypoint whose span contains t. If segments exist on both sides, they are
	 * joined at the integer midpoint of the gap in frame and position. A neighbour ending at frame
	 * 10, x 4, and one starting at frame 20, x 8, both move to frame 15, x 6. A segment at either
	 * end of the list is simply removed.
	 */
	public void removeWaypoint(int t){
		int insert=0;
		while(insert<waypoints.size()){
			if(!waypoints.get(insert).contains(t))insert++;
			else{
				if(insert>0&&insert<waypoints.size()-1){
					Waypoint before = waypoints.get(insert-1);
					Waypoint after = waypoints.get(insert+1);
					int x = (before.x2+after.x1)/2;
					int y = (before.y2+after.y1)/2;
					int newt = (before.end+after.start)/2;
					after.x1=x; before.x2=x;
					after.y1=y; before.y2=y;
					after.start=newt; before.end=newt;
					waypoints.remove(insert);
				}else {
					waypoints.remove(insert);
				}
				break;
			}
		}
	}
	
	/**
	 * Extends the path through (x,y) at frame t. Before the first segment or after the last, a new
	 * segment bridges from that end to t. Inside the path, each segment containing t is split in
	 * two at t, and a half spanning no frames is not inserted. With no waypoints yet, a segment
	 * fixed at (x,y) runs from lastFrame(t) to t.
	 */
	public void addWaypoint(int t, int x, int y){
		if(waypoints.size()>0){
		
			int mint = waypoints.get(0).start;
			int maxt = waypoints.get(waypoints.size()-1).end;
			if(mint>t){ 
				Waypoint first = waypoints.get(0);
				waypoints.add(0,new Waypoint(t,first.start,x,y,first.x1,first.y1));
			}
			else if(maxt<t){
				Waypoint last = waypoints.get(waypoints.size()-1);
				waypoints.add(new Waypoint(last.end, t, last.x2, last.y2, x, y));
			}
			else {
				for(int insert=0;insert<waypoints.size();insert++){
					if(waypoints.get(insert).contains(t)){
						Waypoint replaced = waypoints.get(insert);
						Waypoint newpoint1 = new Waypoint(replaced.start, t,replaced.x1,replaced.y1,x,y);
						waypoints.remove(insert);
						Waypoint newpoint2 = new Waypoint(t, replaced.end,x,y,replaced.x2,replaced.y2);
						// newpoint2 is inserted first and newpoint1 then goes to the same index,
						// so the earlier half ends up in front.
						if(newpoint2.end!=newpoint2.start)waypoints.add(insert, newpoint2);
						if(newpoint1.end!=newpoint1.start)waypoints.add(insert, newpoint1);
					}
				}
			}
		}else {
			// With an empty path lastFrame finds no covered frame and returns the entry frame, or
			// 0 when none is set.
			int last = lastFrame(t);
			waypoints.add(new Waypoint(last, t,x,y,x,y));
		}
	}
	
	/**
	 * Returns the position on the first segment containing t, or null when the path does not cover
	 * t; lastFrame uses this null to find covered frames.
	 */
	public DoublePoint getWaypointPosition(int t){
		for(Waypoint w : waypoints)
			if(w.contains(t)){
				return w.getPoint(t);
			}
		return null;
	}
	
	public Waypoint getWaypointAt(int t){
		for(Waypoint w : waypoints)
			if(w.contains(t)){
				return w;
			}
		return null;
	}

	/**
	 * Swaps the paths of two cells from frame t on. Each cell's current segment is cut at its own
	 * position at t. Each cell then gets a bridging segment from its cut point to the other cell's
	 * former segment end, followed by the other cell's later segments. Nothing changes unless both
	 * paths cover t.
	 */
	public void takeOver(Cell other, int t){
		Waypoint his = other.getWaypointAt(t);
		DoublePoint hispoint = his==null?null:his.getPoint(t);
		int hisindex = other.waypoints.indexOf(his);
		Waypoint mine = getWaypointAt(t);
		// The copy keeps this segment's original end and end point, which are still needed after
		// mine is cut at t.
		Waypoint copymine = mine==null?null:new Waypoint(mine.start, mine.end, mine.x1, mine.y1, mine.x2, mine.y2);
		int mineindex = waypoints.indexOf(mine);
		DoublePoint minepoint = mine==null?null:mine.getPoint(t);
		if(his!=null&&mine!=null){
			ArrayList<Waypoint> tail = new ArrayList<Waypoint>();
			// i--,i++ leaves the index unchanged, so each pass removes the element after his
			// segment until everything after it has moved into tail.
			for(int i= hisindex+1;i<other.waypoints.size();i--,i++){
				tail.add(other.waypoints.remove(i));
			}
			if(mine!=null){
				ArrayList<Waypoint> mytail = new ArrayList<Waypoint>();
				for(int i= mineindex+1;i<waypoints.size();i--,i++){
					mytail.add(waypoints.remove(i));
				}
				mine.end = t;
				mine.x2=(int)Math.round(minepoint.x);
				mine.y2=(int)Math.round(minepoint.y);
				waypoints.add(new Waypoint(t, his.end, mine.x2, mine.y2, his.x2, his.y2));
				waypoints.addAll(tail);
				his.end = t;
				his.x2=(int)Math.round(hispoint.x);
				his.y2=(int)Math.round(hispoint.y);
				other.waypoints.add(new Waypoint(t, copymine.end, his.x2, his.y2, copymine.x2, copymine.y2));
				other.waypoints.addAll(mytail);
			}
		}
	}

	/**
	 * Mean of the outline vertices at t, or null when the frame has no outline.
	 */
	public synchronized DoublePoint getCOM(int t){
		ArrayList<DoublePoint> pixs = points.get(t);
		if(pixs==null) return null;
		return getCOMPixels(pixs);
	}

	/**
	 * Tests against a circle around the vertex mean whose radius reaches the farthest vertex; any
	 * exception, such as no outline at t, gives false.
	 */
	public synchronized boolean insideSimple(double x, double y, int t){
		try{
			double max_radius = 0;
			DoublePoint center = getCenter(t);
			for(DoublePoint dp : points.get(t)){
				double r = dp.squaredDistance(center);
				if( r > max_radius)
					max_radius = r;
			}
			if( center.squaredDistance(x, y) <= max_radius)
				return true;
			else return false;
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * Counts where a horizontal line through (x,y) crosses the outline on each side. For the
	 * square (0,0),(2,0),(2,2),(0,2) and the point (1,1), the right edge gives 1 and the left edge
	 * -1. Both counts are then 1 and odd, so the point is inside. A point lying on an edge returns
	 * true at once.
	 */
	public boolean inside(double x, double y, int t){
		//crossing-number test against the outline polygon

		if(points.get(t)!=null){
			int left=0;
			int right=0;
			int result;
			for(int i=0;i<points.get(t).size()-1;i++){
				result = intersect(
						points.get(t).get(i).x, points.get(t).get(i).y, 
						points.get(t).get(i+1).x, points.get(t).get(i+1).y,
						x,y);
				if(result==-1)left++;
				else if(result==1)right++;
				else if(result==0)return true;
			}
			result = intersect(
					points.get(t).get(points.get(t).size()-1).x, points.get(t).get(points.get(t).size()-1).y, 
					points.get(t).get(0).x, points.get(t).get(0).y,
					x,y);
			if(result==-1)left++;
			else if(result==1)right++;
			else if(result==0)return true;
			if(left%2==1 && right%2==1)return true;
			else return false;
		} 
		else return false;
	}

	/**
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param x
	 * @param y
	 * @return -3 if no intersection, -1 if the crossing lies left of the point, 0 if exact intersection, 1 if the crossing lies right of the point
	 */
	private int intersect(double x1, double y1, double x2, double y2, double x, double y){
		// A sloped edge is solved for the x at which it reaches height y, and that x is compared
		// with the point's x.
		if(x2!=x1&&y2!=y1){
			double m = (y2-y1)/(x2-x1);
			double b = y1 - m*x1;

			double xint = (y-b)/m;
			if(xint>=Math.min(x2, x1) && xint<=Math.max(x2, x1)){
				if(xint<x)return -1;
				else if(xint>x)return 1;
				else return 0;
			}else return -3;
		}else 
			if(x2==x1){
				// A vertical edge crosses the line when y lies within its extent, on the side
				// given by x1.
				if(y<=Math.max(y1, y2)&&y>=Math.min(y1, y2)){
					if(x1<x)return -1;
					else if(x1>x)return 1;
					else if(x1==x)return 0;
				}else return -3;
			}else 
				if(y1==y2){
					// A horizontal edge is never counted as a crossing; it only reports 0 when the
					// point lies on it.
					if(y!=y1||x>Math.max(x1, x2)||x<Math.min(x1, x2))return -3;
					else return 0;
				}
		return 0;
	}


	/**
	 * Sums while holding the list's monitor; an empty list divides 0 by 0 and gives NaN
	 * coordinates.
	 */
	private synchronized DoublePoint getCOMPixels(ArrayList<DoublePoint> pts){
		double x = 0;
		double y = 0;
		synchronized(pts){
		for (DoublePoint dp : pts) {
			x += dp.x;
			y += dp.y;
		}
		}
		return new DoublePoint(x/pts.size(), y/pts.size());
	}

	public synchronized CellStatistics getStats(int time){
		if(stats.get(time)!=null){
			return stats.get(time);
		}
		else return null;
	}

	public synchronized boolean exists(int t){
		if(points.get(t)!=null) return true;
		else return false;
	}

	/**
	 * Frames from the later of entry and birth to the latest exit event, with t standing in when
	 * no exit is recorded: Tenter 5, no exit and t 20 give 15.
	 */
	public synchronized int lifeSpan(int t){
		int temp = Math.max(Tdiv,Math.max(Tgone,Tdie));
		if(temp==-1)temp=t;
		return temp-Math.max(Tenter,Tbirth);
	}
	
	/**
	 * Number of frames that have an outline, however they are spread.
	 */
	public int lifeSpan(){
		return points.size();
	}

	/**
	 * Walks down from the exit frame, capped at t, to the entry frame and returns the first frame
	 * the waypoint path covers. If none is covered it returns the entry frame, or 0 when no entry
	 * is set.
	 */
	public synchronized int lastFrame(int t){
		int leaveTime = Math.max(Tdiv,Math.max(Tdie,Tgone));
		if(leaveTime==-1 || leaveTime>t)leaveTime=t;
		int enterTime = Math.max(Tenter,Tbirth);
		if(enterTime==-1)enterTime=0;
		for(int i=leaveTime;i>=enterTime;i--){
			if(getWaypointPosition(i)!=null)return i;
		}
		return enterTime;
	}
	
	/**
	 * Latest frame with an outline, searched downward from Tmax to Tmin; the argument is used only
	 * when Tmax is -1. While nothing is recorded Tmin stays above Tmax, so the loop does not run
	 * and 0 is returned.
	 */
	public synchronized int lastPointFrame(int frame){
		int leaveTime = Tmax;
		if(leaveTime==-1)leaveTime=frame;
		int enterTime = Tmin;
		if(enterTime==-1)enterTime=0;
		for(int i=leaveTime;i>=enterTime;i--){
			if(points.get(i)!=null)return i;
		}
		return 0;		
	}

	/**
	 * Shoelace formula over the closed polygon. For (0,0),(4,0),(0,3) the terms are 0, 12 and 0,
	 * so the area is 6. A frame without an outline gives NaN, which the averaging loops skip.
	 */
	public synchronized double getArea(int t) {
		ArrayList<DoublePoint> pts = points.get(t);
		if (pts != null) {
			double sum=0;
			for(int i=0;i<pts.size()-1;i++){
				sum+= pts.get(i).x*pts.get(i+1).y-pts.get(i).y*pts.get(i+1).x;
			}
			sum+=pts.get(pts.size()-1).x*pts.get(0).y-pts.get(pts.size()-1).y*pts.get(0).x;
			sum = Math.abs(0.5*sum);
			return sum;
		} 
		else return Double.NaN;
	}

	/**
	 * Unweighted mean of the vertices, or the origin for an empty outline; the frame must have an
	 * outline list.
	 */
	public synchronized DoublePoint getCenter(int t){
		double x=0;
		double y=0;
		for(DoublePoint dp : points.get(t)){
			x+=dp.x;
			y+=dp.y;
		}
		if(points.get(t).size()>0) return new DoublePoint(x,y).scale(1.0/points.get(t).size());
		else return DoublePoint.getORIGIN();
	}
	
	/**
	 * Reorders the vertices at t into one closed loop. All pairs are sorted by squared distance,
	 * and links are kept greedily from the shortest. directions stores up to two neighbours per
	 * vertex, with -1 marking a missing one. Vertices still short of two links are then spliced
	 * in, nearest to the centre first, into the edge whose endpoints are closest on average.
	 * Finally the loop is walked from vertex 0, and copies of the vertices replace the outline.
	 */
	public void circularize(int t){
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> pts = points.get(t);
		ArrayList<ShortPoint> sortedConnections = new ArrayList<ShortPoint>();
		ArrayList<Double> distances = new ArrayList<Double>();
		for(int i=0;i<pts.size();i++){
			for(int j=i+1;j<pts.size();j++){
				double d = pts.get(i).squaredDistance(pts.get(j));
				int ind=0;
				while(ind<sortedConnections.size()&&distances.get(ind)<d)ind++;
				sortedConnections.add(ind, new ShortPoint(i,j));
				distances.add(ind, d);
			}
		}
		int[] ecounts = new int[pts.size()];
		HashMap<Integer,ShortPoint> directions = new HashMap<Integer, ShortPoint>();
		ArrayList<ShortPoint> edges = new ArrayList<ShortPoint>();
		while(sortedConnections.size()>0){
			ShortPoint next = sortedConnections.remove(0);
			// A pair is accepted only while both ends have fewer than two links, so no vertex gets
			// more than two.
			if(ecounts[next.x]<2 && ecounts[next.y]<2){
				ecounts[next.x]+=1;
				ecounts[next.y]+=1;
				if(directions.get((int)next.x)!=null)
					directions.put((int)next.x, new ShortPoint(directions.get((int)next.x).x, next.y));
				else 
					directions.put((int)next.x, new ShortPoint(next.y,-1));
				if(directions.get((int)next.y)!=null)
					directions.put((int)next.y,new ShortPoint(directions.get((int)next.y).x, next.x));
				else 
					directions.put((int)next.y, new ShortPoint(next.x,-1));
				edges.add(next);					
			}
		}
		ArrayList<Integer> left = new ArrayList<Integer>();
		for(int i=0;i<ecounts.length;i++){
			if(ecounts[i]<2)left.add(i);
		}
		DoublePoint center = getCenter(t);
		while(left.size()>0){
			//FIND THE CLOSEST POINT TO THE CENTER
			double best=99999999;
			int best_id=-1;
			for(int i=0;i<left.size();i++){
				double d = pts.get(left.get(i)).squaredDistance(center);
				if(d<best){
					best = d;
					best_id=left.get(i);
				}
			}
			
			// A vertex that kept one link from the greedy pass gets two new ones, so that link is
			// dropped first; its other end was left with one link too and is spliced in later.
			for (int i = edges.size()-1; i >= 0; i--)
				if (edges.get(i).x == best_id || edges.get(i).y == best_id) edges.remove(i);
			//FIND THE CLOSEST EDGE TO THE POINT
			ShortPoint bestEdge = edges.get(0);
			best = 999999999;
			for(int i=0;i<edges.size();i++){
				double d = 0.5*(pts.get(edges.get(i).x).distanceTo(pts.get(best_id))+pts.get(edges.get(i).y).distanceTo(pts.get(best_id)));
				if(d<best){
					best = d;
					bestEdge = edges.get(i);
				}
			}
			
			//NOW, FILL IN THE HOLE
			int a = directions.get((int)bestEdge.x).x;
			int b = directions.get((int)bestEdge.x).y;
			int c = directions.get((int)bestEdge.y).x;
			int d = directions.get((int)bestEdge.y).y;
			// Each end of the chosen edge replaces its link to the other end with a link to the
			// new vertex, and the new vertex links to both ends.
			if(a==bestEdge.y){
				directions.put((int)bestEdge.x, new ShortPoint(best_id, b));
			} else directions.put((int)bestEdge.x, new ShortPoint(a, best_id));
			if(c==bestEdge.x){
				directions.put((int)bestEdge.y, new ShortPoint(best_id, d));
			} else directions.put((int)bestEdge.y, new ShortPoint(c, best_id));			
			directions.put(best_id, new ShortPoint((int)bestEdge.x, (int)bestEdge.y));

			//REMOVE THE POINT FROM THE LIST
			left.remove(left.indexOf(best_id));

			//FIND THE TWO SEGMENTS FORMED AND REMOVE THE OLD ONE
			edges.remove(bestEdge);
			edges.add(new ShortPoint((int)bestEdge.x, best_id));
			edges.add(new ShortPoint(best_id, (int)bestEdge.y));
		}

		
		//RETRACE THE MAP AND CREATE A LIST OF BOUNDARY POINTS ENCLOSING THE CELL
		int current = 0;
		int previous = -1;
		// Each step moves to the neighbour other than the one just left; the walk stops after as
		// many vertices as the original outline had.
		while(newpoints.size()<pts.size()){
			if(current==-1)System.err.println("!");
			newpoints.add(pts.get(current).clone());
			ShortPoint sp = directions.get(current);
			if(sp.x!=previous){
				previous = current;
				current = sp.x;
			}else {
				previous = current;
				current = sp.y;
			}
		}
		points.put(t, newpoints);
	}

	/**
	 * Records frame t if it has an outline: it widens Tmin/Tmax and stores statistics from the
	 * polygon. The volume is that of a sphere whose cross-section has the outline's area, so area
	 * 9π gives radius 3 and volume 36π, about 113.1. As an overload with parameters, it is not the
	 * no-argument finalize that garbage collection calls.
	 */
	public void finalize(BufferedImage img, int t,float fate_score){
		if(points.get(t)!=null){
			if(Tmax<t)Tmax = t;
			if(Tmin>t)Tmin = t;
			DoublePoint com = getCOM(t);
			try{
				double area = getArea(t);
				float avg_area_save = (float)avgArea;
				CellStatistics cs = new CellStatistics(
						(float) (4.0/3.0 * Math.PI * Math.pow(area / Math.PI,1.5)), //volume
						(short) area, //area
						(float)getCompactness(t), //compactness
						avg_area_save,
						(short)com.x,(short)com.y,
						(short)0, fate_score);
				stats.put(t,cs);
			} catch (NullPointerException e){ //no points
				System.err.println("NULL");
			}
		}
	}



	public int Tmin(){
		return Tmin;
	}
	public int Tmax(){
		return Tmax;
	}


	/**
	 * Seeds the outline at t without a hotspot search. Outside the birth frame it sets avgArea
	 * from up to window past frames, using 30 if none had an outline. It then copies the outline
	 * of the latest outlined frame, or places a circle of that area at the point of interest when
	 * that frame has none. On the birth frame it places a circle holding half the mother's volume.
	 * Velocities are reset in every case.
	 */
	public void prepareOptimizationNoSpots(int t, int[][] gradient, DoublePoint pointOfInterestOrigin) {
		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
		synchronized(list){
			// The frame averaged back from is searched within Tmin..Tmax, which only finalize and
			// file reading extend.
			int last_frame = lastPointFrame(t-1);
			
			iterations = 0;
			int counts=0;
			if(t!=Tbirth){
				avgArea = 0;
				// Averages the areas of up to window frames back from last_frame, last_frame
				// itself included. NaN areas of frames without an outline fail a>0 and are
				// skipped.
				for(int i=0;i<window;i++){
					double a = getArea(last_frame-i);
					if(a>0){
						counts++;
						avgArea += a;
					}
				}
				if(counts>0) avgArea /=counts;
				else avgArea = 30;
				if(points.get(last_frame)==null){
					// The circle's radius is sqrt(avgArea/π), rounded, so avgArea 49π gives radius
					// 7 before the half-pixel increase.
					CircleCandidate cc = new CircleCandidate(
							(int)Math.round(pointOfInterestOrigin.x), (int)Math.round(pointOfInterestOrigin.y)
							, (int)Math.round(Math.sqrt(avgArea/Math.PI)), 0);
					cc.r+=0.5;
					for(double theta=0;theta<Math.PI*2;theta+=0.1*2*Math.PI){
						list.add(new DoublePoint(cc.x+cc.r*Math.cos(theta), cc.y+cc.r*Math.sin(theta)));		
					}
					points.put(t, list);
				}else{
					ArrayList<DoublePoint> newlist = new ArrayList<DoublePoint>();
					for(DoublePoint dp : points.get(last_frame)){
						newlist.add(dp.clone());
					}
					points.put(t, newlist);
				}
			}else{
				Cell mother = track.getCellById(motherId);
				// Cube root of half the cube of the mother's radius at t-1, which halves a
				// sphere's volume. A mother area of 100π gives radius 10, 1000/2 = 500, cube root
				// about 7.94, rounded to 8, and avgArea becomes 64π.
				int daughterR = (int)(Math.round(Math.cbrt(Math.pow(Math.sqrt(mother.getArea(t-1)/Math.PI),3)/2)));
				CircleCandidate cc = new CircleCandidate(
						(int)Math.round(pointOfInterestOrigin.x), (int)Math.round(pointOfInterestOrigin.y), daughterR, 0);
				cc.r+=0.5;
				for(double theta=0;theta<Math.PI*2;theta+=0.1*2*Math.PI){
					list.add(new DoublePoint(cc.x+cc.r*Math.cos(theta), cc.y+cc.r*Math.sin(theta)));		
				}
				points.put(t, list);
				avgArea = Math.PI*daughterR*daughterR;
			}			

			int avgR = (int)Math.round(Math.sqrt(avgArea/3.14159));
			if(avgR==0)avgR=1;

			// After clearing, the size check fails and pcount zero vectors are added, so no motion
			// carries over from an earlier frame.
			vs.clear(); //Reset the algorithm's velocities
			if(vs.size()==pcount){
				for(int i=0;i<pcount;i++){
					vs.get(i).x=0;
					vs.get(i).y=0;
				}
			} else for(int i=0;i<pcount;i++) vs.add(DoublePoint.getORIGIN());
		}

	}
	
	/**
	 * Seeds the outline at t by a hotspot search around the point of interest, with a radius range
	 * derived from the expected area. avgArea comes from up to window past frames, or from the
	 * mother on the birth frame, and is then averaged with the area of the circle actually placed.
	 */
	public void prepareOptimization(int t, int[][] gradient, boolean[][][] spots, DoublePoint pointOfInterestOrigin, boolean precise) {
		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
		synchronized(list){
			// Here the frame averaged back from is the latest one the waypoint path covers, not
			// the latest outlined one.
			int last_frame = lastFrame(t-1);
			
			iterations = 0;
			int counts=0;
			if(t!=Tbirth){
				avgArea = 0;
				for(int i=0;i<window;i++){
					double a = getArea(last_frame-i);
					if(a>0){
						counts++;
						avgArea += a;
					}
				}
				if(counts>0) avgArea /=counts;
				else avgArea = 30;
			}else{
				Cell mother = track.getCellById(motherId);
				// A daughter starts from a third of the mother's area at her last covered frame
				// before the division.
				avgArea = mother.getArea(mother.lastFrame(t-1))/3;
			}			

			// Radius of a circle with area avgArea, at least 1. avgArea 50 gives round(3.99) = 4,
			// so the search covers radii 3 to 7 when precise and 4 to 6 otherwise.
			int avgR = (int)Math.round(Math.sqrt(avgArea/3.14159));
			if(avgR==0)avgR=1;

			if(precise)
				jumpToBestSpotNearby(gradient, spots, (int)Math.round(pointOfInterestOrigin.x), (int)Math.round(pointOfInterestOrigin.y), searchRadius, t,avgR-1,avgR+3);
			else jumpToBestSpotNearby(gradient, spots, (int)Math.round(pointOfInterestOrigin.x), (int)Math.round(pointOfInterestOrigin.y), searchRadius, t,avgR,avgR+2);
			// Averaging with the placed circle's area gives past frames half the weight: a past
			// average of 50 and a placed 70 give 60.
			expectedArea = getArea(t);
			avgArea = (avgArea+expectedArea)/2;
			
			vs.clear(); //Reset the algorithm's velocities
			if(vs.size()==pcount){
				for(int i=0;i<pcount;i++){
					vs.get(i).x=0;
					vs.get(i).y=0;
				}
			} else for(int i=0;i<pcount;i++) vs.add(DoublePoint.getORIGIN());
		}

	}

	/**
	 * Area of the circle last placed by prepareOptimization.
	 */
	double expectedArea = 50;
	/**
	 * Moves each outline point one step under edge, shape, neighbour and attraction forces.
	 * @return -1 if a force became NaN, 1 if any point still moves noticeably, otherwise 0
	 */
	public int iterate(int[][] gradient, Collection<Cell> nearby, int t, DoublePoint to, double importance) {
		// Each call raises iterations, which strengthens the damping on later calls.
		iterations++;
		DoublePoint center = getCenter(t);
		boolean changing = false;
		double expectedRadius = Math.sqrt(avgArea/Math.PI);
		double currentArea = getArea(t);
		double squaredSearch = (double)searchRadius*(double)searchRadius;

		// Vertices beyond pcount are not moved, though the neighbour springs wrap using the full
		// list size.
		for(int p=0;p<pcount;p++){
			DoublePoint dp = points.get(t).get(p);
			DoublePoint force = DoublePoint.getORIGIN();
			DoublePoint edgeVector = DoublePoint.getORIGIN();

			int scount = 0;
			int ecount=0;	
			// Each pixel in the disc pulls along its offset direction with weight gradient/(1+r²),
			// so strong edges close to the vertex dominate.
			for(int i=-searchRadius;i<=searchRadius;i++){
				for(int j=-searchRadius;j<=searchRadius;j++){
					DoublePoint delta = new DoublePoint(i, j);
					if(delta.squaredDistance(0,0)<=squaredSearch){
						try{
							force.add(delta.normalized().scale(
									gradient[(int)Math.round(dp.x+delta.x)][
									         (int)Math.round(dp.y+delta.y)]/(1+delta.squaredDistance(0, 0))));
							scount++;
							if(delta.squaredDistance(0,0)<=nearbyEdgeRadiusSquared && gradient[(int)Math.round(dp.x+delta.x)][
									(int)Math.round(dp.y+delta.y)]>10000){							
								edgeVector.add(delta.normalized());
								ecount++;
							}
						} catch (Exception e){ //treats pixels outside of range as a strong edge
							force.add(delta.normalized().scale(10000/(1+delta.squaredDistance(0, 0))));
							scount++;
						}
					}

				}
			}
			// Divides by 1+1000·scount; a disc of radius 10 holds 317 samples, giving a divisor of
			// 317001.
			force.multiply(1.0/(1+scount*1000));
			//SPRING TO CENTER AND EXPANSION/CONTRACTION FORCES TO PROMOTE CIRCULARITY
			DoublePoint dcenter = center.minus(dp);
			double dot = edgeVector.scale(1.0/ecount).dotProduct(dcenter.normalized());

			// factor grows with the expected radius and is capped at 2: radius 5 gives 0.13+0.625
			// = 0.755, while radius 9 would give 2.155 and is capped.
			double factor = 0.13+0.025*expectedRadius*expectedRadius;
			if(factor>2.0)factor=2.0;
			// Below 90% of avgArea the vertex is pushed away from the centre, and above 110% it is
			// pushed toward it.
			if(currentArea<avgArea*0.9)
				force.add(dcenter.normalized().scale(-factor));
			else if(currentArea>avgArea*1.1)
				force.add(dcenter.normalized().scale(factor));

				force.add(dcenter.normalized().scale(-factor));

			//STRING TOGETHER FORCE
			if(ecount<10||dot>0.6)
				force.add(dcenter.normalized().scale(factor*2));

			
			//SPRING FROM NEIGHBOR POINTS
			int id1 = (p-1); if(id1<0)id1=points.get(t).size()-1;
			int id2 = (p+1)%points.get(t).size();
			DoublePoint dp2 = points.get(t).get(id1);
			double d = dp.distanceTo(dp2);
			double theta = Math.PI/4.0;
			// Rest length is expectedRadius·(1-cos 45°), about 0.293 of the radius. The force
			// grows with the square of the deviation, toward the neighbour when stretched and away
			// from it when compressed.
			double l = expectedRadius*(-Math.cos(theta)+1)*1;  			
			double ddl = Math.pow(d-l,2);
			double kpoint=0.30;
			if(d-l>0)force.add(dp2.minus(dp).normalized().scale(kpoint*ddl));
			else force.add(dp2.minus(dp).normalized().scale(-kpoint*ddl));

			dp2 = points.get(t).get(id2);
			d = dp.distanceTo(dp2);
			double ddr = Math.pow(d-l,2);
			if(d-l>0)force.add(dp2.minus(dp).normalized().scale(kpoint*ddr));
			else force.add(dp2.minus(dp).normalized().scale(-kpoint*ddr));		


			//FORCE TO MOVE TOWARDS OTHER GUY
			if(to!=null){
				double influence=importance;
				// The vector is scaled by its own squared length, so the pull grows with the cube
				// of the distance: at distance 2 and importance 1 its length is 0.06·4·2 = 0.48.
				force.add(to.minus(center).scale(0.06*influence*to.squaredDistance(center)));
			}

			
			//FORCE TO BE PUSHED BY NEARBY CELLS
			if(nearby!=null){
				for(Cell a : nearby){
					// Another cell's vertices repel with 5/(1+d⁴)+0.3/(1+d²), which is strong only
					// within a few pixels. The whole cell is also pushed apart by 0.3 times the
					// summed radii over 1 plus the squared centre distance.
					double totalRadii = 0.30*(Math.sqrt(a.getArea(t)/Math.PI)+expectedRadius);
					if(a.id!=id){
						DoublePoint acenter = a.getCenter(t);
						for(DoublePoint other : a.points.get(t)){
							DoublePoint vector = dp.minus(other);
							double dist = vector.magnitude();
							double dd = dist*dist;
							force.add(vector.normalized().scale(5/(1+dd*dd)));
							force.add(vector.normalized().scale(0.3/(1+dd)));									
						}
						force.add(
								center.minus(acenter).normalized().scale(totalRadii/(1.0+acenter.squaredDistance(center))));
					}

				}	
			}

			// A NaN force ends the call at once; vertices already moved in this call keep their
			// move.
			if(Double.isNaN(force.x)||Double.isNaN(force.y))return -1;
			//And now update the particle parameters:
			vs.get(p).add(force);
			
			// Damping 30/(29+iterations) is 1 on the first call and 0.5 on the 31st; speed is then
			// capped at 0.5 pixel per call.
			vs.get(p).multiply(30.0/(29+iterations));
			if(vs.get(p).magnitude()>0.5)vs.get(p).multiply(0.5/vs.get(p).magnitude());

			
			dp.add(vs.get(p));
			// Any vertex moving faster than 0.3 makes the call report 1.
			if(vs.get(p).magnitude()>0.3)changing=true;
			if(debug)System.err.println(p+"="+dp.toString()+":"+vs.get(p).toString()+":"+force.toString()+" currentR "+dp.distanceTo(center));

		}
		if(changing)return 1;
		else return 0;
	}

	/**
	 * Squared distance between the two vertex means at frame t; both cells need an outline there.
	 */
	public double squaredDistanceTo(Cell amoeba, int t) {
		return getCenter(t).squaredDistance(amoeba.getCenter(t));
	}
	/**
	 * Places a circular outline on the best-scoring hotspot within the search radius
	 * and with a radius between minR and maxR
	 */
	public void jumpToBestSpotNearby(int[][] gradient, boolean[][][] hotspots, int x, int y, int radius, int t, int minR, int maxR){
		// Negative coordinates are mirrored to positive before the search.
		x = Math.abs(x);
		y = Math.abs(y);

		ArrayList<CircleCandidate> goodCandidates= new ArrayList<CircleCandidate>();
		ArrayList<CircleCandidate> badCandidates= new ArrayList<CircleCandidate>();
		// Radii run from max(2,minR) to maxR, limited by the hotspot layers available;
		// circlePoints at index r-1 supplies the offsets sampled for radius r.
		for(int r=Math.max(2,minR);r<=Math.min(hotspots.length-1, maxR);r++){
			LinkedList<ShortPoint> circlePoints = track.circlePoints.get(r-1);
			// Centres are searched in a square reaching radius pixels from (x,y), clipped to the
			// hotspot grid, with exclusive upper bounds.
			for(int i=Math.max(0,x-radius);i<Math.min(hotspots[r].length-1, x+radius);i++){
				for(int j=Math.max(0,y-radius);j<Math.min(hotspots[r][i].length-1,y+radius);j++){
					try{
						if(hotspots[r][i][j]){		
							ArrayList<Integer> gradients = new ArrayList<Integer>();
							for(ShortPoint sp : circlePoints){
								try{
									int edgeness = gradient[sp.x+i][sp.y+j];
									int ind=0;
									while (ind<gradients.size() && gradients.get(ind)<=edgeness) ind++;
									gradients.add(ind, edgeness);
								}catch (Exception e) {}
							}
							DoublePoint vector = new DoublePoint(x,y);
							// An empty gradients list throws here, and the outer catch drops that
							// centre.
							double grad1 = gradients.get(gradients.size()/4);
							double grad3 = gradients.get(gradients.size()-1);
							if(debug) System.err.println("Candidate with r = "+r+" grad1 = "+grad1+" grad3="+grad3);
							// Good candidates need a lower quartile above 15000 and a peak above
							// 60000, and lower thresholds fill a fallback list. The score rewards
							// large radii, strong edges all round and closeness: r 5 and grad1
							// 20000 at squared distance 4 score 25·20000/5 = 100000.
							if( grad1 >15000 && grad3>60000){
								double score = r*r*grad1/ (1+vector.squaredDistance(i,j));
								int ind=0;
								while(ind<goodCandidates.size()){
									// Insertion keeps scores ascending, with ties placed after
									// earlier ones, so the last element has the highest score.
									if(!(goodCandidates.get(ind).score>score))ind++;
									else break;
								}
								goodCandidates.add(ind, new CircleCandidate(i,j,r,score));
							} else if(grad1 >8000 && grad3>40000){
								double score = r*r*grad1/(1+vector.squaredDistance(i,j));
								int ind=0;
								while(ind<badCandidates.size()){
									if(!(badCandidates.get(ind).score>score))ind++;
									else break;
								}
								badCandidates.add(ind, new CircleCandidate(i,j,r,score));
							}
						}
					}catch(Exception e){

					}
				}

			}
		}
		// Falls back to the weaker candidates, and then to a circle of radius minR at (x,y).
		if(goodCandidates.size()==0) goodCandidates.addAll(badCandidates);
		if(goodCandidates.size()==0) goodCandidates.add(new CircleCandidate(x,y,minR,0));
		
		
		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
		CircleCandidate cc = goodCandidates.get(goodCandidates.size()-1);
		cc.r+=0.5;
		// Vertices are placed at steps of a tenth of a turn around the chosen centre, on a radius
		// half a pixel larger than the candidate's.
		for(double theta=0;theta<Math.PI*2;theta+=0.1*2*Math.PI){
			list.add(new DoublePoint(cc.x+cc.r*Math.cos(theta), cc.y+cc.r*Math.sin(theta)));		
		}
		points.put(t, list);
	}
	
	/**
	 * 4π·area/perimeter² is 1 for a circle and smaller for less round outlines.
	 */
	public double getCompactness(int t){
		return 4*Math.PI*getArea(t)/Math.pow(getPerimeter(t), 2);
	}
	/**
	 * Sum of the edge lengths, including the edge that closes the polygon.
	 */
	private double getPerimeter(int t) {
		double perimeter=0;
		for(int i=1;i<points.get(t).size();i++){
			perimeter+= points.get(t).get(i).distanceTo(points.get(t).get(i-1));
		}
		perimeter += points.get(t).get(0).distanceTo(points.get(t).get(points.get(t).size()-1));
		return perimeter;
	}
	/**
	 * Get the average brightness of the pixels sampled along the cell outline
	 * @param img
	 * @param t
	 * @return
	 */
	public short getAverageNonEdgeBrightness(BufferedImage img, int t){
		// Averages Static.gray at each sample from getPoints, rounded to pixel positions; the mean
		// is truncated to a short.
		double avg=0;
		LinkedList<DoublePoint> pix = getPoints(t);
		for(DoublePoint sp : pix){
			short brightness = (short) Static.gray(img, (int)Math.round(sp.x), (int)Math.round(sp.y));
			avg += brightness;
		}
		avg /= pix.size();
		return (short)avg;
	}
	
	/**
	 * Fits mass(t) = m0 up to frame d and m0·(1+r)^(t-d) after it, by simulated annealing on mean
	 * squared error. It starts from d 500 frames after entry, r 0.001 and m0 200. Each step
	 * perturbs all three and accepts with probability exp((old-new)/T), so any improvement is
	 * kept. T falls from 1000 by 1% per step down to 1, about 688 steps, and the fitted model and
	 * fate score are then written into every stats entry.
	 */
	public void setModeledMasses(){

		double d = 500+Math.max(Tbirth, Tenter);
		double r = 0.001;
		double m0 = 200;
		double currentError = 0;
		int count=0;
		for(int t : stats.keySet()){
			if(getStats(t)!=null){
				double mass = getStats(t).mass;
				count++;
				double model=m0;
				if(t>d)
					model = m0*Math.pow(1+r, t-d);
				currentError += Math.pow(model-mass, 2);
			}
		}
		currentError/=count;
		double Tmax = 1000.0;
		double Tmin = Tmax/1000.0;
		Random gen = new Random();
		for(double T=Tmax;T>Tmin;T*=0.99){
			count=0;
			double d2 = Math.max(0,(1+gen.nextGaussian()*0.05)*d + gen.nextGaussian()*5.0);
			double r2 = r+ gen.nextGaussian()*0.001;
			// One step in twenty tries a change of growth rate a hundred times wider than usual.
			if(gen.nextDouble()<0.05)r2 = r+ gen.nextGaussian()*0.1;
			double m02 = Math.max(0,(1+gen.nextGaussian()*0.05)*m0+ gen.nextGaussian()*2.0);
			double error=0;
			for(int t : stats.keySet()){
				if(getStats(t)!=null){
					double mass = getStats(t).mass;
					count++;
					double model=m02;
					if(t>d2)
						model = m02*Math.pow(1+r2, t-d2);
					error += Math.pow(model-mass, 2);
				}
			}
			error/=count;
			double chance = Math.exp((currentError-error)/T);
			if(gen.nextDouble()<chance){
				d=d2;
				r=r2;
				m0=m02;
				currentError=error;
			}
		}
		
		for(int t : stats.keySet()){
			if(stats.get(t)==null)continue;
			double model=m0;
			if(t>d)model = m0*Math.pow(1+r, t-d);
			stats.get(t).modeledMass=(float) model;
			// The fate score is the relative deviation |model-mass|/(0.5*model+0.5*mass).
			stats.get(t).fate_score = (float) (Math.sqrt(Math.pow(model-stats.get(t).mass, 2))/(0.5*model+0.5*stats.get(t).mass));
		}
		
	}
	/**
	 * Tries crossover frames c from Tmin in steps of 5. The mass before c is taken as M0, the mean
	 * up to c, and the growth rate b after c is fitted by least squares of log(mass/M0) against
	 * t-c through the origin. Log ratios 0.1 and 0.2 at offsets 1 and 2 give b = 0.5/5 = 0.1. The
	 * c with the smallest mean squared error over frames Tmin to Tmax-1 wins, and its model and
	 * absolute deviation are stored.
	 */
	public void setModeledMasses2(){
		double best=99999999;
		int bestc=Tmin;
		double bestM0=0;
		double bestb=0;
		for(int c=Tmin;c<Tmax;c+=5){
			//DETERMINE INITIAL VALUES FROM BEFORE CROSSOVER
			double M0=0;
			int beforeCount=0;
			for(int t=0;t<=c;t++){
				if(stats.get(t)!=null){
					M0+=stats.get(t).mass;
					beforeCount++;
				}
			}
			M0/=beforeCount;
			
			//LEAST SQUARES ODE FIT FOR AFTER THE CROSSOVER GROWTH
			double b=0;
			double lm0 = Math.log(M0);
			double numerator=0;
			double denominator=0;
			for(int t=c+1;t<Tmax;t++){
				
				int x = t-c;
				if(stats.get(t)!=null){
					numerator +=(Math.log(stats.get(t).mass)-lm0)*x;
					denominator+=x*x;
				}
			}
			b = numerator/denominator;
			
			//DETERMINE THE AVERAGE SQUARE ERROR
			double sumofsquares=0;
			int squarecount=0;
			for(int t=Tmin;t<Tmax;t++){
				if(stats.get(t)!=null){	
					double mass = stats.get(t).mass;
					double model = M0;
					if(t>c)
						model = M0*Math.exp(b*(t-c));
					sumofsquares+=Math.pow(mass-model,2);
					squarecount++;
				}
			}
			sumofsquares/=squarecount;
			
			if(sumofsquares<best){
				best=sumofsquares;
				bestc=c;
				bestM0=M0;
				bestb=b;
			}
		}
		for(int t=Tmin;t<Tmax;t++)
			if(stats.get(t)!=null){	
				double model = bestM0;
				if(t>bestc)
					model = bestM0*Math.exp(bestb*(t-bestc));
				stats.get(t).modeledMass=(float) model;
				stats.get(t).fate_score = (float) Math.abs(model-stats.get(t).mass);
			}
		
	}

	/**
	 * Samples each edge at half-pixel steps, closing edge included, and stops once within about
	 * 0.39 pixel of the edge's end; a sample equal to the one before is skipped. An edge of length
	 * 2 yields samples at 0, 0.5, 1 and 1.5.
	 */
	public synchronized LinkedList<DoublePoint> getPoints(int t) {
		LinkedList<DoublePoint> result = new LinkedList<DoublePoint>();
		double oldx=0;
		double oldy=0;
		for(int i=0;i<points.get(t).size()-1;i++){
			DoublePoint v = points.get(t).get(i+1).minus(points.get(t).get(i)).normalized().scale(0.5);
			DoublePoint current = points.get(t).get(i);
			while(current.squaredDistance(points.get(t).get(i+1))>0.15){
				double newx = current.x;
				double newy = current.y;
				if(newx!=oldx || newy!=oldy){
					result.add(new DoublePoint(newx, newy));
				}
				oldx=newx;
				oldy=newy;
				current = current.plus(v);
			}
		}
		DoublePoint v = points.get(t).get(0).minus(points.get(t).get(points.get(t).size()-1)).normalized().scale(0.5);
		DoublePoint current = points.get(t).get(points.get(t).size()-1);
		while(current.squaredDistance(points.get(t).get(0))>0.15){
			double newx = current.x;
			double newy = current.y;
			if(newx!=oldx || newy!=oldy){
				result.add(new DoublePoint(newx, newy));
			}
			oldx=newx;
			oldy=newy;
			current = current.plus(v);
		}
		return result;
	}
	/**
	 * Writes the block the Scanner constructor reads: the header in the same field order, the
	 * statistics, PIXELS with one line per outlined frame, then WAYPOINTS and END CELL.
	 */
	public void saveSelf(PrintWriter pw){
		String out = "";
		StringBuilder sb = new StringBuilder();
		sb.append(id);sb.append(",");
		sb.append(Tdiv);sb.append(",");
		sb.append(Tdie);sb.append(",");
		sb.append(Tgone);sb.append(",");
		sb.append(Tbirth);sb.append(",");
		sb.append(Tenter);sb.append(",");
		sb.append(gen);sb.append(",");
		sb.append(motherId);
		sb.append(Static.newline);
		for(int t : stats.keySet()){
			if(stats.get(t)!=null){
				sb.append(t);
				sb.append(",");
				sb.append(stats.get(t).toString());
			}
		}
		sb.append(Static.newline);
		sb.append("PIXELS"+Static.newline);
		for(int t : points.keySet()){
			if(points.get(t)!=null){
				sb.append(t);
				for(DoublePoint dp : points.get(t)){
					// Locale.US gives a dot as decimal separator, which Double.parseDouble reads
					// back under any default locale.
					sb.append(String.format(Locale.US, ",%3.3f,%3.3f", dp.x, dp.y));
				}
				sb.append(Static.newline);
			}
		}
		sb.append("WAYPOINTS"+Static.newline);
		for(Waypoint w : waypoints){
			sb.append("" + w.start+","+w.end+","+w.x1+","+w.y1+","+w.x2+","+w.y2+Static.newline);
		}
		sb.append("END CELL"+Static.newline);
		pw.print(sb.toString());
	}
	/**
	 * Marks death at t and clears the other exit events; outlines and path are kept.
	 */
	public void killAt(int t) {
		Tgone = -1;
		Tdiv = -1;
		Tdie = t;
	}
	/**
	 * Marks leaving at t and keeps outlines and stats only for frames before t. It cuts the first
	 * segment containing t at its position there and removes every later segment.
	 */
	public void leaveAt(int t) {
		Tgone = t;
		Tdiv=-1;
		Tdie=-1;
		HashMap<Integer, ArrayList<DoublePoint>> newPoints = new HashMap<Integer, ArrayList<DoublePoint>>();
		HashMap<Integer, CellStatistics> newStats = new HashMap<Integer, CellStatistics>();
		for(Integer i : points.keySet()){
			if(i<Tgone){
				newPoints.put(i, points.get(i));
				newStats.put(i, stats.get(i));
			}
		}
		points = newPoints;
		stats = newStats;
		boolean found=false;
		for(int i=0;i<waypoints.size();i++){
			if(found){
				// i-- keeps the index on the element that shifted into the removed slot.
				waypoints.remove(i); i--;
			}else{
				if(waypoints.get(i).contains(t)){
					DoublePoint cut = waypoints.get(i).getPoint(t);
					waypoints.get(i).x2=(int)Math.round(cut.x);
					waypoints.get(i).y2=(int)Math.round(cut.y);
					waypoints.get(i).end=t;
					found=true;
				}
			}
		}
	}
}
