/*
 * Tracks one cell as a closed contour of pcount points per frame index, kept in points. For each
 * frame, prepareOptimization must run first: it averages recent areas, places the contour on the
 * best-scoring circle through jumpToBestSpotNearby, and resets the velocities in vs. After that,
 * iterate is called repeatedly, moving each point under edge, size, smoothness, target and
 * neighbour forces until it reports no change. finalize then stores that frame's CellStatistics.
 * Waypoints hold positions over frame ranges, and lastFrame reads them. saveSelf writes a text
 * block that the Scanner constructor reads back.
 */
package dorlaNor;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

public class Cell implements Cloneable{
	/**
	 * Number of contour points that iterate, jumpToBestSpotNearby and the velocity reset work
	 * with; iterate reads the first pcount points of a contour.
	 */
	private final static int pcount = 10;
	/**
	 * Contour points by frame
	 */
	HashMap<Integer, ArrayList<DoublePoint>> points = new HashMap<Integer, ArrayList<DoublePoint>>();
	
	/**
	 * List of areas used for average
	 */
	LinkedList<Double> areas = new LinkedList<Double>();
	
	/**
	 * The number of frames used to get the average area expected
	 */
	int window = 10;
			
	/**
	 * Average area over the last frames, recalculated when an optimization is prepared
	 */
	double avgArea = 0.;
	
	/**
	 * Current point velocity
	 */
	ArrayList<DoublePoint> vs = new ArrayList<DoublePoint>();
	
	/**
	 * Per-frame statistics keyed by frame index, filled by finalize or by the file constructor and
	 * written by saveSelf.
	 */
	HashMap<Integer,CellStatistics> stats = new HashMap<Integer,CellStatistics>();
	
	/**
	 * Waypoints, each spanning a frame range between two positions
	 */
	ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
	
	/**
	 * Reference to entire parent Tracker, used to get related cells such as the mother
	 */
	Tracker track = null;
	
	/**
	 * Frame # of relevant events
	 */
	int Tdiv = -1, Tdie = -1, Tgone = -1, Tbirth = -1, Tenter = -1;
	
	/**
	 * Id number, more or less a name
	 */
	int id;
	
	/**
	 * Generation, one more than mother's generation
	 */
	int gen = 0;
	/**
	 * Mother id
	 */
	int motherId = -1;
	
	/**
	 * Iterations since the optimization was prepared, used to damp the velocities
	 */
	int iterations = 0;
	
	/**
	 * Expected area of cell
	 */
	double expectedArea = 50;
	
	/**
	 * Debug toggle
	 */
	boolean debug = false;
	
	/**
	 * Search radius in pixels
	 */
	private final static int SearchRadius = 5;
	
	/**
	 * Moves every contour point at index one step and returns 1 if any point's capped speed
	 * exceeds 0.3, 0 if none does, and -1 as soon as a force is NaN. Points already moved in that
	 * call keep their new positions. Before the first call, vs needs at least pcount entries and
	 * points at index needs at least pcount points. Every neighbour in nearby must also have a
	 * contour at index, because getCenter walks it.
	 */
	public int iterate(int field[][], Collection<Cell> nearby, int index, DoublePoint To){
		iterations++;
		DoublePoint center = getCenter(index); 
		boolean changing = false;
		
		// Example: avgArea 50 gives sqrt(20) ≈ 4.47.
		double expectedRadius = Math.sqrt(avgArea/2.5);
		// The center and area are taken once, before any point moves, so every point in this pass
		// compares against the same values.
		double currentArea = getArea(index);
		
		//should optimize scount for whole cell, take ridiculously long to check for each point
		double squaredSearch = 25;
				
	    // Points are updated in place, so point p sees the new position of point p-1 when it
	    // computes its smoothness force.
	    for(int p = 0; p < pcount; p++){
	    	DoublePoint dp = points.get(index).get(p);
	    	
			//Keep edge
			DoublePoint force = DoublePoint.getORIGIN();
			// The disc of offsets with squared length up to 25 holds 81 grid offsets, so scount
			// ends at 81 whenever every lookup is counted.
			int scount = 0;
			for(int i=-SearchRadius; i<=SearchRadius; i++)
				for(int j=-SearchRadius; j<=SearchRadius; j++){
					DoublePoint delta = new DoublePoint(i,j);
					if(delta.squaredDistance(0, 0)<=squaredSearch)
					try{
						//brightest is best
						force.add(delta.normalized().scale(field[(int)(dp.x+delta.x)][(int)(dp.y+delta.y)]/(1+delta.squaredDistance(0, 0))));
						scount++;
					}catch(Exception e){
						// An offset that falls outside field throws, and that direction is then
						// weighted as if its value were 27000.
						force.add(delta.normalized().scale(27000.0/(1+delta.squaredDistance(0, 0))));
						scount++;
					}
				}
			// With scount 81 the divisor is 1+81*800 = 64801, which keeps the image pull small
			// next to the other forces.
			force.multiply(1.0/(1+scount*800));
			
			//Stay at radius
			DoublePoint dcenter = center.minus(dp);
			
			double currentRadius = dcenter.magnitude();
			
			//Should be same area as before, to avoid weird rippling
			double r = 0.5;
			// dcenter points toward the center, so scaling by -r pushes outward. Together with the
			// unconditional push below, the net radial push is 1.0 outward when the cell is too
			// small, 0.5 outward when it is in range, and 0 when it is too large.
			if(currentArea < avgArea*.8 || currentRadius < expectedRadius*.8){
				force.add(dcenter.normalized().scale(-r));
			}
			else if(currentArea > avgArea*1.2 || currentRadius > expectedRadius*1.2){
				force.add(dcenter.normalized().scale(r));
			}
			force.add(dcenter.normalized().scale(-r));
			
			//Stay smooth
			int left = p-1;if(left<0) left = points.get(index).size()-1;
			int right = (p+1)%points.get(index).size();

			DoublePoint dp2 = points.get(index).get(left);
			double d = dp.distanceTo(dp2);
			//TODO optimize l
			double theta = Math.PI/4;
			// l is about 0.293 times expectedRadius. Example: an expectedRadius of 4.47 gives a
			// preferred spacing of about 1.31.
			double l = (expectedRadius*(-Math.cos(theta) + 1)*1);
			double ddl = Math.pow(d-l,2);
			double kpoint = 500*0.001;
			// The pull toward the left neighbour grows with the square of the spacing error. A gap
			// longer than l pulls the points together, and a shorter one pushes them apart.
			if(d-l>0)
				force.add(dp2.minus(dp).normalized().scale(kpoint*ddl));
			else
				force.add(dp2.minus(dp).normalized().scale(-kpoint*ddl));
			
			dp2 = points.get(index).get(right);
			d = dp.distanceTo(dp2);
			double ddr = Math.pow(d-l,2);
			if(d-l>0)
				force.add(dp2.minus(dp).normalized().scale(kpoint*ddr));
			else
				force.add(dp2.minus(dp).normalized().scale(-kpoint*ddr));
			
			//Large out forces
			force.add(To.minus(center).scale(0.001*To.squaredDistance(center)));
			
			//Stay away from neighbors
			if(nearby!=null){
				for(Cell a: nearby){
					if(a.id!=this.id){
						DoublePoint acenter = a.getCenter(index);
						double sd = acenter.squaredDistance(dp);
						// Point repulsion falls off roughly as the fourth power of distance. The
						// next line adds a whole-cell repulsion that falls off with squared
						// distance.
						force.add(dp.minus(acenter).normalized().scale(20/(1+sd*sd)));
						force.add(center.minus(acenter).normalized().scale(20/(1+acenter.squaredDistance(center))));
					}
				}
			}
			
			if(Double.isNaN(force.x) || Double.isNaN(force.y)) return -1;
			vs.get(p).add(force);
			// Damping factor: 1.0 on the first iteration, 0.5 by the 21st, so motion dies out as
			// iterations grow.
			vs.get(p).multiply(20./(19+iterations));
			
			//Enforce speed cap
			if(vs.get(p).magnitude()>0.5) vs.get(p).multiply(.5/vs.get(p).magnitude());
			
			dp.add(vs.get(p));
			if(vs.get(p).magnitude()>.3) changing = true;
			if(debug){
				System.err.println(p+"="+dp.toString()+":"+vs.get(p).toString()+":"+force.toString()+" currentR "+dp.distanceTo(center));
			}
		}
	    if(changing) return 1; return 0;
	}
	
	
	/**
	 * Sets up frame index before iterate runs: it computes avgArea, places an initial circle near
	 * pointOfInterest, and resets the velocities and the iteration counter.
	 */
	public void prepareOptimization(int index, int gradient[][], boolean[][][] clusteredSpots, DoublePoint pointOfInterest){
		//Prepare for drift
		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
		synchronized(list){
			// The last earlier frame with a waypoint position, or the enter/birth frame if there
			// is none.
			int last_frame = lastFrame(index-1);
			iterations = 0;
			areas.clear();
			if(index != this.Tbirth){
				avgArea = 0;
				// Takes last_frame and up to window-1 frames before it. Missing frames give NaN,
				// which fails a > 0 and is skipped. If none remain, the expected area is used.
				for(int i=0; i<window; i++){
					double a = getArea(last_frame-i);
					if(a > 0){
						areas.add(a);
						avgArea+=a;
					}
				}
				if(areas.size() > 0) avgArea/=(double)areas.size();
				else avgArea = expectedArea;
			}
			else{
				// On the birth frame the size comes from the mother's last contour before it.
				Cell mother = this.track.getCellById(motherId);
				// The daughter constructor sets the mother's Tdiv to index, so the mother's
				// lastFrame(index-1) scans from index-1 downward.
				avgArea = mother.getArea(mother.lastFrame(index-1));
			}
			// Example: avgArea 50 gives avgR 5, so radii 4 to 9 are tried within 7 pixels of the
			// point of interest.
			int avgR = (int)Math.round(Math.sqrt(avgArea/2));
			
			jumpToBestSpotNearby(gradient, clusteredSpots, (int)Math.round(pointOfInterest.x), (int)Math.round(pointOfInterest.y), 7, index, avgR-1, avgR+4);
			
			// The contour at index is now the circle just placed. Its area is blended into
			// avgArea. Example: a 10-point circle of radius 5 has area about 73.5, which turns an
			// avgArea of 50 into about 61.7.
			expectedArea = getArea(index);
			avgArea = (avgArea+expectedArea)/2;
			// After clearing, the else branch refills vs with pcount origin points, one velocity
			// per contour point by position.
			vs.clear();
			if(vs.size() == Cell.pcount)
			for(int i=0; i<pcount; i++){ vs.get(i).x = 0;vs.get(i).y=0;}
			else
			for(int i=0; i<pcount; i++){vs.add(DoublePoint.getORIGIN());}
		}
	}

	
	/**
	 * Place the contour on the best scoring circle around (x, y), or on a circle of the last radius if none is found
	 */
	public void jumpToBestSpotNearby(int gradient[][], boolean[][][] hotspots, int x, int y, int radius, int index, int minR, int maxR){
		// Negative coordinates are mirrored to positive before the search.
		x = Math.abs(x);
		y = Math.abs(y);
		int lastIndex = lastFrame(index-1);
		double lastA = getArea(lastIndex);
		double lastRadius = Math.sqrt(lastA/Math.PI);
		// The fallback radius comes from treating the last contour as a circle. It is 3 when that
		// frame has no contour and getArea returns NaN.
		if(lastIndex == -1 || Double.isNaN(lastRadius)) lastRadius = 3;
		ArrayList<CircleCandidate> candidates = new ArrayList<CircleCandidate>();
		// The first index of hotspots is the radius, so radii above its length minus one are not
		// tried.
		for(int r=Math.max(2, minR); r<=Math.min(hotspots.length-1, maxR); r++){
			//offsets lying on a circle of radius r
			LinkedList<ShortPoint> circlePoints = new LinkedList<ShortPoint>();
			// Keeps offsets whose rounded length equals r. Example: r = 2 gives 12 offsets:
			// (±2,0), (0,±2), (±1,±2) and (±2,±1).
			for(int i=-r; i<=r; i++)
				for(int j=-r; j<=r; j++){
					int cradius = (int)Math.round(Math.sqrt(i*i+j*j));
					if(cradius == r) circlePoints.add(new ShortPoint(i,j));
				}
			// The window runs from x-radius up to, but not including, x+radius, clipped to the
			// array bounds.
			for(int i=Math.max(0, x-radius); i<Math.min(hotspots[r].length-1, x+radius); i++)
				for(int j=Math.max(0, y-radius); j<Math.min(hotspots[r][i].length-1, y+radius); j++){
					try{
						if(hotspots[r][i][j]){
							//gradient values along the circle, sorted ascending
							ArrayList<Integer> gradients = new ArrayList<Integer>();
							for(ShortPoint sp: circlePoints){
								try{
									int edgeness = gradient[sp.x+i][sp.y+j];
									int ind = 0;
									// Insertion keeps gradients in ascending order; offsets
									// outside the gradient array are skipped by the empty catch.
									while(ind < gradients.size() && gradients.get(ind) <= edgeness)
										ind++;
									gradients.add(ind, edgeness);
								}catch(Exception e){}
							}
							DoublePoint vector = new DoublePoint(x, y);
							// The value one third of the way up the sorted ring must exceed 30000,
							// so about two thirds of the ring must be strong edge. An empty ring
							// throws here, and the outer catch skips that position.
							if(gradients.get(gradients.size()/3) > 30000){
								// Example: r = 4, quantile 40000, candidate 1 and 2 pixels from
								// (x,y): 4*40000/(5+5) = 16000. Larger circles and stronger edges
								// win, and distance lowers the score.
								double score = r*gradients.get(gradients.size()/3)/(5+vector.squaredDistance(i, j));
								int ind = 0;
								// Candidates stay sorted by ascending score, and a new one goes
								// after equal scores, so on a tie the later-scanned circle wins.
								while(ind < candidates.size() && !(candidates.get(ind).score > score))
									ind++;
								candidates.add(ind, new CircleCandidate(i, j, r, score));
							}
						}
					}catch(Exception e){}
				}
		}
		if(candidates.size() == 0)
			candidates.add(new CircleCandidate(x, y, (int)lastRadius, 1));
		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
		//highest score is last
		CircleCandidate cc = candidates.get(candidates.size()-1);
		cc.r = (int)(cc.r+0.5);
		// Points are placed at angle steps of 2π/pcount, starting at angle 0 on the +x side of the
		// center.
		for(double theta = 0; theta < 2*Math.PI; theta += 2*Math.PI/pcount){
			list.add(new DoublePoint(cc.x+cc.r*Math.cos(theta), cc.y+cc.r*Math.sin(theta)));
		}
		// Replaces any contour already stored for this frame.
		points.put(index, list);
	}
		
	/**
	 * Get center of mass of the contour points, not of convex hull
	 * @return	Point with coordinates equal to the average of the points
	 */
	public DoublePoint getCOM(int index){
		ArrayList<DoublePoint> pixs = points.get(index);
		if(pixs == null) return null;
		return this.getCOMPixels(pixs);
	}
	
	/**
	 * Tests against the circle around the contour mean that reaches the farthest point; max_radius
	 * holds a squared distance. It returns false if there is no contour or anything throws.
	 */
	public boolean insideSimple(double x, double y, int index){
		try{
			double max_radius = 0.0;
			DoublePoint center = this.getCenter(index);
			for(DoublePoint dp: this.points.get(index)){
				double r = dp.squaredDistance(center);
				if(r > max_radius) max_radius = r;
			}
			if(center.squaredDistance(x, y) <= max_radius) return true;
			return false;	
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Crossings with the horizontal line through (x,y) are counted on each side; the point is
	 * inside only if both counts are odd. It returns true at once when the point lies on an edge,
	 * and false when the frame has no contour.
	 */
	public boolean inside(double x, double y, int index){
		int left = 0, right = 0;
		//theorem: count intersection horizontal lines with n-gon, odd number # of left and right intersections, it's inside, even, it's outside.
		if(points.get(index) == null) return false;
		for(int i=0; i < points.get(index).size()-1; i++){
			int result = intersect(points.get(index).get(i).x, points.get(index).get(i).y, points.get(index).get(i+1).x, points.get(index).get(i+1).y, x, y);
			if(result == -1)
				left++;
			else if(result == 1)
				right++;
			else if(result == 0)
				return true;
		}
		// Closing edge from the last point back to the first.
		int result = intersect(points.get(index).get(points.get(index).size()-1).x, points.get(index).get(points.get(index).size()-1).y, points.get(index).get(0).x, points.get(index).get(0).y, x, y);
		if(result == -1)
			left++;
		else if(result == 1)
			right++;
		else if(result == 0)
			return true;
		if(left % 2 ==1 && right % 2 == 1) return true;
		return false;
	}
	
	/**
	 * Returns -1 if the edge crosses the horizontal line through (x, y) to the left, 1 to the
	 * right, 0 at the point, and -3 for no crossing. A horizontal edge gives 0 for a point on it.
	 */
	private int intersect(double x1, double y1, double x2, double y2, double x, double y){
		if(x2 != x1 && y2 != y1){
			// Slanted edge: solve y = mx + b for the x where the edge meets the horizontal line.
			// Keeping that x within the edge's x-range keeps it on the segment.
			double m = (y2-y1)/(x2-x1);
			double b = y1 - m * x1;
			
			// y = mx + b
			double yint = y;
			double xint = (yint-b)/m;
			
			if(xint >= Math.min(x2, x1) && xint <= Math.max(x2, x1)){
				if(xint < x) return -1;
				else
				 if(xint > x) return 1;
				else
					return 0;
			}
			else return -3;
		}
		//vertical
		else if(x2 == x1){
			// Vertical edge: it meets the line only if y is within its span, and the side comes
			// from its x.
			if(y <= Math.max(y1, y2) && y >= Math.min(y1, y2)){
				if(x1 < x) return -1;
				else if (x1 > x) return 1;
				else if (x1 == x) return 0;
			}
			else return -3;
		}
		//horizontal
		else if(y1 == y2)
		{
			if(y == y1 && x <= Math.max(x1, x2) && x >= Math.min(x1, x2)){
				return 0;
			}
			else return -3;
		}
		return 0;
	}
	
	/**
	 * For an empty list both sums are zero, and 0.0/0 makes each coordinate NaN.
	 */
	private synchronized DoublePoint getCOMPixels(ArrayList<DoublePoint> pts){
		double x = 0;
		double y = 0;
		synchronized(pts){
			for(DoublePoint dp: pts){
				x+=dp.x;
				y+=dp.y;
			}
		}
		return new DoublePoint(x/pts.size(), y/pts.size());
	}
	
	
	/**
	 * Returns null when no statistics exist for that frame.
	 */
	public CellStatistics getStats(int index){
		if(stats.get(index) != null)
			return stats.get(index);
		return null;
	}
	
	/**
	 * Keeps avgArea as the running mean of the entries in areas, dropping the oldest once window
	 * entries are held. Example: window 10, mean 60, oldest 50, new 70 gives (600-50+70)/10 = 62.
	 * With areas empty, avgArea becomes newArea.
	 */
	private void updateAvgArea(double newArea){
		if(areas.size() == window){
			avgArea = (avgArea*window - areas.removeFirst() + newArea)/window;
		}
		else{
			avgArea = (avgArea*areas.size() + newArea)/(areas.size()+1);
		}
		areas.addLast(newArea);
	}
	
	/**
	 * A cell entering at index: it searches radii 2 to 10 within SearchRadius of (x,y) and stores
	 * the result as its first contour.
	 */
	public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int index, int id, int x, int y){
		this.track = track;
		this.Tenter = index;
		this.id = id;
		this.jumpToBestSpotNearby(gradient, hotspots, x, y, SearchRadius, index, 2, 10);
	}

	/**
	 * Same as above but with one fixed radius.
	 */
	public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int index, int id, int x, int y, int radius){
		this.track = track;
		this.Tenter = index;
		this.id = id;
		this.jumpToBestSpotNearby(gradient, hotspots, x, y, SearchRadius, index, radius, radius);
	}
	
	/**
	 * A daughter starts with no contour, only a one-frame waypoint at (x,y). That is why
	 * prepareOptimization takes the mother's area when index equals Tbirth.
	 */
	public Cell(int index, int id, int x, int y, Cell mother){
		this.track = mother.track;
		this.Tbirth = index;
		mother.Tdiv = index;
		this.id = id;
		this.motherId = mother.id;
		this.gen = mother.gen+1;
		this.waypoints.add(new Waypoint(index, index, x, y, x, y));
	}
	
	/**
	 * Reads the format written by saveSelf: a header of eight integers, statistics lines up to
	 * PIXELS, contour lines, and an optional WAYPOINTS section, ending at END CELL. Any parse
	 * error is printed, and the fields read so far are kept.
	 */
	public Cell(Tracker track, Scanner s){
		this.track = track;
		try{
			String header[] = s.nextLine().split(",");
			this.id = Integer.parseInt(header[0]);
			this.Tdiv = Integer.parseInt(header[1]);
			this.Tdie = Integer.parseInt(header[2]);
			this.Tgone = Integer.parseInt(header[3]);
			this.Tbirth = Integer.parseInt(header[4]);
			this.Tenter = Integer.parseInt(header[5]);
			this.gen = Integer.parseInt(header[6]);
			this.motherId = Integer.parseInt(header[7]);
			String line = s.nextLine();
			while(line.compareTo("PIXELS")!=0){
				if(line.length()>0){
					String sp2[] = line.split(",");
					stats.put(Integer.parseInt(sp2[0]), new CellStatistics(Float.parseFloat(sp2[1]),Short.parseShort(sp2[2]),Float.parseFloat(sp2[4]),Float.parseFloat(sp2[3]),Short.parseShort(sp2[5]),Short.parseShort(sp2[6]),Short.parseShort(sp2[7]),Float.parseFloat(sp2[8])));
				}
				line = s.nextLine();
			}
			line = s.nextLine();
			while(line.compareTo("WAYPOINTS")!=0 && line.compareTo("END CELL")!=0){
				String sp2[] = line.split(",");
				ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
				// Fields after the frame number are x,y pairs; a trailing unpaired value is
				// ignored.
				for(int i=1;i<sp2.length-1;i+=2){
					list.add(new DoublePoint(Double.parseDouble(sp2[i]),Double.parseDouble(sp2[i+1])));
				}
				points.put(Integer.parseInt(sp2[0]),list);
				line = s.nextLine();
			}
			if(line.compareTo("WAYPOINTS")==0){
				line=s.nextLine();
				while(line.compareTo("END CELL")!=0){
					String sp2[] = line.split(",");
					Waypoint w = new Waypoint(Integer.parseInt(sp2[0]),Integer.parseInt(sp2[1]),Integer.parseInt(sp2[2]),Integer.parseInt(sp2[3]),Integer.parseInt(sp2[4]),Integer.parseInt(sp2[5]));
					waypoints.add(w);
					line = s.nextLine();
				}
			}
		}catch(Exception e){
			System.err.println("Error when reading a cell from file: "+e.getMessage());
		}
	}
	
	/**
	 * Removes the first waypoint containing t. An interior one is closed by moving the neighbours'
	 * shared end to the midpoint in time and position. Example: before ends at frame 10, x 20 and
	 * after starts at frame 14, x 30; they then meet at frame 12, x 25 (integer division).
	 */
	public void removeWaypoint(int t){
		int insert = 0;
		while(insert<waypoints.size()){
			if(waypoints.get(insert).contains(t)){
				if(insert> 0 && insert < waypoints.size()-1){
					Waypoint before = waypoints.get(insert-1);
					Waypoint after = waypoints.get(insert+1);
					int x = (before.x2+after.x1)/2;
					int y = (before.y2+after.y1)/2;
					int newt = (before.end+after.start)/2;
					after.x1=x;
					before.x2=x;
					after.y1=y;
					before.y2=y;
					after.start=newt;
					before.end=newt;
					waypoints.remove(insert);
				}
				else{
					waypoints.remove(insert);
				}
				break;
			}
			insert++;
		}
	}
	
	/**
	 * Extends the waypoint chain before its start or after its end, or splits any segment
	 * containing t into two that meet at (x,y). Halves that would span zero frames are dropped.
	 */
	public void addWaypoint(int t, int x, int y){
		if(waypoints.size()>0){
			int mint = waypoints.get(0).start;
			int maxt = waypoints.get(waypoints.size()-1).end;
			if(mint > t){
				Waypoint first = waypoints.get(0);
				waypoints.add(0, new Waypoint(t, first.start, x, y, first.x1, first.y1));
			}
			else if(maxt< t){
				Waypoint last = waypoints.get(waypoints.size()-1);
				waypoints.add(new Waypoint(last.end, t, last.x2, last.y2, x, y));
			}
			else{
				//Replace the waypoint containing that time with 2 waypoints or 1 with inserted node
				int insert = 0;
				while(insert<waypoints.size()){
					if(waypoints.get(insert).contains(t)){
						Waypoint replaced = waypoints.get(insert);
						Waypoint newpoint1 = new Waypoint(replaced.start, t, replaced.x1, replaced.y1, x, y);
						waypoints.remove(insert);
						Waypoint newpoint2 = new Waypoint(t, replaced.end, x, y, replaced.x2, replaced.y2);
						
						if(newpoint2.end != newpoint2.start)
							waypoints.add(insert, newpoint2);
						if(newpoint1.end != newpoint1.start)
							waypoints.add(insert, newpoint1);
					}
					insert++;
				}
			}
		}
		else{
			//First waypoint spans from the last frame up to t at a single position
			int last = this.lastFrame(t);
			waypoints.add(new Waypoint(last, t, x, y, x, y));
		}
	}
	
	/**
	 * Returns the interpolated point of the first waypoint containing t, or null when none does.
	 */
	public DoublePoint getWaypointPosition(int t){
		for(Waypoint w:waypoints){
			if(w.contains(t)){
				return w.getPoint(t);
			}
		}
		return null;
	}
	
	public Waypoint getWaypointAt(int t){
		for(Waypoint w: waypoints){
			if(w.contains(t))
				return w;
		}
		return null;
	}
	
	public boolean exists(int index){
		if(points.get(index)!=null)
			return true;
		else
			return false;
	}

	/**
	 * Runs from the later of Tenter and Tbirth to the latest event, or to index if no event is
	 * set. Example: Tenter 5, no events, index 20 gives 15.
	 */
	public int lifeSpan(int index){
		int temp = Math.max(Tdiv, Math.max(Tgone, Tdie));
		if(temp == -1) temp = index;
		return temp-Math.max(Tenter, Tbirth);
	}

	public int lifeSpan(){
		// Counts the frames that have a contour.
		return points.size();
	}
	
	/**
	 * Return last frame up to index during which the current cell has a waypoint position, before it divided/left
	 */
	public int lastFrame(int index){
		// Example: Tenter 3, Tdiv 12, index 20 scans frames 12 down to 3 and returns 3 if none has
		// a waypoint position.
		int leaveTime = Math.max(Tdiv,Math.max(Tdie, Tgone));
		if(leaveTime == -1 || leaveTime>index) leaveTime = index;
		int enterTime = Math.max(Tenter, Tbirth);
		if(enterTime == -1) enterTime = 0;
		for(;leaveTime>=enterTime;leaveTime--)
			if(getWaypointPosition(leaveTime)!=null)
				return leaveTime;
		return enterTime;
	}

	/**
	 * Like lastFrame but looks for stored contours. A set event time is not capped at index, and 0
	 * is returned when nothing is found.
	 */
	public int lastPointFrame(int index){
		int leaveTime = Math.max(Tdiv,Math.max(Tdie, Tgone));
		if(leaveTime == -1) leaveTime = index;
		int enterTime = Math.max(Tenter, Tbirth);
		if(enterTime == -1) enterTime = 0;
		for(;leaveTime>=enterTime;leaveTime--)
			if(points.get(leaveTime)!=null)
				return leaveTime;
		return 0;
	}
	
	/**
	 * Shoelace formula over the closed polygon. Example: square (0,0),(2,0),(2,2),(0,2) sums to 8,
	 * giving area 4. It returns NaN when the frame has no contour.
	 */
	public double getArea(int index){
		ArrayList<DoublePoint> pts = points.get(index);
		if(pts!=null){
			double sum = 0.;
			
			for(int i=0; i<pts.size()-1; i++){
				sum += pts.get(i).x*pts.get(i+1).y - pts.get(i).y*pts.get(i+1).x;
			}
			sum += pts.get(pts.size()-1).x*pts.get(0).y- pts.get(pts.size()-1).y*pts.get(0).x;
			return Math.abs(0.5*sum);
		}
		else return Double.NaN;
	}
	
	/**
	 * Mean of the contour points. It returns the origin for an empty list and throws when the
	 * frame has no contour.
	 */
	public DoublePoint getCenter(int index){
		double x = 0, y = 0;
		for(DoublePoint dp:points.get(index)){
			x+=dp.x;
			y+=dp.y;
		}
		if(points.get(index).size()>0)
			return new DoublePoint(x,y).scale(1./points.get(index).size());
		else
			return DoublePoint.getORIGIN();
	}

	/**
	 * Reorders the contour points at index into one loop. It first links the closest pairs
	 * greedily, then splices each point left with fewer than two links into its nearest edge, and
	 * finally walks the links from point 0.
	 */
	public void circularize(int index){
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> pts = points.get(index);
		
		//sort connections shortest first, use short point for indices and ignore half of the matrix
		ArrayList<ShortPoint> sortedConnections = new ArrayList<ShortPoint>();
		ArrayList<Double> distances = new ArrayList<Double>();
		for(int i=0; i<pts.size(); i++){
			for(int j=i+1; j<pts.size(); j++){
				double d = pts.get(i).squaredDistance(pts.get(j));
				int ind = 0;
				// Insertion keeps pairs in ascending squared distance, so the greedy pass tries
				// the shortest links first.
				while(ind < sortedConnections.size() && distances.get(ind) < d)
					ind++;
				sortedConnections.add(ind, new ShortPoint(i,j));
				distances.add(ind, d);
			}
		}
		
		int[] ecounts = new int[pts.size()];
		HashMap<Integer,ShortPoint> directions = new HashMap<Integer,ShortPoint>();
		ArrayList<ShortPoint> edges = new ArrayList<ShortPoint>();
		
		while(sortedConnections.size()>0){
			ShortPoint next = sortedConnections.remove(0);
			// A link is taken only while both ends have fewer than two. directions records each
			// point's neighbours, with -1 in the second slot while it has just one.
			if(ecounts[next.x]<2&&ecounts[next.y]<2){
				ecounts[next.x]++;
				ecounts[next.y]++;
				if(directions.get((int)next.x) != null)
					directions.put((int)next.x, new ShortPoint(directions.get((int)next.x).x,next.y));
				else
					directions.put((int)next.x, new ShortPoint(next.y,-1));
				if(directions.get((int)next.y) != null)
					directions.put((int)next.y, new ShortPoint(directions.get((int)next.y).x,next.x));
				else
					directions.put((int)next.y, new ShortPoint(next.x,-1));
				
				edges.add(next);
				
			}
		}
		
		ArrayList<Integer> left = new ArrayList<Integer>();
		
		for(int i=0; i<ecounts.length; i++){
			if(ecounts[i]<2)
				left.add(i);
		}
		//find closest unconnected to center, greedy algorithm
		DoublePoint center = getCenter(index);
		// Unlinked points are spliced in closest to the center first.
		while(left.size()>0){
			double best = 99999999;
			int best_id =-1;
			for(int i=0; i<left.size(); i++){
				double d = pts.get(left.get(i)).squaredDistance(center);
				if(d < best){
					best = d;
					best_id=left.get(i);
				}
			}
			// A vertex that kept one link from the greedy pass gets two new ones, so that link is
			// dropped first; its other end was left with one link too and is spliced in later.
			for (int i = edges.size()-1; i >= 0; i--)
				if (edges.get(i).x == best_id || edges.get(i).y == best_id) edges.remove(i);
			//find the best fitting edge
			ShortPoint bestEdge = edges.get(0);
			best = 999999999;
			for(int i=0; i<edges.size(); i++){
				//distance to either endpoint
				double d = 0.5*(pts.get(edges.get(i).x).distanceTo(pts.get(best_id))+pts.get(edges.get(i).y).distanceTo(pts.get(best_id)));
				if(d<best){ best = d; bestEdge=edges.get(i); }
			}
			int a = (directions.get((int)bestEdge.x).x);
			int b = (directions.get((int)bestEdge.x).y);
			
			int c = directions.get((int)bestEdge.y).x;
			int d = directions.get((int)bestEdge.y).y;
			// best_id replaces whichever neighbour slot of each endpoint pointed at the other
			// endpoint, so best_id then sits between them.
			if(a==bestEdge.y){
				directions.put((int)bestEdge.x,new ShortPoint(best_id,b));
			} else{
				directions.put((int)bestEdge.x,new ShortPoint(a,best_id));
			}
			if(c==bestEdge.x){
				directions.put((int)bestEdge.y,new ShortPoint(best_id,d));
			} else{
				directions.put((int)bestEdge.y,new ShortPoint(c,best_id));
			}
				
			directions.put(best_id,new ShortPoint((int)bestEdge.x,(int)bestEdge.y));
			left.remove(left.indexOf(best_id));
			edges.remove(bestEdge);
			edges.add(new ShortPoint((int)bestEdge.x,best_id));
			edges.add(new ShortPoint(best_id,(int)bestEdge.y));
		}
		
		//Reorganize points
		int current = 0;
		int previous = -1;
		// From each point, the walk steps to the neighbour it did not just come from; the points
		// are cloned into the new order.
		while(newpoints.size()<pts.size()){
			if(current == -1) System.err.println("!");
			newpoints.add(pts.get(current).clone());
			ShortPoint sp = directions.get(current);
			if(sp.x != previous){ previous = current; current = sp.x; }
			else{ previous = current; current = sp.y; }
		}
		points.put(index, newpoints);
	}
	
	/**
	 * This overload takes arguments, so it is not the no-argument Object.finalize the garbage
	 * collector calls. Event times earlier than index are reset to -1; those at or after it are
	 * kept. Example: Tdiv 8 while finalizing frame 10 becomes -1.
	 */
	public void finalize(BufferedImage img, int index, float fate_score){
		if(points.get(index) != null){
			//Check if nulled divisions can be valid
			if(this.Tdiv<index) Tdiv = -1;
			if(this.Tdie<index) Tdie = -1;
			if(this.Tgone<index) Tgone = -1;
			
			DoublePoint com = getCOM(index);
			try{
				double area = getArea(index);
				updateAvgArea(area);
				float avg_area_save = (float)avgArea;

				//TODO: if last frame, show really high area difference?
				
				CellStatistics cs = new CellStatistics(
					(float)(4/3.*Math.PI*Math.pow(area/Math.PI, 3/2.0)),	//sphere volume without sphere assumption, should approximate ellipsoid *reasonably*
					(short)area,
					(float)this.getCompactness(index), //compactness, 4*Pi * area / perimeter^2
					(float)avg_area_save, //average area...
					(short)com.x,
					(short)com.y,
					(short)0,
					fate_score//fate score as last arg
					);
				
				this.stats.put(index,cs);
			}catch(NullPointerException e){
				System.err.println("NULL");
			}
		}
	}

	/**
	 * Samples each edge in 0.5-pixel steps until within about 0.39 of the next vertex, skipping
	 * repeats of the previous sample. Example: an edge of length 2 gives samples at 0, 0.5, 1.0
	 * and 1.5.
	 */
	public LinkedList<DoublePoint> getPoints(int index){
		LinkedList<DoublePoint> result = new LinkedList<DoublePoint>();
		double oldx = 0, oldy = 0;
		for(int i=0; i<points.get(index).size()-1; i++){
			DoublePoint v = points.get(index).get(i+1).minus(points.get(index).get(i)).normalized().scale(.5);
			DoublePoint current = points.get(index).get(i);
			while(current.squaredDistance(points.get(index).get(i+1))>.15){
				double newx = current.x, newy = current.y;
				if(newx != oldx||newy != oldy)
					result.add(new DoublePoint(newx, newy));
				oldx = newx;
				oldy = newy;
				current = current.plus(v);
			}
		}
		// Closing edge from the last vertex back to the first.
		DoublePoint v = points.get(index).get(0).minus(points.get(index).get(points.get(index).size()-1)).normalized().scale(.5);
		DoublePoint current = points.get(index).get(points.get(index).size()-1);
		while(current.squaredDistance(points.get(index).get(0))>.15){
			double newx = current.x, newy = current.y;
			if(newx != oldx||newy != oldy)
				result.add(new DoublePoint(newx, newy));
			oldx = newx;
			oldy = newy;
			current = current.plus(v);
		}
		return result;
	}
	public double squaredDistanceTo(Cell amoeba, int index){
		return this.getCenter(index).squaredDistance(amoeba.getCenter(index));
	}
	
	/**
	 * 4πA/P² is 1 for a circle and lower for less round shapes. Example: a square of side 2 gives
	 * 16π/64 ≈ 0.785.
	 */
	public double getCompactness(int index){
		return 4*Math.PI*this.getArea(index)/Math.pow(getPerimeter(index),2.);
	}

	private double getPerimeter(int index){
		double perimeter = 0.0;
		for(int i=1; i<points.get(index).size(); i++){
			perimeter += points.get(index).get(i).distanceTo(points.get(index).get(i-1));
		}
		perimeter += points.get(index).get(0).distanceTo(points.get(index).get(points.get(index).size()-1));
		return perimeter;
	}
	
	/**
	 * Averages the gray value at the rounded samples from getPoints. With no samples the average
	 * is NaN, which casts to 0.
	 */
	public short getAverageNonEdgeBrightness(BufferedImage img, int index){
		double avg = 0.0;
		LinkedList<DoublePoint> pix = this.getPoints(index);
		for(DoublePoint sp: pix){
			short brightness = (short)Static.gray(img, (int)Math.round(sp.x), (int)Math.round(sp.y));
			avg+=brightness;
		}
		avg/=pix.size();
		return (short)avg;
	}

	/**
	 * Writes the block the Scanner constructor reads back. Frames follow HashMap order, which is
	 * unspecified, but the reader keys lines by frame number, so order does not matter.
	 */
	public void saveSelf(PrintWriter pw){
		//Print in order, each frame #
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
			for(int t: stats.keySet()){
				if(stats.get(t)!=null){
					sb.append(t);sb.append(",");
					sb.append(stats.get(t).toString());
				}
			}
			sb.append("PIXELS"+Static.newline);
			for(int t: points.keySet()){
				if(points.get(t)!=null){
					sb.append(t);//index
					for(DoublePoint dp:points.get(t)){
						// Locale.ROOT keeps a '.' decimal point, which Double.parseDouble in the
						// reader needs.
						sb.append(String.format(Locale.ROOT,",%3.3f,%3.3f",dp.x,dp.y));
					}
					sb.append(Static.newline);
				}
			}
			sb.append("WAYPOINTS"+Static.newline);
			for(Waypoint w: waypoints){
				sb.append(w.start+","+w.end+","+w.x1+","+w.y1+","+w.x2+","+w.y2+Static.newline);
			}
			sb.append("END CELL"+Static.newline);
		out = sb.toString();
		pw.print(out);
	}
	
}
