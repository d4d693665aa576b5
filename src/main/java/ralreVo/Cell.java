package ralreVo;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

/**
 * A class that represents amoebas that persist over multiple frames.
 * <p>
 * Amoeba objects are used to temporally link independent collections
 * of pixels that correspond to individual segmented amoebas
 * in single time frames. Individual cell objects can be created,
 * deleted, and othrwise converted in time, and to and from these
 * various Amoeba states, so as to sew together a useful tracked lineage of
 * individual amoebos.
 * <p>
 * All methods in this class ultimately reference their
 * encapsulated data relative to a {@code Integer} identifier representing
 * the time of imaging. Most methods require a frame time argument.
 * 
 */
public class Cell implements Cloneable{
	
	/**
	 * Radius in pixels of the field sampling disc in iterate; squaredSearch there must stay equal
	 * to its square.
	 */
	static private final int	Search_radius	= 10;	// the search radius
	
	
	/**
	 * Each list is one outline of ordered polygon vertices, closed from the last vertex back to
	 * the first.
	 */
	HashMap<Integer,ArrayList<DoublePoint>>	points	= new HashMap<Integer,ArrayList<DoublePoint>>();											// time->point list
	LinkedList<Double>	areas=new LinkedList<>();
	int window = 10; // set here the number of samplings to calc moving average over for STATS
	double avgArea=0;
	/**
	 * One velocity per vertex of the frame being optimized, in the same order; iterate needs it
	 * filled to the outline's size first.
	 */
	ArrayList<DoublePoint>	vs				= new ArrayList<DoublePoint>();																// velocity
																										// vectors
	HashMap<Integer,CellStatistics>	stats	= new HashMap<Integer,CellStatistics>();
	ArrayList<Waypoint>	waypoints=new ArrayList<Waypoint>();
	
	// Times
	int					Tdiv		= -1;
	/**
	 * A value of -1 means unset; lifeSpan and finalize rely on that.
	 */
	int					Tdie		= -1;
	int					Tgone		= -1;
	int					Tbirth		= -1;
	int					Tenter		= -1;
	// identity definition
	int					id;
	int					gen			= 0;															// generation number
	int					iterations	= 0;															// number of iterations running optimizer
	boolean				debug		= false;
	

	public DoublePoint	getCOM(int t) {
		ArrayList<DoublePoint> pixs = points.get(t);
		if(pixs==null)
			return null;
		return getCOMPixels(pixs);
	}

	public DoublePoint getWaypointPosition(int t){
		for (Waypoint w:waypoints){
			if (w.contains(t))
				return w.getPoint(t);
		}
		return null;
	}
	
	/**
	 * Ray test along the horizontal line through y: edge crossings are counted on each side of x,
	 * and a hit on a vertical edge counts as inside. False when there is no outline at t.
	 */
	public boolean inside(double x, double y, int t) {
		if (points.get(t) != null) {
			int left = 0, right = 0;
			for (int i = 0; i < points.get(t).size() - 1; i++) {
				int result = intersect(points.get(t).get(i).x, points.get(t).get(i).y, points.get(t).get(i + 1).x,
						points.get(t).get(i + 1).y, x, y);
				if (result == -1)
					left++;
				else if (result == 1)
					right++;
				else if (result == 0)
					return true;
			}

			// with the final connection
			int result = intersect(points.get(t).get(points.get(t).size() - 1).x, points.get(t).get(points.get(t).size() - 1).y,
					points.get(t).get(0).x, points.get(t).get(0).y, x, y);
			if (result == -1)
				left++;
			else if (result == 1)
				right++;
			else if (result == 0)
				return true;

			// Inside only when the crossing counts on both sides are odd.
			if (left % 2 == 1 && right % 2 == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/*
	 * llx,lly urx, ury == response = 1 for intersects to the right response =
	 * -1 for intersects to the left respones = 0 for intersects ON the point
	 * response = -3 for parallel
	 */
	private int intersect(double llx, double lly, double urx, double ury, double px, double py) {
		// The line segment, point comparisons
		// Point is assumed to be on ONE horizontal line y = constant;
		if (urx != llx && ury != lly) { // line is neither horizontal nor
										// vertical
			double m = (ury - lly) / (urx - llx);// (y2-y1)/(x2-x1)
			// Solve the edge's line for x at height py.
			double b = (lly - (m * llx));
			double xint = (py - b) / m;

			// The line segment:
			if (xint >= Math.min(urx, llx) && xint <= Math.max(urx, llx)) {
				if (xint < px) {
					return -1; // intersects to the left
				}
				else if (xint > px) {
					return 1; // intersects to the right

				}
			}
			else {
				return -3; // no intersection within the segment
			}

		}
		else if (urx == llx) { // line is vertical
			if (py <= Math.max(lly, ury) && py >= Math.min(lly, ury)) {
				if (llx < px) {
					return -1; // intersects to the left
				}
				else if (llx > px) {
					return 1; // intersects to the right
				}
				else if (llx == px) {
					// In most applications the end points are contiguous and
					// do not
					// uniquely represent a point on the line. This needs to
					// be added
					// to only those conditions.

					return 0; // point is on the line
				}
			}
			else {
				return -3; // no intersection within the segment
			}
		}
		else if (lly == ury) { // line is horizontal
			if (px > Math.max(llx, urx) || px < Math.min(llx, urx)) {
				return -3; // point is parallel to line segment
			}
			// Horizontal edges never count as crossings, whether or not px lies within them.
			return -3;
		}
		// Reached only when a sloped edge meets the line exactly at px.
		return 0; // point is on the line
	}

	// find the center of mass for a set of arbitrary Points (i,j)
	private synchronized DoublePoint getCOMPixels(ArrayList<DoublePoint> s) {
		double x = 0, y = 0;
		synchronized(s){
			for (DoublePoint e : s) {
				x += e.x;
				y += e.y;
			}
		}
		return new DoublePoint(x / s.size(), y / s.size());
	}

	
	public CellStatistics getStats(int t) {
		if(stats.get(t)!=null)
			return stats.get(t);
		return null;
	}
	
	// Simple Constructor
	// Each cell is fed a list of points
	// Each point set is time indexed
	// If a mother is given, the cell is born at t (Tbirth)
	public Cell(ArrayList<DoublePoint> linker, int t, Cell mother, int id) {
		// The caller's list is not stored, so later changes to it do not alter this outline; the
		// point objects are shared.
		ArrayList<DoublePoint> copy = new ArrayList<DoublePoint>();
		copy.addAll(linker);
		points.put(t, copy);
		if (mother != null) {
			Tbirth = t;
			// Our generation is one greater than the mother's
			gen = mother.gen + 1;
		}
		this.id = id;
	}
	
	/**
	 * Running mean over the last window areas. With window 10, mean 5, oldest 3 and new 13, the
	 * mean becomes (50-3+13)/10 = 6.
	 */
	private void updateAvgArea(double area){
		if (areas.size()==window){
			this.avgArea=(avgArea*window-areas.removeFirst()+area)/window;
		}
		else{
			this.avgArea=(avgArea*areas.size()+area)/(areas.size()+1);
		}
		areas.addLast(area);
	}

	
	
	
	/** A constructor to create a new Cell object to represent an amoeba
	 * initially detected at time {@code index}
	 * 
	 * A new amoeoba is created using the properties of any detected amoeba
	 * present in a single image frame acquired at time {@code index}
	 * 
	 * @param index time of image
	 * @param id cell id
	 * @param xcoord x-coord center of new amoeba
	 * @param ycoord y-coord center of new amoeba
	 * @param radius radius of amoeba
	 */
	public Cell(int index, int id, double xcoord, double ycoord, double radius) {
		// A cell created here enters at index and keeps Tbirth at -1.
		Tenter = index;
		this.id = id;
		
		
		//Initialize the cell by creating a cirmcular representation about x,y
		ArrayList<DoublePoint> list= new ArrayList<DoublePoint>();
		// The circle is sampled every 2*PI/pcount radians, giving about pcount vertices.
		for(double theta=0;theta<2*Math.PI;theta+=2*Math.PI/pcount){
			list.add(new DoublePoint(xcoord+radius*Math.cos(theta), ycoord+radius*Math.sin(theta)));
		}
		points.put(index, list);
	}
	
	/**
	 * Add a Waypoint to the amoeba being tracked.
	 * @param t
	 */
	public void addWaypoint(int t, int x, int y){
		// Waypoints form a chain; each new one starts where and when the previous one ended.
		if (waypoints.size()>0){
			Waypoint last = waypoints.get(waypoints.size()-1);
			waypoints.add(new Waypoint(last.end, t, last.x2, last.y2, x, y));
		}
		else{
			// The first waypoint holds still at (x,y) from the latest frame with an outline up to
			// t, or from -1 if there is none.
			int last = lastFrame(t);
			waypoints.add(new Waypoint(last,t,x,y,x,y));
		}
	}

	/**
	 * Construct a Cell object from the text form written by {@link #saveSelf(PrintWriter)}.
	 * @param ps
	 */
	public Cell(Scanner ps) {
		String s[] = ps.nextLine().split(",");
		id = Integer.parseInt(s[0]);
		Tdiv = Integer.parseInt(s[1]);
		Tdie = Integer.parseInt(s[2]);
		Tgone = Integer.parseInt(s[3]);
		Tbirth = Integer.parseInt(s[4]);
		Tenter = Integer.parseInt(s[5]);
		gen = Integer.parseInt(s[6]);
		String line = ps.nextLine();
		while (line.compareTo("PIXELS") != 0) {
			if (line.length() > 0) {
				String[] index = line.split(",");
				stats.put(Integer.parseInt(index[0]), new CellStatistics(Float.parseFloat(index[1]), Short.parseShort(index[2]),
						Float.parseFloat(index[4]), Float.parseFloat(index[3]), Short.parseShort(index[5]), Short.parseShort(index[6]),
						Short.parseShort(index[7]), Float.parseFloat(index[8])));
			}
			line = ps.nextLine();
		}
		line = ps.nextLine();
		while (line.compareTo("END CELL") != 0) {
			String[] index = line.split(",");
			ArrayList<DoublePoint> p = new ArrayList<DoublePoint>();
			// A trailing unpaired field is ignored.
			for (int i = 1; i < index.length - 1; i += 2) {
				p.add(new DoublePoint(Double.parseDouble(index[i]), Double.parseDouble(index[i + 1])));
			}
			points.put(Integer.parseInt(index[0]), p);
			line = ps.nextLine();
		}
	}
	private static final int pcount=7;
	/**
	 * Seeds frame t with copies of the latest earlier outline and resets velocities and area
	 * history. Does nothing when no earlier frame exists.
	 */
	public void prepareOptimization (int t){
		ArrayList<DoublePoint> newp=new ArrayList<DoublePoint>();
		synchronized(newp){
			//This puts the DoublePoints in the same location	
			int last_frame=lastFrame(t-1);
			ArrayList<DoublePoint> last = points.get(last_frame);
			if (last==null){
				// prior frame does not exist; let's not adjust
				// this amoeba
				return;
			}
			
			vs.clear();
			iterations=0;
			areas.clear();
			this.avgArea=0;
			//There is a history of this area; we should minimize the difference of the area to the avg of the dataset
			for(int i=0;i<window;i++){
				// Frames without an outline give NaN, which fails a>0 and is skipped.
				double a=getArea(last_frame-i);
				if (a>0){
					areas.add(a);
					avgArea+=a;
				}
			}
			avgArea/=areas.size();
			for(int i=0;i<last.size();i++){
				newp.add(last.get(i).clone());
				//set initial circularizing velocities
				vs.add(DoublePoint.getORIGIN());
			}	
		}
		points.put(t, newp);
	}
	
	/**
	 * Moves the latest earlier outline so its vertex mean sits on (x,y), then runs iterate until
	 * it stops returning 1 and repaints disp.
	 */
	public void optimizeToSpot(int t, double x, double y, HashSet<Cell> neighbors, int[][] pixel_field, Display disp){
		ArrayList<DoublePoint> newp=new ArrayList<DoublePoint>();
		synchronized(newp){
			//This puts the DoublePoints in the same location
			
			int last_frame=lastFrame(t-1);
			ArrayList<DoublePoint> last = points.get(last_frame);
			if (last==null){
				// prior frame does not exist; let's not adjust this amoeba
				return;
			}
			DoublePoint oldcenter = this.getCOM(last_frame);
			vs.clear();
			iterations=0;
			areas.clear();
			this.avgArea=0;
			//contains a history of this area; we should minimize the difference of the area to the avg of the dataset
			for(int i=0;i<window;i++){
				double a=getArea(last_frame-i);
				if (a>0){
					areas.add(a);
					this.avgArea+=a;
				}
			}
			avgArea/=areas.size();
			for(int i=0;i<last.size();i++){
				newp.add(last.get(i).minus(oldcenter).plus(new DoublePoint(x,y)));
				//set initial circularizing velocities
				vs.add(DoublePoint.getORIGIN());
			}	
		}
		points.put(t, newp);
		DoublePoint to=new DoublePoint(x,y);
		while(iterate(pixel_field, neighbors, t, to)==1){
			;
		}
		disp.paintImmediately(0,0,disp.getWidth(), disp.getHeight());
	}

	/**
	 * 
	 * @param index, the frame number
	 * @return
	 */
	public boolean exists(int index){
		if(points.get(index)!=null)
			return true;
		return false;
	}
	
	/**
	 * 	Determine the number of sequential between index and either
	 * time of division (Tdiv) or death (Tdie)
	 * 
	 * @return the life span
	 */
	public int lifeSpan(int t) {
		// The end is the latest of the three end times, or t if none is set. With Tenter 5, Tbirth
		// -1 and t 20 this gives 15.
		int temp = (int) Math.max(Tdiv, Math.max(Tgone, Tdie));
		if (temp == -1){
			temp = t;
		}
			
		return temp - (int) Math.max(Tenter, Tbirth);
	}
	
	/**
	 * Counts frames with an outline, which need not be consecutive.
	 */
	public int lifeSpan() {
		return points.size();
	}

	/**
	 * Latest frame at or before t with an outline; -1 if none or t is negative.
	 */
	public int lastFrame(int t) {
		for (int index = t; index >= 0; index--) {
			if (points.get(index) != null) {
				return index;
			}
		}
		return -1;
	}
	

	
	/**
	 * Shoelace area, absolute so vertex order does not matter. The unit square gives
	 * |0.5*(0+1+1+0)| = 1. NaN when there is no outline at t.
	 */
	public double getArea(int t) {
		
		ArrayList<DoublePoint> pts = points.get(t);
		if (pts != null) {
			double sum = 0;
			for (int i = 0; i < pts.size() - 1; i++) {
				sum += pts.get(i).x * pts.get(i + 1).y - pts.get(i).y * pts.get(i + 1).x;
			}
			sum += pts.get(pts.size() - 1).x * pts.get(0).y - pts.get(pts.size() - 1).y * pts.get(0).x;
			return Math.abs(0.5 * sum);
		}
		return Double.NaN;
		
	}

	/**
	 * Needs an outline at t; an empty one gives the origin.
	 */
	public DoublePoint getCenter(int t) {
		double x = 0, y = 0;
		for (DoublePoint pt : points.get(t)) {
			x += pt.x;
			y += pt.y;
		}
		if (points.get(t).size() > 0)
			return new DoublePoint(x, y).scale(1.0 / points.get(t).size());
		return DoublePoint.getORIGIN();
	}

	/**
	 * Rebuilds the vertex order as a loop. The shortest pairs are taken greedily while both ends
	 * have fewer than two links. Vertices left short are then spliced into the nearest link, those
	 * nearest the center first, and the loop is walked from vertex 0.
	 */
	public void circularize(int t) {
		// close in circle around center of mass
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> pts = points.get(t);
		ArrayList<ShortPoint> sids = new ArrayList<ShortPoint>();
		ArrayList<Double> distances = new ArrayList<Double>();
		// get the rank order of distances
		for (int i = 0; i < pts.size(); i++) {
			for (int j = i + 1; j < pts.size(); j++) {
				double d=pts.get(i).squaredDistance(pts.get(j));
				int ind=0;
				// Insertion keeps sids sorted by ascending squared distance, which is quadratic in
				// the number of pairs.
				while(ind<sids.size()&&distances.get(ind)<d){
					ind++;
				}
				sids.add(ind, new ShortPoint(i,j));
				distances.add(ind, d);
			}
		}
		// add all edges together to rebuilt the amoeba
		int[] ecounts = new int[pts.size()];
		HashMap<Integer, ShortPoint> directions = new HashMap<Integer, ShortPoint>();
		ArrayList<ShortPoint> edges = new ArrayList<ShortPoint>();
		
		while (sids.size() > 0) {
			ShortPoint next = sids.remove(0);
			if (ecounts[next.x] >= 2 || ecounts[next.y] >= 2) {
				continue;
			}
			ecounts[next.x]++;
			ecounts[next.y]++;
			
			// directions holds each vertex's two neighbours; -1 marks a slot not yet filled.
			if (directions.get((int) next.x) != null) {
				directions.put((int) next.x, new ShortPoint(directions.get((int) next.x).x, next.y));
			}
			else{
				directions.put((int) next.x, new ShortPoint(next.y, -1));
			}
			if (directions.get((int) next.y) != null)
				directions.put((int) next.y, new ShortPoint(directions.get((int) next.y).x, next.x));
			else
				directions.put((int) next.y, new ShortPoint(next.x, -1));
			edges.add(next);
		}
		
		// All points should have degree 2
		// points with degree < 2 still need to be connected
		ArrayList<Integer> notset = new ArrayList<Integer>();
		for (int i = 0; i < ecounts.length; i++) {
			if (ecounts[i] < 2)
				notset.add(i);
		}

		DoublePoint center = getCenter(t);
		while(notset.size()>0){
			//get the distance for the closest point to the center of the amoeba
			double best=9.9999999E07;
			int best_id=-1;
			for(int i=0;i<notset.size();i++){
				double d=pts.get(notset.get(i)).squaredDistance(center);
				if (d<best){
					best=d;
					best_id=notset.get(i);
				}
			}
			// A vertex that kept one link from the greedy pass gets two new ones, so that link is
			// dropped first; its other end was left with one link too and is spliced in later.
			for (int i=edges.size()-1;i>=0;i--)
				if (edges.get(i).x==best_id||edges.get(i).y==best_id) edges.remove(i);
			// get the closest ordered edge to this closest point
			ShortPoint bestEdge=edges.get(0);
			best=9.99999999E08;
			for(int i=0;i<edges.size();i++){
				double d=0.5*(pts.get(edges.get(i).x).distanceTo(pts.get(best_id))+pts.get(edges.get(i).y).distanceTo(pts.get(best_id)));
				if (d<best){
					best=d;
					bestEdge=edges.get(i);
				}
			}
			
			// Splice best_id between the edge's ends by replacing, at each end, the reference to
			// the other end.
			int a = directions.get((int) bestEdge.x).x, b = directions.get((int) bestEdge.x).y;
			int c = directions.get((int) bestEdge.y).x, d = directions.get((int) bestEdge.y).y;
			// Point is between two known edges
			if (a == bestEdge.y)
				directions.put((int) bestEdge.x, new ShortPoint(best_id, b));
			else
				directions.put((int) bestEdge.x, new ShortPoint(a, best_id));
			if (c == bestEdge.x)
				directions.put((int) bestEdge.y, new ShortPoint(best_id, d));
			else
				directions.put((int) bestEdge.y, new ShortPoint(c, best_id));
			//This new point will be contain a link to the two points in the edge bestEdge
			directions.put(best_id, new ShortPoint((int) bestEdge.x, (int) bestEdge.y));
			notset.remove(notset.indexOf(best_id));
			// replace this edge by the two edges through best_id
			edges.remove(bestEdge);
			edges.add(new ShortPoint((int) bestEdge.x, best_id));
			edges.add(new ShortPoint(best_id, (int) bestEdge.y));
		}

		// Walk the neighbour links, always stepping to the neighbour we did not come from.
		int i = 0, last = -1;
		while (newpoints.size() < pts.size()) {
			if (i == -1) {
				System.err.println("!");
			}
			newpoints.add(pts.get(i).clone());
			ShortPoint sp = directions.get(i);
			if (sp.x != last) {
				last = i;
				i = sp.x;
			}
			else {
				last = i;
				i = sp.y;
			}
		}
		points.put(t, newpoints);
	}

	/**
	 * Iterates one round of the custom substrate-free optimization algorithm for this amoeba.
	 * Each point is moved by forces from the field, a pull towards a circle around the center,
	 * an area force relative to the average area, springs to its neighboring points,
	 * a pull towards {@code to} and repulsion from neighboring amoebas.
	 * 
	 * @param field This grayscale field represents the current postions of amoeba pixels
	 * 			The values in this 2D int array
	 * @param nearby amoebas neighboring to this one
	 * @param tt
	 * @param to
	 * @return 1 while still evolving, 0 when done, -1 if a force became NaN
	 */
	
	public int iterate(int[][] field, Collection<Cell> nearby, int tt, DoublePoint to) {
		iterations++;

		// Center and area are taken once per round, while vertices move in place during the loop.
		DoublePoint current_center=getCenter(tt);
		
		// current area of the amoeba
		boolean changing = false;
		double a=getArea(tt);
		// preferred radius derived from the average area, kept between 2 and 25
		double circleRadius=Math.max(2, Math.min(25, Math.sqrt(avgArea/3.14159)));

		for (int p = 0; p < points.get(tt).size(); p++) {

			// for all amoeba points p
			DoublePoint dp = points.get(tt).get(p);
			DoublePoint force = DoublePoint.getORIGIN();

			// interior area force:
			// sum the field values surrounding this point dp within
			// the search radius, weighted by inverse squared distance
			int scount = 0;
			// Must equal Search_radius squared so the square loop is cut to a disc.
			double squaredSearch=100;
			double pointEdgeForce=0;
			boolean anchoredPoint=true;
			
			for (int i = -Search_radius; i <= Search_radius; i++) {
				for (int j = -Search_radius; j <= Search_radius; j++) {
					DoublePoint delta = new DoublePoint(i, j);

					if (delta.squaredDistance(0, 0) > squaredSearch)
						continue;
					
					// Samples outside field throw and are skipped, so they are not counted in
					// scount.
					try{
					force.add(
							delta.normalized().scale(field[(int) (dp.x + delta.x)][(int)(dp.y + delta.y)] 
									/ (0.1+delta.squaredDistance(0,0))) );
					pointEdgeForce+=field[(int) (dp.x + delta.x)][(int) (dp.y + delta.y)]/(0.5+delta.squaredDistance(0, 0));
					scount++;
					}
					catch(Exception e){}
					
				}
			}
			if (pointEdgeForce<200000)
				anchoredPoint=false;
			// With the whole disc inside field, scount is 317, so the sum is divided by 158501.
			force.multiply(1.0/(1+scount*500));
			
			// pull the point towards a circle of radius circleRadius around the center
			DoublePoint dcenter=current_center.minus(dp);
			// Strength 0.1*(distance-radius)^2, toward the center when outside the circle and away
			// when inside. At radius 10 a vertex 12 away gets 0.4.
			double dd=Math.pow(dcenter.magnitude()-circleRadius, 2);
			double kcenter=0.1;
			if (dcenter.magnitude()<circleRadius)
				kcenter=-kcenter;
			force.add(dcenter.normalized().scale(kcenter*dd));

			// area force: expand below the average area, contract well above it
			if(a<avgArea){
				// Below the average area vertices are pushed outward by
				// (3+60/(19+iterations))/distance, which is 6/distance on the first round and
				// tends to 3/distance. Above 1.3 times the average they are pulled in by
				// 2/distance; between the two there is no area force.
				force.add(dcenter.scale(-(3.0+3.0*(20.0/(19+iterations)))/dcenter.squaredDistance(0,0)));
			}
			else if(a>avgArea*1.3){
				force.add(dcenter.scale(2.0/dcenter.squaredDistance(0,0)));
			}

			DoublePoint dpl, dpr;
			
			// and binding forces are applied to adjacent points in the amoeba edge
			// keep in mind that we don't necessarily expect nearby points on
			// the amoeba edge to actually be spatially near to another point
			// on the amoeba in the horizontal plane.  We need a more clever way
			// to make sure that adjacent points on the edge of the amoeba prefer to
			// remain adjacent.
			int dpindl, dpindr;
			// Neighbours wrap around the ring of vertices.
			dpindl = p - 1;
			if (dpindl < 0) {
				dpindl = points.get(tt).size() - 1;
			}
			dpindr = (p + 1) % points.get(tt).size();
			dpl = points.get(tt).get(dpindl);
			double d = dp.distanceTo(dpl);
			double theta=2*Math.PI/5;
			// Rest length is radius*(1-cos(2*PI/5)), about 6.91 at radius 10.
			double l=circleRadius*(-Math.cos(theta)+1.0);
			double ddl = Math.pow(d - l, 2);
			double kpoint=0.2;
			// Pull toward the neighbour when stretched and push away when compressed, with
			// strength 0.2*(d-l)^2.
			if (d - l > 0) {
				force.add(dpl.minus(dp).normalized().scale(kpoint*ddl));
			}
			else {
				force.add(dpl.minus(dp).normalized().scale(-kpoint*ddl));
			}
			dpr = points.get(tt).get(dpindr);
			d = dp.distanceTo(dpr);
			double ddr = Math.pow(d - l, 2);
			if (d - l > 0) {
				force.add(dpr.minus(dp).normalized().scale(kpoint*ddr));
			}
			else {
				force.add(dpr.minus(dp).normalized().scale(-kpoint*ddr));
			}

			// Every vertex gets the same pull toward to, of size 0.001*distance^3; at distance 10
			// that is 1.0.
			force.add(to.minus(current_center).scale(0.001*to.squaredDistance(current_center)));

			// amoeba center repulsion (from a neighboring cell)
			// We want to prevent centers from overlapping by enforcing
			// a moderate level of repulsion among neighboring cells
			if (nearby != null) {
				// Each neighbour needs an outline at tt; the cell itself is skipped by id.
				for (Cell a0 : nearby) {
					if(a0.id!=id)
						force.add(dp.minus(a0.getCenter(tt)).scale(10 / (1 + dp.squaredDistance(a0.getCenter(tt)))));
				}
			}

			// Vertices before p have already moved this round.
			if (Double.isNaN(force.x) || Double.isNaN(force.y)) {
				return -1;
			}
			vs.get(p).add(force);
			// damp the velocity as the iterations increase
			vs.get(p).multiply((40.0/(39.0+iterations)));
			
			// A velocity above 3 is rescaled to length 1.
			if(vs.get(p).magnitude()>3){
				vs.get(p).multiply(1.0/vs.get(p).magnitude());
			}
			dp.add(vs.get(p));
			// The optimization runs on while any vertex moves more than 0.1.
			if(vs.get(p).magnitude()>0.1)
				changing=true;
			if ( debug)
				System.err.println(p + "=" + dp.toString() + ":" + vs.get(p).toString() + ":" + force.toString() + " currentR "
						+ dp.distanceTo(current_center));
		}
		if(changing)
			return 1;
		return 0;
	}

	public void finalize(BufferedImage img, int t, float fate) {
		if (points.get(t) != null) {
			// amoeba exists at end of T (sequence)
			// also reconcile the divide/die frames
			if (Tdiv < t) {
				Tdiv = -1;
			}
			if (Tdie < t) {
				Tdie = -1;
			}
			if (Tgone < t) {
				Tgone = -1;
			}
			DoublePoint com = getCOM(t);
			try {
				double a = getArea(t);
				updateAvgArea(a);
				float avg_area_save=(float)avgArea;
				// Volume of the sphere with the same projected area: area 314.16 gives radius 10
				// and 4188.8. Area and center are truncated to short.
				CellStatistics cs = new CellStatistics((float) (Math.PI * 4 / 3 * Math.pow((a / Math.PI), 1.5)), (short) a,
						(float) getCompactness(t), (float) avg_area_save, (short) com.x, (short) com.y,
						(short) 0, fate);
				stats.put(t, cs);
			}
			catch (NullPointerException e) {
				System.err.println("NULL");
			}
		}
	}

	/**
	 * Resamples the outline in 0.5 steps along each edge, stopping within sqrt(0.15) of the next
	 * vertex and skipping repeated samples.
	 */
	public LinkedList<DoublePoint> getPoints(int t) {
		LinkedList<DoublePoint> points = new LinkedList<DoublePoint>();
		double oldx = 0, oldy = 0, newx, newy;
		DoublePoint v;
		for (int i = 0; i < this.points.get(t).size() - 1; i++) {
			v = this.points.get(t).get(i + 1).minus(this.points.get(t).get(i)).normalized().scale(0.5);
			DoublePoint current = this.points.get(t).get(i);
			while (current.squaredDistance(this.points.get(t).get(i + 1)) > 0.5 * 0.3) {
				newx = current.x;
				newy = current.y;
				if (newx != oldx || newy != oldy) {
					points.add(new DoublePoint(newx, newy));
				}
				oldx = newx;
				oldy = newy;
				current = current.plus(v);
			}
		}
		v = this.points.get(t).get(0).minus(this.points.get(t).get(this.points.get(t).size() - 1)).normalized().scale(0.5);
		DoublePoint current = this.points.get(t).get(this.points.get(t).size() - 1);
		while (current.squaredDistance(this.points.get(t).get(0)) > 0.5 * 0.3) {
			newx = current.x;
			newy = current.y;
			if (newx != oldx || newy != oldy) {
				points.add(new DoublePoint(newx, newy));
			}
			oldx = newx;
			oldy = newy;
			current = current.plus(v);
		}
		return points;
	}

	public double squaredDistanceTo(Cell a, int t) {
		return getCenter(t).squaredDistance(a.getCenter(t));
	}

	/**
	 * A circle scores 1; the unit square scores 4*PI/16, about 0.785.
	 */
	public double getCompactness(int t) {
		return 4 * Math.PI * getArea(t) / Math.pow(getPerimeter(t), 2);
	}

	

	private double getPerimeter(int t) {
		double p = 0;
		for (int i = 1; i < this.points.get(t).size(); i++) {
			p += this.points.get(t).get(i).distanceTo(this.points.get(t).get(i - 1));
		}
		return p + this.points.get(t).get(0).distanceTo(this.points.get(t).get(this.points.get(t).size() - 1));
	}
	
	
	public short getAverageNonEdgeBrightness(BufferedImage img, int t){
		// average gray value sampled along the outline of the amoeba
		double avg=0;
		LinkedList<DoublePoint> pix=getPoints(t);
		for(DoublePoint sp:pix){
			short s=(short)Static.gray(img, (int)Math.round(sp.x), (int)Math.round(sp.y));
			avg+=s;
		}
		// An empty outline gives NaN, which the short cast turns into 0.
		avg/=pix.size();
		return (short)avg;
	}

	/**
	 * Writes the format read by the Scanner constructor; coordinates are rounded to 3 decimals, so
	 * a reload is not exact.
	 */
	public void saveSelf(PrintWriter pw) {
		String out = "";
		StringBuilder sb=new StringBuilder();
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
		//first save off the statistics
		for (int t : stats.keySet()) {
			if (stats.get(t)!=null){
				sb.append(t);
				sb.append(",");
				sb.append(stats.get(t).toString());
				
			}
		}
		sb.append("PIXELS"+Static.newline);
		for (int t : points.keySet()) {
			if (points.get(t)!=null){
				sb.append(t);
				for (DoublePoint dp : points.get(t)) {
					sb.append(String.format(Locale.ROOT, ",%3.3f,%3.3f", dp.x, dp.y));
				}
				sb.append(Static.newline);
			}
		}
		sb.append("END CELL"+Static.newline);
		pw.print(sb.toString());
	}
}
