/*
 * Provides stateless helpers for three jobs: geometry on lists of pixel coordinates (outlines,
 * perimeters, fills, dilation and erosion), filters and edge transforms on single-band images, and
 * drawing of tracked cells onto a Graphics2D. Most pixel-list methods follow the same path: find
 * the bounding box of the points, copy them into a small 2D grid offset by that box plus a margin
 * of empty cells, scan neighbour counts in the grid, then map grid indices back to image
 * coordinates. The image methods read only band 0 of the input raster and write into a new image
 * of the same size and type, so the input is never modified. Scaling and clamping use the shared
 * constant max as the full 16-bit gray scale. The only state the methods share is the set of final
 * constants.
 */
package zenroZo.copy;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Has various static functions and variables for use by other classes
 *
 * This just helps with organization, so that other classes which have
 * their own business logic doesn't contain too much of that other stuff that's
 * not as closely related
 *
 */
public class Static {
	
	public static final boolean visualizingPhysics = false;
	
	public static final int max = 65535; //max value for unsigned short

	/**	
	 * The average area of a pixel (this affects some fitting functions)
	 *
	 */
	public static final int gridSize = 1;
	/**
	 * Five-digit approximation; paintOnGraphics uses Math.PI rather than this value.
	 */
	public static final double pi = 3.14159;
	
	public static final double thresholdMultiplier = 1.65;
	
	public static final int integrationSteps = 100;

	public static final int holeFillSteps = 5;

	/**
	 * How many frames a cell must persist before it is counted as a "real" cell
	 *
	 */
	public static final int minimumLongevity = 10; //in frames

	/**
	 * Read once when the class loads, so it matches the platform running the program.
	 */
	public static final String newline = System.getProperty("line.separator");

	public static final int Border = 25;

	/*- The number of steps wait before updating the 
	  nearby cells list more completely
	 *
	 * since not much changes between frames, and we're interpolating when we lose track'
	 *	
	   */
	public static final int nearbyRefreshRate = 20;

	/**
	 * Probably worth tweaking when analyzing data with different spatial scale
	 *
	 */
	public static final double maxNeighborDistance = 50;

	/**
	 * Probably worth tweaking when analyzing data with different spatial scale
	 *
	 */
	public static final double maxWhitespotDistance = 20;

	/**
	 * Compares squared distances and takes a single square root at the end, so the result is the
	 * true Euclidean gap between the closest pair. Cost is the product of the two list sizes.
	 * Example: points (0,0) and (3,4) give d = 25 and a result of 5. If either list is empty the
	 * loop never runs and the result is the square root of Double.MAX_VALUE.
	 */
	public static double minimumDistance(LinkedList<ShortPoint> l1, LinkedList<ShortPoint> l2)
	{
		double shortest = Double.MAX_VALUE;
		for (ShortPoint s1 : l1)
			for (ShortPoint s2: l2)
			{
				double d = (s1.x-s2.x)*(s1.x-s2.x) + (s1.y-s2.y)*(s1.y-s2.y);
				if (d < shortest) shortest = d;
			}

		return Math.sqrt(shortest);
	}

	/**
	 * Scores how well a blob matches a target, from their distance (less the
	 * rough radii of both), the relative area difference and the difference
	 * between the target's persistence and the frames it was mistracked
	 *
	 */
	public static double probability(double distance,int area, int target_area, int target_persistence, int frames_mistracked)
	{
		// Weights of the three penalty terms. The exponent is their weighted sum, so raising a
		// weight makes the score fall faster for that kind of mismatch.
		double kd = 1;
		double ka = 5;
		double kp = 0.2;
		// The +2 in both numerator and denominator keeps the ratio finite when area is 0. It also
		// means farea never reaches 0, so the score stays below 1 even for a perfect match.
		// Example: area 10, target 14 gives (4+2)/12 = 0.5, squared to 0.25, which adds 1.25 to
		// the exponent.
		double farea = (Math.abs(area - target_area)+2.0)/(area+2);
		farea *= farea;
		// The distance term only counts the gap left after subtracting a third of the square root
		// of each area, clamped at zero. Example: distance 5 with both areas 9 leaves 5 - 1 - 1 =
		// 3. The result is exp of minus the total penalty, so it lies in (0, 1).
		return Math.exp(-
				(	Math.max(0,distance - Math.sqrt(area)/3.0 - Math.sqrt(target_area)/3.0)*kd 

				  + farea * ka
				  +  Math.abs(target_persistence - frames_mistracked)*kp));
	}

	/**
	 * Arithmetic mean; an empty array gives 0/0, which is NaN.
	 */
	public static double average(double[] s)
	{
		double u = 0;
		for (int i=0; i < s.length; i ++)
			u+=s[i];

		return u/s.length;
	}
	
	/**
	 * Returns the input points that lack at least one of their four edge neighbours, so boundary
	 * pixels are kept and fully surrounded interior pixels are dropped. The returned objects are
	 * the input objects themselves, in column-major grid order. The list must hold at least one
	 * point, because the sentinel bounds would otherwise give a negative array size.
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels==null) return new LinkedList<ShortPoint>();
		
		int top = 99999999;
		int left =99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp :pixels)
		{
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;

		}

		// A one-cell empty margin on every side means the i-1, i+1, j-1 and j+1 reads below never
		// leave the array. Points that appear twice land in the same cell, so each shows up at
		// most once in the result.
		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];

		for (ShortPoint dp : pixels)
			map[dp.x - left+1][(dp.y - top+1)] = dp;

		for (int i=1; i<map.length-1; i++)
			for (int j=1; j<map[i].length-1; j++)
			{
				if (map[i][j] == null) continue;

				int count = 0;
				if (map[i-1][j]!=null) count++;
				if (map[i+1][j]!=null) count++;
				if (map[i][j-1]!=null) count++;
				if (map[i][j+1]!=null) count++;

				// Diagonal neighbours are ignored. Example: in a filled 3x3 block, every cell
				// except the centre has fewer than 4 filled neighbours, so 8 points are returned.
				if (count < 4) {
					result.add(map[i][j]);
				}
			}

		return result;
	}

	/*- This returns the 1 pixels that wrap completely around the given list
	 *
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels) {
		// The grid has no margin because each scan stops at the array edge. map2 collects each hit
		// only once, even when the same pixel is the first one seen from several sides. Example: a
		// filled 3x3 block yields its top and bottom rows from the column scans and its left and
		// right columns from the row scans, which is 8 pixels without the centre. A pixel in a
		// notch that is hidden from all four directions is not returned.
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels == null || pixels.size()==0) return new LinkedList<ShortPoint>();

		int top = 99999999;
		int left =99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp :pixels)
		{
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;

		}

		ShortPoint[][] map = new ShortPoint[right-left+1][bottom-top+1];

		for (ShortPoint dp : pixels)
			map[dp.x - left][(dp.y - top)] = dp;

		//keep the first pixel seen from each of the four sides
		ShortPoint[][] map2 = new ShortPoint[right-left+1][bottom-top+1];
		// Top-down scan of each column: j stops at the first occupied cell, or at the column
		// length if the column is empty. In that case nothing is recorded.
		for (int i=0; i< map.length; i++)
		{
			int j = 0;
			while (j < map[i].length)
				if (map[i][j]==null)
					j++;
				else
					break;
			
			if (j < map[i].length)
				map2[i][j] = map[i][j];
		}
		for (int i=0; i< map.length; i++)
		{
			int j = map[i].length-1;
			while (j > -1)
				if (map[i][j]==null)
					j--;
				else
					break;

			if (j > -1)
				map2[i][j] = map[i][j];
		}
		// Both row scans use map[0].length as the row count. This holds because every column of
		// the grid was allocated with the same height.
		for (int j=0; j< map[0].length; j++)
		{
			int i = 0;
			while (i < map.length)
				if (map[i][j]==null)
					i++;
				else
					break;

			if (i < map.length)
				map2[i][j] = map[i][j];
		}
		for (int j=0; j< map[0].length; j++)
		{
			int i = map.length-1;
			while (i > -1)
				if (map[i][j]==null)
					i--;
				else
					break;

			if (i > -1)
				map2[i][j] = map[i][j];
		}

		for (int i=0; i<map2.length; i++)
			for (int j=0; j<map2[i].length; j++)
			{
				if (map2[i][j]!=null)
					result.add(map2[i][j]);
			}

		return result;
	}

	/**
	 * Returns new points for the empty cells just outside the shape that touch 1 to 3 filled cells
	 * through their edges. Only edge contact counts, not diagonal contact. Example: a single pixel
	 * at (5,5) yields (4,5), (6,5), (5,4) and (5,6); the diagonal cells have a count of 0 and are
	 * skipped.
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels==null) return new LinkedList<ShortPoint>();
		
		int top = 99999999;
		int left =99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp :pixels)
		{
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;

		}

		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];

		for (ShortPoint dp : pixels)
			map[dp.x - left+1][(dp.y - top+1)] = dp;

		for (int i=0; i<map.length; i++)
			for (int j=0; j<map[i].length; j++)
			{

				int count = 0;
				// Reads that fall outside the grid throw and are caught, so anything past the edge
				// counts as empty.
				try {
					if (map[i-1][j]!=null) count++;
				} catch (Exception e) { }
				try {
					if (map[i+1][j]!=null) count++;
				} catch (Exception e) { }			
				try {
					if (map[i][j+1]!=null) count++;
				} catch (Exception e) { }
				try {
					if (map[i][j-1]!=null) count++;
				} catch (Exception e) { }
		
				// The count < 4 test leaves out empty cells enclosed on all four sides, so
				// single-pixel holes inside the shape are not reported as perimeter.
				if (count < 4 && (count > 0) && map[i][j] == null) 
				{
					// Grid index i maps back to image x as left + i - 1, which undoes the one-cell
					// margin.
					result.add(new ShortPoint((short)(left+i-1),(short)(top+j-1)));
				}
			}

		return result;
	}

	/*- Returns a new list of pixels that will be contiguous by walking
		around the given list
 	 *
 	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels) {
		// Traces a boundary walk through the input pixels and returns them in walking order,
		// beginning with the occupied cell that has the smallest x and, among those, the smallest
		// y. Each pixel is added at most once, using the tried set. An empty or null list gives an
		// empty result. A single isolated pixel is returned on its own, after the direction scan
		// turns a full circle without finding a move.
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels==null || pixels.size()==0) return new LinkedList<ShortPoint>();

		int top = 99999999;
		int left =99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp :pixels)
		{
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;

		}

		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];

		for (ShortPoint dp : pixels)
			map[dp.x - left+1][(dp.y - top+1)] = dp;

		//start doing move-walk algorithm
		HashSet<ShortPoint> tried = new HashSet<ShortPoint>();
		int currentx = 0;
		int currenty = 0;
		ShortPoint startPoint = null;
		for (int i=0; i< map.length; i++)
		{
			for (int j=0; j< map[i].length; j++)
			{
				if (map[i][j] == null) continue;

				tried.add(map[i][j]);
				result.add(map[i][j]);
				currentx = i;
				currenty = j;
				startPoint = map[i][j];
				// Setting i to map.length together with the break leaves both loops once the start
				// cell is found.
				i = map.length;
				break;
			}
		}

		// The eight step directions in order: up, up-left, left, down-left, down, down-right,
		// right, up-right, with y growing downwards. Adding 4 to an index gives the opposite
		// direction.
		int[] xs = new int[] {0,-1,-1,-1,0,1,1,1};
		int[] ys = new int[] {-1,-1,0,1,1,1,0,-1};

		//step through the eight neighbour directions in turn, tracing the perimeter
		int i=0;
		// The scan starts at direction 1 with starti at 0, so the loop keeps turning until it
		// comes back to the direction it started from without making a move.
		int starti = 0;
		i++;
		while (i != starti)
		{
			//check to see how many neighbors
			int count = 0;
			// Counts the occupied cells around the candidate cell in all eight directions. The
			// current cell is one of them, so the count is always at least 1 for an occupied
			// candidate.
			for (int t=0; t< xs.length; t++)
			{
				try {
					if (map[currentx+xs[i]+xs[t]][currenty+ys[i]+ys[t]] != null)
					{
						count++;
					}
				} catch (Exception e) {
				}
			}

			try {
				// Requiring count > 1 skips a candidate whose only occupied neighbour is the
				// current cell, which keeps the walk from stepping onto one-pixel spurs.
				if (map[currentx+xs[i]][currenty+ys[i]]!=null && count > 1)
				{
					if (!tried.contains(map[currentx+xs[i]][currenty+ys[i]]))
					{
						tried.add(map[currentx+xs[i]][currenty+ys[i]]);
						result.add(map[currentx+xs[i]][currenty+ys[i]]);

						currentx+=xs[i];
						currenty+=ys[i];

						// After a move, the scan direction is reversed to point back at the
						// previous cell, and the next scan begins one step past it. This keeps the
						// walk hugging the boundary.
						i = (i+4) % 8;

						starti = i;
						i = (i+1)%8;
						continue;
					}

					// Reaching a cell that was already tried ends the walk only if that cell is
					// the start point. Any other tried cell is passed over and the scan moves on
					// to the next direction.
					if (map[currentx+xs[i]][currenty+ys[i]].equals(startPoint))
					{
						//we walked back around to the start point
						return result;
					}
				}
			} catch (Exception e) {
			
			}
			i = (i+1)%8;
		}


		return result;
	}

	/**
	 * Returns the ring of empty cells two steps outside the shape. The first pass adds the
	 * one-step ring that perimeterPixels would produce, and the second pass finds the cells
	 * touching that grown shape. Example: a single pixel at (5,5) first grows into a plus shape,
	 * and the second pass then returns 8 points: (5,3), (3,5), (7,5), (5,7) and the four diagonals
	 * such as (4,4). Those diagonals now touch two arms of the plus.
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels==null) return new LinkedList<ShortPoint>();
		
		int top = 99999999;
		int left =99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp :pixels)
		{
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;

		}

		// The two-cell margin gives room for both ring passes. Indices map back to image
		// coordinates as left + i - 2 and top + j - 2.
		ShortPoint[][] map = new ShortPoint[right-left+5][bottom-top+5];

		for (ShortPoint dp : pixels)
			map[dp.x - left+2][(dp.y - top+2)] = dp;

		// Each column is cloned on its own so that writing into grown leaves the scanned map
		// unchanged; copying only the outer array would share the columns.
		ShortPoint[][] grown = new ShortPoint[map.length][];
		for (int i=0; i<map.length; i++)
			grown[i] = map[i].clone();

		//first grow the shape by one layer of perimeter pixels
		for (int i=0; i<map.length; i++)
			for (int j=0; j<map[i].length; j++)
			{

				int count = 0;
				try {
					if (map[i-1][j]!=null) count++;
				} catch (Exception e) { }
				try {
					if (map[i+1][j]!=null) count++;
				} catch (Exception e) { }			
				try {
					if (map[i][j+1]!=null) count++;
				} catch (Exception e) { }
				try {
					if (map[i][j-1]!=null) count++;
				} catch (Exception e) { }
		
				// This pass scans the map but writes into a copy, so a ring cell added earlier does
				// not count as a filled neighbour for cells later in the scan.
				if (count < 4 && (count > 0) && map[i][j] == null) 
					grown[i][j] = new ShortPoint((short)(left+i-2),(short)(top+j-2));
			}

		map = grown;

		for (int i=0; i<map.length; i++)
			for (int j=0; j<map[i].length; j++)
			{

				int count = 0;
				try {
					if (map[i-1][j]!=null) count++;
				} catch (Exception e) { }
				try {
					if (map[i+1][j]!=null) count++;
				} catch (Exception e) { }			
				try {
					if (map[i][j+1]!=null) count++;
				} catch (Exception e) { }
				try {
					if (map[i][j-1]!=null) count++;
				} catch (Exception e) { }
		
				// The second pass reads the grown map, so the original pixels and the first ring
				// both count as filled. Only cells beyond the first ring can qualify.
				if (count < 4 && (count > 0) && map[i][j] == null) 
					result.add(new ShortPoint((short)(left+i-2),(short)(top+j-2)));
			}

		return result;
	}

	/**
	 * Fills each column straight from its first to its last marked pixel. A concave outline
	 * therefore gets its gaps filled across, and columns with no marked pixel stay empty. Example:
	 * the points (2,1) and (2,4) give (2,1), (2,2), (2,3) and (2,4). An empty collection returns
	 * an empty list before the bounds are taken.
	 */
	public static LinkedList<ShortPoint> floodFill(Collection<ShortPoint> perimeter)
	{
		if (perimeter.size() == 0) return new LinkedList<ShortPoint>();
	
		int maxx = -9999;
		int maxy = -9999;
		int minx = 99999;
		int miny = 99999;
		for (ShortPoint sp :perimeter)
		{
			if (sp.x > maxx) maxx = sp.x;
			if (sp.y > maxy) maxy = sp.y;
			if (sp.x < minx) minx = sp.x;
			if (sp.y < miny) miny = sp.y;
		}


		//bitmask of the perimeter; each column is filled between its first and last set pixel
		boolean[][] mask = new boolean[maxx-minx+1][maxy-miny+1];

		for (ShortPoint sp : perimeter)
			mask[sp.x - minx][sp.y - miny] = true;


		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();

		for (int i=0; i < mask.length; i++)
		{

			int start = -1;
			int end = -1;
			for (int j=0; j < mask[i].length; j++)
			{
				if (mask[i][j] == true)
				{
					if (start == -1) start = j;
					end = Math.max(end,j);
				}
			}

			if (end < start) end = start;
			// Columns with no marked pixel are skipped, so a gap in x produces no points.
			if (start == -1) continue;
			for (int j=start; j <= end; j++)
				result.add(new ShortPoint(minx+i,miny+j));
		}

		return result;
	}

	/**
	 * Recursive fill on the shared mask, taking coordinates in image space and offsetting them by
	 * minx and miny. Each call marks its own cell before recursing, so a cell is added at most
	 * once. It returns nothing at depth 0, outside the mask, or on a cell that is already marked.
	 * Exceptions thrown by a recursive branch are swallowed, and that branch simply adds no
	 * points.
	 */
	private static LinkedList<ShortPoint> doFloodFill(int i, int j, boolean[][] mask, int minx, int miny, int depth) {
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (depth==0) return result;
		if (i-minx < 0 || j-miny < 0 || i-minx >= mask.length || j-miny >= mask[i-minx].length) return result;
		if (mask[i-minx][j-miny] == true) return result;
		
		mask[i-minx][j-miny] = true;
		result.add(new ShortPoint(i,j));

		try {
		result.addAll(doFloodFill(i+1,j,mask,minx, miny,depth-1));
		} catch (Exception e) 
		{ }

		try {
		result.addAll(doFloodFill(i-1,j,mask,minx,miny,depth-1));
		} catch (Exception e) 
		{ }

		try {
		result.addAll(doFloodFill(i,j+1,mask,minx,miny,depth-1));
		} catch (Exception e) 
		{ }

		try {
		result.addAll(doFloodFill(i,j+1,mask,minx,miny,depth-1));
		} catch (Exception e) 
		{ }

		return result;

	}

	/*- Lets the pixels of the to list that are adjacent to the overlap
	 * with the from list spread over the given number of rounds
	 *
	 * returns the overlapping pixels plus the pixels claimed during the
	 * rounds; if either list is empty the from list is returned
	 */
	public static LinkedList<ShortPoint> flow(LinkedList<ShortPoint> from, LinkedList<ShortPoint> to, int rounds)
	{
		// When either list is empty, the from list object itself is returned rather than a copy.
		if (from.size()==0 || to.size()==0)	return from;
	
		// The bounding box covers both lists, so every point of either list fits in the grid with
		// a one-cell margin.
		int maxx = 0;
		int maxy = 0;
		int minx = 99999;
		int miny = 99999;

		for (ShortPoint sp :from)
		{
			if (sp.x > maxx) maxx = sp.x;
			if (sp.y > maxy) maxy = sp.y;
			if (sp.y < miny) miny = sp.y;
			if (sp.x < minx) minx = sp.x;
		}
		for (ShortPoint sp : to)
		{
			if (sp.x > maxx) maxx = sp.x;
			if (sp.y > maxy) maxy = sp.y;
			if (sp.y < miny) miny = sp.y;
			if (sp.x < minx) minx = sp.x;
		}

		int[][] map = new int[maxx-minx+3][maxy-miny+3];

		// Grid codes: 0 is empty, 1 is only in from, 2 is only in to, and -1 is in both. The
		// overlap cells go into the result right away.
		for (ShortPoint sp : from)
			map[sp.x - minx + 1][sp.y - miny + 1] = 1;

		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();

		for (ShortPoint sp : to)
		{
			int x = sp.x - minx + 1;
			int y = sp.y - miny + 1;
			if (map[x][y]==0)
				map[x][y] = 2;
			else {
				map[x][y] = -1;
				result.add(new ShortPoint(sp.x,sp.y));
		  }
		}

		//now map the walls to values based on the number of neighbors that are empty space
		int[][] map2 = new int[maxx-minx+3][maxy-miny+3];
		for (int i=1; i<maxx-minx+2; i++)
			for (int j=1; j<maxy-miny+2; j++)
			{
				if (map[i][j] == 1)
				{	
					int count = 4; //base count of 4
					if (map[i-1][j] == 0) count--;
					if (map[i+1][j] == 0) count--;
					if (map[i][j-1] == 0) count--;
					if (map[i][j+1] == 0) count--;
					
					map2[i][j] = count;
				}
				else if (map[i][j] == 2)
				{
					int count = -2; 
					if (map[i-1][j] == -1) count += 10;
					if (map[i+1][j] == -1) count += 10;
					if (map[i][j-1] == -1) count += 10;
					if (map[i][j+1] == -1) count += 10;

					map2[i][j] = count;
				}
				else if (map[i][j] == -1)
					map2[i][j] = -1;
			}

		map = map2;

		// Each round builds a fresh grid. Negative values and zeros carry over unchanged. Values
		// from 1 to 9 drop by one and skip the claim test, so only values of 10 or more are
		// claimed. Example: the 18 cell is claimed in round one, turns into -1, and adds 10 to
		// each neighbour still at -2, which makes that neighbour 8. An 8 then counts down over the
		// following rounds.
		for (int r=0; r < rounds; r++)
		{
			map2 = new int[maxx-minx+3][maxy-miny+3];
			
			for (int i=1; i<maxx-minx+2; i++)
				for (int j=1; j<maxy-miny+2; j++)
				{
					map2[i][j] = map2[i][j] + map[i][j];
					if (map[i][j] < 10 && map[i][j]>0)
					{
						//count small positive values down
						map2[i][j] = map[i][j]-1;
						continue;
					}

					if (map[i][j] > 4)
					{
						//this is "possessed" and should be added
						map2[i][j] = -1;
						// Grid index i maps back to image x as i + minx - 1. A claimed cell
						// becomes -1, so it is added only once.
						result.add(new ShortPoint(i+minx-1,j+miny-1));

						//and spread this out to its neighbors
						if (map[i-1][j] == -2) map2[i-1][j]+=10;
						if (map[i+1][j] == -2) map2[i+1][j]+=10;
						if (map[i][j-1] == -2) map2[i][j-1]+=10;
						if (map[i][j+1] == -2) map2[i][j+1]+=10;
					}
				}
			map = map2;
		}

		return result;
	}

	/**
	 * Population standard deviation, dividing by n rather than n - 1. Example: {1, 3} has mean 2
	 * and squared deviations summing to 2; 2/2 = 1 and the square root is 1.
	 */
	public static double std(double[] x)
	{
		double std = 0;
		double u = average(x);
		for (int i=0; i < x.length; i ++)
			std += (u-x[i])*(u-x[i]); 

		return Math.sqrt(std/x.length);
	}

	/**
	 * Convolves field with weights 1/(d² + 1), where d² is the squared offset, and then replaces
	 * the centre weight with -2. Example for radius 1: edge neighbours weigh 0.5, diagonals 1/3
	 * and the centre -2, so a uniform interior value v maps to 4v/3. Neighbours outside the field
	 * throw and are skipped. field must be rectangular with at least one row.
	 */
	public static final double[][] sumDistanceMap(int radius, int[][] field)
	{
		double[][] result = new double[field.length][field[0].length];

		double[][] kernel = new double[radius*2+1][radius*2+1];

		for (int i=-radius; i <= radius; i++)
			for (int j=-radius; j <= radius; j++)
				kernel[i+radius][j+radius] = 1/((double)(i*i+j*j)+1);

		kernel[radius][radius] = -2;

		for (int i=0; i< field.length; i++)
			for (int j=0; j< field[i].length; j++)
			{
				double sum = 0;

				for (int k=-radius; k <= radius; k++)
					for (int l=-radius; l <= radius; l++)
					{
						try {
							sum += field[i+k][j+l]*kernel[radius+k][radius+l];
						} catch (Exception e )
						{
							continue;
						}
					}

				result[i][j] = sum;
			}

		return result;
	}

	public static final BufferedImage arrayToImage(double[][] arr)
	{
		double TheMax = 0;
		// arr is indexed [x][y], while vals is laid out row by row (index j*width + i), which is
		// the order setPixels expects for a width of arr.length.
		double[] vals = new double[arr.length * arr[0].length];

		for (int i=0; i < arr.length; i++)
			for (int j=0; j < arr[i].length; j ++)
			{
				if (arr[i][j] > TheMax) TheMax = arr[i][j];

				vals[j*arr.length + i] = arr[i][j];
			}

		// Scales linearly so that the largest value maps to max. Example: with TheMax 4, a value
		// of 2 becomes 32767.5 before it is stored.
		for (int i =0; i < vals.length; i++)
			vals[i] = vals[i]/TheMax * max;

		BufferedImage img = new BufferedImage(arr.length, arr[0].length, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr = img.getRaster();
		wr.setPixels(0,0,arr.length, arr[0].length, vals);

		return img;
	}

	/**
	 * Separable blur: a horizontal pass from vals into vals2, then a vertical pass from vals2 back
	 * into vals. Only band 0 is blurred, and fractions are truncated by the int casts. Columns
	 * closer than radius to the left or right edge keep their unblurred values in the first pass.
	 * Rows that close to the top or bottom keep their original samples, because the second pass
	 * never writes them.
	 */
	public static final BufferedImage gaussianBlur(int radius, BufferedImage img)
	{
		//the kernel uses sigma = radius/2, so it spans +/- 2 sigma
		
		double[] kernel = new double[radius*2+1];
		//peak of kernel will always be in middle, with weights that dimish radially
		double total = 0;

		int[] vals = new int[img.getWidth() * img.getHeight()];
		int[] vals2 = new int[img.getWidth() * img.getHeight()];

		// Samples the density at x = 1 to 2r+1 with mean r+1 and sigma r/2, then rescales so the
		// weights sum to 1. Example for radius 2: the raw values are proportional to e^-2, e^-0.5,
		// 1, e^-0.5 and e^-2, which normalise to about 0.054, 0.244, 0.403, 0.244 and 0.054.
		for (int i=0; i < kernel.length; i++)
		{
			double val = getGaussianPDF(radius+1, radius*.5, i+1);
			total += val;
			kernel[i] = val;
		}

		for (int i=0; i < kernel.length; i++)
			kernel[i] /= total;

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		//copy the samples into flat arrays
		for (int i=0; i < img.getWidth(); i++)
		{
			for (int j=0; j < img.getHeight(); j++)
			{
				vals[j*img.getWidth() + i] = rast.getSample(i,j,0);
				vals2[j*img.getWidth() +i ] = rast.getSample(i,j,0);
			}
		}

		WritableRaster rast2 = result.getRaster();

		for (int y=0; y < img.getHeight(); y++)
		{
			for (int x=radius; x < img.getWidth() - radius; x++)
			{
				double val = 0;
				for (int j=-radius; j <= radius; j++)
					val += kernel[j+radius]*vals[y*img.getWidth() +(x+j)];

				vals2[y*img.getWidth() +x] = (int)val;
			}
		}

		for (int x=0; x < img.getWidth(); x++)
		{
			for (int y=radius; y < result.getHeight() - radius; y++)
			{
				double val = 0;
				for (int j=-radius; j <= radius; j++)
					val += kernel[j+radius]*vals2[(y+j)*img.getWidth() + x];

				vals[y*img.getWidth() +x] = (int)val;
			}
		}

		rast2.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	//like filterBlur, then subtracts a large gaussian background and zeroes everything below 50000
	public static final BufferedImage filterBlurAndBackgroundSubtraction(int radius, int threshold, BufferedImage img)
	{
		// The first two passes are the same selective mean filter as filterBlur. A 41x41
		// Gaussian-weighted average is then subtracted from each pixel, and survivors under 50000
		// are set to 0. The background loop does 1681 multiply-adds per pixel.
		int[] vals = new int[img.getWidth() * img.getHeight()];
		int[] vals2 = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		//copy the samples into flat arrays
		for (int i=0; i < img.getWidth(); i++)
		{
			for (int j=0; j < img.getHeight(); j++)
			{
				vals[j*img.getWidth() + i] = rast.getSample(i,j,0);
				vals2[j*img.getWidth() +i ] = rast.getSample(i,j,0);
			}
		}

		WritableRaster rast2 = result.getRaster();

		for (int y=0; y < img.getHeight(); y++)
		{
			for (int x=radius; x < img.getWidth() - radius; x++)
			{
				//slide the kernel along, only tabbing in what's below treshold

				double val = 0;
				int count = 0;
				for (int j=-radius; j <= radius; j++)
				{					
					// Only neighbours whose value lies within threshold of the centre are
					// averaged, so strong edges are not smeared. Example with radius 1 and
					// threshold 100: values 1000, 1050 and 5000 give (1000 + 1050)/2 = 1025 at the
					// middle pixel. If threshold is 0 or less, count stays 0, and the NaN from 0/0
					// casts to 0.
					if (Math.abs( vals[y*img.getWidth()+(x+j)] - vals[y*img.getWidth() + x]) < threshold)
					{
						val += vals[y*img.getWidth() +(x+j)];
						count++;
					}
				}

				vals2[y*img.getWidth() +x] = (int)(val/count);
			}
		}

		for (int x=0; x < img.getWidth(); x++)
		{
			for (int y=radius; y < result.getHeight() - radius; y++)
			{
				int count = 0;
				double val = 0;
				for (int j=-radius; j <= radius; j++)
					if (Math.abs( vals2[(y+j)*img.getWidth()+x] - vals2[y*img.getWidth() + x]) < threshold)
					{						
						val += vals2[(y+j)*img.getWidth() + x];
						count++;
					}

				vals[y*img.getWidth() +x] = (int)(val/count);
			}
		}

		//now we have a threshold map and just some basic noise blur
		//now add a big gaussian in tandem
		int smoothe = 20;
		// The weights are a product of two 1D densities with mean 20 and sigma 10 (integer
		// division of smoothe), taken at indices 0 to 40. Their peak therefore sits at the centre
		// of the window.
		double[][] gweights = new double[smoothe*2+1][smoothe*2+1];
		double total = 0;
		for (int i =0; i < smoothe*2+1; i++)
			for (int j=0; j < smoothe*2+1; j++)
			{
				gweights[i][j] = getGaussianPDF(smoothe,smoothe/2,i)*getGaussianPDF(smoothe,smoothe/2,j);
				total += gweights[i][j];
			}

		for (int i=0; i <gweights.length; i++)
			for (int j=0; j < gweights.length; j++)
				gweights[i][j] /= total;

		//now subtract the gaussian-weighted background
		for (int x=0; x< img.getWidth(); x++)
		{
			for (int y=0; y < result.getHeight(); y++)
			{
				double val = 0;
				double tot = 0;
				// The background is taken from vals2, which still holds the output of the
				// horizontal pass. Dividing by tot, the sum of the weights that fell inside the
				// image, keeps the average unbiased near the borders. The weight matrix is
				// symmetric, so the swapped indices in tot pick the same weights.
				for (int j=-smoothe; j <= smoothe; j++)
					for (int k=-smoothe; k <= smoothe; k++)
					{
						if (y+j <=-1) continue;
						if (y+j >= img.getHeight()) continue;
						if (x + k <=-1) continue;
						if (x + k >= img.getWidth()) continue;

						val += vals2[(y+j)*img.getWidth() + x + k]*gweights[k+smoothe][j+smoothe];
						tot += gweights[j + smoothe][k + smoothe];
					}

				// The background comes off every pixel; what is left below 50000 is zeroed.
				vals[y*img.getWidth() + x] = (int) Math.max(0,vals[y*img.getWidth() + x] - val/tot);

				
				if (vals[y*img.getWidth() + x] < 50000)
					vals[y*img.getWidth() + x] = 0;
			}
		}

		rast2.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Applies the same two-pass selective mean as filterBlurAndBackgroundSubtraction, without
	 * background removal. Pixels closer than radius to the image edges follow the same border rule
	 * as in gaussianBlur.
	 */
	public static final BufferedImage filterBlur(int radius, int threshold, BufferedImage img)
	{
		int[] vals = new int[img.getWidth() * img.getHeight()];
		int[] vals2 = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		//copy the samples into flat arrays
		for (int i=0; i < img.getWidth(); i++)
		{
			for (int j=0; j < img.getHeight(); j++)
			{
				vals[j*img.getWidth() + i] = rast.getSample(i,j,0);
				vals2[j*img.getWidth() +i ] = rast.getSample(i,j,0);
			}
		}

		WritableRaster rast2 = result.getRaster();

		for (int y=0; y < img.getHeight(); y++)
		{
			for (int x=radius; x < img.getWidth() - radius; x++)
			{
				//slide the kernel along, only tabbing in what's below treshold

				double val = 0;
				int count = 0;
				for (int j=-radius; j <= radius; j++)
				{					
					if (Math.abs( vals[y*img.getWidth()+(x+j)] - vals[y*img.getWidth() + x]) < threshold)
					{
						val += vals[y*img.getWidth() +(x+j)];
						count++;
					}
				}

				vals2[y*img.getWidth() +x] = (int)(val/count);
			}
		}

		for (int x=0; x < img.getWidth(); x++)
		{
			for (int y=radius; y < result.getHeight() - radius; y++)
			{
				int count = 0;
				double val = 0;
				for (int j=-radius; j <= radius; j++)
					if (Math.abs( vals2[(y+j)*img.getWidth()+x] - vals2[y*img.getWidth() + x]) < threshold)
					{						
						val += vals2[(y+j)*img.getWidth() + x];
						count++;
					}

				vals[y*img.getWidth() +x] = (int)(val/count);
			}
		}

		rast2.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Area divided by the square of a quarter of the perimeter. A filled s-by-s square has a
	 * perimeter of 4s and so scores 1. Example: a 1x4 line has area 4 and perimeter 10, giving
	 * 4/6.25 = 0.64. An empty list gives 0.
	 */
	public static final double compactness(LinkedList<DoublePoint> pixs)
	{
		if (pixs.size() > 0)
			return pixs.size()/Math.pow(perimeter(pixs) / 4.0, 2.0);
		else
			return 0;
	}

	public static final double compactnessShort(LinkedList<ShortPoint> pixs)
        {
                if (pixs.size() > 0)
                        return pixs.size()/Math.pow(perimeterShort(pixs) / 4.0, 2.0);
                else
                        return 0;
        }

	/**
	 * Counts exposed pixel edges: each filled cell adds one for every empty edge neighbour. A
	 * single pixel gives 4 and a 2x2 block gives 8. Coordinates are truncated to int, so several
	 * points inside one unit cell count as a single pixel.
	 */
	public static final int perimeter(LinkedList<DoublePoint> pixs)
	{
		if (pixs.size()==0) return 0;

		int count = 0;

		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (DoublePoint dp :pixs)
		{
			if ((int)dp.y < top) top = (int)dp.y;
			if ((int)dp.y > bottom) bottom = (int)dp.y;
			if ((int)dp.x < left) left = (int)dp.x;
			if ((int)dp.x > right) right = (int)dp.x;
		
		}

		// The one-cell margin puts empty cells around every filled cell. Filled cells never sit on
		// the grid border, so the caught out-of-range reads never change the count.
		boolean[][] map = new boolean[right-left+3][bottom-top+3];

		for (DoublePoint dp : pixs)
			map[((int)dp.x) - left+1][((int)dp.y) - top+1] = true;

		for (int i=0; i<map.length; i++)
			for (int j=0; j<map[i].length; j++)
			{
				if (map[i][j] ==false) continue;

				try {
					if (map[i-1][j] == false) count++;
				} catch (Exception e) { }
				try {
					if (map[i+1][j] == false) count++;
				} catch (Exception e) { }			
				try {
					if (map[i][j-1] == false) count++;
				} catch (Exception e) { }
				try {
					if (map[i][j+1] == false) count++;
				} catch (Exception e) { }
			}

		return count;	
	}

	/**
	 * Same exposed-edge count as perimeter, for ShortPoint lists. The coordinates are already
	 * whole numbers, so nothing is truncated.
	 */
	public static final int perimeterShort(LinkedList<ShortPoint> pixs)
        {
                if (pixs.size()==0) return 0;

                int count = 0;

                int top = 99999999;
                int left = 99999999;
                int right = 0;
                int bottom = 0;
                for (ShortPoint dp :pixs)
                {
                        if (dp.y < top) top = dp.y;
                        if (dp.y > bottom) bottom = dp.y;
                        if (dp.x < left) left = dp.x;
                        if (dp.x > right) right = dp.x;
                }

                boolean[][] map = new boolean[right-left+3][bottom-top+3];

                for (ShortPoint dp : pixs)
                        map[((int)dp.x) - left+1][((int)dp.y) - top+1] = true;

                for (int i=0; i<map.length; i++)
                        for (int j=0; j<map[i].length; j++)
                        {
                                if (map[i][j] ==false) continue;

                                try {
                                        if (map[i-1][j] == false) count++;
                                } catch (Exception e) { }
                                try {
                                        if (map[i+1][j] == false) count++;
                                } catch (Exception e) { }
                                try {
                                        if (map[i][j-1] == false) count++;
                                } catch (Exception e) { }
                                try {
                                        if (map[i][j+1] == false) count++;
                                } catch (Exception e) { }
                        }

                return count;
        }

	/**
	 * Averages the gray values of the empty cells that touch the shape through an edge, so it
	 * measures the brightness just outside the shape. Cells outside the image read as 0 through
	 * gray and lower the average.
	 */
	public static final double perimeterAvgIntensity(LinkedList<ShortPoint> pixs, BufferedImage img, int max_layer)
        {
                if (pixs.size()==0) return 0;

                int count = 0;

                int top = 99999999;
                int left = 99999999;
                int right = 0;
                int bottom = 0;
                for (ShortPoint dp :pixs)
                {
                        if (dp.y < top) top = dp.y;
                        if (dp.y > bottom) bottom = dp.y;
                        if (dp.x < left) left = dp.x;
                        if (dp.x > right) right = dp.x;
                }

                // The grid has five extra cells per axis, but points are shifted by only one. That
                // leaves one empty column and row on the top and left and three on the bottom and
                // right.
                boolean[][] map = new boolean[right-left+5][bottom-top+5];

                for (ShortPoint dp : pixs)
                        map[((int)dp.x) - left+1][((int)dp.y) - top+1] = true;

		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();

		// The map is not modified inside this loop. Each of the max_layer passes therefore appends
		// the same ring cells, and the repeats leave the average equal to a single pass. A
		// max_layer of 0 or less leaves the result empty, and 0/0 then gives NaN.
		for (int layer=0; layer < max_layer; layer ++)
		{
                	for (int i=0; i<map.length; i++)
                        	for (int j=0; j<map[i].length; j++)
                        	{
                                	if (map[i][j] ==false)
					{
					count = 0;

                                	try {
                                        	if (map[i-1][j] == true) count++;
                                	} catch (Exception e) { }
                                	try {
                                        	if (map[i+1][j] == true) count++;
                               	 	} catch (Exception e) { }
                                	try {
                                        	if (map[i][j-1] == true) count++;
                                	} catch (Exception e) { }
                                	try {
                                        	if (map[i][j+1] == true) count++;
                                	} catch (Exception e) { }
					if (count > 0)
						result.add(new ShortPoint((left+i-1),(top+j-1)));
					}
                        	}
		}

		double avg = 0;
		for (ShortPoint sp : result)
			avg += gray(img, sp.x, sp.y);

		return avg/result.size();
        }

	/**
	 * Returns band 0 of the pixel. It returns 0 when getSample throws, for example for coordinates
	 * outside the image, and also when img is null. Callers can probe neighbours without bounds
	 * checks, but an outside pixel then reads as black.
	 */
	public static final int gray(BufferedImage img, int x, int y)
	{
		try {
			Raster rast = img.getRaster();

			int val = -1;
			try {
				val = rast.getSample(x,y,0);
				return val;
			} catch (Exception e) {
				}

			return 0;
		} catch (Exception e) 
		{
			return 0;
		}
	}

	/**
	 * Root-mean-square difference between the centre and its 3x3 neighbourhood. The centre is
	 * included in the count and adds 0, so an interior pixel divides by 9 and a corner pixel by 4.
	 * Example: centre 10 with all eight neighbours at 13 gives 72/9 = 8, and the square root
	 * truncates to 2. The centre read itself is not guarded and throws outside the image.
	 */
	public static final int gradient(BufferedImage img, int x, int y)
	{
		//neighbours outside the image are skipped
		Raster rast = img.getRaster();
		int count = 0;
		double val = 0;
		int spotVal = rast.getSample(x,y,0);
		for (int i=-1; i <= 1; i++)
			for (int j=-1; j <= 1; j++)
			{
				try {
				val += Math.pow(rast.getSample(x+i,y+j,0) - spotVal,2);
				count++;
				} catch (Exception e)
				{

				}
			}

		if (count > 0)
			return (int) Math.sqrt(val / count);

		return 0;
	}


	public static final int sobel(BufferedImage img, int x, int y)
	{
		Raster rast = img.getRaster();

		// Kernel rows are picked by the x offset i and columns by the y offset j. Gx therefore
		// weights changes along y and Gy changes along x. The magnitude is the same either way.
		// Neighbours outside the image throw and are skipped, and the result is capped at max.
		int[][] Gx = new int[][] {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = new int[][] {{-1,-2,-1},{0,0,0},{1,2,1}};

		int sumGx = 0;
		int sumGy = 0;

		for (int i=-1; i <= 1; i ++)
			for (int j=-1; j <= 1; j++)
			{
				try {
				sumGx += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1];
				sumGy += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1];
				} catch (Exception e){}
			}


		int val = (int)Math.min( max, Math.sqrt(sumGx*sumGx + sumGy*sumGy)); 

		return val;
	}


	/**
	 * Copies band 0 into an array indexed [x][y], the same layout the floodFillThreshold methods
	 * index with next.x and next.y.
	 */
	public static int[][] getIntArray(BufferedImage img)
	{
		int[][] vals = new int[img.getWidth()][img.getHeight()];

		Raster rast = img.getRaster();
		for (int x =0; x< img.getWidth(); x++)
			for (int y=0; y< img.getHeight(); y++)
			{
				vals[x][y] = rast.getSample(x,y,0);			
			}

		return vals;
	}

	/**
	 * Returns only the new points, not the input points: empty cells with more than 3 filled cells
	 * among their 8 surrounding cells. A hole inside a block scores 8 and is added. The empty cell
	 * beside a flat edge of a wide block scores 3 and is not. An empty list fails the bounds
	 * check, and the input list itself is returned.
	 */
	public static final LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list)
	{

		double top = 9999999999.0;
		double left =9999999999.0;
		double right = 0.0;
		double bottom = 0.0;
		for (DoublePoint dp :list)
		{
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;

		}
		if (right < left || bottom < top) return list;

		// Offsets are truncated to int, and the grid keeps one empty cell of margin; new points
		// map back as left + i - 1.
		boolean[][] map = new boolean[(int)(right-left)+3][(int)(bottom-top)+3];

		for (DoublePoint dp : list)
			map[(int)(dp.x - left)+1][(int)(dp.y - top)+1] = true;

		LinkedList<DoublePoint> newPoints = new LinkedList<DoublePoint>();

		for (int i=0; i < map.length; i++)
			for (int j=0; j < map[i].length; j++)
			{
				if (map[i][j]==true) continue;

				int count = 0;
				for (int a=-1; a <=1; a++)
					for (int b=-1; b <= 1; b++)
					{
						try {
						 if (map[i+a][j+b] == true) count ++;
						} catch (Exception e) { }
					}

				if (count >3)
				{
					newPoints.add(new DoublePoint(left+i-1,top+j-1));
				}
			}

		return newPoints;
	}

	/**
	 * 3x3 dilation: each point contributes itself and its 8 neighbours, and the string set removes
	 * duplicates. Example: one point gives 9 points. The output order follows the HashSet, not the
	 * input. Short.parseShort throws NumberFormatException if a neighbour coordinate falls outside
	 * the short range.
	 */
	public static final LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list)
	{
		HashSet<String> positions = new HashSet<String>();
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();

		for (ShortPoint sp : list)
			for (int i=-1; i<= 1; i ++)
				for (int j=-1; j <= 1; j ++)
					positions.add((sp.x+i) + "," + (sp.y + j));

		for (String s : positions)
		{
			result.add(new ShortPoint(Short.parseShort(s.split(",")[0]),Short.parseShort(s.split(",")[1])));		
		}

		return result;
	}

	/**
	 * Removes the outline pixels from a copy of the list, leaving a one-pixel erosion under
	 * 4-connectivity. Example: a 3x3 block keeps only its centre. outline returns the input
	 * objects, so removeAll matches them. As in outline, the list must not be empty.
	 */
	public static final LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		result.addAll(list);

		result.removeAll(outline(list));

		return result;
	}

	/**
	 * Fills the perimeter column by column and then traces the boundary of the filled shape. The
	 * result is that boundary walk, not the filled area.
	 */
	public static final LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter)
	{
		return contiguousPerimeterPixels(floodFill(perimeter));
	}

	public static final int computeImageAverage(BufferedImage img)
	{
		// The sum is kept in a long, so a large 16-bit image cannot overflow it. The final
		// division truncates toward zero.
		long average = 0;
		for (int i =0; i< img.getWidth(); i ++)
			for (int j=0; j< img.getHeight(); j++)
			{
				average += gray(img,i,j);
			}

		return (int)(average / (img.getWidth() * img.getHeight()));
	}

	public static final int[][] averageGrids(BufferedImage img)
	{
		// Tile count per side is the smaller image dimension divided by 120, with a minimum of 2.
		// Example: 640x480 gives 4 tiles per side. The +1 on the spacing keeps i/xspacing below
		// size, so the index never overflows. Here xspacing is 161 and yspacing 121.
		int size = Math.max(1,Math.min(img.getWidth(), img.getHeight())/120); //increase this number to make the grids bigger

		if (size < 2) size = 2;
		long[][] averages = new long[size][size];
		int[][] averages2 = new int[size][size];
		int xspacing = img.getWidth()/size + 1;
		int yspacing = img.getHeight()/size + 1;

		for (int i=0; i< img.getWidth(); i ++)
			for (int j=0; j< img.getHeight(); j ++)
			{
				averages[i/xspacing][j/yspacing] += gray(img,i,j);
			}

		// Each sum is divided by the full tile area, xspacing*yspacing. The last column and row of
		// tiles cover fewer pixels (in the example, 640 - 3*161 = 157 columns), so their averages
		// come out lower.
		for (int i=0; i< size; i ++)
			for (int j=0; j< size; j++)
				averages2[i][j] = (int) (averages[i][j] / (xspacing*yspacing));

		return averages2;
	}

	public static final BufferedImage getGrayscale(BufferedImage img)
	{
		// Drawing through Graphics lets Java2D convert any source image type into a 16-bit
		// single-band gray image.
		BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		img2.getGraphics().drawImage(img,0,0,null);

		return img2;
	}

	/**
	 * Linear contrast stretch: the darkest gray sample maps to 0 and the brightest to max.
	 * Example: with min 1000 and maximum 33767, rat is about 2.0, so a sample of 17383 becomes
	 * about 32767. The gray copy is changed in place and then drawn into a new image of the same
	 * size.
	 */
	public static BufferedImage adjustMinMax(BufferedImage current)
	{
			//first convert to a normalized gray -- remap the values of everything to be between 0-max
		BufferedImage gray = getGrayscale(current);

		BufferedImage img = new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
	
		//find max and min

		int min = max;
		int maximum = 0;

		WritableRaster rast = gray.getRaster();
		for (int i =0; i < current.getWidth(); i++)
			for (int j =0; j < current.getHeight(); j++)
			{
				int val = rast.getSample(i,j,0);
				if (val < min) min = val;
				if (val > maximum) maximum = val;
			}

		float rat = max / (float)(maximum - min);

		for (int i =0; i < current.getWidth(); i++)
			for (int j=0; j < current.getHeight(); j++)
			{
				rast.setSample(i,j,0,Math.min(max,rat * (rast.getSample(i,j,0) - min)));
			}

		img.getGraphics().drawImage(gray,0,0,null);

		return img;
	}

	/**
	 * Plain mean of the coordinates. An empty list gives NaN for both values.
	 */
	public static DoublePoint getCOM(LinkedList<DoublePoint> list)
	{
		double x = 0;
		double y = 0;
		for (DoublePoint dp : list)
		{
			x += dp.x;
			y += dp.y;
		}

		return new DoublePoint(x/list.size(), y/list.size());
	}

	public static DoublePoint getCOMShort(LinkedList<ShortPoint> list)
        {
                double x = 0;
                double y = 0;
                for (ShortPoint dp : list)
                {
                        x += dp.x;
                        y += dp.y;
                }

                return new DoublePoint(x/list.size(), y/list.size());
        }

	/**
	 * Copies values into a new array whose rows all have the length of arr[0], so arr must be
	 * rectangular and non-empty.
	 */
	public static int[][] duplicate(int[][] arr)
	{
		int[][] result = new int[arr.length][arr[0].length];
		for (int i=0; i < result.length; i++)
			for (int j = 0; j< result[i].length; j++)
				result[i][j] = arr[i][j];

		return result;
	}

	//deals the cells round-robin into the given number of new lists
	public static LinkedList<LinkedList<Cell>> splitList(Collection<Cell> cells, int size)
	{
		// Deals the cells round robin in iteration order. Example: five cells into 2 lists give
		// [c0, c2, c4] and [c1, c3]. A size of 0 with any cells makes index%size throw
		// ArithmeticException.
		LinkedList<LinkedList<Cell>> split = new LinkedList<LinkedList<Cell>>();
		for (int i=0; i< size; i ++)
			split.add(new LinkedList<Cell>());

		int index = 0;
		for (Cell c : cells)
		{
			split.get(index%size).add(c);
			index++;
		}

		return split;
	}

	/**
	 * Returns the MAXIMUM GRADIENT OUTGOING
	 *
	 */
	public static int maxGradient(BufferedImage current, int i, int j)
	{
		// Largest drop from the centre to one of its four edge neighbours that lies in the image.
		// It starts at 0, so a pixel with no darker neighbour returns 0. Example: centre 100 with
		// neighbours 90 and 120 returns 10.
		int val = gray(current,i,j);
		int max_gradient = 0;
		if (i-1>=0) max_gradient = Math.max(max_gradient, val - gray(current, i-1,j));
		if (j-1>=0) max_gradient = Math.max(max_gradient, val - gray(current, i,j-1));
		if (i+1<current.getWidth()) max_gradient = Math.max(max_gradient, val - gray(current, i+1,j));
		if (j+1<current.getHeight()) max_gradient = Math.max(max_gradient, val - gray(current, i,j+1));

		return max_gradient;
	}

	//return the minimum value in the square of the given radius around the point
	public static int minimumBrightness(BufferedImage img, int x, int y, int radius)
	{
		// Out-of-image cells are skipped. If the whole square lies outside the image, the starting
		// value max is returned.
		int min = max;
		for (int i=x-radius; i <= x+radius; i++)
			for (int j=y-radius; j <= y+radius; j++)
			{
				if (i <=-1 || j <=-1 || i >= img.getWidth() || j >= img.getHeight()) continue;		
			
				int val = gray(img, i, j);
				if (val < min) min = val;
			}

		return min;	
	}


	/**
	 * This should smooth out the image, so it's easy to set a hard threshold value
	 *
	 */	
	public static BufferedImage getGradientTransformed(BufferedImage img)
	{
		// Each output pixel is the mean absolute difference to the in-image neighbours among its
		// 8, with the division truncated. Example: a corner pixel of 10 with neighbours 12, 16 and
		// 10 gives (2 + 6 + 0)/3 = 2. times counts only in-image neighbours, so a 1x1 image
		// divides by zero.
		int[] vals = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();

		for (int i=0; i < img.getWidth(); i++)
		{
			for (int j=0; j < img.getHeight(); j++)
			{	
				int times = 0;
				int value = 0;
				for (int x=-1; x <= 1; x++)
					for (int y=-1; y <=1; y++)
					{
						try {
						// The continue for the centre cell sits inside the try block, so it skips
						// the centre without counting it in times.
						if (x == 0 && y==0) continue;
						value += Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0));
						times ++;
						} catch (Exception e){}
					}

				vals[j*img.getWidth() + i] = value/times; 

			}
		}

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Sobel magnitude with both kernels halved, clamped to 0..max. The one-pixel image border is
	 * never visited and stays 0. The same row/column orientation as in sobel applies here.
	 */
	public static BufferedImage getSobelTransformed(BufferedImage img)
	{
		int[] vals = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();
	
			int[][] Gx = new int[][] {{-1,0,1},{-2,0,2},{-1,0,1}};
			int[][] Gy = new int[][] {{-1,-2,-1},{0,0,0},{1,2,1}};

		for (int x=1; x < img.getWidth()-1; x++)
			for (int y=1; y < img.getHeight()-1; y++)
			{	
				double sumGx = 0;
				double sumGy = 0;

				for (int i=-1; i <= 1; i ++)
					for (int j=-1; j <= 1; j++)
					{
						try {
							sumGx += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1]*.5;
							sumGy += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1]*.5;
						} catch (Exception e){}
					}

				vals[y*img.getWidth() + x] = (int)Math.max(0,Math.min( max, Math.sqrt(sumGx*sumGx + sumGy*sumGy)));
			}

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Inverts band 0 against max, so 0 becomes 65535 and max becomes 0.
	 */
	public static BufferedImage getNegative( BufferedImage img)
	{
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();

		for (int x=0; x < img.getWidth(); x++)
			for (int y=0; y < img.getHeight(); y++)
			{
				wr.setSample(x,y,0, max - rast.getSample(x,y,0));
			}

		return result;
	}

	/**
	 * Computes the same halved Sobel magnitude as getSobelTransformed. Each value is then zeroed
	 * if any pixel within 5 steps in x and y exceeds 1.5 times it, so only local peaks of edge
	 * strength survive.
	 */
	public static BufferedImage getSobelTransformed2(BufferedImage img)
	{
		int[] vals = new int[img.getWidth() * img.getHeight()];
		int[] vals2 = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();

			int[][] Gx = new int[][] {{-1,0,1},{-2,0,2},{-1,0,1}};
			int[][] Gy = new int[][] {{-1,-2,-1},{0,0,0},{1,2,1}};

		for (int x=1; x < img.getWidth()-1; x++)
			for (int y=1; y < img.getHeight()-1; y++)
			{	
				double sumGx = 0;
				double sumGy = 0;

				for (int i=-1; i <= 1; i ++)
					for (int j=-1; j <= 1; j++)
					{
						try {
							sumGx += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1]*.5;
							sumGy += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1]*.5;
						} catch (Exception e){}
					}

				vals[y*img.getWidth() + x] = (int)Math.max(0,Math.min( max, Math.sqrt(sumGx*sumGx + sumGy*sumGy)));

			}

		//zero every value that has a value more than 1.5 times as large within 5 pixels


		for (int x=0; x < img.getWidth(); x++)
			for (int y=0; y < img.getHeight(); y++)
			{
				int val = vals[y*img.getWidth() + x];
				for (int i=-5; i <=5; i ++)
					for (int j=-5; j <=5; j ++)
					{
						// x is range-checked explicitly because an out-of-range x still gives a
						// valid flat index in the neighbouring row, so no exception would be
						// thrown. A y out of range makes the index negative or too large, throws,
						// and leaves nearby at 0.
						if (x+i < 0 || x+i >= img.getWidth()) continue;
						int nearby = 0;
						try {
						nearby = vals[(y+j)*img.getWidth() + (x+i)];
						} catch (Exception e) { }

						if (nearby > val*1.5)
						{
							val = 0;
							// The break leaves only the j loop. The i loop goes on, but val is
							// already 0 and a 0 stays 0.
							break;
						}
					}
				
				vals2[y*img.getWidth() + x] = val;
			}

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals2);

		return result;
	}


	/**
	 * Computes the halved Sobel magnitude only where the source sample is below 20000. Brighter
	 * pixels and the one-pixel border are left at 0.
	 */
	public static BufferedImage getSobelTransformed3(BufferedImage img)
	{
		int[] vals = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();

			int[][] Gx = new int[][] {{-1,0,1},{-2,0,2},{-1,0,1}};
			int[][] Gy = new int[][] {{-1,-2,-1},{0,0,0},{1,2,1}};

		for (int x=1; x < img.getWidth()-1; x++)
			for (int y=1; y < img.getHeight()-1; y++)
			{	
				double sumGx = 0;
				double sumGy = 0;

				for (int i=-1; i <= 1; i ++)
					for (int j=-1; j <= 1; j++)
					{
						try {
							sumGx += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1]*.5;
							sumGy += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1]*.5;
						} catch (Exception e){}
					}


				if (rast.getSample(x,y,0) < 20000)
					vals[y*img.getWidth() + x] = (int)Math.max(0,Math.min( max, Math.sqrt(sumGx*sumGx + sumGy*sumGy)));

			}

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Binary image: samples strictly above threshold become max, and all others, including samples
	 * equal to threshold, become 0.
	 */
	public static BufferedImage thresholded(BufferedImage img, int threshold)
	{
		int[] vals = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();

		for (int x=0; x< img.getWidth(); x++)
			for (int y=0; y< img.getHeight(); y++)
			{
				if (rast.getSample(x,y,0) > threshold)
					vals[y*img.getWidth() + x] = max;
			}

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Computes the same mean-absolute-difference gradient as getGradientTransformed, then rescales
	 * and inverts it, so the strongest gradient maps to 0 and flat regions map to max. On a
	 * completely flat image maxVal is 0, 0/0.0 is NaN, the int cast gives 0, and every pixel
	 * becomes max.
	 */
	public static BufferedImage getInvertedGradient(BufferedImage img)
	{
		int[] vals = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();
		int maxVal = 0;

		for (int i=0; i < img.getWidth(); i++)
		{
			for (int j=0; j < img.getHeight(); j++)
			{
				int times = 0;
				int value = 0;
				for (int x=-1; x <= 1; x++)
					for (int y=-1; y <=1; y++)
					{
						try {
						if (x == 0 && y==0) continue;
						value += Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0));
						times ++;
						} catch (Exception e){}
					}

				vals[j*img.getWidth() + i] = value/times;
				maxVal = Math.max(maxVal, value/times);
			}
		}

		//normalize to max
		for (int i=0; i < img.getWidth(); i++)
			for (int j=0; j < img.getHeight(); j++)
				vals[j*img.getWidth() + i] = max - (int)(max*(vals[j*img.getWidth() + i] / (double)maxVal));

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Performs a gradient transformation, but normalizes based on the max
	 * for that image, so we can expect values between 0-max
	 *
	 */
	public static BufferedImage getGradientTransformedNormalized(BufferedImage img)
	{
		// On a flat image maxVal is 0, and every pixel becomes 0 through the same NaN-to-0 cast.
		int[] vals = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();
		int maxVal = 0;

		for (int i=0; i < img.getWidth(); i++)
		{
			for (int j=0; j < img.getHeight(); j++)
			{
				int times = 0;
				int value = 0;
				for (int x=-1; x <= 1; x++)
					for (int y=-1; y <=1; y++)
					{
						try {
						if (x == 0 && y==0) continue;
						value += Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0));
						times ++;
						} catch (Exception e){}
					}

				vals[j*img.getWidth() + i] = value/times;
				maxVal = Math.max(maxVal, value/times);
			}
		}

		//normalize to max
		for (int i=0; i < img.getWidth(); i++)
			for (int j=0; j < img.getHeight(); j++)
				vals[j*img.getWidth() + i] = (int)(max*(vals[j*img.getWidth() + i] / (double)maxVal));

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Takes the largest absolute difference to any in-image neighbour instead of the mean, then
	 * scales so the image maximum becomes max.
	 */
	public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img)
	{
		int[] vals = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();
		int maxVal = 0;

		for (int i=0; i < img.getWidth(); i++)
		{
			for (int j=0; j < img.getHeight(); j++)
			{
				int value = 0;
				for (int x=-1; x <= 1; x++)
					for (int y=-1; y <=1; y++){
						try {
						if (x == 0 && y==0) continue;
							value = Math.max(value,Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0)));
						} catch (Exception e){}
					}

				vals[j*img.getWidth() + i] = value;
				maxVal = Math.max(maxVal, value);
			}
		}

		//normalize to max
		for (int i=0; i < img.getWidth(); i++)
			for (int j=0; j < img.getHeight(); j++)
				vals[j*img.getWidth() + i] = (int)(max*(vals[j*img.getWidth() + i] / (double)maxVal));

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Values at or below threshold are zeroed before maxVal is updated, so the scaling uses the
	 * strongest surviving value.
	 */
	public static BufferedImage getGradientTransformedThresholded(BufferedImage img, int threshold)
	{
		int[] vals = new int[img.getWidth() * img.getHeight()];

		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();
		int maxVal = 0;

		for (int i=0; i < img.getWidth(); i++)
		{
			for (int j=0; j < img.getHeight(); j++)
			{
				int value = 0;
				for (int x=-1; x <= 1; x++)
					for (int y=-1; y <=1; y++){
						try {
						if (x == 0 && y==0) continue;
							value = Math.max(value,Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0)));
						} catch (Exception e){}
					}

				if (value <= threshold) value = 0;
				vals[j*img.getWidth() + i] = value;
				maxVal = Math.max(maxVal, value);
			}
		}

		//normalize to max
		for (int i=0; i < img.getWidth(); i++)
			for (int j=0; j < img.getHeight(); j++)
				vals[j*img.getWidth() + i] = (int)(max*(vals[j*img.getWidth() + i] / (double)maxVal));

		wr.setSamples(0,0,img.getWidth(), img.getHeight(), 0, vals);

		return result;
	}

	/**
	 * Draws the image, or a light gray rectangle of its size when showImage is false, then each
	 * cell's frame-index polygon, waypoints, tags and traces. Message text is drawn last in
	 * untransformed screen space.
	 */
	public static void paintOnGraphics(Graphics2D g2, BufferedImage todraw, 
			boolean color_by_score,
			boolean showImage, boolean showAllTraces, boolean showTags, 
			boolean goodOnly, boolean rotate90, LinkedList<String> messages, double zoom, 
			int centerx, int centery, Collection<Cell> cellList, int index, Cell pick) 
	{
		Color[] colors = new Color[] {Color.red.darker().darker(), Color.blue,Color.green, 
			Color.cyan, Color.blue.darker(), Color.red.brighter().brighter(), Color.green.darker().darker(),
			Color.yellow, Color.blue.brighter().brighter(), Color.yellow.darker(), 
			Color.orange, Color.magenta.brighter()};

		// The view transforms are applied as translate, rotate, scale, and undone in reverse order
		// after the cells are drawn. That lets the messages below use plain screen coordinates.
		g2.translate(-centerx, -centery);
		if (rotate90)
			g2.rotate(Math.PI/2.0);

		g2.scale(zoom,zoom);

		if (todraw!= null && showImage)
		{
			g2.drawImage(todraw,0,0,null);
		} 
		else if (todraw != null)
		{
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0,0,todraw.getWidth(),todraw.getHeight());
		}

		for (Cell c : cellList)
		{
			int r = 0;
			int gr = 0;
			int b = 0;
			int a = 130;

			// The picked cell is drawn red if gen > -1 and gray otherwise. Other cells take a
			// palette colour by id, or in score mode a colour by fate_score band. Example: a score
			// of 0.2 falls in the band above 0.1 and is drawn yellow. Unpicked cells with gen of
			// -1 or less in palette mode keep r, g and b at 0 and are drawn black.
			if (pick != null && pick.id == c.id)
			{
				if (c.gen > -1)
				{
					r = 225;
					b = 0;
					gr = 0;
					a = 150;
				} else 
				{
					r = 50;
					b = 50;
					gr = 50;
					a = 150; 
				}
			}
			else
			{

			if (color_by_score==false || c.getStats(index) == null)
			{
			if (c.gen > -1)
			{
				r = colors[c.id % colors.length].getRed();
				gr = colors[c.id % colors.length].getGreen();
				b = colors[c.id % colors.length].getBlue();
			}
			}
			else
			{
				if (c.getStats(index).fate_score > .5)
				{
					r = 0;
					gr= 255;
				}
				else if (c.getStats(index).fate_score > .3)
				{
					r = 140;
					gr = 255;
					b = 50;
				} 
				else if (c.getStats(index).fate_score > .1)
				{
					r = 255;
					gr = 255;
					b = 0;
				}
				else if (c.getStats(index).fate_score > .03)
				{
					r = 255;
					gr = 125;
					b = 125;
				}
				else 
				{
					r = 255;
					gr = 0;
					b = 0;
				}


				a = 200;
			}

			}

			DoublePoint waypointPosition =  c.getWaypointPosition(index);

			// For the picked cell the crosshair spans the image, using todraw's size, so todraw
			// must not be null when pick has a waypoint at this index.
			if (waypointPosition != null && c.equals(pick)){
				g2.setColor(new Color(255,255,255, 50));
				g2.drawLine((int)Math.round(waypointPosition.x), 0, (int)Math.round(waypointPosition.x), todraw.getHeight());
				g2.drawLine(0, (int)Math.round(waypointPosition.y), todraw.getWidth(), (int)Math.round(waypointPosition.y));
			}

			g2.setColor(new Color(r,gr,b,a));

			for (Waypoint w : c.waypoints)
				if (w.contains(index)) 
				{
					g2.drawLine(w.x1,w.y1,w.x2,w.y2);
					DoublePoint thePoint = w.getPoint(index);

					g2.fillOval((int)thePoint.x-1,(int)thePoint.y-1, 3,3);
				}

			if (c.points.get(index) != null && c.points.get(index).size() > 0)
			{
				DoublePoint cnew = c.getCenter(index);

				int[] xs = new int[c.points.get(index).size()];
				int[] ys = new int[c.points.get(index).size()];

				for (int i = 0; i < xs.length; i ++)
				{
					 xs[i] = (int)Math.round(c.points.get(index).get(i).x);
					 ys[i] = (int)Math.round(c.points.get(index).get(i).y);
				}

				g2.fillPolygon(xs, ys, xs.length);

				if (showTags)
				{
					g2.setFont(new Font("Calibri", 0, 10));
					// Tags mark frame events: index is matched against Tenter and Tbirth directly,
					// and against Tgone, Tdie and Tdiv minus one. Each tag is drawn at the
					// polygon's first vertex.
					if (index == c.Tenter)
					{
						g2.setColor(Color.yellow);
						g2.drawString("e",xs[0],ys[0]);
					}

					if (index == c.Tgone-1)
					{
						g2.setColor(Color.red);
						g2.drawString("->",xs[0],ys[0]);
					}

					if (index == c.Tdie-1)
					{
						g2.setColor(Color.red);
						g2.drawString("x",xs[0],ys[0]);
					}

					if (index == c.Tdiv-1)
					{
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("-<",xs[0],ys[0]);					
					}

					if (index == c.Tbirth)
					{
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("!",xs[0],ys[0]);					
					}
				}

				if (showAllTraces)
				{
					if (c.exists(index-1))
					{
						g2.setColor(Color.WHITE);
						DoublePoint cold = c.getCOM(index-1);					
						if (cold != null)
							g2.drawLine((int)cold.x, (int)cold.y, (int)cnew.x, (int)cnew.y);
					}
				}

				if (c.equals(pick))
				{
					g2.setColor(Color.GREEN.brighter());
					for (DoublePoint dp :c.points.get(index))
					{
						if (dp == null) continue;
						g2.drawLine((int)Math.round(dp.x), (int)Math.round(dp.y), (int)Math.round(dp.x), (int)Math.round(dp.y));
					}

					// Without showAllTraces, the picked cell still gets its own trace line from
					// the previous frame's centre of mass.
					if (!showAllTraces)
						{
							g2.setColor(Color.WHITE);
							DoublePoint cold = c.getCOM(index-1);		
							if (cold != null)
								g2.drawLine((int)Math.round(cold.x), (int)Math.round(cold.y),(int)Math.round(cnew.x), (int)Math.round(cnew.y));
						}
				}
			}
		}


		g2.setFont(new Font("Calibri", 0, 12));
		g2.scale(1/zoom,1/zoom);
		if (rotate90)
			g2.rotate(-Math.PI/2.0);

		g2.translate(centerx,centery);

		if (messages != null)
		{
			//draw each message with a dark shadow
			int offset = 0;
			// Each message is drawn twice, dark gray and then red one pixel up and left, which
			// gives a shadow. Messages are spaced 10 pixels apart.
			for (String s : messages)
			{
				g2.setColor(Color.DARK_GRAY);
				g2.drawString(s, 10, 10 + offset * 10);
				g2.setColor(Color.red);
				g2.drawString(s, 9, 9 + offset * 10);
				offset ++;
			}
		}
	}

	
	/** Returns the probability (0-1) that X is between the given endpoints, 
	 * assuming a normal distribution on X with the given mu and sig
	 */
	public static double getGaussianCDF(double mu, double sigma, double a, double b)
	{
		// Uses a closed-form approximation of the error function, erf(z) ≈ sign(z)·sqrt(1 −
		// exp(−z²(k2 + k·z²)/(1 + k·z²))). It returns half of erf(B) minus erf(A). Example: with a
		// = mu, A is 0, signum(0) is 0, and the result is half of erf(B), approaching 0.5 as b
		// grows. If a > b the result is negative.
		double k = 0.140012289;
		double r2 = 1.41421356;

		double A = (a - mu)/(r2*sigma);
		double B = (b - mu)/(r2*sigma);
		double A2 = A*A; //since we're using this over and over :(
		double B2 = B*B;

		double k2 = 1.27323954;

		double left =   Math.signum(B)*Math.sqrt(1 - Math.exp(-B2*(k2 + k*B2)/(1+k*B2)));
		double right =  Math.signum(A)*Math.sqrt(1 - Math.exp(-A2*(k2 + k*A2)/(1+k*A2)));

		return .5*(left - right);
	}

	/**
	 * Normal density: exp(−(x−mu)²/(2σ²)) divided by σ·s1. Example: mu 0, sigma 1, x 0 gives 1/s1,
	 * about 0.399.
	 */
	public static double getGaussianPDF(double mu, double sigma, double x)
	{
		double s1 = 2.50662827;
		double k = 1/(sigma*s1);
		double e = Math.exp(-Math.pow(x-mu,2.0) / (2*sigma*sigma));

		return e*k;
	}

	/**
	 * Breadth-first region growing with 8-connectivity from (i, j). The seed is always included,
	 * whatever its value. A neighbour joins when its value is strictly above threshold. Cells are
	 * marked tried when queued, so each is queued at most once. Reads outside the array throw and
	 * are skipped. The seed must be inside the array, because tried[i][j] is not guarded.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int i, int j, double threshold)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		boolean[][] tried = new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i,j));
		tried[i][j] = true;

		while (candidates.size() > 0)
		{
			ShortPoint next = candidates.removeFirst();
			for (int x = -1; x <= 1; x ++)
				for (int y = -1; y <= 1; y++)
				{
					try {
					if (x == 0 && y == 0) continue;
					if (tried[next.x + x][next.y + y]) continue;
					if (array[next.x + x][next.y + y] > threshold)
					{
						candidates.add(new ShortPoint(next.x + x, next.y + y));
						tried[next.x + x][next.y + y] = true;
					}
					} catch (Exception e) {
			continue;
					}
				}

			// Points are added when dequeued, so the result is in breadth-first order, starting
			// with the seed.
			result.add(next);
		}




		return result;
	}	

	/**
	 * Works the same way as the single-threshold version, but a neighbour must also have a
	 * gradient value strictly below gradient_threshold. If gradient is smaller than array,
	 * neighbours beyond it throw and are skipped.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int[][] gradient, int i, int j, int threshold, int gradient_threshold)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		boolean[][] tried = new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i,j));
		tried[i][j] = true;

		while (candidates.size() > 0)
		{
			ShortPoint next = candidates.removeFirst();
			for (int x = -1; x <= 1; x ++)
				for (int y = -1; y <= 1; y++)
				{
					try {
					if (x == 0 && y == 0) continue;
					if (tried[next.x + x][next.y + y]) continue;
					if (array[next.x + x][next.y + y] > threshold && gradient[next.x + x][next.y + y] < gradient_threshold)
					{
						candidates.add(new ShortPoint(next.x + x, next.y + y));
						tried[next.x + x][next.y + y] = true;
					}
					} catch (Exception e) {
						continue;
					}
				}

			result.add(next);
		}




		return result;
	}



}
