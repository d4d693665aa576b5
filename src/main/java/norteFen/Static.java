/*
 * Static helpers for tracking bright pixel blobs in 16-bit grayscale images. They cover geometry
 * on lists of ShortPoint or DoublePoint pixels (outlines, perimeters, column fills, dilation,
 * erosion, compactness), whole-image filters, per-pixel measures, Gaussian formulas, and a painter
 * that draws tracked Cell shapes over a frame. Every member is static and the only fields are
 * constants, so calls share no state and may come in any order. The pixel-list methods share one
 * pattern: take the bounding box, allocate a grid padded by one or two cells, drop each point at
 * its offset, then scan 4- or 8-neighbours. Most image filters copy band 0 into a row-major int
 * array indexed y*width+x, compute, and write the result into a new image with setSamples.
 */
package norteFen;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

public class Static {
	
	public static final boolean visualizingPhysics=false;
	/**
	 * Full scale of a 16-bit unsigned sample; arrayToImage maps the array's largest value to it.
	 */
	public static final int max = 65535;
	public static final int gridSize=1;
	public static final double thresholdMultiplier=1.65;
	public static final int integrationSteps=100;
	public static final int holeFillSteps=5;
	public static final int minimumLongevity=10;
	
	public static final String newline = System.getProperty("line.separator");
	public static final int Border=25;
	public static final int nearbyRefreshRate=20;
	public static final double maxNeighborDistance=50;
	public static final double maxWhitespotDistance=20;
	
	/**
	 * Brute-force closest pair between two point sets: every pair is tried, so cost is
	 * size(l1)*size(l2). Squared distances are compared and one square root is taken at the end,
	 * since the root does not change the order. If either list is empty the loop never runs and
	 * the result is sqrt(Double.MAX_VALUE), about 1.34e154. Example: (0,0) against (3,4) and (6,8)
	 * gives squared values 25 and 100, so 5.
	 */
	public static double minimumDistance(LinkedList<ShortPoint> l1,LinkedList<ShortPoint> l2)
	{
		double shortest = Double.MAX_VALUE;
		for(ShortPoint s1:l1)
		{
			for(ShortPoint s2:l2)
			{
				double d = (s1.x-s2.x)*(s1.x-s2.x)+(s1.y-s2.y)*(s1.y-s2.y);
				if(d<shortest)
				{
					shortest=d;
				}
			}
		}
		return Math.sqrt(shortest);
	}
	
	/**
	 * Match score between a candidate blob and a target: exp of minus a sum of three penalties for
	 * distance, area mismatch and persistence mismatch, weighted by kd, ka and kp. With area at
	 * least 0 every penalty is non-negative, so the result never exceeds 1, and it falls toward 0
	 * as any penalty grows.
	 */
	public static double probability(double distance, int area, int target_area, int target_persistence, int frames_mistracked) {
		
		double kd=1;
		double ka=5;
		double kp=0.2;
		
		// Relative area mismatch, squared below. The +2 terms keep the denominator positive for
		// area 0 and leave a small penalty even for equal areas: area = target_area = 36 gives
		// 2/38, squared about 0.00277, times ka about 0.0139.
		double farea = (Math.abs(area-target_area) + 2.0) / (area + 2);
		farea *= farea;
		
		// The distance is first reduced by a third of the square root of each area and clamped at
		// 0, so blobs closer than that get no distance penalty. Distance 3 between two 36-pixel
		// blobs gives max(0, 3-2-2) = 0, so with equal persistence and frames_mistracked the
		// result is exp(-0.0139), about 0.986. At distance 10 the term is 6 and the result drops
		// to about 0.0024.
		double result= Math.exp(-(Math.max(0.0,(distance-Math.sqrt(area)/3.0-Math.sqrt(target_area)/3.0))*kd +farea * ka + Math.abs(target_persistence-frames_mistracked)*kp));
		return result;
	}
	
	
	/**
	 * Arithmetic mean; an empty array gives 0.0/0, which is NaN.
	 */
	public static double average(double[] s)
	{
		double u =0;
		for(int i=0;i<s.length;i++)
		{
			u+=s[i];
		}
		return u/s.length;
	}
	
	/**
	 * Returns the input points that lack at least one of their four axis neighbours in the set,
	 * the inner boundary. A 3x3 block returns its 8 outer pixels and drops the centre. Results
	 * come in grid order (by x, then y), not along the contour. Points with equal coordinates
	 * collapse to the last one placed in the grid.
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)
		{
			return new LinkedList<ShortPoint> ();
		}
		int top=99999999;
		int left=99999999;
		int right =0;
		int bottom = 0;
		for(ShortPoint dp:pixels)
		{
			if(dp.y<top)
			{
				top=dp.y;
			}
			if(dp.y>bottom)
			{
				bottom=dp.y;
			}
			if(dp.x<left)
			{
				left=dp.x;
			}
			if(dp.x>right)
			{
				right=dp.x;
			}
		}
		
		// Padding of one cell on every side puts each point strictly inside the grid, so the i-1,
		// i+1, j-1 and j+1 reads below never leave the array.
		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];
		for(ShortPoint dp:pixels)
		{
			map[dp.x-left+1][dp.y-top+1] = dp;
		}
		
		for(int i=1;i<map.length-1;i++)
		{
			for(int j=1;j<map[i].length-1;j++)
			{
				if(map[i][j]!=null)
				{
					int count=0;
					if(map[i-1][j]!=null)
					{
						count++;
					}
					if(map[i+1][j]!=null)
					{
						count++;
					}
					if(map[i][j-1]!=null)
					{
						count++;
					}
					if(map[i][j+1]!=null)
					{
						count++;
					}
					if(count<4)
					{
						result.add(map[i][j]);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Keeps the points met first when looking along each column from either end and along each row
	 * from either end, the cells visible from outside along the four axis directions. A 3x3 block
	 * gives all 8 edge cells, while boundary cells in a notch that no straight axis line reaches
	 * are left out. Output is in grid order with no duplicates, since all four scans write into
	 * the same map2 cells.
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)
		{
			return new LinkedList<ShortPoint> ();
		}
		int top=99999999;
		int left=99999999;
		int right =0;
		int bottom = 0;
		for(ShortPoint dp:pixels)
		{
			if(dp.y<top)
			{
				top=dp.y;
			}
			if(dp.y>bottom)
			{
				bottom=dp.y;
			}
			if(dp.x<left)
			{
				left=dp.x;
			}
			if(dp.x>right)
			{
				right=dp.x;
			}
		}
		
		// No padding is needed here, as the scans only index within the bounding box.
		ShortPoint[][] map = new ShortPoint[right-left+1][bottom-top+1];
		for(ShortPoint dp:pixels)
		{
				map[dp.x-left][dp.y-top] = dp;
		}
		ShortPoint[][] map2 = new ShortPoint[right-left+1][bottom-top+1];
		//left, right, top, bottom
		for(int i=0;i<map.length;i++)
		{
			int j=0;
			for(j=0;j<map[i].length;j++)
			{
				if(map[i][j]!=null)
				break;
			}
			// j reaches the column length only when the column is empty, which this guard skips;
			// the later scans use -1 or the row count the same way.
			if(j<map[i].length) map2[i][j]=map[i][j];
		}
		
		for(int i=0;i<map.length;i++)
		{
			int j=0;
			for(j=map[i].length-1;j>-1;j--)
			{
				if(map[i][j]!=null)
				break;
			}
			if(j>-1) map2[i][j]=map[i][j];
		}
		
		// Rows use map[0].length, which equals every column's length because the array is
		// rectangular.
		for(int j=0;j<map[0].length;j++)
		{
			int i=0;
			for(i=0;i<map.length;i++)
			{
				if(map[i][j]!=null)
				break;
			}
			if(i<map.length) map2[i][j]=map[i][j];
		}
		
		for(int j=0;j<map[0].length;j++)
		{
			int i=0;
			for(i=map.length-1;i>-1;i--)
			{
				if(map[i][j]!=null)
				break;
			}
			if(i>-1) map2[i][j]=map[i][j];
		}
		
		for(int i=0;i<map2.length;i++)
		{
			for(int j=0;j<map2[i].length;j++)
			{
				if(map2[i][j]!=null)
				{
					result.add(map2[i][j]);
				}
			}
		}
		
		
		return result;
	}
	
	/**
	 * Returns new points for the empty cells that touch the shape through one to three of their
	 * four axis neighbours: the outer ring, without diagonal corners. A single pixel at (5,5)
	 * gives (4,5), (6,5), (5,4) and (5,6); the diagonal cells touch it through no axis neighbour
	 * and are left out. An empty hole enclosed on all four sides has count 4 and is also left out.
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)
		{
			return new LinkedList<ShortPoint> ();
		}
		int top=99999999;
		int left=99999999;
		int right =0;
		int bottom = 0;
		for(ShortPoint dp:pixels)
		{
			if(dp.y<top)
			{
				top=dp.y;
			}
			if(dp.y>bottom)
			{
				bottom=dp.y;
			}
			if(dp.x<left)
			{
				left=dp.x;
			}
			if(dp.x>right)
			{
				right=dp.x;
			}
		}
		
		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];
		for(ShortPoint dp:pixels)
		{
			map[dp.x-left+1][dp.y-top+1] = dp;
		}
		
		for(int i=0;i<map.length;i++)
		{
			for(int j=0;j<map[i].length;j++)
			{
				int count=0;
				// The scan covers the padded border too, where i-1 or j+1 can leave the array; the
				// exception is swallowed and that neighbour counts as empty.
				try{
					if(map[i-1][j]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				try{	
					if(map[i+1][j]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				try{	
					if(map[i][j+1]!=null)
					{
						count++;
					}
				}catch(Exception e){}

				try{	
					if(map[i][j-1]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				if(count<4 && count>0)
				{
					if(map[i][j]==null)
					{
						// Grid index back to image coordinates by undoing the one-cell padding,
						// cast to short.
						result.add(new ShortPoint((short)(left+i-1),(short) (top+j-1)));
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Traces the boundary as an ordered chain of the input points, starting at the first occupied
	 * cell found scanning columns from left to right and rows from the top. At each step it tries
	 * the eight directions in turn and moves to the first unvisited occupied neighbour that itself
	 * has at least two occupied neighbours. It ends when the start point turns up again as a
	 * candidate, or when no direction offers an unvisited move. The list holds the visited points
	 * in walking order, each once.
	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)
		{
			return new LinkedList<ShortPoint> ();
		}
		int top=99999999;
		int left=99999999;
		int right =0;
		int bottom = 0;
		for(ShortPoint dp:pixels)
		{
			if(dp.y<top)
			{
				top=dp.y;
			}
			if(dp.y>bottom)
			{
				bottom=dp.y;
			}
			if(dp.x<left)
			{
				left=dp.x;
			}
			if(dp.x>right)
			{
				right=dp.x;
			}
		}
		
		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];
		for(ShortPoint dp:pixels)
		{
			map[dp.x-left+1][dp.y-top+1] = dp;
		}
		// tried holds the very objects stored in map, so membership works even if ShortPoint
		// equality is by identity.
		HashSet<ShortPoint> tried = new HashSet<ShortPoint>();
		
		int currentx=0;
		int currenty=0;
		ShortPoint startPoint=null;
		
		//start at the first occupied point, scanning columns left to right
		boolean exit = false;
		for(int i=0;i<map.length;i++)
		{
			if(exit)break;
			for(int j=0;j<map[i].length;j++)
			{
				if(map[i][j]!=null)
				{
					tried.add(map[i][j]);
					result.add(map[i][j]);
					exit=true;
					currentx = i;
					currenty = j;
					startPoint=map[i][j];
					break;
				}
			}
		}
		
		
		// Index d is the offset (xs[d], ys[d]); consecutive indices are adjacent compass
		// neighbours, so (d+4)%8 is the opposite direction. Index 0 is (0,-1).
		int[] xs={0, -1, -1, -1, 0, 1, 1, 1};
		int[] ys={-1, -1, 0, 1, 1, 1, 0, -1};
		
		int starti=0;
		// The loop ends when i comes round to starti without a move. At the start cell starti is
		// 0, so direction 0, the cell above, isn't tried; the column scan already showed that cell
		// empty.
		for(int i=1;i!=starti;i=(i+1)%8)
		{

			int count=0;
			// Counts the occupied 8-neighbours of the candidate, the current cell included. Reads
			// two cells from the current one can leave the padded grid; they are caught and
			// skipped.
			for(int t=0;t<8;t++)//figure out all neighbors
			{
				try{
				if(map[currentx+xs[i]+xs[t]][currenty+ys[i]+ys[t]]!=null)
				{
					count++;
				}
				}catch(Exception e){}
			}
			try{
				// count>1 means the candidate touches something besides the current cell, so
				// single-pixel spurs that lead nowhere are skipped.
				if(map[currentx+xs[i]][currenty+ys[i]]!=null && count>1)
				{	
					if(!tried.contains(map[currentx+xs[i]][currenty+ys[i]]))
					{
						tried.add(map[currentx+xs[i]][currenty+ys[i]]);
						result.add(map[currentx+xs[i]][currenty+ys[i]]);
						currentx+=xs[i];
						currenty+=ys[i];
						// After a move, i points back at the cell just left and becomes starti.
						// The continue then advances i by one, so the search resumes from the
						// direction after the way back, and the loop ends before trying the way
						// back.
						i=(i+4)%8;
						starti=i;
						continue;
					}
					else
					{
						// Meeting the start point again closes the chain; other visited cells are
						// passed over so the walk can try further directions.
						if(map[currentx+xs[i]][currenty+ys[i]].equals(startPoint))
						{
							return result;
						}
					}
				}
			}catch(Exception e){}
		}
		
		return result;
	}
	
	
	/**
	 * Works like perimeterPixels but two rings out. The first pass collects the ring and then
	 * writes it into map so it counts as part of the shape; the second pass collects the empty
	 * cells bordering that grown shape. Padding is 2 on each side so both rings fit inside the array.
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)
		{
			return new LinkedList<ShortPoint> ();
		}
		int top=99999999;
		int left=99999999;
		int right =0;
		int bottom = 0;
		for(ShortPoint dp:pixels)
		{
			if(dp.y<top)
			{
				top=dp.y;
			}
			if(dp.y>bottom)
			{
				bottom=dp.y;
			}
			if(dp.x<left)
			{
				left=dp.x;
			}
			if(dp.x>right)
			{
				right=dp.x;
			}
		}
		
		ShortPoint[][] map = new ShortPoint[right-left+5][bottom-top+5];
		for(ShortPoint dp:pixels)
		{
			map[dp.x-left+2][dp.y-top+2] = dp;
		}
		
		LinkedList<ShortPoint> ring = new LinkedList<ShortPoint>();
		//fill first level neighbors
		for(int i=0;i<map.length;i++)
		{
			for(int j=0;j<map[i].length;j++)
			{
				int count=0;
				try{
					if(map[i-1][j]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				try{	
					if(map[i+1][j]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				try{	
					if(map[i][j+1]!=null)
					{
						count++;
					}
				}catch(Exception e){}

				try{	
					if(map[i][j-1]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				if(count<4 && count>0)
				{
					if(map[i][j]==null)
					{
						ring.add(new ShortPoint((short)(left+i-2),(short) (top+j-2)));
					}
				}
			}
		}
		for(ShortPoint sp:ring)
		{
			map[sp.x-left+2][sp.y-top+2] = sp;
		}
		
		// Example for a single pixel at (5,5): the first pass gives its four axis neighbours. Once
		// they are filled, this pass returns the eight cells at city-block distance 2, such as
		// (3,5) and (4,4), since (4,4) touches the filled (5,4) and (4,5).
		for(int i=0;i<map.length;i++)
		{
			for(int j=0;j<map[i].length;j++)
			{
				int count=0;
				try{
					if(map[i-1][j]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				try{	
					if(map[i+1][j]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				try{	
					if(map[i][j+1]!=null)
					{
						count++;
					}
				}catch(Exception e){}

				try{	
					if(map[i][j-1]!=null)
					{
						count++;
					}
				}catch(Exception e){}
				
				if(count<4 && count>0)
				{
					if(map[i][j]==null)
					{
						result.add(new ShortPoint((short)(left+i-2),(short) (top+j-2)));
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Fills each column between its lowest and highest perimeter y, with new points for every cell
	 * from start to end inclusive. Points (2,1), (2,5) and (3,3) give (2,1) through (2,5) plus
	 * (3,3), six points. The fill is per column only, so a column crossing a gap in a concave
	 * outline is filled across the gap. Duplicate input points collapse in the mask.
	 */
	public static LinkedList<ShortPoint> floodFill(Collection<ShortPoint> perimeter) {
		if (perimeter.size() == 0)
			return new LinkedList<ShortPoint>();
		
		int maxx = -9999;
		int maxy = -9999;
		int minx = 99999;
		int miny = 99999;
		for (ShortPoint sp : perimeter) {
			if (sp.x > maxx)
				maxx = sp.x;
			if (sp.y > maxy)
				maxy = sp.y;
			if (sp.x < minx)
				minx = sp.x;
			if (sp.y < miny)
				miny = sp.y;
		}

		// The mask spans the bounding box with no padding, since only in-column spans are read.
		boolean[][] mask = new boolean[maxx - minx + 1][maxy - miny + 1];
		for (ShortPoint sp : perimeter)
			mask[sp.x - minx][sp.y - miny] = true;

		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		for (int i = 0; i < mask.length; i++) 
		{
			// fill from top to bottom
			int start = -1;
			int end = -1;
			for (int j = 0; j < mask[i].length; j++) {
				if (mask[i][j]) {
					if (start == -1)
						start = j;
					end = Math.max(end, j);
				}
			}
			if (start == -1)
				continue;
			if (end < start)
				end = start;
			
			for(int j=start;j<=end;j++)
			{
				result.add(new ShortPoint(minx+i,miny+j));
			}
		}
		
		return result;
	}
	
	/**
	 * Recursive fill over cells of mask that are still false, starting from absolute coordinates
	 * (i, j) with minx and miny as the mask origin. Each claimed cell is set true before
	 * recursing, so it is returned once. depth drops by one per call, so nothing beyond depth-1
	 * steps from the start is reached, and depth 0 returns an empty list. Coordinates off the mask
	 * also return empty.
	 */
	private static LinkedList<ShortPoint> doFloodFill(int i, int j, boolean[][] mask, int minx, int miny, int depth) {
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(depth==0)
		{
			return result;
		}
		if ((i - minx) >= 0 && (j - miny) >= 0 && (i - minx) < mask.length && (j - miny) < mask[i - minx].length) {
			if (!mask[i - minx][j - miny]) {
				mask[i - minx][j - miny] = true;
				result.add(new ShortPoint(i, j));
				try {
					result.addAll(doFloodFill(i + 1, j, mask, minx, miny,depth-1));
				} catch (Exception e) {
				}
				try {
					result.addAll(doFloodFill(i - 1, j, mask, minx, miny,depth-1));
				} catch (Exception e) {
				}
				try {
					result.addAll(doFloodFill(i , j + 1, mask, minx, miny,depth-1));
				} catch (Exception e) {
				}
				try {
					result.addAll(doFloodFill(i , j + 1, mask, minx, miny,depth-1));
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns cells of `to` reached from `from` over `rounds` rounds on a padded int grid: first
	 * the cells both lists share, then `to` cells that switch during the rounds. Cells of `from`
	 * that aren't in `to` never enter the result. If either list is empty, `from` itself is
	 * returned.
	 */
	public static LinkedList<ShortPoint> flow(LinkedList<ShortPoint> from, LinkedList<ShortPoint> to, int rounds) {
		if (from.size() == 0 || to.size()==0)
			return from;

		int maxx = 0;
		int maxy = 0;
		int minx = 99999;
		int miny = 99999;
		for (ShortPoint sp : from) {
			if (sp.x > maxx)
				maxx = sp.x;
			if (sp.y > maxy)
				maxy = sp.y;
			if (sp.y < miny)
				miny = sp.y;
			if (sp.x < minx)
				minx = sp.x;
		}
		for (ShortPoint sp : to) {
			if (sp.x > maxx)
				maxx = sp.x;
			if (sp.y > maxy)
				maxy = sp.y;
			if (sp.y < miny)
				miny = sp.y;
			if (sp.x < minx)
				minx = sp.x;
		}
		int[][] map = new int[maxx - minx + 3][maxy - miny + 3];

		for (ShortPoint sp : from)
			map[sp.x - minx + 1][sp.y - miny + 1] = 1; // 1 is from , 2 is to



		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		for (ShortPoint sp : to)
		{
			int x = sp.x - minx + 1;
			int y = sp.y - miny + 1;
			// Codes: 0 empty, 1 only in from, 2 only in to, -1 in both. A point repeated in `to`
			// finds a nonzero cell on its second visit, so it is also marked -1 and added.
			if (map[x][y] == 0)
			{
				map[x][y] = 2;
			} 
			else
			{
				map[x][y] = -1;// pixel eaten, and produced
				result.add(new ShortPoint(sp.x, sp.y));
			}
		}
		int[][] map2 = new int[maxx - minx + 3][maxy - miny + 3];
		for(int i=1;i<(maxx-minx+2);i++)
		{
			for(int j=1;j<(maxy-miny+2);j++)
			{
				if(map[i][j]==1)//if on "from" pixel, fill "map2" . If has open neighbors, decrease count, else nothing.
				{
					// A from cell starts at 4 minus its empty axis neighbours, so between 0 and 4.
					// These values only count down in later rounds and never reach the result.
					int count = 4;
					if(map[i-1][j]==0)count--;
					if(map[i+1][j]==0)count--;
					if(map[i][j-1]==0)count--;
					if(map[i][j+1]==0)count--;
					map2[i][j]=count;
				}
				else if(map[i][j]==2)//if on "to" pixel, fill "map2". If has surrounding full neighbors, add count, else remove count.
				{
					// A to-only cell starts at -2 plus 10 per shared neighbour: none gives -2, one
					// gives 8, two give 18.
					int count = -2;
					if(map[i-1][j]==-1)count+=10;
					if(map[i+1][j]==-1)count+=10;
					if(map[i][j-1]==-1)count+=10;
					if(map[i][j+1]==-1)count+=10;
					map2[i][j]=count;
				}
				else if(map[i][j]==-1)
				{
					map2[i][j]=-1;
				}
			}
		}
		
		//map2 is a weighted map, now flow it.
		map=map2;

		// Each round builds a fresh grid from the previous one. Values 1 to 9 count down by one.
		// Values of 10 or more become -1, join the result and add 10 to every axis neighbour that
		// held -2. Values -1 and -2 persist, and 0 stays 0.
		for(int r=0;r<rounds;r++)
		{
			map2 = new int[maxx - minx + 3][maxy - miny + 3];
			for(int i=1;i<(maxx-minx+2);i++)
			{
				for(int j=1;j<(maxy-miny+2);j++)
				{
					map2[i][j]+=map[i][j];
					// The countdown test comes first, so a cell at 8 (a to cell touching one
					// shared cell) counts down to 0 and never switches; only values of 10 and
					// above do.
					if(map[i][j]<10 && map[i][j]>0)//round is not done, so decrease the countdown values. answer is 0,0. 1 -> 0
					{
						map2[i][j]=map[i][j]-1; // 1 -> 0
					}
					else if(map[i][j]>4)//pixel just transformed.
					{
						// Example: a to cell touching two shared cells starts at 18 and switches
						// in round 1. It raises a -2 neighbour to 8, or to 18 if two switching
						// cells touch that neighbour, which then switches the next round. The +=
						// gives the same sum whether the neighbour's copy was made earlier in this
						// pass or is made later, because the copy also uses +=.
						map2[i][j]=-1;
						result.add(new ShortPoint(i+minx-1, j+miny-1));
						//now fill outside in by decreasing the surrounding small negative numbers.
						if(map[i-1][j]==-2)map2[i-1][j]+=10;
						if(map[i+1][j]==-2)map2[i+1][j]+=10;
						if(map[i][j-1]==-2)map2[i][j-1]+=10;
						if(map[i][j+1]==-2)map2[i][j+1]+=10;
					}
					else if(map[i][j]<0)//flag, 
					{
						if(map[i][j]==-1)
						{
							map2[i][j]=map[i][j];//put original value back.
						}
					}
				}
			}
			map=map2;
		}
		
		return result;
	}
	
	/**
	 * Population standard deviation: squared deviations from the mean divided by n, not n-1. {1,
	 * 3} gives mean 2, sum 2, 2/2 = 1, so 1. An empty array yields NaN.
	 */
	public static double std(double[] x)
	{
		double std = 0;
		double u=average(x);
		for(int i=0;i<x.length;i++)
		{
			std+=(u-x[i])*(u-x[i]);
		}
		return Math.sqrt(std/x.length);
	}
	
	/**
	 * Weighted neighbourhood sum over field with weight 1/(di²+dj²+1) per offset and -2 at the
	 * centre. With radius 1, axis neighbours weigh 0.5 and diagonals 1/3. A field that is 1 at one
	 * spot and 0 elsewhere gives -2 there, 0.5 beside it and about 0.333 diagonally. Offsets
	 * outside field throw, are caught and add nothing; the result takes field's size and assumes
	 * rectangular rows.
	 */
	public static final double[][] sumDistanceMap(int radius, int[][] field)
	{
		double[][] result= new double[field.length][field[0].length];
		double[][] kernel = new double[radius*2+1][radius*2+1];
		for(int i=-radius;i<=radius;i++)
		{
			for(int j=-radius;j<=radius;j++)
			{
				kernel[i+radius][j+radius] = 1/(i*i+j*j+1.0);
			}
		}
		// The centre weight is overwritten after the loop, which had set it to 1.
		kernel[radius][radius]=-2;
		for(int i=0;i<field.length;i++)
		{
			for(int j=0;j<field[i].length;j++)
			{
				double sum=0;
				for(int k=-radius;k<=radius;k++)
				{
					for(int l=-radius;l<=radius;l++)
					{
						try{
							sum +=field[i+k][j+l]*kernel[radius+k][radius+l];
						}catch(Exception e){}
					}
				}
				result[i][j]=sum;
			}
		}
		return result;
	}
	
	/**
	 * Scales a 2-D array into a 16-bit gray image of arr.length by arr[0].length so the largest
	 * entry becomes max. With a largest value of 4.0, an entry of 1.0 becomes 16383.75 before
	 * setPixels stores it as an integer sample.
	 */
	public static final BufferedImage arrayToImage(double[][] arr)
	{
		double TheMax=0;
		double[] vals = new double[arr.length*arr[0].length];
		for(int i=0;i<arr.length;i++)
		{
			for(int j=0;j<arr[i].length;j++)
			{
				if(arr[i][j]>TheMax)
				{
					TheMax = arr[i][j];
				}
				// setPixels expects row-major order, so arr[i][j], with i as x, goes to index
				// j*width+i.
				vals[j*arr.length+i]=arr[i][j];
			}
		}
		for(int i=0;i<vals.length;i++)
		{
			vals[i]=vals[i]/TheMax*max;
		}
		BufferedImage img = new BufferedImage(arr.length,arr[0].length,BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr=img.getRaster();
		wr.setPixels(0, 0, arr.length, arr[0].length, vals);
		return img;
	}
	
	/**
	 * Separable Gaussian blur of band 0 with 2*radius+1 taps: a horizontal pass into vals2, then a
	 * vertical pass from vals2 back into vals. Columns within radius of the left and right edges
	 * keep their values in the first pass and are blurred only vertically. Rows within radius of
	 * the top and bottom keep their original samples. Results are truncated to int.
	 */
	public static final BufferedImage gaussianBlur(int radius, BufferedImage img)
	{
		double[] kernel = new double[radius*2+1];
		double total=0;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		for(int i=0;i<kernel.length;i++)
		{
			// The PDF has mean radius+1 and sigma radius/2 and is sampled at i+1, so tap i=radius
			// is the peak. For radius 2 the raw weights are about 0.054, 0.242, 0.399, 0.242 and
			// 0.054, which become 0.054, 0.244, 0.403, 0.244 and 0.054 after normalising.
			double val = getGaussianPDF((double)radius+1, (double)radius*0.5, i+1);
			total+=val;
			kernel[i]=val;
		}
		for(int i=0;i<kernel.length;i++)
		{
			kernel[i]/=total;
		}
		
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		
		Raster rast = img.getRaster();
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth()+i] = rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i] = rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2 = result.getRaster();
		for(int y=0;y<img.getHeight();y++)
		{
			// x starts at radius and stops radius before the width so that x+j stays inside the
			// row.
			for(int x=radius;x<img.getWidth()-radius;x++)
			{
				double val =0;
				
				for(int j=-radius;j<=radius;j++)
				{
					val += kernel[j+radius] * vals[y*img.getWidth()+x+j];
				}
				vals2[y*img.getWidth()+x]=(int)val;
			}
			
		}
		for(int x=0;x<img.getWidth();x++)
		{
			for(int y=radius;y<result.getHeight()-radius;y++)
			{
				double val =0;
								
				for(int j=-radius;j<=radius;j++)
				{
					val += kernel[j+radius] * vals2[(y+j)*img.getWidth()+x];
				}
				
				vals[y*img.getWidth()+x]=(int)val;
			}
			
		}
		
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Edge-preserving smoothing followed by background subtraction and a hard cutoff; the first
	 * two passes match filterBlur. The background is a 41x41 Gaussian-weighted mean of vals2, the
	 * horizontally smoothed image, subtracted from the fully smoothed values. Negatives clamp to 0
	 * and anything under 50000 is set to 0. The background loop costs 1681 multiplications per
	 * pixel.
	 */
	public static final BufferedImage filterBlurAndBackgroundSubtraction(int radius, int threshold, BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		
		Raster rast = img.getRaster();
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth()+i] = rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i] = rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2 = result.getRaster();
		for(int y=0;y<img.getHeight();y++)
		{
			for(int x=radius;x<img.getWidth()-radius;x++)
			{
				double val =0;
				int count=0;
				
				for(int j=-radius;j<=radius;j++)
				{
					// Only neighbours within threshold of the centre sample are averaged, so a
					// strong edge is not smeared across. The centre always passes when threshold
					// is positive, so count is at least 1.
					if(Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x])<threshold)
					{
						val += vals[y*img.getWidth()+x+j];
						count++;
					}
				}
				
				vals2[y*img.getWidth()+x]=(int)(val/count);
			}
			
		}
		for(int x=0;x<img.getWidth();x++)
		{
			for(int y=radius;y<result.getHeight()-radius;y++)
			{
				int count=0;
				double val =0;
								
				for(int j=-radius;j<=radius;j++)
				{
					if(Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x])<threshold)
					{
						val += vals2[(y+j)*img.getWidth()+x];
						count++;
					}
				}
				
				vals[y*img.getWidth()+x]=(int)(val/count);
			}
			
		}
		
		
		
		//now subtracting background from original image threshold with blur. may cause some problems because of perimeter
		
		int smoothe=20;
		// smoothe/2 is integer division, so the weights use mean 20 and sigma 10, sampled at 0 to
		// 40 so that index 20 is the peak.
		double[][] gweights = new double[smoothe*2+1][smoothe*2+1];
		double total=0;
		for(int i=0;i<smoothe*2+1;i++)
		{
			for(int j=0;j<smoothe*2+1;j++)
			{
				// Both factors come from the same one-dimensional function, so gweights is
				// symmetric and the swapped indices in the loop below give the same weight.
				gweights[i][j] = getGaussianPDF(smoothe, smoothe/2, i)*getGaussianPDF(smoothe, smoothe/2, j);
				total+=gweights[i][j];
			}
		}
		
		for(int i=0;i<gweights.length;i++)
		{
			for(int j=0;j<gweights.length;j++)
			{
				gweights[i][j]/=total;
			}
		}
		
		for(int x=0;x<img.getWidth();x++)
		{
			for(int y=0;y<result.getHeight();y++)
			{
				double val=0;
				double tot=0;
				
				for(int j=-smoothe;j<=smoothe;j++)
				{
					for(int k=-smoothe; k<=smoothe;k++)
					{
						
						if(y+j>-1 && y+j<img.getHeight() && x+k>-1 && x+k<img.getWidth())
						{
							// Offsets outside the image are skipped and tot sums only the weights
							// used, so near the border val/tot stays a weighted mean of the pixels
							// inside.
							val += vals2[(y+j)*img.getWidth()+x+k]*gweights[k+smoothe][j+smoothe];
							tot+=gweights[j+smoothe][k+smoothe];
						}
					}
				}
				vals[y*img.getWidth()+x]=(int)Math.max(0,vals[y*img.getWidth()+x]-val/tot);
				if(vals[y*img.getWidth()+x]<50000)
				vals[y*img.getWidth()+x]=(int)0;
			}
		}
		
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}

	/**
	 * Edge-preserving box smoothing of band 0: a horizontal pass, then a vertical pass. Each
	 * averages only the samples within radius whose value differs from the centre by less than
	 * threshold. With radius 1 and threshold 1000, the row 100, 200, 5000 gives (100+200)/2 = 150
	 * in the middle, since 5000 is too far from 200. Borders are handled as in gaussianBlur.
	 */
	public static final BufferedImage filterBlur(int radius, int threshold, BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		
		Raster rast = img.getRaster();
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth()+i] = rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i] = rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2 = result.getRaster();
		for(int y=0;y<img.getHeight();y++)
		{
			for(int x=radius;x<img.getWidth()-radius;x++)
			{
				double val =0;
				int count=0;
				
				for(int j=-radius;j<=radius;j++)
				{
					if(Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x])<threshold)
					{
						val += vals[y*img.getWidth()+x+j];
						count++;
					}
				}
				
				vals2[y*img.getWidth()+x]=(int)(val/count);
			}
			
		}
		for(int x=0;x<img.getWidth();x++)
		{
			for(int y=radius;y<result.getHeight()-radius;y++)
			{
				int count=0;
				double val =0;
								
				for(int j=-radius;j<=radius;j++)
				{
					if(Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x])<threshold)
					{
						val += vals2[(y+j)*img.getWidth()+x];
						count++;
					}
				}
				
				vals[y*img.getWidth()+x]=(int)(val/count);
			}
			
		}
		
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	//computes the compactness of the pixels, which is how circular they are.
	public static final double compactness(LinkedList<DoublePoint> pixs)
	{
		// For whole pixels, an n by n square scores n²/(4n/4)² = 1. A 3x3 block has area 9 and
		// perimeter 12, giving 1, while a 1x9 line has perimeter 20, giving 9/25 = 0.36. Duplicate
		// points raise the count but not the perimeter.
		if(pixs.size()>0)
		return pixs.size()/Math.pow(perimeter(pixs)/4.0, 2);
		else
		return 0;
	}
	
	/**
	 * Same formula for ShortPoint lists, using perimeterShort.
	 */
	public static final double compactnessShort(LinkedList<ShortPoint> pixs)
	{
		if(pixs.size()>0)
		return pixs.size()/Math.pow(perimeterShort(pixs)/4.0, 2);
		else
		return 0;
	}
	
	//counts the pixel edges that border an empty pixel
	public static final int perimeter(LinkedList<DoublePoint> pixs)
	{
		if(pixs.size()==0)
		{
			return 0;
		}
		int count=0;
		int top=99999999;
		int left=99999999;
		int right =0;
		int bottom = 0;
		for(DoublePoint dp:pixs)
		{
			if((int)dp.y<top)
			{
				top=(int)dp.y;
			}
			if((int)dp.y>bottom)
			{
				bottom=(int)dp.y;
			}
			if((int)dp.x<left)
			{
				left=(int)dp.x;
			}
			if((int)dp.x>right)
			{
				right=(int)dp.x;
			}
		}
		
		boolean[][] map = new boolean[right-left+3][bottom-top+3];
		for(DoublePoint dp:pixs)
		{
			// Coordinates are truncated with (int), so points in the same unit square share a
			// cell.
			map[(int) dp.x-left+1][(int) dp.y-top+1] = true;
		}
		
		for(int i=0;i<map.length;i++)
		{
			for(int j=0;j<map[i].length;j++)
			{
				if(map[i][j] == true)
				{
					try{
						if(map[i-1][j]==false)
						{
							count++;
						}
					}catch(Exception e){}
					try{
						if(map[i+1][j]==false)
						{
							count++;
						}
					}catch(Exception e){}
					try{
						if(map[i][j-1]==false)
						{
							count++;
						}
					}catch(Exception e){}
					try{
						if(map[i][j+1]==false)
						{
							count++;
						}
					}catch(Exception e){}
				}
			}
		}
		
		// Example: two pixels side by side have six exposed edges, so 6. Thanks to the padding,
		// occupied cells never sit on the grid border and the catches never fire for them.
		return count;
	}
	
	/**
	 * Same edge count as perimeter, for ShortPoint lists; a single pixel gives 4.
	 */
	public static final int perimeterShort(LinkedList<ShortPoint> pixs)
	{
		if(pixs.size()==0)
		{
			return 0;
		}
		int count=0;
		int top=99999999;
		int left=99999999;
		int right =0;
		int bottom = 0;
		for(ShortPoint dp:pixs)
		{
			if(dp.y<top)
			{
				top=dp.y;
			}
			if(dp.y>bottom)
			{
				bottom=dp.y;
			}
			if(dp.x<left)
			{
				left=dp.x;
			}
			if(dp.x>right)
			{
				right=dp.x;
			}
		}
		
		boolean[][] map = new boolean[right-left+3][bottom-top+3];
		for(ShortPoint dp:pixs)
		{
			map[dp.x-left+1][dp.y-top+1] = true;
		}
		
		for(int i=0;i<map.length;i++)
		{
			for(int j=0;j<map[i].length;j++)
			{
				if(map[i][j] == true)
				{
					try{
						if(map[i-1][j]==false)
						{
							count++;
						}
					}catch(Exception e){}
					try{
						if(map[i+1][j]==false)
						{
							count++;
						}
					}catch(Exception e){}
					try{
						if(map[i][j-1]==false)
						{
							count++;
						}
					}catch(Exception e){}
					try{
						if(map[i][j+1]==false)
						{
							count++;
						}
					}catch(Exception e){}
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Mean gray level, read with gray, of the empty cells that touch the shape through an axis
	 * neighbour. The ring is collected once per pass of the layer loop, and all collected points
	 * are averaged. Points off the image read as 0 and pull the mean down. max_layer of 0 or less
	 * leaves no points and gives 0.0/0, which is NaN.
	 */
	public static final double perimeterAvgIntensity(LinkedList<ShortPoint> pixs, BufferedImage img, int max_layer)
	{
		if(pixs.size()==0)
		{
			return 0;
		}
		int count=0;
		int top=99999999;
		int left=99999999;
		int right =0;
		int bottom = 0;
		for(ShortPoint dp:pixs)
		{
			if(dp.y<top)
			{
				top=dp.y;
			}
			if(dp.y>bottom)
			{
				bottom=dp.y;
			}
			if(dp.x<left)
			{
				left=dp.x;
			}
			if(dp.x>right)
			{
				right=dp.x;
			}
		}
		
		// Points sit at offset 1, so the grid has one spare cell on the left and top and three on
		// the right and bottom.
		boolean[][] map = new boolean[right-left+5][bottom-top+5];
		for(ShortPoint dp:pixs)
		{
			map[dp.x-left+1][dp.y-top+1] = true;
		}
		
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		for(int layer=0;layer<max_layer;layer++)
		{
			for(int i=0;i<map.length;i++)
			{
				for(int j=0;j<map[i].length;j++)
				{
					if(map[i][j] == false)
					{
						count=0;
						try{
							if(map[i-1][j]==true)
							{
								count++;
							}
						}catch(Exception e){}
						try{
							if(map[i+1][j]==true)
							{
								count++;
							}
						}catch(Exception e){}
						try{
							if(map[i][j-1]==true)
							{
								count++;
							}
						}catch(Exception e){}
						try{
							if(map[i][j+1]==true)
							{
								count++;
							}
						}catch(Exception e){}
						if(count>0)
						{
							result.add(new ShortPoint(left-1+i, top-1+j));
						}
					}
				}
			}

		}
		double avg =0;
		for(ShortPoint sp:result)
		{
			avg+=gray(img, sp.x, sp.y);
		}
		
		return avg/result.size();
	}
	
	/**
	 * Band-0 sample at (x, y). getSample throws for coordinates outside the raster and the catch
	 * turns that into 0, so callers can read near edges without checks.
	 */
	public static final int gray(BufferedImage img, int x, int y)
	{
		try{
			Raster rast=img.getRaster();
			int val=-1;
			try{
				val = rast.getSample(x, y, 0);
				return val;
			}catch(Exception e){}
		}catch(Exception e){}
			return 0;
		
	}
	
	/**
	 * Root-mean-square difference between the centre sample and its 3x3 neighbourhood, the centre
	 * included with a difference of 0. Centre 100 with eight neighbours at 130 gives 8*900/9 =
	 * 800, square root 28.28, returned as 28. Neighbours off the image are skipped and lower the
	 * divisor; the centre read itself is not guarded.
	 */
	public static final int gradient(BufferedImage img, int x, int y)
	{
		Raster rast = img.getRaster();
		int count=0;
		double val=0;
		int spotVal = rast.getSample(x, y, 0);
		for(int i=-1;i<=1;i++)
		{
			for(int j=-1;j<=1;j++)
			{
				try{
					val+=Math.pow((rast.getSample(x+i, y+j, 0)-spotVal),2);
					count++;
				}catch(Exception e){}
			}
		}
		if(count>0)
		return (int)(Math.sqrt(val/count));
		else
		return 0;
	}

	/**
	 * Sobel gradient magnitude at one pixel; a neighbour off the image throws before either sum
	 * changes, so it adds nothing. Only the magnitude is returned, so which kernel measures which
	 * axis does not change the result.
	 */
	public static final int sobel(BufferedImage img, int x, int y)
	{
		Raster rast = img.getRaster();
		int[][] Gx = {{-1,0,1},
		{-2,0,2},
		{-1,0,1}};
		
		int[][] Gy = {{-1,-2,-1},
		{0,0,0},
		{1,2,1}};
		int sumGx=0;
		int sumGy=0;
		
		for(int i=-1;i<=1;i++)
		{
			for(int j=-1;j<=1;j++)
			{
				try{
					sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1];
					sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1];
				}catch(Exception e){}
			}
		}
		// Capped at 65535 so the value fits a 16-bit sample.
		int val = (int)Math.min(65535,Math.sqrt(sumGx*sumGx+sumGy*sumGy));
		return val;
	}
	
	/**
	 * Band-0 samples as vals[x][y], the x-first layout the floodFillThreshold methods index with.
	 */
	public static int[][] getIntArray(BufferedImage img)
	{
		int[][] vals = new int[img.getWidth()][img.getHeight()];
		Raster rast = img.getRaster();
		for(int x=0;x<img.getWidth();x++)
		{
			for(int y=0;y<img.getHeight();y++)
			{
				vals[x][y] = rast.getSample(x, y, 0);
			}
		}
		return vals;
	}
	
	/**
	 * Returns only new points for empty cells with at least four occupied cells among their eight
	 * neighbours; the input points are not included. A one-pixel gap in a 3x3 block has eight such
	 * neighbours and is returned, while an empty cell beside a straight edge sees three and is
	 * not.
	 */
	public static final LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list)
	{
		double top=9999999999.0;
		double left=9999999999.0;
		double right =0;
		double bottom = 0;
		for(DoublePoint dp:list)
		{
			if(dp.y<top)
			{
				top=dp.y;
			}
			if(dp.y>bottom)
			{
				bottom=dp.y;
			}
			if(dp.x<left)
			{
				left=dp.x;
			}
			if(dp.x>right)
			{
				right=dp.x;
			}
		}
		
		// An empty list leaves top and left at their large start values, so right<left and the
		// input list itself is returned.
		if(right<left || bottom<top)
		{
			return list;
		}
		
		boolean[][] map = new boolean[(int)(right-left)+3][(int)(bottom-top)+3];
		for(DoublePoint dp:list)
		{
			map[(int) (dp.x-left)+1][(int) (dp.y-top)+1] = true;
		}
		
		LinkedList<DoublePoint> newPoints = new LinkedList<DoublePoint>();
		
		for(int i=0;i<map.length;i++)
		{
			for(int j=0;j<map[i].length;j++)
			{
				if(map[i][j] == false)
				{
					int count=0;
					for(int a=-1;a<=1;a++)
					{
						for(int b=-1;b<=1;b++)
						{
							try
							{
								if(map[i+a][j+b])
								{
									count++;
								}
							}
							catch(Exception e){}
						}
					}
					
					// The centre is empty, so count covers only the eight neighbours.
					if(count > 3)
					{
						newPoints.add(new DoublePoint(left+i-1, top+j-1));
					}
				}
			}
		}
		
		return newPoints;
	}
	
	/**
	 * Dilates the set by one pixel in all eight directions. Positions are keyed as "x,y" strings
	 * in a HashSet so overlaps collapse, then parsed back into new ShortPoints. Output order
	 * follows HashSet iteration, not the input. A single point yields 9 points; two adjacent
	 * points yield 12.
	 */
	public static final LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list)
	{
		HashSet<String> positions = new HashSet<String>();
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		for(ShortPoint sp:list)
		{
			for(int i=-1;i<=1;i++)
			{
				for(int j=-1;j<=1;j++)
				{
					positions.add(""+(sp.x+i)+","+(sp.y+j));
				}
			}
		}
		for(String s:positions)
		{
			// parseShort throws NumberFormatException for a coordinate outside the short range,
			// such as 32767+1.
			result.add(new ShortPoint(Short.parseShort(s.split(",")[0]),Short.parseShort(s.split(",")[1])));
		}
		return result;
	}
	
	/**
	 * Removes the inner boundary found by outline, peeling one pixel layer off; a 3x3 block
	 * shrinks to its centre. outline returns the same objects held in list, so removeAll matches
	 * them even under identity equality.
	 */
	public static final LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		result.addAll(list);
		result.removeAll(outline(list));
		return result;
	}
	/**
	 * Fills each column of the outline with floodFill, then returns the traced boundary of that
	 * filled shape from contiguousPerimeterPixels, an ordered chain rather than a filled region.
	 */
	public static final LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter)
	{
		return Static.contiguousPerimeterPixels(Static.floodFill(perimeter));
	}
	
	/**
	 * Sums in a long, since 4000x4000 pixels at 65535 come to about 1.05e12, past the int range.
	 * Integer division truncates the mean.
	 */
	public static final int computeImageAverage(BufferedImage img)
	{
		long average=0;
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				average+=gray(img,i,j);
			}
		}
		return (int)(average/(img.getWidth()*img.getHeight()));
	}
	
	/**
	 * Splits the image into a size by size grid and returns each cell's mean gray, with size =
	 * min(width, height)/120 but never below 2. A 640x480 image gives size 4, with cells 161 wide
	 * and 121 high. The +1 in the spacing keeps i/xspacing below size, e.g. 639/161 = 3. Each sum
	 * is divided by the nominal cell area.
	 */
	public static final int[][] averageGrids(BufferedImage img)
	{
		
		int size = Math.max(1,Math.min(img.getWidth(), img.getHeight())/120);
		if(size<2)
		{
			size=2;
		}
		long[][] averages= new long[size][size];
		int[][] averages2= new int[size][size];
		int xspacing = img.getWidth()/size+1;
		int yspacing = img.getHeight()/size+1;
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				averages[i/xspacing][j/yspacing]+=gray(img,i,j);
			}
		}
		
		for(int i=0;i<size;i++)
		{
			for(int j=0;j<size;j++)
			{
				averages2[i][j] = (int) (averages[i][j]/(xspacing*yspacing));
			}
		}
		
		return averages2;
	}
	
	/**
	 * Converts any image to 16-bit gray by letting Graphics draw it into a TYPE_USHORT_GRAY image.
	 */
	public static final BufferedImage getGrayscale(BufferedImage img)
	{
		BufferedImage img2 = new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
		img2.getGraphics().drawImage(img, 0, 0, null);
		return img2;
	}
	
	public static BufferedImage adjustMinMax(BufferedImage current) {
		// When current is already 16-bit gray, gray is a copy, so the rescale below leaves the
		// caller's image as it is.
		BufferedImage gray = new BufferedImage(current.getColorModel(), current.copyData(null), current.isAlphaPremultiplied(), null);
		if (current.getType() != BufferedImage.TYPE_USHORT_GRAY) {
			gray = getGrayscale(current);
		}
		
		BufferedImage img = new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		int min=65535;
		int maximum=0;
		
		WritableRaster rast = gray.getRaster();
		for(int i=0;i<current.getWidth();i++)
		{
			for(int j=0;j<current.getHeight();j++)
			{
				int val = rast.getSample(i, j, 0);
				if(val<min)
				{
					min =val;
				}
				if(val>maximum)
				{
					maximum = val;
				}
			}
		}
		
		// Linear stretch that maps min to 0 and maximum to 65535: with min 1000 and maximum 3000,
		// rat is 32.7675 and a sample of 2000 becomes about 32767.
		float rat = 65535/(float)(maximum-min);
		for(int i=0;i<current.getWidth();i++)
		{
			for(int j=0;j<current.getHeight();j++)
			{
				rast.setSample(i,j,0,Math.min(65535,rat*(rast.getSample(i, j, 0)-min)));
			}
		}
		// The stretched samples are in gray; drawing copies them into the fresh img that is
		// returned.
		img.getGraphics().drawImage(gray, 0, 0, null);
		return img;
	}
	
	/**
	 * Centre of mass as the plain mean of the coordinates; an empty list gives NaN for both.
	 */
	public static DoublePoint getCOM(LinkedList<DoublePoint> list)
	{
		double x=0;
		double y=0;
		for(DoublePoint dp:list)
		{
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/list.size(),y/list.size());
	}
	
	public static DoublePoint getCOMShort(LinkedList<ShortPoint> list)
	{
		double x=0;
		double y=0;
		for(ShortPoint dp:list)
		{
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/list.size(),y/list.size());
	}
	
	/**
	 * Deep copy of a rectangular int grid; every row is sized from arr[0].
	 */
	public static int[][] duplicate(int[][] arr)
	{
		int[][] result = new int[arr.length][arr[0].length];
		for(int i=0;i< result.length;i++)
		{
			for(int j=0;j<result[i].length;j++)
			{
				result[i][j]=arr[i][j];
			}
		}
		return result;
	}
	
	/**
	 * Deals cells round-robin into size lists: five cells into two lists gives cells 0, 2, 4 and
	 * cells 1, 3. All size lists exist even if some stay empty.
	 */
	public static LinkedList<LinkedList<Cell>> splitList(LinkedList<Cell> cells, int size)
	{
		LinkedList<LinkedList<Cell>> split= new LinkedList<LinkedList<Cell>>();
		for(int i=0;i<size;i++)
		{
			split.add(new LinkedList<Cell>());
		}
		int index=0;
		for(Cell c:cells)
		{
			split.get(index%size).add(c);
			index++;
		}
		return split;
	}

	/**
	 * Largest amount by which the pixel is brighter than one of its in-image axis neighbours, or 0
	 * if it is brighter than none. Centre 500 with neighbours 450 and 520 gives 50.
	 */
	public static int maxGradient(BufferedImage current, int i, int j)
	{
		int val = gray(current, i, j);
		int max_gradient=0;
		//testing others near it
		if(i-1>=0)
		{
			max_gradient=Math.max(max_gradient,val-gray(current, i-1, j));
		}
		if(j-1>=0)
		{
			max_gradient=Math.max(max_gradient,val-gray(current, i, j-1));
		}
		if(i+1<current.getWidth())
		{
			max_gradient=Math.max(max_gradient,val-gray(current, i+1, j));
		}
		if(j+1<current.getHeight())
		{
			max_gradient=Math.max(max_gradient,val-gray(current, i, j+1));
		}
		return max_gradient;
	}
	
	/**
	 * Darkest sample in the square of side 2*radius+1 around (x, y), clipped to the image. If the
	 * window misses the image entirely, the start value 65535 is returned.
	 */
	public static int minimumBrightness(BufferedImage img, int x, int y, int radius)
	{
		int min=65535;
		for(int i=x-radius; i<=x+radius;i++)
		{
			for(int j=y-radius;j<=y+radius;j++)
			{
				if(i>-1 && j > -1 && i<img.getWidth() && j< img.getHeight())
				{
					int val = gray(img, i, j);
					if(val<min)
					{
						min = val;
					}
				}
			}
		}
		return min;
	}
	
	/**
	 * Mean absolute difference between each pixel and its in-image 8-neighbours, so edge pixels
	 * average over 5 and corners over 3. Integer division truncates.
	 */
	public static BufferedImage getGradientTransformed(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				int times=0;
				int value =0;
				for(int x=-1;x<=1;x++)
				{
					for(int y=-1;y<=1;y++)
					{
						try
						{
							if(x!=0||y!=0)
							{
								value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
								times++;
							}
						}
						catch(Exception e){}
					}
				}
				vals[j*img.getWidth()+i]= value/times;
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}
	
	/**
	 * Sobel magnitude with both kernels halved, clamped to 0 through 65535. The one-pixel border
	 * is not visited and stays 0. A step from 0 to 1000 between two columns gives 2000 on both
	 * sides of the step, from 1000*(1+2+1)*0.5.
	 */
	public static BufferedImage getSobelTransformed(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int[][] Gx = {{-1,0,1},
		{-2,0,2},
		{-1,0,1}};
		
		int[][] Gy = {{-1,-2,-1},
		{0,0,0},
		{1,2,1}};
		
		for(int x=1;x<img.getWidth()-1;x++)
		{
			for(int y=1;y<(img.getHeight()-1);y++)
			{
				double sumGx=0;
				double sumGy=0;
				for(int i=-1;i<=1;i++)
				{
					for(int j=-1;j<=1;j++)
					{
						try{
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}catch(Exception e){}
					}
				}
					 
				vals[y*img.getWidth()+x] = (int)(Math.max(0,Math.min(65535, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}
		
	/**
	 * Negative of a 16-bit image: 65535 minus each band-0 sample.
	 */
	public static BufferedImage getNegative(BufferedImage img)
	{
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast = img.getRaster();

		WritableRaster wr = result.getRaster();
		for(int x=0;x<img.getWidth();x++)
		{
			for(int y=0;y<img.getHeight();y++)
			{
				wr.setSample(x, y,0, 65535-rast.getSample(x, y,0));
			}
		}

		
		return result;
	}
	
	/**
	 * Sobel magnitude as in getSobelTransformed, then a suppression pass that sets a pixel to 0 if
	 * any value in the 11x11 window around it exceeds 1.5 times its own. A pixel at 1000 is
	 * cleared by a 1600 within five cells but kept beside a 1400. Pixels already at 0 stay 0.
	 */
	public static BufferedImage getSobelTransformed2(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		
		
		int[][] Gx = {{-1,0,1},
		{-2,0,2},
		{-1,0,1}};
		
		int[][] Gy = {{-1,-2,-1},
		{0,0,0},
		{1,2,1}};
		
		for(int x=1;x<img.getWidth()-1;x++)
		{
			for(int y=1;y<(img.getHeight()-1);y++)
			{
				double sumGx=0;
				double sumGy=0;
				for(int i=-1;i<=1;i++)
				{
					for(int j=-1;j<=1;j++)
					{
						try{
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}catch(Exception e){}
					}
				}
					
				vals[y*img.getWidth()+x] = (int)(Math.max(0,Math.min(65535, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
			}
		}
		
		//if there are hills, find neighborhood min
		//if you're a hill, delete it.
		for(int x=0;x<img.getWidth();x++)
		{
			for(int y=0;y<img.getHeight();y++)
			{
				int val = vals[y*img.getWidth()+x];
				
				for(int i=-5;i<=5;i++)
				{
					for(int j=-5;j<=5;j++)
					{
						int nearby = 0;
						// Offsets past the left or right edge, or past either end of the array,
						// read as 0.
						if(x+i>-1 && x+i<img.getWidth())
						try{nearby = vals[(y+j)*img.getWidth()+(x+i)];}catch(Exception e){}
						if(nearby>val*1.5)
						{
							val = 0;
							break;
						}
					}
					if(val==0)
					{
						break;
					}
				}
				vals2[y*img.getWidth()+x] = val;
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals2);
		
		return result;
	}
	
		/**
		 * Sobel magnitude as in getSobelTransformed, kept only where the original sample is below
		 * 20000; every other pixel is 0.
		 */
		public static BufferedImage getSobelTransformed3(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		
		int[][] Gx = {{-1,0,1},
					{-2,0,2},
					{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},
					{0,0,0},
					{1,2,1}};
		
		for(int x=1;x<img.getWidth()-1;x++)
		{
			for(int y=1;y<(img.getHeight()-1);y++)
			{
				double sumGx=0;
				double sumGy=0;
				for(int i=-1;i<=1;i++)
				{
					for(int j=-1;j<=1;j++)
					{
						try{
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}catch(Exception e){}
					}
				}
				
				if(rast.getSample(x, y, 0)<20000)
				vals[y*img.getWidth()+x] = (int)(Math.max(0,Math.min(65535, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}
	
		/**
		 * Binary image: 65535 where the sample is strictly above threshold, 0 elsewhere, including
		 * samples equal to it.
		 */
		public static BufferedImage thresholded(BufferedImage img, int threshold)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		
		for(int x=0;x<img.getWidth();x++)
		{
			for(int y=0;y<(img.getHeight());y++)
			{
						if(rast.getSample(x, y, 0)>threshold)
						{
							vals[y*img.getWidth()+x] = 65535;
						}
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}
		
		/**
		 * Mean absolute neighbour difference as in getGradientTransformed, divided by the largest
		 * such value and inverted, so flat areas become 65535 and the strongest edge 0.
		 */
		public static BufferedImage getInvertedGradient(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				int times=0;
				int value =0;
				for(int x=-1;x<=1;x++)
				{
					for(int y=-1;y<=1;y++)
					{
						try
						{
							if(x!=0||y!=0)
							{
								value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
								times++;
							}
						}
						catch(Exception e){}
					}
				}
				vals[j*img.getWidth()+i]= value/times;
				maxVal = Math.max(maxVal, value/times);
			}
		}
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				// With maxVal 2000, a value of 500 maps to 65535 - 16383 = 49152. In a flat image
				// maxVal is 0, the ratio is NaN and (int) of NaN is 0, so every pixel becomes
				// 65535.
				vals[j*img.getWidth()+i]= 65535 - (int)(65535.0*((double)vals[j*img.getWidth()+i]/(double)maxVal));
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}
	
	/**
	 * Mean absolute neighbour difference rescaled so that the largest becomes 65535; 500 against a
	 * maximum of 2000 gives 16383. A flat image gives NaN ratios, which cast to 0.
	 */
	public static BufferedImage getGradientTransformedNormalized(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				int times=0;
				int value =0;
				for(int x=-1;x<=1;x++)
				{
					for(int y=-1;y<=1;y++)
					{
						try
						{
							if(x!=0||y!=0)
							{
								value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
								times++;
							}
						}
						catch(Exception e){}
					}
				}
				vals[j*img.getWidth()+i]= value/times;
				maxVal = Math.max(maxVal, value/times);
			}
		}
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth()+i]= (int)(65535.0*((double)vals[j*img.getWidth()+i]/(double)maxVal));
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}
	
		/**
		 * Like getGradientTransformedNormalized, but it takes the largest absolute difference to
		 * any in-image 8-neighbour instead of the mean.
		 */
		public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				int value =0;
				for(int x=-1;x<=1;x++)
				{
					for(int y=-1;y<=1;y++)
					{
						try
						{
							if(x!=0||y!=0)
							{
								value=Math.max(value,Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0)));
							}
						}
						catch(Exception e){}
					}
				}
				vals[j*img.getWidth()+i]= value;
				maxVal = Math.max(maxVal, value);
			}
		}
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth()+i]= (int)(65535.0*((double)vals[j*img.getWidth()+i]/(double)maxVal));
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}
	
		/**
		 * Largest neighbour difference, with values at or below threshold zeroed before the
		 * maximum is taken, then rescaled so that the largest kept value becomes 65535. With
		 * threshold 100, a difference of 100 becomes 0 and 101 is kept.
		 */
		public static BufferedImage getGradientTransformedThresholded(BufferedImage img, int threshold)
	{
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				int value =0;
				for(int x=-1;x<=1;x++)
				{
					for(int y=-1;y<=1;y++)
					{
						try
						{
							if(x!=0||y!=0)
							{
								value=Math.max(value,Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0)));
							}
						}
						catch(Exception e){}
					}
				}
				if(value<=threshold) value=0;
				vals[j*img.getWidth()+i]= value;
				maxVal = Math.max(maxVal, value);
			}
		}
		for(int i=0;i<img.getWidth();i++)
		{
			for(int j=0;j<img.getHeight();j++)
			{
				vals[j*img.getWidth()+i]= (int)(65535.0*((double)vals[j*img.getWidth()+i]/(double)maxVal));
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		
		return result;
	}
	
	/**
	 * Draws one frame: the image, or a light gray sheet the size of todraw. For each cell it then
	 * draws the waypoints that contain index, a filled polygon from its points at index, optional
	 * tags, and a white line from the previous centre of mass. It adds a highlight for pick and
	 * draws messages last.
	 */
	public static void paintOnGraphics(Graphics2D g2, BufferedImage todraw, boolean color_by_score, boolean showImage
			, boolean showAllTraces, boolean showTags, boolean goodOnly, LinkedList<String> messages, double zoom, int centerx, int centery, 
			Collection<Cell> cellList, int index, Cell pick)
	{
		Color[] colors = {Color.red.darker().darker(),Color.blue,Color.green,Color.cyan,Color.blue.darker(),Color.red, //reserve gray for bad tracking.
				Color.green.darker().darker(),Color.yellow,Color.red.brighter().brighter(),Color.yellow.darker(),Color.orange,Color.magenta.brighter()};
		
		g2.scale(zoom, zoom);
		
		if(todraw!=null && showImage)
		{
			g2.drawImage(todraw, -centerx, -centery, null);
		}
		else if(todraw!=null)
		{
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0, 0, todraw.getWidth(), todraw.getHeight());
		}
		
		
		
		for(Cell c: cellList)
		{
			int r = 0;
			int gr=0;
			int b=0;
			
			int a = 130;
			// Palette colours are drawn at alpha 130; score colours use alpha 200.
			if(!color_by_score || c.getStats(index)==null)
			{
				// Without score colouring, or without statistics at this frame, colours come from
				// the palette cycled by cell id modulo its 12 entries.
				r = colors[c.id % colors.length].getRed();
				gr = colors[c.id % colors.length].getGreen();
				b = colors[c.id % colors.length].getBlue();
			}
			else
			{
				//compute color from score
				if(c.getStats(index).fate_score>0.5)
				{
					// Bands are tested from the highest down: a fate_score of 0.4 gets (140, 255,
					// 50), 0.05 gets (255, 125, 125), and 0.03 or below is pure red.
					gr=255;
					r=0;
				}
				else if(c.getStats(index).fate_score>0.3)
				{
					gr=255;
					r=140;
					b=50;
				}
				else if(c.getStats(index).fate_score>0.1)
				{
					gr=255;
					r=255;
				}
				else if(c.getStats(index).fate_score>0.03)
				{
					gr=125;
					r=255;
					b=125;
				}
				else
				{
					gr=0;
					r=255;
				}
				a=200;
			}
			g2.setColor(new Color(r, gr, b, a));
			for(Waypoint w: c.waypoints)
			{
				if(w.contains(index))
				{
					g2.drawLine(w.x1,w.y1,w.x2,w.y2);
					DoublePoint thePoint = w.getPoint(index);
					g2.fillOval((int)thePoint.x-1, (int)thePoint.y-1, 3, 3);
				}
			}
			
			if(c.points.get(index)!=null && c.points.get(index).size()>0)
			{
				DoublePoint cnew = c.getCenter(index);
				
				int[] xs= new int[c.points.get(index).size()];
				int[] ys= new int[c.points.get(index).size()];
				
				for(int i=0;i<xs.length;i++)
				{
					xs[i] = (int) Math.round(c.points.get(index).get(i).x);
					ys[i] = (int) Math.round(c.points.get(index).get(i).y);
				}
				// The points at index serve as polygon vertices in list order, rounded to whole
				// pixels, so they have to run along the outline for the fill to match the shape.
				g2.fillPolygon(xs, ys, xs.length);
				if(showTags)
				{
					// Every tag is drawn at the first vertex, so several matching tags overlap at
					// one spot.
					g2.setFont(new Font("Calibri", Font.PLAIN, 10));
					if(index==c.Tenter)
					{
						g2.setColor(Color.yellow);
						g2.drawString("e", xs[0],ys[0]);
					}
					if(index==c.Tgone-1)
					{
						g2.setColor(Color.red);
						g2.drawString("->", xs[0],ys[0]);
					}
					if(index==c.Tdie-1)
					{
						g2.setColor(Color.red);
						g2.drawString("x", xs[0],ys[0]);
					}
					if(index==c.Tdiv-1)
					{
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("-<", xs[0],ys[0]);
					}
					if(index==c.Tbirth)
					{
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("!", xs[0],ys[0]);
					}

				}
				if(showAllTraces && c.exists(index-1))
				{
					g2.setColor(Color.WHITE);
					DoublePoint cold = c.getCOM(index-1);
					if(cold!=null)
					{
						g2.drawLine((int)cold.x, (int)cold.y, (int)cnew.x, (int)cnew.y);
					}
				}
				// The highlight draws each point as a one-pixel line, plus a white line back to
				// the previous centre of mass when all traces are off. It also draws faint
				// crosshairs through the centre that span todraw, so todraw must not be null when
				// pick is shown.
				if(c.equals(pick))
				{
					g2.setColor(Color.RED.brighter());
					
					for(DoublePoint dp:c.points.get(index))
					{
						if(dp!=null)
						g2.drawLine((int)Math.round(dp.x), (int)Math.round(dp.y), (int)Math.round(dp.x), (int)Math.round(dp.y));
					}
					
					if(!showAllTraces)
					{
						g2.setColor(Color.WHITE);
						DoublePoint cold = c.getCOM(index-1);
						if(cold!=null)
						{
							g2.drawLine((int)Math.round(cold.x), (int)Math.round(cold.y), (int)Math.round(cnew.x), (int)Math.round(cnew.y));
						}
					}

					g2.setColor(new Color(255,255,255, 50));
					g2.drawLine((int)Math.round(cnew.x), 0, (int)Math.round(cnew.x), todraw.getHeight());
					g2.drawLine(0,(int)Math.round(cnew.y), todraw.getWidth(), Math.round((int)cnew.y));
				}
				
				
			}
			
		}
		g2.setFont(new Font("Calibri", Font.PLAIN, 12));
		// Undoing the scale keeps message text at screen size whatever the zoom.
		g2.scale(1/zoom, 1/zoom);
		
		if(messages!=null)
		{
			int offset=0;
			for(String s:messages)
			{
				g2.setColor(Color.DARK_GRAY);
				// Each message is drawn dark gray, then red one pixel up and left, giving a
				// shadow; lines are 10 pixels apart.
				g2.drawString(s, 10, 10+offset*10);
				g2.setColor(Color.red);
				g2.drawString(s, 9, 9+offset*10);
				offset++;
			}
		}
	}
	
	/**
	 * Mass of a normal distribution on [a,b], computed as half the difference of two closed-form
	 * erf approximations.
	 */
	public static double getGaussianCDF(double mu, double sigma, double a, double b)
	{
		//difference of two closed-form erf approximations
		double k=0.140012289;
		double r2=1.41421356;//sqrt(2)
		// Example with mu 0, sigma 1, a -1 and b 1: A = -0.7071 and B = 0.7071. Each erf term is
		// about 0.6827 in size, so the result is 0.5*(0.6827+0.6827), about 0.6827.
		double A=(a-mu)/(r2*sigma);
		double B=(b-mu)/(r2*sigma);
		double A2=A*A;
		double B2=B*B;
		double k2=1.27323954;//4/PI
		double left=Math.signum(B)*Math.sqrt(1.0-Math.exp(-B2*(k2+k*B2)/(1.0+k*B2)));
		double right=Math.signum(A)*Math.sqrt(1.0-Math.exp(-A2*(k2+k*A2)/(1.0+k*A2)));
		return 0.5*(left-right);
	}
	
	/**
	 * Normal density; mu 0 and sigma 1 at x 0 give 1/2.50662827, about 0.3989.
	 */
	public static double getGaussianPDF(double mu, double sigma, double x)
	{
		double s1 = 2.50662827;//sqrt(2*PI)
		double k= 1.0/(sigma*s1);
		double e=Math.exp(-Math.pow(x-mu, 2)/(2.0*sigma*sigma));
		return e*k;
	}
	
	/**
	 * Breadth-first region growing on an x-first grid such as getIntArray returns. From the seed
	 * (i, j) it adds 8-connected cells whose value is strictly above threshold, each at most once
	 * thanks to tried. Neighbours off the grid throw and are caught, but a seed off the grid
	 * throws at tried[i][j] outside any catch. Results come in visiting order.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int i, int j, double threshold)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		boolean[][] tried = new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
		// The seed joins the result whatever its own value.
		candidates.add(new ShortPoint(i, j));
		tried[i][j]=true;
		while(candidates.size()>0)
		{
			ShortPoint next = candidates.removeFirst();
			for(int x=-1;x<=1;x++)
			{
				for(int y=-1;y<=1;y++)
				{
					try
					{
						// Diagonal neighbours count, so regions touching only at corners join.
						if(x!=0 || y!=0)
						if(!tried[next.x+x][next.y+y])
						if(array[next.x+x][next.y+y]>threshold)
						{
							candidates.add(new ShortPoint(next.x+x,next.y+y));
							tried[next.x+x][next.y+y]=true;
						}
					}catch(Exception e){}
				}
			}
			result.add(next);
			
		}
		
		return result;
	}
	
	/**
	 * Same breadth-first growth, also requiring each added neighbour's gradient value to be
	 * strictly below gradient_threshold. gradient has to be at least as large as array in both
	 * dimensions; otherwise those reads throw and the cells are skipped.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int[][] gradient, int i, int j, int threshold, int gradient_threshold)
	{
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		boolean[][] tried = new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i, j));
		tried[i][j]=true;
		while(candidates.size()>0)
		{
			ShortPoint next = candidates.removeFirst();
			for(int x=-1;x<=1;x++)
			{
				for(int y=-1;y<=1;y++)
				{
					try
					{
						if(x!=0 || y!=0)
						if(!tried[next.x+x][next.y+y])//not tried yet
						if(array[next.x+x][next.y+y]>threshold) //meets threshold value
						if(gradient[next.x+x][next.y+y]<gradient_threshold) //gradient not too high
						{
							candidates.add(new ShortPoint(next.x+x,next.y+y));
							tried[next.x+x][next.y+y]=true;
						}
					}catch(Exception e){}
				}
			}
			result.add(next);
			
		}
		
		return result;
	}
}
