package garviTec;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class Cell implements Cloneable {
	int pcount = 10;
	HashMap<Integer, ArrayList<DoublePoint>> points = new HashMap<Integer, ArrayList<DoublePoint>>();
	int window = 50;
	double avgArea = 0;
	ArrayList<DoublePoint> vs = new ArrayList<DoublePoint>();
	// the cell will keep a log of its area, position, lifespan, and times birth
	// /death/etc. // indexed by timepoint
	HashMap<Integer, CellStatistics> stats = new HashMap<Integer, CellStatistics>();
	// A "waypoint" indicates the end of a time interval and the start of
	// another time interval with a different velocity.
	ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
	Tracker track = null;
	int Tdiv = -1;
	int Tdie = -1;
	int Tgone = -1;
	int Tbirth = -1;
	int Tenter = -1;
	int id;
	int gen = 0;
	int motherId = -1;
	int Tmin = 999999;
	int Tmax = 0;
	double RMSD = -1;
	double startv = 0;
	double exponent = 0;
	int inflection = 0;
	int wmin = 999999;
	int wmax = 0;
	int iterations = 0;
	double expectedArea = 50;
	boolean debug = false;

	private final int offset = 10;

	public void prepareOptimizationNoSpots(int t, int[][] gradient, DoublePoint clicked) {
		pEdgeThreshold = (Integer) track.pEdgeThreshold.getValue();
		pEdge = (Integer) track.pEdge.getValue();
		pKappa = (Double) track.pKappa.getValue();
		pGamma = (Double) track.pGamma.getValue();
		pFactor = (Double) track.pFactor.getValue();
		pExpectedRadius = (Double) track.pExpectedRadius.getValue();
		pTooLittle = (Double) track.pTooSmall.getValue();
		pTooLarge = (Double) track.pTooLarge.getValue();
		pCellSize = (Integer) track.cellRadius.getValue();
		pSpaceFill = (Double) track.pSpaceFill.getValue();
		pShape = (Double) track.pShape.getValue();
		pWaypoint = (Double) track.pWaypoint.getValue();
		pNeighborLin = (Double) track.pNeighborLin.getValue();
		pNeighborSq = (Double) track.pNeighborSq.getValue();
		pCoolDown = (Integer) track.pCool.getValue();
		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
		synchronized (list) {
			int last_frame = lastPointFrame(t - 1);
			iterations = 0;
			int counts = 0;
			if (t != Tbirth) // initialize in first place
			{
				// First: initialize the right size with some simple radial
				// points
				avgArea = 0;
				// Starting point needs to be its size.
				for (int i = 0; i < window; i++) {
					// Averages the areas of up to 50 frames up to last_frame that have an outline;
					// with none, 30 is used.
					double a = getArea(last_frame - i);
					if (a > 0) {
						counts++;
						avgArea += a;
					}
				}
				if (counts > 0)
					avgArea /= counts;
				else
					avgArea = 30;
				// With no outline at the last frame, a circle of the average area is placed at
				// clicked. Otherwise the last outline is copied point by point, so later edits do
				// not change the old frame.
				if (points.get(last_frame) == null) {
					CircleCandidate cc = new CircleCandidate((int) Math.round(clicked.x), (int) Math.round(clicked.y),
							(int) Math.round(Math.sqrt(avgArea / Math.PI)), 0);
					cc.r += 0.5;
					for (double theta = 0; theta < 2 * Math.PI; theta += 2 * Math.PI / pcount) {
						list.add(new DoublePoint(cc.x + cc.r * Math.cos(theta), cc.y + cc.r * Math.sin(theta)));
					}
					points.put(t, list);
				} else // use the last points to start
				{
					ArrayList<DoublePoint> newlist = new ArrayList<DoublePoint>();
					for (DoublePoint dp : points.get(last_frame)) {
						newlist.add(dp.clone());
					}
					points.put(t, newlist);

				}
			} else {
				// birth
				Cell mother = track.getCellById(motherId);
				int daughterR = 3;
				
				try {
					// The mother's area is turned into an equivalent radius, cubed as a volume and
					// halved for the daughter. A mother area of 314 gives r = 10, so 1000 / 2 =
					// 500 and cbrt is about 7.94, rounded to 8. If this throws, the daughter keeps
					// radius 3.
					double daughterVolume = Math.pow(Math.sqrt(mother.getArea(mother.lastPointFrame(t - 1)) / Math.PI),
							3) / 2;
					daughterR = (int) Math.round(Math.cbrt(daughterVolume));
				} catch (Exception e) {
				}
				CircleCandidate cc = new CircleCandidate((int) Math.round(clicked.x), (int) Math.round(clicked.y),
						daughterR, 0);
				cc.r += 0.5;
				for (double theta = 0; theta < 2 * Math.PI; theta += 2 * Math.PI / pcount) {
					list.add(new DoublePoint(cc.x + cc.r * Math.cos(theta), cc.y + cc.r * Math.sin(theta)));
				}
				points.put(t, list);
				avgArea = Math.PI * daughterR * daughterR;
			}
			int avgR = (int) Math.round((Math.sqrt(avgArea / (3.14159))));
			if (avgR == 0)
				avgR = 1;
			vs.clear();
			// vs was just cleared, so this branch runs only when pcount is 0; normally the else
			// branch rebuilds vs with pcount zero velocities, one per outline point, which iterate
			// reads by point index.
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

	double pEdgeThreshold, pEdge;
	double pKappa, pGamma, pFactor, pExpectedRadius, pTooLittle, pTooLarge, pSpaceFill, pShape, pWaypoint,
			pNeighborLin, pNeighborSq;
	double pCoolDown;
	double pCellSize;

	/**
	 * Moves each outline point one step under the summed forces. Returns -1 when a force is NaN, 1
	 * while any point still moves by more than 0.25 per step, and 0 once all have settled. Needs
	 * an outline at t, a waypoint covering t, and vs with pcount entries.
	 */
	public int iterate(int[][] field, Collection<Cell> neighbors, int t, DoublePoint goal, double strength) {
		iterations++;
		// t is the current timepoint.
		DoublePoint center = getCenter(t);

		// Each timepoint is numbered with alpha = angle around the polygon and
		// p is the point you are considering moving.
		boolean changing = false;
		double expectedRadius = Math.sqrt(avgArea / Math.PI);
		double currentArea = getArea(t);
		// First pass is to look at forces and calculate them.
		int gradientRadius = (int) (pCellSize * 1.5); // this is how far away we
														// look for
														// the gradient. Could
														// be different than the
														// cell size
		double squaredSearch = gradientRadius * gradientRadius;
		for (int p = 0; p < pcount; p++) {
			DoublePoint dp = points.get(t).get(p);
			DoublePoint force = DoublePoint.getORIGIN();
			DoublePoint edgeVector = DoublePoint.getORIGIN();

			// look out around you - gradient & edge force. This is a square. Look at
			// points within the circle (cell).
			int scount = 0;
			int ecount = 0;
			int badCount = 0;
			double squaredCellRadius = pCellSize * pCellSize;
			for (int i = -gradientRadius; i <= gradientRadius; i++) {
				for (int j = -gradientRadius; j <= gradientRadius; j++) {
					DoublePoint delta = new DoublePoint(i, j);
					if (delta.squaredDistance(0, 0) <= squaredSearch) {
						// Samples outside the frame throw here and are charged pEdgeThreshold in
						// the catch, so the frame border acts like an edge. badCount then disables
						// the inward push below.
						try {
							force.add(delta
									.normalized()
									.scale(field[(int) Math.round(dp.x + delta.x )][(int) Math.round(dp.y + delta.y  )]
											/ (1 + (delta.squaredDistance(0, 0)))));
							scount++;
							if (delta.squaredDistance(0, 0) <= squaredCellRadius && field[(int) Math.round(dp.x+ delta.x) ][(int) Math.round(dp.y + delta.y) ] > pEdgeThreshold) {
								edgeVector.add(delta.normalized());
								ecount++;
							}
						} catch (Exception e) {
							// hit an edge of the frame
							force.add(delta.normalized().scale(pEdgeThreshold / (1 + delta.squaredDistance(0, 0))));
							scount++;
							badCount++;
						}
					}
				}
			}

			// The gradient pull is divided by 1 + pEdge * scount, so a wider search disc does not
			// simply mean a stronger force.
			force.multiply(1 / (1 + pEdge * scount));
			DoublePoint dcenter = center.minus(dp);
			double dot = edgeVector.scale(1/(double)ecount).dotProduct(dcenter.normalized());

			// distance from center - the farther out you are, the more you want
			// to get in
			double distanceToCenter = center.squaredDistance(field.length/2,field[0].length/2);
			// kappa grows with the squared distance of the cell centre from the frame centre. The
			// denominator is (w^2 + h^2) / 4, so kappa equals pKappa at a corner. For a 100x100
			// frame and a centre at (0,0): 5000 / 5000 = 1.
			double kappa = pKappa * distanceToCenter / (field.length * field.length*0.25 + field[0].length * field[0].length*0.25);

			// velocity in the waypoint at this point, should affect all cells
			double velocity = getWaypointAt(t).getVelocity();
			// Velocities of 4 or more give the full pGamma.
			double gamma = pGamma * Math.min(1, (velocity/4));

			// Desired size is relative to the its current momentum and how
			// "good" its surroundings look.
			double factor = pFactor + kappa + gamma + (pExpectedRadius * expectedRadius * expectedRadius);
			if (factor > 1)
				factor = 1;
			// too small --> add a bonus to the amoeba - -but not so much that
			// it goes to zero
			if ((currentArea < this.avgArea * pTooLittle && (Tdie == -1 || t < Tdie)) || currentArea < pCellSize * 2) {
				// dcenter points from the outline point to the centre, so a negative scale pushes
				// the point outward. An undersized cell grows unless it is already past its Tdie,
				// but below pCellSize * 2 it always grows.
				force.add(dcenter.normalized().scale(-factor));
			} // too big? then take out the amoeba.
			else if (currentArea > this.avgArea * pTooLarge) {
				force.add(dcenter.normalized().scale(factor));
			}

			// try to get the points to spread themselves out (regardless of the
			// size
			force.add(dcenter.normalized().scale(-factor * pSpaceFill));

			// if you're entering, e.g., encircled by a lot of edges, definitely
			// want to get in.
			if ((ecount < pcount || dot > 0.6) && badCount == 0) {
				force.add(dcenter.normalized().scale(factor * (0.5)));
			}

			// Now we start thinking about shape.

			// First consider symmetry.
			// 3-point line thing.
			int left = p - 1;
			if (left < 0)
				left = points.get(t).size() - 1;
			int right = (p + 1) % points.get(t).size();
			// This is force on the point form symmetry. // you wish your pairs
			// to be some distance apart
			DoublePoint dp2 = (DoublePoint) points.get(t).get(left);
			double d = dp.distanceTo(dp2);
			// Target gap between neighbouring points is R * (1 - cos(2 * PI / (pcount - 2))). For
			// pcount = 10 and R = 10: theta = PI / 4, so the gap is about 2.93. pcount must be
			// above 2.
			double theta = 2 * Math.PI / (pcount - 2);
			double l = expectedRadius * (-Math.cos(theta) + 1);
			l *= 1.0;
			double ddl = Math.pow((d - l), 2);
			double kpoint = pShape;

			// The spring force grows with (d - l)^2 and points toward the neighbour when the gap
			// is too long, away from it when too short.
			if (d - l > 0) {
				force.add(dp2.minus(dp).normalized().scale(kpoint * ddl));
			} else {
				force.add(dp2.minus(dp).normalized().scale(-kpoint * ddl));
			}
			dp2 = (DoublePoint) points.get(t).get(right);
			d = dp.distanceTo(dp2);
			double ddr = Math.pow((d - l), 2);
			if (d - l > 0) {
				force.add(dp2.minus(dp).normalized().scale(kpoint * ddr));
			} else {
				force.add(dp2.minus(dp).normalized().scale(-kpoint * ddr));
			}

			// support the waypoints. Potentially important for this to be
			// relative to the number of points?
			if (goal != null) {
				// The same pull applies to every point. Its vector length is (goal - center) times
				// the squared distance, so it grows with the cube of the distance to the goal.
				force.add(goal.minus(center).scale(pWaypoint * strength * goal.squaredDistance(center)));
			}

			if (neighbors != null) {
				// neighbor force - so that the balloons don't stray too much
				for (Cell a : neighbors) {
					double totalRadii = pNeighborLin * (Math.sqrt(a.getArea(t) / Math.PI) + expectedRadius);
					// Each neighbour other than this cell (matched by id) repels the centre with
					// one term falling as 1 / (1 + d^2) and one as 1 / (1 + d).
					if (a.id != id) {
						DoublePoint acenter = a.getCenter(t);
						force.add(center.minus(acenter).normalized().scale(totalRadii / (1 + (acenter.squaredDistance(center)))));
						force.add(center.minus(acenter).normalized().scale(pNeighborSq / (1 + acenter.distanceTo(center))));

					}
				}
			}

			if (Double.isNaN(force.x) || Double.isNaN(force.y)) {
				return -1;
			}
			vs.get(p).add(force);
			// Cooling: the velocity is damped by pCoolDown / (pCoolDown - 1 + iterations), which
			// is 1 on the first call and then falls. With pCoolDown = 10, call 11 gives 10 / 20 =
			// 0.5.
			vs.get(p).multiply((pCoolDown) / (pCoolDown - 1 + iterations)); // cooling
			// Caps a point's step at 0.75 pixels per iteration.
			if (vs.get(p).magnitude() > 0.75) // speed limit
			{
				vs.get(p).multiply(0.75 / vs.get(p).magnitude()); // really
																	// fast
																	// changes
																	// are
																	// bad
			}

			dp.add(vs.get(p));

			// keep track of whether you're moving or not
			if (vs.get(p).magnitude() > 0.25) {
				changing = true;
			}
			if (debug)
				System.err.println(p + "=" + dp.toString() + ":" + vs.get(p).toString() + ":" + force.toString()
						+ " currentR " + dp.distanceTo(center));

		}
		if (changing)
			return 1;
		return 0;
	}

	public void volumize(int[][] gradient, int count) {
		if (points.get(count) != null) {
			DoublePoint center = getCenter(count);
			int originalSum = 0;
			int x = 0;
			int count2 = 0;
			for (DoublePoint dp : (ArrayList<DoublePoint>) points.get(count)) {
				try {
					double edgeness = gradient[(int) Math.round(dp.x)][(int) Math.round(dp.y)];
					originalSum += edgeness;
					count2++;
				} catch (Exception e) {
				} // could be out of edge of the frame.
			}
			if (count2 == 0)
				count2 = 1;
			originalSum /= count2;
			double best = 0;
			double bestm = 1;
			int bestx = 0;
			int besty = 0;
			// Tries about six scale factors from 0.9 up to 1.1 around the centre, each combined
			// with shifts of -2..2 pixels on both axes.
			for (double m = 0.9; m <= 1.1; m += 0.04) {
				for (x = -2; x <= 2; x++) {
					for (int y = -2; y <= 2; y++) {
						double sum = 0;
						count2 = 0;
						for (DoublePoint dp : (ArrayList<DoublePoint>) points.get(count)) {
							DoublePoint multiplied = center.plus((dp.minus(center)).scale(m));
							try {
								double edgeness = gradient[(int) Math.round(multiplied.x) + x][(int) Math
										.round(multiplied.y) + y];
								sum += edgeness;
								count2++;
							} catch (Exception e) {
							} // could be out of edge of the frame.
						}
						// When every sample falls outside the frame this is 0 / 0.0 = NaN, the
						// comparison below fails, and that placement is ignored.
						sum /= (double) count2;
						if (sum > best) {
							best = sum;
							bestm = m;
							bestx = x;
							besty = y;
						}
					}
				}
			}
			// A shifted or scaled outline is kept only if its mean gradient exceeds 1.9 times the
			// original mean. originalSum is an int, so that mean is truncated.
			if (best > originalSum * 1.9) // keep the changes
			{
				for (DoublePoint dp : (ArrayList<DoublePoint>) points.get(count)) {
					DoublePoint dp2 = center.plus((dp.minus(center)).scale(bestm));
					dp.x = dp2.x + bestx;
					dp.y = dp2.y + besty;
				}
			}
		}
	}

	public void jumpToBestSpotNearby(int gradient[][], boolean[][][] hotspots, int x, int y, int radius, int time, int minR, int maxR) {
		x = Math.abs(x);
		y = Math.abs(y);
		// start at min / max radius
		ArrayList<CircleCandidate> goodCandidates = new ArrayList<CircleCandidate>();
		ArrayList<CircleCandidate> badCandidates = new ArrayList<CircleCandidate>();
		ArrayList<CircleCandidate> reallybadCandidates = new ArrayList<CircleCandidate>();
		// r runs from max(2, minR) to maxR, capped by the number of hotspot layers;
		// track.circlePoints.get(r - 1) holds the ring offsets for radius r.
		for (int r = Math.max(2, minR); r <= Math.min(hotspots.length - 1, maxR); r++) {
			LinkedList<ShortPoint> circlePoints = track.circlePoints.get(r - 1);
			for (int i = Math.max(0, x - radius); i < Math.min(hotspots[r].length - 1, x + radius); i++) {
				for (int j = Math.max(0, y - radius); j < Math.min(hotspots[r][i].length - 1, y + radius); j++) {
					try {
						if (hotspots[r - 1][i][j] == true) {
							ArrayList<Integer> gradients = new ArrayList<Integer>();
							for (ShortPoint sp : circlePoints) {
								try {
									int edgeness = gradient[sp.x + i][sp.y + j];
									// insert it
									int ind = 0;
									// Insertion keeps gradients sorted ascending, so grad1 is the
									// 25th percentile and grad3 the maximum of the ring. An empty
									// ring makes the get below throw, and the outer catch drops
									// that candidate.
									for (ind = 0; ind < gradients.size() && !(gradients.get(ind) > edgeness); ind++)
										;
									gradients.add(ind, edgeness);
								} catch (Exception e) {
								}
							}
							// rank them by their strength.
							DoublePoint vector = new DoublePoint(x, y);
							double grad1 = gradients.get(gradients.size() / 4);
							double grad3 = gradients.get(gradients.size() - 1);
							if (debug)
								System.err.println("Candidate with r = " + r + " grad1 = " + grad1 + " grad3=" + grad3);
							if (grad1 > 17000 && grad3 > 60000) {
								// Favours large rings with strong edges near the click. With r =
								// 5, grad1 = 20000 and a squared distance of 9: 25 * 20000 / 10 =
								// 50000.
								double score = (r * r * grad1) / (1 + vector.squaredDistance(i, j));
								int ind = 0;
								for (ind = 0; ind < goodCandidates.size() && !(goodCandidates.get(ind).score > score); ind++)
									;
								goodCandidates.add(ind, new CircleCandidate(i, j, r, score));
							} else if (grad1 > 8000 && grad3 > 35000) {
								double score = (r * r * grad1) / (1 + vector.squaredDistance(i, j));
								int ind = 0;
								for (ind = 0; ind < badCandidates.size() && !(badCandidates.get(ind).score > score); ind++)
									;
								badCandidates.add(ind, new CircleCandidate(i, j, r, score));
							} else if (grad1 > 4000 && grad3 > 15000) {
								double score = (r * r * grad1) / (1 + vector.squaredDistance(i, j));
								int ind = 0;
								for (ind = 0; ind < reallybadCandidates.size()
										&& !(reallybadCandidates.get(ind).score > score); ind++)
									;
								reallybadCandidates.add(ind, new CircleCandidate(i, j, r, score));
							}

						}
					} catch (Exception ex) {
					}
				}
			}
		}
		// Falls back tier by tier, and finally to a circle of radius minR at (x, y) with score 0,
		// so there is always a candidate.
		if (goodCandidates.size() == 0)
			goodCandidates.addAll(badCandidates);
		if (goodCandidates.size() == 0)
			goodCandidates.addAll(reallybadCandidates);
		// take the best candiate
		if (goodCandidates.size() == 0) {
			goodCandidates.add(new CircleCandidate(x, y, minR, 0));
		}
		// Sorts ascending by score, so the best candidate is the last element.
		Collections.sort(goodCandidates, new Comparator<CircleCandidate>() {
			public int compare(CircleCandidate o1, CircleCandidate o2) {
				if (o1.score > o2.score)
					return 1;
				if (o1.score < o2.score)
					return -1;
				return 0;
			};
		});
		ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
		CircleCandidate cc = goodCandidates.get(goodCandidates.size() - 1);
		cc.r += 0.5;
		for (double theta = 0; theta < 2 * Math.PI; theta += 2 * Math.PI / pcount) {
			list.add(new DoublePoint(cc.x + cc.r * Math.cos(theta), cc.y + cc.r * Math.sin(theta)));
		}
		points.put(time, list);
	}

	public synchronized DoublePoint getCOM(int timepoint) {
		ArrayList<DoublePoint> pixs = points.get(timepoint);
		if (pixs == null)
			return null;
		return getCOMPixels(pixs);
	}

	/**
	 * Circle test: true when (x, y) lies within the farthest outline point's distance from the
	 * centre. Any exception, such as no outline at timepoint, gives false.
	 */
	public synchronized boolean insideSimple(double x, double y, int timepoint) {
		try {
			double max_radius = 0;
			DoublePoint center = getCenter(timepoint);
			for (DoublePoint dp : points.get(timepoint)) {
				double r = dp.squaredDistance(center);
				if (r > max_radius) {
					max_radius = r;
				}
			}
			if (center.squaredDistance(x, y) <= max_radius)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Ray casting on the horizontal line through y: edges crossed to the left and to the right are
	 * counted, and the point is inside only when both counts are odd. Being on an edge counts as
	 * inside.
	 */
	public boolean inside(double x, double y, int timepoint) {
		// trace a ray from the outside.
		// How many times does it cross a boundary?
		if (points.get(timepoint) != null) {
			int left = 0;
			int right = 0;
			for (int i = 0; i < points.get(timepoint).size() - 1; i++) {
				int result = intersect(points.get(timepoint).get(i).x, points.get(timepoint).get(i).y, points
						.get(timepoint).get(i + 1).x, points.get(timepoint).get(i + 1).y, x, y);
				if (result == -1)
					left++;
				else if (result == 1) {
					right++;
				} else if (result == 0)
					return true;
			}
			int result = intersect(points.get(timepoint).get(points.get(timepoint).size() - 1).x, points.get(timepoint)
					.get(points.get(timepoint).size() - 1).y, points.get(timepoint).get(0).x,
					points.get(timepoint).get(0).y, x, y);
			if (result == -1)
				left++;
			else if (result == 1)
				right++;
			else if (result == 0)
				return true;
			if (left % 2 == 1 && right % 2 == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns -1 when the edge crosses line y left of x, 1 when it crosses to the right, 0 when it
	 * passes through (x, y), and -3 when it does not cross. Horizontal edges never count as a
	 * crossing.
	 */
	private int intersect(double x1, double y1, double x2, double y2, double x, double y) {
		if (x2 == x1 || y2 == y1) {
			if (x2 == x1) // vertical line
			{
				if (y <= Math.max(y1, y2) && y >= Math.min(y1, y2)) {
					if (x1 < x) {
						return -1;
					} else if (x1 > x) {
						return 1;
					} else if (x1 == x)
						return 0;
				} else {
					return -3; // out of bounds
				}
			} else // y2==y1
			{
				if (y == y1 && x <= Math.max(x1, x2) && x >= Math.min(x1, x2)) {
					return 0;
				} else {
					return -3; // out of bounds
				}
			}
		} else {
			double m = (y2 - y1) / (x2 - x1);
			// line = y-y1 = m(x-x1)
			double b = y1 - m * x1;
			// y = mx+b
			// x = (y-b)/m;
			double yint = y;
			double xint = (yint - b) / m;
			if (xint >= Math.min(x2, x1) && xint <= Math.max(x2, x1)) {
				if (xint < x) {
					return -1;
				} else if (xint > x) {
					return 1;
				}
			} else {
				return -3; // out of bounds
			}
		}
		return 0;
	}

	private synchronized DoublePoint getCOMPixels(ArrayList<DoublePoint> pts) {
		double x = 0;
		double y = 0;
		synchronized (pts) {
			for (DoublePoint dp : pts) {
				x += (dp.x);
				y += (dp.y);
			}
		}
		// An empty list gives 0 / 0.0, so both coordinates are NaN.
		return new DoublePoint((double) x / (double) pts.size(), (double) y / (double) pts.size());
	}

	public synchronized CellStatistics getStats(int timepoint) {
		if (stats.get(timepoint) != null)
			return stats.get(timepoint);
		return null;
	}

	public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int currentTime, int id, int x, int y) {
		super();
		this.track = track;
		Tenter = currentTime;
		this.id = id;
		pcount = (Integer) track.numberOfPoints.getValue();
		int cellRadius = (Integer) track.cellRadius.getValue();
		jumpToBestSpotNearby(gradient, hotspots, x, y, cellRadius * 2, currentTime, cellRadius / 2, cellRadius * 2);
		updateMinMaxTimes(currentTime);
	}

	public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int currentTime, int id, int x, int y, int r) {
		super();
		this.track = track;
		Tenter = currentTime;
		this.id = id;
		pcount = (Integer) track.numberOfPoints.getValue();
		int cellRadius = (Integer) track.cellRadius.getValue();
		jumpToBestSpotNearby(gradient, hotspots, x, y, cellRadius * 2, currentTime, r, r);
		updateMinMaxTimes(currentTime);
	}

	public Cell(int currentTime, int id, int x, int y, Cell mother) {
		super();
		this.track = mother.track;
		Tbirth = currentTime;
		mother.Tdiv = currentTime;
		this.id = id;
		this.motherId = mother.id;
		// generation
		if (mother.gen > -1)
			gen = mother.gen + 1;
		else
			gen = -1;
		waypoints.add(new Waypoint(currentTime, currentTime, x, y, x, y));
		wmin = wmax = currentTime;
		updateMinMaxTimes(currentTime);
	}

	// reads a cell in the format written by saveSelf
	public Cell(Tracker track, Scanner s) {
		this.track = track;
		try {
			String[] header = s.nextLine().split(",");
			id = Integer.parseInt(header[0]);
			Tdiv = Integer.parseInt(header[1]);
			Tdie = Integer.parseInt(header[2]);
			Tgone = Integer.parseInt(header[3]);
			Tbirth = Integer.parseInt(header[4]);
			Tenter = Integer.parseInt(header[5]);
			gen = Integer.parseInt(header[6]);
			motherId = Integer.parseInt(header[7]);
			String line;
			// statistics, one line per timepoint
			for (line = s.nextLine(); line.compareTo("PIXELS") != 0; line = s.nextLine()) {
				if (line.length() > 0) {
					String[] split = line.split(",");
					int index = Integer.parseInt(split[0]);
					stats.put(index, new CellStatistics(Float.parseFloat(split[1]), Short.parseShort(split[2]),
							Float.parseFloat(split[4]), Float.parseFloat(split[3]), Short.parseShort(split[5]),
							Short.parseShort(split[6]), Short.parseShort(split[7]), Float.parseFloat(split[8])));
					if (index > Tmax)
						Tmax = index;
					if (index < Tmin)
						Tmin = index;
				}
			}
			// outline points, one line per timepoint
			for (line = s.nextLine(); line.compareTo("WAYPOINTS") != 0 && line.compareTo("END CELL") != 0; line = s
					.nextLine()) {
				String[] split = line.split(",");
				ArrayList<DoublePoint> list = new ArrayList<DoublePoint>();
				for (int i = 1; i < split.length - 1; i += 2) {
					list.add(new DoublePoint(Double.parseDouble(split[i]), Double.parseDouble(split[i + 1])));
				}
				int t = Integer.parseInt(split[0]);
				updateMinMaxTimes(t);
				points.put(t, list);
				// pcount follows the last outline read, so all outlines are expected to have the
				// same number of points.
				pcount = list.size();
			}
			if (line.compareTo("WAYPOINTS") == 0) {
				for (line = s.nextLine(); line.compareTo("END CELL") != 0; line = s.nextLine()) {
					String[] split = line.split(",");
					Waypoint w = new Waypoint(Integer.parseInt(split[0]), Integer.parseInt(split[1]),
							Integer.parseInt(split[2]), Integer.parseInt(split[3]), Integer.parseInt(split[4]),
							Integer.parseInt(split[5]));
					if (w.start < wmin)
						wmin = w.start;
					if (w.end > wmax)
						wmax = w.end;
					waypoints.add(w);
				}
			}
		} catch (Exception e) {
			System.err.println("Error when reading a cell from file: " + e.getMessage());
		}
	}

	public void removeWaypoint(int t) {
		for (int insert = 0; insert < waypoints.size(); insert++) {
			if (waypoints.get(insert).contains(t)) // it O.K. to delete it.
			{
				// Removing an interior waypoint joins its neighbours at the midpoint of before's
				// end and after's start. With before.end = 10 and after.start = 20, both become
				// 15.
				if (insert > 0 && insert < waypoints.size() - 1) {
					Waypoint before = waypoints.get(insert - 1);
					Waypoint after = waypoints.get(insert + 1);
					int x = (before.x2 + after.x1) / 2;
					int y = (before.y2 + after.y1) / 2;
					int newt = (before.end + after.start) / 2;
					after.x1 = x;
					before.x2 = x;
					after.y1 = y;
					before.y2 = y;
					after.start = newt;
					before.end = newt;
					waypoints.remove(insert);
					break;
				} else {
					waypoints.remove(insert);
					wmin = 9999999;
					wmax = 0;
					for (Waypoint w : waypoints) {
						if (w.start < wmin)
							wmin = w.start;
						if (w.end > wmax)
							wmax = w.end;
					}
					break;
				}
			}
		}
	}

	public void addWaypoint(int t, int x, int y) {
		if (t < wmin)
			wmin = t;
		if (t > wmax)
			wmax = t;
		if (waypoints.size() > 0) {
			int mint = waypoints.get(0).start;
			int maxt = waypoints.get(waypoints.size() - 1).end;
			if (mint > t) // to the left
			{
				// extend a waypoint back;
				Waypoint first = (Waypoint) waypoints.get(0);
				waypoints.add(0, new Waypoint(t, first.start, x, y, first.x1, first.y1));
			} else if (maxt >= t) // somewhere in the middle
			{
				for (int insert = 0; insert < waypoints.size(); insert++) {
					if (waypoints.get(insert).contains(t)) // it O.K. to insert
															// it.
					{
						// add a waypoint
						Waypoint replaced = waypoints.get(insert);
						// The waypoint containing t is split at t. A zero-length half is dropped,
						// and inserting newpoint2 before newpoint1 at the same index leaves
						// newpoint1 first.
						Waypoint newpoint1 = new Waypoint(replaced.start, t, replaced.x1, replaced.y1, x, y);
						waypoints.remove(insert);
						Waypoint newpoint2 = new Waypoint(t, replaced.end, x, y, replaced.x2, replaced.y2);
						if (newpoint2.end != newpoint2.start)
							waypoints.add(insert, newpoint2);
						if (newpoint1.end != newpoint1.start)
							waypoints.add(insert, newpoint1);
					}
				}
			} else // to the right
			{
				Waypoint last = (Waypoint) waypoints.get(waypoints.size() - 1);
				waypoints.add(new Waypoint(last.end, t, last.x2, last.y2, x, y));
			}
		} else // empty, add a stopped waypoint
		{
			// The first waypoint is a stopped one from lastFrame(t) up to t.
			int last = lastFrame(t);
			waypoints.add(new Waypoint(last, t, x, y, x, y));
		}

	}

	public DoublePoint getWaypointPosition(int t) {
		for (Waypoint w : waypoints)
			if (w.contains(t)) {
				return w.getPoint(t);
			}
		return null;
	}

	public Waypoint getWaypointAt(int t) {
		for (Waypoint w : waypoints)
			if (w.contains(t)) {
				return w;
			}
		return null;
	}

	public synchronized boolean exists(int t) {
		if (points.get(t) != null)
			return true;
		return false;
	}

	public synchronized int lifeSpan(int maxt) // need to know the max of how
												// long it's supposed to be
												// alive for.
	{
		int temp = Math.max(Tdiv, Math.max(Tgone, Tdie));
		if (temp == -1) // still in the chamber
			temp = maxt;
		return temp - Math.max(Tenter, Tbirth);
	}

	public int lifeSpan() {
		return points.size();
	}

	/**
	 * Searches backward from the exit frame, or maxt, down to the entry frame for the latest frame
	 * with a waypoint position. Returns the entry frame, or 0, when none is found.
	 */
	public synchronized int lastFrame(int maxt) {
		int leaveTime = Math.max(Tdiv, Math.max(Tdie, Tgone));
		if (leaveTime == -1 || leaveTime > maxt)
			leaveTime = maxt;
		int enterTime = Math.max(Tenter, Tbirth);
		if (enterTime == -1)
			enterTime = 0;
		for (int t = leaveTime; t >= enterTime; t--) {
			if (getWaypointPosition(t) != null)
				return t;
		}
		return enterTime;
	}

	/**
	 * Searches backward from Tmax to Tmin for the latest frame with an outline. maxt is used only
	 * when Tmax is -1. Returns 0 when none is found.
	 */
	public synchronized int lastPointFrame(int maxt) {
		int leaveTime = Tmax;
		if (leaveTime == -1)
			leaveTime = maxt;
		int enterTime = Tmin;
		if (enterTime == -1)
			enterTime = 0;
		for (int t = leaveTime; t >= enterTime; t--) {
			if (points.get(t) != null)
				return t;
		}
		return 0;
	}

	/**
	 * Shoelace formula over the closed polygon. The square (0,0),(2,0),(2,2),(0,2) sums to 8,
	 * giving 4. NaN when timepoint has no outline.
	 */
	public synchronized double getArea(int timepoint) {
		ArrayList<DoublePoint> pts = points.get(timepoint);
		if (pts != null) {
			double sum = 0;
			for (int i = 0; i < pts.size() - 1; i++) {
				sum += (pts.get(i).x * pts.get(i + 1).y - (pts.get(i).y * pts.get(i + 1).x));
			}
			sum += (pts.get(pts.size() - 1).x * pts.get(0).y - (pts.get(pts.size() - 1).y * pts.get(0).x));
			return Math.abs(0.5 * sum);
		} else
			return Double.NaN;
	}

	/**
	 * Mean of the vertices, not the area centroid. null when timepoint has no outline.
	 */
	public synchronized DoublePoint getCenter(int timepoint) {
		double x = 0;
		double y = 0;
		if (points.get(timepoint) == null)
			return null;
		for (DoublePoint dp : points.get(timepoint)) {
			x += (dp.x);
			y += (dp.y);
		}
		if (points.get(timepoint).size() > 0)
			return new DoublePoint((double) x, (double) y).scale(1 / (double) points.get(timepoint).size());
		else
			return DoublePoint.getORIGIN();
	}

	/**
	 * Greedy rebuild: pairs are taken shortest first while both ends have fewer than two links.
	 * directions maps each point to its two neighbours, with -1 for a missing one. Points left
	 * with fewer than two links are then spliced into the nearest edge, nearest to the centre
	 * first, and the ring is walked from point 0 without stepping back.
	 */
	public void circularize(int timepoint) {
		// reorders the outline points into a closed ring, joining nearest
		// neighbours first.
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> pts = points.get(timepoint);
		// make a list of all the connections.
		ArrayList<ShortPoint> sortedConnections = new ArrayList<ShortPoint>();
		ArrayList<Double> distances = new ArrayList<Double>();
		for (int i = 0; i < pts.size(); i++) {
			for (int j = i + 1; j < pts.size(); j++) {
				double d = pts.get(i).squaredDistance(pts.get(j));
				int ind = 0;
				for (ind = 0; ind < sortedConnections.size() && distances.get(ind) < d; ind++)
					;
				sortedConnections.add(ind, new ShortPoint(i, j));
				distances.add(ind, d);
			}
		}
		// Now that we have a sorted list of the distances, add them.
		int[] ecounts = new int[pts.size()];
		HashMap<Integer, ShortPoint> directions = new HashMap<Integer, ShortPoint>();
		ArrayList<ShortPoint> edges = new ArrayList<ShortPoint>();
		while (sortedConnections.size() > 0) {
			ShortPoint next = sortedConnections.remove(0);
			if (ecounts[next.x] < 2 && ecounts[next.y] < 2) {
				ecounts[next.x]++;
				ecounts[next.y]++;
				if (directions.get((int) next.x) != null) {
					directions.put((int) next.x, new ShortPoint(directions.get((int) next.x).x, next.y));
				} else {
					directions.put((int) next.x, new ShortPoint(next.y, -1));
				}
				if (directions.get((int) next.y) != null) {
					directions.put((int) next.y, new ShortPoint(directions.get((int) next.y).x, next.x));
				} else {
					directions.put((int) next.y, new ShortPoint(next.x, -1));
				}
				edges.add(next);
			}
		}
		// sorted connections is gone. keep track of which points have what
		// direction - a hashmap type will be good.
		// then add points in based on their score.
		ArrayList<Integer> left = new ArrayList<Integer>();
		for (int i = 0; i < ecounts.length; i++) {
			if (ecounts[i] < 2)
				left.add(i);
		}
		DoublePoint center = getCenter(timepoint);
		while (left.size() > 0) {
			// find the closest to the center, then distribute it.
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
			// it should belong with this point.
			// find the edge it's closest to.
			ShortPoint bestEdge = edges.get(0);
			best = 999999999;
			for (int i = 0; i < edges.size(); i++) {
				double d = 0.5 * (pts.get(edges.get(i).x).distanceTo(pts.get(best_id)) + pts.get(edges.get(i).y)
						.distanceTo(pts.get(best_id)));
				if (d < best) {
					best = d;
					bestEdge = edges.get(i);
				}
			}
			// BestEdge is the edge closest to this point.
			int a = directions.get((int) bestEdge.x).x;
			int b = directions.get((int) bestEdge.x).y;
			int c = directions.get((int) bestEdge.y).x;
			int d = directions.get((int) bestEdge.y).y;
			if (a == bestEdge.y) {
				directions.put((int) bestEdge.x, new ShortPoint(best_id, b));
			} else {
				directions.put((int) bestEdge.x, new ShortPoint(a, best_id));
			}
			if (c == bestEdge.x) {
				directions.put((int) bestEdge.y, new ShortPoint(best_id, d));
			} else {
				directions.put((int) bestEdge.y, new ShortPoint(c, best_id));
			}
			directions.put(best_id, new ShortPoint(bestEdge.x, bestEdge.y));

			// now remove it and put in the new guys.
			left.remove(left.indexOf(best_id));
			edges.remove(bestEdge);
			edges.add(new ShortPoint(bestEdge.x, best_id));
			edges.add(new ShortPoint(best_id, bestEdge.y));
		}
		// Now assemble the new point list
		int current = 0;
		int previous = -1;
		while (newpoints.size() < pts.size()) {
			// go through, and then we're finished.
			if (current == -1) {
				// uhoh
				System.err.println("!");

			}
			newpoints.add(pts.get(current).clone());// points go onto the end
													// of the list.
			ShortPoint sp = directions.get(current);
			if (sp.x != previous) {
				previous = current;
				current = sp.x;
			} else {
				previous = current;
				current = sp.y;
			}
		}
		points.put(timepoint, newpoints);
	}

	@SuppressWarnings("unused")
	private void updateMinMaxTimes(int t) {
		if (Tmax < t)
			Tmax = t;
		if (Tmin > t)
			Tmin = t;
	}

	/**
	 * Different parameter list, so this overloads Object.finalize() rather than overriding it. The
	 * volume is that of a sphere whose radius matches the outline's area: area 314.16 gives r = 10
	 * pixels, and with a multiplier of 0.5 that is 5 micrometres, about 523.6 cubic micrometres.
	 */
	public void finalize(BufferedImage img, int timepoint, float fate_score) {
		if (points.get(timepoint) != null) {
			DoublePoint com = getCOM(timepoint);
			try {
				double area = getArea(timepoint);
				float avg_area_save = (float) avgArea;
				float cubicmicrons = (float) ((4 * Math.PI / 3) * Math.pow(((double) Math.sqrt(area / Math.PI))
						* (double) ((Double) track.micrometerMultiplier.getValue()), 3));
				CellStatistics cs = new CellStatistics(cubicmicrons, (short) area, (float) getCompactness(timepoint),
						avg_area_save, (short) com.x, (short) com.y, (short) 0, fate_score);
				stats.put(timepoint, cs);
				updateMinMaxTimes(timepoint);
			} catch (NullPointerException e) {
				System.err.println("NULL");
			}
		}
	}

	/**
	 * The cached bound is trusted only while a statistics entry exists at it; otherwise both
	 * bounds are recomputed from the outline frames.
	 */
	public int Tmin() {
		if (stats.get(Tmin) == null) {
			accurateUpdateMinMaxTimes();
		}
		return Tmin;
	}

	public int Tmax() {
		if (stats.get(Tmax) == null) {
			accurateUpdateMinMaxTimes();
		}
		return Tmax;
	}

	/**
	 * With no outlines this leaves Tmin at 9999999 and Tmax at -9999999.
	 */
	private void accurateUpdateMinMaxTimes() {
		int min = 9999999;
		int max = -9999999;
		for (int i : points.keySet()) {
			if (i > max)
				max = i;
			if (i < min)
				min = i;
		}
		Tmax = max;
		Tmin = min;
	}

	/**
	 * Walks every edge, closing edge included, in 0.5 pixel steps. Each step stops within
	 * sqrt(0.15), about 0.39 pixels, of the next vertex, and a position equal to the one just
	 * emitted is skipped.
	 */
	public synchronized LinkedList<DoublePoint> getPoints(int timepoint) {
		LinkedList<DoublePoint> result = new LinkedList<DoublePoint>();
		double oldx = 0;
		double oldy = 0;

		for (int i = 0; i < points.get(timepoint).size() - 1; i++) {
			DoublePoint v = (points.get(timepoint).get(i + 1).minus(points.get(timepoint).get(i))).normalized()
					.scale((double) 0.5);
			DoublePoint current = points.get(timepoint).get(i);
			while (current.squaredDistance(points.get(timepoint).get(i + 1)) > 0.5 * 0.5 * 0.6) {
				// add each point to the outline
				double newx = current.x;
				double newy = current.y;
				if (newx != oldx || newy != oldy)
					result.add(new DoublePoint(newx, newy));
				oldx = newx;
				oldy = newy;
				current = current.plus(v);
			}
		}
		// do the last point.
		DoublePoint v = (points.get(timepoint).get(0).minus(points.get(timepoint).get(points.get(timepoint).size() - 1)))
				.normalized().scale((double) 0.5);
		DoublePoint current = points.get(timepoint).get(points.get(timepoint).size() - 1);
		while (current.squaredDistance(points.get(timepoint).get(0)) > 0.5 * 0.5 * 0.6) {
			// add each point to the outline
			double newx = current.x;
			double newy = current.y;
			if (newx != oldx || newy != oldy)
				result.add(new DoublePoint(newx, newy));
			oldx = newx;
			oldy = newy;
			current = current.plus(v);
		}

		return result;
	}

	public double squaredDistanceTo(Cell amoeba, int timepoint) {
		return getCenter(timepoint).squaredDistance(amoeba.getCenter(timepoint));
	}

	/**
	 * 4 * PI * A / P^2 is 1 for a circle. A square of side 2 gives 4 * PI * 4 / 64, about 0.785.
	 */
	public double getCompactness(int timepoint) {
		return 4 * Math.PI * (getArea(timepoint)) / Math.pow(getPerimeter(timepoint), 2);
	}

	private double getPerimeter(int timepoint) {
		double perimeter = 0;
		for (int i = 1; i < points.get(timepoint).size(); i++) {
			perimeter += points.get(timepoint).get(i).distanceTo(points.get(timepoint).get(i - 1));
		}
		return perimeter
				+ points.get(timepoint).get(0)
						.distanceTo(points.get(timepoint).get(points.get(timepoint).size() - 1));
	}

	public short getAverageNonEdgeBrightness(BufferedImage img, int timepoint) {
		double avg = 0;
		// get all the pixels under the lines.
		LinkedList<DoublePoint> pix = getPoints(timepoint);
		for (DoublePoint sp : pix) {
			short brightness = (short) Static.gray(img, (int) Math.round(sp.x), (int) Math.round(sp.y));
			avg += (double) brightness;
		}
		avg /= (double) pix.size();
		return (short) avg;
	}

	/**
	 * Fits a model that holds at m0 until time d and then grows by (1 + r) per frame, using
	 * simulated annealing. T drops from 1000 by 0.99 per step to 1, about 688 proposals, and a
	 * worse fit is accepted with probability exp(-increase / T).
	 */
	public void setModeledMasses() {
		double d = 500 + Math.max(Tbirth, Tenter);
		double r = 0.001;
		double m0 = 200;
		double currentError = 0;
		int count = 0;
		for (int t : stats.keySet()) {
			if (getStats(t) != null) {
				double mass = getStats(t).mass;
				count++;
				double model = m0;
				if (t > d) {
					model = m0 * Math.pow(1 + r, t - d);
				}
				currentError += Math.pow(model - mass, 2);
			}
		}
		currentError /= (double) count;

		// Simulated Annealing
		double Tmax = 1000;
		double Tmin = Tmax / 1000;
		Random gen = new Random();
		for (double T = Tmax; T > Tmin; T *= 0.99) {
			count = 0;
			// generate a proposal
			double dNew = Math.max(0, (1.0 + gen.nextGaussian() * 0.05) * d + (gen.nextGaussian() * 5.0));
			double rNew = r + gen.nextGaussian() * 0.001;
			if (gen.nextDouble() < 0.05)
				rNew = r + gen.nextGaussian() * 0.1;
			double m0New = Math.max(0, (1.0 + gen.nextGaussian() * 0.05) * m0 + (gen.nextGaussian() * 2.0));
			double error = 0;
			for (int t : stats.keySet()) {
				if (getStats(t) != null) {
					double mass = getStats(t).mass;
					count++;
					double model = m0New;
					if (t > dNew) {
						model = m0New * Math.pow(1 + rNew, t - dNew);
					}
					error += Math.pow(model - mass, 2);
				}
			}
			error /= (double) count;

			double chance = Math.exp((currentError - error) / T);
			if (gen.nextDouble() < chance) {
				// accept the new guy
				d = dNew;
				r = rNew;
				m0 = m0New;
				currentError = error;
			}
		}

		// now update the modeled mass and fate scores.
		for (int t : stats.keySet()) {
			if (stats.get(t) == null)
				continue;
			double model = m0;
			if (t > d) {
				model = m0 * Math.pow(1 + r, t - d);
			}
			stats.get(t).modeledMass = (float) model;
			stats.get(t).fate_score = (float) (Math.sqrt(Math.pow(model - stats.get(t).mass, 2))
					/ (0.5 * model + 0.5 * stats.get(t).mass));
		}
	}

	/**
	 * Grid search over the inflection c in steps of 5 frames. M0 is the mean mass up to c, and b
	 * is the least-squares slope through the origin of ln(mass / M0) against t - c. A doubling 10
	 * frames after c, as the only later point, gives b = ln 2 / 10, about 0.069. Stores
	 * inflection, exponent, startv and RMSD from the best fit.
	 */
	public void setModeledMasses2() {
		double best = 999999999;
		int bestc = Tmin;
		double bestM0 = 0, bestb = 0;
		int max = Math.max(Tgone, Math.max(Tdie, Tdiv));
		if (max == -1)
			max = Tmax;
		for (int c = Tmin; c < max; c += 5) // 5 timepoint jump
		{
			// M0 = average mass.
			double M0 = 0;
			int beforeCount = 0;
			for (int t = 0; t <= c; t++) // should we start at tmin and ignore the movement of the thing?
			{
				if (stats.get(t) != null) {
					M0 += stats.get(t).mass;
					beforeCount++;
				}
			}
			M0 /= (double) beforeCount;

			// b = ln(mass)-ln(M0)/(t-c).
			double b = 0;
			double lm0 = Math.log(M0);
			double numerator = 0, denominator = 0;
			for (int t = c + 1; t < max; t++) // ends
			{
				int x = (t - c);
				if (stats.get(t) != null) {
					numerator += ((Math.log(stats.get(t).mass) - lm0) * x);
					denominator += (x * x);
				}
			}
			b = (numerator) / (denominator);

			// error = sum (model - mass)^2
			double sumofsquares = 0;
			int squarecount = 0;
			for (int t = Tmin; t < max; t++) // ends
			{
				if (stats.get(t) != null) {
					double mass = stats.get(t).mass;
					double model = M0; // before inflection
					if (t > c) // after inflection
					{
						model = M0 * Math.exp(b * (t - c));
					}
					sumofsquares += Math.pow((mass - model), 2);
					squarecount++;
				}
			}
			sumofsquares /= (double) squarecount;
			if (sumofsquares < best) {
				best = sumofsquares;
				bestc = c;
				bestM0 = M0;
				bestb = b;
			}
		}

		// Set these

		// now update the modeled mass and fate scores.
		int count = 0;
		RMSD = 0;
		inflection = bestc;
		exponent = bestb;
		startv = bestM0;
		for (int t = Tmin; t <= max; t++) {
			if (stats.get(t) != null) {
				double model = bestM0; // before inflection
				if (t > bestc) // after inflection
				{
					model = bestM0 * Math.exp(bestb * (t - bestc));
				}
				stats.get(t).modeledMass = (float) model;
				stats.get(t).fate_score = (float) (Math.abs(model - stats.get(t).mass) / (model));
				RMSD += (Math.pow((double) model - (double) stats.get(t).mass, 2));
				count++;
			}
		}

		RMSD = Math.sqrt((double) RMSD / (double) count);
	}

	public void saveSelf(BufferedWriter pw) {
		String out = "";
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
		sb.append(",");
		sb.append(motherId);
		sb.append(Static.newline);
		for (int t : stats.keySet()) {
			if (stats.get(t) != null) {
				sb.append(t);
				sb.append(",");
				sb.append(stats.get(t).toString());
			}
		}
		sb.append(Static.newline);
		// The markers "PIXELS", "WAYPOINTS" and "END CELL" must match the ones the reading
		// constructor looks for.
		sb.append("PIXELS" + Static.newline);
		for (int t : points.keySet()) {
			if (points.get(t) != null) {
				sb.append(t);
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
		try {
			pw.write(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For gen 0 sampling starts at -startTime, so samples before Tmin are filled with the average
	 * starting mass, as are the first 25 frames after Tmin. A missing statistic repeats the
	 * previous sample.
	 */
	public float[] getRawVolumeOverLifetime(int steps, int startTime) {
		float[] result = new float[steps];
		float averageStartingMass = (float) getAverageStartingMass();
		double t = Tmin;
		if (gen == 0) {
			t = -startTime;
		}
		int max = Math.max(Tgone, Math.max(Tdie, Tdiv));
		if (max == -1)
			max = Tmax;
		double step = (double) (max - t) / (double) (steps);
		for (int i = 0; i < steps; i++) {
			if (t >= Tmin) {
				try {
					if (t <= Tmin + 25) {
						result[i] = averageStartingMass;
					} else {
						result[i] = stats.get((int) t).mass;
					}
				} catch (Exception e) {
					// if doesn't exist, make an average from the last point
					if (i > 0)
						result[i] = result[i - 1];
					else
						result[i] = averageStartingMass;
				}
				t += step;
			} else // only used for daughter cells - if never has a rawvolume
					// associated with it
			{
				result[i] = averageStartingMass;
				t += step;
			}
		}
		return result;
	}

	public float[] getNormalizedSizeOverLifetime(int steps) {
		float[] result = new float[steps];
		if (Tmax > Tmin) {
			// RMSD of -1 means setModeledMasses2 has not run yet; the fit is computed on first
			// use.
			if (this.RMSD == -1) {
				this.setModeledMasses2();
			}

			double tstep = (double) (Tmax - Tmin) / (double) steps;
			double t = Tmin;
			for (int i = 0; i < steps; i++) {
				// get volume
				if (t < inflection) {
					result[i] = 1;
				} else {
					result[i] = (float) Math.exp((t - inflection) * exponent);
				}
				// interpolate to get the next point.
				t += tstep;
			}
		}
		return result;
	}

	public void killAt(int t) {
		Tgone = -1;
		Tdiv = -1;
		Tdie = t;
		Tmax = Tdie;
	}

	/**
	 * Drops outlines and statistics at or after t. The waypoint containing t is cut to end at t,
	 * and every waypoint after it in the list is removed.
	 */
	public void leaveAt(int t) {
		Tgone = t;
		Tdiv = -1;
		Tdie = -1;
		Tmax = Tgone;
		HashMap<Integer, ArrayList<DoublePoint>> newPoints = new HashMap<Integer, ArrayList<DoublePoint>>();
		HashMap<Integer, CellStatistics> newStats = new HashMap<Integer, CellStatistics>();
		for (Integer i : points.keySet()) {
			if (i < Tgone) {
				newPoints.put(i, points.get(i));
				newStats.put(i, stats.get(i));
			}
		}
		points = newPoints;
		stats = newStats;
		boolean found = false;
		for (int i = 0; i < waypoints.size(); i++) {
			if (found == false) {
				if (waypoints.get(i).contains(t)) {
					waypoints.get(i).end = t;
					found = true;
					// end it where it is.
				}
			} else // any future waypoints get deleted.
			{
				waypoints.remove(i);
				i--;
			}
		}
	}

	/**
	 * Swaps identities with other from time onward: the waypoint tails after time are exchanged,
	 * then id, Tdiv, Tdie, Tgone and Tmax are swapped. Returns without change when this cell has
	 * no waypoint at time.
	 */
	public void takeOver(Cell other, int time) {
		Waypoint his = other.getWaypointAt(time);
		DoublePoint hispoint = his == null ? null : his.getPoint(time);
		int hisindex = other.waypoints.indexOf(his);
		Waypoint mine = getWaypointAt(time);
		if (mine == null)
			return;

		Waypoint copymine = new Waypoint(mine.start, mine.end, mine.x1, mine.y1, mine.x2, mine.y2);
		int mineindex = this.waypoints.indexOf(mine);
		DoublePoint minepoint = mine.getPoint(time);
		// Copy his waypoints after and put them to the current guy.
		if (his != null) {
			ArrayList<Waypoint> tail = new ArrayList<Waypoint>();
			// The update "t--, t++" leaves t unchanged, so each pass removes whatever now sits at
			// hisindex + 1 until the list ends there; this moves the whole tail after his waypoint
			// into tail, in order.
			for (int t = hisindex + 1; t < other.waypoints.size(); t--, t++) {
				tail.add(other.waypoints.remove(t));
			}
			// Copy my waypoints after and put them to his point.
			if (mine != null) {
				ArrayList<Waypoint> mytail = new ArrayList<Waypoint>();
				// Same fixed-index drain as above: every waypoint after mine is moved into mytail,
				// in order.
				for (int t = mineindex + 1; t < this.waypoints.size(); t--, t++) {
					mytail.add(this.waypoints.remove(t));
				}

				// correct the mine guy's waypoint. Position = current position
				// --> his final position
				mine.x2 = (int) Math.round(minepoint.x);
				mine.y2 = (int) Math.round(minepoint.y);
				mine.end = time;
				// append a waypoint toward the current POSITION of the other
				// guy
				waypoints.add(new Waypoint(time, his.end, mine.x2, mine.y2, his.x2, his.y2));
				// append the tail to my end.
				waypoints.addAll(tail);

				// correct his points
				his.end = time;
				his.x2 = (int) Math.round(hispoint.x);
				his.y2 = (int) Math.round(hispoint.y);

				// append a waypoint to his future
				other.waypoints.add(new Waypoint(time, copymine.end, his.x2, his.y2, copymine.x2, copymine.y2));
				// append the mytail to his end.
				other.waypoints.addAll(mytail);
			}
			// The swap runs whether or not the tails were exchanged, so the ids and end events
			// always change hands once his waypoint exists.
			int tempid = other.id;
			other.id = id;
			id = tempid;

			int tempTdiv = other.Tdiv;
			other.Tdiv = Tdiv;
			Tdiv = tempTdiv;

			int tempTdie = other.Tdie;
			other.Tdie = Tdie;
			Tdie = tempTdie;

			int tempTgone = other.Tgone;
			other.Tgone = Tgone;
			Tgone = tempTgone;

			int temp = other.Tmax;
			other.Tmax = Tmax;
			Tmax = temp;

		}

	}

	public String toString() {
		String end = "";
		if (Tdie > -1) {
			end = " Tdie@" + Tdie;
		} else if (Tdiv > -1) {
			end = " Tdiv@" + Tdiv;
		} else if (Tgone > -1) {
			end = " Tleave@" + Tgone;
		}
		return "C" + gen + ": " + id + "[" + wmin + "-" + wmax + "]" + end;
	}

	/**
	 * Samples the mass at five points of the lifetime. Returns 1 if the cell
	 * never shrank, grew between samples more than once and ended above 1.4
	 * times its starting mass; 0 if it never shrank, grew at least once and
	 * ended at 1.4 times its starting mass or more, or if a sample is missing;
	 * -1 otherwise.
	 */
	public int response()
	{
		double[] masses = new double[5];
		int min = Tmin();
		int max = Tmax();
		for (int i = 0; i < masses.length; i++) {
			// push in from i = 10 and +10 i from end.
			int t = min + offset + (max - min - 2 * offset) * i / masses.length;
			try {
				masses[i] = stats.get(t).mass;
			} catch (Exception e) {
				return 0;
			}
		}

		boolean didntshrink = true;
		int growCount = 0;
		for (int j = 0; j < masses.length - 1; j++) {
			if (masses[j + 1] < (double) masses[j] * 0.75) // shrink by some
															// number
			{
				didntshrink = false;
			}
			if ((double) masses[j] * (1 + 0.5 / masses.length) < (double) masses[j + 1]) {
				growCount++;
			}
		}
		if (didntshrink && growCount > 1 && masses[masses.length - 1] > 1.4 * masses[0]) {
			return 1;
		}
		if (didntshrink && growCount != 0 && !(masses[masses.length - 1] < 1.4 * masses[0])) {
			return 0;
		}
		return -1;
	}

	/**
	 * Relies on startv from setModeledMasses2. Returns 0 only when the comparison involves NaN,
	 * for example an undefined spread.
	 */
	public int response2()
	{
		// compare the last volume against the spread of the first timepoints
		double[] volumes = new double[Math.min(Tmax - Tmin, 30)];
		for (int t = 0; t < volumes.length; t++) {
			volumes[t] = stats.get(Tmin() + t).mass;
		}
		double sd = Static.std(volumes);
		double lastVolume = stats.get(Tmax()).mass;
		if (lastVolume > startv + 3 * sd)
			return 1;
		else if (lastVolume <= startv + 3 * sd)
			return -1;
		return 0;
	}

	/**
	 * Returns -3 with fewer than 30 outlines or a missing statistic in either end window. Returns
	 * 1 when the mean of the last 30 frames is at least 1.75 times the mean of the first 30, 0
	 * when some rolling 30-frame mean exceeds that, and -1 otherwise.
	 */
	public int response3()
	{
		// we're looking for the average of the first n points to have grown by
		// a factor of
		double growthThreshold = 1.75;
		int window = 30;
		if (lifeSpan() < window) {
			return -3;
		}
		int min = Math.max(Tbirth, Tenter);
		int max = Math.max(Tgone, Math.max(Tdie, Tdiv)) - 1;
		if (max < min) {
			max = Tmax() - 1;
		}
		double[] svolumes = new double[Math.min(max - min, window)];
		double[] evolumes = new double[Math.min(max - min, window)];
		// start true for number and end true for number.
		for (int t = 0; t < svolumes.length; t++) {
			try {
				svolumes[t] = stats.get(min + t).mass;
				evolumes[t] = stats.get(max - t).mass;
			} catch (Exception e) {
				// small cells will not meet any of these criteria
				return -3;
			}
		}
		double avgStart = Static.average(svolumes);
		double avgEnd = Static.average(evolumes);
		if (avgEnd >= growthThreshold * avgStart)
			return 1;

		// use a rolling window
		// look for any points whose average volumes is greater.
		boolean grew = false;
		// The rolling window starts filled with zeros, so early means are diluted: after 10 frames
		// the mean is their sum / 30.
		double[] w = new double[window];
		for (int u = min; u <= max; u++) {
			try {
				double[] neww = new double[window];
				for (int i = 0; i < neww.length - 1; i++) {
					neww[i] = w[i + 1];
				}
				neww[window - 1] = stats.get(u).mass;
				double avg = Static.average(neww);
				w = neww;
				if (avg > growthThreshold * avgStart) {
					grew = true;
					break;
				}
			} catch (Exception e) {
				// small cells will not meet any of these criteria
			}
		}
		if (grew)
			return 0;
		else
			return -1;

	}

	public int response4()
	{
		double growthThreshold = (int) track.growthThreshold.getValue();
		double endingThreshold = (int) track.endingSizeThreshold.getValue();
		// The window is a tenth of the frame count, clamped to 1..30; 150 frames give 15. The
		// thresholds here are added to the start mean, not multiplied.
		int window = Math.min(30, Math.max(1, track.pngs.size() / 10));
		if (lifeSpan() < window) {
			return -3;
		}
		int min = Math.max(Tbirth, Tenter);
		int max = Math.max(Tgone, Math.max(Tdie, Tdiv)) - 1;
		if (max < min) {
			max = Tmax() - 1;
		}
		double[] svolumes = new double[Math.min(max - min, window)];
		double[] evolumes = new double[Math.min(max - min, window)];
		// start true for number and end true for number.
		for (int t = 0; t < svolumes.length; t++) {
			try {
				svolumes[t] = stats.get(min + t).mass;
				evolumes[t] = stats.get(max - t).mass;
			} catch (Exception e) {
				// small cells will not meet any of these criteria
				return -3;
			}
		}
		double avgStart = Static.average(svolumes);
		double avgEnd = Static.average(evolumes);
		if (avgEnd >= growthThreshold + avgStart || avgEnd >= endingThreshold)
			return 1; // growth + average start or the ending threshold
						// gives a 1.

		// use a rolling window
		// look for any points whose average volumes is greater.
		boolean grew = false;
		double[] w = new double[window];
		for (int u = min; u <= max; u++) {
			try {
				double[] neww = new double[window];
				for (int i = 0; i < neww.length - 1; i++) {
					neww[i] = w[i + 1];
				}
				neww[window - 1] = stats.get(u).mass;
				double avg = Static.average(neww);
				w = neww;
				if (avg > growthThreshold + avgStart) {
					grew = true;
					break;
				}
			} catch (Exception e) {
				// small cells will not meet any of these criteria
			}
		}
		if (grew)
			return 0;
		else
			return -1;

	}

	/**
	 * Uses frames Tmin + 1 to Tmin + 25 and skips missing ones; with none, 0.0 / 0 gives NaN.
	 */
	public double getAverageStartingMass() {
		double avg = 0.0;
		int count = 0;
		for (int i = 0; i < 25; i++) // first 25 timpoints.
		{
			try {
				avg += stats.get(Tmin + i + 1).mass;
				count++;
			} catch (Exception e) {
			}
		}
		return avg / count;
	}

	public double getAverageEndingMass() {
		double avg = 0.0;
		int count = 0;
		for (int i = 0; i < 25; i++) // last 25 timpoints.
		{
			try {
				int max = Math.max(Tgone, Math.max(Tdie, Tdiv));
				if (max == -1)
					max = Tmax;
				avg += stats.get(max - i - 1).mass;
				count++;
			} catch (Exception e) {
			}
		}
		return avg / count;
	}

	public int getTrueFateAge(int startingTime) {
		// Ages of gen 0 cells are shifted by startingTime; later generations count from their own
		// Tmin.
		if (Tdiv == -1 && Tdie == -1) // return the time from birth to ended.
		{
			return (int) (Tmax() - Tmin());
		}
		if (gen == 0) {
			return (int) (Math.max(Tdiv, Tdie) + startingTime - Tmin);
		}
		return (int) (Math.max(Tdiv, Tdie) - Tmin);
	}

	public int getTrueFateTime(int startingTime) {
		if (Tdiv == -1 && Tdie == -1) // return the time from birth to ended.
		{
			return (int) (startingTime + Tmax());
		}
		return (int) (Math.max(Tdiv, Tdie) + startingTime);
	}

	public int getTrueDivAge(int startingTime) {
		if (Tdiv != -1) {
			if (gen == 0) {
				return (int) (Tdiv + startingTime - Tmin);
			}
			return (int) (Tdiv - Tmin);
		}
		return -1;
	}

	public int getTrueDecideAge(int startingTime) {
		if (gen == 0) {
			return (int) (inflection + startingTime - Tmin);
		}
		return (int) (inflection - Tmin);
	}

	public int getTrueDieAge(int startingTime) {
		if (Tdie != -1) {
			if (gen == 0) {
				return (int) (Tdie + startingTime - Tmin);
			}
			return (int) (Tdie - Tmin);
		}
		return -1;
	}

	/**
	 * Division takes precedence over death, and death over leaving.
	 */
	public String getFate() {
		if (Tdiv != -1)
			return "Divided";
		else if (Tdie != -1)
			return "Died";
		else if (Tgone != -1)
			return "Left";
		return "Survived";
	}

}
