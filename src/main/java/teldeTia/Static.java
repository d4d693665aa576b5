/*
 * Static helpers for tracking shapes in 16-bit grayscale frames. They cover pixel-set geometry
 * (outlines, perimeters, rings, fills, dilation, erosion, compactness), whole-image filters
 * (edge-preserving blur, Gaussian blur, background subtraction, Sobel and neighbour-difference
 * gradients, thresholds, min-max stretch), Gaussian density and interval helpers, a match score,
 * and a routine that paints Cells with their waypoints and tags. Most shape methods share one
 * pattern: find the bounding box, allocate a 2D map offset by left and top with a margin of empty
 * cells, mark the pixels, then count filled 4- or 8-neighbours of each cell. Image methods read
 * band 0 of the input raster and write a new image of the same type, so callers' images are not
 * changed. Many neighbour reads sit in empty try/catch blocks, so a neighbour that falls outside
 * an array or raster simply counts as absent. No method keeps state between calls; the fields are
 * constants.
 */
package teldeTia;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

public class Static 
{
	public static final boolean visualizingPhysics = false;
	/**
	 * Top of the 16-bit sample range; arrayToImage scales values up to it and sobel clamps its
	 * magnitude to it.
	 */
	public static final int max = 65535;
	public static final int gridSize = 1;
	public static final double pi = 3.14159;
	public static final double thresholdMultiplier = 1.65;
	public static final int integrationSteps = 100;
	public static final int holeFillSteps = 5;
	public static final int minimumLongevity = 10;
	public static final String newline = System.getProperty("line.separator");
	public static final int Border = 25;
	public static final int nearbyRefreshRate = 20;
	public static final double maxNeighborDistance = 50;
	public static final double maxWhitespotDistance = 20;
	
	public static double minimumDistance(LinkedList<ShortPoint> l1, LinkedList<ShortPoint> l2)
	{
		// Squared distances are compared and only the smallest is rooted, which saves a square
		// root per pair. If either list is empty, no pair is seen and the result is
		// sqrt(Double.MAX_VALUE).
		double shortest = Double.MAX_VALUE;
		for(ShortPoint s1 : l1)
			for(ShortPoint s2 : l2)
			{
				double d = (s1.x - s2.x)*(s1.x - s2.x) + (s1.y - s2.y)*(s1.y - s2.y);
				if (d < shortest)
					shortest = d;
			}
		return Math.sqrt(shortest);
	}
	
	/**
	 * Match score in (0, 1], the exponential of minus a weighted sum of three penalties: a gap
	 * penalty, a relative area difference and a persistence mismatch. Example: distance 10, both
	 * areas 9, persistence equal to frames_mistracked: gap 10 - 1 - 1 = 8, farea = (0+2)/11
	 * squared ≈ 0.033, times 5 ≈ 0.165, so the result is exp(-8.165) ≈ 0.00028.
	 */
	public static double probability(double distance, int area, int target_area, int target_persistence, int frames_mistracked)
	{
		double kd = 1.0;
		double ka = 5.0;
		double kp = .2;
		// The difference is divided by area rather than target_area, so swapping the two areas
		// changes the score. The +2 keeps farea above 0 even for equal areas, so the score is
		// below 1 whenever area is positive.
		double farea = (Math.abs(area - target_area) + 2.0)/(area + 2);
		farea *= farea;
		// The distance term subtracts a third of the square root of each area, so blobs whose
		// centres are close relative to their size pay nothing; Math.max stops overlap from
		// becoming a bonus.
		return Math.exp(-(Math.max(0,distance - Math.sqrt(area)/3.0 - Math.sqrt(target_area)/3.0)*kd + farea*ka + Math.abs(target_persistence - frames_mistracked)*kp));
	}
	
	public static double average(double[] s)
	{
		double u = 0;
		for(int i=0;i<s.length;i++)
			u += s[i];
		// An empty array gives 0.0/0, which is NaN.
		return u/s.length;
	}
	
	/**
	 * Returns the pixels of the set with fewer than four filled 4-neighbours, which are the pixels
	 * touching the outside or a hole. The returned objects are the ones passed in, not copies. A
	 * null list gives a new empty list.
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels == null)
			return new LinkedList<ShortPoint>();
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels)
		{
			if (dp.y < top)
				top = dp.y;
			if (dp.y > bottom)
				bottom = dp.y;
			if (dp.x < left)
				left = dp.x;
			if (dp.x > right)
				right = dp.x;
		}
		// One empty cell of margin on each side (hence +3 rather than +1) lets the loop read i-1,
		// i+1, j-1 and j+1 for every real pixel without bounds checks. Two points with the same
		// coordinates share a cell, and the later one wins.
		ShortPoint[][] map = new ShortPoint[right - left + 3][bottom - top + 3];
		for(ShortPoint dp : pixels)
		{
			map[dp.x - left + 1][dp.y - top + 1] = dp;
		}
		// The loops skip the margin rows and columns, which hold no pixels.
		for(int i=1;i<map.length - 1;i++)
			for(int j=1;j<map[i].length - 1;j++)
			{
				if (map[i][j] != null)
				{
					int count = 0;
					if (map[i-1][j] != null)
						count++;
					if (map[i+1][j] != null)
						count++;
					if (map[i][j-1] != null)
						count++;
					if (map[i][j+1] != null)
						count++;
					if (count < 4)
					{
						result.add(map[i][j]);
					}
				}
			}
		return result;
	}
	
	
	/**
	 * Keeps the pixels seen first when looking along each column and each row from both ends, so a
	 * pixel is kept only if nothing blocks it along one axis direction. Example: a solid 3x3
	 * square gives its 8 border pixels; the centre is hidden from all four sides. Each kept pixel
	 * appears once in the result even if several scans mark it, and the result is in column-major
	 * order of the map.
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels == null || pixels.size() == 0)
			return new LinkedList<ShortPoint>();
		int top = 99999999, left = 99999999, right = 0, bottom = 0;
		for(ShortPoint dp : pixels)
		{
			if (dp.y < top)
				top = dp.y;
			if (dp.y > bottom)
				bottom = dp.y;
			if (dp.x < left)
				left = dp.x;
			if (dp.x > right)
				right = dp.x;
		}
		// No margin is needed here: the scans stop at the array ends rather than reading
		// neighbours.
		ShortPoint[][] map = new ShortPoint[right - left + 1][bottom - top + 1];
		for(ShortPoint dp : pixels)
			map[dp.x - left][dp.y - top] = dp;
		ShortPoint[][] map2 = new ShortPoint[right - left + 1][bottom - top + 1];
		
		//first filled pixel seen from each side of every row and column
		for(int i=0;i<map.length;i++)
		{
			// Walk from the low-y end of column i to the first filled cell; an empty column leaves
			// j at the length and marks nothing.
			int j=0;
			while(j < map[i].length && map[i][j] == null)
			{
				j++;
			}
			if (j < map[i].length)
				map2[i][j] = map[i][j];
		}
		for(int i=0;i<map.length;i++)
		{
			int j=map[i].length - 1;
			while(j > -1 && map[i][j] == null)
			{
				j--;
			}
			if (j > -1)
				map2[i][j] = map[i][j];
		}
		// map[0].length is the height of the box, which is the same for every column.
		for(int j=0;j<map[0].length;j++)
		{	
			int i=0;
			while(i < map.length && map[i][j] == null)
			{
				i++;
			}
			if (i < map.length)
				map2[i][j] = map[i][j];
		}
		for(int j=0;j<map[0].length;j++)
		{	
			int i=map.length- 1;
			while(i > -1 && map[i][j] == null)
			{
				i--;
			}
			if (i > -1)
				map2[i][j] = map[i][j];
		}
		//collect the marked edge pixels.
		
		for(int i=0;i<map2.length;i++)
			for(int j=0;j<map2[i].length;j++)
			{
				if (map2[i][j] != null)
				{
					result.add(map2[i][j]);
				}
			}
		return result;
	}
	
	/**
	 * Returns the empty cells just outside the set: cells that are empty but have one to three
	 * filled 4-neighbours, converted back to image coordinates. Example: a single pixel at (5,5)
	 * yields (4,5), (5,4), (5,6) and (6,5). An empty cell with all four neighbours filled, a
	 * one-pixel hole, is excluded by count < 4.
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels == null)
			return new LinkedList<ShortPoint>();
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels)
		{
			if (dp.y < top)
				top = dp.y;
			if (dp.y > bottom)
				bottom = dp.y;
			if (dp.x < left)
				left = dp.x;
			if (dp.x > right)
				right = dp.x;
		}
		ShortPoint[][] map = new ShortPoint[right - left + 3][bottom - top + 3];
		for(ShortPoint dp : pixels)
		{
			map[dp.x - left + 1][dp.y - top + 1] = dp;
		}
		// The scan includes the margin, so i-1 or j-1 can be -1; the catch blocks treat such reads
		// as empty.
		for(int i=0;i<map.length;i++)
			for(int j=0;j<map[i].length;j++)
			{
				int count = 0;
				try { if (map[i-1][j] != null) count++; }
				catch(Exception e){}
				try { if (map[i+1][j] != null) count++; }
				catch(Exception e){}
				try { if (map[i][j+1] != null) count++; }
				catch(Exception e){}
				try { if (map[i][j-1] != null) count++; }
				catch(Exception e){}
				if (count < 4 && count > 0)
					if (map[i][j] == null)
						result.add(new ShortPoint((short)(left + i - 1), (short)(top + j - 1)));
			}
		return result;
	}
	
	
	/**
	 * Traces the set's border as one connected walk and returns the visited pixels in walk order,
	 * starting at the filled cell with the smallest x and, among those, the smallest y. The walk
	 * ends when it steps back onto the start pixel or when no untried direction remains from the
	 * current pixel. Empty or null input gives an empty list.
	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels == null || pixels.size() == 0)
			return new LinkedList<ShortPoint>();
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels)
		{
			if (dp.y < top)
				top = dp.y;
			if (dp.y > bottom)
				bottom = dp.y;
			if (dp.x < left)
				left = dp.x;
			if (dp.x > right)
				right = dp.x;
		}
		ShortPoint[][] map = new ShortPoint[right - left + 3][bottom - top + 3];
		for(ShortPoint dp : pixels)
		{
			map[dp.x - left + 1][dp.y - top + 1] = dp;
		}
		HashSet<ShortPoint> tried = new HashSet<ShortPoint>();
		int currentx = 0;
		int currenty = 0;
		ShortPoint startPoint = null;
		// Column-major scan for the start pixel; setting i to map.length and breaking leaves both
		// loops after the first find.
		for(int i=0;i<map.length;i++)
		{
			for(int j=0;j<map[i].length;j++)
			{
				if (map[i][j] == null)
					continue;
				tried.add(map[i][j]);
				result.add(map[i][j]);
				currentx = i;
				currenty = j;
				startPoint = map[i][j];
				i = map.length;
				break;
			}
		}
		
        // Eight neighbour offsets indexed by direction, stepping around the pixel in order: 0 is
        // (0,-1), 1 (-1,-1), 2 (-1,0), 3 (-1,1), 4 (0,1), 5 (1,1), 6 (1,0), 7 (1,-1). Entries not
        // set stay 0. Adding 4 mod 8 gives the opposite direction.
        int[] xs = new int[8];
        xs[1] = (-1); xs[2] = (-1); xs[3] = (-1);
        xs[5] = (1); xs[6] = (1); xs[7] = (1);
        int[] ys = new int[8];
        ys[0] = (-1); ys[1] = (-1);
        ys[3] = (1); ys[4] = (1); ys[5] = (1);
        ys[7] = (-1);
       
        // starti marks the direction at which the search around the current pixel stops. The first
        // search tries directions 1 to 7 and skips 0, and the cell straight above the start is
        // empty anyway because the start has the smallest y in its column.
        int starti = 0;
        for (int i = 1;i != starti;i = (i + 1)%8)
        {
        	// count tallies the filled 8-neighbours of the candidate cell, and that tally includes
        	// the current pixel. count > 1 therefore means the candidate touches some other filled
        	// cell as well, which keeps the walk off one-pixel spurs. Reads past the map edge are
        	// caught and count as empty.
        	int count = 0;
        	for(int t=0;t<8;t++)
        		try{ if (map[currentx + xs[i] + xs[t]][currenty + ys[i] + ys[t]] != null) count++; } catch(Exception e){}
        	
            //step only onto a filled neighbour that has more than one filled neighbour of its own.
            try
            { 
                if (map[currentx + xs[i]][currenty + ys[i]] != null && count > 1)
                {
                    if (!tried.contains(map[currentx + xs[i]][currenty + ys[i]]))
                    {
                        tried.add(map[currentx + xs[i]][currenty + ys[i]]);
                        result.add(map[currentx + xs[i]][currenty + ys[i]]);
                        currentx += xs[i];
                        currenty += ys[i];
                        // After a step, the search restarts just past the direction pointing back
                        // to the previous pixel, and that back direction becomes the stop, so all
                        // other seven neighbours are tried before giving up.
                        i = (i + 4)%8;
                        starti = i;
                    }
                    else if (map[currentx + xs[i]][currenty + ys[i]].equals(startPoint))
                    {
                    	return result;
                    }
                }
            }
            catch (Exception e) { }
        }
		return result;
	}
	
	/**
	 * Returns the second ring of empty cells around the set: the cells that would be the perimeter
	 * of the set grown by one perimeterPixels ring. Example: a single pixel at (5,5) gives a first
	 * ring of 4 cells and a returned ring of 8: (3,5), (7,5), (5,3), (5,7) and the four diagonals
	 * (4,4), (4,6), (6,4), (6,6).
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels == null)
			return new LinkedList<ShortPoint>();
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels)
		{
			if (dp.y < top)
				top = dp.y;
			if (dp.y > bottom)
				bottom = dp.y;
			if (dp.x < left)
				left = dp.x;
			if (dp.x > right)
				right = dp.x;
		}
		// A two-cell margin (+5) leaves room for both rings inside the map; coordinates are
		// shifted by 2 and shifted back with - 2.
		ShortPoint[][] map = new ShortPoint[right - left + 5][bottom - top + 5];
		for(ShortPoint dp : pixels)
		{
			map[dp.x - left + 2][dp.y - top + 2] = dp;
		}
		// This pass collects the ring while scanning and writes it into map afterwards, so ring
		// cells never count as filled for later cells of the same pass.
		LinkedList<ShortPoint> ring = new LinkedList<ShortPoint>();
		for(int i=0;i<map.length;i++)
			for(int j=0;j<map[i].length;j++)
			{
				int count = 0;
				try { if (map[i-1][j] != null) count++; }
				catch(Exception e){}
				try { if (map[i+1][j] != null) count++; }
				catch(Exception e){}
				try { if (map[i][j+1] != null) count++; }
				catch(Exception e){}
				try { if (map[i][j-1] != null) count++; }
				catch(Exception e){}
				if (count < 4 && count > 0)
					if (map[i][j] == null)
						ring.add(new ShortPoint((short)(left + i - 2), (short)(top + j - 2)));
			}
		for(ShortPoint sp : ring)
			map[sp.x - left + 2][sp.y - top + 2] = sp;
		// The second pass sees both the set and the first ring as filled, so only cells adjacent
		// to the first ring and still empty qualify.
		for(int i=0;i<map.length;i++)
			for(int j=0;j<map[i].length;j++)
			{
				int count = 0;
				try { if (map[i-1][j] != null) count++; }
				catch(Exception e){}
				try { if (map[i+1][j] != null) count++; }
				catch(Exception e){}
				try { if (map[i][j+1] != null) count++; }
				catch(Exception e){}
				try { if (map[i][j-1] != null) count++; }
				catch(Exception e){}
				if (count < 4 && count > 0)
					if (map[i][j] == null)
						result.add(new ShortPoint((short)(left + i - 2), (short)(top + j - 2)));
			}
		return result;
	}
	/**
	 * Despite the name, this fills each column between its lowest and highest marked y, which
	 * fills any vertical gap as well as the inside of a closed outline. Example: points (0,0),
	 * (0,4) and (1,2) give column 0 filled from y 0 to 4 and column 1 at y 2 only, six points in
	 * all. Columns with no points are skipped, so a gap in x stays a gap.
	 */
	public static LinkedList<ShortPoint> floodFill(Collection<ShortPoint> perimeter)
	{
		if (perimeter.size() == 0)
			return new LinkedList<ShortPoint>();
		int maxx = -9999,maxy = -9999,minx = 99999,miny = 99999;
		for(ShortPoint sp : perimeter)
		{
			if (sp.x > maxx)
				maxx = sp.x;
			if (sp.y > maxy)
				maxy = sp.y;
			if (sp.x < minx)
				minx = sp.x;
			if (sp.y < miny)
				miny = sp.y;
		}
		// The mask spans the bounding box exactly; i is the x offset and j the y offset.
		boolean[][] mask = new boolean[maxx - minx + 1][maxy - miny + 1];
		for(ShortPoint sp : perimeter)
		{
			mask[sp.x - minx][sp.y - miny] = true;
		}
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		for(int i=0;i<mask.length;i++)
		{
			int start = -1, end = -1;
			for(int j=0;j<mask[i].length;j++)
			{
				if (mask[i][j])
				{
					if (start == -1)
						start = j;
					end = Math.max(end, j);
				}
			}
			if (start == -1)
				continue;
			for(int j=start;j<=end;j++)
				result.add(new ShortPoint(minx + i, miny + j));
		}
		return result;
	}
	
	/**
	 * Recursive fill from (i,j) in absolute coordinates, with mask indexed relative to minx and
	 * miny. A true mask cell stops the branch, and visited cells are set true, so the mask serves
	 * as both boundary and visited set, and the caller's mask is modified. depth limits recursion;
	 * each nested call lowers it by one, and a call at depth 0 adds nothing.
	 */
	private static LinkedList<ShortPoint> doFloodFill(int i, int j, boolean[][] mask, int minx, int miny, int depth)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (depth == 0 || (i - minx < 0 || j - miny < 0 || i - minx >= mask.length || j - miny >= mask[i - minx].length))
			return result;
		if (mask[i - minx][j - miny])
			return result;
		mask[i - minx][j - miny] = true;
		result.add(new ShortPoint(i, j));
		try{result.addAll(doFloodFill(i + 1, j, mask, minx, miny, depth - 1));}catch(Exception e){}
		try{result.addAll(doFloodFill(i - 1, j, mask, minx, miny, depth - 1));}catch(Exception e){}
		try{result.addAll(doFloodFill(i, j + 1, mask, minx, miny, depth - 1));}catch(Exception e){}
		try{result.addAll(doFloodFill(i, j + 1, mask, minx, miny, depth - 1));}catch(Exception e){}
		return result;
	}
	
	
	/**
	 * Starts with the cells in both from and to, then grows a claimed region into to-only cells
	 * over rounds. The result lists overlap positions first, then claimed cells in scan order,
	 * round by round. When either list is empty, the from list itself is returned, not a copy.
	 */
	public static LinkedList<ShortPoint> flow(LinkedList<ShortPoint> from, LinkedList<ShortPoint> to, int rounds)
	{
		if (from.size() == 0 || to.size() == 0)
			return from;
		int maxx = 0, maxy = 0, minx = 99999, miny = 99999;
		for(ShortPoint sp : from)
		{
			if (sp.x > maxx)
				maxx = sp.x;
			if (sp.y > maxy)
				maxy = sp.y;
			if (sp.y < miny)
				miny = sp.y;
			if (sp.x < minx)
				minx = sp.x;
		}
		for(ShortPoint sp : to)
		{
			if (sp.x > maxx)
				maxx = sp.x;
			if (sp.y > maxy)
				maxy = sp.y;
			if (sp.y < miny)
				miny = sp.y;
			if (sp.x < minx)
				minx = sp.x;
		}
		// The +3 leaves room for the +1 shift on every cell and one cell beyond, so neighbour
		// reads at i-1 and i+1 stay in range.
		int[][] map = new int[maxx - minx + 3][maxy - miny + 3];
		// Codes in map: 0 is empty, 1 is from only, 2 is to only, and -1 is in both; overlap cells
		// go straight into the result.
		for(ShortPoint sp : from)
		{
			map[sp.x - minx + 1][sp.y - miny + 1] = 1;
		}
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		for(ShortPoint sp : to)
		{
			int x = sp.x - minx + 1, y = sp.y - miny + 1;
			if (map[x][y] == 0)
				map[x][y] = 2;
			else
			{
				map[x][y] = -1;
				result.add(new ShortPoint(sp.x, sp.y));
			}
		}
		int[][] map2 = new int[maxx - minx + 3][maxy - miny + 3];
		for(int i=1;i<maxx - minx + 2;i++)
			for(int j=1;j<maxy - miny + 2;j++)
			{
				if (map[i][j] == 1)
				{
					// A from-only cell stores its number of non-empty 4-neighbours, 0 to 4. In the
					// rounds such values only count down toward 0, and no branch adds them to the
					// result.
					int count = 4;
					if (map[i-1][j] == 0)
						count--;
					if (map[i+1][j] == 0)
						count--;
					if (map[i][j-1] == 0)
						count--;
					if (map[i][j+1] == 0)
						count--;
					map2[i][j] = count;
				}
				else if (map[i][j] == 2)
				{
					// A to-only cell starts at -2 plus 10 for each overlapping 4-neighbour.
					// Example: with two such neighbours it holds 18 and is claimed in round one;
					// with one it holds 8, which counts down like any value from 1 to 9; with none
					// it stays -2.
					int count = -2;
					if (map[i-1][j] == -1)
						count += 10;
					if (map[i+1][j] == -1)
						count += 10;
					if (map[i][j-1] == -1)
						count += 10;
					if (map[i][j+1] == -1)
						count += 10;
					map2[i][j] = count;
				}
				else if (map[i][j] == -1)
					map2[i][j] = -1;
			}
		map = map2;
		for(int r=0;r<rounds;r++)
		{
			map2 = new int[maxx - minx + 3][maxy - miny + 3];
			for(int i=1;i<maxx - minx + 2;i++)
				for(int j=1;j<maxy - miny + 2;j++)
				{
					// Starting from the old value keeps -1, -2 and 0 cells as they are and adds
					// any +10 a neighbour already deposited in this round's map2 earlier in the
					// scan.
					map2[i][j] += map[i][j];
					if (map[i][j] < 10 && map[i][j] > 0)
						map2[i][j] = map[i][j] - 1;
					else if (map[i][j] > 4)
					{
						map2[i][j] = -1;
						result.add(new ShortPoint(i + minx - 1, j + miny - 1));
						if (map[i-1][j] == -2)
							map2[i-1][j] += 10;
						if (map[i+1][j] == -2)
							map2[i+1][j] += 10;
						if (map[i][j-1] == -2)
							map2[i][j-1] += 10;
						if (map[i][j+1] == -2)
							map2[i][j+1] += 10;
					}
				}
			map = map2;
		}
		
		return result;
	}
	
	/**
	 * Population standard deviation, dividing by n rather than n - 1. Example: {1, 3} has mean 2
	 * and squared deviations summing to 2, giving sqrt(2/2) = 1.
	 */
	public static double std(double[] x)
	{
		double std = 0;
		double u = average(x);
		for(int i=0;i<x.length;i++)
			std += (u-x[i])*(u-x[i]);
		return Math.sqrt(std/x.length);
	}
	
	/**
	 * Weights each neighbour within the square window by 1/(d² + 1), with d² the squared offset,
	 * and gives the centre weight -2. Example: radius 1 gives edge weights 1/2, corner weights 1/3
	 * and centre -2. So each result is the weighted neighbour sum minus twice the cell's own
	 * value. Neighbours outside field are dropped by the catch, and field must be rectangular with
	 * at least one row.
	 */
	public static final double[][] sumDistanceMap(int radius, int[][] field)
	{
		double[][] result = new double[field.length][field[0].length];
		double[][] kernel = new double[radius*2 + 1][radius*2 + 1];
		for(int i=-radius;i<=radius;i++)
			for(int j=-radius;j<=radius;j++)
				kernel[i + radius][j + radius] = 1.0/(i*i + j*j + 1);
		kernel[radius][radius] = -2;
		for(int i=0;i<field.length;i++)
			for(int j=0;j<field[i].length;j++)
			{
				double sum = 0;
				for(int k=-radius;k<=radius;k++)
					for(int l=-radius;l<=radius;l++)
						try{sum += field[i + k][j + l] * kernel[radius + k][radius + l];}catch(Exception e){}
				result[i][j] = sum;
			}
		return result;
	}
	
	public static final BufferedImage arrayToImage(double[][] arr)
	{
		double TheMax = 0;
		// vals is laid out row by row (index y*width + x), as setPixels expects, while arr is
		// indexed [x][y].
		double[] vals = new double[arr.length*arr[0].length];
		for(int i=0;i<arr.length;i++)
			for(int j=0;j<arr[i].length;j++)
			{
				if (arr[i][j] > TheMax)
					TheMax = arr[i][j];
				vals[j*arr.length + i] = arr[i][j];
			}
		for(int i=0;i<vals.length;i++)
		{
			// Values are scaled so the largest one reaches max; example: with maximum 4, an entry
			// of 1 becomes 16383.75 before the raster stores it.
			vals[i] = (vals[i]/TheMax)*max;
		}
		BufferedImage img = new BufferedImage(arr.length, arr[0].length, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr = img.getRaster();
		wr.setPixels(0,0, arr.length, arr[0].length, vals);
		return img;
	}
	
	/**
	 * Separable Gaussian blur of band 0: a horizontal pass into vals2, then a vertical pass back
	 * into vals. The returned image is new and has the input's type.
	 */
	public static final BufferedImage gaussianBlur(int radius, BufferedImage img)
	{
		double[] kernel = new double[radius*2 + 1];
		double total = 0;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		for(int i=0;i<kernel.length;i++)
		{
			// Sampling the density at x = i+1 with mean radius+1 centres the kernel on index
			// radius, with sigma radius/2. Example: radius 2 gives raw weights ≈ 0.135, 0.607, 1,
			// 0.607, 0.135, which normalise to ≈ 0.054, 0.244, 0.403, 0.244, 0.054.
			double val = Static.getGaussianPDF(radius + 1, radius*0.5, i+1);
			total += val;
			kernel[i] = val;
		}
		for(int i=0;i<kernel.length;i++)
			kernel[i] /= total;
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth() + i] = rast.getSample(i, j, 0);
				vals2[j*img.getWidth() + i] = rast.getSample(i, j, 0);
			}
		WritableRaster rast2 = result.getRaster();		
		// The horizontal pass covers x from radius to width-radius-1 only, so the outer radius
		// columns keep their input values in vals2.
		for(int y=0;y<img.getHeight();y++)
			for(int x=radius;x<img.getWidth()-radius;x++)
			{
				double val = 0;
				for(int j=-radius;j<=radius;j++)
					val += kernel[j+radius]*(vals[y*img.getWidth() + x + j]);
				vals2[y*img.getWidth() + x] = (int)val;
			}
		// Likewise the vertical pass writes only rows radius to height-radius-1; the outer rows
		// keep the input values in vals.
		for(int x=0;x<img.getWidth();x++)
			for(int y=radius;y<result.getHeight()-radius;y++)
			{
				double val = 0;
				for(int j=-radius;j<=radius;j++)
					val += kernel[j+radius]*(vals2[(y+j)*img.getWidth() + x]);
				vals[y*img.getWidth() + x] = (int)val;
			}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Edge-preserving blur followed by subtraction of a Gaussian-weighted local background and a
	 * cut-off at 50000. The blur averages, along a row and then a column, only the samples within
	 * threshold of the centre sample. Example: radius 1 and threshold 50 over 100, 100, 900
	 * centred on the middle 100 average just 100 and 100 and ignore 900. The centre always passes
	 * when threshold is positive, so count is at least 1.
	 */
	public static final BufferedImage filterBlurAndBackgroundSubtraction(int radius, int threshold, BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth() + i] = rast.getSample(i, j, 0);
				vals2[j*img.getWidth() + i] = rast.getSample(i, j, 0);
			}
		WritableRaster rast2 = result.getRaster();
		for(int y=0;y<img.getHeight();y++)
			for(int x=radius;x<img.getWidth()-radius;x++)
			{
				double val = 0;
				int count = 0;
				for(int j=-radius;j<=radius;j++)
					if (Math.abs(vals[y*img.getWidth() + x + j] - vals[y*img.getWidth() + x]) < threshold)
					{
						val += vals[y*img.getWidth() + x + j];
						count++;
					}
				vals2[y*img.getWidth() + x] = (int)(val/count);
			}
		for(int x=0;x<img.getWidth();x++)
			for(int y=radius;y<result.getHeight()-radius;y++)
			{
				int count = 0;
				double val = 0;
				for(int j=-radius;j<=radius;j++)
					if (Math.abs(vals2[(y+j)*img.getWidth() + x] - vals2[y*img.getWidth() + x]) < threshold)
					{
						val += vals2[(y+j)*img.getWidth() + x];
						count++;
					}
				vals[y*img.getWidth() + x] = (int)(val/count);
			}
		//Subtract a Gaussian-weighted local background around each pixel, clamped at zero,
		//then zero every pixel that stays below 50000.
		int smoothe = 20;
		
		double[][] gweights = new double[smoothe*2+1][smoothe*2+1];
		double total = 0;
		for(int i=0;i<smoothe*2+1;i++)							//(mu, sigma, x)
			for(int j=0;j<smoothe*2+1;j++)
			{
				// Each weight is the product of two 1D densities with mean 20 and sigma 10
				// (integer division of smoothe by 2), so the table is symmetric and the swapped
				// index order used for val and tot below picks equal weights.
				gweights[i][j] = Static.getGaussianPDF(smoothe, smoothe/2, i) * Static.getGaussianPDF(smoothe, smoothe/2, j);
				total += gweights[i][j];
			}
		for(int i=0;i<gweights.length;i++)
			for(int j=0;j<gweights.length;j++)
				gweights[i][j] /= total;
		// The background is read from vals2, the horizontal-pass output, while results are written
		// into vals. The in-place writes therefore never feed later backgrounds.
		for(int x=0;x<img.getWidth();x++)
			for(int y=0;y<result.getHeight();y++)
			{
				double val = 0;
				double tot = 0;
				for(int j=-smoothe;j<=smoothe;j++)
					for(int k=-smoothe;k<=smoothe;k++)
					{
						if (y+j > -1 && y+j < img.getHeight() && x+k > -1 && x+k < img.getWidth())
						{
							val += vals2[(y+j)*img.getWidth() + x+k]*gweights[k+smoothe][j+smoothe];
							// tot sums only the weights that landed inside the image, so dividing
							// by it renormalises the clipped window near edges.
							tot += gweights[j+smoothe][k+smoothe];
						}
					}
				// The background is a weighted mean of non-negative samples, so it is never
				// negative. A pixel below 50000 can only fall further, so it always ends at 0.
				// Pixels at or above 50000 keep their value less the background if that stays at
				// or above 50000.
				vals[y*img.getWidth() + x] = (int)Math.max(0,(vals[y*img.getWidth() + x] - val/tot));
				if (vals[y*img.getWidth() + x] < 50000)
					vals[y*img.getWidth() + x] = 0;
			}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Same two-pass edge-preserving blur as the first half of filterBlurAndBackgroundSubtraction,
	 * without the background step. The outer radius columns and rows keep their input values for
	 * the same reasons as in gaussianBlur.
	 */
	public static final BufferedImage filterBlur(int radius, int threshold, BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth() + i] = rast.getSample(i, j, 0);
				vals2[j*img.getWidth() + i] = rast.getSample(i, j, 0);
			}
		WritableRaster rast2 = result.getRaster();
		for(int y=0;y<img.getHeight();y++)
			for(int x=radius;x<img.getWidth()-radius;x++)
			{
				double val = 0;
				int count = 0;
				for(int j=-radius;j<=radius;j++)
					if (Math.abs(vals[y*img.getWidth() + x + j] - vals[y*img.getWidth() + x]) < threshold)
					{
						val += vals[y*img.getWidth() + x + j];
						count++;
					}
				vals2[y*img.getWidth() + x] = (int)(val/count);
			}
		for(int x=0;x<img.getWidth();x++)
			for(int y=radius;y<result.getHeight()-radius;y++)
			{
				int count = 0;
				double val = 0;
				for(int j=-radius;j<=radius;j++)
					if (Math.abs(vals2[(y+j)*img.getWidth() + x] - vals2[y*img.getWidth() + x]) < threshold)
					{
						val += vals2[(y+j)*img.getWidth() + x];
						count++;
					}
				vals[y*img.getWidth() + x] = (int)(val/count);
			}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Ratio of area to the area of a square with the same perimeter: a solid n by n square gives
	 * n²/(4n/4)² = 1, and a 3 by 1 line gives 3/(8/4)² = 0.75. An empty list gives 0.
	 */
	public static final double compactness(LinkedList<DoublePoint> pixs)
	{
		if (pixs.size() > 0)
			return pixs.size()/Math.pow(perimeter(pixs)/4.0, 2);
		else
			return 0;
	}
	public static final double compactnessShort(LinkedList<ShortPoint> pixs)
	{
		if (pixs.size() > 0)
			return pixs.size()/Math.pow(perimeterShort(pixs)/4.0, 2);
		else
			return 0;
	}
	
	/**
	 * Counts filled-to-empty 4-neighbour edges, so a single pixel gives 4 and a 2x2 block gives 8.
	 * Coordinates are truncated to int, so points in the same unit cell merge and count once.
	 */
	public static final int perimeter(LinkedList<DoublePoint> pixs)
	{
		if (pixs.size() == 0)
			return 0;
		int count = 0;
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(DoublePoint dp : pixs)
		{
			if ((int)dp.y < top)
				top = (int)dp.y;
			if ((int)dp.y > bottom)
				bottom = (int)dp.y;
			if ((int)dp.x < left)
				left = (int)dp.x;
			if ((int)dp.x > right)
				right = (int)dp.x;
		}
		// The one-cell margin keeps every neighbour of a filled cell in range, so each missing
		// side is counted.
		boolean[][] map = new boolean[right - left + 3][bottom - top + 3];
		for(DoublePoint dp : pixs)
		{
			map[(int)dp.x - left + 1][(int)dp.y - top + 1] = true;
		}
		for(int i=0;i<map.length;i++)
			for(int j=0;j<map[i].length;j++)
			{
				if (map[i][j])
				{
					try{ if (!map[i-1][j]) count++; }catch(Exception e){}
					try{ if (!map[i+1][j]) count++; }catch(Exception e){}
					try{ if (!map[i][j-1]) count++; }catch(Exception e){}
					try{ if (!map[i][j+1]) count++; }catch(Exception e){}
				}
			}
		return count;
	}
	
	public static final int perimeterShort(LinkedList<ShortPoint> pixs)
	{
		if (pixs.size() == 0)
			return 0;
		int count = 0;
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixs)
		{
			if (dp.y < top)
				top = dp.y;
			if (dp.y > bottom)
				bottom = dp.y;
			if (dp.x < left)
				left = dp.x;
			if (dp.x > right)
				right = dp.x;
		}
		boolean[][] map = new boolean[right - left + 3][bottom - top + 3];
		for(ShortPoint dp : pixs)
		{
			map[dp.x - left + 1][dp.y - top + 1] = true;
		}
		for(int i=0;i<map.length;i++)
			for(int j=0;j<map[i].length;j++)
			{
				if (map[i][j])
				{
					try{ if (!map[i-1][j]) count++; }catch(Exception e){}
					try{ if (!map[i+1][j]) count++; }catch(Exception e){}
					try{ if (!map[i][j-1]) count++; }catch(Exception e){}
					try{ if (!map[i][j+1]) count++; }catch(Exception e){}
				}
			}
		return count;
	}
	
	/**
	 * Averages gray over the empty cells that have at least one filled 4-neighbour, shifted back
	 * to image coordinates. Cells outside the image read as 0 through gray, which lowers the
	 * average near image borders. An empty set returns 0 at once.
	 */
	public static final double perimeterAvgIntensity(LinkedList<ShortPoint> pixs, BufferedImage img, int max_layer)
	{
		if (pixs.size() == 0)
			return 0;
		int count = 0;
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixs)
		{
			if (dp.y < top)
				top = dp.y;
			if (dp.y > bottom)
				bottom = dp.y;
			if (dp.x < left)
				left = dp.x;
			if (dp.x > right)
				right = dp.x;
		}
		boolean[][] map = new boolean[right - left + 5][bottom - top + 5];
		for(ShortPoint dp : pixs)
		{
			map[dp.x - left + 1][dp.y - top + 1] = true;
		}
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		for(int layer = 0;layer<max_layer;layer++)
		{
			for(int i=0;i<map.length;i++)
				for(int j=0;j<map[i].length;j++)
				{
					if (!map[i][j])
					{
						count = 0;
						try{ if (map[i-1][j]) count++; }catch(Exception e){}
						try{ if (map[i+1][j]) count++; }catch(Exception e){}
						try{ if (map[i][j-1]) count++; }catch(Exception e){}
						try{ if (map[i][j+1]) count++; }catch(Exception e){}
						if (count > 0)
							result.add(new ShortPoint(left + i - 1, top + j - 1));
					}
				}
		}
		double avg = 0;
		for(ShortPoint sp : result)
		{
			avg += Static.gray(img, sp.x, sp.y);
		}
		return avg/result.size();
	}

	/**
	 * Returns band 0 of the sample at (x, y), or 0 when the read throws, for example for a point
	 * outside the raster, so callers can probe freely.
	 */
	public static final int gray(BufferedImage img, int x, int y)
	{
		try
		{
			Raster rast = img.getRaster();
			int val = -1;
			try
			{
				val = rast.getSample(x, y, 0);
				return val;
			}
			catch(Exception e)
			{
				return 0;
			}
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Root-mean-square difference between the centre and its 3x3 neighbourhood. The centre itself
	 * is included and adds 0; neighbours outside the raster are skipped. Example: centre 10 with
	 * all eight neighbours 13 gives sqrt(72/9) ≈ 2.83, returned as 2.
	 */
	public static final int gradient(BufferedImage img, int x, int y)
	{
		Raster rast = img.getRaster();
		int count = 0;
		double val = 0;
		int spotVal = rast.getSample(x, y, 0);
		for(int i=-1;i<=1;i++)
			for(int j=-1;j<=1;j++)
				try{val += Math.pow(rast.getSample(x+i, y+j, 0)-spotVal, 2); count++;} catch(Exception e){}
		if (count > 0)
			return (int)Math.sqrt(val/count);
		else
			return 0;
	}
	
	public static final int sobel(BufferedImage img, int x, int y)
	{
		Raster rast = img.getRaster();
        int[][] Gx = new int[3][]; { Gx[0] = new int[3]; } Gx[0][0] = (-1); Gx[0][2] = (1); { Gx[1] = new int[3]; } Gx[1][0] = (-2); Gx[1][2] = (2); { Gx[2] = new int[3]; } Gx[2][0] = (-1); Gx[2][2] = (1);
        // The first index is the x offset, so the Gx table weights change along y and the Gy table
        // along x; the magnitude below is the same either way.
        int[][] Gy = new int[][] { new int[] { -1, -2, -1 }, new int[3], new int[] { 1, 2, 1 } };
        int sumGx = 0, sumGy = 0;
        for(int i=-1;i<=1;i++)
        	for(int j=-1;j<=1;j++)
        		try{sumGx+=rast.getSample(x+i,y+j,0)*Gx[i+1][j+1]; sumGy+=rast.getSample(x+i,y+j,0)*Gy[i+1][j+1];} catch(Exception e){}
        // Samples outside the raster add nothing, and the magnitude is capped at max.
        int val = (int)Math.min(max,Math.sqrt(sumGx*sumGx + sumGy*sumGy));
        return val;
	}
	
	/**
	 * Copies band 0 into an [x][y] array, the layout that the floodFillThreshold overloads index
	 * with i then j.
	 */
	public static int[][] getIntArray(BufferedImage img)
	{
		int[][] vals = new int[img.getWidth()][img.getHeight()];
		Raster rast = img.getRaster();
		for(int x=0;x<img.getWidth();x++)
			for(int y=0;y<img.getHeight();y++)
				vals[x][y] = rast.getSample(x, y, 0);
		return vals;
	}
	
	/**
	 * Returns only new points, not the input: empty cells in the padded box with more than three
	 * filled cells among their eight neighbours. Example: an empty cell with filled cells above,
	 * below, left and right has count 4 and is returned. An empty list leaves right < left and is
	 * returned as is.
	 */
	public static final LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list)
	{
		double top = 9999999999.0, left = 9999999999.0, right = 0, bottom = 0;
		for(DoublePoint dp : list)
		{
			if (dp.y < top)
				top = dp.y;
			if (dp.y > bottom)
				bottom = dp.y;
			if (dp.x < left)
				left = dp.x;
			if (dp.x > right)
				right = dp.x;
		}
		if (right < left || bottom < top)
			return list;
		boolean[][] map = new boolean[(int)(right - left) + 3][(int)(bottom - top) + 3];
		for(DoublePoint dp : list)
			map[(int)(dp.x - left) + 1][(int)(dp.y - top) + 1] = true;
		LinkedList<DoublePoint> newPoints = new LinkedList<DoublePoint>();
		for(int i=0;i<map.length;i++)
			for(int j=0;j<map[i].length;j++)
				if (!map[i][j])
				{
					int count = 0;
					for(int a=-1;a<=1;a++)
						for(int b=-1;b<=1;b++)
						{
							try{ if (map[i+a][j+b]) count++; }catch(Exception e){}
						}
					if (count > 3)
						newPoints.add(new DoublePoint(left + i - 1, top + j - 1));
				}
		return newPoints;
	}
	
	/**
	 * Dilates the set by one cell in all eight directions. Positions are deduplicated through
	 * "x,y" string keys, so overlapping neighbourhoods add each cell once, and the result follows
	 * HashSet iteration order.
	 */
	public static final LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list)
	{
		HashSet<String> positions = new HashSet<String>();
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		for(ShortPoint sp : list)
			for(int i=-1;i<=1;i++)
				for(int j=-1;j<=1;j++)
					positions.add(new StringBuilder().append(sp.x + i).append(",").append(sp.y + j).toString());
		for(String s : positions)
			result.add(new ShortPoint(Short.parseShort(s.split(",")[0]), Short.parseShort(s.split(",")[1])));
		return result;
	}
	/**
	 * Removes the pixels outline reports, those with fewer than four filled 4-neighbours. outline
	 * returns the very objects from list, so removeAll finds them even if ShortPoint equality is
	 * by identity.
	 */
	public static final LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		result.addAll(list);
		result.removeAll(outline(list));
		return result;
	}
	//Fills each column of the perimeter between its outermost points, then traces the contiguous outline of the result.
	public static final LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter)
	{
		return contiguousPerimeterPixels(floodFill(perimeter));
	}
	
	
	public static final int computeImageAverage(BufferedImage img) 
	{
		// The sum is kept in a long so large 16-bit images do not overflow it; the final division
		// truncates.
		long average = 0;
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				average += gray(img, i, j);
			}
		return (int)(average/(img.getWidth()*img.getHeight()));
	}
	
	/**
	 * Splits the image into a size by size grid of blocks and returns each block's mean gray.
	 * Example: 640x480 gives min 480/120 = 4, so a 4x4 grid with blocks 161 wide and 121 high; the
	 * +1 keeps i/xspacing below size. Each block sum is divided by the full block area, so blocks
	 * cut short at the right or bottom edge, here 157 columns wide, give lower values.
	 */
	public static final int[][] averageGrids(BufferedImage img)
	{
		int size = Math.max(1, Math.min(img.getWidth(), img.getHeight()) / 120);
		if (size < 2)
			size = 2;
		long[][] averages = new long[size][size];
		int[][] averages2 = new int[size][size];
		int xspacing = img.getWidth() / size + 1;
		int yspacing = img.getHeight() / size + 1;
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				averages[i / xspacing][j / yspacing] += gray(img, i, j);
			}
		for(int i=0;i<size;i++)
			for(int j=0;j<size;j++)
			{
				averages2[i][j] = (int)(averages[i][j] / (xspacing * yspacing));
			}
		return averages2;
	}
	
	/**
	 * Drawing through Graphics converts any source type into 16-bit gray.
	 */
	public static final BufferedImage getGrayscale(BufferedImage img)
	{
		BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		img2.getGraphics().drawImage(img, 0,0,null);
		return img2;
	}
	
	public static BufferedImage adjustMinMax(BufferedImage current)
	{
		// When the input is already TYPE_USHORT_GRAY, gray is a copy of the caller's image, so the
		// stretch below leaves the caller's pixels untouched.
		BufferedImage gray = new BufferedImage(current.getColorModel(), current.copyData(null), current.isAlphaPremultiplied(), null);
		if(current.getType() != BufferedImage.TYPE_USHORT_GRAY)
			gray = Static.getGrayscale(current);
		BufferedImage img = new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
	    int min = 65535, maximum = 0;
	    WritableRaster rast = gray.getRaster();
	    for(int i=0;i<current.getWidth();i++)
	    	for(int j=0;j<current.getHeight();j++)
	    	{
	    		int val = rast.getSample(i, j, 0);
	    		if (val < min)
	    			min = val;
	    		if (val > maximum)
	    			maximum = val;
	    	}
	    //now subtract min from everything and stretch the remaining range up to 65535
	    float rat = 65535.0f/(maximum - min);
	    for(int i=0;i<current.getWidth();i++)
	    	for(int j=0;j<current.getHeight();j++)
	    	{
	    		rast.setSample(i, j, 0, Math.min(65535, ((rast.getSample(i, j, 0) - min)*rat)));
	    	}
	    // The stretched samples are copied into a fresh 16-bit gray image, which is returned.
	    img.getGraphics().drawImage(gray, 0, 0, null);
	    return img;
	}
	
	
	/**
	 * Arithmetic mean of the points; an empty list gives NaN coordinates.
	 */
	public static DoublePoint getCOM(LinkedList<DoublePoint> list)
	{
		double x = 0, y = 0;
		for(DoublePoint dp : list)
		{
			x += dp.x;
			y += dp.y;
		}
		return new DoublePoint(x/list.size(), y/list.size());
	}
	public static DoublePoint getCOMShort(LinkedList<ShortPoint> list)
	{
		double x = 0, y = 0;
		for(ShortPoint dp : list)
		{
			x += dp.x;
			y += dp.y;
		}
		return new DoublePoint(x/list.size(), y/list.size());
	}
	
	/**
	 * Copies element by element into new rows, taking every row's length from arr[0].
	 */
	public static int[][] duplicate(int[][] arr) 
	{
		int[][] result = new int[arr.length][arr[0].length];
		for(int i=0;i<result.length;i++)
			for(int j=0;j<result[i].length;j++)
				result[i][j] = arr[i][j];
		return result;
	}
	
	
	/**
	 * Deals cells round-robin into size lists. Example: five cells and size 2 give lists of three
	 * and two, in the iteration order of cells.
	 */
	public static LinkedList<LinkedList<Cell>> splitList(Collection<Cell> cells, int size)
	{
		LinkedList<LinkedList<Cell>> split = new LinkedList<LinkedList<Cell>>();
		for(int i=0;i<size;i++)
			split.add(new LinkedList<Cell>());
		int index = 0;
		for(Cell c : cells)
		{
			split.get(index % size).add(c);
			index++;
		}
		return split;
	}
	
	/**
	 * Largest drop from the pixel to one of its in-range 4-neighbours, never below 0. Example:
	 * centre 100 with neighbours 90 and 120 returns 10, since the rise to 120 is negative here.
	 */
	public static int maxGradient(BufferedImage current, int i, int j)
    {
        //             x
        // compute ( f   - f ) / |d|
        //             0    x    0
        //
        int val = gray(current, i, j);
        int max_gradient = 0;
        if (i - 1 >= 0)
            max_gradient = Math.max(max_gradient, (val- gray(current, i - 1, j)));
        if (j - 1 >= 0)
            max_gradient = Math.max(max_gradient, (val - gray(current, i, j - 1)));
        if (i + 1 < current.getWidth())
            max_gradient = Math.max(max_gradient, (val - gray(current, i + 1, j)));
        if (j + 1 < current.getHeight())
            max_gradient = Math.max(max_gradient, (val - gray(current, i, j + 1)));
        return max_gradient;
    }
	
    /**
     * Minimum gray in the square window clipped to the image; returns 65535 if no window pixel
     * lies inside the image.
     */
    public static int minimumBrightness(BufferedImage img, int x, int y, int radius)
    {
        int min = 65535;
        for(int i=x-radius;i<=x+radius;i++)
        for (int j = y - radius; j <= y + radius; j++)
        {
            if (i > -1 && j > -1 && i < img.getWidth() && j < img.getHeight())
            {
                int val = gray(img, i, j);
                if (val < min)
                    min = val;
            }
        }
        return min;
    }
    
    /**
     * Each output pixel is the mean absolute difference to its in-range 8-neighbours, so a corner
     * pixel averages over 3 and an interior one over 8.
     */
    public static BufferedImage getGradientTransformed(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				int times = 0, value = 0;
				for(int x=-1;x<=1;x++)
					for(int y=-1;y<=1;y++)
					{
						try{
							if (x == 0 && y == 0)
								continue;
							value += Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0));
							times++;
						}catch(Exception e){}
					}
				vals[j*img.getWidth() + i] = value / times;
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals);
		return result;
	}
    /**
     * Sobel magnitude at half scale, clamped to 0..65535. The one-pixel border is not computed and
     * stays 0.
     */
    public static BufferedImage getSobelTransformed(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
        int[][] Gx = new int[3][]; { Gx[0] = new int[3]; } Gx[0][0] = (-1); Gx[0][2] = (1); { Gx[1] = new int[3]; } Gx[1][0] = (-2); Gx[1][2] = (2); { Gx[2] = new int[3]; } Gx[2][0] = (-1); Gx[2][2] = (1);
        int[][] Gy = new int[][] { new int[] { -1, -2, -1 }, new int[3], new int[] { 1, 2, 1 } };
        for(int x=1;x<img.getWidth()-1;x++)
        	for(int y=1;y<img.getHeight()-1;y++)
        	{
        		double sumGx = 0, sumGy = 0;
                for(int i=-1;i<=1;i++)
                	for(int j=-1;j<=1;j++)
                		try{ sumGx+=.5*rast.getSample(x+i,y+j,0)*Gx[i+1][j+1]; sumGy+=.5*rast.getSample(x+i,y+j,0)*Gy[i+1][j+1]; } catch(Exception e){}
                vals[y*img.getWidth() + x] = (int)(Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx + sumGy*sumGy))));
        	}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals);
		return result;
	}
    
    public static BufferedImage getNegative(BufferedImage img)
	{
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
        for(int x=0;x<img.getWidth();x++)
        	for(int y=0;y<img.getHeight();y++)
        	{
        		// Inversion assumes the full 16-bit range.
        		wr.setSample(x, y, 0, 65535 - rast.getSample(x, y, 0));
        	}
		return result;
	}
    
    /**
     * Computes the half-scale Sobel magnitude, then zeroes any pixel with a value more than 1.5
     * times its own anywhere in the 11x11 window around it. Example: a pixel of 100 near one of
     * 151 becomes 0, but near 150 it is kept.
     */
    public static BufferedImage getSobelTransformed2(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
    	int[] vals2 = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
        int[][] Gx = new int[3][]; { Gx[0] = new int[3]; } Gx[0][0] = (-1); Gx[0][2] = (1); { Gx[1] = new int[3]; } Gx[1][0] = (-2); Gx[1][2] = (2); { Gx[2] = new int[3]; } Gx[2][0] = (-1); Gx[2][2] = (1);
        int[][] Gy = new int[][] { new int[] { -1, -2, -1 }, new int[3], new int[] { 1, 2, 1 } };
        for(int x=1;x<img.getWidth()-1;x++)
        	for(int y=1;y<img.getHeight()-1;y++)
        	{
        		double sumGx = 0, sumGy = 0;
                for(int i=-1;i<=1;i++)
                	for(int j=-1;j<=1;j++)
                		try{ sumGx+=.5*rast.getSample(x+i,y+j,0)*Gx[i+1][j+1]; sumGy+=.5*rast.getSample(x+i,y+j,0)*Gy[i+1][j+1]; } catch(Exception e){}
                vals[y*img.getWidth() + x] = (int)(Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx + sumGy*sumGy))));
        	}
        for(int x=0;x<img.getWidth();x++)
        	for(int y=0;y<img.getHeight();y++)
    		{
        		int val = vals[y*img.getWidth()+x];
        		for(int i=-5;i<=5;i++)
        		{
        			for(int j=-5;j<=5;j++)
        			{
        				int nearby = 0;
        				// The x range is checked explicitly because an out-of-range x+i would read
        				// a pixel from the next or previous row without an exception; rows past
        				// either end throw and are caught.
        				if (x+i > -1 && x+i < img.getWidth())
        					try{nearby = vals[(y+j)*img.getWidth()+(x+i)];}catch(Exception e){}
        				if (nearby > val*1.5)
        				{
        					val = 0;
        					break;
        				}
        			}
        			if (val == 0)
        				break;
        		}
        		vals2[y*img.getWidth() + x] = val;
    		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals2);
		return result;
	}
    /**
     * Half-scale Sobel magnitude kept only where the input sample is below 20000; all other
     * pixels, and the border, are 0.
     */
    public static BufferedImage getSobelTransformed3(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
        int[][] Gx = new int[3][]; { Gx[0] = new int[3]; } Gx[0][0] = (-1); Gx[0][2] = (1); { Gx[1] = new int[3]; } Gx[1][0] = (-2); Gx[1][2] = (2); { Gx[2] = new int[3]; } Gx[2][0] = (-1); Gx[2][2] = (1);
        int[][] Gy = new int[][] { new int[] { -1, -2, -1 }, new int[3], new int[] { 1, 2, 1 } };
        for(int x=1;x<img.getWidth()-1;x++)
        	for(int y=1;y<img.getHeight()-1;y++)
        	{
        		double sumGx = 0, sumGy = 0;
                for(int i=-1;i<=1;i++)
                	for(int j=-1;j<=1;j++)
                		try{ sumGx+=.5*rast.getSample(x+i,y+j,0)*Gx[i+1][j+1]; sumGy+=.5*rast.getSample(x+i,y+j,0)*Gy[i+1][j+1]; } catch(Exception e){}
                if (rast.getSample(x, y, 0) < 20000)
                	vals[y*img.getWidth() + x] = (int)(Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx + sumGy*sumGy))));
        	}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals);
		return result;
	}

    /**
     * Binary image: samples strictly above threshold become 65535 and the rest stay 0.
     */
    public static BufferedImage thresholded(BufferedImage img, int threshold)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
        for(int x=0;x<img.getWidth();x++)
        	for(int y=0;y<img.getHeight();y++)
        	{
        		if (rast.getSample(x, y, 0) > threshold)
        			vals[y*img.getWidth() + x] = 65535;
        	}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals);
		return result;
	}
    
    /**
     * Mean absolute neighbour difference, scaled by the largest value and inverted, so the
     * strongest edge becomes 0 and flat areas 65535. On a flat image maxVal is 0, the division
     * gives NaN, the int cast turns it into 0, and every pixel becomes 65535.
     */
    public static BufferedImage getInvertedGradient(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				int times = 0, value = 0;
				for(int x=-1;x<=1;x++)
					for(int y=-1;y<=1;y++)
					{
						try{
							if (x == 0 && y == 0)
								continue;
							value += Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0));
							times++;
						}catch(Exception e){}
					}
				vals[j*img.getWidth() + i] = value / times;
				maxVal = Math.max(maxVal, value / times);
			}
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth() + i] = 65535-(int)(65535*((double)vals[j*img.getWidth() + i] / (double)maxVal));
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals);
		return result;
	}

    
    /**
     * Same mean difference scaled so the largest becomes 65535. A flat image gives 0/0, which
     * casts to 0, so the output is all 0.
     */
    public static BufferedImage getGradientTransformedNormalized(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				int times = 0, value = 0;
				for(int x=-1;x<=1;x++)
					for(int y=-1;y<=1;y++)
					{
						try{
							if (x == 0 && y == 0)
								continue;
							value += Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0));
							times++;
						}catch(Exception e){}
					}
				vals[j*img.getWidth() + i] = value / times;
				maxVal = Math.max(maxVal, value / times);
			}
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth() + i] = (int)(65535.0*((double)vals[j*img.getWidth() + i] / (double)maxVal));
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals);
		return result;
	}
    
    /**
     * Uses the largest absolute difference to any in-range 8-neighbour instead of the mean, then
     * scales the image maximum to 65535.
     */
    public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				int value = 0;
				for(int x=-1;x<=1;x++)
					for(int y=-1;y<=1;y++)
					{
						try{
							if (x == 0 && y == 0)
								continue;
							value = Math.max(value,Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0)));
						}catch(Exception e){}
					}
				vals[j*img.getWidth() + i] = value;
				maxVal = Math.max(maxVal, value);
			}
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth() + i] = (int)(65535.0*((double)vals[j*img.getWidth() + i] / (double)maxVal));
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals);
		return result;
	}
    
    /**
     * Like the max-normalised version, but differences at or below threshold become 0 before
     * scaling. Example: threshold 100 zeroes 100 and keeps 101. If nothing exceeds threshold, the
     * output is all 0.
     */
    public static BufferedImage getGradientTransformedThresholded(BufferedImage img, int threshold)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				int value = 0;
				for(int x=-1;x<=1;x++)
					for(int y=-1;y<=1;y++)
					{
						try{
							if (x == 0 && y == 0)
								continue;
							value = Math.max(value,Math.abs(rast.getSample(i+x,j+y,0) - rast.getSample(i,j,0)));
						}catch(Exception e){}
					}
				if (value <= threshold)
					value = 0;
				vals[j*img.getWidth() + i] = value;
				maxVal = Math.max(maxVal, value);
			}
		for(int i=0;i<img.getWidth();i++)
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth() + i] = (int)(65535.0*((double)vals[j*img.getWidth() + i] / (double)maxVal));
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(),0,vals);
		return result;
	}
   
   //Draws the frame image, the cells of frame index with their waypoints and tags, and the message lines.
   
    public static void paintOnGraphics(Graphics2D g2, BufferedImage todraw, boolean color_by_score, boolean showImage, boolean showAllTraces, boolean showTags, boolean goodOnly, boolean rotate90, LinkedList<String> messages, double zoom, int centerx, int centery, Collection<Cell> cellList, int index, Cell pick)
    {
    	// Palette for cells without score colouring, indexed by id modulo its length.
    	Color[] colors = new Color[]{Color.red.darker().darker(), Color.blue, Color.green, Color.cyan, Color.blue.darker(), Color.red.brighter().brighter(), Color.green.darker().darker(), Color.yellow, Color.blue.brighter().brighter(), Color.yellow.darker(), Color.orange, Color.magenta.brighter()};
    	// Transforms are applied as translate, rotate, scale and undone in reverse order below, so
    	// messages are drawn in untransformed space.
    	g2.translate(-centerx, -centery);
    	if (rotate90)
    		g2.rotate(Math.PI/2.0);
		g2.scale(zoom, zoom);
		if (todraw != null && showImage)
			g2.drawImage(todraw, 0, 0, null);
		else if (todraw != null)
		{
			g2.setColor(Color.LIGHT_GRAY);
			// todraw's size is used here and for the guide lines, so both are skipped without it.
			g2.fillRect(0, 0, todraw.getWidth(), todraw.getHeight());
		}
        for(Cell c : cellList)
        {
        	int r=0,gr=0,b=0;
        	int a = 150;
        	// Colour choice: the picked cell is red. Otherwise a cell uses its palette colour when
        	// scores are off or missing and gen > -1, and black otherwise; all of these have alpha
        	// 150.
        	if (pick != null && pick.id == c.id)
        	{
        		r = 250;
        		b=0;
        		gr=0;
        		a = 150;
        	}
        	else if (color_by_score == false || c.getStats(index) == null)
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
        		// Score bands: under 10 green, under 25 (140,255,50), under 100 yellow, under 200
        		// (255,125,125), else red, with alpha 180. Example: fate_score 30 falls in the
        		// third band and draws yellow.
        		if (c.getStats(index).fate_score < 10)
        		{
        			gr = 255;
        			r = 0;
        		}
        		else if (c.getStats(index).fate_score < 25)
        		{
        			gr = 255;
        			r = 140;
        			b = 50;
        		}
        		else if (c.getStats(index).fate_score < 100)
        		{
        			gr = 255;
        			r = 255;
        		}
        		else if (c.getStats(index).fate_score < 200)
        		{
        			gr = 125;
        			r = 255;
        			b = 125;
        		}
        		else
        		{
        			gr = 0;
        			r = 255;
        		}
        		a = 180;
        	}
            DoublePoint waypointPosition = c.getWaypointPosition(index);
            // Faint full-width and full-height guide lines cross at the picked cell's waypoint
            // position.
            if (waypointPosition != null && c.equals(pick) && todraw != null)
            {
            	g2.setColor(new Color(255, 255, 255, 50));
                g2.drawLine((int)Math.round(waypointPosition.x), 0, (int)Math.round(waypointPosition.x), todraw.getHeight());
                g2.drawLine(0, (int)Math.round(waypointPosition.y), todraw.getWidth(), (int)Math.round(waypointPosition.y));
            }
            g2.setColor(new Color(r, gr, b, a));
            // Each waypoint active at index is drawn as its segment, with a 3x3 dot at its
            // position for this frame.
            for (Waypoint w : c.waypoints)
                if (w.contains(index))
                {
                    g2.drawLine(w.x1, w.y1, w.x2, w.y2);
                    DoublePoint thePoint = w.getPoint(index);
                    g2.fillOval((int)thePoint.x - 1, (int)thePoint.y - 1, 3, 3);
                }
            if (c.points.get(index) != null && c.points.get(index).size() > 0)
            {
            	DoublePoint cnew = c.getCenter(index);
            	int[] xs = new int[c.points.get(index).size()];
                int[] ys = new int[c.points.get(index).size()];
                for (int i = 0; i < xs.length; i++)
                {
                    xs[i] = (int)Math.round(c.points.get(index).get(i).x);
                    ys[i] = (int)Math.round(c.points.get(index).get(i).y);
                }
                // The frame's points are filled as a polygon in their list order.
                g2.fillPolygon(xs, ys, xs.length);
                if (c.Tdie > -1 && c.Tdie <= index)
                {
                    //mark the points of a dead cell.
                    g2.setColor(Color.BLUE.brighter());
                    for(DoublePoint dp : c.points.get(index))
                    	if (dp != null)
                            g2.drawLine((int)Math.round(dp.x), (int)Math.round(dp.y),(int)Math.round(dp.x),(int)Math.round(dp.y));
                }
                if (showTags)
                {
                	// Tags are drawn at the polygon's first vertex. Tenter and Tbirth match the
                	// frame itself, while Tgone, Tdie and Tdiv match the frame before it.
                	g2.setFont(new Font("Calibri", Font.PLAIN, 10));
                	if (index == c.Tenter)
                	{
                        g2.setColor(Color.yellow);
                        g2.drawString("e", xs[0], ys[0]);
                    }
                	if (index == (c.Tgone - 1))
                	{
                        g2.setColor(Color.red);
                        g2.drawString("->", xs[0], ys[0]);
                    }
                    if (index == (c.Tdie - 1))
                	{
                        g2.setColor(Color.red);
                        g2.drawString("x", xs[0], ys[0]);
                    }
                    if (index == (c.Tdiv - 1))
                	{
                        g2.setColor(Color.GREEN.brighter());
                        g2.drawString("-<", xs[0], ys[0]);
                    }
                    if (index == c.Tbirth)
                	{
                        g2.setColor(Color.GREEN.brighter());
                        g2.drawString("!", xs[0], ys[0]);
                    }
                }
                // The trace joins the centre of mass in the previous frame to this frame's centre.
                if (showAllTraces && c.exists(index-1))
                {
                    g2.setColor(Color.WHITE);
                    DoublePoint cold = c.getCOM(index-1);
                    if (cold != null)
                        g2.drawLine((int)Math.round(cold.x), (int)Math.round(cold.y), (int)Math.round(cnew.x), (int)Math.round(cnew.y));
                }
                if (c.equals(pick))
                {
                	g2.setColor(Color.GREEN.brighter());
                	for(DoublePoint dp : c.points.get(index))
                		if (dp != null)
                			g2.drawLine((int)Math.round(dp.x), (int)Math.round(dp.y),(int)Math.round(dp.x),(int)Math.round(dp.y));
                }
            }
        }
        g2.setFont(new Font("Calibri", Font.PLAIN, 12));
        g2.scale(1.0/zoom, 1.0/zoom);
        if (rotate90)
            g2.rotate(-Math.PI/2.0);
		g2.translate(centerx, centery);
    	//Now lastly, write in some information.
    	if (messages != null)
    	{
    		int offset = 0;
    		for(String s : messages)
    		{
				g2.setColor(Color.DARK_GRAY);
				g2.drawString(s, 10, 10 + offset*10);
				g2.setColor(Color.red);
				g2.drawString(s, 9, 9 + offset*10);
				offset++;
    		}
    	}
    }
    
	/**
	 * Probability that a normal variable with mean mu and deviation sigma falls between a and b,
	 * computed as half the difference of two closed-form erf approximations.
	 */
	public static double getGaussianCDF(double mu, double sigma, double a, double b)
	{
		double k = .140012289;
		double r2 = 1.41421356;
		
		// The bounds are standardised and divided by the fixed factor before the erf approximation
		// is applied to each.
		double A = (a-mu)/(r2*sigma);
		double B = (b-mu)/(r2*sigma);
		
		double A2 = A*A;
		double B2 = B*B;
		
		double k2 = 1.27323954;
		// signum keeps each term odd, so a bound below mu subtracts. Example: mu 0, sigma 1, a =
		// -1, b = 1 gives terms ≈ 0.683 and -0.683, so the result is ≈ 0.683.
		double left = Math.signum(B)*Math.sqrt(1 - Math.exp(-B2*(k2+k*B2)/(1+k*B2)));
		double right = Math.signum(A)*Math.sqrt(1 - Math.exp(-A2*(k2+k*A2)/(1+k*A2)));
		return .5*(left - right);
	}
	/**
	 * Normal density at x. Example: mu 0, sigma 1, x 0 gives k ≈ 0.3989 and e = 1, so ≈ 0.3989.
	 */
	public static double getGaussianPDF(double mu, double sigma, double x)
	{
		double s1 = 2.50662827;
		double k = 1.0/(sigma*s1);
		double e = Math.exp(-Math.pow((x-mu), 2)/(2*sigma*sigma));
		return e*k;
	}
	//BFS of adjacent pixels with weight  above threshold.
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int i, int j, double threshold)
	{
		// The seed is always part of the result, whatever its own value; only the cells added
		// after it must exceed threshold. tried is set when a cell is queued, so no cell is queued
		// twice. Neighbours outside the array are dropped by the catch, and the result is in
		// breadth-first order.
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		boolean[][] tried = new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i,j));
		tried[i][j] = true;
		while (candidates.size() > 0)
		{
			ShortPoint next = candidates.removeFirst();
			for(int x = -1;x<=1;x++)
				for(int y = -1;y<=1;y++)
					try{
						if ((x != 0 || y != 0) && tried[next.x + x][next.y + y] == false)
							if (array[next.x + x][next.y + y] > threshold)
							{
								candidates.add(new ShortPoint(next.x + x, next.y + y));
								tried[next.x + x][next.y + y] = true;
							}
					}catch(Exception e){}
			result.add(next);
		}
		return result;
	}
	/**
	 * Same breadth-first 8-connected fill, but a neighbour joins only if its value exceeds
	 * threshold and its gradient is below gradient_threshold. The seed is again included
	 * unconditionally, and gradient must be at least as large as array.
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
			for(int x = -1;x<=1;x++)
				for(int y = -1;y<=1;y++)
					try{
						if ((x != 0 || y != 0) && tried[next.x + x][next.y + y] == false)
							if (array[next.x + x][next.y + y] > threshold && gradient[next.x + x][next.y + y] < gradient_threshold)
							{
								candidates.add(new ShortPoint(next.x + x, next.y + y));
								tried[next.x + x][next.y + y] = true;
							}
					}catch(Exception e){}
			result.add(next);
		}
		return result;
	}
}
