/*
 * Static helpers for a pixel-tracking image pipeline, in three groups: geometry on lists of
 * ShortPoint or DoublePoint pixels (outlines, perimeters, fills, dilation, erosion, growth),
 * filters on single-band BufferedImages (blurs, background subtraction, gradient and Sobel maps,
 * thresholds, normalisation), and a routine that paints Cell objects and messages onto a
 * Graphics2D. The only shared state is the static final constants, so every method is
 * self-contained and needs no call order. Most geometry methods find the bounding box, copy the
 * points into a padded 2D grid indexed [x-left+pad][y-top+pad], scan neighbours there, and map
 * grid indices back to coordinates. Most image methods read band 0 into an int array in row-major
 * order (y*width+x), work on that array, and write it back with setSamples into a new image of the
 * same type.
 */
package velbeRel;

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
	 * Full-scale sample value, the 16-bit range of TYPE_USHORT_GRAY; arrayToImage, getNegative,
	 * thresholded, sobel and the normalising gradient transforms scale or clamp to it.
	 */
	public static final int max=65535;

	public static final int gridSize=1;

	public static final double pi=2.7;

	public static final double thresholdMultiplier=1.65;

	public static final int integrationSteps=100;

	public static final int holeFillSteps=5;

	public static final int minimumLongevity=10;

	public static final String newline=System.getProperty("line.separator");

	public static final int Border=25;

	public static final int nearbyRefreshRate=20;

	public static final double maxNeighborDistance=50;

	public static final double maxWhitespotDistance=20;


	/**
	 * Tries every pair from the two lists, keeps the smallest squared distance, and takes one
	 * square root at the end. Example: (0,0) against (3,4) and (6,8) gives min(25,100)=25, so 5 is
	 * returned. If either list is empty no pair is seen, and the result is the square root of
	 * Double.MAX_VALUE.
	 */
	public static double minimumDistance(LinkedList<ShortPoint> l1, LinkedList<ShortPoint> l2){
		double shortest=Double.MAX_VALUE;
		for (ShortPoint s1:l1){
			for (ShortPoint s2:l2){
				double d=(s1.x-s2.x)*(s1.x-s2.x)+(s1.y-s2.y)*(s1.y-s2.y);
				if (d<shortest){
					shortest=d;
				}
			}
		}
		return Math.sqrt(shortest);
	}

	/**
	 * Scores a candidate against a target as exp(-penalty), so the result lies in (0,1] and is 1
	 * only when all three terms are 0. The distance term counts only the gap left after
	 * subtracting a third of each area's square root. The area term is the squared relative area
	 * difference times 5. The last term is 0.2 times the absolute difference of the last two
	 * arguments. Example: distance 10, both areas 36, equal persistence: max(0,10-2-2)=6, area
	 * term 5*(2/38)^2≈0.014, result exp(-6.014)≈0.0024.
	 */
	public static double probability(double distance, int area, int target_area, int target_persistence, int frames_mistracked){
		double kd=1.0;
		double ka=5.0;
		double kp=0.2;
		double farea=(Math.abs(area-target_area)+2.0)/(area+2); //+2 to prevent problems with division by zero
		farea=farea*farea;
		return Math.exp(-(Math.max(0, distance-Math.sqrt(area)/3-Math.sqrt(target_area)/3)*kd+farea*ka+Math.abs(target_persistence-frames_mistracked)*kp));
	}

	/**
	 * Arithmetic mean. An empty array gives 0.0/0, which is NaN.
	 */
	public static double average(double[] s){
		double u=0;
		for (int i=0; i<s.length; i++){
			u+=s[i];
		}
		return u/s.length;
	}

	/**
	 * Returns the member pixels that have fewer than 4 of their 4-neighbours in the set. An empty
	 * list gives an empty result. The one-pixel pad keeps every neighbour lookup in range.
	 * Duplicate positions collapse to the last point stored.
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0){
			return new LinkedList<ShortPoint>();
		}
		// Bounding box of the input. right and bottom start at 0, so when every coordinate is
		// negative the grid just reaches further, up to 0.
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top){
				top=dp.y;
			}
			if (dp.y>bottom){
				bottom=dp.y;
			}
			if (dp.x<left){
				left=dp.x;
			}
			if (dp.x>right){
				right=dp.x;
			}
		}
		// Grid cell [x-left+1][y-top+1] holds the point at (x,y), indexed x first, then y.
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels){
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		for (int i=1; i<map.length-1; i++){
			for (int j=1; j<map[i].length-1; j++){
				if (map[i][j]!=null){
					int count=0;
					if (map[i-1][j]!=null){
						count++;
					}
					if (map[i+1][j]!=null){
						count++;
					}
					if (map[i][j-1]!=null){
						count++;
					}
					if (map[i][j+1]!=null){
						count++;
					}
					// Example: for a filled 3×3 block only the centre has all four neighbours set,
					// so the eight ring pixels are returned in column-major order.
					if (count<4){
						result.add(map[i][j]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * For every column, keeps the first and last set pixel in y; for every row, the first and last
	 * in x. Returns their union. Columns and rows of the bounding box with no pixel add nothing.
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0){
			return new LinkedList<ShortPoint>();
		}
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top){
				top=dp.y;
			}
			if (dp.y>bottom){
				bottom=dp.y;
			}
			if (dp.x<left){
				left=dp.x;
			}
			if (dp.x>right){
				right=dp.x;
			}
		}
		// No pad here, because every scan below stays inside the bounding box.
		ShortPoint[][] map=new ShortPoint[right-left+1][bottom-top+1];
		for (ShortPoint dp:pixels){
			map[dp.x-left][dp.y-top]=dp;
		}
		// map2 gathers the chosen pixels, so a pixel picked by both a column scan and a row scan
		// is listed once.
		ShortPoint[][] map2=new ShortPoint[right-left+1][bottom-top+1];
		int i,j;
		// Column pass: for column x=left+i, n walks down from y=top to the first set cell.
		for ( i=0; i<map.length; i++){
			int n;
			for (n=0; n<map[i].length && map[i][n]==null; n++){
				;
			}
			if (n<map[i].length){
				map2[i][n]=map[i][n];
			}
		}
		// Same column, walking up from the bottom to the last set cell.
		for ( i=0; i<map.length; i++){
			int n;
			for (n=map[i].length-1; n>-1 && map[i][n]==null; n--){
				;
			}
			if (n>-1){
				map2[i][n]=map[i][n];
			}
		}
		// The row passes take map[0].length as the height, which holds because every column has
		// the same length; here n walks along x.
		for ( j=0; j<map[0].length; j++){
			int n;
			for (n=0; n<map.length && map[n][j]==null; n++){
				;
			}
			if (n<map.length){
				map2[n][j]=map[n][j];
			}
		}
		for ( j=0; j<map[0].length; j++){
			int n;
			for (n=map.length-1; n>-1 && map[n][j]==null; n--){
				;
			}
			if (n>-1){
				map2[n][j]=map[n][j];
			}
		}
		// Output is ordered by x, then y, not by input order. Example: an L of
		// (0,0),(0,1),(0,2),(1,2) comes back whole, while a 3×3 block loses only its centre.
		for (i=0; i<map2.length; i++){
			for (j=0; j<map2[i].length; j++){
				if (map2[i][j]!=null){
					result.add(map2[i][j]);
				}
			}
		}			
		return result;
	}

	/**
	 * Returns background cells, not members: each empty cell of the padded grid that has one to
	 * three set 4-neighbours. Lookups past the grid edge throw and are caught, so they count as
	 * empty. A cell touching only diagonally counts 0 and is left out, and so is a one-cell hole
	 * whose four sides are all set. Example: a single pixel at (5,5) yields
	 * (4,5),(5,4),(5,6),(6,5).
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0){
			return new LinkedList<ShortPoint>();
		}
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top){
				top=dp.y;
			}
			if (dp.y>bottom){
				bottom=dp.y;
			}
			if (dp.x<left){
				left=dp.x;
			}
			if (dp.x>right){
				right=dp.x;
			}
		}
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels){
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		for (int i=0; i<map.length; i++){
			for (int j=0; j<map[i].length; j++){
				int count=0;
				try{
					if (map[i-1][j]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i+1][j]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i][j+1]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i][j-1]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				if (count<4&&count>0){
					if (map[i][j]==null){
						// Grid index i maps back to x=left+i-1 because of the one-cell pad; the
						// coordinates are narrowed to short.
						result.add(new ShortPoint((short)(left+i-1), (short)(top+j-1)));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Traces the boundary of an 8-connected pixel set by walking from pixel to pixel and returns
	 * the visited pixels in walk order, starting pixel first. An empty list gives an empty result.
	 * A one-pixel pad keeps the first step outside the bounding box in range.
	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0){
			return new LinkedList<ShortPoint>();
		}
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top){
				top=dp.y;
			}
			if (dp.y>bottom){
				bottom=dp.y;
			}
			if (dp.x<left){
				left=dp.x;
			}
			if (dp.x>right){
				right=dp.x;
			}
		}
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels){
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		// tried keeps the walk from stepping again onto a pixel it has already visited.
		HashSet<ShortPoint> tried=new HashSet<ShortPoint>();
		int currentx=0;
		int currenty=0;		
		ShortPoint startPoint=null;
		// The start pixel is the first non-null cell in column-major order: the smallest x and, in
		// that column, the smallest y.
		for (int i=0; i<map.length; i++){
			for (int j=0; j<map[i].length; j++){
				if (map[i][j]!=null){
					tried.add(map[i][j]);
					currentx=i;
					currenty=j;
					result.add(map[i][j]);
					startPoint=map[i][j];
					i=map.length; //that's kinda janky...
					break;
				}
			}
		}
		// One step offset per direction, ordered so that (d+4)%8 is the reverse of direction d.
		int[] xs={0, -1, -1, -1, 0, 1, 1, 1};
		int[] ys={-1, -1, 0, 1, 1, 1, 0, -1};
		
		// i is the direction being tried and starti the direction where the current sweep began.
		// The loop exits as soon as i comes round to starti, so starti itself is not tried in that
		// sweep.
		int i=1;
		int starti=0;
		while (i!=starti){
			int count=0;
			// count is the number of set cells around the candidate, the current pixel included.
			// Requiring more than one means the candidate touches the shape somewhere besides the
			// pixel the walk stands on.
			for (int t=0; t<8; t++){		
				try{
					if (map[currentx+xs[i]+xs[t]][currenty+ys[i]+ys[t]]!=null){
						count++;
					}
				}
				catch (Exception e){
					;
				}
			}
			// A candidate off the padded grid throws ArrayIndexOutOfBoundsException, which is
			// caught, so the sweep just moves to the next direction.
			try{
				if (map[currentx+xs[i]][currenty+ys[i]]!=null&&count>1){
					if (!tried.contains(map[currentx+xs[i]][currenty+ys[i]])){
						//try to go there!		
						tried.add(map[currentx+xs[i]][currenty+ys[i]]);
						result.add(map[currentx+xs[i]][currenty+ys[i]]);										
						currentx+=xs[i];
						currenty+=ys[i];
						// After a move the sweep restarts at the direction that points back to the
						// previous pixel. The increment at the loop's end makes the next try the
						// direction just after it.
						i=(i+4)%8;
						starti=i;
					}
					else{
						// A visited candidate ends the walk only when it is the start pixel; any
						// other visited pixel is skipped.
						if (map[currentx+xs[i]][currenty+ys[i]].equals(startPoint)){
							break;
						}
					}
				}
			}
			catch (Exception e){
				;
			}
			i=(i+1)%8;
		}
		return result;	
	}

	/**
	 * Returns the second ring of background cells, two 4-steps out from the set. The first ring
	 * only helps build it and is not in the result. The first pass uses the same rule as
	 * perimeterPixels; its cells are then marked in the grid and the rule runs again. Example: a
	 * single pixel at (5,5) gives a plus-shaped first ring, then
	 * (3,5),(4,4),(4,6),(5,3),(5,7),(6,4),(6,6),(7,5).
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0){
			return new LinkedList<ShortPoint>();
		}
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top){
				top=dp.y;
			}
			if (dp.y>bottom){
				bottom=dp.y;
			}
			if (dp.x<left){
				left=dp.x;
			}
			if (dp.x>right){
				right=dp.x;
			}
		}
		ShortPoint[][] map=new ShortPoint[right-left+5][bottom-top+5];
		for (ShortPoint dp:pixels){
			// The two-cell pad leaves room for both rings inside the grid, so grid index i maps
			// back to x=left+i-2.
			map[dp.x-left+2][dp.y-top+2]=dp;
		}
		LinkedList<ShortPoint> ring=new LinkedList<ShortPoint>();
		for (int i=0; i<map.length; i++){
			for (int j=0; j<map[i].length; j++){
				int count=0;
				try{
					if (map[i-1][j]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i+1][j]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i][j+1]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i][j-1]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				if (count<4&&count>0){
					if (map[i][j]==null){
						ring.add(new ShortPoint((short)(left+i-2), (short)(top+j-2)));
					}
				}
			}
		}
		for (ShortPoint sp:ring){
			// Ring cells are stored as non-null entries so the second pass counts them as set; the
			// grid is read only through null checks.
			map[sp.x-left+2][sp.y-top+2]=sp;
		}
		//now add in the gaps
		for (int i=0; i<map.length; i++){
			for (int j=0; j<map[i].length; j++){
				int count=0;
				try{
					if (map[i-1][j]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i+1][j]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i][j+1]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				try{
					if (map[i][j-1]!=null){
						count++;
					}
				}
				catch (Exception e){

				}
				if (count<4&&count>0){
					if (map[i][j]==null){
						result.add(new ShortPoint((short)(left+i-2), (short)(top+j-2)));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Fills each column on its own: for every x that holds at least one point, every y from that
	 * column's lowest to highest point is added, the input points included. Columns without points
	 * add nothing, because start stays -1 and the guard start>-1 fails. Example: (0,0),(0,4),(2,1)
	 * gives (0,0) through (0,4) plus (2,1), six points. A column that meets a non-convex outline
	 * more than once is filled straight across the gap.
	 */
	public static LinkedList<ShortPoint> floodFill(Collection<ShortPoint> perimeter){
		if (perimeter.size()==0){
			return new LinkedList<ShortPoint>();
		}
		int maxx=-9999;
		int maxy=-9999;
		int minx=99999;
		int miny=99999;
		for (ShortPoint sp:perimeter){
			if (sp.x>maxx){
				maxx=sp.x;
			}
			if (sp.y>maxy){
				maxy=sp.y;
			}
			if (sp.x<minx){
				minx=sp.x;
			}
			if (sp.y<miny){
				miny=sp.y;
			}
		}
		boolean[][] mask=new boolean[maxx-minx+1][maxy-miny+1];
		for (ShortPoint sp:perimeter){
			mask[sp.x-minx][sp.y-miny]=true;
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (int i=0; i<mask.length; i++){
			int start=-1;
			int end=-1;
			for (int j=0; j<mask[i].length; j++){
				if (mask[i][j]){
					if (start==-1){
						start=j;
					}
					end=Math.max(end, j);
				}
			}
			if (end<start){
				end=start;
			}
			for (int j=start; start>-1&&j<=end; j++){
				result.add(new ShortPoint(minx+i, miny+j));
			}
		}
		return result;
	}

	/**
	 * Recursively collects cells still false in the shared mask, starting at the absolute cell
	 * (i,j); the mask index is (i-minx, j-miny). Each cell is set true before the recursion, so no
	 * cell is returned twice across branches. With depth d the walk goes at most d-1 steps
	 * further; depth 0 or a cell outside the mask returns an empty list. An exception in one
	 * recursive branch drops that branch's points, but the other branches still run.
	 */
	private static LinkedList<ShortPoint> doFloodFill(int i, int j, boolean[][] mask, int minx, int miny, int depth){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (depth==0||i-minx<0||j-miny<0||i-minx>=mask.length||j-miny>=mask[i-minx].length){
			return result;
		}
		if (!mask[i-minx][j-miny]){
			mask[i-minx][j-miny]=true;
			result.add(new ShortPoint(i, j));
			try{
				result.addAll(doFloodFill(i+1, j, mask, minx, miny, depth-1));
			}
			catch (Exception e){

			}
			try{
				result.addAll(doFloodFill(i-1, j, mask, minx, miny, depth-1));
			}
			catch (Exception e){

			}
			try{
				result.addAll(doFloodFill(i, j+1, mask, minx, miny, depth-1));
			}
			catch (Exception e){

			}
			try{
				result.addAll(doFloodFill(i, j+1, mask, minx, miny, depth-1));
			}
			catch (Exception e){

			}
		}
		return result;
	}


	/**
	 * Grows the overlap of two pixel sets through the to set over several rounds and returns the
	 * overlap plus the cells it reached. If either list is empty, the from list itself is
	 * returned. With rounds 0 the result is only the cells in both lists.
	 */
	public static LinkedList<ShortPoint> flow(LinkedList<ShortPoint> from, LinkedList<ShortPoint> to, int rounds){
		if (from.size()==0||to.size()==0){
			return from;
		}
		int maxx=0;
		int maxy=0;
		int minx=99999;
		int miny=99999;
		for (ShortPoint sp:from){
			if (sp.x>maxx){
				maxx=sp.x;
			}
			if (sp.y>maxy){
				maxy=sp.y;
			}
			if (sp.y<miny){
				miny=sp.y;
			}
			if (sp.x<minx){
				minx=sp.x;
			}
		}
		for (ShortPoint sp:to){
			if (sp.x>maxx){
				maxx=sp.x;
			}
			if (sp.y>maxy){
				maxy=sp.y;
			}
			if (sp.y<miny){
				miny=sp.y;
			}
			if (sp.x<minx){
				minx=sp.x;
			}
		}
		// The grid spans the bounding box of both lists plus a one-cell pad, so the reads at i±1
		// and j±1 below stay in range.
		int[][] map=new int[maxx-minx+3][maxy-miny+3];
		for (ShortPoint sp:from){
			map[sp.x-minx+1][sp.y-miny+1]=1; //1 indicates "from"
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (ShortPoint sp:to){
			int x=sp.x-minx+1;
			int y=sp.y-miny+1;
			if (map[x][y]==0){
				map[x][y]=2; //2 indicates "to"
			}
			else{
				map[x][y]=-1; //-1 indicates filled
				result.add(new ShortPoint(sp.x, sp.y));
			}
		}
		// Starting scores: a from cell gets the number of its non-empty 4-neighbours (0 to 4); a
		// to cell gets -2 plus 10 for each overlap neighbour; overlap cells keep -1. Example: a to
		// cell beside two overlap cells scores 18.
		int[][] map2=new int[maxx-minx+3][maxy-miny+3];
		for (int i=1; i<maxx-minx+2; i++){
			for (int j=1; j<maxy-miny+2; j++){
				if (map[i][j]==1){
					//from
					int count=4;
					if (map[i-1][j]==0){
						count--;
					}
					if (map[i+1][j]==0){
						count--;
					}
					if (map[i][j-1]==0){
						count--;
					}
					if (map[i][j+1]==0){
						count--;
					}
					map2[i][j]=count;
				}
				else if (map[i][j]==2){
					//to
					int count=-2;
					if (map[i-1][j]==-1){
						count+=10;
					}
					if (map[i+1][j]==-1){
						count+=10;
					}
					if (map[i][j-1]==-1){
						count+=10;
					}
					if (map[i][j+1]==-1){
						count+=10;
					}
					map2[i][j]=count;
				}
				else if (map[i][j]==-1){
					map2[i][j]=-1;
				}
			}
		}		
		map=map2;
		// Each round builds a fresh grid from the last one. Scores from 1 to 9 drop by one, -2 and
		// -1 stay as they are, and a score of 10 or more turns into -1, joins the result and adds
		// 10 to every 4-neighbour that was -2 at the start of the round.
		for (int r=0; r<rounds; r++){
			map2=new int[maxx-minx+3][maxy-miny+3];
			for (int i=1; i<maxx-minx+2; i++){
				for (int j=1; j<maxy-miny+2; j++){
					map2[i][j]+=map[i][j];
					if (map[i][j]<10&&map[i][j]>0){
						map2[i][j]=map[i][j]-1;
					}
					else if (map[i][j]>4){
						map2[i][j]=-1;
						result.add(new ShortPoint(i+minx-1, j+miny-1));
						if (map[i-1][j]==-2){
							map2[i-1][j]+=10;
						}
						if (map[i+1][j]==-2){
							map2[i+1][j]+=10;
						}
						if (map[i][j-1]==-2){
							map2[i][j-1]+=10;
						}
						if (map[i][j+1]==-2){
							map2[i][j+1]+=10;
						}
					}
				}
			}
			map=map2;
		}
		return result;
	}


	/**
	 * Population standard deviation, dividing by n. Example: {1,3} has mean 2 and squared
	 * deviations summing to 2, so sqrt(2/2)=1. An empty array gives NaN.
	 */
	public static double std(double[] x){
		double std=0;
		double u=average(x);
		for (int i=0; i<x.length; i++){
			std+=(u-x[i])*(u-x[i]);
		}
		return Math.sqrt(std/x.length);
	}

	/**
	 * Convolves field with weights 1/(d²+1), where d is the offset length. Example for radius 1:
	 * corners 1/3, edge neighbours 1/2. The result has the shape of field.
	 */
	public static final double[][] sumDistanceMap(int radius, int[][] field){
		double[][] result=new double[field.length][field[0].length];
		double[][] kernel=new double[radius*2+1][radius*2+1];
		for (int i=-radius; i<=radius; i++){
			for (int j=-radius; j<=radius; j++){
				kernel[i+radius][j+radius]=1.0/(i*i+j*j+1.0);
			}
		}
		// The centre weight is replaced by -2, so each cell's own value counts negatively while
		// its neighbours add.
		kernel[radius][radius]=-2;
		double sum;
		for (int i=0; i<field.length; i++){
			for (int j=0; j<field[i].length; j++){
				sum=0;
				for (int k=-radius; k<=radius; k++){
					for (int l=-radius; l<=radius; l++){
						// Reads outside field throw and are skipped, so border cells sum fewer
						// neighbours.
						try{
							sum+=field[i+k][j+l]*kernel[radius+k][radius+l];
						}
						catch (Exception e){

						}
					}
				}
				result[i][j]=sum;
			}
		}
		return result;
	}

	/**
	 * Scales every value by max over the largest value, so the largest becomes 65535, and writes
	 * the result to a 16-bit gray image arr.length wide and arr[0].length high. Example: with
	 * largest 4, a value of 2 becomes 32767.5. vals is filled row-major (index y*width+x) because
	 * setPixels takes rows.
	 */
	public static final BufferedImage arrayToImage(double[][] arr){
		double TheMax=0;
		double[] vals=new double[arr.length*arr[0].length];
		for (int i=0; i<arr.length; i++){
			for (int j=0; j<arr[i].length; j++){
				if (arr[i][j]>TheMax){
					TheMax=arr[i][j];
				}
				vals[j*arr.length+i]=arr[i][j];
			}
		}
		for (int i=0; i<vals.length; i++){
			vals[i]=vals[i]/TheMax*max;
		}
		BufferedImage img=new BufferedImage(arr.length, arr[0].length, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr=img.getRaster();
		wr.setPixels(0, 0, arr.length, arr[0].length, vals);
		return img;
	}


	/**
	 * Separable Gaussian blur of band 0, centred at radius with sigma radius/2, normalised to sum
	 * 1. Example for radius 2: weights of about 0.054, 0.244, 0.403, 0.244, 0.054.
	 */
	public static final BufferedImage gaussianBlur(int radius, BufferedImage img){
		double[] kernel=new double[radius*2+1];
		double total=0;
		double val;
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		for (int i=0; i<kernel.length; i++){
			val=getGaussianPDF(radius, radius*0.5, i);
			total+=val;
			kernel[i]=val;
		}
		for (int i=0; i<kernel.length; i++){
			kernel[i]/=total;
		}
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast=img.getRaster();
		// vals and vals2 both start as copies of the source, so the cells the passes skip keep
		// their values.
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){				
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2=result.getRaster();
		// Horizontal pass into vals2; columns within radius of the left and right edges keep their
		// source values.
		for (int y=0; y<img.getHeight(); y++){
			for (int x=radius; x<img.getWidth()-radius; x++){
				val=0;
				for (int j=-radius; j<=radius; j++){
					val+=kernel[j+radius]*vals[y*img.getWidth()+x+j];
				}
				vals2[y*img.getWidth()+x]=(int)(val);
			}
		}
		// Vertical pass from vals2 into vals. Rows within radius of the top and bottom keep the
		// source values, not the horizontal result.
		for (int x=0; x<img.getWidth(); x++){
			for (int y=radius; y<result.getHeight()-radius; y++){
				val=0;
				for (int j=-radius; j<=radius; j++){
					val+=kernel[j+radius]*vals2[(y+j)*img.getWidth()+x];
				}
				vals[y*img.getWidth()+x]=(int)(val);
			}
		}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Runs the two-pass edge-preserving mean of filterBlur, subtracts a smooth background taken
	 * from a 41×41 Gaussian window, clamps at 0, and zeroes any result below 50000.
	 */
	public static final BufferedImage filterBlurAndBackgroundSubtraction(int radius, int threshold, BufferedImage img){
		int count;
		double val;
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast=img.getRaster();
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){				
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);				
			}
		}
		WritableRaster rast2=result.getRaster();
		for (int y=0; y<img.getHeight(); y++){
			for (int x=radius; x<img.getWidth()-radius; x++){
				val=0;
				count=0;
				// Only samples within threshold of the centre are averaged. With threshold above 0
				// the centre always qualifies, so count is at least 1.
				for (int j=-radius; j<=radius; j++){					
					if ((Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x]))<threshold){
						val+=vals[y*img.getWidth()+x+j];
						count++;
					}					
				}
				vals2[y*img.getWidth()+x]=(int)(val/count);
			}
		}
		for (int x=0; x<img.getWidth(); x++){
			for (int y=radius; y<result.getHeight()-radius; y++){
				count=0;
				val=0;
				for (int j=-radius; j<=radius; j++){
					if ((Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x]))<threshold){
						val+=vals2[(y+j)*img.getWidth()+x];
						count++;
					}					
				}
				vals[y*img.getWidth()+x]=(int)(val/count);				
			}
		}

		// smoothe/2 is integer division, so sigma is 10 for the 41-cell window.
		int smoothe=20;

		double[][] gweights=new double[smoothe*2+1][smoothe*2+1];
		double total=0;
		for (int i=0; i<smoothe*2+1; i++){
			for (int j=0; j<smoothe*2+1; j++){
				gweights[i][j]=getGaussianPDF(smoothe, smoothe/2, i)*getGaussianPDF(smoothe, smoothe/2, j);
				total+=gweights[i][j];
			}
		}
		for (int i=0; i<gweights.length; i++){
			for (int j=0; j<gweights.length; j++){
				gweights[i][j]/=total;
			}
		}
		double tot;
		// The background at each pixel is the weighted mean of vals2, the horizontal-pass data,
		// over window cells inside the image. Dividing by tot, the weight actually used, keeps
		// border estimates on the same scale. Reading vals2 while writing vals keeps the new
		// values out of later estimates.
		for (int x=0; x<img.getWidth(); x++){
			for (int y=0; y<result.getHeight(); y++){												
				val=0;
				tot=0;
				for (int j=-smoothe; j<=smoothe; j++){
					for (int k=-smoothe; k<=smoothe; k++){
						if (y+j>-1&&y+j<img.getHeight()&&x+k>-1&&x+k<img.getWidth()){
							val+=vals2[(y+j)*img.getWidth()+x+k]*gweights[k+smoothe][j+smoothe];	
							tot+=gweights[j+smoothe][k+smoothe];
						}
					}
				}				
				// Example: a filtered 60000 over a background of 5000 leaves 55000 and is kept;
				// 54000 over the same background leaves 49000 and becomes 0.
				vals[y*img.getWidth()+x]=(int)Math.max(0, vals[y*img.getWidth()+x]-val/tot);
				if (vals[y*img.getWidth()+x]<50000){
					vals[y*img.getWidth()+x]=0;
				}
			}
		}

		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}



	/**
	 * Edge-preserving mean: a horizontal then a vertical pass, each averaging only the samples
	 * within threshold of the centre. Example with radius 1 and threshold 100: the row
	 * 1000,1050,5000 gives the middle cell (1000+1050)/2=1025, since 5000 is left out. Cells
	 * within radius of the image edge are skipped in each pass.
	 */
	public static final BufferedImage filterBlur(int radius, int threshold, BufferedImage img){
		int count;
		double val;
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast=img.getRaster();
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){				
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2=result.getRaster();
		for (int y=0; y<img.getHeight(); y++){
			for (int x=radius; x<img.getWidth()-radius; x++){
				val=0;
				count=0;
				for (int j=-radius; j<=radius; j++){
					if ((Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x]))<threshold){
						val+=vals[y*img.getWidth()+x+j];
						count++;
					}					
				}
				vals2[y*img.getWidth()+x]=(int)(val/count);
			}
		}
		for (int x=0; x<img.getWidth(); x++){
			for (int y=radius; y<result.getHeight()-radius; y++){
				count=0;
				val=0;
				for (int j=-radius; j<=radius; j++){
					if ((Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x]))<threshold){
						val+=vals2[(y+j)*img.getWidth()+x];
						count++;
					}					
				}
				vals[y*img.getWidth()+x]=(int)(val/count);				
			}
		}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Pixel count over (edge perimeter/4)², which is 1 for an n×n square. Example: 3×3 gives
	 * 9/(12/4)²=1, and a 1×4 line gives 4/(10/4)²=0.64. An empty list gives 0.
	 */
	public static final double compactness(LinkedList<DoublePoint> pixs){
		if (pixs.size()>0){
			return pixs.size()/Math.pow(perimeter(pixs)/4.0,2);
		}
		else{
			return 0;
		}
	}

	/**
	 * The same ratio for ShortPoint pixels, using perimeterShort.
	 */
	public static final double compactnessShort(LinkedList<ShortPoint> pixs){
		if (pixs.size()>0){
			return pixs.size()/Math.pow(perimeterShort(pixs)/4.0,2);
		}
		else{
			return 0;
		}
	}

	/**
	 * Counts the unit edges between set cells and empty 4-neighbours after truncating coordinates
	 * to int; duplicate positions count once. Example: one pixel gives 4, two side by side give 6.
	 */
	public static final int perimeter(LinkedList<DoublePoint> pixs){
		if (pixs.size()==0){
			return 0;
		}
		int count=0;
		int top=(int)99999999;
		int left=(int)99999999;
		int right=0;
		int bottom=0;
		for (DoublePoint dp:pixs){
			if ((int)dp.y<top){
				top=(int)dp.y;
			}
			if ((int)dp.y>bottom){
				bottom=(int)dp.y;
			}
			if ((int)dp.x<left){
				left=(int)dp.x;
			}
			if ((int)dp.x>right){
				right=(int)dp.x;
			}
		}
		boolean[][] map=new boolean[right-left+3][bottom-top+3];
		for (DoublePoint dp:pixs){
			map[(int)dp.x-left+1][(int)dp.y-top+1]=true;
		}
		for (int i=0; i<map.length; i++){
			for (int j=0; j<map[i].length; j++){
				if (map[i][j]){
					try{
						if (!(map[i-1][j])){
							count++;
						}
					}
					catch (Exception e){

					}
					try{
						if (!(map[i+1][j])){
							count++;
						}
					}
					catch (Exception e){

					}
					try{
						if (!(map[i][j-1])){
							count++;
						}
					}
					catch (Exception e){

					}
					try{
						if (!(map[i][j+1])){
							count++;
						}
					}
					catch (Exception e){

					}
				}
			}
		}
		return count;
	}	

	/**
	 * The same edge count for ShortPoint lists.
	 */
	public static final int perimeterShort(LinkedList<ShortPoint> pixs){
		if (pixs.size()==0){
			return 0;
		}
		int count=0;
		int top=(int)99999999;
		int left=(int)99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixs){
			if ((int)dp.y<top){
				top=(int)dp.y;
			}
			if ((int)dp.y>bottom){
				bottom=(int)dp.y;
			}
			if ((int)dp.x<left){
				left=(int)dp.x;
			}
			if ((int)dp.x>right){
				right=(int)dp.x;
			}
		}
		boolean[][] map=new boolean[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixs){
			map[(dp.x-left+1)][(dp.y-top+1)]=true;
		}
		for (int i=0; i<map.length; i++){
			for (int j=0; j<map[i].length; j++){
				if (map[i][j]){
					try{
						if (!(map[i-1][j])){
							count++;
						}
					}
					catch (Exception e){

					}
					try{
						if (!(map[i+1][j])){
							count++;
						}
					}
					catch (Exception e){

					}
					try{
						if (!(map[i][j-1])){
							count++;
						}
					}
					catch (Exception e){

					}
					try{
						if (!(map[i][j+1])){
							count++;
						}
					}
					catch (Exception e){

					}
				}
			}
		}
		return count;
	}	

	/**
	 * Averages the gray value over the empty cells that touch the set on at least one 4-side. An
	 * empty pixel list returns 0.
	 */
	public static final double perimeterAvgIntensity(LinkedList<ShortPoint> pixs, BufferedImage img, int max_layer){
		if (pixs.size()==0){
			return 0;
		}
		int count=0;
		int top=(int)99999999;
		int left=(int)99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixs){
			if ((int)dp.y<top){
				top=(int)dp.y;
			}
			if ((int)dp.y>bottom){
				bottom=(int)dp.y;
			}
			if ((int)dp.x<left){
				left=(int)dp.x;
			}
			if ((int)dp.x>right){
				right=(int)dp.x;
			}
		}
		// Points sit at offset 1 in a grid padded by 5, so there is one spare cell on the left and
		// top and three on the right and bottom. Reads before index 0 throw and are caught.
		boolean[][] map=new boolean[right-left+5][bottom-top+5];
		for (ShortPoint dp:pixs){
			map[(dp.x-left+1)][(dp.y-top+1)]=true;
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		// map does not change inside this loop, so each pass collects the same cells again. The
		// repeats weigh every cell equally, so for any max_layer of 1 or more the average equals
		// that of one pass. max_layer 0 leaves result empty and returns 0.0/0, which is NaN.
		for (int layer=0; layer<max_layer; layer++){
			for (int i=0; i<map.length; i++){
				for (int j=0; j<map[i].length; j++){
					if (!map[i][j]){
						count=0;
						try{
							if (map[i-1][j]){
								count++;
							}
						}
						catch (Exception e){

						}
						try{
							if (map[i+1][j]){
								count++;
							}
						}
						catch (Exception e){

						}
						try{
							if (map[i][j-1]){
								count++;
							}
						}
						catch (Exception e){

						}
						try{
							if (map[i][j+1]){
								count++;
							}
						}
						catch (Exception e){

						}
						if (count>0){
							result.add(new ShortPoint(left+i-1,top+j-1));
						}
					}
				}
			}
		}		
		// gray gives 0 for cells outside the image, and those zeros count in the average.
		double avg=0;
		for (ShortPoint sp:result){
			avg+=gray(img, sp.x, sp.y);
		}
		return avg/result.size();
	}	

	/**
	 * Band-0 sample at (x,y). An out-of-range position or a null image raises an exception that is
	 * caught, and 0 is returned.
	 */
	public static final int gray(BufferedImage img, int x, int y){
		try{
			Raster rast=img.getRaster();
			int val=-1;
			try {
				val=rast.getSample(x, y, 0);
				return val;
			}
			catch (Exception e){	

			}
			return 0;
		}
		catch (Exception e){
			return 0;
		}
	}

	/**
	 * Root-mean-square difference between the centre and its 3×3 window, the centre included, so
	 * count is 9 inside the image. Example: centre 10 with one neighbour at 40 gives
	 * sqrt(900/9)=10. Neighbours outside the raster are skipped, but the centre read is not
	 * guarded.
	 */
	public static final int gradient(BufferedImage img, int x, int y){
		Raster rast=img.getRaster();
		int count=0;
		double val=0;
		int spotVal=rast.getSample(x, y, 0);
		for (int i=-1; i<=1; i++){
			for (int j=-1; j<=1; j++){
				try{
					val+=Math.pow((rast.getSample(x+i, y+j, 0)-spotVal),2);
					count++;
				}
				catch (Exception e){

				}
			}
		}
		if (count>0){
			return (int)(Math.sqrt(val/count));
		}
		else{
			return 0;
		}
	}

	/**
	 * Sobel magnitude at one pixel from two 3×3 kernels, where i is the x offset and j the y
	 * offset. Out-of-range neighbours are skipped, so they count as 0.
	 */
	public static final int sobel(BufferedImage img, int x, int y){
		Raster rast=img.getRaster();
		int[][] Gx={{-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1}};
		int[][] Gy={{-1, -2, -1}, {0, 0, 0}, {1, 2, 1}};
		int sumGx=0;
		int sumGy=0;
		for (int i=-1; i<=1; i++){
			for (int j=-1; j<=1; j++){
				try{				
					sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1];
					sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1];
				}
				catch (Exception e){

				}
			}
		}
		// The magnitude is clamped to the 16-bit maximum.
		int val=(int)Math.min(Static.max, Math.sqrt(sumGx*sumGx+sumGy*sumGy));
		return val;
	}		

	/**
	 * Copies band 0 into an [x][y] array, the layout that sumDistanceMap and floodFillThreshold
	 * index.
	 */
	public static int[][] getIntArray(BufferedImage img){
		int[][] vals=new int[img.getWidth()][img.getHeight()];
		Raster rast=img.getRaster();
		for (int x=0; x<img.getWidth(); x++){
			for (int y=0; y<img.getHeight(); y++){
				vals[x][y]=rast.getSample(x,y,0);
			}
		}
		return vals;
	}	

	/**
	 * Returns only new points, not the input: empty cells in the padded box that have more than
	 * three set cells among their eight neighbours. Coordinates are taken relative to left and top
	 * and truncated to int.
	 */
	public static final LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list){
		double top=9999999999.0;
		double left=9999999999.0;
		double right=0;
		double bottom=0;
		for (DoublePoint dp:list){
			if (dp.y<top){
				top=dp.y;
			}
			if (dp.y>bottom){
				bottom=dp.y;
			}
			if (dp.x<left){
				left=dp.x;
			}
			if (dp.x>right){
				right=dp.x;
			}
		}
		// Only an empty list leaves the sentinels in place, and it is returned as is.
		if (right<left||bottom<top){
			return list;
		}
		boolean[][] map=new boolean[(int)(right-left)+3][(int)(bottom-top)+3];
		for (DoublePoint dp:list){
			map[(int)(dp.x-left)+1][(int)(dp.y-top)+1]=true;
		}
		LinkedList<DoublePoint> newPoints=new LinkedList<DoublePoint>();
		for (int i=0; i<map.length; i++){
			for (int j=0; j<map[i].length; j++){
				if (!map[i][j]){
					int count=0;
					for (int a=-1; a<=1; a++){
						for (int b=-1; b<=1; b++){
							try {
								if (map[i+a][j+b]){
									count++;
								}
							}
							catch (Exception e){

							}
						}
					}
					// Example: a cell missing from the middle of a 3×3 block has eight set
					// neighbours and is added; a cell beside the middle of one side has three and
					// is not.
					if (count>3){
						newPoints.add(new DoublePoint(left+i-1, top+j-1));
					}
				}
			}
		}
		return newPoints;
	}

	/**
	 * 3×3 dilation: every point and its eight neighbours, with duplicates removed through "x,y"
	 * strings in a HashSet. The order follows HashSet iteration, not the input. A coordinate
	 * pushed past the short range makes Short.parseShort throw NumberFormatException.
	 */
	public static final LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list){
		HashSet<String> positions=new HashSet<String>();
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (ShortPoint sp:list){
			for (int i=-1; i<=1; i++){
				for (int j=-1; j<=1; j++){
					positions.add((sp.x+i)+","+(sp.y+j));
				}
			}
		}
		for (String s:positions){
			result.add(new ShortPoint(Short.parseShort(s.split(",")[0]), Short.parseShort(s.split(",")[1])));
		}
		return result;
	}

	/**
	 * Removes from a copy of the list the pixels that outline returns, the ones missing any
	 * 4-neighbour. Example: a 3×3 block is left with only its centre.
	 */
	public static final LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();		
		result.addAll(list);
		result.removeAll(outline(list));
		return result;	
	}

	/**
	 * Fills each column between its outline points, then traces the boundary of that filled
	 * region, so the result is a walk-ordered boundary, not the interior.
	 */
	public static final LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter){
		return contiguousPerimeterPixels(floodFill(perimeter));
	}

	/**
	 * Sums in a long, then truncates the mean by integer division.
	 */
	public static final int computeImageAverage(BufferedImage img){
		long average=0;
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				average+=gray(img, i, j);
			}
		}
		return (int)(average/(img.getWidth()*img.getHeight()));
	}

	/**
	 * Splits the image into a size×size grid of block means, where size is the smaller side over
	 * 120, at least 2. Adding 1 to the spacing keeps i/xspacing below size. Example: 640×480 gives
	 * size 4, xspacing 161 and yspacing 121, and x=639 falls in block 3. Each sum is divided by
	 * the nominal block area xspacing*yspacing.
	 */
	public static final int[][] averageGrids(BufferedImage img){
		int size=Math.max(1, Math.min(img.getWidth(), img.getHeight())/120);
		if (size<2){
			size=2;
		}
		long[][] averages=new long[size][size];
		int[][] averages2=new int[size][size];
		int xspacing=img.getWidth()/size+1;
		int yspacing=img.getHeight()/size+1;

		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				averages[i/xspacing][j/yspacing]+=Static.gray(img, i, j);
			}
		}

		for (int i=0; i<size; i++){
			for (int j=0; j<size; j++){
				averages2[i][j]=(int)(averages[i][j]/(xspacing*yspacing));
			}
		}
		return averages2;
	}

	/**
	 * Drawing into a TYPE_USHORT_GRAY image lets Java2D convert the colour to 16-bit gray.
	 */
	public static final BufferedImage getGrayscale(BufferedImage img){
		BufferedImage img2=new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		img2.getGraphics().drawImage(img, 0, 0, null);
		return img2;
	}


	/**
	 * Stretches the gray levels linearly so the darkest pixel maps to 0 and the brightest to
	 * 65535. Copying the data first keeps a gray input's own raster unchanged. Example: with min
	 * 1000 and max 2000, rat is 65.535, so 1500 becomes 32767.5 before storage.
	 */
	public static BufferedImage adjustMinMax(BufferedImage current){
		BufferedImage gray=new BufferedImage(current.getColorModel(), current.copyData(null), current.isAlphaPremultiplied(), null);
		if (current.getType()!=BufferedImage.TYPE_USHORT_GRAY){
			gray=getGrayscale(current);
		}
		BufferedImage img=new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		int min=65535;
		int maximum=0;
		WritableRaster rast=gray.getRaster();
		for (int i=0; i<current.getWidth(); i++){
			for (int j=0; j<current.getHeight(); j++){
				int val=rast.getSample(i, j, 0);
				if (val<min){
					min=val;
				}
				if (val>maximum){
					maximum=val;
				}
			}
		}
		float rat=65535.0f/(maximum-min);
		for (int i=0; i<current.getWidth(); i++){
			for (int j=0; j<current.getHeight(); j++){
				rast.setSample(i, j, 0, Math.min(65535.0f, rat*(rast.getSample(i, j, 0)-min)));
			}
		}
		img.getGraphics().drawImage(gray, 0, 0, null);
		return img;
	}

	/**
	 * Mean position of the points. An empty list gives NaN for both coordinates.
	 */
	public static DoublePoint getCOM(LinkedList<DoublePoint> list){
		double x=0;
		double y=0;
		for (DoublePoint dp:list){
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/list.size(), y/list.size());
	}
	
	/**
	 * The same mean for ShortPoint lists.
	 */
	public static DoublePoint getCOMShort(LinkedList<ShortPoint> list){
		double x=0;
		double y=0;
		for (ShortPoint dp:list){
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/list.size(), y/list.size());
	}

	/**
	 * Deep copy; every row takes the length of arr[0], so the input must be rectangular.
	 */
	public static int[][] duplicate(int[][] arr){
		int[][] result=new int[arr.length][arr[0].length];
		for (int i=0; i<result.length; i++){
			for (int j=0; j<result[i].length; j++){
				result[i][j]=arr[i][j];
			}
		}
		return result;
	}

	/**
	 * Deals cells round-robin into size lists. Example: five cells into 2 gives [c0,c2,c4] and
	 * [c1,c3]. size must be positive when cells is non-empty, or index%size throws.
	 */
	public static LinkedList<LinkedList<Cell>> splitList(Collection<Cell> cells, int size){
		LinkedList<LinkedList<Cell>> split=new LinkedList<LinkedList<Cell>>();
		for (int i=0; i<size; i++){
			split.add(new LinkedList<Cell>());
		}
		int index=0;
		for (Cell c:cells){
			split.get(index%size).add(c);
			index++;
		}
		return split;
	}

	/**
	 * Largest drop in value from the centre to a 4-neighbour inside the image. It starts at 0, so
	 * brighter neighbours never count. Example: centre 100 with neighbours 80 and 120 gives 20.
	 */
	public static int maxGradient(BufferedImage current, int i, int j){
		int val=gray(current, i, j);
		int max_gradient=0;
		if (i-1>=0){
			max_gradient=Math.max(max_gradient, val-gray(current, i-1, j));
		}
		if (j-1>=0){
			max_gradient=Math.max(max_gradient, val-gray(current, i, j-1));
		}
		if (i+1<current.getWidth()){
			max_gradient=Math.max(max_gradient, val-gray(current, i+1, j));
		}
		if (j+1<current.getHeight()){
			max_gradient=Math.max(max_gradient, val-gray(current, i, j+1));
		}
		return max_gradient;
	}

	/**
	 * Darkest value in the square window, clipped to the image. A window entirely outside the
	 * image returns 65535.
	 */
	public static int minimumBrightness(BufferedImage img, int x, int y, int radius){
		int min=65535;
		for (int i=x-radius; i<=x+radius; i++){
			for (int j=y-radius; j<=y+radius; j++){
				if (i>-1&&j>-1&&i<img.getWidth()&&j<img.getHeight()){
					int val=gray(img, i, j);
					if (val<min){
						min=val;
					}
				}
			}
		}
		return min;
	}

	/**
	 * Each output pixel is the mean absolute difference to its in-image 8-neighbours, computed
	 * with integer division.
	 */
	public static BufferedImage getGradientTransformed(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();

		int value;
		int times;

		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				times=0;
				value=0;
				for (int x=-1; x<=1; x++){
					for (int y=-1; y<=1; y++){
						try{
							if (x!=0||y!=0){
								value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
								times++;
							}
						}
						catch (Exception e){

						}
					}
				}
				vals[j*img.getWidth()+i]=value/times;
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Sobel magnitude with both kernels halved, clamped to [0, max]. The one-pixel image border
	 * stays 0.
	 */
	public static BufferedImage getSobelTransformed(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();

		int[][] Gx={{-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1}};
		int[][] Gy={{-1, -2, -1}, {0, 0, 0}, {1, 2, 1}};

		for (int x=1; x<img.getWidth()-1; x++){
			for (int y=1; y<img.getHeight()-1; y++){
				double sumGx=0;
				double sumGy=0;
				for (int i=-1; i<=1; i++){
					for (int j=-1; j<=1; j++){
						try{				
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}
						catch (Exception e){

						}
					}
				}
				vals[y*img.getWidth()+x]=(int)Math.max(0, Math.min(max, Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}

	public static BufferedImage getNegative(BufferedImage img){
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		for (int x=0; x<img.getWidth(); x++){
			for (int y=0; y<img.getHeight(); y++){
				wr.setSample(x,y,0,max-rast.getSample(x,y,0));
			}
		}
		return result;
	}

	/**
	 * Sobel magnitude as in getSobelTransformed, then each value is zeroed if any value in the
	 * 11×11 window around it is more than 1.5 times as large.
	 */
	public static BufferedImage getSobelTransformed2(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();

		int[][] Gx={{-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1}};
		int[][] Gy={{-1, -2, -1}, {0, 0, 0}, {1, 2, 1}};

		for (int x=1; x<img.getWidth()-1; x++){
			for (int y=1; y<img.getHeight()-1; y++){
				double sumGx=0;
				double sumGy=0;
				for (int i=-1; i<=1; i++){
					for (int j=-1; j<=1; j++){
						try{				
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}
						catch (Exception e){

						}
					}
				}
				vals[y*img.getWidth()+x]=(int)Math.max(0, Math.min(max, Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}

		//suppress any value that has a much stronger value nearby
		for (int x=0; x<img.getWidth(); x++){
			for (int y=0; y<img.getHeight(); y++){
				int val=vals[y*img.getWidth()+x];
				for (int i=-5; i<=5; i++){
					for (int j=-5; j<=5; j++){
						int nearby=0;
						try{
							// Column bounds are checked explicitly because x+i past an edge would
							// not throw; it would wrap into the next row of the flat array. Rows
							// past the edges do throw and are caught.
							if (x+i>-1&&x+i<img.getWidth()){
								nearby=vals[(y+j)*img.getWidth()+(x+i)];
							}
						}
						catch (Exception e){

						}
						// Comparisons use the unsuppressed vals, so scan order does not change the
						// outcome. Example: 100 next to 151 is zeroed, but next to 150 it is kept.
						if (nearby>val*1.5){
							val=0;
							break;
						}
					}
					if (val==0){
						break;
					}
				}
				vals2[y*img.getWidth()+x]=val;
			}
		}		

		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals2);
		return result;
	}

	/**
	 * Sobel magnitude as in getSobelTransformed, kept only where the source sample is below 20000;
	 * all other pixels stay 0.
	 */
	public static BufferedImage getSobelTransformed3(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();

		int[][] Gx={{-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1}};
		int[][] Gy={{-1, -2, -1}, {0, 0, 0}, {1, 2, 1}};

		for (int x=1; x<img.getWidth()-1; x++){
			for (int y=1; y<img.getHeight()-1; y++){
				double sumGx=0;
				double sumGy=0;
				for (int i=-1; i<=1; i++){
					for (int j=-1; j<=1; j++){
						try{				
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}
						catch (Exception e){

						}
					}
				}
				if (rast.getSample(x, y, 0)<20000){
					vals[y*img.getWidth()+x]=(int)Math.max(0, Math.min(max, Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
				}
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}

	/**
	 * Binary image: samples above threshold become max, all others 0.
	 */
	public static BufferedImage thresholded(BufferedImage img, int threshold){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		for (int x=0; x<img.getWidth(); x++){
			for (int y=0; y<img.getHeight(); y++){
				if (rast.getSample(x,y,0)>threshold){
					vals[y*img.getWidth()+x]=max;
				}
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}

	/**
	 * Mean-absolute-difference gradient, normalised to the largest value and inverted, so the
	 * strongest edge maps to 0 and flat areas to max.
	 */
	public static BufferedImage getInvertedGradient(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();

		int value;
		int times;
		int maxVal=0;

		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				times=0;
				value=0;
				for (int x=-1; x<=1; x++){
					for (int y=-1; y<=1; y++){
						try{
							if (x!=0||y!=0){
								value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
								times++;
							}
						}
						catch (Exception e){

						}
					}
				}
				vals[j*img.getWidth()+i]=value/times;
				maxVal=Math.max(maxVal, value/times);
			}
		}
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				// Example: with maxVal 200, a gradient of 50 gives 65535-(int)16383.75=49152. On a
				// flat image maxVal is 0, the ratio is NaN, the cast gives 0, and every pixel
				// becomes max.
				vals[j*img.getWidth()+i]=max-(int)(max*((double)vals[j*img.getWidth()+i]/(double)(maxVal)));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Mean-absolute-difference gradient scaled so the largest value maps to max. On a flat image
	 * the NaN ratio casts to 0, so the output is all 0.
	 */
	public static BufferedImage getGradientTransformedNormalized(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();

		int value;
		int times;
		int maxVal=0;

		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				times=0;
				value=0;
				for (int x=-1; x<=1; x++){
					for (int y=-1; y<=1; y++){
						try{
							if (x!=0||y!=0){
								value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
								times++;
							}
						}
						catch (Exception e){

						}
					}
				}
				vals[j*img.getWidth()+i]=value/times;
				maxVal=Math.max(maxVal, value/times);
			}
		}
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				vals[j*img.getWidth()+i]=(int)(max*((double)vals[j*img.getWidth()+i]/(double)(maxVal)));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Like getGradientTransformedNormalized, but each pixel uses the largest single difference to
	 * an 8-neighbour instead of the mean.
	 */
	public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();

		int value;
		int maxVal=0;

		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				value=0;
				for (int x=-1; x<=1; x++){
					for (int y=-1; y<=1; y++){
						try{
							if (x!=0||y!=0){
								value=Math.max(value, Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0)));
							}
						}
						catch (Exception e){

						}
					}
				}
				vals[j*img.getWidth()+i]=value;
				maxVal=Math.max(maxVal, value);
			}
		}
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				vals[j*img.getWidth()+i]=(int)(max*((double)vals[j*img.getWidth()+i]/(double)(maxVal)));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Largest-neighbour-difference gradient with values at or below threshold zeroed before
	 * normalising, so maxVal comes only from the values that remain.
	 */
	public static BufferedImage getGradientTransformedThresholded(BufferedImage img, int threshold){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();

		int value;
		int maxVal=0;
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				value=0;
				for (int x=-1; x<=1; x++){
					for (int y=-1; y<=1; y++){
						try{
							if (x!=0||y!=0){
								value=Math.max(value, Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0)));
							}
						}
						catch (Exception e){

						}
					}
				}
				if (value<=threshold){
					value=0;
				}
				vals[j*img.getWidth()+i]=value;
				maxVal=Math.max(maxVal, value);
			}
		}
		for (int i=0; i<img.getWidth(); i++){
			for (int j=0; j<img.getHeight(); j++){
				vals[j*img.getWidth()+i]=(int)(max*((double)vals[j*img.getWidth()+i]/(double)(maxVal)));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Paints one frame: the image or a gray backdrop, then each cell's crosshair, waypoint
	 * segments, filled outline polygon, tags and trace, all under a zoom transform, then the
	 * messages in screen coordinates. index picks the frame whose cell data is drawn.
	 */
	public static void paintOnGraphics(Graphics2D g2, BufferedImage todraw, boolean color_by_score, boolean showImage, boolean showAllTraces, boolean showTags, boolean goodOnly, LinkedList<String> messages, double zoom, int centerx, int centery, Collection<Cell> cellList, int index, Cell pick){
		Color[] colors={Color.red.darker().darker(), Color.blue, Color.green, Color.cyan, Color.blue.darker(), Color.red.brighter().brighter(), Color.green.darker().darker(), Color.yellow, Color.blue.brighter().brighter(), Color.yellow.darker(), Color.orange, Color.magenta.brighter()};
		// Translating before scaling maps a point p to zoom*p-center, so centerx and centery are
		// in screen pixels.
		g2.translate(-centerx, -centery);
		g2.scale(zoom, zoom);
		// todraw's size sets the background rectangle when showImage is false. With no image,
		// neither is drawn.
		if(todraw!=null&&showImage){
			g2.drawImage(todraw, 0, 0, null);
		}
		else if (todraw!=null){
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0, 0, todraw.getWidth(), todraw.getHeight());
		}
		for (Cell c:cellList){
			int a,r,gr,b;
			r=0;
			gr=0;
			b=0;
			a=130;
			// The picked cell is red, or grey once gen is negative. Other cells take a palette
			// colour by id, unless scoring is on and they have statistics at this frame. Cells
			// with gen below 0 that are not picked stay black at alpha 130.
			if (pick!=null&&pick.id==c.id){
				if (c.gen>-1){
					//selected
					r=225;
					b=0;
					gr=0;
					a=150;	
				}
				else{
					//selected dead
					r=50;
					b=50;
					gr=50;
					a=150;
				}
			}
			else if (!color_by_score||c.getStats(index)==null){
				if (c.gen>-1){
					r=colors[c.id%colors.length].getRed();
					gr=colors[c.id%colors.length].getGreen();
					b=colors[c.id%colors.length].getBlue();
				}
			}
			else{
				// Score bands: above 0.5 green, above 0.3 green-orange, above 0.1 yellow, above
				// 0.03 pink, otherwise red, all at alpha 200. Example: fate_score 0.2 gives r=255,
				// g=255, yellow.
				if (c.getStats(index).fate_score>0.5){
					gr=255;
					r=0;
				}
				else if (c.getStats(index).fate_score>0.3){
					gr=255;
					r=140;
					b=50;
				}
				else if (c.getStats(index).fate_score>0.1){
					gr=255;
					r=255;
				}
				else if (c.getStats(index).fate_score>0.03){
					gr=125;
					r=255;
					b=125;
				}
				else{
					gr=0;
					r=255;
				}
				a=200;
			}

			// The crosshair is drawn only for the picked cell and needs todraw for its length.
			DoublePoint waypointPosition=c.getWaypointPosition(index);
			if (waypointPosition!=null&&c.equals(pick)&&todraw!=null){
				g2.setColor(new Color(255,255,255,50));
				g2.drawLine((int)Math.round(waypointPosition.x), 0, (int)Math.round(waypointPosition.x), todraw.getHeight());
				g2.drawLine(0, (int)Math.round(waypointPosition.y), todraw.getWidth(), (int)Math.round(waypointPosition.y));
			}

			g2.setColor(new Color(r,gr,b,a));

			// Each waypoint active at this frame draws its segment and a 3-pixel dot at the point
			// for this frame.
			for (Waypoint w:c.waypoints){
				if (w.contains(index)){
					g2.drawLine(w.x1,w.y1,w.x2,w.y2);
					DoublePoint thePoint=w.getPoint(index);
					g2.fillOval((int)thePoint.x-1, (int)thePoint.y-1, 3, 3);
				}
			}

			// The frame's points are used, in list order, as polygon vertices.
			if (c.points.get(index)!=null&&c.points.get(index).size()>0){
				DoublePoint cnew=c.getCenter(index);
				int[] xs=new int[c.points.get(index).size()];
				int[] ys=new int[c.points.get(index).size()];
				for (int i=0; i<xs.length; i++){
					xs[i]=(int)Math.round(c.points.get(index).get(i).x);
					ys[i]=(int)Math.round(c.points.get(index).get(i).y);
				}
				g2.fillPolygon(xs, ys, xs.length);

				if (showTags){
					g2.setFont(new Font("Calibri", Font.PLAIN, 10));
					// Tags are drawn at the first vertex. Leave, death and division marks appear
					// one frame before their stored time, while entry and birth marks appear on
					// that frame.
					if (index==c.Tenter){
						g2.setColor(Color.yellow);
						g2.drawString("e",xs[0],ys[0]);
					}
					if (index==c.Tgone-1){
						g2.setColor(Color.red);
						g2.drawString("->",xs[0],ys[0]);
					}
					if (index==c.Tdie-1){
						g2.setColor(Color.red);
						g2.drawString("x",xs[0],ys[0]);
					}
					if (index==c.Tdiv-1){
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("-<",xs[0],ys[0]);
					}
					if (index==c.Tbirth){
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("!",xs[0],ys[0]);
					}
				}

				// The white trace runs from the previous frame's centre of mass to this frame's
				// centre.
				if (showAllTraces){
					if (c.exists(index-1)){
						g2.setColor(Color.WHITE);
						DoublePoint cold=c.getCOM(index-1);
						if (cold!=null){
							g2.drawLine((int)(cold.x), (int)(cold.y), (int)(cnew.x), (int)(cnew.y));
						}
					}

				}

				// Each vertex of the picked cell is drawn as a zero-length line, one pixel.
				if (c.equals(pick)){
					g2.setColor(Color.GREEN.brighter());
					for (DoublePoint dp:c.points.get(index)){
						if (dp!=null){
							g2.drawLine((int)Math.round(dp.x), (int)Math.round(dp.y), (int)Math.round(dp.x), (int)Math.round(dp.y));
						}
					}

					// With traces off, the picked cell still gets its own trace.
					if (!showAllTraces){
						g2.setColor(Color.WHITE);
						DoublePoint cold=c.getCOM(index-1);
						if (cold!=null){
							g2.drawLine((int)Math.round(cold.x), (int)Math.round(cold.y), (int)Math.round(cnew.x), (int)Math.round(cnew.y));
						}
					}
				}
			}

		}

		g2.setFont(new Font("Calibri", Font.PLAIN, 12));
		// Undoing scale, then translation, in the reverse order of setup returns the transform to
		// its incoming state before messages are drawn.
		g2.scale(1.0/zoom, 1.0/zoom);
		g2.translate(centerx, centery);
		if (messages!=null){
			int offset=0;
			for (String s:messages){
				// Each message is drawn dark gray, then red one pixel up and left as a shadow, 10
				// pixels below the one before.
				g2.setColor(Color.DARK_GRAY);
				g2.drawString(s,10, 10+offset*10);
				g2.setColor(Color.red);
				g2.drawString(s,9, 9+offset*10);
				offset++;
			}
		}
	}

	/**
	 * Probability that a normal variable falls in (a, b), using a closed-form approximation of
	 * erf. Math.signum gives the sign, so a bound exactly equal to mu adds 0.
	 */
	public static double getGaussianCDF(double mu, double sigma, double a, double b){
		// Example: mu 0, sigma 1, a -1 and b 1 give about 0.683.
		double k=0.140012289;
		double r2=1.41421356;
		double A=(a-mu)/(r2*sigma);
		double B=(b-mu)/(r2*sigma);
		double A2=A*A;
		double B2=B*B;
		double k2=1.27323954;
		double left=Math.signum(B)*Math.sqrt(1-Math.exp(-B2*(k2+k*B2)/(1+k*B2)));
		double right=Math.signum(A)*Math.sqrt(1-Math.exp(-A2*(k2+k*A2)/(1+k*A2)));
		return 0.5*(left-right);
	}

	/**
	 * Normal density at x. Example: mu 0, sigma 1, x 0 gives about 0.3989.
	 */
	public static double getGaussianPDF(double mu, double sigma, double x){
		double s1=2.50662827;
		double k=1/(sigma*s1); //2.50662827=sqrt(2*pi)
		double e=Math.exp(-Math.pow(x-mu, 2)/(2*sigma*sigma));
		return e*k;
	}

	/**
	 * Breadth-first region growth over 8-neighbours from (i,j), taking cells whose value exceeds
	 * threshold. The seed is always included, whatever its value, and must lie inside array. tried
	 * marks cells when they are queued, so none is added twice.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int i, int j, double threshold){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i, j));
		tried[i][j]=true;
		while (candidates.size()>0){
			ShortPoint next=candidates.removeFirst();
			for (int x=-1; x<=1; x++){
				for (int y=-1; y<=1; y++){
					try{
						// Neighbours outside the array throw ArrayIndexOutOfBoundsException, which
						// is caught, so the region stops at the edges.
						if ((x!=0||y!=0)&&!tried[next.x+x][next.y+y]){
							if (array[next.x+x][next.y+y]>threshold){
								candidates.add(new ShortPoint(next.x+x, next.y+y));
								tried[next.x+x][next.y+y]=true;
							}
						}
					}
					catch (Exception e){

					}
				}
			}
			result.add(next);
		}
		return result;
	}

	/**
	 * The same breadth-first growth, but a neighbour joins only if its value exceeds threshold and
	 * its gradient is below gradient_threshold; both arrays are indexed [x][y].
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int[][] gradient, int i, int j, int threshold, int gradient_threshold){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i, j));
		tried[i][j]=true;
		while (candidates.size()>0){
			ShortPoint next=candidates.removeFirst();
			for (int x=-1; x<=1; x++){
				for (int y=-1; y<=1; y++){
					try{
						if ((x!=0||y!=0)&&!tried[next.x+x][next.y+y]){
							if (array[next.x+x][next.y+y]>threshold
							&&gradient[next.x+x][next.y+y]<gradient_threshold){
								candidates.add(new ShortPoint(next.x+x, next.y+y));
								tried[next.x+x][next.y+y]=true;
							}
						}
					}
					catch (Exception e){

					}
				}
			}
			result.add(next);
		}
		return result;
	}
}
