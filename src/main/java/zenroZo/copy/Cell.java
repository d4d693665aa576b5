/*
 * Models one tracked cell across the frames of a movie. For each frame index it keeps a closed
 * outline of vertices in points, per-frame CellStatistics in stats, and a time-ordered list of
 * Waypoint segments that give a guided position over ranges of frames. Fitting a frame takes two
 * steps. First, prepareOptimization estimates a target area from earlier frames (or from the
 * mother), seeds a circular outline with jumpToBestSpotNearby and zeroes the per-vertex
 * velocities. Then iterate performs one relaxation step per call and reports whether vertices are
 * still moving. finalize turns a fitted outline into statistics, the setModeledMasses methods fit
 * growth curves to the masses, and saveSelf and the Scanner constructor write and read the whole
 * cell as text.
 */
package zenroZo.copy;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class Cell implements Cloneable {
	
	/**
	 * Outline per frame index, as vertices in drawing order; getArea, getPerimeter and inside
	 * treat each list as a closed polygon whose last vertex joins the first.
	 */
	HashMap<Integer , ArrayList<DoublePoint> > points=new HashMap<Integer,  ArrayList<DoublePoint> >();
	/**
	 * Number of earlier frames whose outline areas prepareOptimization averages.
	 */
	int window = 10;
	/**
	 * Target area for the current fit. prepareOptimization sets it, iterate derives the expected
	 * radius from it, and finalize stores it in the frame's statistics.
	 */
	double avgArea=0;
	/**
	 * Per-vertex velocity, aligned by position with the first pcount outline vertices; it carries
	 * momentum from one iterate call to the next and is reset by prepareOptimization.
	 */
	ArrayList<DoublePoint> vs = new ArrayList<DoublePoint>();
	HashMap<Integer , CellStatistics> stats = new HashMap<Integer , CellStatistics>();
	/**
	 * Time segments, each with start and end frames and start and end coordinates; addWaypoint and
	 * removeWaypoint keep them ordered so that a segment starts where the previous one ends.
	 */
	ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
	Tracker track=null;
	
	/**
	 * Event frames use -1 for "not set"; lastFrame, lastPointFrame and lifeSpan take the larger of
	 * Tenter and Tbirth as the entry frame and the largest of Tdiv, Tdie and Tgone as the exit
	 * frame.
	 */
	int Tdiv = -1, Tdie = -1, Tgone = -1, Tbirth = -1, Tenter = -1, id, gen = 0, motherId = -1;
	/**
	 * Range of frames holding statistics; the start values are sentinels, so the first recorded
	 * frame replaces both.
	 */
	int Tmin = 999999, Tmax = 0;
	/**
	 * Count of iterate calls since the last prepareOptimization; iterate uses it to damp
	 * velocities harder as the fit goes on.
	 */
	int iterations=0;
	double expectedArea = 50;

	boolean debug=false;
	/**
	 * searchRadius serves as the squared cutoff (49) for sampling the field in iterate and as the
	 * search half-width in jumpToBestSpotNearby; gradientRadius only bounds the square scan, so
	 * the disc actually sampled has radius 7.
	 */
	private static final int searchRadius = 7, gradientRadius = 10;
	/**
	 * Number of vertices seeded on every outline and moved by iterate.
	 */
	private static final int pcount = 10;
	
	/**
	 * Moves each of the first pcount vertices of frame index by one step. It returns -1 as soon as
	 * a force becomes NaN, leaving vertices before p already moved. It returns 1 if any vertex
	 * moved faster than 0.3, otherwise 0. The outline at index and vs must already be set up by
	 * prepareOptimization, and every neighbour must have an outline at index.
	 */
	public int iterate(int[][] field, Collection<Cell> nearby, int index, DoublePoint to, double strength) {
		iterations++;
		// Centroid and area are taken once before the loop, so every vertex in this step is judged
		// against the outline as it was before any vertex moved.
		DoublePoint center=getCenter(index);
		boolean changing=false;
		// Radius of a circle whose area is avgArea; 3.14159 stands in for pi.
		double expectedRadius = Math.sqrt(avgArea / 3.14159);
		double currentArea = getArea(index);
		double squaredSearch = searchRadius * searchRadius;
		for (int p = 0; p < pcount; p++) {
			DoublePoint dp = points.get(index).get(p);
			
			DoublePoint force = DoublePoint.getORIGIN();
		
			int scount = 0;
			// Of the 21 by 21 offsets, only the 149 within distance 7 pass the test below, and
			// both branches count them, so scount is 149 for every vertex.
			for (int i = -gradientRadius; i <= gradientRadius; i++) {
				for (int j = -gradientRadius; j <= gradientRadius; j++) {
					DoublePoint delta = new DoublePoint(i, j);
					if (delta.squaredDistance(0, 0) <= squaredSearch) {
						try {
							// Each offset pulls the vertex toward itself, weighted by the field
							// value there and divided by 1 plus its squared length. An index
							// outside the array throws, and the catch substitutes 10000, so
							// positions beyond the array border act as very strong field values.
							force.add(delta.normalized().scale(field[(int)(dp.x + delta.x)][(int)(dp.y + delta.y)]/(1+delta.squaredDistance(0, 0))));
							scount++;
						}
						catch (Exception e) {
							force.add(delta.normalized().scale(10000/(1+delta.squaredDistance(0, 0))));
							scount++;
						}
					}
				}
			}
			
			// With scount equal to 149 the image force is divided by 1 + 149 * 800 = 119201, which
			// keeps it comparable to the shape forces below.
			force.multiply( 1.0 / (1.0 + scount * 800));
			
			// dcenter points from the vertex to the centroid, so scaling it by a negative factor
			// pushes outward.
			DoublePoint dcenter = center.minus(dp);
			double currentRadius = dcenter.magnitude();
			double factor = 0.75;
			
			// If the outline is below 90% of the target area, or this vertex sits inside 90% of
			// the expected radius, a push of 0.75 is added outward. If the area is more than
			// double the target or the vertex lies beyond double the radius, the push is inward
			// instead.
			if (currentArea < avgArea * 0.9 || currentRadius < expectedRadius * 0.9) {
				force.add(dcenter.normalized().scale(-factor));
			}
			else if (currentArea > avgArea * 2 || currentRadius > expectedRadius * 2) {
				force.add(dcenter.normalized().scale(factor));
			}

			// This inward 0.75 is always added. The net radial push is therefore zero for an
			// undersized outline, 0.75 inward in the normal range and 1.5 inward for an oversized
			// one.
			force.add((dcenter.normalized().scale(-factor)));
			
			// Neighbours wrap around, so vertex 0 is linked to the last vertex and the last vertex
			// to vertex 0.
			int left = p - 1;
			if (left < 0) left = points.get(index).size() - 1;
			int right = (p + 1) % points.get(index).size();
			
			DoublePoint dp2 = points.get(index).get(left);
			double d = dp.distanceTo(dp2);
			double theta = Math.PI / 4.0;
			// Rest length between adjacent vertices is expectedRadius * (1 - cos 45°), about 0.293
			// R; for avgArea 314.159, R is 10 and l is about 2.93.
			double l = expectedRadius * (-Math.cos(theta) + 1) * 1;
			double ddl = Math.pow(d - l, 2.0);
			double kpoint = 0.25;
			// The spring force grows with the square of the deviation. A longer gap pulls the
			// vertex toward its neighbour and a shorter one pushes it away. Example: d = 5, l =
			// 2.93 gives ddl of about 4.28 and a pull of about 1.07.
			if (d - l > 0) {
				force.add(dp2.minus(dp).normalized().scale(kpoint * ddl));
			}
			else {
				force.add(dp2.minus(dp).normalized().scale(-kpoint * ddl));
			}
			
			dp2 = points.get(index).get(right);
			d = dp.distanceTo(dp2);
			double ddr = Math.pow(d - l, 2.0);
			if (d - l > 0) {
				force.add(dp2.minus(dp).normalized().scale(kpoint * ddr));
			}
			else {
				force.add(dp2.minus(dp).normalized().scale(-kpoint * ddr));
			}
			
			if (to != null) {
				// The same guide force is added to every vertex, so it shifts the whole outline.
				// Its direction runs from the centroid to `to`, and its size is 0.05 * strength
				// times the cube of that distance.
				force.add(to.minus(center).scale((0.05 * strength * to.squaredDistance(center))));
			}
			
			if (nearby != null) {
				// Neighbours are matched by id, so `this` may appear in nearby. Each vertex of
				// another cell repels with 10/(1+d⁴), a short-range term, plus 0.2/(1+d²), a
				// longer-range term, and each neighbour's centroid repels this cell's centroid
				// with 10/(1+D²).
				for (Cell neighbor : nearby) {
					if (neighbor.id != this.id) {
						DoublePoint acenter = neighbor.getCenter(index);
						for (DoublePoint other: neighbor.points.get(index)) {
							DoublePoint vector = dp.minus(other);
							double dist = vector.magnitude();
							double dd = dist * dist;
							force.add(vector.normalized().scale(10 / (1 + dd * dd)));
							force.add(vector.normalized().scale(0.2 / (1 + dd) ));
						}
						force.add(center.minus(acenter).normalized().scale(10 / (1 + acenter.squaredDistance(center))));
					}
				}
			}
			
			//prevent numerical overflow problems
			if (Double.isNaN(force.x) || Double.isNaN(force.y)) return -1;
			
			// Velocity integrates the force, then is damped by 30/(29+iterations): 1.0 on the
			// first call and 0.75 on the eleventh.
			vs.get(p).add(force);
			
			vs.get(p).multiply(30.0/(29+iterations));
			
			// Speed is capped at 0.5 pixel per step, so a movement threshold of 0.3 can only be
			// met by a velocity between 0.3 and that cap.
			if (vs.get(p).magnitude() > 0.5) vs.get(p).multiply(0.5/vs.get(p).magnitude());
			
			// dp is the stored vertex object, so the move is made in place; later vertices in this
			// pass measure their springs against it already moved.
			dp.add(vs.get(p));
			
			if (vs.get(p).magnitude() > 0.3) {
				changing = true;
			}
			if (debug)
			System.err.println(p + "=" + dp.toString() + ":" + vs.get(p).toString() + ":" + force.toString() + " currentR " + dp.distanceTo(center));
		}
		
		if (changing) return 1;
				
		return 0;
		
	}

	/**
	 * Sets up a fit of frame index: it estimates avgArea, seeds a circular outline through
	 * jumpToBestSpotNearby and resets iterations and velocities, all before iterate is called. The
	 * centre is taken from pointOfInterest. precise widens the range of radii searched.
	 */
	public void prepareOptimization(int index, int[][] gradient, boolean[][][] clusteredSpots, DoublePoint pointOfInterest, boolean precise) {
		
	ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
	synchronized(list) {
		// Latest frame before index that lies inside the cell's lifetime and is covered by a
		// waypoint; with none, lastFrame falls back to the entry frame.
		int last_frame = lastFrame(index - 1);
		iterations=0;
		int counts= 0;
		if (index != Tbirth) {
			avgArea = 0;
			// Averages areas of frames last_frame down to last_frame-9; getArea gives NaN for
			// frames with no outline, which fails a > 0 and is skipped. If none qualify, the area of
			// the last earlier outline is used.
			for (int i = 0; i < this.window; i++) {
				double a = getArea(last_frame - i);
				if (a > 0) {
					counts++;
					avgArea += a;
				}
			}
			if (counts > 0) avgArea = avgArea / counts;
			else avgArea = getArea(lastPointFrame(index - 1));
		} else {
			//At birth, estimate area as 1/3 mother's in the frame before the division
			Cell mother = track.getCellById(motherId);
			// The mother must be known to the tracker by motherId, or this line throws.
			avgArea = mother.getArea(mother.lastFrame(index-1)) / 3.0;
		}
		// Radius of a circle with the estimated area, rounded and at least 1. Example: avgArea 100
		// gives sqrt(31.83) = 5.64, rounded to 6.
		int avgR = (int)Math.round(Math.sqrt(avgArea / 3.14159));
		if (avgR == 0) avgR = 1;
		// Precise mode tries radii from avgR-1 to avgR+3, and the other mode only avgR and avgR+1;
		// jumpToBestSpotNearby raises any lower bound below 2 up to 2.
		if (precise) {
			jumpToBestSpotNearby(gradient, clusteredSpots, (int)Math.round(pointOfInterest.x), (int)Math.round(pointOfInterest.y), searchRadius, index, avgR - 1, avgR + 3);
		} else {
			jumpToBestSpotNearby(gradient, clusteredSpots, (int)Math.round(pointOfInterest.x), (int)Math.round(pointOfInterest.y), searchRadius, index, avgR, avgR + 1);
		}
		expectedArea = getArea(index);
		// The target becomes the mean of the history estimate and the seeded polygon's area.
		// Example: 100 and a ten-vertex circle of radius 6 (area about 105.8) give about 102.9.
		avgArea = (avgArea + expectedArea) / 2;
		vs.clear();
		// vs was just cleared, so its size is 0 here and the else branch adds pcount fresh entries
		// from DoublePoint.getORIGIN().
		if (vs.size() == pcount) {
			for (int i = 0; i < pcount; i++) {
				vs.get(i).x = 0;
				vs.get(i).y = 0;
			}
		} else {
			for (int i = 0; i < pcount; i++) {
				vs.add(DoublePoint.getORIGIN());
			}
		}
	}
	}

	/**
	 * Finds a circle near (x, y) whose rim lies on strong gradients and stores pcount vertices
	 * around it as the outline of frame index, replacing any earlier one. Centres are tried only
	 * where hotspots[r][i][j] is true, with i and j ranging from the given coordinate minus radius
	 * up to one less than the coordinate plus radius.
	 */
	public void jumpToBestSpotNearby(int[][] gradient, boolean[][][] hotspots, int x, int y, int radius, int index, int minR, int maxR) {
		x = Math.abs(x);
		y = Math.abs(y);
		ArrayList<CircleCandidate> goodCandidates = new ArrayList<CircleCandidate>();
		ArrayList<CircleCandidate> badCandidates = new ArrayList<CircleCandidate>();
		 // hotspots is indexed by radius first, and entry r-1 of track.circlePoints supplies the
		 // rim offsets used for radius r.
		 for (int r = Math.max(2, minR); r <= Math.min(hotspots.length - 1, maxR) ; r++) {
				LinkedList<ShortPoint> circlePoints = track.circlePoints.get(r - 1);
				for (int i = Math.max(0,  x - radius); i < Math.min(hotspots[r].length - 1, x + radius); i++) {
					for (int j = Math.max(0,  y - radius); j < Math.min(hotspots[r][i].length - 1, y + radius); j++) {
						try {
							if (hotspots[r][i][j]) {
								ArrayList<Integer> gradients = new ArrayList<Integer>();
								for (ShortPoint sp : circlePoints) {
									// Rim points outside the gradient array throw and are skipped,
									// so the statistics below cover only rim points inside the
									// image.
									try {
										int edgeness = gradient[sp.x + i][sp.y + j];
										int ind = 0;
										while (ind < gradients.size() && gradients.get(ind) <= edgeness) ind++;
										gradients.add(ind, edgeness);
									}
									catch (Exception e) {

									}
								}
								// grad1 is the value a quarter of the way up the sorted rim values
								// and grad3 is the maximum. An empty list throws here, and the
								// outer catch drops that centre.
								double grad1 = gradients.get(gradients.size() / 4);
								double grad3 = gradients.get(gradients.size() - 1);
								// A strong candidate needs grad1 above 15000 and grad3 above
								// 60000; a weaker one, kept only as a fallback, needs 7500 and
								// 25000.
								if (grad1 > 15000.0 && grad3 > 60000.0) {
									double score = r ;
									int ind = 0;
									while (ind < goodCandidates.size() && goodCandidates.get(ind).score <= score) ind++;
									goodCandidates.add(ind, new CircleCandidate(i, j, r, score));
								}
								else if (grad1 > 7500.0 && grad3 > 25000.0) {
									double score = r ;
									int ind = 0;
									while (ind < badCandidates.size()&& badCandidates.get(ind).score <= score) ind++;
									badCandidates.add(ind, new CircleCandidate(i, j, r, score));				
								}
							}
						}
						catch (Exception e) {

						}
					}
				}
		 }
		// Strong candidates win. Without any, weak ones are used, and without those a circle of
		// radius minR at (x, y) itself is used.
		if (goodCandidates.size() == 0) goodCandidates.addAll(badCandidates);
		if (goodCandidates.size() == 0) goodCandidates.add(new CircleCandidate(x, y, minR, 0.0));
		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
		CircleCandidate cc = goodCandidates.get(goodCandidates.size() - 1);
		cc.r = (int)(cc.r + 0.5);
		
		// Vertices are laid out counter-clockwise in mathematical axes, from angle 0 in steps of
		// 2π/pcount.
		for (double theta = 0; theta < 2 * Math.PI; theta += 2 * Math.PI / pcount) {
			list.add(new DoublePoint(cc.x + cc.r * Math.cos(theta), cc.y + cc.r * Math.sin(theta)));
		}
		
		points.put(index, list);
			
		
	}
	
		
	
	/**
	 * Returns null when frame index has no outline; otherwise the mean of the vertices, not the
	 * area centroid.
	 */
	public DoublePoint getCOM(int index) {
		ArrayList<DoublePoint> pixs = points.get(index);
		if (pixs == null) return null;
		return getCOMPixels(pixs);
	}
	
	/**
	 * Coarse test: the point is inside if it is no farther from the vertex centroid than the
	 * farthest vertex; squared distances are compared. Any exception, such as a missing outline,
	 * yields false.
	 */
	public boolean insideSimple(double x, double y, int index) {
		try {
			double max_radius = 0;
			DoublePoint center = getCenter(index);
			for (DoublePoint dp : points.get(index)) {
				double r = dp.squaredDistance(center);
				if (r > max_radius) max_radius = r;
			}
			if (center.squaredDistance(x, y) <= max_radius) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Ray test along the horizontal line through (x, y). Edge crossings to the left and to the
	 * right are counted separately, and the point is inside only when both counts are odd;
	 * touching an edge counts as inside.
	 */
	public boolean inside(double x, double y, int index) {
		if (points.get(index) != null) {
			int left = 0;
			int right = 0;
			for (int i = 0; i < points.get(index).size() - 1; i++) {
				int result = intersect(points.get(index).get(i).x, points.get(index).get(i).y,  points.get(index).get(i + 1).x, points.get(index).get(i + 1).y, x, y);
				if (result == -1 ) {
					left++;
				}
				else if (result == 1) {
					right++;
				}
				else if (result == 0) return true;
			}
			
			// Closing edge from the last vertex back to the first.
			int result = intersect(points.get(index).get(points.get(index).size() - 1).x, points.get(index).get(points.get(index).size() - 1).y, points.get(index).get(0).x, points.get(index).get(0).y, x, y);
			if (result == -1) {
				left++;
			}
			else if (result == 1) {
				right++;
			}
			else if (result == 0) return true;
	
			if (left % 2 == 1 && right % 2 == 1) {
				return true;
			}
			return false;
			}
		else return false;
	}

	/**
	 * Returns -1 if the edge crosses the horizontal line through (x, y) to the left of x, 1 if to
	 * the right, 0 if the point lies on the edge, and -3 if there is no crossing.
	 */
	private int intersect(double x1, double y1, double x2, double y2, double x, double y) {
	  if (x2 != x1 && y2 != y1) {
		  // For a sloped edge, the line's crossing with height y is found from y = m x + b; a
		  // crossing within the edge's x range also lies within its y range.
		  double m = (y2 - y1) / (x2 - x1);
		  double b = y1 - m * x1;
		  double yint = y;
		  double xint = (yint - b) / m;
		  if (xint >= Math.min(x2, x1) && xint <= Math.max(x2, x1)) {
			  if (xint < x) return -1;
			  else if (xint > x) return 1;
		  }
		  else return -3;
	  }
	  else if (x2 == x1) {
		  // A vertical edge crosses when y is within its span, and the side is decided by its x.
		  if (y <= Math.max(y1, y2) && y >= Math.min(y1, y2)) {
			  if (x1 < x) return -1;
			  else if (x1 > x) return 1;
			  else if (x1 == x) return 0;
		  }
		  else return -3;
	  }
	  else if (y1 == y2) {
		  // A horizontal edge never counts as a crossing; it only reports 0 when the point lies on
		  // it.
		  if (y == y1 && x <= Math.max(x1, x2) && x >= Math.min(x1, x2)) {
			  return 0;
		  }
		  else return -3;
	  }
	// Reached when a sloped edge crosses exactly at x, so the point is on the edge.
	return 0;	
	}
	/**
	 * Divides by the vertex count, so an empty list gives NaN coordinates.
	 */
	private synchronized DoublePoint getCOMPixels(ArrayList<DoublePoint> pts) {
		double x=0;
		double y=0;
		synchronized (pts) {
			for (DoublePoint dp : pts) {
				x+=dp.x;
				y+=dp.y;
			}
		}

		return new DoublePoint(x/pts.size(), y/pts.size());		
	}
	
	public CellStatistics getStats(int index) {
		if (stats.get(Integer.valueOf(index)) != null) return stats.get(Integer.valueOf(index));
		else return null;
	}
	
	/**
	 * Starts a cell that enters at frame index, searching radii 2 to 10 within searchRadius of (x,
	 * y).
	 */
	public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int index, int id, int x, int y) {
		this.track = track;
		this.Tenter = index;
		this.id = id;
		jumpToBestSpotNearby(gradient, hotspots, x, y, searchRadius, index, 2, 10);
		
	}

	/**
	 * Same as above, but with the radius fixed.
	 */
	public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int index, int id, int x, int y, int radius) {
		this.track = track;
		this.Tenter = index;
		this.id = id;
		jumpToBestSpotNearby(gradient, hotspots, x, y, searchRadius, index, radius, radius);
		
	}
	
	/**
	 * Daughter cell born at frame index. It records the division on the mother and inherits the
	 * generation plus one, unless the mother's generation is negative, in which case it stays -1.
	 * It gets no outline, only a zero-length waypoint at (x, y), and Tenter stays -1.
	 */
	public Cell(int index, int id, int x, int y, Cell mother) {
		this.track = mother.track;
		this.Tbirth = index;
		mother.Tdiv = index;
		this.id = id;
		this.motherId = mother.id;
		if (mother.gen > -1) this.gen = mother.gen + 1;
		else this.gen = -1;
		waypoints.add(new Waypoint(index, index, x, y, x, y));
	}
	
	/**
	 * Reads the format written by saveSelf: a header of eight fields, statistics lines up to
	 * PIXELS, outline lines up to WAYPOINTS or END CELL, then optional waypoints. A parse error or
	 * running out of input stops reading, prints a message and leaves the cell partly filled.
	 */
	public Cell(Tracker track, Scanner s) {
		this.track = track;
		try {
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
			while (line.compareTo("PIXELS") != 0) {
				// Skips the empty line that saveSelf writes after the statistics.
				if (line.length() > 0) {
					String[] split = line.split(",");
					int index = Integer.parseInt(split[0]);
					
					// The field order here must match what CellStatistics.toString writes after
					// the frame index; split[4] is passed before split[3].
					stats.put(index, new CellStatistics(Float.parseFloat(split[1]), Short.parseShort(split[2]), Float.parseFloat(split[4]), Float.parseFloat(split[3]), Short.parseShort(split[5]), Short.parseShort(split[6]), Short.parseShort(split[7]), Float.parseFloat(split[8])));
					if (index > Tmax) Tmax = index;
					if (index < Tmin) Tmin = index;
					
				}
				
				line = s.nextLine();
			}
			line = s.nextLine();
			while (line.compareTo("WAYPOINTS") != 0 && line.compareTo("END CELL") != 0) {
				String[] split = line.split(",");
				ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();				
				// Each outline line is the frame, then x,y pairs; i steps by 2 and stops while a
				// full pair remains.
				for (int i = 1; i < split.length - 1; i = i + 2) {
					list.add(new DoublePoint(Double.parseDouble(split[i]), Double.parseDouble(split[i + 1])));
				}
				points.put(Integer.parseInt(split[0]), list);				
				line = s.nextLine();
			}
			if (line.compareTo("WAYPOINTS") == 0) {
				line = s.nextLine();
				while (line.compareTo("END CELL") != 0) {
					String[] split = line.split(",");
					Waypoint w = new Waypoint(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]), Integer.parseInt(split[4]), Integer.parseInt(split[5]));
					waypoints.add(w);
					line = s.nextLine();
				}
			}
		}
		catch (Exception e) {
			System.err.println("Error when reading a cell from file: " + e.getMessage());
		}
	}
	
	/**
	 * Removes the first segment containing t. For an inner segment, the neighbours are joined at
	 * the midpoint in time and position, using integer division. Example: before ends at frame 10
	 * with x 4 and after starts at frame 20 with x 9, so both become frame 15 with x 6. End
	 * segments are dropped without adjustment.
	 */
	public void removeWaypoint(int t) {
		int i = 0;
		while (i < waypoints.size()) {
			if (waypoints.get(i).contains(t)) {
				if (i > 0 && i < waypoints.size() - 1) {
					Waypoint before = waypoints.get(i - 1);
					Waypoint after = waypoints.get(i + 1);
					int x = (before.x2 + after.x1) / 2;
					int y = (before.y2 + after.y1) / 2;
					int newt = (before.end + after.start) / 2;
					after.x1 = x;
					before.x2 = x;
					after.y1 = y;
					before.y2 = y;
					after.start = newt;
					before.end = newt;
					waypoints.remove(i);
				}
				else waypoints.remove(i);
				break;
			}
			i++;
		}
		
		
	}
	
	/**
	 * Adds a guide point at frame t. Before the first segment it prepends a segment leading into
	 * the old start, and after the last segment it appends one from the old end. Inside the
	 * covered range it splits containing segments at (x, y).
	 */
	public void addWaypoint(int t, int x, int y) {
		if (this.waypoints.size() > 0) {
			int mint = waypoints.get(0).start;
			int maxt = waypoints.get(waypoints.size() - 1).end;
			if (mint > t) {
				Waypoint first = waypoints.get(0);
				waypoints.add(0, new Waypoint(t, first.start, x, y, first.x1, first.y1));
			} else if (maxt >= t) {
				int insert = 0;
				while (insert < waypoints.size()) {
					if (waypoints.get(insert).contains(t)) {
						Waypoint replaced = waypoints.get(insert);
						Waypoint newpoint1 = new Waypoint(replaced.start, t, replaced.x1, replaced.y1, x, y);
						waypoints.remove(insert);
						Waypoint newpoint2 = new Waypoint(t, replaced.end, x, y, replaced.x2, replaced.y2);
						// Zero-length halves, produced when t equals a segment boundary, are not
						// inserted; newpoint1 goes in last so it ends up before newpoint2.
						if (newpoint2.end != newpoint2.start) waypoints.add(insert, newpoint2);
						if (newpoint1.end != newpoint1.start) waypoints.add(insert, newpoint1);
						
					}
					insert++;
				}
			}
			else {
				Waypoint last = waypoints.get(waypoints.size() - 1);
				waypoints.add(new Waypoint(last.end, t, last.x2, last.y2, x, y));
			}
		}
		else {
			// With no segments yet, lastFrame finds no waypoint and returns the entry frame, or 0
			// if none is set. Example: Tenter 5 and t 12 give a stationary segment from 5 to 12.
			int last = this.lastFrame(t);
			waypoints.add(new Waypoint(last, t, x, y, x, y));
		}
	}
	
	/**
	 * Position interpolated by the first segment containing t, or null outside every segment.
	 */
	public DoublePoint getWaypointPosition(int t) {
		for (Waypoint w : this.waypoints) {
			if (w.contains(t)) return w.getPoint(t);
		}
		return null;
	}
	
	public Waypoint getWaypointAt(int t) {
		for (Waypoint w : this.waypoints) {
			if (w.contains(t)) return w;
		}
		return null;
	}
	
	public boolean exists(int index) {
		if (points.get(index) != null) return true;
		else return false;
	}
	
	/**
	 * Frames from entry or birth to the latest exit event, or to index while no exit is set.
	 * Example: Tenter 3, no exit, index 20 gives 17.
	 */
	public int lifeSpan(int index) {
		int temp = Math.max(Tdiv, Math.max(Tgone, Tdie));
		if (temp == -1) temp = index;
		return temp - Math.max(Tenter, Tbirth);
	}
	
	/**
	 * Number of frames that have an outline, regardless of gaps.
	 */
	public int lifeSpan() {
		return points.size();
	}
	
	/**
	 * Searches down from the exit frame, capped at index, to the entry frame for the latest frame
	 * covered by a waypoint; with none it returns the entry frame.
	 */
	public int lastFrame(int index) {
		int leaveTime = Math.max(Tdiv, Math.max(Tdie, Tgone));
		if (leaveTime == -1 || leaveTime > index) leaveTime = index;
		int enterTime = Math.max(Tenter, Tbirth);
		if (enterTime == -1) enterTime = 0;
		for (int t = leaveTime; t >= enterTime; t--) {
			if (getWaypointPosition(t) != null) return t;
		}
		return enterTime;
	}
	
	/**
	 * Like lastFrame but looks for stored outlines. An exit frame that is set is not capped by
	 * index, and the fallback is 0 rather than the entry frame.
	 */
	public int lastPointFrame(int index) {
		int leaveTime = Math.max(Tdiv, Math.max(Tdie, Tgone));
		if (leaveTime == -1) leaveTime = index;
		int enterTime = Math.max(Tenter, Tbirth);
		if (enterTime == -1) enterTime = 0;
		for (int t = leaveTime; t >= enterTime; t--) {
			if (points.get(t) != null) return t;
		}
		return 0;
	}
	
	/**
	 * Shoelace formula over the closed polygon. Example: (0,0),(2,0),(2,2),(0,2) sums to 8, giving
	 * area 4. Returns NaN with no outline, which prepareOptimization relies on to skip frames.
	 */
	public double getArea(int index) {
		ArrayList<DoublePoint> pts = points.get(index);
		if (pts != null) {
		double sum = 0.0;
		for (int i = 0; i < pts.size() - 1; i++) {
			sum += (pts.get(i).x * pts.get(i + 1).y) - (pts.get(i).y * pts.get(i + 1).x);
		}
		sum += pts.get(pts.size() - 1).x * pts.get(0).y - pts.get(pts.size() - 1).y * pts.get(0).x;
		return Math.abs(0.5 * sum);
		}
		else return Double.NaN;
	}

	/**
	 * Mean of the vertices, or the origin for an empty list; a missing outline throws.
	 */
	public DoublePoint getCenter(int index) {
		double x = 0.0;
		double y = 0.0;
		for (DoublePoint dp : points.get(index)) {
			x += dp.x;
			y += dp.y;
		}
		if (points.get(index).size() > 0) {
			return new DoublePoint(x, y).scale(1.0 / points.get(index).size());
		}
		else {
			return DoublePoint.getORIGIN();
		}
	}
	
	/**
	 * Rebuilds the outline of frame index as a single cycle through its vertices. Pairs are linked
	 * greedily, shortest first, while both ends have fewer than two links. Vertices left with
	 * fewer than two links are then spliced, nearest to the centroid first, into the nearest
	 * existing edge. Finally the cycle is walked from vertex 0, and the copies replace the
	 * outline.
	 */
	public void circularize(int index) {
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> pts = points.get(index);
		ArrayList<ShortPoint> sortedConnections = new ArrayList<ShortPoint>();
		ArrayList<Double> distances = new ArrayList<Double>();
		for (int i = 0; i < pts.size(); i++) {
			for (int j = i + 1; j < pts.size(); j++) {
				double d = pts.get(i).squaredDistance(pts.get(j));
				int ind = 0;
				while (ind < sortedConnections.size() && distances.get(ind) < d) ind++;
				sortedConnections.add(ind, new ShortPoint(i, j));
				distances.add(ind, d);
			}
		}
		
		// greedy algorithm:
		// at each step, pick closest point not in cycle and connect to any element in cycle.
		// because each point can only have 2 links, some searching is required
		int[] ecounts = new int[pts.size()];
		// directions maps each vertex to its up to two linked vertices; -1 marks a slot not yet
		// filled.
		HashMap<Integer, ShortPoint> directions = new HashMap<Integer, ShortPoint>();
		
		ArrayList<ShortPoint> edges = new ArrayList<ShortPoint>();
		
		while (sortedConnections.size() > 0) {
			ShortPoint next = sortedConnections.remove(0);
			if (ecounts[next.x] < 2 && ecounts[next.y] < 2) {
				ecounts[next.x]++;
				ecounts[next.y]++;
				if (directions.get((int)next.x) != null) {
					directions.put((int)next.x, new ShortPoint(directions.get(Integer.valueOf(next.x)).x, next.y));
				}
				else {
					directions.put((int)next.x, new ShortPoint(next.y, -1));
				}
				if (directions.get((int)next.y) != null) {
					directions.put((int)next.y, new ShortPoint(directions.get(Integer.valueOf(next.y)).x, next.x));
				}
				else {
					directions.put((int)next.y, new ShortPoint(next.x, -1));
				}
				edges.add(next);
			}
		}
		
		// reconnect up the linked list to one disconnected end
		
		ArrayList<Integer> left = new ArrayList<Integer>();
		
		for (int i = 0; i < ecounts.length; i++) {
			if (ecounts[i] < 2) left.add(i);
		}
		
		DoublePoint center = getCenter(index);
		
		while (left.size() > 0) {
			double best = 99999999;
			int best_id = -1;
			for (int i = 0; i < left.size(); i++) {
				double d = pts.get(left.get(i)).squaredDistance(center);
				if (d < best) {
					best = d;
					best_id = left.get(i);
				}
			}
			// A vertex that kept one link from the greedy pass gets two new ones, so that link is
			// dropped first; its other end was left with one link too and is spliced in later.
			for (int i = edges.size()-1; i >= 0; i--)
				if (edges.get(i).x == best_id || edges.get(i).y == best_id) edges.remove(i);
			// find which Edge to break:
			ShortPoint bestEdge = edges.get(0);
			best = 999999999;
			for (int i = 0; i < edges.size(); i++) {
				// The edge to break is the one whose endpoints are, on average, closest to the
				// vertex being inserted.
				double d = 0.5 * (pts.get(edges.get(i).x).distanceTo(pts.get(best_id)) + pts.get(edges.get(i).y).distanceTo(pts.get(best_id)));
				if (d < best) {
					best = d;
					bestEdge = edges.get(i);
				}
			}
			
			int xFirst = directions.get((int)bestEdge.x).x;
			int xSecond = directions.get((int)bestEdge.x).y;
			int yFirst = directions.get((int)bestEdge.y).x;
			int ySecond = directions.get((int)bestEdge.y).y;
			
			// Each endpoint of the broken edge replaces its link to the other endpoint with the
			// inserted vertex.
			if (xFirst == bestEdge.y) {
				directions.put((int)bestEdge.x, new ShortPoint(best_id, xSecond));
			}
			else {
				directions.put((int) bestEdge.x,  new ShortPoint(xFirst, best_id));
			}
			
			if (yFirst == bestEdge.x) {
				directions.put((int)bestEdge.y, new ShortPoint(best_id, ySecond));
			}
			else {
				directions.put((int) bestEdge.y,  new ShortPoint(yFirst, best_id));
			}
			directions.put(best_id, new ShortPoint((int)bestEdge.x, (int)bestEdge.y));
			left.remove(left.indexOf(best_id));
			edges.remove(bestEdge);
			edges.add(new ShortPoint((int) bestEdge.x, best_id));
			edges.add(new ShortPoint(best_id, (int)bestEdge.y));
		}
		int current = 0;
		int previous = -1;
		// Walks the cycle by stepping to the linked vertex that is not the one just left, copying
		// vertices until all are collected.
		while (newpoints.size() < pts.size()) {		
			if (current == -1) System.err.println("!");
			newpoints.add(pts.get(current).clone());
			ShortPoint sp = directions.get(current);
			if (sp.x != previous) {
				previous = current;
				current = (int)sp.x;
			}
			else {
				previous = current;
				current = (int)sp.y;
			}
		}
		
		points.put(index, newpoints);
		
	}
	
	/**
	 * Its parameter list differs from Object.finalize(), so this is an ordinary overload and not
	 * called by the garbage collector. With an outline at index, exit events before this frame are
	 * cleared because the cell is still present, and the frame range is widened.
	 */
	public void finalize(BufferedImage img, int index, float fate_score) {
		// finalize the outline of the cell and calculate some associated statistics
		if (points.get(index) != null) {
			if (Tdiv < index) Tdiv = -1;
			if (Tdie < index) Tdie = -1;
			if (Tgone < index) Tgone = -1;
			if (Tmax < index) Tmax = index;
			if (Tmin > index) Tmin = index;
			
			
			
			DoublePoint com = getCOM(index);
			try {
				double area = getArea(index);
				float avg_area_save = (float)this.avgArea;
				// Mass is the volume of a sphere with the outline's area as its cross-section:
				// 4/3·π·(A/π)^1.5. Example: area 314.16 gives radius 10 and about 4188.8. Area and
				// centre are cast to short, so the fractions are dropped.
				CellStatistics cs = new CellStatistics((float)(4.0 / 3.0 * Math.PI * Math.pow(area / Math.PI, 1.5)), (short)area, (float)getCompactness(index), avg_area_save, (short)com.x, (short)com.y, (short)0, fate_score);
				stats.put(index, cs);
			}
			catch (java.lang.NullPointerException e) {
				System.err.println("NULL");
			}
		}
		
	}
	
	public int Tmin() {
	return Tmin;
	}
	public int Tmax() {
	return Tmax;
	}
	/**
	 * Samples the closed outline in steps of 0.5 along each edge, from its start vertex until
	 * within sqrt(0.15), about 0.39, of the next. A consecutive duplicate is skipped. The step is
	 * under twice that distance, so each walk ends.
	 */
	public LinkedList<DoublePoint> getPoints(int index) {
		LinkedList<DoublePoint> result = new LinkedList<DoublePoint>();
		double oldx = 0, oldy = 0;
		for (int i = 0; i < points.get(index).size() - 1; i++) {
			DoublePoint v = points.get(index).get(i + 1).minus(points.get(index).get(i)).normalized().scale(0.5);
			DoublePoint current = points.get(index).get(i);
			while (current.squaredDistance(points.get(index).get(i + 1)) > 0.15) {
				double newx = current.x;
				double newy = current.y;
				if (newx != oldx || newy != oldy) {
					result.add(new DoublePoint(newx, newy));
				}
				oldx = newx;
				oldy = newy;
				current = current.plus(v);
			}
		}
		
		DoublePoint v = points.get(index).get(0).minus(points.get(index).get(points.get(index).size() - 1)).normalized().scale(0.5);
		DoublePoint current = points.get(index).get(points.get(index).size() - 1);
		while (current.squaredDistance(points.get(index).get(0)) > 0.15) {
			double newx = current.x;
			double newy = current.y;
			if (newx != oldx || newy != oldy) {
				result.add(new DoublePoint(newx, newy));
			}
			oldx = newx;
			oldy = newy;
			current = current.plus(v);
		}
		
		
		return result;
	}

	public double squaredDistanceTo(Cell amoeba, int index) {
		return this.getCenter(index).squaredDistance(amoeba.getCenter(index));
	}

	public double getCompactness(int index) {
		// 4πA/P² is 1 for a circle and smaller for less compact shapes. Example: a square of side
		// 2 gives 16π/64, about 0.785.
		return (4.0 * Math.PI * this.getArea(index)) / Math.pow(getPerimeter(index), 2.0);
	}

	private double getPerimeter(int index) {
		double perimeter = 0.0;
		for (int i = 1; i < points.get(index).size(); i++) {
			perimeter += points.get(index).get(i).distanceTo(points.get(index).get(i - 1));
		}
		return perimeter + points.get(index).get(0).distanceTo(points.get(index).get(points.get(index).size() - 1));
	}

	/**
	 * Averages Static.gray at the rounded outline samples from getPoints; with no samples the
	 * division gives NaN, which the cast turns into 0.
	 */
	public short getAverageNonEdgeBrightness(BufferedImage img, int index) {
		double avg = 0;
		LinkedList<DoublePoint> pix = this.getPoints(index);
		for (DoublePoint sp : pix) {
			short brightness = (short)Static.gray(img, (int)Math.round(sp.x), (int)Math.round(sp.y));
			avg += brightness;
		}
		avg = (avg / pix.size());
		return (short)avg;
	}

	/**
	 * Fits a mass model that stays at m0 until frame d and grows as m0(1+r)^(t-d) afterwards. It
	 * uses simulated annealing on the mean squared error against the stored masses. Temperature
	 * falls from 1000 by 1% per step until it reaches 1, which takes 688 steps.
	 */
	public void setModeledMasses() {
		double d = 500 + Math.max(this.Tbirth, this.Tenter);
		double r = 0.001;
		double m0 = 200.0;
		
		double currentError = 0.0;
		
		int count = 0;
		for (int t : this.stats.keySet()) {
			// killAt can copy null entries into stats, so null values are skipped here and below.
			if (this.getStats(t) != null) {
				double mass = this.getStats(t).mass;
				count++;
				double model = m0;
				if (t > d) {
					model = m0 * Math.pow((1 + r), (t - d));
				}
				currentError += Math.pow(model - mass, 2.0);
				}
		}
		// With no statistics count is 0 and the error is NaN. exp(NaN) never passes the acceptance
		// test, so no proposal is accepted.
		currentError = currentError / count;
		
		double Tmax = 1000.0;
		double Tmin = 1000.0 / 1000.0;
		double T = Tmax;
		
		Random gen = new Random();
		while (T > Tmin) {
			count = 0;
			// Proposals change d by about 5% plus a few frames, and m0 by about 5% plus 2, with
			// both kept at 0 or above. r usually moves by about 0.001, but one time in twenty it
			// jumps by about 0.1.
			double d2 = Math.max(0, (1 + gen.nextGaussian() * 0.05) * d + gen.nextGaussian() * 5);
			double r2 = r + gen.nextGaussian() * 0.001;
			if (gen.nextDouble() < 0.05) r2 = r + gen.nextGaussian() * 0.1;
			double m02 = Math.max(0, (1 + gen.nextGaussian() * 0.05) * m0 + gen.nextGaussian() * 2);
			
			double error = 0.0;
			
			for (int t : this.stats.keySet()) {
				if (this.getStats(t) != null) {
					double mass = this.getStats(t).mass;
					count++;
					double model = m02;
					if (t > d2) {
						model = m02 * Math.pow((1 + r2), (t - d2));
					}
					error += Math.pow(model - mass, 2.0);
				}
			}
			error = error / count;
			// Metropolis rule: a lower error gives a chance of at least 1 and is always accepted,
			// while a higher error is accepted with probability exp(-Δ/T).
			double chance = Math.exp((currentError - error) / T);
			if (gen.nextDouble() < chance) {
				d = d2;
				r = r2;
				m0 = m02;
				currentError = error;
			}
			T = T * 0.99;
		}
		for (int t : this.stats.keySet()) {
			if (this.stats.get(t) == null) continue;
			double model = m0;
			if (t > d) {
				model = m0 * Math.pow((1 + r), (t - d));
			}
			this.stats.get(t).modeledMass = (float)model;
			// fate_score is the absolute difference divided by the mean of model and mass.
			// Example: model 200 and mass 300 give 100/250 = 0.4.
			this.stats.get(t).fate_score = (float)(Math.sqrt(Math.pow(model - stats.get(t).mass, 2.0))/(0.5 * model + 0.5 * stats.get(t).mass));
		}
	}
	
	/**
	 * Grid search over change frames c from Tmin in steps of 5. M0 is the mean mass up to c. b is
	 * the least-squares slope through the origin of log(mass/M0) against frames since c. The c
	 * with the smallest mean squared error for M0·e^(b(t-c)) is kept. Frame Tmax itself is left
	 * out of the fit and the results.
	 */
	public void setModeledMasses2() {
		double best = 999999999;
		int bestc = Tmin;
		double bestM0 = 0;
		double bestb = 0;
		for (int c = Tmin; c < Tmax; c = c + 5) {
			double M0 = 0;
			int beforeCount = 0;
			for (int t = 0; t <= c; t++) {
				if (stats.get(t) != null) {
					M0 += stats.get(t).mass;
					beforeCount++;
				}
			}
			// A c with no earlier statistics, or no later ones, yields NaN. Since NaN never
			// compares below best, that c cannot be chosen; if none is, the model is 0.
			M0 = M0 / beforeCount;
			
			double b = 0.0;
			double lm0 = Math.log(M0);
			double numerator = 0.0;
			double denominator = 0.0;
			for (int t = c + 1; t < Tmax; t++) {
				int x = t - c;
				if (stats.get(t) != null) {
					numerator += (Math.log(stats.get(t).mass) - lm0) * x;
					denominator += x * x;
				}
			}
			b = numerator / denominator;
			
			double sumofsquares = 0;
			int squarecount = 0;
			for (int t = Tmin; t < Tmax; t++) {
				if (stats.get(t) != null) {
					double mass = stats.get(t).mass;
					double model = M0;
					if (t > c) model = M0 * Math.exp(b * (t - c));
					sumofsquares += Math.pow(mass - model, 2);
					squarecount++;
				}
			}
			sumofsquares = sumofsquares / squarecount;
			
			if (sumofsquares < best) {
				best = sumofsquares;
				bestc = c;
				bestM0 = M0;
				bestb = b;
			}
			
		}
		for (int t = Tmin; t < Tmax; t++) {
			if (stats.get(t) != null) {
				double model = bestM0; 
				if (t > bestc) model = bestM0 * Math.exp(bestb * (t - bestc));
				stats.get(t).modeledMass = (float)model;
				stats.get(t).fate_score = (float)(Math.abs(model - stats.get(t).mass));
			}
		}
	}
	
	/**
	 * Writes the text format read by the Scanner constructor. Reading one statistics entry per
	 * line relies on CellStatistics.toString ending each entry with a line break. Coordinates use
	 * Locale.ROOT so the decimal point parses back with Double.parseDouble, at three decimals.
	 */
	public void saveSelf(PrintWriter pw) {
		// write an entire cell object
		String out = "";
		StringBuilder sb = new StringBuilder();
		sb.append(id);sb.append(",");sb.append(this.Tdiv);sb.append(",");sb.append(this.Tdie);sb.append(",");sb.append(this.Tgone);sb.append(",");sb.append(this.Tbirth);sb.append(",");sb.append(this.Tenter);sb.append(",");sb.append(this.gen);sb.append(",");sb.append(this.motherId);sb.append(Static.newline);
		for (int t : stats.keySet()) {
			if (stats.get(t) != null) {sb.append(t);sb.append(",");sb.append(stats.get(t).toString());}
		}
		sb.append(Static.newline);
		sb.append("PIXELS" + Static.newline);
		for (int t : points.keySet()) {
			if (points.get(t) != null) {sb.append(t);
				for (DoublePoint dp : points.get(t)) {
					sb.append(String.format(Locale.ROOT, ",%3.3f,%3.3f", dp.x, dp.y));
				}
				sb.append(Static.newline);
			}
		}
		sb.append("WAYPOINTS" + Static.newline);
		for (Waypoint w : waypoints) {
			sb.append(w.start + "," + w.end + "," + w.x1 + "," + w.y1 + "," + w.x2 + "," + w.y2 + Static.newline);
		}
		sb.append("END CELL" + Static.newline);
		
		pw.print(sb.toString());
	}
	

	/**
	 * Marks death at frame index and clears other exit events. It keeps outlines and statistics
	 * only for earlier outline frames, so statistics for frames without an outline are lost. The
	 * first segment containing index is cut at its interpolated position, and every later segment
	 * is dropped.
	 */
	public void killAt(int index) {
		Tgone = -1;
		Tdiv = -1;
		Tdie = index;
		HashMap<Integer,  ArrayList<DoublePoint> > newPoints =new HashMap<Integer,  ArrayList<DoublePoint> >();
		HashMap<Integer , CellStatistics> newStats = new HashMap<Integer , CellStatistics>();
		for (Integer t : points.keySet()) {
			if (t < Tdie) {
				newPoints.put(t, points.get(t));
				// stats.get(t) is null for a frame without statistics, so null values can enter
				// the new map.
				newStats.put(t, stats.get(t));
			}
		}
		points = newPoints;
		stats = newStats;
		boolean found = false;
		for (int i = 0; i < waypoints.size(); i++) {
			if (!found) {
				if (waypoints.get(i).contains(index)) {
					DoublePoint cut = waypoints.get(i).getPoint(index);
					waypoints.get(i).x2 = (int) Math.round(cut.x);
					waypoints.get(i).y2 = (int) Math.round(cut.y);
					waypoints.get(i).end = index;
					found = true;
				}
			}
			else {
				waypoints.remove(i);
				i--;
			}
		}
		
		
	}
	
	/**
	 * Swaps the remaining paths of the two cells from frame index on, for waypoints only; outlines
	 * are not touched. Both cells need a segment containing index, otherwise nothing changes.
	 */
	public void takeOver(Cell other, int index) {
		Waypoint his = other.getWaypointAt(index);
		DoublePoint hispoint = (his != null) ? his.getPoint(index) : null;
		// The original segment, its position at index and its index in the list are recorded
		// before either segment is shortened below.
		int hisindex = other.waypoints.indexOf(his);
		Waypoint mine = this.getWaypointAt(index);
		Waypoint copymine = (mine != null) ? new Waypoint(mine.start, mine.end, mine.x1, mine.y1, mine.x2, mine.y2) : null;
		int mineindex = this.waypoints.indexOf(mine);
		DoublePoint minepoint = (mine != null) ? mine.getPoint(index) : null;
		if (his != null && mine != null) {
			ArrayList<Waypoint> tail = new ArrayList<Waypoint>();
			// Removing at t and then decrementing t keeps taking the element right after his until
			// the list ends.
			for (int t = hisindex + 1; t < other.waypoints.size(); t++) {
				tail.add(other.waypoints.remove(t));
				t--;
			}
			if (mine != null) {
				ArrayList<Waypoint> mytail = new ArrayList<Waypoint>();
				for (int t = mineindex + 1; t < this.waypoints.size(); t++) {
					mytail.add(this.waypoints.remove(t));
					t--;
					}
				mine.end = index;
				mine.x2 = (int)Math.round(minepoint.x);
				mine.y2 = (int)Math.round(minepoint.y);
				// This segment reads his.end and his end coordinates before his is shortened at
				// the next step, so it continues along his old path.
				waypoints.add(new Waypoint(index, his.end,  mine.x2, mine.y2, his.x2, his.y2));
				waypoints.addAll(tail);
			
				his.end = index;
				his.x2 = (int)Math.round(hispoint.x);
				his.y2 = (int)Math.round(hispoint.y);
			
				// copymine keeps mine's original end, which was overwritten above, so the other
				// cell continues along this cell's old path.
				other.waypoints.add(new Waypoint(index, copymine.end, his.x2, his.y2, copymine.x2, copymine.y2));
				other.waypoints.addAll(mytail);
			}
		}
		
	}
	
	
	
}
