/*
 * Models one tracked cell as a closed polygon of vertices per time frame, fitted to an edge image,
 * with per-frame statistics and a manually set path of waypoints. A frame is set up by
 * prepareOptimization, which seeds the average area from earlier frames and places a circle
 * through jumpToBestSpotNearby. Then iterate moves the vertices one damped step per call under
 * image, shape, neighbour, destination and other-cell forces. After that, finalize records the
 * frame's statistics. The points map, the vs velocities, the iterations counter and avgArea are
 * shared across these calls, so prepareOptimization must run before iterate for a frame. saveSelf
 * writes the text layout that the Scanner constructor reads back.
 */
package galdaNex;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class Cell implements Cloneable {
	HashMap<Integer, ArrayList<DoublePoint>> points=new HashMap<Integer, ArrayList<DoublePoint>>(); // list of all points at each time frame
	/**
	 * Recent polygon areas, at most window of them; prepareOptimization clears and refills it, and
	 * updateAvgArea slides it forward.
	 */
	LinkedList<Double> areas = new LinkedList<Double>();
    /**
     * Number of frames over which the average area is taken.
     */
    int window=10;
    /**
     * Running mean area; in iterate it sets the target radius and the too-small and too-large
     * thresholds.
     */
    double avgArea=0;
    ArrayList<DoublePoint> vs = new ArrayList<DoublePoint>(); // the locomotion vector of each rendered point
    HashMap<Integer, CellStatistics> stats = new HashMap<Integer, CellStatistics>(); // cellular statistics of each time point.
    ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>(); // generates semi-continuous coverage of the specified cell.
    Tracker track=null; // the tracking object containing this cell
    int Tdiv=-1; // division time
    int Tdie=-1; // death time
    int Tgone=-1; // time of complete disappearance
    /**
     * Frame of birth by division, or -1; lastFrame and lifeSpan take the later of this and Tenter
     * as the start.
     */
    int Tbirth=-1;
    int Tenter=-1;
    int id;
    int gen=0;
    int motherId=-1;
    /**
     * Counts iterate calls since prepareOptimization reset it; it damps each velocity by
     * 10/(9+iterations).
     */
    int iterations=0;
    /**
     * Set by prepareOptimization to the area of the freshly placed circle.
     */
    double expectedArea=50.;
    /**
     * iterate reads vertices 0 to pcount-1 of the current frame, so the polygon must have at least
     * this many.
     */
    final private static int pcount = 10; // number of vertices
    boolean debug = false;
    
        /**
         * Returns 1 if any vertex moved more than 0.3 this call and 0 otherwise. Returns -1 as
         * soon as a force is NaN; vertices already moved in this call keep their new place. It
         * needs a polygon at currentTime and pcount velocities in vs, both set up by
         * prepareOptimization.
         */
        public int iterate(int[][] field, Collection<Cell> c, int currentTime, DoublePoint destination)
        {
        	iterations++;
        	DoublePoint center = getCenter(currentTime);
            boolean changing=false;
            // For example, an avgArea of 270 gives an expected radius of 10.
            double expectedRadius = Math.sqrt(avgArea/2.7);
            double currentArea = getArea(currentTime);
            
            // Sampling is limited to the disc i²+j² ≤ 25, which holds 81 offsets.
            double squaredSearch = SearchRadius*SearchRadius;
            for (int p=0; p<pcount; p++)
            {
               DoublePoint dp = points.get(currentTime).get(p);
               DoublePoint force = DoublePoint.getORIGIN();
               int scount = 0;
               for (int i=-SearchRadius; i<=SearchRadius; i++)
                  for (int j=-SearchRadius; j<=SearchRadius; j++)
                  {
                     DoublePoint delta = new DoublePoint(i, j);
                     if (delta.squaredDistance(0, 0)>squaredSearch) continue;
                     try {
                    	 // Each offset pulls the vertex toward itself by the field value there,
                    	 // divided by 1 plus the squared offset length, so strong nearby values
                    	 // dominate.
                    	 force.add(delta.normalized().scale(((double) field[(int) (dp.x+delta.x)][ (int) (dp.y+delta.y) ])/((1.+delta.squaredDistance(0, 0)))));
                    	 scount++;
                     } catch (Exception e) {
                 		force.add(delta.normalized().scale(10000./((1.+delta.squaredDistance(0, 0)))));
                 		scount++;
                     }

                  }
               // With all 81 offsets counted, the image force is divided by 81001, which keeps it
               // small next to the shape terms.
               force.multiply(1./(1+scount*1000));
               DoublePoint dcenter = (center.minus(dp));
               double currentRadius = dcenter.magnitude();
            	   
               // dcenter points from the vertex toward the center, so a negative scale pushes
               // outward. Together with the constant push on the line after this branch, the
               // outward push is 1.0 when the cell is too small, 0.5 when it is in range, and 0
               // when it is too large.
               if (currentArea<0.9*avgArea || currentRadius < expectedRadius*.9)
               {
            	   force.add(dcenter.normalized().scale(-0.5));
               } else if (currentArea>1.3*avgArea || currentRadius > expectedRadius*1.2)
               {
            	   force.add(dcenter.normalized().scale(0.5));
               }
               force.add(dcenter.normalized().scale(-0.5));
               
               // Neighbour indices wrap around, so vertex 0 pairs with the last vertex.
               int before = p - 1;
               if (before<0) before = points.get(currentTime).size()-1;
               int after = (p+1)%points.get(currentTime).size();

               DoublePoint dp2 = points.get(currentTime).get(before);
               double d = dp.distanceTo(dp2);
               double theta = Math.PI/4.;
               // Rest length of each side is about 0.293 times the expected radius, for example
               // 2.93 at radius 10. A neighbour farther than this pulls with 0.5·(d−l)², and a
               // nearer one pushes away by the same amount.
               double l = expectedRadius*(-Math.cos(theta)+1)*1;
               
               double ddl = Math.pow(d-l, 2.); double kpoint = .5;
               if (d-l>0)
            	   force.add(dp2.minus(dp).normalized().scale(kpoint*ddl));
               else
            	   force.add(dp2.minus(dp).normalized().scale(-kpoint*ddl));
               dp2 = points.get(currentTime).get(after);
               d = dp.distanceTo(dp2);
               double ddr = Math.pow(d-l, 2.); 
               if (d-l>0)
            	   force.add(dp2.minus(dp).normalized().scale(kpoint*ddr));
               else
            	   force.add(dp2.minus(dp).normalized().scale(-kpoint*ddr));
               // This pull grows with the cube of the distance: at distance 10, ks is 100 and the
               // force magnitude is 0.001·100·10 = 1.
               if (destination!=null) {
               double ks = destination.squaredDistance(center);
               force.add(destination.minus(center).scale(0.001*ks));
               }
               // Every other cell, matched by id, must have a polygon at currentTime for
               // getCenter. The first term pushes this vertex away from the other center. The
               // second pushes the whole cell, through each vertex, away from it.
               if (c!=null)
                  for (Cell a : c)
                     if (a.id==id) continue;
                     else {
                    	 DoublePoint acenter = a.getCenter(currentTime);
                    	 double sd = acenter.squaredDistance(dp);
                    	 force.add(dp.minus(acenter).normalized().scale(20./(1+sd*sd)));
                    	 force.add(center.minus(acenter).normalized().scale(20./(1+acenter.squaredDistance(center))));
                     }
               if (Double.isNaN(force.x) || Double.isNaN(force.y)) return -1;
               
	           // The damping factor is 1.0 on the first call after prepareOptimization and 0.5 on
	           // the eleventh. The velocity is then capped at magnitude 0.5 per step.
	           vs.get(p).add(force);
               vs.get(p).multiply(10.0/(9+iterations));
               if (vs.get(p).magnitude()>.5) vs.get(p).multiply(0.5/vs.get(p).magnitude());
               
               dp.add(vs.get(p));
               if (vs.get(p).magnitude()>0.3) changing=true;
               if (debug) System.err.println(p+"="+dp.toString()+":"+vs.get(p).toString()+":"+force.toString()+" currentR "+dp.distanceTo(center));
            }

        	if (changing) return 1;
        	
        	else return 0;
        }

   
        private static final int SearchRadius = 5;
        
    	/**
    	 * destination must be non-null here, unlike in iterate, because its coordinates are
    	 * rounded to pick the search center. At a birth frame, track and motherId must resolve to
    	 * the mother cell.
    	 */
    	public void prepareOptimization(int currentTime, int gradient[][], boolean[][][] hotspots, DoublePoint destination)
    	{ // for the first frame, we want to search for non-linearity in the gradient within the last known frame  	
    		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
            synchronized (list) {
            
    		// lastFrame looks for waypoint coverage, not stored polygons, so this is the latest
    		// earlier frame on the cell's path.
    		int last_frame = lastFrame(currentTime-1);
    		iterations = 0;
			areas.clear();
    		if (currentTime!=Tbirth) {
    		avgArea=0;
    		// Averages areas of last_frame and the up to 9 frames before it. Frames without a polygon
    		// give NaN, which fails a>0 and is skipped. If none remain, avgArea becomes 0/0 = NaN.
    		for (int i=0; i<window; i++)
    		{
    			double a = this.getArea(last_frame-i);
    			if (a>0) {
    				areas.add(a);
    				avgArea+=a;
    			}
    		}
    		avgArea/=areas.size();
    		} else {
    			// At the birth frame there is no own history, so the mother's area at her last
    			// frame before the division seeds the average.
    			Cell mother = track.getCellById(motherId);
    			avgArea=mother.getArea(mother.lastFrame(currentTime-1));
    		}
    		
    		// Searched circle radii run from avgR−1 to avgR+5. For example, an avgArea of 300
    		// gives avgR 10 and radii 9 to 15, within 7 pixels of destination.
    		int avgR=(int)Math.round(Math.sqrt(avgArea/3));
       		jumpToBestSpotNearby(gradient, hotspots, (int) Math.round(destination.x), (int) Math.round(destination.y), 7, currentTime, avgR-1, avgR+5);
        	
    		// getArea now measures the circle that jumpToBestSpotNearby just stored for
    		// currentTime.
    		expectedArea=this.getArea(currentTime);

    		// History and the new circle weigh equally; a history of 300 and a circle of 200 give
    		// 250.
    		avgArea=(avgArea+expectedArea)/2.;
    		
           // Velocities restart at the origin, one per vertex, so iterate starts from rest.
           vs.clear();
            if (vs.size()==pcount) for (int i=0; i<pcount; i++) { vs.get(i).x=0; vs.get(i).y=0; }
            else for (int i=0; i<pcount; i++) vs.add(DoublePoint.getORIGIN());
            }
    	}
    	
    	/**
    	 * For each radius r and each center within searchRadius of the destination where
    	 * hotspots[r][i][j] is true, it takes the median gradient value on the ring of radius r.
    	 * Centers whose median exceeds 11000 become candidates, and the highest score wins. The
    	 * winning circle replaces any polygon stored for currentTime. If there is no candidate, a
    	 * circle is placed at the destination.
    	 */
    	public void jumpToBestSpotNearby(int[][] gradient, boolean[][][] hotspots, int destinationX, int destinationY, int searchRadius, int currentTime, int minimumRadius, int maximumRadius)
    	{
        	destinationX = Math.abs(destinationX);
        	destinationY = Math.abs(destinationY);

        	int lastIndex = lastFrame(currentTime-1);
    		double lastA = this.getArea(lastIndex);
			double lastRadius = Math.sqrt(lastA / Math.PI);
			// The last area is turned into the radius of a circle of equal area, for example 113
			// giving about 6. A radius of 3 is used when there is no earlier frame or it has no
			// polygon.
			if (lastIndex==-1 || Double.isNaN(lastA)) lastRadius = 3.0;
			
			ArrayList<CircleCandidate> candidates = new ArrayList<CircleCandidate>();
			for (int r = Math.max(3, minimumRadius); r<=Math.min(hotspots.length-1, maximumRadius); r++)
			{
				LinkedList<ShortPoint> circlePoints = new LinkedList<ShortPoint>();
				for (int i=-r; i<=r; i++)
					for (int j=-r; j<=r; j++)
					{
						// The ring holds offsets whose rounded distance equals r; for r=3 this
						// includes (2,2), since √8 ≈ 2.83 rounds to 3.
						int cradius = (int)(Math.round(Math.sqrt(i*i+j*j)));
						if (cradius==r) {
							circlePoints.add(new ShortPoint(i, j));
						}
					}
				// The upper bounds are exclusive, so centers run from destination−searchRadius to
				// destination+searchRadius−1, clipped to the array.
				for (int i=Math.max(0, destinationX-searchRadius); i<Math.min(hotspots[r].length-1, destinationX+searchRadius); i++)
					for (int j=Math.max(0, destinationY-searchRadius); j<Math.min(hotspots[r][i].length-1, destinationY+searchRadius); j++)
					{
						try {
						if (hotspots[r][i][j]) // spot is good
						{
							// edge values along the circle, kept sorted ascending
							ArrayList<Integer> gradients = new ArrayList<Integer>();
							for (ShortPoint sp : circlePoints)
							{
								// Ring points off the gradient array throw and are skipped, so
								// near borders the median comes from fewer values.
								try {
									int edgeness = gradient[sp.x+i][sp.y+j];
									int ind = 0;
									while (ind<gradients.size() && gradients.get(ind)<=edgeness) ind++;
									gradients.add(ind, edgeness);
								} catch (Exception e) { }
							}
							
							DoublePoint vector = new DoublePoint(destinationX, destinationY);
							// The element at size/2 is the upper median; for 8 values it is index
							// 4. An empty list throws here, and the catch below skips that center.
							if (gradients.get(gradients.size()/2)>11000)
							{
								// Larger circles and centers near the destination score higher.
								// For example, r=5, a median of 12000 and a squared distance of 4
								// give 25·12000/9 ≈ 33333.
								double score = (r*r*gradients.get(gradients.size()/2))/(5+vector.squaredDistance(i, j));
								int ind=0;
								while (ind<candidates.size() && !(candidates.get(ind).score>score)) ind++;
								candidates.add(ind, new CircleCandidate(i, j, r, score));
							}
						}
						} catch (Exception e) { }
					}
			}
			if (candidates.size()==0)
			{
				// Fallback circle at destination uses the previous frame's radius. If that frame
				// has no polygon, a radius of 3 is used.
				candidates.add(new CircleCandidate(destinationX, destinationY, (int)(lastRadius), 3));
			}
			
			ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
	        
			// The last entry holds the highest score.
			CircleCandidate cc = candidates.get(candidates.size()-1);

			cc.r = (int)(cc.r+.5);
			
			// Vertices are spaced by 36° from angle 0 at (x+r, y).
			for (double theta=0; theta < 2*Math.PI; theta += 2.*Math.PI/10.)
            {
               list.add(new DoublePoint(cc.x+cc.r*Math.cos(theta), cc.y+cc.r*Math.sin(theta)));
            }
			points.put(currentTime, list);
    	}
    	
    	/**
    	 * Unlike getCenter, this returns null when the frame has no polygon.
    	 */
    	public DoublePoint getCOM(int currentTime)
    	{
    		ArrayList<DoublePoint> pixs = points.get(currentTime);
    		if (pixs==null) return null;
    		return getCOMPixels(pixs);
    	}

    	/**
    	 * Tests against a circle around the vertex mean whose radius reaches the farthest vertex,
    	 * comparing squared distances. Any exception, such as a missing frame, gives false.
    	 */
    	public boolean insideSimple(double x, double y, int currentTime)
    	{
    		try {
    		double max_radius=0;
    		DoublePoint center = getCenter(currentTime);
    		for (DoublePoint dp : points.get(currentTime))
    		{
    			double r = dp.squaredDistance(center);
    			if (r>max_radius) max_radius=r;
    		}
    		if (center.squaredDistance(x, y)<=max_radius) return true;
    		return false;
    		} catch (Exception e){
    			return false;
    		}
    	}
    	/**
    	 * Counts the crossings of the horizontal line through (x,y) with each polygon edge, to the
    	 * left and to the right of x, including the closing edge. The point is inside when both
    	 * counts are odd; for a convex polygon that is one crossing on each side. A point lying on
    	 * an edge returns true at once.
    	 */
    	public boolean inside(double x, double y, int currentTime)
    	{
    		if (points.get(currentTime)==null) return false;
    		int left=0;
    		int right=0;
    		for (int i=0; i<points.get(currentTime).size()-1; i++)
    		{
    			int result = intersect(points.get(currentTime).get(i).x, points.get(currentTime).get(i).y, points.get(currentTime).get(i+1).x, points.get(currentTime).get(i+1).y, x, y);
    			if (result==-1) left++; else if (result==1) right++; else if (result==0) return true;
    		}
    		int result = intersect(points.get(currentTime).get(points.get(currentTime).size()-1).x, points.get(currentTime).get(points.get(currentTime).size()-1).y, points.get(currentTime).get(0).x, points.get(currentTime).get(0).y, x, y);
			if (result==-1) left++; else if (result==1) right++; else if (result==0) return true;
			if (left%2==1 && right%2==1) return true;
			return false;
    	}
    	/**
    	 * Returns where an edge crosses the horizontal line at y, relative to x. Vertical edges
    	 * count only if y lies within their span, and horizontal edges count only when the point
    	 * lies on them.
    	 */
    	private int intersect(double x1, double y1, double x2, double y2, double x, double y)
    	{
           int result = 0; // -1 = left, 0 = directly on a checkpoint, 1 = right, -3 = no intersection
           // Vertical edges count only if y lies within their span; a horizontal edge counts only
           // as a hit for a point lying on it.
           if (x2 == x1 || y2 == y1)
           {
    		   if (x2==x1)
    		   {
    	           if (y<=Math.max(y1, y2) && y>=Math.min(y1, y2))
    	           {
    	        	   if (x1<x) return -1;
    	        	   else if (x1>x) return 1;
    	        	   else if (x1==x) return 0;
    	           }
    	           return -3;
    		   } else if (y1==y2)
    		   {
    	           if (y==y1 && x<=Math.max(x1, x2) && x>=Math.min(x1, x2)) return 0;
    	           return -3;
    		   }
             return -3;
           }
           // Solves the edge's line for the x at height y. For example, the edge (0,0)–(4,2) has
           // m=0.5 and b=0, so at y=1 xint is 2, and a point with x=3 gets −1.
           double m=(double)(y2-y1)/(double)(x2-x1);
           double b=y1-m*(x1);
           {
              double yint=y;
              double xint=(yint-b)/m;

              if (xint<=Math.max(x2, x1) && xint>=Math.min(x2, x1))
              {
            	  if (xint<x) return -1;
            	  else if (xint>x) return 1;
              } else return -3;
           }
    		// Reached only when xint equals x within the span, meaning the point lies on the edge.
    		return result;
    	}
    	
	  private synchronized DoublePoint getCOMPixels(ArrayList<DoublePoint> pts)
	  {
		 double x=0, y=0;
		 synchronized(pts) { 
		 for (DoublePoint dp : pts) {
			 x+=dp.x;
			 y+=dp.y;
		 }
		 }
		 // An empty list gives NaN coordinates (0/0).
		 return new DoublePoint(x/pts.size(), y/pts.size());
	  }
  	
	  	public CellStatistics getStats(int currentTime) {
	  		if (stats.get(currentTime) != null) return stats.get(currentTime);
	  		return null;
	  	}

        /**
         * Treats avgArea as the mean of the current contents of areas. For example, a full window
         * averaging 100 that drops 90 and adds 120 gives (1000−90+120)/10 = 103.
         */
        private void updateAvgArea(double newArea)
        {
        	if (areas.size()==window) {
        		avgArea=(avgArea*window-areas.removeFirst()+newArea)/window;
        	} else {
        		avgArea=(avgArea*areas.size()+newArea)/(areas.size()+1);
        	}
        	areas.addLast(newArea);
        }
        /**
         * Tbirth stays -1 and there are no waypoints, so the circle search falls back to radius 3
         * from lastFrame. A circle of radius 2 to 10 is placed within 5 pixels of (om_x, om_y).
         */
        public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int enterTime, int id, int om_x, int om_y) { 
        	// creates a new cell
        		this.track = track;
        		Tenter = enterTime;
        		this.id = id;
        		jumpToBestSpotNearby(gradient, hotspots,  om_x, om_y, 5, enterTime, 2, 10);
        }
        /**
         * The minimum and maximum radius are the same, so only that radius is tried; values below
         * 3 are raised to 3.
         */
        public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int enterTime, int id, int om_x, int om_y, int radius) { 
    		this.track = track;
    		Tenter = enterTime;
    		this.id = id;
    		jumpToBestSpotNearby(gradient, hotspots,  om_x, om_y, 5, enterTime, radius, radius);
    }
        /**
         * Sets the mother's division time and gives the daughter a single zero-length waypoint at
         * (x,y). No polygon exists yet, so prepareOptimization at Tbirth seeds avgArea from the
         * mother's area.
         */
        public Cell(int mother_t, int id, int x, int y, Cell mother) { 
        	// for daughters and children
        	track = mother.track;
        	Tbirth = mother_t;
        	mother.Tdiv = mother_t;
    		this.id = id;
    		motherId = mother.id;
    		gen = mother.gen+1;
    		waypoints.add(new Waypoint(mother_t, mother_t, x, y, x, y));
    	}
        	@SuppressWarnings("resource")
			public Cell(Tracker track, Scanner s) {
        		this.track = track;
			try {
				String header[] = s.nextLine().split(",");
				id=Integer.parseInt(header[0]);
				Tdiv=Integer.parseInt(header[1]);
				Tdie=Integer.parseInt(header[2]);
				Tgone=Integer.parseInt(header[3]);
				Tbirth=Integer.parseInt(header[4]);
				Tenter=Integer.parseInt(header[5]);
				gen=Integer.parseInt(header[6]);
				motherId=Integer.parseInt(header[7]);
				
				String line = s.nextLine();
	    		while (line.compareTo("PIXELS")!=0) {
				// Empty lines in the statistics block are skipped.
				if (line.length()>0) {
					String[] split = line.split(",");
					stats.put(Integer.parseInt(split[0]), new CellStatistics(Float.parseFloat(split[1]), Short.parseShort(split[2]), Float.parseFloat(split[4]), Float.parseFloat(split[3]), Short.parseShort(split[5]), Short.parseShort(split[6]), Short.parseShort(split[7]), Float.parseFloat(split[8])));
				}
				line = s.nextLine();
	    		}
	    		line = s.nextLine();
				while (line.compareTo("WAYPOINTS")!=0 && line.compareTo("END CELL")!=0) {
					String[] split = line.split(",");
					ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
					// A polygon line is a frame number followed by x,y pairs; an unpaired trailing
					// value is ignored.
					for (int i=1; i<split.length-1; i+=2) {
						list.add(new DoublePoint(Double.parseDouble(split[i]), Double.parseDouble(split[i+1])));
					}
					points.put(Integer.parseInt(split[0]), list);
					line = s.nextLine();
				}
				
				if (line.compareTo("WAYPOINTS")==0) {
				line = s.nextLine();
				while (line.compareTo("END CELL")!=0) {
					String[] split = line.split(",");
					Waypoint w = new Waypoint(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), 
							Integer.parseInt(split[3]), Integer.parseInt(split[4]), Integer.parseInt(split[5]));
					waypoints.add(w);
				    	line = s.nextLine();
				}
				}
			} catch (Exception e) {
				System.err.println("Error when reading a cell from file: "+e.getMessage());
			} 
        	}
        	/**
        	 * Only the first waypoint containing t is removed. An inner one is removed after its
        	 * neighbours are joined at the midpoint of before's end and after's start, in both
        	 * position and time, using integer division. For example, an end at t=10, x=20 and a
        	 * start at t=20, x=40 meet at t=15, x=30. The first or last waypoint is simply
        	 * removed.
        	 */
        	public void removeWaypoint(int t)
        	{
        		int insert=0;
        		while (insert<waypoints.size()) {
        			if (!waypoints.get(insert).contains(t)) {
        				insert++;
        				continue;
        			} else {
        				if (insert>0 && insert<waypoints.size()-1) { 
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
       						
        					waypoints.remove(insert); // between
        				}
        				else {
        					waypoints.remove(insert); // last end
        				}
        				break;
        			}
        		}
        	}
        	/**
        	 * A time before the first waypoint prepends a segment from t to the old start. A time
        	 * after the last appends one from the old end to t. Otherwise the segment containing t
        	 * is split at t, and zero-length pieces are dropped. With no waypoints yet, a
        	 * stationary segment from lastFrame(t) to t is added.
        	 */
        	public void addWaypoint(int t, int x, int y)
        	{
        		if (waypoints.size()>0) {
        			int mint = waypoints.get(0).start;
        			int maxt = waypoints.get(waypoints.size()-1).end;
        			if (mint>t) { // first
        				Waypoint first = waypoints.get(0);
        				waypoints.add(0, new Waypoint(t, first.start, x, y, first.x1, first.y1));
        			} else if (maxt<t) { // after last
        				Waypoint last = waypoints.get(waypoints.size()-1);
        				waypoints.add(new Waypoint(last.end, t, last.x2, last.y2, x, y));
        			}
        			else
        			{ // inside
            			for (int insert = 0; insert<waypoints.size(); insert++) {
            				if (waypoints.get(insert).contains(t)) {
            					Waypoint replaced = waypoints.get(insert);
            					Waypoint newpoint = new Waypoint(replaced.start, t, replaced.x1, replaced.y1, x, y);
            					waypoints.remove(insert);
            					Waypoint newpoint2 = new Waypoint(t, replaced.end, x, y, replaced.x2, replaced.y2);
            					if (newpoint2.end!=newpoint2.start) waypoints.add(insert, newpoint2);
            					if (newpoint.end!=newpoint.start) waypoints.add(insert, newpoint);
            				}
            			}
        			}
        		} else {
        			int last=this.lastFrame(t);
        			waypoints.add(new Waypoint(last, t, x, y, x, y));
        		}
        	}
        	
        	/**
        	 * Uses the first waypoint in list order whose span contains t; null when none does.
        	 */
        	public DoublePoint getWaypointPosition(int t)
        	{
        		for (Waypoint w : waypoints)
        		{
        			if (w.contains(t))
        				return w.getPoint(t);
        		}
				return null;
        	}
        	
        	public Waypoint getWaypointAt(int t)
        	{
        		for (Waypoint w : waypoints)
        		{
        			if (w.contains(t))
        				return w;
        		}
				return null;
        	}
 
        	
        	public boolean exists(int currentTime)
        	{
     		if (points.get(currentTime)!=null) return true;
        	return false;
        	}
        
		/**
		 * For example, Tenter 5 with no end event at currentTime 20 gives 15.
		 */
		public int lifeSpan(int currentTime) {
			int temp = Math.max(Tdiv, Math.max(Tgone, Tdie));
        	if (temp==-1) temp=currentTime;
			return temp-Math.max(Tenter, Tbirth);
		}
		
        /**
         * Counts frames that have a stored polygon, gaps ignored.
         */
        public int lifeSpan()
        {
        	return points.size();
        }
        
        /**
         * Scans down from the earliest end event, or currentTime if that is later or unset, to the
         * entry time (0 if unset). Returns the first frame with waypoint coverage, or the entry
         * time if none has any.
         */
        public int lastFrame(int currentTime)
        {
        	int leaveTime=Math.max(Tdiv, Math.max(Tdie, Tgone));
        	if (leaveTime==-1 || leaveTime>currentTime) leaveTime=currentTime;
        	int enterTime=Math.max(Tenter, Tbirth);
        	if (enterTime==-1) enterTime=0;
        	for (int t=leaveTime; t>=enterTime; t--)
        	{
        		if (this.getWaypointPosition(t)!=null) return t;
        	}
        	return enterTime;
        }
        /**
         * Like lastFrame, but looks for stored polygons, does not clamp a set end event to
         * currentTime, and returns 0 when nothing is found.
         */
        public int lastPointFrame(int currentTime)
        {
        	int leaveTime=Math.max(Tdiv, Math.max(Tdie, Tgone));
        	if (leaveTime==-1) leaveTime=currentTime;
        	int enterTime=Math.max(Tenter, Tbirth);
        	if (enterTime==-1) enterTime=0;
        	for (int t=leaveTime; t>=enterTime; t--)
        	{
        		if (this.points.get(t)!=null) return t;
        	}
        	return 0;
        }
        
        
        // Method for determining the area of any simple polygon.
	  public double getArea(int currentTime) {
	     // Shoelace sum; the square (0,0),(2,0),(2,2),(0,2) gives 0+4+4+0 = 8 and an area of 4,
	     // and abs makes vertex orientation irrelevant. A missing frame gives NaN.
	     double sum;
	     ArrayList<DoublePoint> pts = points.get(currentTime);
	     if (pts!=null) {
		  sum=0;
	     for (int i = 0; i < pts.size()-1; i++) {
	        sum += pts.get(i).x * pts.get(i + 1).y - pts.get(i).y * pts.get(i + 1).x;
	     }
         sum += pts.get(pts.size()-1).x * pts.get(0).y - pts.get(pts.size()-1).y * pts.get(0).x;
	     return Math.abs(.5 * sum);
	     } else {
	    	 return Double.NaN;
	     }
	  }
	
	/**
	 * The frame must have a polygon, since iterating a null list throws; an empty one gives the
	 * origin.
	 */
	public DoublePoint getCenter(int currentTime) {
		double x = 0;
		double y = 0;
		for (DoublePoint dp : points.get(currentTime))
		{
			x+=dp.x;
			y+=dp.y;
		}
		if (points.get(currentTime).size()>0) return new DoublePoint(x,y).scale(1./points.get(currentTime).size());
		else return DoublePoint.getORIGIN();
	}
	 
	/**
	 * Reorders the frame's vertices into a ring by proximity. Pairs are linked shortest first, and
	 * a pair is skipped when either vertex already has two links. Each vertex still short of two
	 * links is then spliced into the nearest remaining edge. Finally the ring is walked from
	 * vertex 0, storing clones in walk order.
	 */
	public void circularize(int currentTime)
	{
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();

		 
		ArrayList<DoublePoint> pts = points.get(currentTime);
		ArrayList<ShortPoint> sortedConnections = new ArrayList<ShortPoint>(); // connections sorted by distance with the smallest ones first
		ArrayList<Double> distances = new ArrayList<Double>();
		for (int i=0; i<pts.size(); i++)
			for (int j=i+1; j<pts.size(); j++)
			{
				double d = pts.get(i).squaredDistance(pts.get(j));
				int ind = 0;
				while (ind<sortedConnections.size() && distances.get(ind)<d) ind++;
				sortedConnections.add(ind, new ShortPoint(i,j));
				distances.add(ind, d);
			}
		int[] ecounts = new int[pts.size()];
		// Maps each vertex to its two ring neighbours, with -1 for a missing second one.
		HashMap<Integer, ShortPoint> directions = new HashMap<Integer, ShortPoint>();
		ArrayList<ShortPoint> edges = new ArrayList<ShortPoint>();
		while (sortedConnections.size()>0)
		{
			ShortPoint next = sortedConnections.remove(0);
			if (ecounts[next.x]>=2 || ecounts[next.y]>=2) continue;
			ecounts[next.x]++;
			ecounts[next.y]++;
			if (directions.get((int)next.x)!=null) directions.put((int)next.x, new ShortPoint(directions.get((int)next.x).x, next.y)); else directions.put((int)next.x, new ShortPoint(next.y, -1));
			if (directions.get((int)next.y)!=null) directions.put((int)next.y, new ShortPoint(directions.get((int)next.y).x, next.x)); else directions.put((int)next.y, new ShortPoint(next.x, -1));
			edges.add(next);
		}
		
		ArrayList<Integer> left = new ArrayList<Integer>();
		for (int i=0; i<ecounts.length; i++) if (ecounts[i]<2) left.add(i);
		while (left.size()>0)
		{
			// find the left point closest to the middle of the polygon
			DoublePoint center = getCenter(currentTime);
			double best = 99999999;
			int best_id = -1;
			for (int i=0; i<left.size(); i++)
			{
				double d = pts.get(left.get(i)).squaredDistance(center);
				if (d<best) {
					best = d;
					best_id = left.get(i);
				}
			}
			
			// A vertex that kept one link from the greedy pass gets two new ones, so that link is
			// dropped first; its other end was left with one link too and is spliced in later.
			for (int i = edges.size()-1; i >= 0; i--)
				if (edges.get(i).x == best_id || edges.get(i).y == best_id) edges.remove(i);
			ShortPoint bestEdge = edges.get(0);
			best = 999999999;
			for (int i=0; i<edges.size(); i++)
			{
				double d = 0.5*(pts.get(edges.get(i).x).distanceTo(pts.get(best_id))+pts.get(edges.get(i).y).distanceTo(pts.get(best_id)));
				if (d<best) {
					best=d;
					bestEdge = edges.get(i);
				}
			}
			// better add that to the closest edge.

			int a = directions.get((int)bestEdge.x).x;
			int b = directions.get((int)bestEdge.x).y;
			int c = directions.get((int)bestEdge.y).x;
			int d = directions.get((int)bestEdge.y).y;
			if (a==bestEdge.y)
				directions.put((int)bestEdge.x, new ShortPoint(best_id, b));
			else 
				directions.put((int)bestEdge.x, new ShortPoint(a, best_id));
			if (c==bestEdge.x)
				directions.put((int)bestEdge.y, new ShortPoint(best_id, d));
			else 
				directions.put((int)bestEdge.y, new ShortPoint(c, best_id));
			directions.put(best_id, new ShortPoint((int)bestEdge.x, (int)bestEdge.y));

			left.remove(left.indexOf(best_id));

			 edges.remove(bestEdge);
			 edges.add(new ShortPoint((int)bestEdge.x, best_id));
			 edges.add(new ShortPoint(best_id, (int)bestEdge.y));
		}
		
		// rebuild the ring with the new line segments.
		int current = 0;
		int previous = -1;
		while (newpoints.size()<pts.size())
		{
			if (current==-1) System.err.println("!");
			newpoints.add(pts.get(current).clone());
			ShortPoint sp = directions.get(current);
			// Steps to the neighbour that is not the vertex just left, so the walk follows the
			// ring in one direction.
			if (sp.x!=previous) { previous=current; current = sp.x; } else { previous=current; current = sp.y; }
		}
		points.put(currentTime, newpoints);
		return;

	}
	
	/**
	 * Does nothing if the frame has no polygon. Event times earlier than currentTime are cleared
	 * back to -1. The area is added to the running average, and the frame's statistics are stored.
	 * The first value is the volume of a sphere whose cross-section has this area; an area of
	 * 314.16 means radius 10 and a volume of about 4188.8. A null anywhere is caught and only
	 * printed.
	 */
	public void finalize(BufferedImage img, int currentTime, float fate_score)
	{
		if (this.points.get(currentTime)!=null) {
		if (Tdiv<currentTime) Tdiv=-1;
		if (Tdie<currentTime) Tdie=-1;
		if (Tgone<currentTime) Tgone=-1;
		DoublePoint com = getCOM(currentTime);
		try {
			double area = getArea(currentTime);
			updateAvgArea(area);
			float avg_area_save = (float)avgArea;
			CellStatistics cs = new CellStatistics(
					(float)(4./3.*Math.PI*Math.pow(area/Math.PI, 3./2)), 
					(short)area, 
					(float)getCompactness(currentTime),
					avg_area_save,
					(short)com.x,
					(short)com.y,
					(short)0,
					fate_score
					);
			stats.put(currentTime, cs);
		} catch (NullPointerException e) {
			System.err.println("NULL");
		}
		}
	}
	

    /**
     * Samples each edge, including the closing one, in steps of 0.5 from its start until within
     * √0.15 ≈ 0.39 of its end. A point is skipped when it equals the previous sample. An edge of
     * length 2 yields samples at 0, 0.5, 1.0 and 1.5.
     */
    public LinkedList<DoublePoint> getPoints(int t) {
          LinkedList<DoublePoint> result = new LinkedList<DoublePoint>();
          double oldx=0, oldy=0;
          for (int i=0; i<points.get(t).size()-1; i++)
          {
                 DoublePoint v = points.get(t).get(i+1).minus(points.get(t).get(i)).normalized().scale(.5);
                 DoublePoint current = points.get(t).get(i);
                 while (current.squaredDistance(points.get(t).get(i+1))>0.15)
                 {
                       double newx=current.x, newy=current.y;
                       if (newx!=oldx || newy!=oldy) result.add(new DoublePoint(newx, newy));
                       current=current.plus(v);
                       oldx=newx; oldy=newy;
                 }
          }
          DoublePoint v = points.get(t).get(0).minus(points.get(t).get(points.get(t).size()-1)).normalized().scale(.5);
          DoublePoint current = points.get(t).get(points.get(t).size()-1);
          while (current.squaredDistance(points.get(t).get(0))>0.15)
          {
                 double newx=current.x, newy=current.y;
                 if (newx!=oldx || newy!=oldy) result.add(new DoublePoint(newx, newy));
                 current=current.plus(v);
                 oldx=newx; oldy=newy;
          }
          return result;
    }
    
    /**
     * Both cells need a polygon at currentTime.
     */
    public double squaredDistanceTo(Cell amoeba, int currentTime) {
		return getCenter(currentTime).squaredDistance(amoeba.getCenter(currentTime));
    }

	/**
	 * A circle gives 1; a square of side 2 gives 4π·4/64 ≈ 0.785.
	 */
	public double getCompactness(int currentTime) {
		return 4*Math.PI*getArea(currentTime)/Math.pow(getPerimeter(currentTime),2.);
	}
	
	private double getPerimeter(int currentTime) {
		double perimeter=0;
		for (int i=1; i<points.get(currentTime).size(); i++)
		{
			perimeter+=points.get(currentTime).get(i).distanceTo(points.get(currentTime).get(i-1));
		}
		perimeter+=points.get(currentTime).get(0).distanceTo(points.get(currentTime).get(points.get(currentTime).size()-1));
		return perimeter;
	}

	/**
	 * Averages image gray values at the rounded boundary samples from getPoints; with no samples
	 * the average is NaN, which casts to 0.
	 */
	public short getAverageNonEdgeBrightness(BufferedImage img, int currentTime) {
		double avg=0;
		LinkedList<DoublePoint> pix = getPoints(currentTime);
		for (DoublePoint sp : pix)
		{
			short brightness = (short)Static.gray(img, (int)Math.round(sp.x), (int)Math.round(sp.y));
			avg+=brightness;
		}
		avg/=(double)pix.size();
		return (short)avg;
	}

	/**
	 * The model holds m0 until time d, then grows by a factor of (1+r) per frame. Starting from
	 * T=1000 and multiplying by 0.99 while T>1 gives 688 proposals. A proposal with lower mean
	 * squared error is always accepted, and a worse one with probability exp(−Δ/T). The Random is
	 * unseeded, so results differ between runs. The fitted curve is then written to every stored
	 * frame.
	 */
	public void setModeledMasses() {// fit an exponential growth model to the masses by simulated annealing
		
		double d=1000; double r=.001; double m0=100;
		
		double currentError=0; int count=0;
		for (int t : stats.keySet())
		{
			if (this.getStats(t)==null) continue;
			double mass = stats.get(t).mass;
			count++;
			double model=m0;
			if (t>d) model=m0*Math.pow(1+r, t-d);
			currentError+=Math.pow(model-mass, 2);
		}
		currentError/=count;
		
		double Tmax = 1000;
		double Tmin = Tmax/1000.;
		Random gen = new Random();
		for (double T=Tmax; T>Tmin; T*=0.99)
		{
			count=0;
			// Proposals shift d by 5% relatively plus noise of σ 5, and m0 by 5% plus noise of σ
			// 2, both clipped at 0. r moves by σ 0.001, with a 5% chance of a jump of σ 0.1.
			double d2 = Math.max(0, d*(1+gen.nextGaussian()*.05)+gen.nextGaussian()*5);
			double r2 = r+gen.nextGaussian()*.001;
			if (gen.nextDouble()<0.05)
			r2=r+gen.nextGaussian()*.1;
			double m02 = Math.max(0, m0*(1+gen.nextGaussian()*.05)+gen.nextGaussian()*2);
			
			double error=0;
			for (int t : stats.keySet())
			{
				if (this.getStats(t)==null) continue;
				double mass = stats.get(t).mass;
				count++;
				double model=m02;
				if (t>d2) model=m02*Math.pow(1+r2, t-d2);
				error+=Math.pow(model-mass, 2);
			}
			error/=count;
		
			double chance = Math.exp((currentError-error)/T);
			if (gen.nextDouble()<chance)
			{
				d=d2;
				r=r2;
				m0=m02;
				currentError = error;
			}
			
			
		}
		
		for (int t : stats.keySet())
		{
			double model=m0;
			if (t>d) model=m0*Math.pow(1+r, t-d);
			stats.get(t).modeledMass=(float)model;
		}
	}

	/**
	 * Writes the layout the Scanner constructor reads back. Locale.ROOT keeps a period as the
	 * decimal mark whatever the default locale, and coordinates keep three decimals.
	 */
	public void saveSelf(PrintWriter pw) {
		
		
          	String out = "";
			StringBuilder sb = new StringBuilder();
			sb.append(id); sb.append(","); sb.append(Tdiv); sb.append(","); sb.append(Tdie);
			sb.append(","); sb.append(Tgone);	sb.append(","); sb.append(Tbirth); sb.append(","); sb.append(Tenter);
	    	sb.append(","); sb.append(gen); sb.append(","); sb.append(motherId); sb.append(Static.newline);
				// STATS
			for (int t : stats.keySet())
			{
				if (stats.get(t)==null) continue;
				sb.append(t); sb.append(",");	sb.append(stats.get(t).toString());
			}
			sb.append(Static.newline);
			sb.append("PIXELS"+Static.newline);
			for (int t : points.keySet())
			{
				if (points.get(t)==null) continue;
				sb.append(t);
				for (DoublePoint dp : points.get(t))
					sb.append(String.format(Locale.ROOT, ",%3.3f,%3.3f",dp.x,dp.y));
				sb.append(Static.newline);
			}
			sb.append("WAYPOINTS"+Static.newline);
			for (Waypoint w : waypoints)
			{
				sb.append(w.start+","+w.end+","+w.x1+","+w.y1+","+w.x2+","+w.y2+Static.newline);
			}
			sb.append("END CELL"+Static.newline);
			
			pw.print(sb.toString());
	}
}
