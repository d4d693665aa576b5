package dorlaNor;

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
 * Static helpers for point lists and 16-bit grayscale images. 2D arrays are indexed [x][y], and
 * flat pixel arrays are row by row, at y*width + x.
 */
public class Static {
	//environment settings
	public static final boolean visualizingPhysics = false;//use this to visualize the graph layout
	/**
	 * 2^16 - 1 = 65535, the largest 16-bit gray sample, used as white throughout.
	 */
	public static final int max = (int)(Math.pow(2,16)-1);
	public static final int gridSize = 1;
	public static final double thresholdMultiplier = 1.65;//used to set the level at which to binarize the differential image sequences
	public static final int integrationSteps = 100;
	public static final int holeFillSteps = 5;
	public static final int minimumLongevity = 10;
	public static final String newline = System.getProperty("line.separator");
	public static final int Border = 25;
	public static final int nearbyRefreshRate = 20;
	public static final double maxNeighborDistance = 50;//maximum distance a cell will "see" other cells to avoid interactions with
	public static final double maxWhitespotDistance = 20;//max distance between founds to allow formation of a track hypothesis
	
	public static double minimumDistance(LinkedList<ShortPoint> l1, LinkedList<ShortPoint> l2){
		double shortest = Double.MAX_VALUE;
		for(ShortPoint s1 : l1){
			for(ShortPoint s2 : l2){
				// Squared distances are compared, and the root is taken once at the end. If either
				// list is empty, the result is sqrt(Double.MAX_VALUE).
				double d = ((s1.x-s2.x)*(s1.x-s2.x)+ (s1.y-s2.y)*(s1.y-s2.y));
				if(d < shortest){
					shortest = d;
				}
			}
		}
		return Math.sqrt(shortest);
	}
	
	public static double probability(double distance, int area, int target_area, int target_persistence, int frames_mistracked){
		double kd = 1;//distance
		double ka = 5;//area
		double kp = 0.2;//persistence
		
		//overall fitness function:
		double farea = (Math.abs(area-target_area)+2.0)/(area+2);
		farea*=farea;
		// The distance term is reduced by a third of the square root of each area and clamped at
		// 0, so blobs that nearly touch pay no distance penalty. Example: distance 5, both areas
		// 9, equal persistence gives exp(-(3 + 5*0.033)) ≈ 0.042. The result is always in (0, 1].
		return Math.exp(-((Math.max(0,distance-Math.sqrt(area)/3-Math.sqrt(target_area)/3))*kd+farea*ka+Math.abs(target_persistence-frames_mistracked)*kp));
	}
	
	public static double average(double[] s){
		double u = 0;
		for(int i = 0; i < s.length; i++){
			u+=s[i];
		}
		// An empty array gives 0.0/0, which is NaN.
		return u/s.length;
	}
	
	/**
	 * gets the "outline" of a cell, or any shape.
	 * @param pixels
	 * @return
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels == null || pixels.size() == 0){
			return new LinkedList<ShortPoint>();
		}
		//measure grid size needed
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels){
			if(dp.y < top){
				top = dp.y;
			}
			if(dp.y > bottom){
				bottom = dp.y;
			}
			if(dp.x < left){
				left = dp.x;
			}
			if(dp.x > right){
				right = dp.x;
			}
		}
		
		//occupy grid
		ShortPoint[][] map = new ShortPoint[right - left+3][bottom - top+3];
		for(ShortPoint dp : pixels){
			map[dp.x - left+1][dp.y - top+1] = dp;
		}
		
		//keep occupied pixels that have at least one empty neighbor
		for(int i = 1; i < map.length-1; i++){
			for(int j = 1; j < map[i].length-1; j++){
				if(map[i][j] != null){
					int count = 0;
					//count "N" = 1
					if(map[i-1][j] != null){
						count++;
					}
					//count "W" = 2
					if(map[i+1][j] != null){
						count++;
					}
					//count "S" = 3
					if(map[i][j-1] != null){
						count++;
					}
					//count "E" = 4
					if(map[i][j+1] != null){
						count++;
					}
					// Kept when at least one of the four side neighbors is empty. Diagonal gaps
					// alone do not make a pixel part of the outline.
					if(count < 4){
						result.add(map[i][j]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * does NOT work with holes
	 * @param pixels
	 * @return
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels == null || pixels.size() == 0){
			return new LinkedList<ShortPoint>();
		}
		//measure grid size needed
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels){
			if(dp.y < top){
				top = dp.y;
			}
			if(dp.y > bottom){
				bottom = dp.y;
			}
			if(dp.x < left){
				left = dp.x;
			}
			if(dp.x > right){
				right = dp.x;
			}
		}
		
		//occupy grid
		ShortPoint[][] map = new ShortPoint[right - left+1][bottom - top+1];
		for(ShortPoint dp : pixels){
			map[dp.x - left][dp.y - top] = dp;
		}
		
		// Keeps the first and last occupied cell of every column and every row; the union is the
		// hull-like rim. A column or row with no pixel adds nothing.
		ShortPoint[][] map2 = new ShortPoint[right - left+1][bottom - top+1];
		for(int i = 0; i < map.length; i++){
			int j = 0;
			while(j < map[i].length && map[i][j] == null){
				j++;
			}
			if(j < map[i].length) map2[i][j] = map[i][j];
		}
		for(int i = 0; i < map.length; i++){
			int j = map[i].length-1;
			while(j > -1 && map[i][j] == null){
				j--;
			}
			if(j > -1) map2[i][j] = map[i][j];
		}
		for(int j = 0; j < map[0].length; j++){
			int i = 0;
			while(i < map.length && map[i][j] == null){
				i++;
			}
			if(i < map.length) map2[i][j] = map[i][j];
		}
		for(int j = 0; j < map[0].length; j++){
			int i = map.length-1;
			while(i > -1 && map[i][j] == null){
				i--;
			}
			if(i > -1) map2[i][j] = map[i][j];
		}
		
		for(int i = 0; i < map2.length; i++){
			for(int j = 0; j < map2[i].length; j++){
				if(map2[i][j] != null){
					result.add(map2[i][j]);
				}
			}
		}
		return result;
	}
	
	/**
	 * produces the lines that outline a blob. misses direct pixel touches
	 * @param pixels
	 * @return
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels == null || pixels.size() == 0){
			return new LinkedList<ShortPoint>();
		}
		//measure grid size needed
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels){
			if(dp.y < top){
				top = dp.y;
			}
			if(dp.y > bottom){
				bottom = dp.y;
			}
			if(dp.x < left){
				left = dp.x;
			}
			if(dp.x > right){
				right = dp.x;
			}
		}
		
		//occupy grid
		ShortPoint[][] map = new ShortPoint[right - left+3][bottom - top+3];
		for(ShortPoint dp : pixels){
			map[dp.x - left+1][dp.y - top+1] = dp;
		}
		
		//expand grid and find single pixels NOT occupied
		for(int i = 0; i < map.length; i++){
			for(int j = 0; j < map[i].length; j++){
					int count = 0;
					//count "N" = 1
					try{if(map[i-1][j] != null){
						count++;
					}}catch(Exception e){}
					//count "W" = 2
					try{if(map[i+1][j] != null){
						count++;
					}}catch(Exception e){}
					//count "S" = 3
					try{if(map[i][j+1] != null){
						count++;
					}}catch(Exception e){}
					//count "E" = 4
					try{if(map[i][j-1] != null){
						count++;
					}}catch(Exception e){}
					// Collects empty cells with 1 to 3 occupied side neighbors, which is the ring
					// just outside the blob. Cells touching the blob only at a corner have count 0
					// and are left out. One-pixel holes with all 4 sides occupied are left out
					// too.
					if(count < 4 && count > 0 && map[i][j] == null){
						result.add(new ShortPoint((short)(left+i-1),(short)(top+j-1)));
					}
				
			}
		}
		return result;
	}

	/**
	 * produces a run of contiguous pixels that outline a blob.
	 * @param pixels
	 * @return
	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels == null || pixels.size() == 0){
			return new LinkedList<ShortPoint>();
		}
		//measure grid size needed
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels){
			if(dp.y < top){
				top = dp.y;
			}
			if(dp.y > bottom){
				bottom = dp.y;
			}
			if(dp.x < left){
				left = dp.x;
			}
			if(dp.x > right){
				right = dp.x;
			}
		}
		
		//occupy grid
		ShortPoint[][] map = new ShortPoint[right - left+3][bottom - top+3];
		for(ShortPoint dp : pixels){
			map[dp.x - left+1][dp.y - top+1] = dp;
		}
		HashSet<ShortPoint> tried = new HashSet<ShortPoint>();
		int currentx = 0;
		int currenty = 0;
		ShortPoint startPoint = null;
		for(int i = 0; i < map.length; i++){
			int j = 0;
			while(j < map[i].length){
				if(map[i][j] != null){
					tried.add(map[i][j]);
					result.add(map[i][j]);
					currentx = i;
					currenty = j;
					startPoint = map[i][j];
					// Setting i past the end stops the outer scan too. The start is therefore the
					// occupied cell with the lowest x, and the lowest y within that column.
					i = map.length;
					break;
				}else{
					j++;
				}
			}
		}
		 
		 
		
		//offsets of the 8 neighbors, walked in circular order
		int[] xs = new int[8];
		// Index 0 is (0,-1); the rest run (-1,-1), (-1,0), (-1,1), (0,1), (1,1), (1,0), (1,-1), so
		// adding 4 always gives the opposite direction.
		xs[1] = -1;
		xs[2] = -1;
		xs[3] = -1;
		xs[5] = 1;
		xs[6] = 1;
		xs[7] = 1;
		int[] ys = new int[8];
		ys[0] = -1;
		ys[1] = -1;
		ys[3] = 1;
		ys[4] = 1;
		ys[5] = 1;
		ys[7] = -1;
		//walk around the border until back at the starting point
		int starti = 0;
		for(int i = 1; i != starti; i=(i+1)%8){
					int count = 0;
					//count occupied neighbors of the candidate
					for(int t = 0; t < 8; t++){
					try{if(map[currentx+xs[i]+xs[t]][currenty+ys[i]+ys[t]] != null){
						count++;
					}}catch(Exception e){}
					}
					// count always includes the current pixel, since it neighbors the candidate,
					// so count > 1 means the candidate touches at least one other pixel. Spurs
					// hanging only off the current pixel are not followed.
					try{if(map[currentx+xs[i]][currenty+ys[i]] != null && count > 1){
						if(!tried.contains(map[currentx+xs[i]][currenty+ys[i]])){
							tried.add(map[currentx+xs[i]][currenty+ys[i]]);
							result.add(map[currentx+xs[i]][currenty+ys[i]]);
							currentx+=xs[i];
							currenty+=ys[i];
							// Turning the direction index by 4 points back at the pixel just left.
							// The sweep then resumes from there, and starti ends the loop after a
							// full turn with no new pixel.
							i = (i+4)%8;
							starti = i;//new starting point
						}
						else if(map[currentx+xs[i]][currenty+ys[i]].equals(startPoint)){
							return result;
						}
					}}catch(Exception e){
						}
			}
		return result;
	}
	
	
	/**
	 * produces the perimeter, but advanced slightly to take care of "holes".
	 * @param pixels
	 * @return
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if(pixels == null || pixels.size() == 0){
			return new LinkedList<ShortPoint>();
		}
		//measure grid size needed
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixels){
			if(dp.y < top){
				top = dp.y;
			}
			if(dp.y > bottom){
				bottom = dp.y;
			}
			if(dp.x < left){
				left = dp.x;
			}
			if(dp.x > right){
				right = dp.x;
			}
		}
		
		//occupy grid
		ShortPoint[][] map = new ShortPoint[right - left+5][bottom - top+5];
		for(ShortPoint dp : pixels){
			map[dp.x - left+2][dp.y - top+2] = dp;
		}
		
		//expand grid and find single pixels NOT occupied
		LinkedList<ShortPoint> ring = new LinkedList<ShortPoint>();
		for(int i = 0; i < map.length; i++){
			for(int j = 0; j < map[i].length; j++){
					int count = 0;
					//count "N" = 1
					try{if(map[i-1][j] != null){
						count++;
					}}catch(Exception e){}
					//count "W" = 2
					try{if(map[i+1][j] != null){
						count++;
					}}catch(Exception e){}
					//count "S" = 3
					try{if(map[i][j+1] != null){
						count++;
					}}catch(Exception e){}
					//count "E" = 4
					try{if(map[i][j-1] != null){
						count++;
					}}catch(Exception e){}
					if(count < 4 && count > 0 && map[i][j] == null){
						// The ring is put into the map after the scan, so it does not count for
						// later cells of this scan. The second pass then collects the ring around
						// this enlarged shape, and one-pixel holes filled here no longer show.
						ring.add(new ShortPoint((short)(left+i-2),(short)(top+j-2)));
					}
				}
		}
		for(ShortPoint sp : ring){
			map[sp.x - left+2][sp.y - top+2] = sp;
		}
		
		for(int i = 0; i < map.length; i++){
			for(int j = 0; j < map[i].length; j++){
					int count = 0;
					//count "N" = 1
					try{if(map[i-1][j] != null){
						count++;
					}}catch(Exception e){}
					//count "W" = 2
					try{if(map[i+1][j] != null){
						count++;
					}}catch(Exception e){}
					//count "S" = 3
					try{if(map[i][j+1] != null){
						count++;
					}}catch(Exception e){}
					//count "E" = 4
					try{if(map[i][j-1] != null){
						count++;
					}}catch(Exception e){}
					if(count < 4 && count > 0 && map[i][j] == null){
						result.add(new ShortPoint((short)(left+i-2),(short)(top+j-2)));
					}
				
			}
		}
		return result;
	}

	/**
	 * picks TRUE pixels, as "filled in"
	 * @param perimeter
	 * @return
	 */
	public static LinkedList<ShortPoint> floodFill(Collection<ShortPoint> perimeter){
		if(perimeter.size() == 0){
			return new LinkedList<ShortPoint>();
		}
		
		int maxx = -9999;
		int maxy = -9999;
		int minx = 99999;
		int miny = 99999;
		for(ShortPoint sp : perimeter){
			if(sp.x > maxx){
				maxx = sp.x;
			}
			if(sp.y > maxy){
				maxy = sp.y;
			}
			if(sp.x < minx){
				minx = sp.x;
			}
			if(sp.y < miny){
				miny = sp.y;
			}
		}
		
		boolean[][] mask = new boolean[maxx-minx+1][maxy-miny+1];
		for(ShortPoint sp : perimeter){
			mask[sp.x-minx][sp.y-miny] = true;
		}
		
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		//fill in holes moving LR-LR-LR, could do TB-TB-TB
		for(int i = 0; i < mask.length; i++){
			int start = -1;
			int end = -1;
			for(int j = 0; j < mask[i].length; j++){
				if(mask[i][j]){
					if(start == -1){
						start = j;
					}
						end = Math.max(end, j);
					
				}
			}
			if(end < start){
				end = start;
			}
			// Only the first and last marked cell of a column matter, so each column is filled
			// solid between them. Example: marks at y = 2 and y = 7 give 6 points. Shapes concave
			// along y get bridged.
			for(int j = start; start > -1 && j <= end; j++){
				result.add(new ShortPoint(minx+i,miny+j));
			}
		}
		return result;
	}
	
	private static LinkedList<ShortPoint> doFloodFill(int i, int j, boolean[][] mask, int minx, int miny, int depth){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		// depth caps the recursion: each call lowers it by one, and the walk stops at 0. The mask
		// doubles as the visited set.
		if(depth == 0 || i-minx < 0 || j-miny < 0 || i-minx >= mask.length || j-miny >= mask[i-minx].length){
			return result;
		}
		if(!mask[i-minx][j-miny]){
			mask[i-minx][j-miny] = true;
			result.add(new ShortPoint(i,j));
			//recursively walk to the neighbors, accumulating any unvisited points
			//north
			try{
				result.addAll(doFloodFill(i+1, j, mask, minx, miny, depth-1));
			}catch(Exception e){}
			//south
			try{
				result.addAll(doFloodFill(i-1, j, mask, minx, miny, depth-1));
			}catch(Exception e){}
			//east
			try{
				result.addAll(doFloodFill(i, j+1, mask, minx, miny, depth-1));
			}catch(Exception e){}
			//west
			try{
				result.addAll(doFloodFill(i, j+1, mask, minx, miny, depth-1));
			}catch(Exception e){}
		}
		return result;
	}
	
	//step out lines like a flow network
	/**
	 * does step-like growth
	 * @param from
	 * @param to
	 * @param rounds
	 * @return
	 */
	public static LinkedList<ShortPoint> flow(LinkedList<ShortPoint> from, LinkedList<ShortPoint> to, int rounds){
		// With either list empty, the caller gets the from list object itself back, not a new
		// list.
		if(from.size() == 0 || to.size() == 0){
			return from;
		}
		int maxx = 0;
		int maxy = 0;
		int minx = 99999;
		int miny = 99999;
		for(ShortPoint sp : from){
			if(sp.x > maxx){
				maxx = sp.x;
			}
			if(sp.y > maxy){
				maxy = sp.y;
			}
			if(sp.y < miny){
				miny = sp.y;
			}
			if(sp.x < minx){
				minx = sp.x;
			}		}
		
		for(ShortPoint sp : to){
			if(sp.x > maxx){
				maxx = sp.x;
			}
			if(sp.y > maxy){
				maxy = sp.y;
			}
			if(sp.y < miny){
				miny = sp.y;
			}
			if(sp.x < minx){
				minx = sp.x;
			}		}
		
		int[][] map = new int[maxx-minx+3][maxy-miny+3];
		
		//occupy where the sources are
		for(ShortPoint sp : from){
			map[sp.x-minx+1][sp.y-miny+1] = 1;
		}
		
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		//occupy and add the drains
		for(ShortPoint sp : to){
			int x = sp.x-minx+1;
			int y = sp.y-miny+1;
			// Map codes: 1 is a source only, 2 a drain only, -1 a point that is both. Points that
			// are both go straight into the result.
			if(map[x][y] == 0){
				map[x][y] = 2;
			}else{
				map[x][y] = -1;
				//done
				result.add(new ShortPoint(sp.x,sp.y));
			}
		}
		
		//convert these to "magnitudes" of wetness. every neighboring empty square is a lower concentration region (-1) of the empty
		//empty squares are -1 + 10s for every neighboring source/sink source is 1, sink is -2 (single empties accumulate &normalize)
		int[][] map2 = new int[maxx-minx+3][maxy-miny+3];
		for(int i = 1; i < maxx-minx+2; i++){
			for(int j = 1; j < maxy-miny+2; j++){
				if(map[i][j] == 1){
					int count = 4;
					if(map[i-1][j] == 0){
						count--;
					}
					if(map[i+1][j] == 0){
						count--;
					}
					if(map[i][j-1] == 0){
						count--;
					}
					if(map[i][j+1] == 0){
						count--;
					}
					map2[i][j] = count;
				}else if(map[i][j] == 2){
					int count = -2;
					if(map[i-1][j] == -1){
						count+=10;
					}
					if(map[i+1][j] == -1){
						count+=10;
					}
					if(map[i][j-1] == -1){
						count+=10;
					}
					if(map[i][j+1] == -1){
						count+=10;
					}
					map2[i][j] = count;
				}else if(map[i][j] == -1){
					map2[i][j] = -1;
				}
			}
		}
		map = map2;
		//now ready to walk
		for(int r= 0; r < rounds; r++){
			map2 = new int[maxx-minx+3][maxy-miny+3];//reset the result set
			for(int i = 1; i < maxx-minx+2; i++){
				for(int j = 1; j < maxy-miny+2; j++){
					map2[i][j]+=map[i][j];
					// Values 1..9 count down by one each round. Values of 10 or more become -1 and
					// are added to the result. Zero and negative values are carried over
					// unchanged.
					if(map[i][j] < 10 && map[i][j] > 0){
						//keep traveling
						map2[i][j]=map[i][j]-1;
					}else if(map[i][j] > 4){
							map2[i][j] = -1;
							result.add(new ShortPoint(i+minx-1,j+miny-1));
							if(map[i-1][j] == -2){
								map2[i-1][j] += 10;
							}
							if(map[i+1][j] == -2){
								map2[i+1][j] += 10;
							}
							if(map[i][j-1] == -2){
								map2[i][j-1] += 10;
							}
							if(map[i][j+1] == -2){
								map2[i][j+1] += 10;
							}
					}
				}
			}
			map = map2;
		}
		return result;
	}
	
	/**
	 * standard deviation
	 * @param x
	 * @return
	 */
	public static double std(double[] x){
		double std = 0;
		double u = average(x);
		for(int i = 0; i < x.length; i++){
			std+=(u-x[i])*(u-x[i]);
		}
		// Divides by n, not n-1. Example: {1,3} has mean 2 and std 1. An empty array gives NaN.
		return Math.sqrt(std/x.length);
	}
	/**
	 * does a distance kernel that neighbors the particles. This way edges are large, corners are small
	 * does not take into account depth color yet
	 * @param radius
	 * @param field
	 * @return
	 */
	public final static double[][] sumDistanceMap(int radius, int[][] field){
		
		//build kernel
		double[][] result = new double[field.length][field[0].length];
		double[][] kernel = new double[radius*2+1][radius*2+1];
		for(int i = -radius; i <= radius; i++){
			for(int j = -radius; j <= radius; j++){
				kernel[i+radius][j+radius] = 1.0/((i*i+j*j)+1);
			}
		}
		// With radius 1, side neighbors weigh 0.5, diagonals 1/3 and the center -2. Inside a
		// uniform field of value v, the sum is v*(2 + 4/3 - 2) = 4v/3. Near the edge, skipped
		// reads lower the positive part.
		kernel[radius][radius] = -2;
		//multiplication equation
		for(int i = 0; i < field.length; i++){
			for(int j = 0; j < field[i].length;j++){
				double sum = 0;
				for(int k = -radius; k <= radius; k++){
					for(int l = -radius; l <= radius; l++){
						try{
							sum+=field[i+k][j+l]*kernel[radius+k][radius+l];
						}catch(Exception e){
							
						}
					}
				}
				result[i][j] = sum;
			}
		}
		return result;
	}
	
	public final static BufferedImage arrayToImage(double[][] arr){
		
		// TheMax starts at 0, so the scaling relies on at least one positive value. The largest
		// value maps to 65535.
		double TheMax = 0;
		double[] vals = new double[arr.length*arr[0].length];
		//convert from 2d to 1d
		for(int i = 0; i < arr.length; i++){
			for(int j = 0; j < arr[i].length;j++){
				if(arr[i][j] > TheMax){
					TheMax = arr[i][j];
				}
				// The source is indexed [x][y], and vals is laid out row by row (y*width + x)
				// because setPixels expects that order.
				vals[j*arr.length+i] = arr[i][j];
			}
		}
		
		//normalize
		for(int i = 0; i < vals.length; i++){
			vals[i]/=TheMax;
			vals[i]*=Math.pow(2,16)-1;
		}
		
		//load into new buffered image, return
		BufferedImage img = new BufferedImage(arr.length,arr[0].length,BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr = img.getRaster();
		wr.setPixels(0,0,arr.length,arr[0].length, vals);
		return img;
		
	}
	
	public final static BufferedImage gaussianBlur(final int radius, final BufferedImage img){
		//get weights
		double[] kernel = new double[radius*2+1];
		double total = 0;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		for(int i = 0; i < kernel.length; i++){
			// Samples fall at x = 1..2r+1 around mu = r+1 with sigma r/2. For r = 2 the largest
			// weight is kernel[2], the middle tap. Radius 0 makes sigma 0
			// and every weight NaN.
			double val = getGaussianPDF((radius+1.0),(double)(radius)*0.5,i+1);//radius/2 should basically be sigma
			total+=val;
			kernel[i] = val;
		}
		//normalize weights
		for(int i = 0; i < kernel.length;i++){
			kernel[i]/=total;
		}
		
		//apply blurring
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				vals[j*img.getWidth()+i] = rast.getSample(i,j,0);
				vals2[j*img.getWidth()+i] = rast.getSample(i,j,0);
			}
		}
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster rast2 = result.getRaster();
		//horizontally
		for(int y = 0; y < img.getHeight(); y++){
			for(int x = radius; x < img.getWidth()-radius; x++){
				double val = 0;
				//horizontal movement (+ or - 1)
				for(int j = -radius; j <= radius; j++){
					val+=kernel[j+radius]*vals[y*img.getWidth()+x+j];
				}
				vals2[y*img.getWidth()+x] = (int)val;
			}
		}
		// The horizontal pass skips radius columns on each side, and this pass skips radius rows
		// at top and bottom. Top and bottom strips therefore keep the raw input, and side strips
		// are blurred vertically only.
		for(int x = 0; x < img.getWidth(); x++){
			for(int y = radius; y < result.getHeight()-radius; y++){
				//vertical movement (+ or - 1)
				double val = 0;
				for(int j = -radius; j <= radius; j++){
					val+=(kernel[j+radius]*vals2[(y+j)*img.getWidth()+x]);
				}
				vals[y*img.getWidth()+x]=(int)val;
			}
		}
		rast2.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	
	
	
	
	public final static BufferedImage filterBlurAndBackgroundSubtraction(final int radius, final int threshold, final BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		
		//apply blurring
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				vals[j*img.getWidth()+i] = rast.getSample(i,j,0);
				vals2[j*img.getWidth()+i] = rast.getSample(i,j,0);
			}
		}
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster rast2 = result.getRaster();
		//horizontally
		for(int y = 0; y < img.getHeight(); y++){
			for(int x = radius; x < img.getWidth()-radius; x++){
				double val = 0;
				int count = 0;
				//horizontal movement (+ or - 1)
				for(int j = -radius; j <= radius; j++){
					if(Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x]) < threshold){
					val+=(double)(vals[y*img.getWidth()+x+j]);
						count++;
					}
				}
				// The same rule holds here: a threshold of 0 or less leaves count at 0 and stores
				// 0.
				vals2[y*img.getWidth()+x] = (int)(val/count);
			}
		}
		for(int x = 0; x < img.getWidth(); x++){
			for(int y = radius; y < result.getHeight()-radius; y++){
				//vertical movement (+ or - 1)
				int count = 0;
				double val = 0;
				for(int j = -radius; j <= radius; j++){
					if(Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x]) < threshold){
						val+=(double)(vals2[(y+j)*img.getWidth()+x]);
							count++;
						}
				}
				vals[y*img.getWidth()+x]=(int)(val/count);
			}
		}
		
		//blur the entire image!
		int smoothe = (int)20;
		// A 41x41 kernel with mean 20 and sigma 10, using integer division, so weights peak at the
		// center index.
		double[][] gweights = new double[smoothe*2+1][smoothe*2+1];
		
		//get weights
		double total = 0;
		for(int i = 0; i < (int)(smoothe*2+1); i++){
			for(int j = 0; j < smoothe*2+1; j++){
				gweights[i][j] = getGaussianPDF(smoothe, smoothe/2, i)*getGaussianPDF(smoothe, smoothe/2,j);
				total+=gweights[i][j];
			}
		}
		for(int i = 0; i < gweights.length; i++){
			for(int j = 0; j < gweights.length; j++){
				gweights[i][j]/=total;
			}
		}
		
		//subtract the background (blurred image) out from the filtered image
		for(int x = 0; x < img.getWidth(); x++){
			for(int y = 0; y < result.getHeight(); y++){
				double val = 0;
				double tot = 0;
				for(int j = -smoothe; j <= smoothe; j++){
					for(int k = -smoothe; k <= smoothe; k++){
							if(y+j > -1 && y+j < img.getHeight() && x+k > -1 && x+k < img.getWidth()){
								// The kernel is symmetric, so reading gweights as [k][j] here and
								// [j][k] below gives the same weight. Dividing by tot, the sum of
								// the in-bounds weights only, keeps the background from darkening
								// near image edges.
								val+=vals2[(y+j)*img.getWidth()+x+k]*gweights[k+smoothe][j+smoothe];
								tot+=gweights[j+smoothe][k+smoothe];
							}
					}
				}
				// Every pixel gets the blurred background subtracted and is then zeroed if below
				// 50000.
				vals[y*img.getWidth()+x] = (int)Math.max(0,vals[y*img.getWidth()+x]-val/(tot));
				if(vals[y*img.getWidth()+x] < 50000){
					vals[y*img.getWidth()+x] = 0;
				}
			}
		}
		
		
		rast2.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	
	
	
	
	public final static BufferedImage filterBlur(final int radius, final int threshold, final BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		
		//apply blurring
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				vals[j*img.getWidth()+i] = rast.getSample(i,j,0);
				vals2[j*img.getWidth()+i] = rast.getSample(i,j,0);
			}
		}
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster rast2 = result.getRaster();
		//horizontally
		for(int y = 0; y < img.getHeight(); y++){
			for(int x = radius; x < img.getWidth()-radius; x++){
				double val = 0;
				int count = 0;
				//horizontal movement (+ or - 1)
				for(int j = -radius; j <= radius; j++){
					// threshold must be above 0. The center then always passes its own test, so
					// count is at least 1. With threshold 0 or less, count is 0 and the cast of
					// 0/0 stores 0.
					if(Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x]) < threshold){
					val+=(double)(vals[y*img.getWidth()+x+j]);
						count++;
					}
				}
				vals2[y*img.getWidth()+x] = (int)(val/count);
			}
		}
		for(int x = 0; x < img.getWidth(); x++){
			for(int y = radius; y < result.getHeight()-radius; y++){
				//vertical movement (+ or - 1)
				int count = 0;
				double val = 0;
				for(int j = -radius; j <= radius; j++){
					if(Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x]) < threshold){
						val+=(double)(vals2[(y+j)*img.getWidth()+x]);
							count++;
						}
				}
				vals[y*img.getWidth()+x]=(int)(val/count);
			}
		}
		rast2.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);

		return result;
	}
	
	/**
	 * gets the ratio of the area over the squared quarter-"perimeter", where the perimeter is the total number of visible edges.
	 * @param pixs
	 * @return
	 */
	public final static double compactness(LinkedList<DoublePoint> pixs){
		if(pixs.size() > 0){
			// Area over the squared quarter edge count, which is 1 for any square. Example: 3x3
			// gives 9/(12/4)² = 1, and 1x4 gives 4/(10/4)² = 0.64.
			return pixs.size()/Math.pow(perimeter(pixs)/4.0,2);
		}
		return 0;
	}
	
	/**
	 * gets the ratio of the area over the squared quarter-"perimeter", where the perimeter is the total number of visible edges.
	 * @param pixs
	 * @return
	 */
	public final static double compactnessShort(LinkedList<ShortPoint> pixs){
		if(pixs.size() > 0){
			return pixs.size()/Math.pow(perimeterShort(pixs)/4.0,2);
		}
		return 0;
	}

	
	public final static int perimeter(LinkedList<DoublePoint> pixs){
		if(pixs.size() == 0){
			return 0;
		}
		int count = 0;
		//measure grid size needed
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(DoublePoint dp : pixs){
			if((int)dp.y < top){
				top = (int)dp.y;
			}
			if((int)dp.y > bottom){
				bottom = (int)dp.y;
			}
			if((int)dp.x < left){
				left = (int)dp.x;
			}
			if((int)dp.x > right){
				right = (int)dp.x;
			}
		}
		
		//occupy grid
		boolean[][] map = new boolean[right - left+3][bottom - top+3];
		for(DoublePoint dp : pixs){
			// Coordinates are truncated to int, so points within the same unit cell share a cell
			// and count once.
			map[(int)dp.x - left+1][(int)dp.y - top+1] = true;
		}
		
		//count the edges of occupied pixels that face an empty pixel
		for(int i = 0; i < map.length; i++){
			for(int j = 0; j < map[i].length; j++){
				if(map[i][j]){
					try{if(!map[i-1][j]){
						count++;
					}}catch(Exception e){}
					try{if(!map[i+1][j]){
						count++;
					}}catch(Exception e){}
					try{if(!map[i][j-1]){
						count++;
					}}catch(Exception e){}
					try{if(!map[i][j+1]){
						count++;
					}}catch(Exception e){}
				}
			}
		}
		return count;
	}
	
	/**
	 * @param pixs
	 * @return the number of visible edges
	 */
	public final static int perimeterShort(LinkedList<ShortPoint> pixs){
		if(pixs.size() == 0){
			return 0;
		}
		int count = 0;
		//measure grid size needed
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixs){
			if(dp.y < top){
				top = dp.y;
			}
			if(dp.y > bottom){
				bottom = dp.y;
			}
			if(dp.x < left){
				left = dp.x;
			}
			if(dp.x > right){
				right = dp.x;
			}
		}
		
		//occupy grid
		boolean[][] map = new boolean[right - left+3][bottom - top+3];
		for(ShortPoint dp : pixs){
			map[dp.x - left+1][dp.y - top+1] = true;
		}
		
		//count the edges of occupied pixels that face an empty pixel
		for(int i = 0; i < map.length; i++){
			for(int j = 0; j < map[i].length; j++){
				if(map[i][j]){
					try{if(!map[i-1][j]){
						count++;
					}}catch(Exception e){}
					try{if(!map[i+1][j]){
						count++;
					}}catch(Exception e){}
					try{if(!map[i][j-1]){
						count++;
					}}catch(Exception e){}
					try{if(!map[i][j+1]){
						count++;
					}}catch(Exception e){}
				}
			}
		}
		return count;
	}
	
	
	/**
	 * this can be slow for larger cells.
	 * @param pixs
	 * @param img
	 * @param max_layer
	 * @return
	 */
	public final static double perimeterAvgIntensity(LinkedList<ShortPoint> pixs, BufferedImage img, int max_layer){
		if(pixs.size() == 0){
			return 0.0;
		}
		int count = 0;
		//measure grid size needed
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for(ShortPoint dp : pixs){
			if(dp.y < top){
				top = dp.y;
			}
			if(dp.y > bottom){
				bottom = dp.y;
			}
			if(dp.x < left){
				left = dp.x;
			}
			if(dp.x > right){
				right = dp.x;
			}
		}
		
		//occupy grid with extra space around it for later neighbor detection
		boolean[][] map = new boolean[right - left+5][bottom - top+5];
		for(ShortPoint dp : pixs){
			map[dp.x - left+1][dp.y - top+1] = true;
		}
		
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		//expand grid and find single pixels NOT occupied
		for(int layer = 0; layer < max_layer; layer++){
			for(int i = 0; i < map.length; i++){
				for(int j = 0; j < map[i].length; j++){
					if(!map[i][j]){
						count = 0;
						try{if(map[i-1][j]){
							count++;
						}}catch(Exception e){}
						try{if(map[i+1][j]){
							count++;
						}}catch(Exception e){}
						try{if(map[i][j-1]){
							count++;
						}}catch(Exception e){}
						try{if(map[i][j+1]){
							count++;
						}}catch(Exception e){}
						if(count > 0){
							result.add(new ShortPoint(left-1+i, top-1+j));
						}
					}
				}
			}
		}
		//average all points
		double avg = 0;
		for(ShortPoint sp : result){
			avg+=gray(img, sp.x, sp.y);
		}
		
		return (avg/result.size());
	}

	
	
	/**
	 * Coordinates outside the raster read as 0, the same as a black pixel. Border callers rely on
	 * this instead of checking bounds.
	 */
	public final static int gray(final BufferedImage img, int x, int y){
		try{
		Raster rast = img.getRaster();
		int val = -1;
		try{
			val = rast.getSample(x,y,0);
			return val;
		}catch(Exception e){
		}
		return 0;
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * takes the root-mean-square difference between a point and its 8-neighborhood
	 * @param img
	 * @param x
	 * @param y
	 * @return
	 */
	public final static int gradient(final BufferedImage img, int x, int y){
		Raster rast = img.getRaster();
		int count = 0;
		double val = 0;
		int spotVal = rast.getSample(x,y,0);
		// The center counts as one of the 9 samples with difference 0. Example: center 10 with all
		// neighbors 13 gives sqrt(8*9/9) ≈ 2.8, truncated to 2.
		for(int i = -1; i <= 1; i++){
			for(int j = -1; j <= 1; j++){
				try{
					val+=Math.pow((rast.getSample(x+i,y+j,0)-spotVal),2);
					count++;
				}catch(Exception e){
			
				}
			}
		}
		if(count > 0){
			return (int)Math.sqrt(val/count);
		}
		return 0;
	}
	
	/**
	 * Convolutes, at a particular x,y point, the Sobel operation. this should be relatively slow if fed to a whole image class, should be used for highly sparse analyses only
	 * @param img
	 * @param x
	 * @param y
	 * @return
	 */
	public final static int sobel(final BufferedImage img, int x, int y){
		Raster rast = img.getRaster();
		int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
		int sumGx = 0;
		int sumGy = 0;
		for(int i = -1; i <= 1; i++){
			for(int j = -1; j <= 1; j++){
				try{
				sumGx+=(rast.getSample(x+i,y+j,0))*Gx[i+1][j+1];
				sumGy+=(rast.getSample(x+i,y+j,0))*Gy[i+1][j+1];
				}catch(Exception e){
			
				}
			}
		}
		// Clamped to the 16-bit maximum. Samples outside the image are skipped, so they add
		// nothing to either sum.
		int val = (int)Math.min(Math.pow(2,16)-1, Math.sqrt((sumGx*sumGx+sumGy*sumGy)));
		return val;
	}
	
	
	/**
	 * makes a new int[x][y] from the passed in BufferedImage (just a helper function)
	 * @param img
	 * @return
	 */
	public static int[][] getIntArray(BufferedImage img){
		int[][] vals = new int[img.getWidth()][img.getHeight()];
		Raster rast = img.getRaster();
		for(int x = 0; x < img.getWidth(); x++){
			for(int y = 0; y < img.getHeight(); y++){
				vals[x][y] = rast.getSample(x,y,0);
			}
		}
		return vals;
	}
	
	/**
	 * bridges empty spaces on the lines, but doesn't fill blank areas. (use flood-fill)
	 * @param list
	 * @return
	 */
	public final static LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list){
		double top = 9999999999.0;
		double left = 9999999999.0;
		double right = 0;
		double bottom = 0;
		for(DoublePoint dp : list){
			if(dp.y < top){
				top = dp.y;
			}
			if(dp.y > bottom){
				bottom = dp.y;
			}
			if(dp.x < left){
				left = dp.x;
			}
			if(dp.x > right){
				right = dp.x;
			}
		}
		// Only an empty list leaves right below left. In that case the input list itself is
		// returned.
		if(right < left || bottom < top){
			return list;
		}
		boolean[][] map = new boolean[(int)(right-left)+3][(int)(bottom-top)+3];
		for(DoublePoint dp : list){
			map[(int)(dp.x-left)+1][(int)(dp.y-top)+1] = true;
		}
		LinkedList<DoublePoint> newPoints = new LinkedList<DoublePoint>();
		for(int i = 0; i < map.length; i++){
			for(int j = 0; j < map[i].length; j++){
				if(!map[i][j]){
					int count = 0;
					for(int a = -1; a <= 1; a++){
						for(int b = -1; b <= 1; b++){
							try{if(map[i+a][j+b]){
								count++;
							}}catch(Exception e){
								
							}
						}
					}
					// An empty cell is bridged when more than 3 of its 8 neighbors are set. The
					// cell itself is empty, so it never adds to count.
					if(count > 3){
						newPoints.add(new DoublePoint(left+i-1,top+j-1));
					}
				}
			}
		}
		// Only the new points are returned; callers add them to the original list themselves.
		return newPoints;
	}
	
	/**
	 * adds 1 pixel buffer around all points
	 * @param list
	 * @return
	 */
	public final static LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list){
		HashSet<String> positions = new HashSet<String>();
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		for(ShortPoint sp : list){
			for(int i = -1; i <= 1; i++){
				for(int j = -1; j <= 1; j++){
					// The "x,y" strings let the HashSet drop duplicates among overlapping 3x3
					// blocks. Output order follows the set, not the input. Short.parseShort throws
					// if a coordinate ±1 leaves the short range.
					positions.add(sp.x+i+","+(sp.y+j));
				}
			}
		}
		for(String s : positions){
			result.add(new ShortPoint(Short.parseShort(s.split(",")[0]),Short.parseShort(s.split(",")[1])));
		}
		return result;
	}
	
	/**
	 * removes the perimeter of a blob.
	 * @param list
	 * @return
	 */
	public final static LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		result.addAll(list);
		result.removeAll(outline(list));
		return result;
	}
	
	
	/**
	 * a quick method to fill holes defined by the perimeter pixels
	 * does not bridge gaps, just fills holes
	 * should only be used on small holes! 
	 */
	public final static LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter){
		// The input border is filled column by column, then traced again, so the result is a
		// border list, not the filled pixels.
		return Static.contiguousPerimeterPixels(Static.floodFill(perimeter));
	}
	
	/**
	 * gets the average pixel value for the entire image.
	 */
	public final static int computeImageAverage(BufferedImage img){
		// A long total is used because 65535 summed over a million pixels is about 6.6e10, past
		// the int range.
		long average = 0;
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				average+=gray(img,i,j);
			}
		}
		
		return (int)(average/(img.getWidth()*img.getHeight()));
	}
	
	/**
	 * sets spotchecks all over the screen for averages
	 * @param img
	 * @return
	 */
	public final static int[][] averageGrids(BufferedImage img){
		int size = Math.max(1,Math.min(img.getWidth(),img.getHeight())/120);
		if(size < 2)
			size = 2;
		long[][] averages = new long[size][size];
		int[][] averages2 = new int[size][size];
		// The +1 keeps i/xspacing below size at the last pixel. Example: 640x480 gives size 4,
		// xspacing 161 and yspacing 121, and 639/161 = 3.
		int xspacing = img.getWidth()/size+1;
		int yspacing = img.getHeight()/size+1;
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				averages[i/xspacing][j/yspacing]+=gray(img, i,j);
			}
		}
		for(int i = 0;i < size; i++){
			for(int j = 0; j < size; j++){
				averages2[i][j] = (int)(averages[i][j]/(xspacing*yspacing));
			}
		}
		return averages2;
	}
	
	/**
	 * gets the buffered image in grayscale (for small amounts of data particularly)
	 * @param img
	 * @return
	 */
	public final static BufferedImage getGrayscale(final BufferedImage img){
		BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
		img2.getGraphics().drawImage(img, 0, 0, null);
		return img2;
	}
	
	/**
	 * min-gray values are set to black, max-gray values are set to white. for 16-bit images this is still correct
	 * @param current
	 * @return
	 */
	public static BufferedImage adjustMinMax(final BufferedImage current){
		//find brightest pixel
		BufferedImage gray = new BufferedImage(current.getColorModel(), current.copyData(null), current.isAlphaPremultiplied(), null);
		if(current.getType() != BufferedImage.TYPE_USHORT_GRAY){
			gray = getGrayscale(current);
		}
		BufferedImage img = new BufferedImage(current.getWidth(),current.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
		int min = 65535;
		int maximum = 0;
		WritableRaster rast = (WritableRaster)gray.getRaster();
		for(int i = 0; i < current.getWidth(); i++){
			for(int j = 0; j < current.getHeight(); j++){
				int val = rast.getSample(i,j,0);
				if(val < min){
					min = val;
				}
				if(val > maximum){
					maximum = val;
				}
			}
		}
		//modulate to the maximum:
		float rat = 65535f/(maximum-min);
		for(int i = 0; i < current.getWidth(); i++){
			for(int j = 0; j < current.getHeight(); j++){
				// When the input is already TYPE_USHORT_GRAY, gray is a copy of the caller's image,
				// so this stretch leaves the caller's pixels untouched before the copy into img.
				rast.setSample(i,j,0,Math.min(65535f,rat*(rast.getSample(i,j,0)-min)));
			}
		}
		img.getGraphics().drawImage(gray, 0, 0, null);
		return img;
	}
	/**
	 * gets the center of mass of the passed in points
	 * @param list
	 * @return
	 */
	public static DoublePoint getCOM(LinkedList<DoublePoint> list){
		double x = 0;
		double y = 0;
		for(DoublePoint dp : list){
			x+=dp.x;
			y+=dp.y;
		}
		// An empty list gives NaN for both coordinates.
		return new DoublePoint(x/list.size(), y/list.size());
	}
	
	/**
	 * gets the center of mass for the short-sized points
	 * @param list
	 * @return
	 */
	public static DoublePoint getCOMShort(LinkedList<ShortPoint> list){
		double x = 0;
		double y = 0;
		for(ShortPoint dp : list){
			x+=(double)dp.x;
			y+=(double)dp.y;
		}
		return new DoublePoint(x/list.size(), y/list.size());
	}
	
	public static int[][] duplicate(int[][] arr){
		// Assumes every row has the length of row 0.
		int[][] result = new int[arr.length][arr[0].length];
		for(int i = 0; i < result.length; i++){
			for(int j = 0; j < result[i].length; j++){
				result[i][j] = arr[i][j];
			}
		}
		return result;
	}
	
	public static LinkedList<LinkedList<Cell>> splitList(LinkedList<Cell> cells, int size){
		LinkedList<LinkedList<Cell>> split = new LinkedList<LinkedList<Cell>>();
		for(int i = 0; i < size; i++){
			split.add(new LinkedList<Cell>());
		}
		int index = 0;
		for(Cell c : cells){
			// Cells are dealt round-robin. Example: 5 cells into 2 lists give indices [0,2,4] and
			// [1,3]. size must be at least 1 whenever cells is non-empty.
			split.get(index%size).add(c);
			index++;
		}
		return split;
	}
	
	
	public static int maxGradient(final BufferedImage current, int i, int j){
		int val = Static.gray(current, i, j);
		// Starts at 0, so only drops from the center to a darker side neighbor count. The result
		// is never negative.
		int max_gradient = 0;
		if(i-1 >= 0){
			max_gradient = Math.max(max_gradient,val - Static.gray(current, i-1, j));
		}
		if(j-1 >= 0){
			max_gradient = Math.max(max_gradient,val - Static.gray(current, i, j-1));
		}
		if(i+1 < current.getWidth()){
			max_gradient = Math.max(max_gradient,val - Static.gray(current, i+1, j));
		}
		if(j+1 < current.getHeight()){
			max_gradient = Math.max(max_gradient,val - Static.gray(current, i, j+1));
		}
		return max_gradient;
		 
	}
	
	public static int minimumBrightness(BufferedImage img, int x, int y, int radius){
		// Returns 65535 when the whole window lies outside the image.
		int min = 65535;
		for(int i = x-radius; i <= x+radius; i++){
			for(int j = y-radius; j <= y+radius; j++){
				if(i > -1 && j > -1 && i < img.getWidth() && j < img.getHeight()){
					int val = Static.gray(img,i,j);
					if(val < min){
						min = val;
					}
				}
			}
		}
		return min;
	}
	
	/**
	 * gets the average local gradient magnitude over the neighboring points in the 8 square around any point. no filters.
	 */
	public static BufferedImage getGradientTransformed(BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		
		//get vectors
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				int times = 0;
				int value = 0;
				for(int x = -1; x <= 1; x++){
					for(int y = -1; y <= 1; y++){
						try{if(x != 0 || y != 0){
							value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
							times++;
						}}catch(Exception e){
						}
					}
				}
				vals[j*img.getWidth()+i] = value/times;
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	public static BufferedImage getSobelTransformed(final BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
		// The one-pixel image border is never computed and stays 0. The 0.5 factor halves the
		// magnitude before the clamp.
		for(int x = 1; x < img.getWidth()-1; x++){
			for(int y = 1; y < img.getHeight()-1; y++){
				double sumGx = 0;
				double sumGy = 0;
				for(int i = -1; i <= 1; i++){
					for(int j = -1; j <= 1; j++){
						try{
						sumGx+=(rast.getSample(x+i,y+j,0))*Gx[i+1][j+1]*0.5;
						sumGy+=(rast.getSample(x+i,y+j,0))*Gy[i+1][j+1]*0.5;
						}catch(Exception e){
					
						}
					}
				}
				vals[y*img.getWidth()+x] = (int)(Math.max(0,Math.min(Math.pow(2,16)-1, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	public static BufferedImage getNegative(final BufferedImage img2){
		BufferedImage result = new BufferedImage(img2.getWidth(),img2.getHeight(), img2.getType());
		Raster rast = img2.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		for(int x = 0; x < img2.getWidth(); x++){
			for(int y = 0; y < img2.getHeight(); y++){
			// Assumes 16-bit samples, so 0 and 65535 swap.
			wr.setSample(x,y,0,max-rast.getSample(x,y,0));
			}
		}
		return result;
	}
	
	public static BufferedImage getSobelTransformed2(BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
		for(int x = 1; x < img.getWidth()-1; x++){
			for(int y = 1; y < img.getHeight()-1; y++){
				double sumGx = 0;
				double sumGy = 0;
				for(int i = -1; i <= 1; i++){
					for(int j = -1; j <= 1; j++){
						try{
						sumGx+=(rast.getSample(x+i,y+j,0))*Gx[i+1][j+1]*0.5;
						sumGy+=(rast.getSample(x+i,y+j,0))*Gy[i+1][j+1]*0.5;
						}catch(Exception e){
					
						}
					}
				}
				vals[y*img.getWidth()+x] = (int)(Math.max(0,Math.min(Math.pow(2,16)-1, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
			}
		}
		//drop any value that has a much stronger value within 5 pixels
		for(int x = 0; x < img.getWidth(); x++){
			for(int y = 0; y < img.getHeight(); y++){
				int val = vals[y*img.getWidth()+x];
				for(int i = -5; i <= 5; i++){
					for(int j = -5; j <= 5; j++){
						int nearby = 0;
						try{
							// Offsets past any edge of the image count as 0.
							if(x+i > -1 && x+i < img.getWidth())
								nearby = vals[(y+j)*img.getWidth()+(x+i)];
						}catch(Exception e){
							
						}
						// A pixel is zeroed when anything in its 11x11 window exceeds 1.5 times
						// it. Example: 100 next to 151 becomes 0, and 100 next to 150 survives.
						if(nearby > val*1.5){
							val = 0;
							break;
						}
					}
					if(val == 0){
						break;
					}
				}
				vals2[y*img.getWidth()+x] = val;
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals2);
		return result;
	}
	
	public static BufferedImage getSobelTransformed3(BufferedImage img2){
		int[] vals = new int[img2.getWidth()*img2.getHeight()];
		BufferedImage result = new BufferedImage(img2.getWidth(),img2.getHeight(), img2.getType());
		Raster rast = img2.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
		for(int x = 1; x < img2.getWidth()-1; x++){
			for(int y = 1; y < img2.getHeight()-1; y++){
				double sumGx = 0;
				double sumGy = 0;
				for(int i = -1; i <= 1; i++){
					for(int j = -1; j <= 1; j++){
						try{
						sumGx+=(rast.getSample(x+i,y+j,0))*Gx[i+1][j+1]*0.5;
						sumGy+=(rast.getSample(x+i,y+j,0))*Gy[i+1][j+1]*0.5;
						}catch(Exception e){
					
						}
					}
				}
				// Only pixels under 20000 in the input get an edge value; brighter pixels stay 0.
				if(rast.getSample(x,y,0) < 20000){
					vals[y*img2.getWidth()+x] = (int)(Math.max(0,Math.min(Math.pow(2,16)-1, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
				}
			}
		}
		wr.setSamples(0,0,img2.getWidth(),img2.getHeight(),0,vals);
		return result;
	}
	
	public static BufferedImage thresholded(BufferedImage img2, int threshold){
		int[] vals = new int[img2.getWidth()*img2.getHeight()];
		BufferedImage result = new BufferedImage(img2.getWidth(),img2.getHeight(), img2.getType());
		Raster rast = img2.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		for(int x = 0; x < img2.getWidth(); x++){
			for(int y = 0; y < img2.getHeight(); y++){
				// Strictly above threshold becomes 65535 and everything else 0, so the output is
				// binary.
				if(rast.getSample(x,y,0) > threshold){
					vals[y*img2.getWidth()+x] = Static.max;
				}
			}
		}
		wr.setSamples(0,0,img2.getWidth(),img2.getHeight(),0,vals);
		return result;
	}
	
	
	public static BufferedImage getInvertedGradient(BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		
		int maxVal = 0;
		//get vectors
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				int times = 0;
				int value = 0;
				for(int x = -1; x <= 1; x++){
					for(int y = -1; y <= 1; y++){
						try{if(x != 0 || y != 0){
							value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
							times++;
						}}catch(Exception e){
						}
					}
				}
				// Out-of-bounds reads throw and are skipped, so corners average over 3 neighbors
				// and edges over 5.
				vals[j*img.getWidth()+i] = value/times;
				maxVal = Math.max(maxVal,value/times);
			}
		}
		
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				// Steepest pixels map to 0 and flat ones to 65535. On a uniform image maxVal is 0,
				// the ratio is NaN, its cast is 0, and every pixel becomes 65535.
				vals[j*img.getWidth()+i] = max-((int)((double)max*((double)vals[j*img.getWidth()+i]/(double)maxVal)));
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	public static BufferedImage getGradientTransformedNormalized(BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		
		int maxVal = 0;
		//get vectors
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				int times = 0;
				int value = 0;
				for(int x = -1; x <= 1; x++){
					for(int y = -1; y <= 1; y++){
						try{if(x != 0 || y != 0){
							value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
							times++;
						}}catch(Exception e){
						}
					}
				}
				vals[j*img.getWidth()+i] = value/times;
				maxVal = Math.max(maxVal,value/times);
			}
		}
		
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				// Scaled so the steepest pixel reaches 65535. A uniform image gives maxVal 0 and
				// every pixel 0.
				vals[j*img.getWidth()+i] = (int)((double)max*((double)vals[j*img.getWidth()+i]/(double)maxVal));
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		
		int maxVal = 0;
		//get vectors
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				int value = 0;
				for(int x = -1; x <= 1; x++){
					for(int y = -1; y <= 1; y++){
						try{if(x != 0 || y != 0){
							value = Math.max(value,Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0)));
						}}catch(Exception e){
						}
					}
				}
				vals[j*img.getWidth()+i] = value;
				maxVal = Math.max(maxVal,value);
			}
		}
		
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				vals[j*img.getWidth()+i] = (int)((double)max*((double)vals[j*img.getWidth()+i]/(double)maxVal));
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	public static BufferedImage getGradientTransformedThresholded(BufferedImage img, int threshold){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		BufferedImage result = new BufferedImage(img.getWidth(),img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		//restrictions:
		//assume on 2D grid (using array[width][height])
		WritableRaster wr = result.getRaster();
		
		int maxVal = 0;
		//get vectors
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				int value = 0;
				for(int x = -1; x <= 1; x++){
					for(int y = -1; y <= 1; y++){
						try{if(x != 0 || y != 0){
							value = Math.max(value,Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0)));
						}}catch(Exception e){
						}
					}
				}
				if(value <= threshold){
					value = 0;
				}
				vals[j*img.getWidth()+i] = value;
				maxVal = Math.max(maxVal,value);
			}
		}
		
		for(int i = 0; i < img.getWidth(); i++){
			for(int j = 0; j < img.getHeight(); j++){
				vals[j*img.getWidth()+i] = (int)((double)max*((double)vals[j*img.getWidth()+i]/(double)maxVal));
			}
		}
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	
	
public static void paintOnGraphics(Graphics2D g2, final BufferedImage todraw, final boolean color_by_score, boolean showImage, boolean showAllTraces, boolean showTags, boolean goodOnly, LinkedList<String> messages, double zoom, int centerx, int centery, final Collection<Cell> cellList, int index, Cell currentlySelected){
		int r;
		int gr;
		int b;
		int a;
		Color[] colors = {Color.red.darker().darker(), Color.blue, Color.green, Color.cyan, Color.blue.darker(), Color.red, Color.green.darker().darker(), Color.yellow, Color.red.brighter().brighter(), Color.yellow.darker(), Color.orange, Color.magenta.brighter()};
		// Everything up to the messages is drawn in zoomed image coordinates. The inverse scale
		// below restores the transform so messages draw at fixed size.
		g2.scale(zoom,zoom);
		if(todraw != null && showImage){
			g2.drawImage(todraw,-centerx, -centery,null);
		}else if(todraw != null){
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0,0,todraw.getWidth(),todraw.getHeight());
		}
		for(Cell c : cellList){
			r = 0;
			gr = 0;
			b = 0;
			a = 130;
			if(currentlySelected != null && currentlySelected.id == c.id){
				r = 225;
				b = 225;
				gr = 225;
				a = 155;
			}else if(!color_by_score || c.getStats(index) == null){
				r = colors[c.id%colors.length].getRed();
				gr = colors[c.id%colors.length].getGreen();
				b = colors[c.id%colors.length].getBlue();
				
			}else{
				// Fate score bands: above 0.5 green, above 0.3 green with red, above 0.1 yellow,
				// above 0.03 pale red, otherwise red.
				if(c.getStats(index).fate_score > 0.5){
					gr = 255;
					r = 0;
				}else if(c.getStats(index).fate_score > 0.3){
					gr = 255;
					r = 140;
					b = 50;
				}else if(c.getStats(index).fate_score > 0.1){
					gr = 255;
					r = 255;
				}else if(c.getStats(index).fate_score > 0.03){
					gr = 125;
					r = 255;
					b = 125;
				}else{
					gr = 0;
					r = 255;
				}
				a = 200;
			}
			g2.setColor(new Color(r,gr,b,a));
			for(Waypoint w : c.waypoints){
				if(w.contains(index)){
					g2.drawLine((int)w.x1,(int)w.y1,(int)w.x2,(int)w.y2);
					DoublePoint thePoint = w.getPoint(index);
					g2.fillOval((int)thePoint.x-1, (int)thePoint.y-1, 3, 3);
				}
			}
			if(c.points.get(index) != null && c.points.get(index).size() > 0){
				DoublePoint cnew = c.getCenter(index);
				int[] xs = new int[c.points.get(index).size()];
				int[] ys = new int[c.points.get(index).size()];
				for(int i = 0; i < xs.length; i++){
					xs[i] = (int)Math.round(c.points.get(index).get(i).x);
					ys[i] = (int)Math.round(c.points.get(index).get(i).y);
				}
				g2.fillPolygon(xs,ys,xs.length);
				if(showTags){
					g2.setFont(new Font("Calibri",Font.PLAIN,10));
					if(index == c.Tenter){
						g2.setColor(Color.yellow);
						g2.drawString("e", xs[0], ys[0]);
					}
					if(index == c.Tgone-1){
						g2.setColor(Color.red);
						g2.drawString("->", xs[0], ys[0]);
					}
					if(index == c.Tdie-1){
						g2.setColor(Color.red);
						g2.drawString("x", xs[0], ys[0]);
					}
					if(index == c.Tdiv-1){
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("-<", xs[0], ys[0]);
					}
					if(index == c.Tbirth){
						g2.setColor(Color.GREEN.brighter());
						g2.drawString("!", xs[0], ys[0]);
					}
				}
				if(showAllTraces && c.exists(index-1)){
					g2.setColor(Color.WHITE);
					DoublePoint cold = c.getCOM(index-1);
					if(cold != null){
						g2.drawLine((int)cold.x,(int)cold.y ,(int)cnew.x ,(int)cnew.y);
					}
				}			
				
				if(c.equals(currentlySelected)){
					g2.setColor(Color.RED.brighter());
					for(DoublePoint dp : c.points.get(index)){
						if(dp != null)
							g2.drawLine((int)Math.round(dp.x), (int)Math.round(dp.y), (int)Math.round(dp.x), (int)Math.round(dp.y));
					}
					if(!showAllTraces){
						g2.setColor(Color.WHITE);
						DoublePoint cold = c.getCOM(index-1);
						if(cold != null){
							g2.drawLine((int)Math.round(cold.x),(int)Math.round(cold.y) ,(int)Math.round(cnew.x) ,(int)Math.round(cnew.y));
						}
					}
					g2.setColor(new Color(255,255,255,50));
					if(todraw != null){
						g2.drawLine((int)Math.round(cnew.x),0,(int)Math.round(cnew.x),todraw.getHeight());
						g2.drawLine(0,(int)Math.round(cnew.y),todraw.getWidth(),Math.round((int)cnew.y));
					}
						
				}
				
			
			}
			
		}
		g2.setFont(new Font("Calibri",Font.PLAIN,12));
		g2.scale(1.0/zoom,1.0/zoom);
		//messages
		if(messages != null){
			int offset = 0;
		for(String s : messages){
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(s, 10,10+offset*10);
			g2.setColor(Color.red);
			// Drawn a second time one pixel up and left of the dark copy, which gives the text a
			// shadow.
			g2.drawString(s, 9,9+offset*10);
			offset++;
		}
		}
	}

//compute a cumulative gaussian-normal distribution "error" function
public static double getGaussianCDF(double mu, double sigma, double a, double b){
	double k = 0.140012289;
	// √2; k2 below is 4/π. The result is half the difference of the two error-function values,
	// which is the normal mass between a and b.
	double r2 = 1.41421356;
	double A = (b-mu)/(r2*sigma);
	double B = (a-mu)/(r2*sigma);
	double A2 = A*A;
	double B2 = B*B;
	double k2 = 1.27323954;
	double left = Math.signum(A)*Math.sqrt(1-Math.exp(-A2*(k2+k*A2)/(1+k*A2)));
	double right = Math.signum(B)*Math.sqrt(1-Math.exp(-B2*(k2+k*B2)/(1+k*B2)));
	return (0.5*(left-right));
}

//gets the normal-Gaussian PDF at x
public static double getGaussianPDF(double mu, double sigma, double x){
	// √(2π), the normal density's normalizing factor.
	double s1 = 2.50662827;
	double k = (1.0/(sigma*s1));
	double e = Math.exp(-(Math.pow(x-mu,2))/(2.0*sigma*sigma));
	return e*k;
}

public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int i, int j, double threshold) {
	LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
	boolean[][] tried = new boolean[array.length][array[0].length];
	LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
	candidates.add(new ShortPoint(i,j));
	tried[i][j] = true;
	while(candidates.size() > 0){
		ShortPoint next = candidates.removeFirst();
		for(int x = -1; x <= 1; x++){
			for(int y = -1; y <= 1; y++){
				try{if((x != 0 || y != 0) && !tried[next.x+x][next.y+y] && array[next.x+x][next.y+y] > threshold){
					candidates.add(new ShortPoint(next.x+x,next.y+y));
					tried[next.x+x][next.y+y] = true;
				}}catch(Exception e){
					
				}
			}
		}
		// The seed goes into the result whatever its value. Neighbors are marked tried when
		// queued, so each is queued at most once.
		result.add(next);
	}
	return result;
}

public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int[][] gradient, int i, int j, int threshold, int gradient_threshold) {
	LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
	boolean[][] tried = new boolean[array.length][array[0].length];
	LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
	candidates.add(new ShortPoint(i,j));
	// The seed is marked tried up front, so it is never queued again through a neighbor.
	tried[i][j] = true;
	while(candidates.size() > 0){
		ShortPoint next = candidates.removeFirst();
		for(int x = -1; x <= 1; x++){
			for(int y = -1; y <= 1; y++){
				try{if((x != 0 || y != 0) && !tried[next.x+x][next.y+y] && array[next.x+x][next.y+y] > threshold && gradient[next.x+x][next.y+y] < gradient_threshold){
					candidates.add(new ShortPoint(next.x+x,next.y+y));
					tried[next.x+x][next.y+y] = true;
				}}catch(Exception e){
					
				}
			}
		}
		result.add(next);
	}
	return result;
}
}
