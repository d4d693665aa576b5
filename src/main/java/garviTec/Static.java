/*
 * Provides static helpers for three kinds of work. Image helpers act on band 0 of grayscale
 * BufferedImages: renormalising, blurring, gradient and Sobel transforms, and thresholding. Shape
 * helpers act on lists of ShortPoint or DoublePoint pixels: outlines, perimeter rings, column
 * fills, boundary walks, dilation and erosion, compactness and centres of mass. A Graphics2D
 * renderer draws Cell outlines, waypoints and messages. The shape methods share one pattern: find
 * the bounding box, copy the points into a 2D map offset by a padding margin, then count 4- or
 * 8-neighbours; most image filters copy samples into row-major int arrays indexed y*width+x and
 * write them with setSamples into a new image of the input's type. Some methods chain others
 * (fillHolesShort runs floodFill then contiguousPerimeterPixels, errode subtracts outline, the
 * compactness methods divide by a perimeter count, the blurs take weights from getGaussianPDF),
 * and every field is a constant, so no mutable state is shared.
 */
package garviTec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class Static {
	
	//diagnostic tool
	public static final boolean visualizingPhysics = false;
		
	//get maxValue for an image. The max value of the image depends on its data type, not on the actual data.
	public static int getMaxValue(BufferedImage img){
		if (img == null){
			return 0;
		}
		int pixelSize = img.getColorModel().getPixelSize();
		switch (pixelSize){
		case(8):
			return 255;
		case(12):
			return 4095;
		case(16):
			return 65535;
		case (24):
			return (256*256*256 - 1);
		}
		return 65535;
	}
	
	//stretch the intensities between l and h over the full range, linearly or logarithmically
	public static BufferedImage renormalize(BufferedImage img, int l, int h, boolean log){
		if (l == h){
			return img;
		}
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
			WritableRaster wr = result.getRaster();
			
			// Linear case: for a 16-bit image with l=1000 and h=2000 the slope is 65.535, so a
			// sample of 1500 becomes round(500*65.535) = 32768, 800 clamps to 0 and 2500 clamps to
			// 65535.
			double slope = getMaxValue(img)/(double)(h - l);
			if (log == false){
				int val;
				int newVal;
				for (int x = 0; x<img.getWidth(); x++){
					for (int y = 0; y<img.getHeight(); y++){
						val = rast.getSample(x, y, 0);
					    // Rounding happens in long before the clamp, and the clamp to getMaxValue
					    // keeps the value within what the sample type holds.
					    newVal = (int)Math.min(getMaxValue(img), Math.max((long)0,Math.round(((double)(val-l))*slope)));
						wr.setSample(x,y,0,newVal);
					}
				}
				
				return result;
			}else{
				// The logarithmic mapping divides by log(l), and log(0) is negative infinity, so a
				// lower bound of 0 is treated as 1.
				if (l == 0){
					l = 1;
				}
				// The mapping is (val/l)^slope written through logs, so val=l gives 1 and val=h
				// gives getMaxValue. With l=1, h=256 and a 16-bit maximum the slope is about 2, so
				// a sample of 16 maps to about 256. A sample of 0 gives log 0, negative infinity,
				// whose exponential is 0, so zero pixels stay 0.
				slope = (double) (Math.log(getMaxValue(img))/(Math.log(h) - Math.log(l)));
				double logl = Math.log(l);
				
				int val;
				int newVal;
				for (int x = 0; x<img.getWidth(); x++){
					for (int y = 0; y<img.getHeight(); y++){
						val = rast.getSample(x, y, 0);
					    newVal = (int)Math.min(getMaxValue(img), Math.max((long)0,Math.round(Math.exp((Math.log(val)-logl)*slope))));
						wr.setSample(x,y,0,newVal);
					}
				}
								
				return result;
				
			}	
	}
	
	//measure the smallest distance between two lists, to decide if they are adjacent. If they are on top of each other, return 0.
	public static double minimumDistance(LinkedList<ShortPoint> l1, LinkedList<ShortPoint> l2){
		double shortest = Double.MAX_VALUE;
		double d;
		for (ShortPoint s1:l1){
			for (ShortPoint s2:l2){
				d = ((s1.x-s2.x)*(s1.x-s2.x))+((s1.y-s2.y)*(s1.y-s2.y));
				if (d < shortest){
					shortest = d;
				}
			}
		}
		return Math.sqrt(shortest);
	}
	
	//distance, area, area from last frame
	public static double probability(double distance, int area, int target_area, int target_persistence, int frames_mistracked){
		//distance is the observed distance from the target
		//area is the area in pixels
		double kd= 1.0;
		double ka = 5.0;
		double kp = 0.2;
		double farea = ((double)Math.abs(area-target_area)+2)/(area+2);
		farea *= farea;
		// Example: distance 10, both areas 36, persistence 2 and mistracked 2. The distance term
		// is 10-2-2 = 6, the area term is (2/38)^2*5, about 0.014, and the persistence term is 0,
		// so the result is exp(-6.014), about 0.0024.
		return (double)Math.exp(-(Math.max(0, distance - Math.sqrt(area)/3.0 - Math.sqrt(target_area)/3.0)*kd + farea*ka + Math.abs(target_persistence - frames_mistracked)*kp));
	}
	
	/**
	 * Arithmetic mean; an empty array divides 0 by 0 and returns NaN.
	 */
	public static double average(double[] s){
		double u = 0;
		for (int i = 0; i<s.length; i++){
			u+=s[i];
		}
		return (u/s.length);
	}

	/**
	 * Full-scale 16-bit sample value, used as the output ceiling by arrayToImage and sobel.
	 */
	public static final int max = 65535;
		
	public static final int gridSize = 1;

	public static final double pi = 3.14159;
	public static final int framesToAverage = 25;
	public static final double thresholdMultiplier = 1.65;
	public static final int integrationSteps = 100;
	public static final int holeFillSteps = 5;
	public static final int minimumLongevity = 10;
	
	/**
	 * Platform line separator, read from the system property once when the class loads.
	 */
	public static final String newline = System.getProperty("line.separator");

	public static final int Border = 25;
	public static final int nearbyRefreshRate = 20; //one out of ...
	public static final double maxNeighborDistance = 50;
	public static final double maxWhitespotDistance = 20;
	/**
	 * Returns the input pixels that have fewer than four of their 4-neighbours in the set, in
	 * column-major order of position. A filled 3x3 square gives its eight edge pixels and drops
	 * the centre. A null list gives a new empty list.
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels){
		//keep the pixels that have fewer than 4 occupied neighbors.
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels == null){
			return new LinkedList<ShortPoint>();
		}
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp:pixels){
			if (dp.y < top){
				top = dp.y;
			}
			if (dp.y > bottom){
				bottom = dp.y;
			}
			if (dp.x < left){
				left = dp.x;
			}
			if (dp.x > right){
				right = dp.x;
			}
		}
		
		// One cell of padding on each side keeps the neighbour reads for edge pixels inside the
		// array. Points sharing a position overwrite each other, so each position appears at most
		// once in the result, as the last point written there.
		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp: pixels){
			map[dp.x-left+1][dp.y-top+1] = dp;
		}
		int count;
		for (int i = 1; i<map.length-1; i++){
			for (int j = 1; j<map[i].length-1; j++){
				if (map[i][j] == null){
				}else{
					count = 0;
					if (map[i-1][j] != null){
						count++;
					}
					if (map[i+1][j] != null){
						count++;
					}
					if (map[i][j-1] != null){
						count++;
					}
					if (map[i][j+1] != null){
						count++;
					}
					if (count < 4){
						// The input's own objects are returned, not copies, so they match the
						// entries errode removes from its copy of the list.
						result.add(map[i][j]);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps, for every column, the first occupied pixel met from the top and from the bottom, and
	 * for every row the first met from the left and from the right. A filled 3x3 square gives its
	 * eight edge pixels; pixels inside a notch that no straight scan reaches are dropped. Results
	 * come out in column-major order, and a pixel found from several sides appears once because
	 * every hit goes through map2.
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels){
		//keep the outermost pixel seen from each side of every row and column.
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (pixels == null || pixels.size() == 0){
			return new LinkedList<ShortPoint>();
		}
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp:pixels){
			if (dp.y < top){
				top = dp.y;
			}
			if (dp.y > bottom){
				bottom = dp.y;
			}
			if (dp.x < left){
				left = dp.x;
			}
			if (dp.x > right){
				right = dp.x;
			}
		}
		
		// No padding is needed: the scans only read inside the box, so the map is exactly the
		// bounding box.
		ShortPoint[][] map = new ShortPoint[right-left+1][bottom-top+1];
		for (ShortPoint dp: pixels){
			map[dp.x-left][dp.y-top] = dp;
		}
		ShortPoint[][] map2 = new ShortPoint[right-left+1][bottom-top+1];
		
		//top
		int j;
		int i;
		for (i = 0; i < map.length; i++){
			for (j = 0; j < map[i].length; j++){
				if (map[i][j] != null){
					break;
				}
			}
			// The inner loop breaks with j on the first hit; j equal to the column length means
			// the column is empty and nothing is marked.
			if (j < map[i].length) map2[i][j] = map[i][j];
		}
		//bottom
		for (i = 0; i < map.length; i++){
			for (j = map[i].length-1; j>-1; j--){
				if (map[i][j] != null){
					break;
				}
			}
			if (j > -1) map2[i][j] = map[i][j];
		}
		//left
		for (j = 0; j < map[0].length; j++){
			// Here the outer loop runs over rows and the inner over columns, so i holds the hit,
			// and i equal to map.length means the row is empty.
			for (i = 0; i < map.length; i++){
				if (map[i][j] != null){
					break;
				}
			}
			if (i < map.length) map2[i][j] = map[i][j];
		}
		//right
		for (j = 0; j < map[0].length; j++){
			for (i = map.length-1; i>-1; i--){
				if (map[i][j] != null){
					break;
				}
			}
			if (i > -1) map2[i][j] = map[i][j];
		}
		
		for (i = 0; i < map2.length; i++){
			for (j = 0; j < map2[i].length; j++){
				if (map2[i][j] != null){
					result.add(map2[i][j]);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the empty cells next to the shape rather than the shape's own pixels: every
	 * unoccupied cell with one to three occupied 4-neighbours, as new ShortPoints in image
	 * coordinates. A single pixel at (5,5) gives (4,5), (6,5), (5,4) and (5,6); diagonal cells
	 * touch no 4-neighbour and are skipped, as is an empty cell enclosed on all four sides, such
	 * as a one-pixel hole.
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		if (pixels == null){
			return new LinkedList<ShortPoint>();
		}
		
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp:pixels){
			if (dp.y < top){
				top = dp.y;
			}
			if (dp.y > bottom){
				bottom = dp.y;
			}
			if (dp.x < left){
				left = dp.x;
			}
			if (dp.x > right){
				right = dp.x;
			}
		}
		
		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp: pixels){
			map[dp.x-left+1][dp.y-top+1] = dp;
		}
		
		//put in list if it is empty and has 1 to 3 nonnull neighbors
		int count;
		// The scan covers the padding too, since the ring lies there; neighbour reads past the
		// array edge throw and are caught, counting as empty.
		for (int i = 0; i<map.length; i++){
			for (int j = 0; j<map[i].length; j++){
					count = 0;
					try{if (map[i-1][j] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i+1][j] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j+1] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j-1] != null){
						count++;
					}}catch (Exception e){}
					
					if (count < 4 && count > 0 && map[i][j] == null){
						result.add(new ShortPoint((short)(left+i-1), (short)(top+j-1)));
					}
				}
			}
			return result;
	}
	
	/**
	 * Walks the boundary pixel by pixel from the shape's first pixel in column-major order and
	 * returns the pixels visited, in walking order. Each step tries the eight neighbours in turn
	 * and moves to the first occupied, unvisited one that touches more than one occupied pixel;
	 * the walk ends when the candidate is the start pixel or no neighbour qualifies. Visited
	 * pixels are kept in a HashSet, so the walk never steps onto a pixel twice, and null or empty
	 * input gives an empty list.
	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		if (pixels == null || pixels.size() == 0){
			return new LinkedList<ShortPoint>();
		}
		
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp:pixels){
			if (dp.y < top){
				top = dp.y;
			}
			if (dp.y > bottom){
				bottom = dp.y;
			}
			if (dp.x < left){
				left = dp.x;
			}
			if (dp.x > right){
				right = dp.x;
			}
		}
		
		ShortPoint[][] map = new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp: pixels){
			map[dp.x-left+1][dp.y-top+1] = dp;
		}
		
		HashSet<ShortPoint> tried = new HashSet<ShortPoint>();
		int currentx = 0;
		int currenty = 0;
		ShortPoint startPoint = null;
		//pick the first non-null point, then walk around the shape one neighbor at a time, keeping track of where we came from.
		for (int i = 0; i<map.length; i++){
			for (int j = 0; j<map[i].length; j++){
				if (map[i][j] != null){
					tried.add(map[i][j]);
					result.add(map[i][j]);
					currentx = i;
					currenty = j;
					startPoint = map[i][j];
					i = map.length; //yuck way to break from a loop
					break;
				}
			}
		}
		//offsets of the 8 neighbors, in walking order
		int [] xs = new int[8];
		// Index k gives the offset (xs[k], ys[k]): 0 is (0,-1), 1 (-1,-1), 2 (-1,0), 3 (-1,1), 4
		// (0,1), 5 (1,1), 6 (1,0), 7 (1,-1), so neighbouring indices are neighbouring directions
		// and (k+4)%8 points the opposite way.
		xs[1] = -1;
		xs[2] = -1;
		xs[3] = -1;
		xs[5] = 1;
		xs[6] = 1;
		xs[7] = 1;
		
		int [] ys = new int[8];
		ys[0] = -1;
		ys[1] = -1;
		ys[3] = 1;
		ys[4] = 1;
		ys[5] = 1;
		ys[7] = -1;
		
		int starti = 0;
		// The search stops when i comes back round to starti, that is after the other seven
		// directions fail. From the first pixel it tries 1 to 7; direction 0 is the cell above,
		// which is empty because the start is the first occupied cell of its column.
		for (int i = 1; i!=starti; i=(i+1)%8){
			//only step onto a neighbor that itself touches more than one occupied pixel.
			int count2 =0;
			for (int t=0; t<8; t++){
				try{
				if (map[currentx + xs[i] + xs[t]][currenty + ys[i] + ys[t]] != null){
					count2++;
				}
				}catch(Exception e){}
				
			}
			try{
				if (map[currentx + xs[i]][currenty + ys[i]] == null){
					continue;
				}
				if (count2 > 1){
					if (tried.contains(map[currentx + xs[i]][currenty + ys[i]]) == false){
						tried.add(map[currentx + xs[i]][currenty + ys[i]]);
						result.add(map[currentx + xs[i]][currenty + ys[i]]);
						currentx += xs[i];
						currenty += ys[i];
						//go one step
						i = (i+4)%8; //go to the back of the neighbors
						starti = i;
						continue;
					}else if(map[currentx + xs[i]][currenty + ys[i]].equals(startPoint)){
						break; //successful return
					}
				}
			}catch (Exception e){ //index outside the map.
			}
		}
		return result;
	}
	
	/**
	 * Returns the ring of empty cells two steps out from the shape: the first pass finds the cells
	 * perimeterPixels would return and adds them to the map, and the second returns the empty
	 * cells next to that grown shape. A single pixel at (5,5) grows into a plus of five cells, and
	 * the result is (3,5), (7,5), (5,3), (5,7) plus the diagonals (4,4), (4,6), (6,4) and (6,6),
	 * each touching two cells of the plus.
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		
		if (pixels == null){
			return new LinkedList<ShortPoint>();
		}
		
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp:pixels){
			if (dp.y < top){
				top = dp.y;
			}
			if (dp.y > bottom){
				bottom = dp.y;
			}
			if (dp.x < left){
				left = dp.x;
			}
			if (dp.x > right){
				right = dp.x;
			}
		}
		
		// Two cells of padding per side leave room for both rings, so coordinates are shifted by 2
		// when stored and when converted back.
		ShortPoint[][] map = new ShortPoint[right-left+5][bottom-top+5];
		for (ShortPoint dp: pixels){
			map[dp.x-left+2][dp.y-top+2] = dp;
		}
		
		//first pass: fill in empty cells that have 1 to 3 nonnull neighbors
		int count;
		LinkedList<ShortPoint> ring = new LinkedList<ShortPoint>();
		for (int i = 0; i<map.length; i++){
			for (int j = 0; j<map[i].length; j++){
					count = 0;
					try{if (map[i-1][j] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i+1][j] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j+1] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j-1] != null){
						count++;
					}}catch (Exception e){}
					
					// The ring is written into map after the pass, so cells filled here never
					// count as occupied for cells visited later in the same pass.
					if (count < 4 && count > 0 && map[i][j] == null){
						ring.add(new ShortPoint((short)(left+i-2), (short)(top+j-2)));
					}
				}
			}
		for (ShortPoint sp:ring){
			map[sp.x-left+2][sp.y-top+2] = sp;
		}
		
		//second pass: put in list the empty cells around the expanded shape
		for (int i = 0; i<map.length; i++){
			for (int j = 0; j<map[i].length; j++){
					count = 0;
					try{if (map[i-1][j] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i+1][j] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j+1] != null){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j-1] != null){
						count++;
					}}catch (Exception e){}
					
					if (count < 4 && count > 0 && map[i][j] == null){
						result.add(new ShortPoint((short)(left+i-2), (short)(top+j-2)));
					}
				}
			}
		
			return result;
	}
	
	//fill holes in boundaries
	public static LinkedList<ShortPoint> floodFill(Collection <ShortPoint> perimeter){
		if (perimeter.size() == 0 ){
			return new LinkedList<ShortPoint>();
		}
		int maxx = -9999;
		int maxy = -9999;
		int minx = 99999;
		int miny = 99999;
		for (ShortPoint sp:perimeter){
			if (sp.x > maxx){
				maxx = sp.x;
			}
			
			if (sp.y > maxy){
				maxy = sp.y;
			}
			if (sp.x < minx){
				minx = sp.x;
			}
			
			if (sp.y < miny){
				miny = sp.y;
			}
		}
		boolean[][] mask = new boolean[maxx-minx+1][maxy-miny+1];
		for (ShortPoint sp:perimeter){
			mask[sp.x-minx][sp.y-miny] = true;
		}
		
		//for each column, fill all between first and last point.
		int start;
		int end;
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		for (int i=0; i<mask.length; i++){
			start = -1;
			end = -1;
			for (int j=0; j<mask[i].length; j++){
				if (mask[i][j]){
					if (start == -1){
						start = j;
					}
					end = Math.max(end, j);
				}
			}
			if (end < start){
				end = start;
			}
			// The start>-1 test in the loop condition skips columns that hold no points.
			for (int j=start; start>-1 && j<=end; j++){
				result.add(new ShortPoint(minx+i, miny+j));
				
			}
		}
		return result;
	}
	
	
	/**
	 * Recursive 4-neighbour fill in coordinates shifted by minx and miny. It marks each added cell
	 * in the caller's mask, so later calls treat it as filled, and stops at the mask edge, at a
	 * cell already set, or when depth reaches 0, which caps the recursion at depth levels. An
	 * exception thrown deeper in one direction drops that branch's points from the list while the
	 * marks made there stay in the mask.
	 */
	private static LinkedList<ShortPoint>doFloodFill(int i, int j, boolean[][] mask, int minx, int miny, int depth){
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		if (depth == 0 || i-minx < 0 || j-miny < 0 || i-minx >= mask.length || j-miny >= mask[i-minx].length || mask[i-minx][j-miny]){
			return result;
		}else{
			mask[i-minx][j-miny] = true;
			result.add(new ShortPoint(i, j));
		}
		try{
			result.addAll(doFloodFill(i+1,j, mask, minx, miny, depth-1));
		}catch (Exception e){}
		
		try{
			result.addAll(doFloodFill(i-1,j, mask, minx, miny, depth-1));
		}catch (Exception e){}
		
		try{
			result.addAll(doFloodFill(i,j+1, mask, minx, miny, depth-1));
		}catch (Exception e){}
		
		try{
			result.addAll(doFloodFill(i,j-1, mask, minx, miny, depth-1));
		}catch (Exception e){}
				
		return result;		
	}
	
	//go from one object to another
	public static LinkedList<ShortPoint> flow (LinkedList<ShortPoint> from, LinkedList<ShortPoint> to, int rounds){
		if (from.size() == 0 || to.size() == 0){
			return from;
		}
		
		int maxx = 0;
		int maxy = 0;
		int minx = 99999;
		int miny = 99999;
		for (ShortPoint sp:from){
			if (sp.x>maxx){
				maxx = sp.x;
			}
			if (sp.y>maxy){
				maxy = sp.y;
			}
			if(sp.y< miny){
				miny = sp.y;
			}
			if(sp.x< minx){
				minx = sp.x;
			}
		}
				
		for (ShortPoint sp:to){
			if (sp.x>maxx){
				maxx = sp.x;
			}
			if (sp.y>maxy){
				maxy = sp.y;
			}
			if(sp.y< miny){
				miny = sp.y;
			}
			if(sp.x< minx){
				minx = sp.x;
			}
		}
		
		// Cell codes: 0 empty, 1 only in from, 2 only in to, -1 in both. Coordinates are shifted
		// by +1, so index 0 stays empty on the low side and the last index on the high side.
		int[][] map = new int[maxx-minx+3][maxy-miny+3];
		
		for(ShortPoint sp:from){
			map[sp.x-minx+1][sp.y-miny+1] = 1;
		}
		
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		int x; //the maps' coordinates offset by 1 unit to allow for null space
		int y;
		for (ShortPoint sp:to){
			x = sp.x-minx+1;
			y = sp.y-miny+1;
			if (map[x][y] == 0){
				map[x][y] = 2;
			}else{
				map[x][y] = -1;
				result.add(new ShortPoint(sp.x, sp.y));
			}
		}
		
		//look for border between the two.
		int[][] map2 = new int[maxx-minx+3][maxy-miny+3];
		for (int i=1; i<maxx-minx+2; i++){
			for (int j=1; j<maxy-miny+2; j++){
				if (map[i][j]==1){
					int count = 4;
					if (map[i-1][j] == 0){
						count--;
					}
					if (map[i+1][j] == 0){
						count--;
					}
					if (map[i][j-1] == 0){
						count--;
					}
					if (map[i][j+1] == 0){
						count--;
					}
					map2[i][j] = count;
				}else if(map[i][j] == 2){
					int count = -2;
					if (map[i-1][j] == -1){
						count+=10;
					}
					if (map[i+1][j] == -1){
						count+=10;
					}
					if (map[i][j-1] == -1){
						count+=10;
					}
					if (map[i][j+1] == -1){
						count+=10;
					}
					map2[i][j] = count;
				}else if (map[i][j]==-1){
					map2[i][j] = -1;
				}
			}
		}
		map=map2;
		int[][]map2b;
		
		// Each round a score from 1 to 9 counts down by one, and a score of 10 or more becomes -1
		// and joins the result while each -2 neighbour gets 10 added. A single bump gives -2+10 =
		// 8, which then only counts down, so a to-only cell joins only when two or more of its
		// neighbours are in both lists or have joined. Example: overlap at (5,5) and (6,6) gives
		// the to-only cell (6,5) a score of 18; it joins in round one, and its to-only neighbour
		// (7,5) goes from -2 to 8 and never joins.
		for (int r=0; r<rounds; r++){
			map2b = new int[maxx-minx+3][maxy-miny+3];
			for (int i=1; i<maxx-minx+2; i++){
				for (int j=1; j<maxy-miny+2; j++){
					// The += keeps any +10 that a neighbour earlier in the scan already added to
					// this cell this round.
					map2b[i][j]+=map[i][j];
					if (map[i][j]<10 && map[i][j]>0){
						map2b[i][j] = map[i][j]-1;
					}else if (map[i][j]>4){
						map2b[i][j] = -1; //don't let the lattice overrun the border.
						result.add(new ShortPoint(i+minx-1, j+miny-1));
						if (map[i-1][j] == -2){
							map2b[i-1][j] +=10;
						}
						if (map[i+1][j] == -2){
							map2b[i+1][j] +=10;
						}
						if (map[i][j-1] == -2){
							map2b[i][j-1] +=10;
						}
						if (map[i][j+1] == -2 ){
							map2b[i][j+1] +=10;
						}
					}
				}
			}
			map = map2b;
		}
		
		return result;
	}
	
	/**
	 * Population standard deviation, dividing by n: [1, 3] has mean 2 and returns sqrt((1+1)/2) =
	 * 1.
	 */
	public static double std(double[] x){
		double std = 0;
		double u = average(x);
		for (int i = 0; i<x.length; i++){
			std += (u-x[i])* (u-x[i]);
		}
		return Math.sqrt(std/x.length);
	}
	



	/**
	 * Convolves field with a kernel that weights offset (i, j) by 1/(i*i+j*j+1), except the
	 * centre, which weighs -2. With radius 1 the side neighbours weigh 1/2 and the diagonals 1/3,
	 * so an interior cell of an all-1 field gets 4/2 + 4/3 - 2, about 1.33, while an isolated 1
	 * gets -2. Neighbours outside the array throw and are skipped, so border cells sum fewer
	 * terms.
	 */
	public static final double[][]sumDistanceMap(int radius, int[][]field){
		double[][] result = new double[field.length][field[0].length];
		
		double[][] kernel = new double[radius*2+1][radius*2+1];
		
		for (int i = -radius; i<=radius; i++){
			for (int j = -radius; j<=radius; j++){
				kernel[i + radius][j + radius] = 1 / ((double)(i*i + j*j +1));
			}
		}
		
		kernel[radius][radius] = -2;
		
		for (int i = 0; i<field.length; i++){
			for (int j = 0; j<field[i].length; j++){
				//sum around the radius
				double sum = 0;
				for (int k = -radius; k<=radius; k++){
					for (int l = -radius; l<=radius; l++){
						try{
						sum += field[i+k][j+l]*kernel[radius + k][radius + l];
						}catch (Exception e){}
					}
				}
				result[i][j] = sum;
			}
		}
		
		return result;
 	}

	/**
	 * Scales arr, indexed [x][y], so its largest value becomes max and writes it to a new 16-bit
	 * gray image of arr.length by arr[0].length; with a largest value of 4, a value of 2 scales to
	 * 32767.5. Values are laid out at index y*width+x because setPixels fills the rectangle row by
	 * row.
	 */
	public static final BufferedImage arrayToImage(double[][]arr){
		double TheMax = 0.0;
		double[] vals = new double[arr.length * arr[0].length];
		for (int i = 0; i<arr.length; i++){
			for (int j=0; j<arr[i].length; j++){
				if (arr[i][j] > TheMax){
					TheMax = arr[i][j];
				}
				vals[j*arr.length + i] = arr[i][j];
			}
		}
		for (int i = 0; i<vals.length; i++){
			vals[i] /= TheMax;
			vals[i] *= max;
		}
		
		BufferedImage img = new BufferedImage(arr.length, arr[0].length, BufferedImage.TYPE_USHORT_GRAY);
			WritableRaster wr = img.getRaster();
			wr.setPixels(0,0,arr.length, arr[0].length, vals);
			return img;
	}
	
	/**
	 * Separable blur of band 0: a horizontal pass from vals into vals2, then a vertical pass from
	 * vals2 into vals, with the weights normalised to sum to 1 and each sum truncated to int.
	 * Pixels within radius of the left or right edge keep their values in the first pass, and rows
	 * within radius of the top or bottom keep their original values in the output, since the
	 * vertical pass never writes them.
	 */
	public static final BufferedImage gaussianBlur(int radius, BufferedImage img){
		double[]kernel = new double[radius*2+1];
		double total = 0.0;
		double val;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		
		// Samples x = 0..2r against a mean of r. For radius 1 (sigma 0.5) the raw values are
		// 0.108, 0.798 and 0.108, which normalise to about 0.11, 0.79 and 0.11.
		for (int i=0; i<kernel.length; i++){
			val = getGaussianPDF(radius, radius*0.5, i); //other possibility is to use (i-radius...).
			total+=val;
			kernel[i] = val;
		}
		
		for (int i=0; i<kernel.length; i++){
			kernel[i] /= total;
		}
		
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		for (int i=0; i<img.getWidth(); i++){
				for (int j=0; j<img.getHeight(); j++){
				vals[j*img.getWidth()+i] = rast.getSample(i,j,0);	
				vals2[j*img.getWidth()+i] = rast.getSample(i,j,0);	
			}
		}
		WritableRaster rast2 = result.getRaster();
		
		for (int y = 0; y<img.getHeight(); y++){
			for (int x = radius; x<img.getWidth()-radius; x++){
				val = 0.0;
				for (int j = -radius; j<=radius; j++){
						val += kernel[j+radius]*vals[y*img.getWidth()+x+j];
				}
				vals2[y*img.getWidth()+x] = (int)val;
				
			}
		}
		
		for (int x = 0; x<img.getWidth(); x++){
			for (int y = radius; y<result.getHeight()-radius; y++){
				val = 0.0;
				for (int j = -radius; j<=radius; j++){
					val += kernel[j+radius]*vals2[(y+j)*img.getWidth()+x];
				}
				vals[y*img.getWidth()+x] = (int)val;
			}
		}
		rast2.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
		
	
	}

	/**
	 * Applies the edge-preserving mean of filterBlur in both directions, then subtracts a smooth
	 * background and keeps only strong residuals. The background is a Gaussian-weighted mean over
	 * a 41x41 window (smoothe 20, sigma 10 by integer division) read from vals2, the horizontally
	 * filtered values, so writing results into vals inside that loop does not change later pixels.
	 * Near the image edges only in-image cells are summed, and tot renormalises their weights.
	 */
	public static final BufferedImage filterBlurAndBackgroundSubtraction(int radius, int threshold, BufferedImage img){
		double val;
		int count;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
			Raster rast = img.getRaster();
			
			for (int i=0; i<img.getWidth(); i++){
					for (int j=0; j<img.getHeight(); j++){
					vals[j*img.getWidth()+i] = rast.getSample(i,j,0);	
					vals2[j*img.getWidth()+i] = rast.getSample(i,j,0);	
				}
			}
			WritableRaster rast2 = result.getRaster();
			
			for (int y = 0; y<img.getHeight(); y++){
				for (int x = radius; x<img.getWidth()-radius; x++){
					val = 0;
					count = 0;
					for (int j = -radius; j<=radius; j++){
						if (Math.abs(vals[y*img.getWidth()+x+j] - vals[y*img.getWidth()+x]) < threshold){
							val += vals[y*img.getWidth()+x+j];
							count++;
						}
					}
					vals2[y*img.getWidth()+x] = (int)(((double)val)/count);
				}
			}
			
			for (int x = 0; x<img.getWidth(); x++){
				for (int y = radius; y<result.getHeight()-radius; y++){
					count = 0;
					val = 0;
					for (int j = -radius; j<=radius; j++){
						if (Math.abs(vals2[(y+j)*img.getWidth()+x] - vals2[y*img.getWidth()+x]) < threshold){
							val += vals2[(y+j)*img.getWidth()+x];
							count++;
						}
					}					
					vals[y*img.getWidth()+x] = (int)(((double)val)/count);
				}
			}
			
			//gaussian blur for background subtraction.
			int smoothe = 20;
			double[][] gweights = new double[smoothe*2+1][smoothe*2+1];
			double total = 0;
			
			for (int i = 0; i<smoothe*2+1; i++){
				for (int j = 0; j<smoothe*2+1; j++){
					gweights[i][j] = getGaussianPDF(smoothe, smoothe/2, i)*getGaussianPDF(smoothe, smoothe/2, j);
					total += gweights[i][j];
				}
			}
			//normalize
			for (int i = 0; i<gweights.length; i++){
				for (int j = 0; j<gweights.length; j++){
					gweights[i][j] /= total;					
				}
			}
						
			double tot;
			for (int x = 0; x<img.getWidth(); x++){
				for (int y = 0; y<result.getHeight(); y++){
					val = 0;
					tot = 0;
					for (int j = -smoothe; j<=smoothe; j++){
						for (int k = -smoothe; k<=smoothe; k++){
							if (y+j>-1 && y+j<img.getHeight() && x+k>-1 && x+k<img.getWidth()){
							// gweights is a product of the same 1D weights in both directions and
							// so is symmetric, which makes the [k][j] and [j][k] lookups on this
							// and the next line equal.
							val += vals2[(y+j)*img.getWidth()+(x+k)] * gweights[k+smoothe][j+smoothe];
							tot += gweights[j+smoothe][k+smoothe];
							}
						}
					}
					vals[y*img.getWidth()+x] = (int)Math.max(0, vals[y*img.getWidth()+x]-val/(double)tot);
					// With the step above, every output pixel is either 0 or a filtered value less
					// its background that stays at or above 50000.
					if (vals[y*img.getWidth()+x] < 50000){
						vals[y*img.getWidth()+x] = 0;
					}
				}
			}
			
			
			rast2.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
			return result;
	}

	/**
	 * Edge-preserving mean in two passes, horizontal then vertical: each pixel becomes the average
	 * of the pixels within radius along the line whose values differ from it by less than
	 * threshold. With radius 1 and threshold 100, the row 1000, 1050, 5000 gives the middle pixel
	 * (1000+1050)/2 = 1025, leaving out the 5000 across the edge. With a positive threshold the
	 * centre always counts itself, so count is at least 1.
	 */
	public static final BufferedImage filterBlur(int radius, int threshold, BufferedImage img){
		double val;
		int count;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
			Raster rast = img.getRaster();
			
			for (int i=0; i<img.getWidth(); i++){
					for (int j=0; j<img.getHeight(); j++){
					vals[j*img.getWidth()+i] = rast.getSample(i,j,0);	
					vals2[j*img.getWidth()+i] = rast.getSample(i,j,0);	
				}
			}
			WritableRaster rast2 = result.getRaster();
			
			for (int y = 0; y<img.getHeight(); y++){
				for (int x = radius; x<img.getWidth()-radius; x++){
					val = 0;
					count = 0;
					for (int j = -radius; j<=radius; j++){
						if (Math.abs(vals[y*img.getWidth()+x+j] - vals[y*img.getWidth()+x]) < threshold){
							val += vals[y*img.getWidth()+x+j];
							count++;
						}
					}
					vals2[y*img.getWidth()+x] = (int)(((double)val)/count);
				}
			}
			
			for (int x = 0; x<img.getWidth(); x++){
				for (int y = radius; y<result.getHeight()-radius; y++){
					count = 0;
					val = 0;
					for (int j = -radius; j<=radius; j++){
						if (Math.abs(vals2[(y+j)*img.getWidth()+x] - vals2[y*img.getWidth()+x]) < threshold){
							val += vals2[(y+j)*img.getWidth()+x];
							count++;
						}
					}					
					vals[y*img.getWidth()+x] = (int)(((double)val)/count);
				}
			}
			
			rast2.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
			return result;
	}

	public static final double compactness(LinkedList<DoublePoint> pixs){
		if (pixs.size()> 0){
			return ((double)pixs.size())/Math.pow(((double)perimeter(pixs))/4.0, 2);
		}else{
			return 0;
		}
	}
	
	/**
	 * Same measure as compactness, for ShortPoint pixels.
	 */
	public static final double compactnessShort(LinkedList<ShortPoint> pixs){
		if (pixs.size()> 0){
			return ((double)pixs.size())/Math.pow(((double)perimeterShort(pixs))/4.0, 2);
		}else{
			return 0;
		}
	}

	/**
	 * Counts edges between a filled cell and an empty 4-neighbour: a single pixel gives 4, a 2x1
	 * pair 6, and a one-pixel hole adds 4 more. The int casts truncate toward zero, and one cell
	 * of padding per side keeps every filled cell's neighbours in range.
	 */
	public static final int perimeter(LinkedList<DoublePoint> pixs){
		if (pixs.size() == 0){
			return 0;
		}
		int count = 0;
		//find the range of x and y
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (DoublePoint dp:pixs){
			if ((int)dp.y < top){
				top = (int)dp.y;
			}
			if ((int)dp.y > bottom){
				bottom = (int)dp.y;
			}
			if ((int)dp.x < left){
				left = (int)dp.x;
			}
			if ((int)dp.x > right){
				right = (int)dp.x;
			}
		}
		
		boolean[][] map = new boolean[right-left+3][bottom-top+3];
		for (DoublePoint dp: pixs){
			map[(int)dp.x-left+1][(int)dp.y-top+1] = true;
		}
		
		//add one to count for every empty neighbor of a filled pixel
		for (int i = 0; i<map.length; i++){
			for (int j = 0; j<map[i].length; j++){
				if (map[i][j]){
					try{if (map[i-1][j] == false){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i+1][j] == false){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j-1] == false){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j+1] == false){
						count++;
					}}catch (Exception e){}
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Same edge count as perimeter, for ShortPoint pixels.
	 */
	public static final int perimeterShort(LinkedList<ShortPoint> pixs){
		if (pixs.size() == 0){
			return 0;
		}
		int count = 0;
		//find the range of x and y
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp:pixs){
			if (dp.y < top){
				top = dp.y;
			}
			if (dp.y > bottom){
				bottom = dp.y;
			}
			if (dp.x < left){
				left = dp.x;
			}
			if (dp.x > right){
				right = dp.x;
			}
		}
		
		boolean[][] map = new boolean[right-left+3][bottom-top+3];
		for (ShortPoint dp: pixs){
			map[dp.x-left+1][dp.y-top+1] = true;
		}
		
		//add one to count for every empty neighbor of a filled pixel
		for (int i = 0; i<map.length; i++){
			for (int j = 0; j<map[i].length; j++){
				if (map[i][j]){
					try{if (map[i-1][j] == false){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i+1][j] == false){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j-1] == false){
						count++;
					}}catch (Exception e){}
					
					try{if (map[i][j+1] == false){
						count++;
					}}catch (Exception e){}
				}
			}
		}
		
		return count;
	}
	
	//"layer" iterations away from the border
	public static final double perimeterAvgIntensity(LinkedList<ShortPoint> pixs, BufferedImage img, int max_layer){
		if (pixs.size() == 0){
			return 0;
		}
		int count = 0;
		//find the range of x and y
		int top = 99999999;
		int left = 99999999;
		int right = 0;
		int bottom = 0;
		for (ShortPoint dp:pixs){
			if (dp.y < top){
				top = dp.y;
			}
			if (dp.y > bottom){
				bottom = dp.y;
			}
			if (dp.x < left){
				left = dp.x;
			}
			if (dp.x > right){
				right = dp.x;
			}
		}
		
		boolean [][] map = new boolean[right-left+5][bottom-top+5];
		for (ShortPoint dp: pixs){
			map[dp.x-left+1][dp.y-top+1] = true;
		}
		
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>(); 
		
		for (int layer = 0; layer < max_layer; layer++){
			LinkedList<ShortPoint> ring = new LinkedList<ShortPoint>();
			//add one to count for every filled neighbor of an empty cell
			for (int i = 0; i<map.length; i++){
				for (int j = 0; j<map[i].length; j++){
					if (map[i][j] == false){
						count = 0;
						try{if (map[i-1][j] == true){
							count++;
						}}catch (Exception e){}
						
						try{if (map[i+1][j] == true){
							count++;
						}}catch (Exception e){}
						
						try{if (map[i][j-1] == true){
							count++;
						}}catch (Exception e){}
						
						try{if (map[i][j+1] == true){
							count++;
						}}catch (Exception e){}
						
						if (count > 0){
							ring.add(new ShortPoint(left+i-1, top+j-1));
						}
					}
				}
			}
			for (ShortPoint sp:ring){
				map[sp.x-left+1][sp.y-top+1] = true;
			}
			result.addAll(ring);
		}
		
		double avg = 0;
		for (ShortPoint sp:result){
			avg += gray(img, sp.x, sp.y);
		}
		
		return avg/result.size();
	}
	
	//returns 0 for coordinates outside the image
	public static final int gray(BufferedImage img, int x, int y){
		try{
				Raster rast = img.getRaster();
				int val = -1;
				try{
					val=rast.getSample(x,y,0);
					return val;
				}catch (Exception e){//coords outside bounds.
				}
				
				return 0;
			}catch (Exception e){
				return 0;
		}
	}

	/**
	 * Root-mean-square difference between (x, y) and each pixel of its 3x3 block, the centre
	 * counted with a difference of 0. If all eight neighbours are 30 brighter, the result is
	 * sqrt(8*900/9) = 28. Neighbours outside the image are skipped, but (x, y) must lie inside or
	 * the first read throws.
	 */
	public static final int gradient(BufferedImage img, int x, int y){
		Raster rast = img.getRaster();
		int count = 0;
		double val = 0;
		int spotVal = rast.getSample(x,y,0);
		for (int i = -1; i<=1; i++){
			for (int j = -1; j<=1; j++){
				try{
					val += Math.pow(rast.getSample(x+i,y+j,0) - spotVal,2);
					count++;
				}catch (Exception e){}
			}
		}
		if (count>0){
			return (int) Math.sqrt(val/count);
		}else{
			return 0;
		}
	}
	
	/**
	 * Sobel magnitude at (x, y), with out-of-image neighbours contributing nothing and the result
	 * capped at max. The kernels are indexed [x offset][y offset], so Gx weighs change along y and
	 * Gy change along x; the magnitude combines both. A step from 0 to 1000 between columns x and
	 * x+1 gives 4*1000 = 4000.
	 */
	public static final int sobel(BufferedImage img, int x, int y){
		Raster rast = img.getRaster();

		int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
		
		int sumGx = 0;
		int sumGy = 0;
		int val;
		
		for (int i = -1; i<=1; i++){
			for (int j = -1; j<=1; j++){
				try{
					sumGx += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1];
					sumGy += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1];
				}catch(Exception e){}
			}
		}
					
			val = (int)Math.min(max, Math.sqrt(sumGx*sumGx + sumGy*sumGy));
		return val;
	}

	/**
	 * Copies band 0 into an array indexed [x][y].
	 */
	public static int[][] getIntArray(BufferedImage img){
		int[][] vals = new int[img.getWidth()][img.getHeight()];
		Raster rast = img.getRaster();
		
		for (int x = 0; x<img.getWidth(); x++){
			for (int y = 0; y<img.getHeight(); y++){
				vals[x][y] = rast.getSample(x,y,0);
			}
		}
		return vals;
	}


	/**
	 * Returns only new points: empty cells with at least four occupied cells among their eight
	 * neighbours, placed relative to the minimum x and y. A 3x3 ring with an empty centre returns
	 * just the centre, which has 8, since cells just outside the ring have at most 3. An empty
	 * list leaves right below left and is returned as is.
	 */
	public static final LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list) {
	  int a;
		int b;
		double top = 9999999999d;
		double left = 9999999999d;
		double right = 0;
		double bottom = 0;
		for (DoublePoint dp:list){
			if (dp.y < top){
				top = dp.y;
			}
			if (dp.y > bottom){
				bottom = dp.y;
			}
			if (dp.x < left){
				left = dp.x;
			}
			if (dp.x > right){
				right = dp.x;
			}
		}
		if (right < left || bottom < top){
			return list;
		}
		boolean[][] map = new boolean[(int)(right-left)+3][(int)(bottom-top)+3];
		for (DoublePoint dp: list){
			map[(int)(dp.x-left)+1][(int)(dp.y-top)+1] = true;
			}
			LinkedList<DoublePoint> newPoints = new LinkedList<DoublePoint>();
      
      //collect empty cells that have at least 4 filled cells in the 3x3 region around them.
      int count;
      for (int i = 0; i<map.length; i++){
      	for (int j = 0; j<map[i].length; j++){
      		if (map[i][j] == false){
      			count = 0;
      			for (a = -1; a<=1; a++){
      				for (b = -1; b<=1; b++){
      					try{
      					if (map[i+a][j+b] == true){
      						count++;
      					}
      					}catch (Exception e){}
      				}
      			}
      			if (count > 3){
      				newPoints.add(new DoublePoint(left+i-1, top+j-1));
      			}
      		}
      	}
      }
      		return newPoints;
	}

  	/**
  	 * Dilates the set by one pixel in all eight directions, so a single pixel becomes nine.
  	 * Positions are deduplicated through the "x,y" keys and rebuilt with Short.parseShort, which
  	 * throws NumberFormatException for a neighbour beyond the short range. The output follows
  	 * HashSet iteration order, not the input's.
  	 */
  	public static final LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list) {
  	//"x,y" strings as keys, so each position is only added once.
  	  HashSet <String> positions = new HashSet<String>();
  	  LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
  	  
  	  for (ShortPoint sp:list){
  		  for (int i = -1; i<=1; i++){
  			  for (int j = -1; j<=1; j++){
  				  positions.add((sp.x+i)+","+(sp.y+j));
  			  }
  		  }
  	  }
  	  for (String s:positions){
  		  //inverse to regain positions.
  		  result.add(new ShortPoint((short)Short.parseShort(s.split(",")[0]),(short)Short.parseShort(s.split(",")[1])));
  	  }
  	  
  	  return result;
	}
  	
  	/**
  	 * Erodes the set by removing the pixels outline returns, those missing at least one
  	 * 4-neighbour; a filled 3x3 square keeps only its centre. The input list is copied first and
  	 * not modified.
  	 */
  	public static final LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list) {
  	  LinkedList<ShortPoint> positions = new LinkedList<ShortPoint>();
  	  positions.addAll(list);

  	  positions.removeAll(outline(list));
  	  
  	  return positions;
	}
  	
  	/**
  	 * Fills the outline column by column, then walks the boundary of the filled shape, so the
  	 * result is an ordered boundary, not the filled area.
  	 */
  	public static final LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter){
  		return Static.contiguousPerimeterPixels(Static.floodFill(perimeter));
  	}

	/**
	 * Mean of band 0 over all pixels, summed in a long so large 16-bit images do not overflow the
	 * sum.
	 */
	public static final int computeImageAverage(BufferedImage img){
		long average=0;
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				average+=gray(img, i, j);
			}
		}
		
		return (int)(average/(img.getWidth()*img.getHeight()));
	}
	

	/**
	 * Averages band 0 over a size-by-size grid, size being the shorter side over 120 and at least
	 * 2; a 640x480 image gives size 4. Cells are width/size+1 by height/size+1 pixels (161 by 121
	 * here), one more than an even split, so i/xspacing never reaches size. Each sum is divided by
	 * the full cell area, so the narrower last column and row (157 and 117 pixels here) average
	 * over fewer pixels than the divisor counts.
	 */
	public static final int[][] averageGrids(BufferedImage img){
		//grid cells roughly 120 pixels wide, at least 2x2 of them.
		int size = Math.max(1, Math.min(img.getWidth(), img.getHeight())/120);
		if (size < 2){
			size = 2;
		}
		long[][] averages = new long[size][size];
		int[][] averages2 = new int[size][size];
		int xspacing = (img.getWidth()/size) + 1;
		int yspacing = (img.getHeight()/size) +1;
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				averages[i/xspacing][j/yspacing]+=gray(img, i, j);
			}
		}
		
		for (int i = 0; i<size; i++){
			for (int j = 0; j<size; j++){
				averages2[i][j]=(int)(averages[i][j]/(xspacing*yspacing));
			}
		}
		return averages2;
	}
	
	/**
	 * Converts the image to 16-bit grayscale by drawing it onto a new TYPE_USHORT_GRAY image,
	 * letting Java2D do the colour conversion.
	 */
	public static final BufferedImage getGrayscale(BufferedImage img){
				BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
				img2.getGraphics().drawImage(img,0,0,null);
				return img2;
	}

	/**
	 * Stretches band 0 so its minimum becomes 0 and its maximum 65535, and returns it drawn onto a
	 * new 16-bit gray image. With min 1000 and max 3000 the ratio is 32.7675, so a sample of 2000
	 * becomes about 32767.
	 */
	public static BufferedImage adjustMinMax(BufferedImage current) {
		BufferedImage gray = new BufferedImage(current.getColorModel(), current.copyData(null), current.isAlphaPremultiplied(), null);
		if (current.getType() != BufferedImage.TYPE_USHORT_GRAY){
			gray = getGrayscale(current);
		}
		BufferedImage img = new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		
		int min = 65535;
		int maximum = 0;
		int val;
		
		// When the input is already TYPE_USHORT_GRAY, gray is a copy of it, so the stretch below
		// leaves the caller's image as it is. Other types are stretched in a converted copy.
		WritableRaster rast = gray.getRaster();
		for (int i = 0; i<current.getWidth(); i++){
			for (int j = 0; j<current.getHeight(); j++){
				val = rast.getSample(i,j,0);
				if (val < min){
					min = val;
				}
				if (val > maximum){
					maximum = val;
				}
			}
		}
		//stretch the range min..max to the full range
		float rat = 65535f/(maximum-min);
		
		for (int i = 0; i<current.getWidth(); i++){
			for (int j = 0; j<current.getHeight(); j++){					
				rast.setSample(i,j,0,Math.min(65535f,rat*(rast.getSample(i,j,0)-min)));
			}
		}
		
		img.getGraphics().drawImage(gray,0,0,null);
		
		return img;
		
	}
	
	/**
	 * Mean of the x and y coordinates; an empty list divides by a size of zero and gives NaN
	 * coordinates.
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
	 * Same mean for ShortPoint lists, returned as a DoublePoint.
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
	 * Copies a rectangular array element by element; every row gets the length of arr[0].
	 */
	public static int[][] duplicate(int[][]arr){
		int[][] result = new int[arr.length][arr[0].length];
		for (int i = 0; i<result.length; i++){
			for (int j = 0; j<result[i].length; j++){
				result[i][j] = arr[i][j];
			}
		}
		return result;
	}
	
	/**
	 * Deals cells round-robin into size lists in the collection's iteration order: five cells into
	 * 2 lists gives cells 0, 2, 4 and cells 1, 3. size must be positive when cells is not empty,
	 * since index%size divides by it.
	 */
	public static LinkedList<LinkedList<Cell>> splitList(Collection<Cell> cells, int size){
		LinkedList<LinkedList<Cell>> split = new LinkedList<LinkedList<Cell>>();
		for (int i = 0; i<size; i++){
			split.add(new LinkedList<Cell>());
		}
		int index = 0;
		for (Cell c:cells){
			split.get(index%size).add(c);
			index++;
		}
		return split;
	}



	/**
	 * Largest drop from (i, j) to one of its in-image 4-neighbours, never below 0: a centre of 500
	 * with neighbours 450, 520, 300 and 500 gives 200. Brighter neighbours do not count.
	 */
	public static int maxGradient(BufferedImage current, int i, int j){
		int val = gray(current, i, j);
		int max_gradient = 0;
		if (i-1 >= 0){
			max_gradient = Math.max(max_gradient, val - gray(current, i-1, j));
		}
		if (j-1 >= 0){
			max_gradient = Math.max(max_gradient, val - gray(current, i,j-1));
		}
		if (i+1 < current.getWidth()){
			max_gradient = Math.max(max_gradient, val - gray(current, i+1, j));
		}
		if (j+1 < current.getHeight()){
			max_gradient = Math.max(max_gradient, val - gray(current, i, j+1));
		}
		return max_gradient;
	}
	
	/**
	 * Smallest band-0 value in the square window of side 2*radius+1, clipped to the image; a
	 * window wholly outside the image returns the starting 65535.
	 */
	public static int minimumBrightness(BufferedImage img, int x, int y, int radius){
		int min = 65535;
		int val;
		for (int i = x-radius; i<=x+radius; i++){
			for (int j = y-radius; j<=y+radius; j++){
				if (i > -1 && j > -1 && i<img.getWidth() && j<img.getHeight()){
					val = gray(img,i,j);
					if (val < min){
						min = val;
					}
				}
			}
		}
		return min;
	}
	
	/**
	 * Replaces each pixel by the mean absolute difference to its in-image 8-neighbours, truncated
	 * to int; a centre of 100 among neighbours of 120 gives 20. Corner pixels average 3 neighbours
	 * and edge pixels 5.
	 */
	public static BufferedImage getGradientTransformed(BufferedImage img){
		int times = 0;
		int value = 0;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				times = 0; //number of neighbors inside the image
				value = 0;
				for (int x = -1; x<=1; x++){
					for (int y = -1; y<=1; y++){
						try{if (x != 0 || y != 0){
							value += Math.abs(rast.getSample(i+x, j+y, 0) - rast.getSample(i, j, 0));
							times++;}
						}catch (Exception e){
							//outside the image
						}
					}
				}
				vals[j*img.getWidth()+i] = value/times;
			}
		}
		

		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}

	/**
	 * Sobel magnitude with every weight halved, clamped to 0..65535; the one-pixel border is never
	 * computed and stays 0. A step from 0 to 1000 gives 2000, half of what sobel returns.
	 */
	public static BufferedImage getSobelTransformed(BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		
		int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
		
		for (int x = 1; x<img.getWidth()-1; x++){
			for (int y = 1; y<img.getHeight()-1; y++){
				
				double sumGx = 0;
				double sumGy = 0;
				
				for (int i = -1; i<=1; i++){
					for (int j = -1; j<=1; j++){
						try{
						sumGx  += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1] * 0.5;
						sumGy  += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1] * 0.5;
						}catch(Exception e){}
					}
				}
				vals[y*img.getWidth()+x] = (int)Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx + sumGy*sumGy)));
			}
		}
		
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	/**
	 * Inverts band 0 against 65535, so 0 becomes 65535 and 65535 becomes 0, whatever the image's
	 * own bit depth.
	 */
	public static BufferedImage getNegative(BufferedImage img){
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		for (int x = 0; x<img.getWidth(); x++){
			for (int y = 0; y<img.getHeight(); y++){
				wr.setSample(x,y,0,65535 - rast.getSample(x,y,0));
			}
		}
	return result;
	}


	/**
	 * Halved Sobel magnitude as in getSobelTransformed, then a value is set to 0 when any value
	 * within 5 pixels in each direction exceeds it by more than half: 1000 is dropped beside 1600
	 * but kept beside 1400. The test reads the unsuppressed vals and writes vals2, so one pixel's
	 * suppression does not affect the next.
	 */
	public static BufferedImage getSobelTransformed2(BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		int[] vals2 = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		
		int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
		
		for (int x = 1; x<img.getWidth()-1; x++){
			for (int y = 1; y<img.getHeight()-1; y++){
				
				double sumGx = 0;
				double sumGy = 0;
				
				for (int i = -1; i<=1; i++){
					for (int j = -1; j<=1; j++){
						try{
						sumGx  += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1] * 0.5;
						sumGy  += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1] * 0.5;
						}catch(Exception e){}
					}
				}
				vals[y*img.getWidth()+x] = (int)Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx + sumGy*sumGy)));
			}
		}
		
		int val;
		int nearby;
		
		//drop values that have a much stronger edge within 5 pixels
		for (int x = 0; x<img.getWidth(); x++){
			for (int y = 0; y<img.getHeight(); y++){
				val = vals[y*img.getWidth()+x];
				for (int i = -5; i<=5; i++){
					for (int j = -5; j<=5; j++){
						nearby = 0;
						// An x+i off the row and reads past either end of the array fall back to 0.
						if (x+i > -1 && x+i < img.getWidth())
							try{nearby = vals[(y+j)*img.getWidth()+(x+i)];}catch (Exception e){}
						if (nearby > val * 1.5){
							val = 0;
							break;
						}
					}
					if (val == 0){
						break;
					}
				}
				vals2[y*img.getWidth()+x] = val;
			}
		}
		
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals2);
		return result;
	}
	
	/**
	 * Halved Sobel magnitude kept only where the original pixel is below 20000; brighter pixels
	 * and the one-pixel border stay 0.
	 */
	public static BufferedImage getSobelTransformed3(BufferedImage img){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		
		int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
		
		for (int x = 1; x<img.getWidth()-1; x++){
			for (int y = 1; y<img.getHeight()-1; y++){
				
				double sumGx = 0;
				double sumGy = 0;
				
				for (int i = -1; i<=1; i++){
					for (int j = -1; j<=1; j++){
						try{
						sumGx  += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1] * 0.5;
						sumGy  += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1] * 0.5;
						}catch(Exception e){}
					}
				}
				if (rast.getSample(x,y,0) < 20000){
					vals[y*img.getWidth()+x] = (int)Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx + sumGy*sumGy)));
				}
			}
		}
		
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}

	/**
	 * Binary mask: 65535 where band 0 is strictly above threshold, 0 elsewhere, including pixels
	 * equal to it.
	 */
	public static BufferedImage thresholded(BufferedImage img, int threshold){
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		
		for (int x = 0; x<img.getWidth(); x++){
			for (int y = 0; y<img.getHeight(); y++){
				if (rast.getSample(x,y,0) > threshold){
					vals[y*img.getWidth()+x] = 65535;
				}
			}
		}
		
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	/**
	 * Mean absolute neighbour difference as in getGradientTransformed, rescaled and inverted so
	 * the strongest edge becomes 0 and flat areas 65535. With maxVal 400 a value of 100 becomes
	 * 65535 - 16383 = 49152. A flat image has maxVal 0; 0/0 is NaN, which the int cast turns into
	 * 0, so every pixel becomes 65535.
	 */
	public static BufferedImage getInvertedGradient(BufferedImage img){
		int times = 0;
		int value = 0;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				times = 0; //number of neighbors inside the image
				value = 0;
				for (int x = -1; x<=1; x++){
					for (int y = -1; y<=1; y++){
						try{if (x != 0 || y != 0){
							value += Math.abs(rast.getSample(i+x, j+y, 0) - rast.getSample(i, j, 0));
							times++;}
						}catch (Exception e){
							//outside the image
						}
					}
				}
				vals[j*img.getWidth()+i] = value/times;
				maxVal = Math.max(maxVal, value/times);
			}
		}
		
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				vals[j*img.getWidth()+i] = 65535 - (int)(65535 * (((double)vals[j*img.getWidth()+i])/(maxVal)));
			}
		}
		

		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}

	
	/**
	 * Same mean absolute difference, scaled so the strongest value becomes 65535; with maxVal 400
	 * a value of 100 becomes 16383. A flat image gives NaN ratios, which the int cast turns into
	 * 0.
	 */
	public static BufferedImage getGradientTransformedNormalized(BufferedImage img){
		int times = 0;
		int value = 0;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				times = 0; //number of neighbors inside the image
				value = 0;
				for (int x = -1; x<=1; x++){
					for (int y = -1; y<=1; y++){
						try{if (x != 0 || y != 0){
							value += Math.abs(rast.getSample(i+x, j+y, 0) - rast.getSample(i, j, 0));
							times++;}
						}catch (Exception e){
							//outside the image
						}
					}
				}
				vals[j*img.getWidth()+i] = value/times;
				maxVal = Math.max(maxVal, value/times);
			}
		}
		
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				vals[j*img.getWidth()+i] = (int)(65535 * (((double)vals[j*img.getWidth()+i])/maxVal));
			}
		}
		

		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}

	
	/**
	 * Like getGradientTransformedNormalized, but each pixel takes the largest absolute difference
	 * to an in-image neighbour instead of the mean; differences of 10, 50 and 20 give 50 before
	 * scaling.
	 */
	public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img){
		int value = 0;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				value = 0;
				for (int x = -1; x<=1; x++){
					for (int y = -1; y<=1; y++){
						try{if (x != 0 || y != 0){
							value = Math.max(value, Math.abs(rast.getSample(i+x, j+y, 0) - rast.getSample(i, j, 0)));
							}
						}catch (Exception e){
							//outside the image
						}
					}
				}
				vals[j*img.getWidth()+i] = value;
				maxVal = Math.max(maxVal, value);
			}
		}
		
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				vals[j*img.getWidth()+i] = (int)(65535 * (((double)vals[j*img.getWidth()+i])/maxVal));
			}
		}
		

		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}
	
	/**
	 * Largest-difference gradient with values at or below threshold set to 0 before maxVal is
	 * found, so the strongest surviving edge scales to 65535. If nothing survives, every ratio is
	 * 0/0 and the int cast yields 0 throughout.
	 */
	public static BufferedImage getGradientTransformedThresholded(BufferedImage img, int threshold){
		int value = 0;
		int[] vals = new int[img.getWidth()*img.getHeight()];
		
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		Raster rast = img.getRaster();
		
		WritableRaster wr = result.getRaster();
		int maxVal = 0;
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				value = 0;
				for (int x = -1; x<=1; x++){
					for (int y = -1; y<=1; y++){
						try{if (x != 0 || y != 0){
							value = Math.max(value, Math.abs(rast.getSample(i+x, j+y, 0) - rast.getSample(i, j, 0)));
							}
						}catch (Exception e){
							//outside the image
						}
					}
				}
				if (value <= threshold){
					value = 0;
				}
				vals[j*img.getWidth()+i] = value;
				maxVal = Math.max(maxVal, value);
			}
		}
		
		for (int i = 0; i<img.getWidth(); i++){
			for (int j = 0; j<img.getHeight(); j++){
				vals[j*img.getWidth()+i] = (int)(65535 * (((double)vals[j*img.getWidth()+i])/maxVal));
			}
		}
		
		wr.setSamples(0,0,img.getWidth(),img.getHeight(),0,vals);
		return result;
	}


	/**
	 * Draws one frame: the image, or a light gray rectangle of its size when showImage is off,
	 * then each cell's waypoints and outline at frame index, then the messages. The translation,
	 * optional quarter turn and zoom are applied before drawing and undone in reverse order
	 * afterwards, so messages land in plain screen coordinates. Iteration holds the lock on
	 * cellList and on each cell, so code that changes them should lock the same objects.
	 */
	public static void paintOnGraphics(Graphics2D g2, BufferedImage todraw, boolean color_by_score, boolean showImage, boolean showAllTraces, boolean showTags, boolean goodOnly, boolean rotate90, LinkedList<String> messages, double zoom, int centerx, int centery, Collection<Cell> cellList, int index, Cell pick) {
				Color[] colors = {Color.red.darker().darker(), Color.blue, Color.green, Color.cyan, Color.blue.darker(),Color.red.brighter().brighter(), Color.green.darker().darker(), Color.yellow, Color.blue.brighter().brighter(),Color.yellow.darker(), Color.orange, Color.magenta.brighter()};
					
					g2.translate(-centerx,-centery);
					if (rotate90){
						g2.rotate(Math.PI/2);
					}
					g2.scale(zoom, zoom);
					
					if (todraw != null && showImage){
						g2.drawImage(todraw,0,0,null);
					}else{
						g2.setColor(Color.LIGHT_GRAY);
						if (todraw != null){
							g2.fillRect(0,0,todraw.getWidth(), todraw.getHeight());
						}
					}
					//color by status.
					synchronized (cellList){
					for (Cell c:cellList){
						synchronized (c){
							int r = 200;
							int gr = 0;
							int b = 255;
							int a = 120;
							// The picked cell, matched by id, is drawn (255,0,0) with alpha 100
							// when gen > -1. Otherwise, without score colouring or without stats
							// for this frame, a cell with gen > -1 takes one of the 12 palette
							// colours by id modulo 12; a cell with gen -1 keeps the default
							// (200,0,255) with alpha 120.
							if (pick != null && pick.id == c.id){
								if (c.gen>-1){
									r = 255;
									b=0;
									gr = 0;
									a=100;
								}
							}else if(!color_by_score || c.getStats(index) == null){
								if (c.gen>-1){
									r = colors[c.id % colors.length].getRed();
									gr = colors[c.id % colors.length].getGreen();
									b = colors[c.id % colors.length].getBlue();
								}
							}else{
								//color by fate score
								if (c.getStats(index).fate_score < 10){
									gr = 255;
									r = 0;
								}else if (c.getStats(index).fate_score < 25){
									gr = 255;
									r = 140;
									b = 50;
								}else if (c.getStats(index).fate_score < 100){
									gr = 255;
									r = 255;
								}else if (c.getStats(index).fate_score < 200){
									gr = 125;
									r = 255;
									b = 125;
								}else{
									gr = 0;
									r = 255;
								}
								a=100;
							}
									
							DoublePoint waypointPosition = c.getWaypointPosition(index);
							// For the picked cell, faint white lines cross the whole image through
							// its waypoint position at this frame.
							if (waypointPosition!=null && c.equals(pick) && todraw != null){
								g2.setColor(new Color(255, 255, 255, 50));
								g2.drawLine((int)Math.round(waypointPosition.x),0,(int)Math.round(waypointPosition.x),todraw.getHeight());
									
								g2.drawLine(0,(int)Math.round(waypointPosition.y),todraw.getWidth(),(int)Math.round(waypointPosition.y));
							}

							g2.setColor(new Color(r, gr, b, a));
							
							// Waypoints covering this frame are drawn as their segment plus a
							// 3-pixel dot at this frame's point.
							for (Waypoint w:c.waypoints){
								if (w.contains(index)){
									g2.drawLine(w.x1,w.y1,w.x2,w.y2);
									DoublePoint thePoint = w.getPoint(index);
									g2.fillOval((int)thePoint.x-1, (int)thePoint.y-1, 3, 3);
								}
							}
							
							if (c.points.get(index) != null && c.points.get(index).size() > 0){
								
								DoublePoint cnew = c.getCenter(index);
								
								// Outline points are rounded to whole pixels and drawn as one
								// filled polygon.
								int[] xs = new int[c.points.get(index).size()];
								int[] ys = new int[c.points.get(index).size()];
								
								for (int i = 0; i<xs.length; i++){
									xs[i] = (int)Math.round(c.points.get(index).get(i).x);
									ys[i] = (int)Math.round(c.points.get(index).get(i).y);
								}
								
								g2.fillPolygon(xs,ys,xs.length);
								
								//mark dead ones.
								if (c.Tdie > -1 && c.Tdie <= index ){	
									g2.setColor(Color.BLUE.brighter());
									for (DoublePoint dp:c.points.get(index)){
										if (dp != null)
											g2.drawLine((int)Math.round(dp.x), (int)Math.round(dp.y), (int)Math.round(dp.x), (int)Math.round(dp.y));
									}
								}

								// Event tags sit at the first outline vertex: e at entry, -> one
								// frame before Tgone, x one frame before Tdie, -< one frame before
								// Tdiv, and ! at birth.
								if (showTags){
									g2.setFont(new Font("Calibri", Font.PLAIN, 10));
										if (index == c.Tenter){
											g2.setColor(Color.yellow);
											g2.drawString("e", xs[0], ys[0]);
										}
										if (index == c.Tgone-1){
											g2.setColor(Color.red);
											g2.drawString("->", xs[0], ys[0]);
										}
										if (index == c.Tdie-1){
											g2.setColor(Color.red);
											g2.drawString("x", xs[0], ys[0]);
										}
										if (index == c.Tdiv-1){
											g2.setColor(Color.GREEN.brighter());
											g2.drawString("-<", xs[0], ys[0]);
										}
										if (index == c.Tbirth){
											g2.setColor(Color.GREEN.brighter());
											g2.drawString("!", xs[0], ys[0]);
										}
								}																
								// Trace from the previous frame's centre of mass to this frame's
								// centre, drawn only when the cell exists in the previous frame.
								if (showAllTraces && c.exists(index-1)){
									g2.setColor(Color.WHITE);
									DoublePoint cold = c.getCOM(index-1);
									if (cold != null){
										g2.drawLine((int)Math.round(cold.x), (int)Math.round(cold.y),(int)Math.round(cnew.x),  (int)Math.round(cnew.y));
									}
								}
								if (c.equals(pick)){
									g2.setColor(Color.GREEN.brighter());
									for (DoublePoint dp:c.points.get(index)){
										if (dp != null)
											g2.drawLine((int)Math.round(dp.x), (int)Math.round(dp.y), (int)Math.round(dp.x), (int)Math.round(dp.y));
									}
								}
							}
						}
					}
				}
					
					g2.setFont(new Font("Calibri", Font.PLAIN, 12));
					
					// Undo zoom, rotation and translation in the reverse order of their
					// application.
					g2.scale(1.0/zoom, 1.0/zoom);
					if (rotate90){
						g2.rotate(-Math.PI/2);
					}
					g2.translate(centerx, centery);	
					
					// Each message is drawn twice, dark gray then red one pixel up and left, as a
					// shadow, 10 pixels per line, with the list locked while drawn.
					if (messages != null){
						int offset = 0;
					synchronized (messages){
						for (String s:messages){
							g2.setColor(Color.DARK_GRAY);
							g2.drawString(s,10,10+offset*10);
							g2.setColor(Color.red);
							g2.drawString(s,9,9+offset*10);
							offset++;
						}
					}
					}
		}
	
		/**
		 * Probability that a normal variable with mean mu and deviation sigma falls between a and
		 * b, as half the difference of two error-function values. A and B standardise the bounds,
		 * and each error function is approximated in closed form as
		 * sign(x)*sqrt(1-exp(-x^2(k2+k*x^2)/(1+k*x^2))). With a = mu the lower term is 0, so a
		 * very large b gives about 0.5; a greater than b gives a negative result.
		 */
		public static double getGaussianCDF(double mu, double sigma, double a, double b){
			//fast approximation of the error function.
			
			double k = 0.140012289;
			double r2 = 1.41421356;
			
			double A = (a-mu)/(r2*sigma);
			double B = (b-mu)/(r2*sigma);
			
			double A2 = A*A;
			double B2 = B*B;
			
			double k2 = 1.27323954;
			double left = Math.signum(B)*Math.sqrt(1.0-Math.exp(-B2*(k2+k*B2)/(1.0+k*B2)));

			double right = Math.signum(A)*Math.sqrt(1.0-Math.exp(-A2*(k2+k*A2)/(1.0+k*A2)));

			return .5*(left-right);
		}
		
		/**
		 * Normal density with mean mu and deviation sigma at x: for mu 1 and sigma 0.5 it gives
		 * about 0.798 at x=1 and 0.108 at x=0, the values quoted in gaussianBlur.
		 */
		public static double getGaussianPDF(double mu, double sigma, double x){


			double s1 = 2.50662827;
			
			double k = 1.0/(sigma * s1);
			double e = Math.exp(-Math.pow(x-mu,2)/(2.0*sigma*sigma));
			
			return e*k;
		}
		/**
		 * Breadth-first 8-connected region grown from (i, j) through cells whose value exceeds
		 * threshold; the seed is included whatever its value. Cells are marked tried when queued,
		 * so none is queued twice, and neighbours outside the array throw and are skipped. The
		 * seed must lie inside the array, since its tried flag is set outside any try.
		 */
		public static LinkedList<ShortPoint> floodFillThreshold(int[][]array, int i, int j, double threshold){
			LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
			boolean[][] tried = new boolean[array.length][array[0].length];
			tried[i][j] = true;
			LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
			candidates.add(new ShortPoint(i,j));
			
			while (candidates.size()>0){
				ShortPoint next = candidates.removeFirst();
				
				for (int x = -1; x<=1; x++){
					for (int y = -1; y<=1; y++){
						try{
							if ((x!=0||y!=0) && tried[next.x+x][next.y+y]== false && array[next.x+x][next.y+y] > threshold){
								//also tried points within check so they can't pile up
								candidates.add(new ShortPoint(next.x+x,next.y+y));
								tried[next.x+x][next.y+y] = true;
							}
						}catch (Exception e){}
					}
				}
				result.add(next);
			}
			return result;
		}
		/**
		 * Same breadth-first growth, but a neighbour must also have a gradient value below
		 * gradient_threshold; both arrays share the [x][y] indexing of the seed.
		 */
		public static LinkedList<ShortPoint> floodFillThreshold(int[][]array,int[][]gradient, int i, int j, int threshold, int gradient_threshold){
			LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
			boolean[][] tried = new boolean[array.length][array[0].length];
			LinkedList<ShortPoint> candidates = new LinkedList<ShortPoint>();
			candidates.add(new ShortPoint(i,j));
			tried[i][j] = true;
			while (candidates.size()>0){
				ShortPoint next = candidates.removeFirst();
				
				for (int x = -1; x<=1; x++){
					for (int y = -1; y<=1; y++){
						try{
							if ((x!=0||y!=0) && tried[next.x+x][next.y+y]== false && array[next.x+x][next.y+y] > threshold && gradient[next.x+x][next.y+y]<gradient_threshold){
								//also tried points within check so they can't pile up
								candidates.add(new ShortPoint(next.x+x,next.y+y));
								tried[next.x+x][next.y+y] = true;
							}
						}catch (Exception e){}
					}
				}
				result.add(next);
			}
			return result;
		}
		
		
		
		/**
		 * Fits a lognormal from the mean and population standard deviation of the logs, returning
		 * its mean exp(mu+sigma^2/2) as x and its standard deviation E*sqrt(exp(sigma^2)-1) as y.
		 * For values 1 and 100 the logs have mean and deviation 2.303, giving about 141.7 and
		 * 2002. A zero value gives log 0, negative infinity, and an empty list divides by a size
		 * of zero.
		 */
		public static DoublePoint fitLognormalEandSD(List<Integer> list){
			double mu = 0.0;
			for (Integer i:list){
				double d = i;
				mu += Math.log(d);
			}
			mu/=list.size();
			
			double sigma = 0.0;
			for (Integer i:list){
				double d = i;
				sigma += Math.pow(Math.log(d)-mu, 2);
			}
			
			sigma = Math.sqrt(sigma/list.size());
			
			double E = Math.exp(mu+0.5*sigma*sigma);
			double SD = E * Math.sqrt(Math.exp(sigma*sigma) - 1);
			
			return new DoublePoint(E,SD);			
		}
		
		
		/**
		 * Halved Sobel magnitude computed only for x in xmin..xmax and y in ymin..ymax inclusive,
		 * returned in a full-image array indexed [x][y] with zeros elsewhere. Neighbours outside
		 * the image are skipped, but each (x, y) in the box must lie inside the image because the
		 * store into vals is not guarded.
		 */
		public static int[][] getSobelGradientNear(BufferedImage img, int xmin, int xmax, int ymin, int ymax){
			int[][] vals = new int[img.getWidth()][img.getHeight()];
			Raster rast = img.getRaster();
			
			int[][] Gx = {{-1,0,1},{-2,0,2},{-1,0,1}};
			int[][] Gy = {{-1,-2,-1},{0,0,0},{1,2,1}};
			
			for (int x = xmin; x<=xmax; x++){
				for (int y = ymin; y<=ymax; y++){
					
					double sumGx = 0;
					double sumGy = 0;
					
					for (int i = -1; i<=1; i++){
						for (int j = -1; j<=1; j++){
							try{
								sumGx  += rast.getSample(x+i,y+j,0) * Gx[i+1][j+1] * 0.5;
								sumGy  += rast.getSample(x+i,y+j,0) * Gy[i+1][j+1] * 0.5;
							}catch(Exception e){}
						}
					}
					vals[x][y] = (int)Math.max(0,Math.min(65535,Math.sqrt(sumGx*sumGx + sumGy*sumGy)));
				}
			}
			
			return vals;
		}
		
		
		
}
