/*
 * Provides stateless helpers for 16-bit grayscale image analysis. Pixel regions, held as lists of
 * ShortPoint or DoublePoint, are outlined, traced, filled, grown, eroded and measured. Images are
 * blurred, background-subtracted, edge-filtered, normalized and thresholded, and Cell shapes and
 * tracks are painted onto a Graphics2D. Most region methods share one pattern: find the bounding
 * box, copy the points into a grid offset by padding cells, then scan side or diagonal neighbours,
 * with padding or caught index exceptions making off-grid cells count as empty. Most image methods
 * read band 0, work on flat arrays indexed y*width+x and return a new image of the input's size
 * and type. fillHolesShort chains floodFill into contiguousPerimeterPixels, errode subtracts
 * outline, the compactness methods divide by the perimeter counts, and the blur filters take
 * weights from getGaussianPDF.
 */
package beldaRio;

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
 * Every field is static final and every method static, so calls need no instance and share no
 * mutable state.
 */
public class Static {
	public static final boolean visualizingPhysics=false;
	/**
	 * Largest 16-bit sample value; sobel caps its magnitude at it and minimumBrightness starts its
	 * search from it.
	 */
	public static final int max=65535;
	public static final int gridSize=1;
	public static final double pi=3.14159;
	public static final double thresholdMultiplier=1.65;
	public static final int integrationSteps=100;
	public static final int holeFillSteps=5;
	public static final int minimumLongevity=10;
	/**
	 * Platform line separator, read once when the class loads.
	 */
	public static final String newline=System.getProperty("line.separator");
	public static final int Border=25;
	public static final int nearbyRefreshRate=20;
	public static final double maxNeighborDistance=50;
	public static final double maxWhitespotDistance=20;

	/**
	 * Compares every pair of points by squared distance and takes a single square root at the end,
	 * since the root does not change which pair is closest. Cost is size(l1)*size(l2). If either
	 * list is empty the loop never runs, and the result is sqrt(Double.MAX_VALUE), a very large
	 * finite number rather than an error. Example: (0,0) against (3,4) gives d=25 and returns 5.
	 */
	public static double minimumDistance(LinkedList<ShortPoint> l1,LinkedList<ShortPoint> l2) {
		double shortest=Double.MAX_VALUE;
		for (ShortPoint s1:l1) {
			for (ShortPoint s2:l2) {
				double d=(s1.x-s2.x)*(s1.x-s2.x)+(s1.y-s2.y)*(s1.y-s2.y);
				if (d<shortest) {
					shortest=d;
				}
			}
		}
		return Math.sqrt(shortest);
	}
	

	/**
	 * Scores how well a blob matches a target as exp of minus a weighted penalty sum, with one
	 * term each for distance, area ratio and persistence mismatch. For non-negative areas the area
	 * term is never zero, so the result is always above 0 and below 1. Example: distance 10, both
	 * areas 9, persistence equal to frames_mistracked. The distance term is max(0,10-1-1)*1=8,
	 * farea is (2/11)²≈0.033 giving 0.165, and the result is exp(-8.165)≈0.00028.
	 */
	public static double probability(double distance,int area,int target_area,int target_persistence,int frames_mistracked) {
		double kd=1;
		double ka=5;
		double kp=0.2;
		// The +2 on both sides keeps the ratio defined for area 0 and above zero when areas match.
		// Area 10 against target 20 gives (10+2)/(10+2)=1, so after squaring the penalty is
		// ka*1=5.
		double farea=((Math.abs(area-(double)target_area))+2)/(area+2);
		farea=farea*farea;
		// Subtracting a third of each area's square root lets the two blobs sit apart by about
		// their sizes before distance costs anything; max clamps that term at zero for overlapping
		// blobs.
		return Math.exp(-(Math.max(0,distance-Math.sqrt(area)/3-Math.sqrt(target_area)/3)*kd+farea*ka+Math.abs(target_persistence-(double)frames_mistracked)*kp));
	}
	

	/**
	 * Arithmetic mean. An empty array gives 0.0/0, which is NaN.
	 */
	public static double average(double[] s) {
		double u=0;
		for(int i=0;i<s.length;i++) {
			u+=s[i];
		}
		return u/(double)s.length;
	}
	

	/**
	 * Keeps the input points that lack at least one of their four neighbours. The one-cell padding
	 * lets edge pixels see an empty cell.
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null || pixels.size()==0)
			return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels) {
			if (dp.y<top) {top=dp.y;}
			if (dp.y>bottom) {bottom=dp.y;}
			if (dp.x<left) {left=dp.x;}
			if (dp.x>right) {right=dp.x;}
		}
		// The +3 gives the inclusive span plus one empty cell on each side, so the i±1 and j±1
		// reads below never leave the array. An x range from 5 to 7 gives 3+2=5 columns. Points
		// with equal coordinates land in one cell, so only the last of them can be returned.
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels) {
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		// Only inner cells are visited, because the padding ring never holds a point.
		for (int i=1;i<map.length-1;i++) {
			for (int j=1;j<map[i].length-1;j++) {
				if (map[i][j]!=null) {
					int count=0;
					if (map[i-1][j]!=null) {count+=1;}
					if (map[i+1][j]!=null) {count+=1;}
					if (map[i][j-1]!=null) {count+=1;}
					if (map[i][j+1]!=null) {count+=1;}
					if (count<4) {
						result.add(map[i][j]);
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * For each column keeps the first and last occupied cell, and for each row the first and last
	 * occupied cell. Results are collected in map2, so a point found by several of the four scans
	 * is returned once. Unlike outline, a point bordering an inner hole is dropped when other
	 * points lie beyond it on both its row and its column. The output comes in column-major grid
	 * order, not in order around the shape.
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null)
			return new LinkedList<ShortPoint>();
		if (pixels.size()==0)
			return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels) {
			if (dp.y<top) {top=dp.y;}
			if (dp.y>bottom) {bottom=dp.y;}
			if (dp.x<left) {left=dp.x;}
			if (dp.x>right) {right=dp.x;}
		}
		// No padding here, since no scan reads a neighbour cell.
		ShortPoint[][] map=new ShortPoint[right-left+1][bottom-top+1];
		for (ShortPoint dp:pixels) {
			map[dp.x-left][dp.y-top]=dp;
		}
		ShortPoint[][] map2=new ShortPoint[right-left+1][bottom-top+1];
		int i;int j;
		for (i=0;i<map.length;i++) {
			for (j=0;j<map[i].length;j++) {
				if (map[i][j]!=null) {
					break;
				}
			}
			// After the inner loop j is either the first occupied row or map[i].length for an
			// empty column; this test tells the two apart. The later scans use the same check
			// against -1 or map.length.
			if (j<map[i].length) {map2[i][j]=map[i][j];}
		}
		for (i=0;i<map.length;i++) {
			for (j=map[i].length-1;j>-1;j--) {
				if (map[i][j]!=null) {
					break;
				}
			}
			if (j>-1) {map2[i][j]=map[i][j];}
		}
		for (j=0;j<map[0].length;j++) {
			for (i=0;i<map.length;i++) {
				if (map[i][j]!=null) {
					break;
				}
			}
			if (i<map.length) {map2[i][j]=map[i][j];}
		}
		for (j=0;j<map[0].length;j++) {
			for (i=map.length-1;i>-1;i--) {
				if (map[i][j]!=null) {
					break;
				}
			}
			if (i>-1) {map2[i][j]=map[i][j];}
		}
		for (i=0;i<map2.length;i++) {
			for (j=0;j<map2[i].length;j++) {
				if (map2[i][j]!=null) {
					result.add(map2[i][j]);
				}
			}
		}
		return result;
	}
	

	/**
	 * Returns new points for the empty cells that touch the shape on one to three of their four
	 * sides. An empty cell with all four sides occupied is a one-pixel hole and is left out.
	 * Example: a single pixel at (5,5) yields (4,5), (6,5), (5,4) and (5,6); its diagonal cells
	 * touch nothing on a side and are skipped.
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null || pixels.size()==0)
			return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels) {
			if (dp.y<top) {top=dp.y;}
			if (dp.y>bottom) {bottom=dp.y;}
			if (dp.x<left) {left=dp.x;}
			if (dp.x>right) {right=dp.x;}
		}
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels) {
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		for (int i=0;i<map.length;i++) {
			for (int j=0;j<map[i].length;j++) {
				int count=0;
				// On the outer padding ring these reads can fall outside the array; the
				// ArrayIndexOutOfBoundsException is caught and the side counts as empty.
				try {
					if (map[i-1][j]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i+1][j]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i][j+1]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i][j-1]!=null) {count+=1;}
				}
				catch (Exception e) {}
				if ((count<4) && (count>0)) {
					if (map[i][j]==null) {
						// Subtracting the padding of 1 turns grid indices back into image
						// coordinates.
						result.add(new ShortPoint((short)(left+i-1),(short)(top+j-1)));
					}
	
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Walks the boundary of an 8-connected shape, returning its points in walking order. The walk
	 * starts at the first occupied cell in column-major scan order and steps to the first untried
	 * occupied neighbour found while sweeping the eight directions. The walk stops on returning to
	 * the start, or when a full sweep finds nowhere to go. tried holds the same objects that are
	 * stored in map, so membership works whether ShortPoint compares by identity or by value.
	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null || pixels.size()==0)
			return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels) {
			if (dp.y<top) {top=dp.y;}
			if (dp.y>bottom) {bottom=dp.y;}
			if (dp.x<left) {left=dp.x;}
			if (dp.x>right) {right=dp.x;}
		}
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels) {
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		HashSet<ShortPoint> tried=new HashSet<ShortPoint>();
		int currentx=0;
		int currenty=0;
		ShortPoint startPoint=null;
		for (int i=0;i<map.length;i++) {
			for (int j=0;j<map[i].length;j++) {
				if (map[i][j]!=null) {
					tried.add(map[i][j]);
					result.add(map[i][j]);
					currentx=i;
					currenty=j;
					startPoint=map[i][j];
					// Setting i to map.length ends the outer loop too, so only the first occupied
					// cell becomes the start.
					i=map.length;
					break;
				}
			}
		}
		// offsets of the eight neighbours, in circular order
		int[] xs=new int[]{0,-1,-1,-1,0,1,1,1};
		int[] ys=new int[]{-1,-1,0,1,1,1,0,-1};
		// Direction 0 is (0,-1), which is empty for the start cell because that cell is the first
		// occupied one in its column. Starting the sweep at 1 with starti 0 therefore skips
		// nothing; a lone pixel sweeps 1 to 7, finds nothing and is returned alone.
		int starti=0;
		for (int i=1;i!=starti;i=(i+1)%8) {
				int count=0;
			for (int t=0;t<8;t++) {
				try {
					// Counts occupied cells among the candidate's eight neighbours, a count that
					// includes the current cell itself.
					if (map[currentx+xs[i]+xs[t]][currenty+ys[i]+ys[t]]!=null) {count+=1;}
				}
				catch (Exception e) {}
			}
			try {
				// count>1 requires the candidate to touch at least one occupied cell besides the
				// current one, so a one-pixel spur whose only neighbour is the current cell is
				// never entered.
				if ((map[currentx+xs[i]][currenty+ys[i]]!=null)&&(count>1)) {
					if (!tried.contains(map[currentx+xs[i]][currenty+ys[i]])) {
						tried.add(map[currentx+xs[i]][currenty+ys[i]]);
						result.add(map[currentx+xs[i]][currenty+ys[i]]);
						currentx+=xs[i];
						currenty+=ys[i];
						// i+4 is the direction back to the cell just left. The loop update then
						// moves to i+5, so the next sweep starts one step past the way back and
						// stops when it comes round to it again.
						i=(i+4)%8;
						starti=i;
					}
					else {
						// Reaching the start closes the loop. Any other visited cell is passed
						// over and the sweep continues.
						if (map[currentx+xs[i]][currenty+ys[i]].equals(startPoint)) {
							return result;
						}
					}
				}
			}
			catch (Exception e) {}
		}
		// Reached when a sweep finds no untried neighbour to step to, or when the shape is a
		// single pixel.
		return result;
	}
	

	/**
	 * Like perimeterPixels, but returns the second ring out. The first scan collects the empty
	 * cells touching the shape, those are written into the grid, and the second scan returns the
	 * ring around that larger shape. The padding of 2 gives both rings room inside the array. For
	 * a lone pixel at (5,5) the first ring is its four side neighbours, and the second ring is
	 * eight cells: (3,5), (7,5), (5,3), (5,7) and the four diagonals such as (4,4).
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null || pixels.size()==0)
			return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels) {
			if (dp.y<top) {top=dp.y;}
			if (dp.y>bottom) {bottom=dp.y;}
			if (dp.x<left) {left=dp.x;}
			if (dp.x>right) {right=dp.x;}
		}
		ShortPoint[][] map=new ShortPoint[right-left+5][bottom-top+5];
		for (ShortPoint dp:pixels) {
			map[dp.x-left+2][dp.y-top+2]=dp;
		}
		LinkedList<ShortPoint> ring=new LinkedList<ShortPoint>();
		for (int i=0;i<map.length;i++) {
			for (int j=0;j<map[i].length;j++) {
				int count=0;
				try {
					if (map[i-1][j]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i+1][j]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i][j+1]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i][j-1]!=null) {count+=1;}
				}
				catch (Exception e) {}
				if ((count<4) && (count>0)) {
					if (map[i][j]==null) {
						// The ring is written into map after this scan, so cells visited later do
						// not count ring cells already found. The second scan then collects the
						// ring around the grown shape.
						ring.add(new ShortPoint((short)(left+i-2),(short)(top+j-2)));
					}
				}
			}
		}
		for (ShortPoint sp:ring) {
			map[sp.x-left+2][sp.y-top+2]=sp;
		}
		for (int i=0;i<map.length;i++) {
			for (int j=0;j<map[i].length;j++) {
				int count=0;
				try {
					if (map[i-1][j]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i+1][j]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i][j+1]!=null) {count+=1;}
				}
				catch (Exception e) {}
				try {
					if (map[i][j-1]!=null) {count+=1;}
				}
				catch (Exception e) {}
				if ((count<4) && (count>0)) {
					if (map[i][j]==null) {
						result.add(new ShortPoint((short)(left+i-2),(short)(top+j-2)));
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * Fills column by column. For each x it emits every y from the smallest to the largest marked
	 * y in that column, so gaps inside a column are bridged, concave notches included. Example:
	 * (0,0), (0,4) and (1,2) give (0,0) through (0,4) plus (1,2). Columns with no marked cell are
	 * skipped. Duplicate inputs share one mask cell, so they produce no extra output.
	 */
	public static LinkedList<ShortPoint> floodFill(Collection<ShortPoint> perimeter) {
		if (perimeter.size()==0) {return new LinkedList<ShortPoint>();}
		int maxx=-9999;
		int maxy=-9999;
		int minx=99999;
		int miny=99999;
		for (ShortPoint sp:perimeter) {
			if (sp.x>maxx) {maxx=sp.x;}
			if (sp.y>maxy) {maxy=sp.y;}
			if (sp.x<minx) {minx=sp.x;}
			if (sp.y<miny) {miny=sp.y;}
		}
		boolean[][] mask=new boolean[maxx-minx+1][maxy-miny+1];
		for (ShortPoint sp:perimeter) {
			mask[sp.x-minx][sp.y-miny]=true;
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (int i=0;i<mask.length;i++) {
			int start=-1;int end=-1;
			for (int j=0;j<mask[i].length;j++) {
				if (mask[i][j] == true) {
					if (start==-1) {
						start=j;
					}
					end=Math.max(end,j);
				}
			}
			if (end<start) {
				end=start;
			}
			if (start==-1) {continue;}
			for (int j=start;j<=end;j++) {
				result.add(new ShortPoint(minx+i,miny+j));
			}
		}
		return result;
	}
	

	/**
	 * Recursive fill from (i,j), given in image coordinates. Each call marks its mask cell true
	 * before recursing, so a cell is returned at most once across the whole call tree. It returns
	 * nothing for cells outside the mask, for cells already true, and once depth reaches 0, which
	 * caps recursion at depth frames.
	 */
	private static LinkedList<ShortPoint> doFloodFill(int i,int j,boolean[][] mask,int minx,int miny,int depth) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (depth==0) {return result;}
		if (i-minx<0) {return result;}
		if (j-miny<0) {return result;}
		if (i-minx>=mask.length) {return result;}
		if (j-miny>=mask[i-minx].length) {return result;}
		if (mask[i-minx][j-miny]) {return result;}
		mask[i-minx][j-miny]=true;
		
		result.add(new ShortPoint(i,j));
		try {
			result.addAll(doFloodFill(i+1,j,mask,minx,miny,depth-1));
		}
		catch (Exception e) {}
		try {
			result.addAll(doFloodFill(i-1,j,mask,minx,miny,depth-1));
		}
		catch (Exception e) {}
		try {
			result.addAll(doFloodFill(i,j+1,mask,minx,miny,depth-1));
		}
		catch (Exception e) {}
		try {
			result.addAll(doFloodFill(i,j+1,mask,minx,miny,depth-1));
		}
		catch (Exception e) {}	
		return result;
	}
	
	/**
	 * Grows result from the cells shared by from and to into the rest of to, over the given number
	 * of rounds. If either list is empty it returns from itself; otherwise it returns a new list.
	 * Grid codes are 1 for from only, 2 for to only and -1 for both, and shared cells enter result
	 * at once.
	 */
	public static LinkedList<ShortPoint> flow(LinkedList<ShortPoint> from,LinkedList<ShortPoint> to,int rounds) {
		if (from.size()==0) {return from;}
		if (to.size()==0) {return from;}
		int maxx=0;int maxy=0;
		int minx=99999;int miny=99999;
		for (ShortPoint sp:from) {
			if (sp.x>maxx) {maxx=sp.x;}
			if (sp.y>maxy) {maxy=sp.y;}
			if (sp.y<miny) {miny=sp.y;}
			if (sp.x<minx) {minx=sp.x;}
		}
		for (ShortPoint sp:to) {
			if (sp.x>maxx) {maxx=sp.x;}
			if (sp.y>maxy) {maxy=sp.y;}
			if (sp.y<miny) {miny=sp.y;}
			if (sp.x<minx) {minx=sp.x;}
		}
		// The offset of 1 leaves index 0 empty on both axes, and one more cell past the maximum,
		// so the i-1, j-1, i+1 and j+1 reads below stay in range.
		int[][] map=new int[maxx-minx+3][maxy-miny+3];
		for (ShortPoint sp:from) {
			map[sp.x-minx+1][sp.y-miny+1]=1;
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (ShortPoint sp:to) {
			int x=sp.x-minx+1;int y=sp.y-miny+1;
			if (map[x][y]==0) {
				map[x][y]=2;
			}
			else {
				map[x][y]=-1;
				result.add(new ShortPoint(sp.x,sp.y));
			}
		}
		int[][] map2=new int[maxx-minx+3][maxy-miny+3];
		// These bounds cover every real cell; index 0 and the last index are padding.
		for (int i=1;i<maxx-minx+2;i++) {
			for (int j=1;j<maxy-miny+2;j++) {
				if (map[i][j]==1) {
					// For a from-only cell, counts the side neighbours that are not empty, giving
					// 0 to 4.
					int count=4;
					if (map[i-1][j]==0) {count-=1;}
					if (map[i+1][j]==0) {count-=1;}
					if (map[i][j-1]==0) {count-=1;}
					if (map[i][j+1]==0) {count-=1;}
					map2[i][j]=count;
				}
				else if (map[i][j]==2) {
					// A to-only cell starts at -2 and gains 10 for each side neighbour that is a
					// shared cell. A cell touching two shared cells therefore starts at 18.
					int count=-2;
					if (map[i-1][j]==-1) {count+=10;}
					if (map[i+1][j]==-1) {count+=10;}
					if (map[i][j-1]==-1) {count+=10;}
					if (map[i][j+1]==-1) {count+=10;}
					map2[i][j]=count;
				}
				else if (map[i][j]==-1) {
					map2[i][j]=-1;
				}
			}
		}
		map=map2;
		// In each round a cell at 10 or more joins result, becomes -1 and adds 10 to each side
		// neighbour still at -2. Values from 1 to 9 count down by one per round, and other values
		// carry over unchanged.
		for (int r=0;r<rounds;r++) {
			map2=new int[maxx-minx+3][maxy-miny+3];
			for (int i=1;i<maxx-minx+2;i++) {
				for (int j=1;j<maxy-miny+2;j++) {
					// Starts from the old value plus anything a neighbour visited earlier in this
					// sweep has already added here.
					map2[i][j]+=map[i][j];
					if ((map[i][j]<10)&&(map[i][j]>0)) {
						map2[i][j]=map[i][j]-1;
					}
					else {
						if (map[i][j]>4) {
							map2[i][j]=-1;
							result.add(new ShortPoint(i+minx-1,j+miny-1));
							if (map[i-1][j]==-2) {map2[i-1][j]+=10;}
							if (map[i+1][j]==-2) {map2[i+1][j]+=10;}
							if (map[i][j-1]==-2) {map2[i][j-1]+=10;}
							if (map[i][j+1]==-2) {map2[i][j+1]+=10;}
						}
					}
				}
			}
			map=map2;
		}
		return result;
	}	
	

	/**
	 * Population standard deviation, dividing by n rather than n-1. Example: [1,3] has mean 2 and
	 * squared deviations 1+1, so the result is sqrt(2/2)=1.
	 */
	public static double std(double[] x) {
		double std=0;
		double u=average(x);
		for(int i=0;i<x.length;i++) {
			std+=(u-x[i])*(u-x[i]);
		}
		return Math.sqrt(std/x.length);
	}
	

	/**
	 * Convolves field with weights 1/(d²+1) over a (2r+1)² square, with the centre weight replaced
	 * by -2. For radius 1 the corners weigh 1/3, the sides 1/2 and the centre -2. A lone 1 in a
	 * zero field therefore gives -2 at its own cell and 0.5 beside it. Reads past the edge throw,
	 * are caught and add nothing, so border sums have fewer terms.
	 */
	public static final double[][] sumDistanceMap(int radius,int[][] field) {
		double[][] result=new double[field.length][field[0].length];
		double[][] kernel=new double[radius*2+1][radius*2+1];
		for (int i=-radius;i<=radius;i++) {
			for (int j=-radius;j<=radius;j++) {
				kernel[i+radius][j+radius]=1/(i*i+j*j+1.0);
			}
		}
		kernel[radius][radius]=-2;
		for (int i=0;i<field.length;i++) {
			for (int j=0;j<field[i].length;j++) {
				double sum=0;
				for (int k=-radius;k<=radius;k++) {
					for (int l=-radius;l<=radius;l++) {
						try {
							sum+=field[i+k][j+l]*kernel[radius+k][radius+l];
						}
						catch (Exception e) {}
					}
				}
				result[i][j]=sum;
			}
		}
		return result;
	}
	

	/**
	 * Scales arr, indexed [x][y], so that its largest value maps to 65535 in a new 16-bit gray
	 * image. vals is filled row-major as setPixels expects. Example: with a maximum of 4, a value
	 * of 1 becomes 16383.75 before it is stored.
	 */
	public static final BufferedImage arrayToImage(double[][] arr) {
		double TheMax=0;
		double[] vals=new double[arr.length*arr[0].length];
		for (int i=0;i<arr.length;i++) {
			for (int j=0;j<arr[i].length;j++) {
				if (arr[i][j]>TheMax) {
					TheMax=arr[i][j];
				}
				vals[j*arr.length+i]=arr[i][j];
			}
		}
		for (int i=0;i<vals.length;i++) {
			vals[i]=(vals[i]/TheMax)*65535;
		}
		BufferedImage img=new BufferedImage(arr.length,arr[0].length,BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr=img.getRaster();
		wr.setPixels(0, 0, arr.length, arr[0].length, vals);
		return img;
	}
	

	/**
	 * Separable blur: one horizontal pass into vals2, then one vertical pass from vals2 into vals.
	 * The horizontal pass skips x within radius of the left and right edges, and the vertical pass
	 * skips y within radius of the top and bottom. Top and bottom strips keep their original
	 * samples, and side strips are blurred vertically only.
	 */
	public static final BufferedImage gaussianBlur(int radius,BufferedImage img) {
		double[] kernel=new double[radius*2+1];
		double total=0;
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		for (int i=0;i<kernel.length;i++) {
			// The weights sample a normal curve with mu = radius+1 and sigma = radius/2 at
			// positions 1 to 2*radius+1. Radius 2 gives mu 3, sigma 1 and samples 1 to 5.
			// Dividing by the total keeps a flat area at its level.
			double val=getGaussianPDF(radius+1,radius*.5,i+1);
			total+=val;
			kernel[i]=val;
		}
		for (int i=0;i<kernel.length;i++) {
			kernel[i]=kernel[i]/total;
		}
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2=result.getRaster();
		for (int y=0;y<img.getHeight();y++) {
			for (int x=radius;x<img.getWidth()-radius;x++) {
				double val=0;
				for (int j=-radius;j<=radius;j++) {
					val+=kernel[j+radius]*vals[y*img.getWidth()+x+j];
				}
				// The cast truncates toward zero, so each pass can lose up to one level per pixel.
				vals2[y*img.getWidth()+x]=(int)val;
			}
		}
		for (int x=0;x<img.getWidth();x++) {
			for (int y=radius;y<result.getHeight()-radius;y++) {
				double val=0;
				for (int j=-radius;j<=radius;j++) {
					val+=kernel[j+radius]*vals2[(y+j)*img.getWidth()+x];
				}
				vals[y*img.getWidth()+x]=(int)val;
			}
		}
		rast2.setSamples(0,0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * An edge-preserving blur like filterBlur is followed by background subtraction. The
	 * background is a 41×41 Gaussian-weighted mean of vals2, which at that point holds only the
	 * horizontal pass. It is subtracted from the fully blurred vals and clipped at zero. When
	 * threshold is 0 or less no sample passes, count is 0, and the 0.0/0 NaN is cast to 0.
	 */
	public static final BufferedImage filterBlurAndBackgroundSubtraction(int radius,int threshold,BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2=result.getRaster();
		for (int y=0;y<img.getHeight();y++) {
			for (int x=radius;x<img.getWidth()-radius;x++) {
				double val=0;
				int count=0;
				for (int j=-radius;j<=radius;j++) {
					if (Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x])<threshold) {
						val+=vals[y*img.getWidth()+x+j];
						count++;
					}
				}
				vals2[y*img.getWidth()+x]=(int)(val/count);
			}
		}
		for (int x=0;x<img.getWidth();x++) {
			for (int y=radius;y<result.getHeight()-radius;y++) {
				int count=0;
				double val=0;
				for (int j=-radius;j<=radius;j++) {
					if (Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x])<threshold) {
						val+=vals2[(y+j)*img.getWidth()+x];
						count++;
					}
				}
				vals[y*img.getWidth()+x]=(int)(val/count);
			}
		}
		int smoothe=20;
		double[][] gweights=new double[smoothe*2+1][smoothe*2+1];
		double total=0;
		for (int i=0;i<smoothe*2+1;i++) {
			for (int j=0;j<smoothe*2+1;j++) {
				// smoothe/2 is integer division, giving sigma 10. Sampling at 0 to 40 around mu 20
				// centres the kernel. gweights is symmetric, so the order of its two indices below
				// makes no difference.
				gweights[i][j]=Static.getGaussianPDF(smoothe,smoothe/2,i)*Static.getGaussianPDF(smoothe,smoothe/2,j);
				total+=gweights[i][j];
			}
		}
		for (int i=0;i<gweights.length;i++) {
			for (int j=0;j<gweights.length;j++) {
				gweights[i][j]=gweights[i][j]/total;
			}
		}
		for (int x=0;x<img.getWidth();x++) {
			for (int y=0;y<result.getHeight();y++) {
				double val=0;
				double tot=0;
				for (int j=-smoothe;j<=smoothe;j++) {
					for (int k=-smoothe;k<=smoothe;k++) {
						// Only in-range weights are summed into tot, and dividing by tot
						// renormalizes, so near the border the background averages just the pixels
						// that exist.
						if (y+j>-1&&y+j<img.getHeight()&&x+k>-1&&x+k<img.getWidth()) {
							val+=vals2[(y+j)*img.getWidth()+x+k]*gweights[k+smoothe][j+smoothe];
							tot+=gweights[j+smoothe][k+smoothe];
						}
					}
				}
				vals[y*img.getWidth()+x]=(int)Math.max(0,vals[y*img.getWidth()+x]-val/tot);
				// Every pixel that is below 50000 after the subtraction ends at 0.
				if (vals[y*img.getWidth()+x]<50000) {
					vals[y*img.getWidth()+x]=0;
				}
			}
		}
		rast2.setSamples(0,0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Edge-preserving blur: each pixel becomes the mean of those within radius along a row, then a
	 * column, whose value differs from the centre by less than threshold. Example: radius 1 and
	 * threshold 100 on a row of 1000, 1050, 5000 centred at 1050 averages 1000 and 1050 to 1025.
	 * The border strips are handled as in gaussianBlur.
	 */
	public static final BufferedImage filterBlur(int radius,int threshold,BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
			}
		}
		WritableRaster rast2=result.getRaster();
		for (int y=0;y<img.getHeight();y++) {
			for (int x=radius;x<img.getWidth()-radius;x++) {
				double val=0;
				int count=0;
				for (int j=-radius;j<=radius;j++) {
					if (Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x])<threshold) {
						val+=vals[y*img.getWidth()+x+j];
						count++;
					}
				}
				vals2[y*img.getWidth()+x]=(int)(val/count);
			}
		}
		for (int x=0;x<img.getWidth();x++) {
			for (int y=radius;y<result.getHeight()-radius;y++) {
				int count=0;
				double val=0;
				for (int j=-radius;j<=radius;j++) {
					if (Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x])<threshold) {
						val+=vals2[(y+j)*img.getWidth()+x];
						count++;
					}
				}
				vals[y*img.getWidth()+x]=(int)(val/count);
			}
		}
		rast2.setSamples(0,0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Area divided by the square of a quarter of the edge count, so an n×n square scores n²/n²=1.
	 * A 1×4 bar has 4 pixels and 10 edges, giving 4/2.5²=0.64. An empty list returns 0.
	 */
	public static final double compactness(LinkedList<DoublePoint> pixs) {
		if (pixs.size()>0) {
			return pixs.size()/Math.pow(perimeter(pixs)/4.0,2);
		}
		return 0;
	}
	

	public static final double compactnessShort(LinkedList<ShortPoint> pixs) {
		if (pixs.size()>0) {
			return pixs.size()/Math.pow(perimeterShort(pixs)/4.0,2);
		}
		return 0;
	}
	

	/**
	 * Counts cell sides where an occupied cell meets an empty one. Coordinates are truncated to
	 * int, so points sharing an integer cell count once. A single pixel gives 4 and two
	 * side-by-side pixels give 6. The padding keeps every occupied cell's neighbours inside the
	 * array.
	 */
	public static final int perimeter(LinkedList<DoublePoint> pixs) {
		if (pixs.size()==0) {return 0;}
		int count=0;
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (DoublePoint dp:pixs) {
			if ((int)dp.y<top) {top=(int)dp.y;}
			if ((int)dp.y>bottom) {bottom=(int)dp.y;}
			if ((int)dp.x<left) {left=(int)dp.x;}
			if ((int)dp.x>right) {right=(int)dp.x;}
		}
		boolean[][] map=new boolean[right-left+3][bottom-top+3];
		for (DoublePoint dp:pixs) {
			map[(int)dp.x-left+1][(int)dp.y-top+1]=true;
		}
		for (int i=0;i<map.length;i++) {
			for (int j=0;j<map[i].length;j++) {
				if (map[i][j]) {
					try {
						if (!map[i-1][j]) {count+=1;}
					}
					catch (Exception e) {}
					try {
						if (!map[i+1][j]) {count+=1;}
					}
					catch (Exception e) {}
					try {
						if (!map[i][j-1]) {count+=1;}
					}
					catch (Exception e) {}
					try {
						if (!map[i][j+1]) {count+=1;}
					}
					catch (Exception e) {}
				}
			}
		}
		return count;
	}
	

	/**
	 * Same count as perimeter, for ShortPoint lists without the int truncation.
	 */
	public static final int perimeterShort(LinkedList<ShortPoint> pixs) {
		if (pixs.size()==0) {return 0;}
		int count=0;
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixs) {
			if (dp.y<top) {top=dp.y;}
			if (dp.y>bottom) {bottom=dp.y;}
			if (dp.x<left) {left=dp.x;}
			if (dp.x>right) {right=dp.x;}
		}
		boolean[][] map=new boolean[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixs) {
			map[dp.x-left+1][dp.y-top+1]=true;
		}
		for (int i=0;i<map.length;i++) {
			for (int j=0;j<map[i].length;j++) {
				if (map[i][j]) {
					try {
						if (!map[i-1][j]) {count+=1;}
					}
					catch (Exception e) {}
					try {
						if (!map[i+1][j]) {count+=1;}
					}
					catch (Exception e) {}
					try {
						if (!map[i][j-1]) {count+=1;}
					}
					catch (Exception e) {}
					try {
						if (!map[i][j+1]) {count+=1;}
					}
					catch (Exception e) {}
				}
			}
		}
		return count;
	}
	

	/**
	 * Grows the shape by max_layer rings and averages the image over every ring pixel. Each ring
	 * is the set of empty cells touching the shape on a side, and it is written into the grid only
	 * after its scan, so each layer grows by exactly one step within the grid. gray returns 0 for
	 * pixels outside the image, and those zeros are included in the average. With max_layer 0 the
	 * result is 0.0/0, which is NaN.
	 */
	public static final double perimeterAvgIntensity(LinkedList<ShortPoint> pixs,BufferedImage img,int max_layer) {
		if (pixs.size()==0) {return 0;}
		int count=0;
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixs) {
			if (dp.y<top) {top=dp.y;}
			if (dp.y>bottom) {bottom=dp.y;}
			if (dp.x<left) {left=dp.x;}
			if (dp.x>right) {right=dp.x;}
		}
		boolean[][] map=new boolean[right-left+5][bottom-top+5];
		for (ShortPoint dp:pixs) {
			map[dp.x-left+1][dp.y-top+1]=true;
		}
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (int layer=0;layer<max_layer;layer++) {
			LinkedList<ShortPoint> ring=new LinkedList<ShortPoint>();
			for (int i=0;i<map.length;i++) {
				for (int j=0;j<map[i].length;j++) {
					if (!map[i][j]) {
						count=0;
						try {
							if (map[i-1][j]) {count+=1;}
						}
						catch (Exception e) {}
						try {
							if (map[i+1][j]) {count+=1;}
						}
						catch (Exception e) {}
						try {
							if (map[i][j-1]) {count+=1;}
						}
						catch (Exception e) {}
						try {
							if (map[i][j+1]) {count+=1;}
						}
						catch (Exception e) {}
						if (count>0) {
							ring.add(new ShortPoint(left+i-1,top+j-1));
						}
					}
				}
			}
			for (ShortPoint sp:ring) {
				map[sp.x-left+1][sp.y-top+1]=true;
			}
			result.addAll(ring);
		}
		double avg=0;
		for (ShortPoint sp:result) {
			avg+=gray(img,sp.x,sp.y);
		}
		return avg/result.size();
	}
	

	/**
	 * Returns band 0 at (x,y), or 0 on any exception, such as coordinates outside the raster or a
	 * null image. A returned 0 therefore cannot be told apart from a black pixel.
	 */
	public static final int gray(BufferedImage img,int x,int y) {
		try {
			Raster rast=img.getRaster();
			int val=-1;
			try {
				val=rast.getSample(x, y, 0);
			}
			catch (Exception e) {
				return 0;
			}
			return val;
		}
		catch (Exception e) {
			return 0;
		}
	}
	

	/**
	 * Root-mean-square difference between the centre and its 3×3 window, with the centre's own
	 * zero term included in count. Example: a centre of 10 with eight neighbours of 13 gives
	 * sqrt(72/9)≈2.83, returned as 2. Neighbours outside the image are left out of both the sum
	 * and the count. The centre read sits outside any try, so an out-of-image centre throws.
	 */
	public static final int gradient(BufferedImage img,int x,int y) {
		Raster rast=img.getRaster();
		int count=0;
		double val=0;
		int spotVal=rast.getSample(x, y, 0);
		for (int i=-1;i<=1;i++) {
			for (int j=-1;j<=1;j++) {
				try {val+=Math.pow(rast.getSample(x+i,y+j,0)-spotVal,2);count++;}
				catch (Exception e) {}
			}
		}
		if (count>0) return (int)Math.sqrt(val/count);
		return 0;
	}
	

	/**
	 * Sobel magnitude at one pixel. Out-of-image neighbours throw, are caught and contribute
	 * nothing, and the result is capped at max.
	 */
	public static final int sobel(BufferedImage img,int x,int y) {
		Raster rast=img.getRaster();
		int[][] Gx=new int[][]{{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy=new int[][]{{-1,-2,-1},{0,0,0},{1,2,1}};
		int sumGx=0;
		int sumGy=0;
		for (int i=-1;i<=1;i++) {
			for (int j=-1;j<=1;j++) {
				try {
					sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1];
					sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1];
				}
				catch (Exception e) {}
			}
		}
		int val=(int)Math.min(max,Math.sqrt(sumGx*sumGx+sumGy*sumGy));
		return val;
	}
	

	/**
	 * Copies band 0 into an array indexed [x][y], the layout floodFillThreshold expects.
	 */
	public static int[][] getIntArray(BufferedImage img) {
		int[][] vals=new int[img.getWidth()][img.getHeight()];
		Raster rast=img.getRaster();
		for (int x=0;x<img.getWidth();x++) {
			for (int y=0;y<img.getHeight();y++) {
				vals[x][y]=rast.getSample(x, y, 0);
			}
		}
		return vals;
	}
	

	/**
	 * Returns only the added points, never merged with the input: empty cells whose 3×3 window
	 * holds at least 4 points. Example: an empty cell with points above, below, left and right is
	 * added, while an empty corner touching three points is not. For an empty list the bounds keep
	 * their start values, right<left holds, and the list itself is returned.
	 */
	public static final LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list) {
		double top=9999999999.0;
		double left=9999999999.0;
		double right=0.0;
		double bottom=0.0;
		for (DoublePoint dp:list) {
			if (dp.y<top) {top=dp.y;}
			if (dp.y>bottom) {bottom=dp.y;}
			if (dp.x<left) {left=dp.x;}
			if (dp.x>right) {right=dp.x;}
		}
		if (right<left) {
			return list;
		}
		if (bottom<top) {
			return list;
		}
		boolean[][] map=new boolean[(int)(right-left)+3][(int)(bottom-top)+3];
		for (DoublePoint dp:list) {
			map[(int)(dp.x-left)+1][(int)(dp.y-top)+1]=true;
		}
		LinkedList<DoublePoint> newPoints=new LinkedList<DoublePoint>();
		for (int i=0;i<map.length;i++) {
			for (int j=0;j<map[i].length;j++) {
				if (!map[i][j]) {
					int count=0;
					for (int a=-1;a<=1;a++) {
						for (int b=-1;b<=1;b++) {
							try {
								if (map[i+a][j+b]) {
									count+=1;
								}
							}
							catch (Exception e) {}
						}
					}
					if (count>3) {
						newPoints.add(new DoublePoint(left+(double)i-1,top+(double)j-1));
					}
				}
			}
		}
		return newPoints;
	}
	

	/**
	 * 3×3 dilation. Each point and its eight neighbours are keyed as "x,y" strings, so duplicates
	 * collapse, and the output comes in HashSet order, not input order. parseShort throws
	 * NumberFormatException for a coordinate pushed outside the short range, such as 32767+1.
	 */
	public static final LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list) {
		HashSet<String> positions=new HashSet<String>();
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (ShortPoint sp:list) {
			for (int i=-1;i<=1;i++) {
				for (int j=-1;j<=1;j++) {
					positions.add((sp.x+i)+","+(sp.y+j));
				}
			}
		}
		for (String s:positions) {
			result.add(new ShortPoint(Short.parseShort(s.split(",")[0]),Short.parseShort(s.split(",")[1])));
		}
		return result;
	}
	

	/**
	 * Removes the points outline returns. outline hands back the very objects in list, so
	 * removeAll matches them whether ShortPoint compares by identity or by value.
	 */
	public static final LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		result.addAll(list);
		result.removeAll(outline(list));
		return result;
	}
	

	/**
	 * floodFill bridges each column between its extreme marked cells, then
	 * contiguousPerimeterPixels walks the boundary of that filled region. The result is an ordered
	 * outline, not the filled area.
	 */
	public static final LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter) {
		return contiguousPerimeterPixels(floodFill(perimeter));
	}
	

	/**
	 * Sums into a long because 16-bit samples overflow an int sum fast: 200×200 pixels of 65535
	 * already total about 2.6 billion.
	 */
	public static final int computeImageAverage(BufferedImage img) {
		long average=0;
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				average+=gray(img,i,j);
			}
		}
		return (int)(average/(img.getWidth()*img.getHeight()));
	}
	

	/**
	 * Splits the image into a size×size grid, with size equal to the smaller side divided by 120
	 * but at least 2. Each spacing gets +1 so i/xspacing stays below size. Example: 640×480 gives
	 * size 4 and spacings 161 and 121, and x=639 falls in cell 3. Every sum is divided by the full
	 * cell area xspacing*yspacing.
	 */
	public static final int[][] averageGrids(BufferedImage img) {
		int size=Math.max(1,Math.min(img.getWidth(),img.getHeight())/120);
		if (size<2) {size=2;}
		long averages[][]=new long[size][size];
		int averages2[][]=new int[size][size];
		int xspacing=img.getWidth()/size+1;
		int yspacing=img.getHeight()/size+1;
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				averages[i/xspacing][j/yspacing]+=gray(img,i,j);
			}
		}
		for (int i=0;i<size;i++) {
			for (int j=0;j<size;j++) {
				averages2[i][j]=(int)(averages[i][j]/(xspacing*yspacing));
			}
		}
		return averages2;
	}
	

	/**
	 * Lets Java2D convert any image type to 16-bit gray by drawing it onto a TYPE_USHORT_GRAY
	 * image.
	 */
	public static final BufferedImage getGrayscale(BufferedImage img) {
		BufferedImage img2=new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
		img2.getGraphics().drawImage(img, 0, 0, null);
		return img2;
	}
	

	/**
	 * Stretches samples linearly so the minimum maps to 0 and the maximum to 65535. Example: with
	 * a range of 1000 to 3000, rat is 32.7675 and a value of 2000 becomes 32767.5 before storage.
	 * The result is drawn into a fresh 16-bit gray image.
	 */
	public static BufferedImage adjustMinMax(BufferedImage current) {
		// The setSample loop below works on a copy, converted when current is not
		// TYPE_USHORT_GRAY, so the caller's image stays as it was.
		BufferedImage gray=new BufferedImage(current.getColorModel(),current.copyData(null),current.isAlphaPremultiplied(),null);
		if (current.getType()!=BufferedImage.TYPE_USHORT_GRAY) {
			gray=getGrayscale(current);
		}
		BufferedImage img=new BufferedImage(current.getWidth(),current.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
		int min=65535;
		int maximum=0;
		WritableRaster rast=gray.getRaster();
		for (int i=0;i<current.getWidth();i++) {
			for (int j=0;j<current.getHeight();j++) {
				int val=rast.getSample(i, j, 0);
				if (val<min) {min=val;}
				if (val>maximum) {maximum=val;}
			}
		}
		float rat=65535f/(maximum-min);
		for (int i=0;i<current.getWidth();i++) {
			for (int j=0;j<current.getHeight();j++) {
				rast.setSample(i, j, 0, Math.min(65535,rat*(rast.getSample(i, j, 0)-min)));
			}
		}
		img.getGraphics().drawImage(gray,0,0,null);
		return img;
	}
	

	/**
	 * Mean position of the points; an empty list gives NaN for both coordinates.
	 */
	public static DoublePoint getCOM(LinkedList<DoublePoint> list) {
		double x=0;double y=0;
		for (DoublePoint dp:list) {
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/(double)list.size(),y/(double)list.size());
	}
	

	public static DoublePoint getCOMShort(LinkedList<ShortPoint> list) {
		double x=0;double y=0;
		for (ShortPoint dp:list) {
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/(double)list.size(),y/(double)list.size());
	}
	

	/**
	 * Sizes every row by arr[0].length, so all rows are expected to be as long as the first.
	 */
	public static int[][] duplicate(int[][] arr) {
		int[][] result=new int[arr.length][arr[0].length];
		for (int i=0;i<result.length;i++) {
			for (int j=0;j<result[i].length;j++) {
				result[i][j]=arr[i][j];
			}
		}
		return result;
	}
	

	/**
	 * Deals cells round-robin into size lists, so 5 cells with size 2 give [c0,c2,c4] and [c1,c3].
	 * With size 0 and any cells, index%0 throws ArithmeticException.
	 */
	public static LinkedList<LinkedList<Cell>> splitList(Collection<Cell> cells,int size) {
		LinkedList<LinkedList<Cell>> split=new LinkedList<>();
		for (int i=0;i<size;i++) {
			split.add(new LinkedList<Cell>());
		}
		int index=0;
		for (Cell c:cells) {
			split.get(index%size).add(c);
			index++;
		}
		return split;
	}
	

	/**
	 * Largest drop from the pixel to an in-image side neighbour, or 0 when none is darker.
	 * Example: 500 with neighbours 300, 450, 600 and 500 returns 200.
	 */
	public static int maxGradient(BufferedImage current,int i,int j) {
		int val=gray(current,i,j);
		int max_gradient=0;
		if (i-1>=0) {
			max_gradient=Math.max(max_gradient,val-gray(current,i-1,j));
		}
		if (j-1>=0) {
			max_gradient=Math.max(max_gradient,val-gray(current,i,j-1));
		}
		if (i+1<current.getWidth()) {
			max_gradient=Math.max(max_gradient,val-gray(current,i+1,j));
		}
		if (j+1<current.getHeight()) {
			max_gradient=Math.max(max_gradient,val-gray(current,i,j+1));
		}
		return max_gradient;
	}
	

	/**
	 * Darkest sample in a square of half-width radius, clipped to the image. If the square misses
	 * the image entirely, max is returned.
	 */
	public static int minimumBrightness(BufferedImage img,int x,int y,int radius) {
		int min=max;
		for (int i=x-radius;i<=x+radius;i++) {
			for (int j=y-radius;j<=y+radius;j++) {
				if (i>-1 && j>-1 && i<img.getWidth() && j<img.getHeight()) {
					int val=gray(img,i,j);
					if (val<min) {
						min=val;
					}
				}
			}
		}
		return min;
	}
	

	/**
	 * Each output pixel is the mean absolute difference to its in-image neighbours, up to eight.
	 * Out-of-image reads throw before times is incremented, so they are excluded from the mean. A
	 * 1×1 image has no neighbours, times stays 0, and the integer division throws
	 * ArithmeticException.
	 */
	public static BufferedImage getGradientTransformed(BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				int times=0;
				int value=0;
				for (int x=-1;x<=1;x++) {
					for (int y=-1;y<=1;y++) {
						try {
							if (x!=0 || y!=0) {
								value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
								times++;
							}
						}
						catch (Exception e) {}
					}
				}
				vals[j*img.getWidth()+i]=value/times;
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Sobel magnitude with both kernels halved, clamped to 0 through 65535. The one-pixel border
	 * is never visited and stays 0.
	 */
	public static BufferedImage getSobelTransformed(BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int[][] Gx=new int[][]{{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy=new int[][]{{-1,-2,-1},{0,0,0},{1,2,1}};
		double sumGx;
		double sumGy;
		for (int x=1;x<img.getWidth()-1;x++) {
			for (int y=1;y<img.getHeight()-1;y++) {
				sumGx=0;
				sumGy=0;
				for (int i=-1;i<=1;i++) {
					for (int j=-1;j<=1;j++) {
						try {
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}
						catch (Exception e) {}
					}
				}
				vals[y*img.getWidth()+x]=(int)Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}

	/**
	 * Inverts band 0 as 65535 minus the sample, which assumes 16-bit samples.
	 */
	public static BufferedImage getNegative(BufferedImage img) {
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		for (int x=0;x<img.getWidth();x++) {
			for (int y=0;y<img.getHeight();y++) {
				wr.setSample(x, y, 0, 65535-rast.getSample(x, y, 0));
			}
		}
		return result;
	}
	

	/**
	 * Computes halved Sobel magnitudes as getSobelTransformed does, then zeroes every pixel whose
	 * 11×11 window holds a value above 1.5 times its own. Example: 1000 is zeroed by a neighbour
	 * of 1600 but kept beside 1400.
	 */
	public static BufferedImage getSobelTransformed2(BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int[][] Gx=new int[][]{{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy=new int[][]{{-1,-2,-1},{0,0,0},{1,2,1}};
		double sumGx;
		double sumGy;
		for (int x=1;x<img.getWidth()-1;x++) {
			for (int y=1;y<img.getHeight()-1;y++) {
				sumGx=0;
				sumGy=0;
				for (int i=-1;i<=1;i++) {
					for (int j=-1;j<=1;j++) {
						try {
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}
						catch (Exception e) {}
					}
				}
				vals[y*img.getWidth()+x]=(int)Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		for (int x=0;x<img.getWidth();x++) {
			for (int y=0;y<img.getHeight();y++) {
				int val=vals[y*img.getWidth()+x];
				for (int i=-5;i<=5;i++) {
					for (int j=-5;j<=5;j++) {
						int nearby=0;
						try {
							// The x check is needed because an x outside the row would still index
							// a valid element of the flat array, on the neighbouring row. A y
							// outside the image throws, is caught and leaves nearby at 0.
							if (x+i>-1 && x+i<img.getWidth()) {nearby=vals[(y+j)*img.getWidth()+(x+i)];}
						}
						catch (Exception e) {
							
						}
						if (nearby>val*1.5) {
							val=0;
							break;
						}
					}
					if (val==0) {
						break;
					}
				}
				vals2[y*img.getWidth()+x]=val;
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals2);
		return result;
	}
	

	public static BufferedImage getSobelTransformed3(BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int[][] Gx=new int[][]{{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy=new int[][]{{-1,-2,-1},{0,0,0},{1,2,1}};
		double sumGx;
		double sumGy;
		for (int x=1;x<img.getWidth()-1;x++) {
			for (int y=1;y<img.getHeight()-1;y++) {
				sumGx=0;
				sumGy=0;
				for (int i=-1;i<=1;i++) {
					for (int j=-1;j<=1;j++) {
						try {
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*0.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*0.5;
						}
						catch (Exception e) {}
					}
				}
				// Keeps the magnitude only where the source sample is below 20000; other pixels
				// stay 0.
				if (rast.getSample(x, y, 0)<20000) {
					vals[y*img.getWidth()+x]=(int)Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
				}
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Binary image: samples strictly above threshold become 65535, all others 0.
	 */
	public static BufferedImage thresholded(BufferedImage img,int threshold) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		for (int x=0;x<img.getWidth();x++) {
			for (int y=0;y<img.getHeight();y++) {
				if (rast.getSample(x, y, 0)>threshold) {vals[y*img.getWidth()+x]=65535;}
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Mean neighbour difference as in getGradientTransformed, scaled by the largest value and
	 * inverted, so the strongest edge maps to 0 and flat areas to 65535. On a flat image maxVal is
	 * 0, each 0.0/0 is NaN and casts to 0, so every pixel becomes 65535.
	 */
	public static BufferedImage getInvertedGradient(BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int maxVal=0;
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				int times=0;
				int value=0;
				for (int x=-1;x<=1;x++) {
					for (int y=-1;y<=1;y++) {
						try {
							if (x!=0 || y!=0) {
								value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
								times++;
							}
						}
						catch (Exception e) {}
					}
				}
				vals[j*img.getWidth()+i]=value/times;
				maxVal=Math.max(maxVal,value/times);
			}
		}
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				vals[j*img.getWidth()+i]=65535-(int)(65535.0*((double)vals[j*img.getWidth()+i]/maxVal));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Same mean difference, scaled so the strongest edge is 65535. A flat image ends all 0 through
	 * the NaN cast.
	 */
	public static BufferedImage getGradientTransformedNormalized(BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int maxVal=0;
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				int times=0;
				int value=0;
				for (int x=-1;x<=1;x++) {
					for (int y=-1;y<=1;y++) {
						try {
							if (x!=0 || y!=0) {
								value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
								times++;
							}
						}
						catch (Exception e) {}
					}
				}
				vals[j*img.getWidth()+i]=value/times;
				maxVal=Math.max(maxVal,value/times);
			}
		}
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				vals[j*img.getWidth()+i]=(int)(65535.0*((double)vals[j*img.getWidth()+i]/(double) maxVal));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Uses the largest single-neighbour difference instead of the mean, then scales the maximum to
	 * 65535.
	 */
	public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int maxVal=0;
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				int value=0;
				for (int x=-1;x<=1;x++) {
					for (int y=-1;y<=1;y++) {
						try {
							if (x!=0 || y!=0) {
								value=Math.max(value,Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0)));
							}
						}
						catch (Exception e) {}
					}
				}
				vals[j*img.getWidth()+i]=value;
				maxVal=Math.max(maxVal,value);
			}
		}
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				vals[j*img.getWidth()+i]=(int)(65535.0*((double)vals[j*img.getWidth()+i]/maxVal));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Differences at or below threshold become 0 before maxVal is taken, so the largest surviving
	 * difference maps to 65535. Example: with threshold 100, values 80, 150 and 300 become 0,
	 * 32767 and 65535.
	 */
	public static BufferedImage getGradientTransformedThresholded(BufferedImage img,int threshold) {
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int maxVal=0;
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				int value=0;
				for (int x=-1;x<=1;x++) {
					for (int y=-1;y<=1;y++) {
						try {
							if (x!=0 || y!=0) {
								value=Math.max(value,Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0)));
							}
						}
						catch (Exception e) {}
					}
				}
				if (value<=threshold) {value=0;}
				vals[j*img.getWidth()+i]=value;
				maxVal=Math.max(maxVal,value);
			}
		}
		for (int i=0;i<img.getWidth();i++) {
			for (int j=0;j<img.getHeight();j++) {
				vals[j*img.getWidth()+i]=(int)(65535.0*((double)vals[j*img.getWidth()+i]/maxVal));
			}
		}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	

	/**
	 * Draws the image (or a gray backdrop), then for each cell its waypoints, filled shape, tags
	 * and traces at frame index. The transforms are applied as translate, rotate, scale and undone
	 * in reverse order at the end, so messages are drawn in untransformed coordinates and g2 ends
	 * with its starting transform.
	 */
	public static void paintOnGraphics(Graphics2D g2,BufferedImage todraw,boolean color_by_score,boolean showImage,boolean showAllTraces,boolean showTags,boolean goodOnly,boolean rotate90,LinkedList<String> messages,double zoom,int centerx,int centery,Collection<Cell> cellList,int index,Cell pick) {
		// Twelve palette colours, chosen below by id modulo 12.
		Color[] colors=new Color[] {Color.red.darker().darker(),Color.blue,Color.green,Color.cyan,Color.blue.darker(),Color.red.brighter().brighter(),Color.green.darker().darker(),Color.yellow,Color.blue.brighter().brighter(),Color.yellow.darker(),Color.orange,Color.magenta.brighter()};
		g2.translate(-centerx, -centery);
		if (rotate90) {
			g2.rotate(Math.PI/2.0);
		}
		g2.scale(zoom, zoom);
		if (todraw!=null && showImage) {
			g2.drawImage(todraw, 0, 0, null);
		}
		else if (todraw!=null) {
			// This branch reads the size of todraw, so with no image nothing is filled.
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0, 0, todraw.getWidth(), todraw.getHeight());
		}
		for (Cell c:cellList) {
			int r=0;
			int gr=0;
			int b=0;
			int a=100;
			// The picked cell is matched by id and drawn solid red, or dark gray when gen is below
			// 0, with higher opacity.
			if (pick!=null && pick.id==c.id) {
				if (c.gen>-1) {
					r=225;b=0;gr=0;a=150;
				}
				else {
					r=50;b=50;gr=50;a=150;
				}
			}
			else {
				if (!color_by_score || c.getStats(index)==null) {
					// Cells with gen below 0 keep r, g and b at 0 and are drawn black at alpha
					// 100.
					if (c.gen>-1) {
						r=colors[c.id%colors.length].getRed();
						gr=colors[c.id%colors.length].getGreen();
						b=colors[c.id%colors.length].getBlue();
					}
				}
				else {
					// Score bands from high to low give green, green with orange tint, yellow,
					// pink and red, all at alpha 200.
					if (c.getStats(index).fate_score>0.5) {gr=255;r=0;}
					else {
						if (c.getStats(index).fate_score>0.3) {gr=255;r=140;b=50;}
						else {
							if (c.getStats(index).fate_score>0.1) {gr=255;r=255;}
							else {
								if (c.getStats(index).fate_score>0.03) {gr=125;r=255;b=125;}
								else {
									gr=0;r=255;
								}
							}
						}
					}
					a=200;
				}
			}
			DoublePoint waypointPosition=c.getWaypointPosition(index);
			// For the picked cell, a faint crosshair spans the whole image through its waypoint
			// position.
			if (waypointPosition!=null && c.equals(pick) && todraw!=null) {
				g2.setColor(new Color(255,255,255,50));
				g2.drawLine((int)Math.round(waypointPosition.x),0,(int)Math.round(waypointPosition.x),todraw.getHeight());
				g2.drawLine(0,(int)Math.round(waypointPosition.y),todraw.getWidth(),(int)Math.round(waypointPosition.y));
			}
			g2.setColor(new Color(r,gr,b,a));
			for (Waypoint w:c.waypoints) {
				if (w.contains(index)) {
					g2.drawLine(w.x1, w.y1, w.x2, w.y2);
					DoublePoint thePoint=w.getPoint(index);
					g2.fillOval((int)thePoint.x-1, (int)thePoint.y-1, 3, 3);
				}
			}
			// fillPolygon joins the vertices in list order, so the points must run around the
			// shape to avoid a self-crossing fill.
			if (c.points.get(index)!=null && c.points.get(index).size()>0) {
				DoublePoint cnew=c.getCenter(index);
				int[] xs=new int[c.points.get(index).size()];
				int[] ys=new int[c.points.get(index).size()];
				for (int i=0;i<xs.length;i++) {
					xs[i]=(int)Math.round(c.points.get(index).get(i).x);
					ys[i]=(int)Math.round(c.points.get(index).get(i).y);
				}
				g2.fillPolygon(xs, ys, xs.length);
				if (showTags) {
					g2.setFont(new Font("Calibri",Font.PLAIN,10));
					if (index==c.Tenter) {
						g2.setColor(Color.yellow);
						g2.drawString("e", xs[0], ys[0]);
					}
					// Tgone, Tdie and Tdiv are compared with index+1, so those tags appear one
					// frame before the stored time; Tenter and Tbirth match index directly.
					if (index==c.Tgone-1) {
						g2.setColor(Color.red);
						g2.drawString("->", xs[0], ys[0]);
					}
					if (index==c.Tdie-1) {
						g2.setColor(Color.red);
						g2.drawString("x", xs[0], ys[0]);
					}
					if (index==c.Tdiv-1) {
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("-<", xs[0], ys[0]);
					}
					if (index==c.Tbirth) {
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("!", xs[0], ys[0]);
					}
				}
				if (showAllTraces) {
					if (c.exists(index-1)) {
						g2.setColor(Color.WHITE);
						DoublePoint cold=c.getCOM(index-1);
						if (cold!=null)
							g2.drawLine((int)cold.x,(int)cold.y,(int)cnew.x,(int)cnew.y);
					}
				}
				if (c.equals(pick)) {
					g2.setColor(Color.GREEN.brighter());
					for (DoublePoint dp:c.points.get(index)) {
						if (dp!=null)
							g2.drawLine((int)Math.round(dp.x),(int)Math.round(dp.y),(int)Math.round(dp.x),(int)Math.round(dp.y));
					}
					if (!showAllTraces) {
						g2.setColor(Color.WHITE);
						DoublePoint cold=c.getCOM(index-1);
						if (cold!=null)
							g2.drawLine((int)Math.round(cold.x),(int)Math.round(cold.y),(int)Math.round(cnew.x),(int)Math.round(cnew.y));
					}
				}
			}
		}
		g2.setFont(new Font("Calibri",Font.PLAIN,12));
		g2.scale(1/zoom, 1/zoom);
		if (rotate90) {
			g2.rotate(-Math.PI/2.0);
		}
		g2.translate(centerx, centery);
		if (messages!=null) {
			int offset=0;
			for (String s:messages) {
				g2.setColor(Color.DARK_GRAY);
				// Each message is drawn twice, dark gray then red offset by one pixel up and left,
				// giving a shadow, and each line sits 10 pixels below the previous one.
				g2.drawString(s,10,10+offset*10);g2.setColor(Color.red);g2.drawString(s,9,9+offset*10);
				offset++;
			}
		}
	}
	

	/**
	 * Approximates the normal probability between a and b with a closed-form erf estimate; r2 is
	 * sqrt(2) and k2 is 4/pi.
	 */
	public static double getGaussianCDF(double mu,double sigma,double a,double b) {
		// Computes P(a ≤ X ≤ b) as half the difference of two erf estimates. Each estimate is
		// sign(x) times sqrt(1 − exp(−x²(k2+kx²)/(1+kx²))). With a equal to mu the right term is
		// 0, and with b far above mu the left term tends to 1, giving 0.5. The result is negative
		// when b < a.
		double k=.140012289;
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
	 * Normal density; s1 is sqrt(2π), so k is the usual 1/(sigma·sqrt(2π)).
	 */
	public static double getGaussianPDF(double mu,double sigma,double x) {
		double s1 = 2.50662827;
		double k=1/(sigma*s1);
		double e=Math.exp(-Math.pow(x-mu,2)/(2.0*sigma*sigma));
		return e*k;
	}
	

	/**
	 * Breadth-first 8-connected fill from (i,j) over an array indexed [x][y], accepting neighbours
	 * strictly above threshold. The seed is always returned even if it is below threshold, and it
	 * must be in range or tried[i][j] throws. Cells are marked when queued, so each enters the
	 * queue once. Off-array neighbours throw and are caught.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array,int i,int j,double threshold) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i,j));
		tried[i][j]=true;
		while (candidates.size()>0) {
			ShortPoint next=candidates.removeFirst();
			for (int x=-1;x<=1;x++) {
				for (int y=-1;y<=1;y++) {
					try {
						if (x!=0 || y!=0) {
							if (!tried[next.x+x][next.y+y]) {
								if (array[next.x+x][next.y+y]>threshold) {
									candidates.add(new ShortPoint(next.x+x,next.y+y));
									tried[next.x+x][next.y+y]=true;
								}
							}
						}
					}
					catch (Exception e) {}
				}
			}
			result.add(next);
		}
		return result;
	}
	
	/**
	 * Same fill, but a neighbour must also have a gradient value below gradient_threshold;
	 * gradient needs the same [x][y] shape as array.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array,int[][] gradient,int i,int j,int threshold,int gradient_threshold) {
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i,j));
		tried[i][j]=true;
		while (candidates.size()>0) {
			ShortPoint next=candidates.removeFirst();
			for (int x=-1;x<=1;x++) {
				for (int y=-1;y<=1;y++) {
					try {
						if (x!=0 || y!=0) {
							if (!tried[next.x+x][next.y+y]) {
								if (array[next.x+x][next.y+y]>threshold && gradient[next.x+x][next.y+y]<gradient_threshold) {
									candidates.add(new ShortPoint(next.x+x,next.y+y));
									tried[next.x+x][next.y+y]=true;
								}
							}
						}
					}
					catch (Exception e) {}
				}
			}
			result.add(next);
		}
		return result;
	}
}
