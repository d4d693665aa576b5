/*
 * Static helpers for image processing on 16-bit grayscale rasters and for geometry on pixel sets
 * given as ShortPoint or DoublePoint lists. Most pixel-set helpers copy the points into a grid
 * sized to their bounding box plus a padding border, so 4- or 8-neighbour tests can index around
 * every set cell. They then scan that grid for outlines, perimeter rings, filled spans, edge
 * counts or a traced contour. Image helpers read band 0 of a raster into row-major arrays, filter
 * them, and write the result into a new image of the source type. No mutable state is shared
 * between calls; the only fields are constants, and paintOnGraphics restores the transform it
 * changes on the Graphics2D it is given.
 */
package galdaNex;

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
	 * Full-scale 16-bit sample value, 65535. arrayToImage, getNegative, thresholded and the
	 * normalising gradient filters all scale their output to it.
	 */
	public final static int max = 256 * 256 - 1;
	public final static int gridSize = 1;
	public final static double thresholdMultiplier = 1.65;
	public final static int integrationSteps = 100;
	public final static int holeFillSteps = 5;
	public final static int minimumLongevity = 10;
	public static final String newline = System.getProperty("line.separator");
	public static final int Border = 25;
	public final static int nearbyRefreshRate=20;
	public static final double maxNeighborDistance=50;
	public static final double maxWhitespotDistance=20;

	

	/**
	 * Compares squared distances over every pair, so it costs |l1|·|l2| steps, and takes the
	 * square root only once at the end. If either list is empty, shortest is never lowered and the
	 * result is the square root of Double.MAX_VALUE.
	 */
	public static double minimumDistance(LinkedList<ShortPoint> l1,LinkedList<ShortPoint> l2){
		double shortest=Double.MAX_VALUE;
		for(ShortPoint s1:l1){
			for(ShortPoint s2:l2){
				double d=Math.pow(s1.x-s2.x,2)+Math.pow(s1.y-s2.y,2);
				if(d<shortest){
					shortest=d;
				}
			}
		}
		return Math.sqrt(shortest);
	}
	
	/**
	 * Scores how well a candidate matches a target as exp(-penalty), so the result lies in (0, 1],
	 * and 1 means no penalty. The penalty adds three terms: a distance term weighted by kd, a
	 * relative-area term weighted by ka, and the gap between target_persistence and
	 * frames_mistracked weighted by kp. The +2 in both parts of the area ratio keeps the ratio
	 * finite for a zero area.
	 */
	public static double probability(double distance, int area, int target_area, int target_persistence, int frames_mistracked) {
		double kd=1;
		double ka=5;
		double kp=.2;
		double farea=Math.abs(area-target_area)+2;
		farea/=(area+2);
		farea*=farea;
		// A third of the square root of each area is subtracted from the distance, and the result
		// is floored at 0, so nearby blobs get no distance penalty. Example: distance 5, area and
		// target_area 100 gives 5−3.33−3.33 < 0, so the term is 0. The area term is 5·(2/102)² ≈
		// 0.0019, and equal persistence counts add 0, so the result is exp(−0.0019) ≈ 0.998.
		return Math.exp(-(Math.max(0, distance-Math.sqrt(area)/3-Math.sqrt(target_area)/3)*kd+farea*ka+Math.abs(target_persistence-frames_mistracked)*kp));
	}

	/**
	 * Arithmetic mean. An empty array divides 0.0 by 0 and yields NaN.
	 */
	public static double average(double[] s) {
		double u = 0;
		for (int i = 0; i < s.length; i++) {
			u += s[i];
		}
		return u / s.length;
	}

	/**
	 * Returns the input points that lack at least one of their four axis neighbours in the set.
	 * These are the same objects that were passed in, not copies. Points sharing a position
	 * collapse to the one written last into the grid. Example: a filled 3×3 square returns its 8
	 * border pixels and drops only the centre.
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)return new LinkedList<ShortPoint>();
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp : pixels) {
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;
		}
		// The grid is two cells wider and taller than the bounding box, and each point sits at
		// offset +1. Every real cell therefore has four in-range neighbours, which lets the loop
		// below run over indices 1..length−2 without bounds checks.
		ShortPoint[][] map = new ShortPoint[right - left + 3][bottom - top + 3];
		for (ShortPoint dp : pixels) {
			map[dp.x - left + 1][dp.y - top + 1] = dp;
		}
		for(int i=1;i<map.length-1;i++){
			for(int j=1;j<map[i].length-1;j++){
				if(map[i][j]!=null){
					int count=0;
					if(map[i-1][j]!=null)count++;if(map[i+1][j]!=null)count++;if(map[i][j-1]!=null)count++;if(map[i][j+1]!=null)count++;
					if(count<4){
						result.add(map[i][j]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the pixels that are seen first when looking along each column from the top and from
	 * the bottom, and along each row from the left and from the right. Pixels hidden inside
	 * concave pockets on all four sides are dropped. Example: a filled 3×3 square yields its 8
	 * border pixels, because the centre is never first from any side. The grid has no padding
	 * because the scans never look at neighbours.
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if(pixels==null)return new LinkedList<ShortPoint>();
		if(pixels.size()==0)return new LinkedList<ShortPoint>();
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp : pixels) {
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;
		}
		ShortPoint[][] map = new ShortPoint[right - left + 1][bottom - top + 1];
		for (ShortPoint dp : pixels) {
			map[dp.x - left][dp.y - top] = dp;
		}
		// map2 collects the hits of all four scans by position, so a pixel found from several
		// directions is returned once.
		ShortPoint[][] map2 = new ShortPoint[right - left + 1][bottom - top + 1];
		for(int i=0;i<map.length;i++){
			int j=0;
			while(j<map[i].length){
				if(map[i][j]!=null){
					break;
				}
				j++;
			}
			if(j<map[i].length)map2[i][j]=map[i][j];
		}
		for(int i=0;i<map.length;i++){
			int j=map[i].length-1;
			while(j>-1){
				if(map[i][j]!=null){
					break;
				}
				j--;
			}
			if(j>-1)map2[i][j]=map[i][j];
		}
		for(int j=0;j<map[0].length;j++){
			int i=0;
			while(i<map.length){
				if(map[i][j]!=null){
					break;
				}
				i++;
			}
			if(i<map.length)map2[i][j]=map[i][j];
		}
		for(int j=0;j<map[0].length;j++){
			int i=map.length-1;
			while(i>-1){
				if(map[i][j]!=null){
					break;
				}
				i--;
			}
			if(i>-1)map2[i][j]=map[i][j];
		}
		// The output is in column-major order: x first, then y.
		for(int i=0;i<map2.length;i++){
			for(int j=0;j<map2[i].length;j++){
				if(map2[i][j]!=null){
					result.add(map2[i][j]);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns new points for empty cells that touch the shape through one to three of their four
	 * axis neighbours. A single-cell hole with all four neighbours set is therefore left out.
	 * Example: a lone pixel at (5,5) yields (4,5), (6,5), (5,4) and (5,6); its diagonals touch
	 * nothing along an axis and are skipped. The one-cell padding makes sure that each such ring
	 * cell fits inside the grid.
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)return new LinkedList<ShortPoint>();
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp : pixels) {
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;
		}
		ShortPoint[][] map = new ShortPoint[right - left + 3][bottom - top + 3];
		for (ShortPoint dp : pixels) {
			map[dp.x - left + 1][dp.y - top + 1] = dp;
		}

		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				{
					int count = 0;
					try {
						if (map[i - 1][j] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i + 1][j] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i][j + 1] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i][j - 1] != null) count++;
					} catch (Exception e) {
					}
					// Neighbour indices outside the grid throw and are caught, so edge cells count
					// only their in-range neighbours.
					if (count < 4 && count > 0) {
						if (map[i][j]==null) {
							result.add(new ShortPoint((short)(left + i - 1),(short)(top + j - 1)));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Traces the boundary of the shape and returns the original point objects in walking order.
	 * The walk starts at the topmost pixel of the leftmost column. From the current pixel it turns
	 * through the eight directions and steps to the first set, not yet visited neighbour that has
	 * at least one other set neighbour. It stops when it reaches the start again, or when a full
	 * turn finds nothing new. Visited points are kept in a HashSet, so the walk depends on
	 * ShortPoint's equals and hashCode.
	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)return new LinkedList<ShortPoint>();
		
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp : pixels) {
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;
		}
		ShortPoint[][] map = new ShortPoint[right - left + 3][bottom - top + 3];
		for (ShortPoint dp : pixels) {
			map[dp.x - left + 1][dp.y - top + 1] = dp;
		}

		
		
		
		HashSet<ShortPoint> tried=new HashSet<ShortPoint>();
		//find a beginning point
		int currentx=0;int currenty=0;
		ShortPoint startPoint=null;
		// Scans columns left to right and rows top to bottom. Setting i to map.length after the
		// first hit ends the outer loop as well.
		for(int i=0;i<map.length;i++){
			int j=0;
			while(j<map[i].length){
				if(map[i][j]==null){
					j++;
					continue;
				}
				tried.add(map[i][j]);
				result.add(map[i][j]);
				currentx=i;currenty=j;
				startPoint=map[i][j];
				i=map.length;
				break;
			}
		}
		//find next point clockwise
		int[] xs=new int[8];xs[1]=-1;xs[2]=-1;xs[3]=-1;xs[5]=1;xs[6]=1;xs[7]=1;
		int[] ys=new int[8];ys[0]=-1;ys[1]=-1;ys[3]=1;ys[4]=1;ys[5]=1;ys[7]=-1;
		int starti=0;
		// i is the direction being tried and starti is where this round of turning stops. Before
		// the first step, starti is 0, so directions 1 to 7 are tried. After each step, starti is
		// the direction back to the previous pixel.
		for(int i=1;i!=starti;i=(i+1)%8){
			//check neighbors
			int count=0;
			for(int t=0;t<8;t++){
				// Counts the set 8-neighbours of the candidate. The current pixel is always one of
				// them, so count>1 requires a second one, which keeps the walk from stepping onto
				// a dead-end spur. Lookups that fall off the grid throw and are not counted.
				try{if(map[currentx+xs[i]+xs[t]][currenty+ys[i]+ys[t]]!=null)count++;}catch(Exception e){}
			}
			try{
				if(map[currentx+xs[i]][currenty+ys[i]]!=null&&count>1){
					if(!tried.contains(map[currentx+xs[i]][currenty+ys[i]])){
						tried.add(map[currentx+xs[i]][currenty+ys[i]]);
						result.add(map[currentx+xs[i]][currenty+ys[i]]);
						currentx+=xs[i];currenty+=ys[i];
						// The for-loop increment runs after continue, so the next search starts
						// one direction past the way back. Example: stepping in direction 6
						// (right) sets i and starti to 2 (left), and the search resumes at 3.
						i=(i+4)%8;
						starti=i;
						continue;
					}else{
						// A visited neighbour ends the trace only when it is the start point. Any
						// other visited neighbour is passed over and the turning goes on.
						if(map[currentx+xs[i]][currenty+ys[i]].equals(startPoint)){
							return result;
						}
					}
				}
			}catch(Exception e){}
		}
		
		
		return result;
	}

	/**
	 * Returns the ring of empty cells that lies one step outside the ring perimeterPixels would
	 * give. The first ring is computed and written into the grid, and the same 1-to-3-neighbour
	 * test is run again. Only the outer ring is returned. Example: a lone pixel yields 8 cells,
	 * namely its four diagonals and the four cells two steps away along the axes. The two-cell
	 * padding gives room for both rings.
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels==null||pixels.size()==0)return new LinkedList<ShortPoint>();
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp : pixels) {
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;
		}
		ShortPoint[][] map = new ShortPoint[right - left + 5][bottom - top + 5];
		for (ShortPoint dp : pixels) {
			map[dp.x - left + 2][dp.y - top + 2] = dp;
		}
		// The first pass collects the ring while it scans and writes it into the map afterwards, so
		// ring cells added earlier do not count as set for later cells of the same sweep.
		LinkedList<ShortPoint> ring = new LinkedList<ShortPoint>();
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				{
					int count = 0;
					try {
						if (map[i - 1][j] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i + 1][j] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i][j + 1] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i][j - 1] != null) count++;
					} catch (Exception e) {
					}
					if (count < 4 && count > 0) {
						if (map[i][j]==null) {
							ring.add(new ShortPoint((short)(left + i - 2),(short)(top + j - 2)));
						}
					}
				}
			}
		}
		for (ShortPoint sp : ring) map[sp.x - left + 2][sp.y - top + 2] = sp;

		// At this point, first-ring cells count as set, so this pass finds the empty cells next to
		// the enlarged shape.
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				{
					int count = 0;
					try {
						if (map[i - 1][j] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i + 1][j] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i][j + 1] != null) count++;
					} catch (Exception e) {
					}
					try {
						if (map[i][j - 1] != null) count++;
					} catch (Exception e) {
					}
					if (count < 4 && count > 0) {
						if (map[i][j]==null) {
							result.add(new ShortPoint((short)(left + i - 2),(short)(top + j - 2)));
						}
					}
				}
			}
		}
		

		return result;
	}

	
	/**
	 * For each x between the extremes, fills every y from the topmost to the bottommost input
	 * point in that column. Columns without any input point are skipped. Concavities along y are
	 * therefore filled across, and a column with a single point yields just that point. An empty
	 * collection returns an empty list.
	 */
	public static LinkedList<ShortPoint> floodFill(Collection<ShortPoint> perimeter){
		if(perimeter.size()==0){
			return new LinkedList<ShortPoint>();
		}
		int maxx=-9999;
		int maxy=-9999;
		int minx=99999;
		int miny=99999;
		for(ShortPoint sp:perimeter){
			if(sp.x>maxx)maxx=sp.x;
			if(sp.y>maxy)maxy=sp.y;
			if(sp.x<minx)minx=sp.x;
			if(sp.y<miny)miny=sp.y;
		}
		boolean[][] mask=new boolean[maxx-minx+1][maxy-miny+1];
		for(ShortPoint sp:perimeter){
			mask[sp.x-minx][sp.y-miny]=true;
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for(int i=0;i<mask.length;i++){
			int start=-1;
			int end=-1;
			for(int j=0;j<mask[i].length;j++){
				if(mask[i][j]){
					if(start==-1){
						start=j;
					}
					end=Math.max(end, j);
				}
			}
			if(end<start)end=start;
			if(start==-1)continue;
			// Example: column points (5,2) and (5,7) produce (5,2) through (5,7), six points. Any
			// other points in that column between them are covered by the span.
			for(int j=start;j<=end;j++){
				result.add(new ShortPoint(minx+i,miny+j));
			}
		}
		return result;

		
	}
	/**
	 * Recursive fill in absolute coordinates. A branch ends when depth reaches 0, when the cell is
	 * outside the mask, or when the cell is already marked. The mask is shared by all branches and
	 * marked before recursing, so each cell is returned at most once per call tree. Exceptions
	 * thrown by a recursive call are swallowed, and the results gathered so far are kept.
	 */
	private static LinkedList<ShortPoint> doFloodFill(int i, int j, boolean[][] mask, int minx, int miny, int depth) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if(depth==0)return result;
		if(i-minx<0||j-miny<0||i-minx>=mask.length||j-miny>=mask[i-minx].length)return result;
		if(mask[i-minx][j-miny])return result;
		mask[i-minx][j-miny]=true;
		result.add(new ShortPoint(i,j));
		try{
			result.addAll(doFloodFill(i+1, j, mask, minx, miny, depth-1));
		}catch(Exception e){}
		try{
			result.addAll(doFloodFill(i-1, j, mask, minx, miny, depth-1));
		}catch(Exception e){}
		try{
			result.addAll(doFloodFill(i, j+1, mask, minx, miny, depth-1));
		}catch(Exception e){}
		try{
			result.addAll(doFloodFill(i, j+1, mask, minx, miny, depth-1));
		}catch(Exception e){}
		return result;
	}
	/**
	 * Returns the cells of to that overlap from, plus to-cells that grow outward from that overlap
	 * over up to rounds iterations. If either list is empty, it returns the same from list object.
	 */
	public static LinkedList<ShortPoint> flow(LinkedList<ShortPoint> from, LinkedList<ShortPoint> to, int rounds) {
		if(from.size()==0||to.size()==0)return from;
		int maxx=0;int maxy=0;int minx=99999;int miny=99999;
		for(ShortPoint sp:from){
			if(sp.x>maxx)maxx=sp.x;
			if(sp.y>maxy)maxy=sp.y;
			if(sp.y<miny)miny=sp.y;
			if(sp.x<minx)minx=sp.x;
		}
		for(ShortPoint sp:to){
			if(sp.x>maxx)maxx=sp.x;
			if(sp.y>maxy)maxy=sp.y;
			if(sp.y<miny)miny=sp.y;
			if(sp.x<minx)minx=sp.x;
		}
		// Grid codes over the joint bounding box padded by one: 1 means only in from, 2 means only
		// in to, and −1 means in both. Overlap cells go into the result straight away.
		int[][] map=new int[maxx-minx+3][maxy-miny+3];
		for(ShortPoint sp:from){
			map[sp.x-minx+1][sp.y-miny+1]=1;
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for(ShortPoint sp:to){
			int x=sp.x-minx+1;
			int y=sp.y-miny+1;
			if(map[x][y]==0){
				map[x][y]=2;
			}else{
				map[x][y]=-1;
				result.add(new ShortPoint(sp.x,sp.y));
			}
		}
		// Initial scores. A from-only cell gets the number of its axis neighbours that are in
		// either set (0 to 4). A to-only cell gets −2 plus 10 for each axis neighbour in the
		// overlap. Overlap cells stay −1.
		int[][] map2=new int[maxx-minx+3][maxy-miny+3];
		for(int i=1;i<maxx-minx+2;i++){
			for(int j=1;j<maxy-miny+2;j++){
				if(map[i][j]==1){
					int count=4;
					if(map[i-1][j]==0)count--;if(map[i+1][j]==0)count--;if(map[i][j-1]==0)count--;if(map[i][j+1]==0)count--;
					map2[i][j]=count;
				}else if(map[i][j]==2){
					int count=-2;
					if(map[i-1][j]==-1)count+=10;if(map[i+1][j]==-1)count+=10;if(map[i][j-1]==-1)count+=10;if(map[i][j+1]==-1)count+=10;
					map2[i][j]=count;
				}else if(map[i][j]==-1){
					map2[i][j]=-1;
				}
			}
		}
		map=map2;
		// Each round, scores from 1 to 9 count down by one, and −1 and 0 carry over. A score of 10
		// or more joins the result and becomes −1. Example: a to-cell between two overlap cells
		// starts at 18 and joins in round 1. A to-cell touching one overlap cell starts at 8 and
		// counts down to 0 without joining.
		for(int r=0;r<rounds;r++){
			map2=new int[maxx-minx+3][maxy-miny+3];
			for(int i=1;i<maxx-minx+2;i++){
				for(int j=1;j<maxy-miny+2;j++){
					//flow
					map2[i][j]+=map[i][j];
					if(map[i][j]<10&&map[i][j]>0){
						map2[i][j]=map[i][j]-1;
					}else if(map[i][j]>4){
						map2[i][j]=-1;
						//add to result
						result.add(new ShortPoint(i+minx-1,j+miny-1));
						// Each neighbour still at −2 gains 10 in the new grid, whether it was
						// already visited in this sweep or not. A cell reached by two or more
						// joining cells in the same round reaches 18 and joins in the next round.
						// A cell reached by only one gets 8 and decays.
						if(map[i-1][j]==-2)map2[i-1][j]+=10;if(map[i+1][j]==-2)map2[i+1][j]+=10;if(map[i][j-1]==-2)map2[i][j-1]+=10;if(map[i][j+1]==-2)map2[i][j+1]+=10;
					}
				}
			}
			map=map2;
		}
		return result;
	}
	
	/**
	 * Population standard deviation, dividing by n. Example: [1,3] has mean 2 and squared
	 * deviations 1+1, so the result is sqrt(2/2) = 1. An empty array gives NaN.
	 */
	public static double std(double[] x) {
		double std = 0;
		double u = average(x);

		for (int i = 0; i < x.length; i++) {
			std += (u - x[i]) * (u - x[i]);
		}
		return Math.sqrt(std / x.length);
	}

	/**
	 * Convolves field with a kernel whose weights are 1/(di²+dj²+1) around a centre of −2. With
	 * radius 1, axis neighbours weigh 0.5, diagonals 1/3 and the centre −2, so a uniform value v
	 * gives about 1.333·v away from the borders. The result is sized from the first row, so field
	 * is expected to be rectangular.
	 */
	public static final double[][] sumDistanceMap(int radius, int[][] field) {
		double[][] result = new double[field.length][field[0].length];
		double[][] kernel=new double[radius * 2 + 1][radius * 2 + 1];
		for (int i = -radius; i <= radius; i++) {
			for (int j = -radius; j <= radius; j++) {
				kernel[i + radius][j + radius]=1.0 / (i * i + j * j + 1);
			}
		}
		kernel[radius][radius]=-2;
		
		for (int i = 0; i < field.length; i++) {
			for (int j = 0; j < field[i].length; j++) {
				double sum = 0;
				for (int k = -radius; k <= radius; k++) {
					for (int l = -radius; l <= radius; l++) {
						try {
							// Neighbours outside the field throw and are caught, so border cells
							// sum fewer terms instead of padding with zeros.
							sum += field[i + k][j + l] * kernel[radius + k][radius + l];
						} catch (Exception e) {
						}
					}
				}
				result[i][j] = sum;
			}
		}
		return result;
	}

	/**
	 * Turns a [x][y] array into a TYPE_USHORT_GRAY image, scaled so that the largest positive
	 * entry maps to max (65535). Example: with a maximum of 4, an entry of 1 becomes 16383.75
	 * before it is stored.
	 */
	public static final BufferedImage arrayToImage(double[][] arr) {
		double TheMax = 0;
		double[] vals = new double[arr.length * arr[0].length];
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] > TheMax) {
					TheMax = arr[i][j];
				}
				// Stores into row-major order (y·width + x), which is the order setPixels expects
				// for a rectangle starting at 0,0.
				vals[j * arr.length + i] = arr[i][j];
			}
		}
		for (int i = 0; i < vals.length; i++) {
			vals[i] = vals[i] / TheMax * max;
		}
		BufferedImage img = new BufferedImage(arr.length, arr[0].length, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr = img.getRaster();
		wr.setPixels(0, 0, arr.length, arr[0].length, vals);
		return img;
	}

	/**
	 * Separable Gaussian blur of band 0. The kernel has 2·radius+1 taps with a mean at the centre
	 * tap and sigma radius/2, normalised to sum 1. Example: radius 2 gives sigma 1 and weights of
	 * about 0.403 at the centre, 0.244 at ±1 and 0.054 at ±2. Results are truncated to int.
	 */
	public final static BufferedImage gaussianBlur(int radius, BufferedImage img) {
		double[] kernel = new double[radius * 2 + 1];
		double total = 0;
		int[] vals = new int[img.getWidth() * img.getHeight()];
		int[] vals2 = new int[img.getWidth() * img.getHeight()];
		for (int i = 0; i < kernel.length; i++) {
			double val = getGaussianPDF(radius, radius * 0.5, i);
			total += val;
			kernel[i] = val;
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= total;
		}
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				vals[j * img.getWidth() + i] = rast.getSample(i, j, 0);
				vals2[j * img.getWidth() + i] = rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2 = result.getRaster();
		// The horizontal pass writes vals2 only for columns at least radius from the side edges.
		// The edge columns keep their original samples.
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = radius; x < img.getWidth() - radius; x++) {
				// a horizontal
				double val = 0;
				for (int j = -radius; j <= radius; j++) {
					val += kernel[j + radius] * vals[y * img.getWidth() + x + j];
				}
				vals2[y * img.getWidth() + x] = (int) val;
			}
		}
		// The vertical pass reads vals2 and writes vals only for rows at least radius from the top
		// and bottom. The top and bottom radius rows keep their original, unblurred samples.
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = radius; y < result.getHeight() - radius; y++) {
				// a vertical
				double val = 0;
				for (int j = -radius; j <= radius; j++) {
					val += kernel[j + radius] * vals2[(y + j) * img.getWidth() + x];
				}
				vals[y * img.getWidth() + x] = (int) val;
			}
		}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Applies a horizontal and then a vertical edge-preserving mean, then subtracts a wide
	 * Gaussian estimate of the background. The result is clamped at 0, and anything under 50000 is
	 * zeroed. Border columns and rows within radius are left out of the first two passes, as in
	 * gaussianBlur.
	 */
	public final static BufferedImage filterBlurAndBackgroundSubtraction(int radius, int threshold, BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		int[] vals2 = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				vals[j * img.getWidth() + i] = rast.getSample(i, j, 0);
				vals2[j * img.getWidth() + i] = rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2 = result.getRaster();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = radius; x < img.getWidth() - radius; x++) {
				// filter
				double val = 0;
				int count = 0;
				for (int j = -radius; j <= radius; j++) {
					// Only samples within threshold of the centre enter the mean, so strong edges
					// are not smeared. Example: with radius 1 and threshold 1000, neighbours 5000
					// and 200 around a centre of 100 average the centre and 200 only, giving 150.
					if (Math.abs(vals[y * img.getWidth() + x + j] - vals[y * img.getWidth() + x]) < threshold) {
						val += vals[y * img.getWidth() + x + j];
						count++;
					}
				}
				vals2[y * img.getWidth() + x] = (int) (val / count);
			}
		}
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = radius; y < result.getHeight() - radius; y++) {
				// a vertical
				int count=0;
				double val = 0;
				for (int j = -radius; j <= radius; j++) {
					if (Math.abs(vals2[(y + j) * img.getWidth() + x] - vals2[y * img.getWidth() + x]) < threshold) {
						val += vals2[(y + j) * img.getWidth() + x];
						count++;
					}
				}
				vals[y * img.getWidth() + x] = (int) (val / count);
			}
		}
		//gaussianblur
		int smoothe=20;
		// The 41×41 weights are products of two one-dimensional Gaussian values with sigma 10,
		// normalised to sum 1. Each weight equals its mirror across the diagonal, so reading
		// gweights[k][j] or gweights[j][k] gives the same value.
		double[][] gweights=new double[smoothe*2+1][smoothe*2+1];
		double total=0;
		for(int i=0;i<smoothe*2+1;i++){
			for(int j=0;j<smoothe*2+1;j++){gweights[i][j]=getGaussianPDF(smoothe, (smoothe/2), i)*getGaussianPDF(smoothe, (smoothe/2), j);
				total+=gweights[i][j];
			}
		}
		for(int i=0;i<gweights.length;i++){
			for(int j=0;j<gweights.length;j++){
				gweights[i][j]/=total;
			}
		}
		// The background is sampled from vals2, the horizontal-only result, which this loop never
		// writes. Overwriting vals in place therefore does not affect later pixels.
		for(int x=0;x<img.getWidth();x++){
			for(int y=0;y<result.getHeight();y++){
				//background subtraction kernel
				double val=0;
				double tot=0;
				for(int j=-smoothe;j<=smoothe;j++){
					for(int k=-smoothe;k<=smoothe;k++){
						if(y+j>-1&&y+j<img.getHeight()&&x+k>-1&&x+k<img.getWidth()){
							val+=vals2[(y + j) * img.getWidth() + x+k]*gweights[k+smoothe][j+smoothe];
							// tot adds only the weights of in-image samples, so dividing by it
							// keeps the background estimate at full strength near the edges.
							tot+=gweights[j+smoothe][k+smoothe];
						}
					}
				}
				// The background is subtracted from every sample, and what is then below 50000 is
				// set to 0.
				vals[y * img.getWidth() + x]=(int) Math.max(0, vals[y * img.getWidth() + x]-(val/tot));
				if(vals[y * img.getWidth() + x]<50000)vals[y * img.getWidth() + x]=0;
				
			}
		}

		
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	/**
	 * Runs the same two edge-preserving mean passes as filterBlurAndBackgroundSubtraction, without
	 * the background step, and writes the result into a new image of the source type.
	 */
	public final static BufferedImage filterBlur(int radius, int threshold, BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		int[] vals2 = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				vals[j * img.getWidth() + i] = rast.getSample(i, j, 0);
				vals2[j * img.getWidth() + i] = rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2 = result.getRaster();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = radius; x < img.getWidth() - radius; x++) {
				// filter
				double val = 0;
				int count = 0;
				for (int j = -radius; j <= radius; j++) {
					if (Math.abs(vals[y * img.getWidth() + x + j] - vals[y * img.getWidth() + x]) < threshold) {
						val += vals[y * img.getWidth() + x + j];
						count++;
					}
				}
				vals2[y * img.getWidth() + x] = (int) (val / count);
			}
		}
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = radius; y < result.getHeight() - radius; y++) {
				// a vertical
				int count=0;
				double val = 0;
				for (int j = -radius; j <= radius; j++) {
					if (Math.abs(vals2[(y + j) * img.getWidth() + x] - vals2[y * img.getWidth() + x]) < threshold) {
						val += vals2[(y + j) * img.getWidth() + x];
						count++;
					}
				}
				vals[y * img.getWidth() + x] = (int) (val / count);
			}
		}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Area divided by the square of a quarter of the edge count. A filled n×n square gives
	 * n²/(4n/4)² = 1. A 1×4 line gives 4/(10/4)² = 0.64. An empty list returns 0.
	 */
	public static final double compactness(LinkedList<DoublePoint> pixs) {
		if(pixs.size()>0)
			return pixs.size() / Math.pow(perimeter(pixs) / 4.0, 2);
		return 0;
	}
	
	public static final double compactnessShort(LinkedList<ShortPoint> pixs) {
		if(pixs.size()>0)
			return pixs.size() / Math.pow(perimeterShort(pixs) / 4.0, 2);
		return 0;
	}

	/**
	 * Counts the unit edges between set cells and unset 4-neighbours in a grid padded by one.
	 * Duplicate positions collapse into one cell. Example: a single pixel gives 4, and a 2×2 block
	 * gives 8.
	 */
	public static final int perimeter(LinkedList<DoublePoint> pixs) {
		if(pixs.size()==0)return 0;
		int count = 0;
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (DoublePoint dp : pixs) {
			// Coordinates are cast to int, which truncates toward zero, so points within the same
			// unit cell share a grid position.
			if ((int) dp.y < top) top = (int) dp.y;
			if ((int) dp.y > bottom) bottom = (int) dp.y;
			if ((int) dp.x < left) left = (int) dp.x;
			if ((int) dp.x > right) right = (int) dp.x;
		}
		boolean[][] map = new boolean[right - left + 3][bottom - top + 3];
		for (DoublePoint dp : pixs) {
			map[(int) dp.x - left + 1][(int) dp.y - top + 1] = true;
		}
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				if (map[i][j]) {
					{
						try {
							if (!map[i - 1][j]) count++;
						} catch (Exception e) {
						}
						try {
							if (!map[i + 1][j]) count++;
						} catch (Exception e) {
						}
						try {
							if (!map[i][j - 1]) count++;
						} catch (Exception e) {
						}
						try {
							if (!map[i][j + 1]) count++;
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Same edge count as perimeter, for ShortPoint coordinates with no casting.
	 */
	public static final int perimeterShort(LinkedList<ShortPoint> pixs) {
		if(pixs.size()==0)return 0;
		int count = 0;
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp : pixs) {
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;
		}
		boolean[][] map = new boolean[right - left + 3][bottom - top + 3];
		for (ShortPoint dp : pixs) {
			map[dp.x - left + 1][dp.y - top + 1] = true;
		}
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				if (map[i][j]) {
					{
						try {
							if (!map[i - 1][j]) count++;
						} catch (Exception e) {
						}
						try {
							if (!map[i + 1][j]) count++;
						} catch (Exception e) {
						}
						try {
							if (!map[i][j - 1]) count++;
						} catch (Exception e) {
						}
						try {
							if (!map[i][j + 1]) count++;
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Averages the image samples over the empty cells that touch the shape along an axis, read
	 * with gray, so positions outside the image add 0. An empty pixel list returns 0.
	 */
	public static final double perimeterAvgIntensity(LinkedList<ShortPoint> pixs,BufferedImage img,int max_layer) {
		if(pixs.size()==0)return 0;
		int count = 0;
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp : pixs) {
			if (dp.y < top) top = dp.y;
			if (dp.y > bottom) bottom = dp.y;
			if (dp.x < left) left = dp.x;
			if (dp.x > right) right = dp.x;
		}
		// The grid extends one cell left and top of the box and three cells right and bottom. This
		// matches the +1 offset used when filling it and the left−1+i mapping used when reading it
		// back.
		boolean[][] map = new boolean[right - left + 5][bottom - top + 5];
		for (ShortPoint dp : pixs) {
			map[dp.x - left + 1][dp.y - top + 1] = true;
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		// The map is not changed inside this loop, so every layer adds the same ring again. The
		// average therefore equals that of a single ring for any max_layer of 1 or more.
		for(int layer=0;layer<max_layer;layer++){
			for (int i = 0; i < map.length; i++) {
				for (int j = 0; j < map[i].length; j++) {
					if (!map[i][j]) {
						count = 0;
						try {
							if (map[i - 1][j]) count++;
						} catch (Exception e) {
						}
						try {
							if (map[i + 1][j]) count++;
						} catch (Exception e) {
						}
						try {
							if (map[i][j - 1]) count++;
						} catch (Exception e) {
						}
						try {
							if (map[i][j + 1]) count++;
						} catch (Exception e) {
						}
						if(count>0){
							result.add(new ShortPoint(left-1+i,top-1+j));
						}
					}
				}
			}
		}
		double avg=0;
		for(ShortPoint sp:result){
			avg+=gray(img,sp.x,sp.y);
		}
		// With max_layer 0, the list is empty and the double division gives NaN.
		return avg/result.size();
	}

	/**
	 * Returns band 0 at (x,y). Any exception, such as a position outside the raster or a null
	 * image, gives 0 instead.
	 */
	public static final int gray(BufferedImage img, int x, int y) {
		try {
			Raster rast = img.getRaster();
			int val = -1;
			try {
				val = rast.getSample(x, y, 0);
				return val;
			} catch (Exception e) {
			}
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Root-mean-square difference between the centre and its 3×3 window. The centre counts toward
	 * the divisor with a difference of 0. Out-of-range neighbours are skipped. Example: a centre
	 * of 10 with eight neighbours of 13 gives sqrt(72/9) = 2.
	 */
	public static final int gradient(BufferedImage img, int x, int y) {
		Raster rast = img.getRaster();
		int count = 0;
		double val = 0;
		int spotVal = rast.getSample(x, y, 0);
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				try {
					val += Math.pow(rast.getSample(x + i, y + j, 0) - spotVal, 2);
					count++;
				} catch (Exception e) {
				}
			}
		}

		if (count > 0) {
			return (int) Math.sqrt(val / count);
		}
		return 0;
	}

	/**
	 * Sobel gradient magnitude at one pixel. Neighbours outside the raster are skipped, which is
	 * the same as weighting them 0.
	 */
	public static final int sobel(final BufferedImage img, final int x, final int y) {
		Raster rast = img.getRaster();

		int[][] Gx = new int[][] { new int[] { -1, 0, 1 }, new int[] { -2, 0, 2 }, new int[] { -1, 0, 1 } };
		int[][] Gy = new int[][] { new int[] { -1, -2, -1 }, new int[] { 0, 0, 0 }, new int[] { 1, 2, 1 } };
		int sumGx = 0;
		int sumGy = 0;

		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				try {
					sumGx += rast.getSample(x + i, y + j, 0) * Gx[i + 1][j + 1];
					sumGy += rast.getSample(x + i, y + j, 0) * Gy[i + 1][j + 1];
				} catch (Exception e) {
				}
			}
		}
		// The magnitude is clamped to 65535 so that it fits a 16-bit sample.
		int val = (int) Math.min(256 * 256 - 1, Math.sqrt(sumGx * sumGx + sumGy * sumGy));
		return val;
	}

	/**
	 * Copies band 0 into an array indexed [x][y], the layout that floodFillThreshold reads.
	 */
	public static int[][] getIntArray(BufferedImage img) {
		int[][] vals = new int[img.getWidth()][img.getHeight()];
		Raster rast = img.getRaster();
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				vals[x][y] = rast.getSample(x, y, 0);
			}
		}
		return vals;
	}
	/**
	 * Returns only the new points, the empty cells in the padded grid that have more than three
	 * set cells among their eight neighbours. The input points are not part of the result.
	 * Coordinates are truncated to whole grid cells.
	 */
	public static final LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list) {
		double top=9999999999L;
		double left=9999999999L;
		double right=0;
		double bottom=0;
		for(DoublePoint dp:list){
			if(dp.y<top)top=dp.y;
			if(dp.y>bottom)bottom=dp.y;
			if(dp.x<left)left=dp.x;
			if(dp.x>right)right=dp.x;
		}
		// An empty list leaves right below left, so the same list object is returned unchanged.
		if(right<left)return list;
		if(bottom<top)return list;
		boolean[][] map=new boolean[(int)(right-left)+3][(int)(bottom-top)+3];
		for(DoublePoint dp:list){
			map[(int)(dp.x-left)+1][(int)(dp.y-top)+1]=true;
		}
		LinkedList<DoublePoint> newPoints=new LinkedList<DoublePoint>();
		for(int i=0;i<map.length;i++){
			for(int j=0;j<map[i].length;j++){
				if(!map[i][j]){
					//check
					int count=0;
					for(int a=-1;a<=1;a++){
						for(int b=-1;b<=1;b++){
							try{if(map[i+a][j+b])count++;}catch(Exception e){}
						}
					}
					// Example: an empty cell with set cells to its left, right, top and bottom has
					// count 4 and is added. An empty cell with only three set neighbours is not.
					if(count>3){
						newPoints.add(new DoublePoint(left+i-1,top+j-1));
					}
				}
			}
		}
		return newPoints;
	}
	
	/**
	 * Dilates by one cell in all eight directions. Positions are deduplicated through "x,y" keys.
	 * The output order follows the HashSet iteration order, not the input order.
	 */
	public static final LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list){
		HashSet<String> positions=new HashSet<String>();
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for(ShortPoint sp:list){
			for(int i=-1;i<=1;i++){
				for(int j=-1;j<=1;j++){
					positions.add((sp.x+i)+","+(sp.y+j));
				}
			}
		}
		for(String s:positions){
			// Short.parseShort throws NumberFormatException for a shifted coordinate outside the
			// short range, for example 32767+1.
			result.add(new ShortPoint(Short.parseShort(s.split(",")[0]),Short.parseShort(s.split(",")[1])));
		}
		return result;
	}
	
	/**
	 * Erodes by removing the points that outline reports. outline returns the same objects as the
	 * input, so removeAll matches them. A shape that is one pixel thick disappears entirely.
	 */
	public static final LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		result.addAll(list);
		result.removeAll(outline(list));
		return result;
	}
	/**
	 * Fills each column between its perimeter extremes and then returns the traced boundary of
	 * that filled region, not the filled pixels.
	 */
	public static final LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter) {
		return contiguousPerimeterPixels(floodFill(perimeter));
	}


	/**
	 * Integer mean of all gray samples. The sum is kept in a long to avoid overflow, and the final
	 * division truncates. An image with zero pixels throws ArithmeticException.
	 */
	public static final int computeImageAverage(BufferedImage img) {
		long average=0;
		for(int i=0;i<img.getWidth();i++){
			for(int j=0;j<img.getHeight();j++){
				average+=gray(img,i,j);
			}
		}
		return (int) (average/(img.getWidth()*img.getHeight()));
	}
	/**
	 * Splits the image into a size×size grid of blocks and returns the mean gray of each, indexed
	 * [column][row]. size is the smaller side divided by 120, and at least 2.
	 */
	public static final int[][] averageGrids(BufferedImage img) {
		int size=Math.max(1, Math.min(img.getWidth(),img.getHeight())/120);
		if(size<2)size=2;
		long[][] averages=new long[size][size];
		int[][] averages2=new int[size][size];
		// Adding 1 to the spacing makes i/xspacing stay below size for every pixel. Example:
		// 640×480 gives size 4, xspacing 161 and yspacing 121, and pixel 639 falls in block 3.
		int xspacing=img.getWidth()/size+1;
		int yspacing=img.getHeight()/size+1;
		for(int i=0;i<img.getWidth();i++){
			for(int j=0;j<img.getHeight();j++){
				averages[i/xspacing][j/yspacing]+=gray(img,i,j);
			}
		}
		for(int i=0;i<size;i++){
			for(int j=0;j<size;j++){
				// Each sum is divided by the nominal block area, xspacing·yspacing (161·121 =
				// 19481 in the example), including for the narrower last blocks.
				averages2[i][j]=(int) (averages[i][j]/(xspacing*yspacing));
			}
		}
		return averages2;
	
	}
	

	/**
	 * Drawing into a TYPE_USHORT_GRAY image lets Java2D do the colour-to-gray conversion.
	 */
	public static final BufferedImage getGrayscale(final BufferedImage img) {
		BufferedImage img2=new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		img2.getGraphics().drawImage(img,0,0,null);
		return img2;
	}

	/**
	 * Stretches the gray range linearly so that the darkest sample becomes 0 and the brightest
	 * 65535. The stretched result is returned as a fresh TYPE_USHORT_GRAY image.
	 */
	public static BufferedImage adjustMinMax(final BufferedImage current) {
		BufferedImage gray=new BufferedImage(current.getColorModel(), current.copyData(null), current.isAlphaPremultiplied(), null);
		// When the input is already TYPE_USHORT_GRAY, gray is a copy of it, so the loop below
		// leaves the caller's pixels as they are.
		if(current.getType()!=BufferedImage.TYPE_USHORT_GRAY) gray=getGrayscale(current);
		
		BufferedImage img = new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_USHORT_GRAY);

		int min = 65535;
		int maximum = 0;
		WritableRaster rast = (WritableRaster) gray.getRaster();
		for (int i = 0; i < current.getWidth(); i++) {
			for (int j = 0; j < current.getHeight(); j++) {
				int val = rast.getSample(i, j, 0);
				if (val < min) min = val;
				if (val > maximum) maximum = val;
			}
		}
		// Example: min 1000 and max 2000 give a ratio of 65.535, so 1500 maps to about 32767.
		float rat = 65535f / (maximum - min);
		for (int i = 0; i < current.getWidth(); i++) {
			for (int j = 0; j < current.getHeight(); j++) {
				rast.setSample(i, j, 0, Math.min(65535f, rat*(rast.getSample(i, j, 0)-min)));
			}
		}
		// The stretch is written into gray's raster in place, and drawing it copies it into the
		// new image that is returned.
		img.getGraphics().drawImage(gray, 0, 0, null);
		return img;
	}

	/**
	 * Mean x and y of the points. An empty list gives NaN for both.
	 */
	public static DoublePoint getCOM(LinkedList<DoublePoint> list) {
		double x=0;
		double y=0;
		for(DoublePoint dp:list){
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/list.size(),y/list.size());
	}
	/**
	 * Same mean as getCOM, for ShortPoint lists.
	 */
	public static DoublePoint getCOMShort(LinkedList<ShortPoint> list) {
		double x=0;
		double y=0;
		for(ShortPoint dp:list){
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/list.size(),y/list.size());
	}
	
	
	/**
	 * Copies element by element into a new array. Every row is sized from arr[0], so arr is
	 * expected to be rectangular.
	 */
	public static int[][] duplicate(int[][] arr) {
		int[][] result=new int[arr.length][arr[0].length];
		for(int i=0;i<result.length;i++){
			for(int j=0;j<result[i].length;j++){
				result[i][j]=arr[i][j];
			}
		}
		return result;
	}
	/**
	 * Deals cells out round-robin into size lists. Example: five cells with size 2 give [c0,c2,c4]
	 * and [c1,c3]. A size of 0 with a non-empty list throws ArithmeticException from the modulo.
	 */
	public static LinkedList<LinkedList<Cell>> splitList(LinkedList<Cell> cells, int size) {
		
		LinkedList<LinkedList<Cell>> split=new LinkedList<LinkedList<Cell>>();
		for(int i=0;i<size;i++){
			split.add(new LinkedList<Cell>());
		}
		int index=0;
		for(Cell c:cells){
			split.get(index%size).add(c);
			index++;
		}
		return split;
	}

	/**
	 * Largest amount by which the centre is brighter than one of its in-image axis neighbours,
	 * floored at 0. Example: a centre of 100 with neighbours 90, 120, 95 and 100 gives 10.
	 */
	public static int maxGradient(BufferedImage current, int i, int j) {
		int val=gray(current,i,j);
		int max_gradient=0;
		if(i-1>=0){
			max_gradient=Math.max(max_gradient,val-gray(current,i-1,j));
		}
		if(j-1>=0){
			max_gradient=Math.max(max_gradient,val-gray(current,i,j-1));
		}
		if(i+1<current.getWidth()){
			max_gradient=Math.max(max_gradient,val-gray(current,i+1,j));
		}
		if(j+1<current.getHeight()){
			max_gradient=Math.max(max_gradient,val-gray(current,i,j+1));
		}
		return max_gradient;	
	}

	/**
	 * Minimum gray over the square window of half-width radius, clipped to the image. If no window
	 * cell is inside the image, 65535 is returned.
	 */
	public static int minimumBrightness(BufferedImage img,int x,int y,int radius){
		int min=65535;
		for(int i=x-radius;i<=x+radius;i++){
			for(int j=y-radius;j<=y+radius;j++){
				if(i>-1&&j>-1&&i<img.getWidth()&&j<img.getHeight()){
					int val=gray(img,i,j);
					if(val<min){min=val;}
				}
			}
		}
		return min;
	}

	/**
	 * Each output pixel is the integer mean of the absolute differences to its in-image
	 * 8-neighbours. Corner pixels average over 3 neighbours and edge pixels over 5.
	 */
	public static BufferedImage getGradientTransformed(BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				int times=0;
				int value=0;
				for(int x=-1;x<=1;x++){
					for(int y=-1;y<=1;y++){
						try{
							if(x!=0||y!=0){
								value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
								times++;
								}
							
						}
						catch(Exception e){}
					}
				}
				vals[j * img.getWidth() + i] = value/times;
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Sobel magnitude with both kernels scaled by 0.5, clamped to 0..65535. The one-pixel image
	 * border stays 0 because the loops start and end one pixel inside.
	 */
	public static BufferedImage getSobelTransformed(BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		
		
		int[][] Gx = new int[][] { new int[] { -1, 0, 1 }, new int[] { -2, 0, 2 }, new int[] { -1, 0, 1 } };
		int[][] Gy = new int[][] { new int[] { -1, -2, -1 }, new int[] { 0, 0, 0 }, new int[] { 1, 2, 1 } };

		
		for (int x = 1; x < img.getWidth()-1; x++) {
			for (int y = 1; y < img.getHeight()-1; y++) {
				double sumGx = 0;
				double sumGy = 0;
				for (int i = -1; i <= 1; i++) {
					for (int j = -1; j <= 1; j++) {
						try {
							sumGx += rast.getSample(x + i, y + j, 0) * Gx[i + 1][j + 1]*.5;
							sumGy += rast.getSample(x + i, y + j, 0) * Gy[i + 1][j + 1]*.5;
						} catch (Exception e) {
						}
					}
				}
				vals[y * img.getWidth() + x] = (int) Math.max(0,Math.min(256*256-1, Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Inverts each sample as 65535 minus its value, so 0 and 65535 swap.
	 */
	public static BufferedImage getNegative(BufferedImage img) {
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				wr.setSample(x, y, 0,Static.max-rast.getSample(x, y, 0));
			}
		}
		
		return result;
	}

	/**
	 * Computes the half-scaled Sobel magnitude, then keeps a pixel only if no value in the 11×11
	 * window around it exceeds 1.5 times its own. Otherwise the pixel is set to 0. Example: a
	 * value of 100 is zeroed by a neighbour of 151 but kept next to 150.
	 */
	public static BufferedImage getSobelTransformed2(BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		int[] vals2 = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		
		
		int[][] Gx = new int[][] { new int[] { -1, 0, 1 }, new int[] { -2, 0, 2 }, new int[] { -1, 0, 1 } };
		int[][] Gy = new int[][] { new int[] { -1, -2, -1 }, new int[] { 0, 0, 0 }, new int[] { 1, 2, 1 } };

		
		for (int x = 1; x < img.getWidth()-1; x++) {
			for (int y = 1; y < img.getHeight()-1; y++) {
				double sumGx = 0;
				double sumGy = 0;
				for (int i = -1; i <= 1; i++) {
					for (int j = -1; j <= 1; j++) {
						try {
							sumGx += rast.getSample(x + i, y + j, 0) * Gx[i + 1][j + 1]*.5;
							sumGy += rast.getSample(x + i, y + j, 0) * Gy[i + 1][j + 1]*.5;
						} catch (Exception e) {
						}
					}
				}
				vals[y * img.getWidth() + x] = (int) Math.max(0,Math.min(256*256-1, Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		
		
		for(int x=0;x<img.getWidth();x++){
			for(int y=0;y<img.getHeight();y++){
				
				int val=vals[y*img.getWidth()+x];
				
				for(int i=-5;i<=5;i++){
					for(int j=-5;j<=5;j++){
						int nearby=0;
						// Column overruns are checked explicitly. Because x+i then lies in [0,
						// width), a row above or below the image always gives an index outside the
						// array, which throws and is caught, leaving nearby at 0.
						if(x+i>-1&&x+i<img.getWidth())try{
							nearby=vals[(y+j)*img.getWidth()+(x+i)];
						}catch(Exception e){}
						if(nearby>val*1.5){val=0;break;}
					}
					if(val==0)break;
				}
				vals2[y*img.getWidth()+x]=val;
			}
		}

		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals2);
		return result;
	}
	/**
	 * Half-scaled Sobel magnitude, written only where the source sample is below 20000. Brighter
	 * pixels and the one-pixel border stay 0.
	 */
	public static BufferedImage getSobelTransformed3(BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		
		
		int[][] Gx = new int[][] { new int[] { -1, 0, 1 }, new int[] { -2, 0, 2 }, new int[] { -1, 0, 1 } };
		int[][] Gy = new int[][] { new int[] { -1, -2, -1 }, new int[] { 0, 0, 0 }, new int[] { 1, 2, 1 } };

		
		for (int x = 1; x < img.getWidth()-1; x++) {
			for (int y = 1; y < img.getHeight()-1; y++) {
				double sumGx = 0;
				double sumGy = 0;
				for (int i = -1; i <= 1; i++) {
					for (int j = -1; j <= 1; j++) {
						try {
							sumGx += rast.getSample(x + i, y + j, 0) * Gx[i + 1][j + 1]*.5;
							sumGy += rast.getSample(x + i, y + j, 0) * Gy[i + 1][j + 1]*.5;
						} catch (Exception e) {
						}
					}
				}
				
				if (rast.getSample(x,y,0) < 20000) vals[y * img.getWidth() + x] = (int) Math.max(0,Math.min(256*256-1, Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		
		

		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Binary image: samples strictly above threshold become 65535, and all others become 0.
	 */
	public static BufferedImage thresholded(BufferedImage img, int threshold) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		
		for(int x=0;x<img.getWidth();x++){
			for(int y=0;y<img.getHeight();y++){
				if(rast.getSample(x,y,0)>threshold){
					vals[y*img.getWidth()+x]=max;
				}
			}
		}

		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Mean absolute 8-neighbour difference, rescaled so that the largest becomes 0 and flat areas
	 * become 65535.
	 */
	public static BufferedImage getInvertedGradient(BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		int maxVal=0;
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				int times=0;
				int value=0;
				for(int x=-1;x<=1;x++){
					for(int y=-1;y<=1;y++){
						try{
							if(x!=0||y!=0){
								value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
								times++;
								}
							
						}
						catch(Exception e){}
					}
				}
				vals[j * img.getWidth() + i] = value/times;
				maxVal=Math.max(maxVal, value/times);
			}
		}
		
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				// Example: maxVal 200 and a value of 50 give 65535 − (int)(65535·0.25) = 65535 −
				// 16383 = 49152. On a flat image the ratio is 0/0.0 = NaN, which casts to 0, so
				// every pixel becomes 65535.
				vals[j * img.getWidth() + i]=Static.max-(int)(Static.max*(vals[j * img.getWidth() + i]/(double)maxVal));
				
			}
		}

		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Mean absolute 8-neighbour difference rescaled so that the image's largest value becomes
	 * 65535. A flat image comes out all 0, because NaN casts to 0.
	 */
	public static BufferedImage getGradientTransformedNormalized(BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		int maxVal=0;
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				int times=0;
				int value=0;
				for(int x=-1;x<=1;x++){
					for(int y=-1;y<=1;y++){
						try{
							if(x!=0||y!=0){
								value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
								times++;
								}
							
						}
						catch(Exception e){}
					}
				}
				vals[j * img.getWidth() + i] = value/times;
				maxVal=Math.max(maxVal, value/times);
			}
		}
		
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				vals[j * img.getWidth() + i]=(int)(Static.max*(vals[j * img.getWidth() + i]/(double)maxVal));
				
			}
		}

		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	/**
	 * Like getGradientTransformedNormalized, but each pixel takes the largest absolute difference
	 * to a neighbour instead of the mean.
	 */
	public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		int maxVal=0;
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				int value=0;
				for(int x=-1;x<=1;x++){
					for(int y=-1;y<=1;y++){
						try{
							if(x!=0||y!=0){
								value=Math.max(value, Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0)));
								}
							
						}
						catch(Exception e){}
					}
				}
				vals[j * img.getWidth() + i] = value;
				maxVal=Math.max(maxVal, value);
			}
		}
		
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				vals[j * img.getWidth() + i]=(int)(Static.max*(vals[j * img.getWidth() + i]/(double)maxVal));
				
			}
		}

		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	/**
	 * Takes the largest neighbour difference that exceeds threshold, with 0 where none does, and
	 * rescales so that the largest becomes 65535.
	 */
	public static BufferedImage getGradientTransformedThresholded(BufferedImage img, int threshold) {
		int[] vals = new int[img.getWidth() * img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		WritableRaster wr = (WritableRaster) result.getRaster();
		int maxVal=0;
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				int value=0;
				for(int x=-1;x<=1;x++){
					for(int y=-1;y<=1;y++){
						try{
							if(x!=0||y!=0){
								int diff=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
								if(diff>threshold)value=Math.max(value, diff);
								}
							
						}
						catch(Exception e){}
					}
				}
				vals[j * img.getWidth() + i] = value;
				maxVal=Math.max(maxVal, value);
			}
		}
		for (int i = 0; i < img.getWidth(); i++) {
			for (int j = 0; j < img.getHeight(); j++) {
				vals[j * img.getWidth() + i]=(int)(Static.max*(vals[j * img.getWidth() + i]/(double)maxVal));
			}
		}

		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}


	/**
	 * Draws one frame: the image, or a light gray box of its size, then each cell's waypoints,
	 * polygon, tags and trace, then the message lines in screen space. Drawing is done in image
	 * coordinates under a translate-then-scale transform.
	 */
	public static void paintOnGraphics(Graphics2D g2, BufferedImage todraw, boolean color_by_score, boolean showImage, boolean showAllTraces, boolean showTags, boolean goodOnly, LinkedList<String> messages, double zoom, int centerx,int centery, Collection<Cell> cellList, int index, Cell pick) {
		Color[] colors={Color.red.darker().darker(),Color.blue,Color.green,Color.cyan,Color.blue.darker(),Color.red,Color.green.darker().darker(),Color.yellow,Color.red.brighter().brighter(),Color.yellow.darker(),Color.orange,Color.magenta.brighter()};
		// Concatenating translate and then scale maps an image point p to zoom·p − center on
		// screen.
		g2.translate(-centerx,-centery);
		g2.scale(zoom, zoom);
		if(todraw!=null&&showImage){
			g2.drawImage(todraw,0,0,null);
		}else if(todraw!=null){
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0, 0, todraw.getWidth(), todraw.getHeight());
		}
		for(Cell c:cellList){
			int r=0;
			int gr=0;
			int b=0;
			int a=130;
			// The picked cell is red at alpha 200. Otherwise the colour comes from the palette by
			// id, unless scoring is on and stats exist. In that case fate_score bands choose the
			// colour: green above 0.5, then lighter greens, yellow above 0.1, pink above 0.03, and
			// red otherwise.
			if(pick!=null&&pick.id==c.id){
				r=225;b=0;gr=0;a=200;
			}else if(!color_by_score||c.getStats(index)==null){
				r=colors[c.id%colors.length].getRed();
				gr=colors[c.id%colors.length].getGreen();
				b=colors[c.id%colors.length].getBlue();
			}else{
				//color according to fate_score
				if(c.getStats(index).fate_score>.5){
					gr=255;r=0;
				}else if(c.getStats(index).fate_score>.3){
					gr=255;r=140;b=50;
				}else if(c.getStats(index).fate_score>.1){
					gr=255;r=255;
				}else if(c.getStats(index).fate_score>.03){
					gr=125;r=255;b=125;
				}else{
					gr=0;r=255;
				}
				a=200;
			}
			// For the picked cell, faint full-width and full-height lines cross at its waypoint
			// position.
			DoublePoint waypointPosition=c.getWaypointPosition(index);
			if(waypointPosition!=null&&c.equals(pick)&&todraw!=null){
				g2.setColor(new Color(255,255,255,50));
				g2.drawLine((int)Math.round(waypointPosition.x), 0, (int)Math.round(waypointPosition.x), todraw.getHeight());
				g2.drawLine(0, (int)Math.round(waypointPosition.y), todraw.getWidth(), (int)Math.round(waypointPosition.y));
			}

			
			g2.setColor(new Color(r,gr,b,a));
			//draw the waypoints
			for(Waypoint w:c.waypoints){
				// Only waypoints that contain this frame are drawn, as a segment plus a 3-pixel
				// dot at the interpolated point.
				if(w.contains(index)){
					g2.drawLine(w.x1, w.y1, w.x2, w.y2);
					DoublePoint thePoint=w.getPoint(index);
					g2.fillOval((int)thePoint.x-1, (int)thePoint.y-1, 3, 3);
				}
			}
			// The cell's points for this frame are rounded and filled as a polygon in the colour
			// chosen above.
			if(c.points.get(index)!=null&&c.points.get(index).size()>0){
				
				DoublePoint cnew=c.getCenter(index);
				
				int[] xs=new int[c.points.get(index).size()];
				int[] ys=new int[c.points.get(index).size()];
				for(int i=0;i<xs.length;i++){
					xs[i]=(int) Math.round(c.points.get(index).get(i).x);
					ys[i]=(int) Math.round(c.points.get(index).get(i).y);
				}
				g2.fillPolygon(xs,ys,xs.length);
				if(showTags){
					g2.setFont(new Font("Calibri",Font.PLAIN,10));
					// Tags are drawn at the polygon's first vertex. Tgone, Tdie and Tdiv are
					// marked on the frame before the stored index, and Tenter and Tbirth on the
					// stored frame itself.
					if(index==c.Tenter){
						g2.setColor(Color.yellow);
						g2.drawString("e", xs[0], ys[0]);
					}
					if(index==c.Tgone-1 ){
						g2.setColor(Color.red);
						g2.drawString("->", xs[0], ys[0]);
					}
					if(index==c.Tdie-1 ){
						g2.setColor(Color.red);
						g2.drawString("x", xs[0], ys[0]);
					}
	
					if(index==c.Tdiv-1){
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("-<", xs[0], ys[0]);
			
					}
					if(index==c.Tbirth){
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("!", xs[0], ys[0]);
			
					}
				
				}
				// A white line joins the previous frame's centre of mass to this frame's centre.
				if(showAllTraces&&c.exists(index-1)){
					g2.setColor(Color.WHITE);
					DoublePoint cold=c.getCOM(index-1);
					if(cold!=null)g2.drawLine((int)cold.x,(int) cold.y, (int)cnew.x,(int) cnew.y);
				}
				if(c.equals(pick)){
					g2.setColor(Color.GREEN.brighter());
					for (DoublePoint dp : c.points.get(index)) {
						if(dp!=null){
							g2.drawLine((int)Math.round(dp.x),(int) Math.round(dp.y),(int) Math.round(dp.x),(int) Math.round(dp.y));
						}
					}
					if(!showAllTraces){
						g2.setColor(Color.WHITE);
						DoublePoint cold=c.getCOM(index-1);
						if(cold!=null)g2.drawLine((int)Math.round(cold.x),(int)Math.round(cold.y), (int)Math.round(cnew.x),(int)Math.round(cnew.y));
					}
				}
			}
		}
		g2.setFont(new Font("Calibri",Font.PLAIN,12));
		// Undoing scale before translate reverses the setup order, so the messages below use
		// screen coordinates.
		g2.scale(1/zoom,1/zoom);
		g2.translate(centerx,centery);
		// Each message is drawn twice: dark gray, then red one pixel up and left, giving a drop
		// shadow. Lines are 10 pixels apart.
		if(messages!=null){int offset=0;
			for(String s:messages){
				g2.setColor(Color.DARK_GRAY);
				g2.drawString(s, 10, 10+(offset*10));
				g2.setColor(Color.red);
				g2.drawString(s, 9, 9+(offset*10));
				offset++;
			}
		}
		
	}

	/**
	 * Probability mass of a normal distribution between a and b, computed as half the difference
	 * of the approximated erf at b and at a.
	 */
	final public static double getGaussianCDF(double mu, double sigma, double a, double b) {
		double k = 0.140012289;
		double r2 = 1.41421356;
		double A = (a - mu) / (r2 * sigma);
		double B = (b - mu) / (r2 * sigma);
		double A2 = A * A;
		double B2 = B * B;
		// k2 is 4/π and r2 is √2. Each half uses a closed-form approximation of erf, with the
		// signum of A as the sign.
		double k2 = 1.27323954;
		double left = Math.signum(B) * Math.sqrt(1 - Math.exp(-B2 * (k2 + k * B2) / (1 + k * B2)));
		double right = Math.signum(A) * Math.sqrt(1 - Math.exp(-A2 * (k2 + k * A2) / (1 + k * A2)));
		// Example: a = mu−sigma and b = mu+sigma give B ≈ 0.707 and left ≈ 0.6827, and right is
		// its negative, so the result is about 0.683.
		return .5 * (left - right);
	}

	/**
	 * Normal density, with s1 as √(2π). Example: mu 0, sigma 1 and x 0 give 1/2.5066 ≈ 0.399.
	 */
	final public static double getGaussianPDF(double mu, double sigma, double x) {
		double s1 = 2.50662827;
		double k = 1 / (sigma * s1);
		double e = Math.exp(-Math.pow(x - mu, 2) / (2 * sigma * sigma));
		return e * k;
	}

	/**
	 * Breadth-first region growing over an [x][y] array from (i,j). It adds 8-connected cells
	 * whose value is strictly above threshold and returns the cells in visiting order.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int i, int j, double threshold) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint( i, j));
		// The seed is always part of the result, even below threshold. A seed outside the array
		// throws here.
		tried[i][j]=true;
		while(candidates.size()>0){
			ShortPoint next=candidates.removeFirst();
			for(int x=-1;x<=1;x++){
				for(int y=-1;y<=1;y++){
					try{
						// Neighbours outside the array throw and are caught. Marking a cell as
						// tried when it is queued keeps it from being queued twice.
						if((x!=0||y!=0)&&!tried[next.x+x][next.y+y]&&array[next.x+x][next.y+y]>threshold){
							candidates.add(new ShortPoint(next.x+x,next.y+y));
							tried[next.x+x][next.y+y]=true;
						}
					}catch (Exception e) {
					}
				}
			}
			result.add(next);
		}
		return result;
	}
	
	/**
	 * Same breadth-first growth, but a neighbour must also have a gradient strictly below
	 * gradient_threshold. Both arrays are indexed [x][y], and gradient must be at least as large
	 * as array.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int[][] gradient, int i, int j, int threshold, int gradient_threshold) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint( i, j));
		tried[i][j]=true;
		while(candidates.size()>0){
			ShortPoint next=candidates.removeFirst();
			for(int x=-1;x<=1;x++){
				for(int y=-1;y<=1;y++){
					try{
						if((x!=0||y!=0)&&!tried[next.x+x][next.y+y]&&array[next.x+x][next.y+y]>threshold&&gradient[next.x+x][next.y+y]<gradient_threshold){
							candidates.add(new ShortPoint(next.x+x,next.y+y));
							tried[next.x+x][next.y+y]=true;
						}
					}catch (Exception e) {
					}
				}
			}
			result.add(next);
		}
		return result;
	}

}
