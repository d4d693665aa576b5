/*
 * Collects shared tuning constants and stateless static helpers for a cell-tracking program:
 * grayscale image filters, pixel-set geometry, scoring formulas and a routine that paints tracked
 * cells over a frame. Most image helpers read band 0 of a Raster into a flat row-major int array
 * (index y*width+x). They process it in one or more passes and write the result into a new image
 * with setSamples. Geometry helpers usually find the bounding box of a point list and copy the
 * points into a grid shifted by that box plus a padding margin, so neighbour reads stay inside.
 * They scan the grid, then shift hits back to image coordinates. Intensities are scaled or clamped
 * against max, the top of the 16-bit gray range.
 */
package ralreVo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Every member is static and every field is a final constant, so the methods share no mutable
 * state and can be called in any order.
 */
public class Static {
	
	//set this to false to disable physics visualizer during runtime
	public static final boolean visualizingPhysics=false;	

	/**
	 * Largest value an unsigned 16-bit sample can hold. It is the white level when normalising
	 * (arrayToImage, adjustMinMax, the gradient maps), the clamp for Sobel magnitudes and the
	 * start value of minimumBrightness.
	 */
	public static final int max=65535;
	
	//spacing between traceback points.
	public static final int gridSize=1;
	
	//smaller = more distance traveled 
	public static final double thresholdMultiplier=1.65;
	
	//seek convergence after more or less than this number of steps
	public static final int integrationSteps=100;
	
	//number of times to flow water to fill holes in boundaries.
	public static final int holeFillSteps=5;
	
	//disallow nuclei less than this many frames old.
	public static final int minimumLongevity=10;
	
	//OS-independent line separator
	public static final String newline=System.getProperty("line.separator");
	
	//leave a border of this many pixels around cells
	public static final int Border=25;
	
	//for finding nearby points
	public static final int nearbyRefreshRate=(int)20;
	
	//for flood filling at high speed
	public static final double maxNeighborDistance=50;
	
	//for flood filling at high speed
	public static final double maxWhitespotDistance=20;
	
	/**
	 * Compares squared distances over every pair of points and takes one square root at the end,
	 * so the cost is size(l1)*size(l2). Example: (0,0) and (3,4) give 9+16=25, returned as 5. If
	 * either list is empty no pair is seen and the root of Double.MAX_VALUE is returned.
	 */
	public static double minimumDistance(LinkedList<ShortPoint> l1, LinkedList<ShortPoint> l2){
		double shortest=Double.MAX_VALUE;
		for (ShortPoint s1 : l1)
			for (ShortPoint s2 : l2){
				double d=(s1.x-s2.x)*(s1.x-s2.x)+(s1.y-s2.y)*(s1.y-s2.y);
				if (d<shortest) shortest=d;	
		}
		return Math.sqrt(shortest);
	}
	
	/**
	 * Scores a candidate region against a tracked one as exp(-(distance term + area term +
	 * persistence term)). The area term is never zero, so the result stays below 1. Distance only
	 * counts beyond a slack of one third of each region's side length sqrt(area). Example:
	 * distance 10, both areas 100, equal persistence: the distance term is 10-3.33-3.33=3.33 and
	 * the area term is 5*(2/102)^2≈0.002, giving exp(-3.335)≈0.036.
	 */
	public static double probability(double distance, int area, int target_area, int target_persistence, int frames_mistracked){
		//higher k = nuclei stick closer to original location
		double kd=1;
		//higher k_area = more penalty for varying from original area
		double ka=5;
		//higher k_persistence = more penalty for not being as persistent as the original
		double kp=.2;
		
		// The +2 keeps the ratio defined for a zero area and above zero when the areas match. It
		// divides by the candidate's own area, so shrinking costs more than growing: area 50
		// against target 100 gives 52/52=1 and adds 5, while area 100 against target 50 adds only
		// 5*(52/102)^2≈1.3.
		double farea=(1.0*Math.abs(area-target_area)+2)/(1.0*area+2);
		farea=farea*farea;
		return Math.exp(-(Math.max(0,distance-Math.sqrt(area)/3-Math.sqrt(target_area)/3)*kd+farea*ka+Math.abs(target_persistence-frames_mistracked)*kp));	
	}
	
	/**
	 * Population standard deviation, dividing by n rather than n-1. Example: {1,3} has mean 2 and
	 * squared deviations 1+1, so the result is sqrt(2/2)=1. An empty array gives NaN.
	 */
	public static double std(double[] x){
		double std=0;
		double u=average(x);
		for (int i=0;i<x.length;i++){
			std+=(u-x[i])*(u-x[i]);
		}
		return Math.sqrt(std/x.length);
	}
	
	/**
	 * Applies a (2·radius+1)-square kernel whose off-centre weights fall off as 1/(d²+1), where d²
	 * is the squared offset, around a centre weight of -2. Each output is therefore the weighted
	 * sum of nearby cells minus twice the cell itself. Example with radius 1: side neighbours
	 * weigh 1/2 and diagonal ones 1/3, so an interior cell of an all-ones field yields
	 * 2+1.33-2≈1.33.
	 */
	public static final double[][] sumDistanceMap(int radius, int[][] field){
		double[][] result=new double[field.length][field[0].length];
		double[][] kernel=new double[radius*2+1][radius*2+1];
		for (int i=-radius;i<=radius;i++)
			for (int j=-radius;j<=radius;j++){
				kernel[i+radius][j+radius]=1.0/(i*i+j*j+1);
			}
		// Overwrites the 1/(0+1)=1 the loop stored at the centre.
		kernel[radius][radius]=-2;
		for (int i=0;i<field.length;i++)
			for (int j=0;j<field[i].length;j++){
				double sum=0;
				for (int k=-radius;k<=radius;k++)
					for (int l=-radius;l<=radius;l++){
						// Offsets that leave the field throw ArrayIndexOutOfBoundsException, which
						// is swallowed, so cells near the border sum only their in-range
						// neighbours.
						try {
							sum+=field[i+k][j+l]*kernel[radius+k][radius+l];
						} catch (Exception e){}}
				
				result[i][j]=sum;
				
			}
		
		return result;
	}
	
	/**
	 * Turns an [x][y] array into a 16-bit gray image of width arr.length, scaling every value by
	 * 65535 divided by the largest value. Example: with a largest value of 4, a value of 2 becomes
	 * 32767.5 before the raster stores it.
	 */
	public static final BufferedImage arrayToImage(double[][] arr){
		double TheMax=0;
		double[] vals=new double[arr.length*arr[0].length];
		for (int i=0;i<arr.length;i++){
			for (int j=0;j<arr[i].length;j++){
				if (arr[i][j]>TheMax) TheMax=arr[i][j];
				// j*arr.length+i puts column i of row j at the row-major position setPixels reads.
				vals[j*arr.length+i]=arr[i][j];
			}
		}
		
		for (int i=0;i<vals.length;i++){
			vals[i]=vals[i]/TheMax*Static.max;
		}
		BufferedImage img=new BufferedImage(arr.length,arr[0].length,BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr=img.getRaster();
		wr.setPixels(0, 0, arr.length,arr[0].length, vals);
		return img;
	}
	
	/**
	 * Separable Gaussian. A horizontal pass reads vals and writes vals2, then a vertical pass
	 * reads vals2 and writes vals, which becomes band 0 of a new image of the same type.
	 * Truncation to int after each pass rounds non-negative values down.
	 */
	public static final BufferedImage gaussianBlur(int radius, BufferedImage img){
		double[] kernel=new double[radius*2+1];
		double total=0;
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		for (int i=0;i<kernel.length;i++){
			// For example, radius 2 gives 5 taps with sigma 1, sampled at 1 to 5 around a mean of
			// 3. The taps are then scaled to sum to 1.
			double val=getGaussianPDF(radius+1, radius*.5, i+1);
			total+=val;
			kernel[i]=val;
			
		}
		// Dividing by the tap sum makes the kernel add to 1, so a flat region keeps its level
		// apart from the truncation.
		for (int i=0;i<kernel.length;i++){
			kernel[i]/=total;
		}
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				// Both buffers start as copies of the input so that skipped pixels keep a value.
				// Rows within radius of the top or bottom come out unblurred, and columns within
				// radius of the left or right edge get only the vertical pass.
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
			}
		WritableRaster rast2=result.getRaster();
		// Limiting x to [radius, width-radius) keeps x+j inside the same row of the flat array.
		for (int y=0;y<img.getHeight();y++)
			for (int x=radius;x<img.getWidth()-radius;x++){
				double val=0;
				for (int j=-radius;j<=radius;j++)
					val+=kernel[j+radius]*vals[y*img.getWidth()+x+j];
				vals2[y*img.getWidth()+x]=(int)val;
			}
		for (int x=0;x<img.getWidth();x++)
			for (int y=radius;y<result.getHeight()-radius;y++){
				double val=0;
				for (int j=-radius;j<=radius;j++)
					val+=kernel[j+radius]*vals2[(y+j)*img.getWidth()+x];
				vals[y*img.getWidth()+x]=(int)val;
			}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(),0, vals);
		return result;
	}
	
	/**
	 * Edge-preserving smoothing followed by background removal. Two 1-D passes, horizontal then
	 * vertical, each average only the window values that differ from the centre by less than
	 * threshold, so strong edges are not smeared; the centre always qualifies when threshold is
	 * positive. A 41×41 Gaussian (smoothe 20, sigma 10 by integer division) then estimates the
	 * local background. That background is subtracted, clamped at 0, and the result is cut to 0
	 * below 50000.
	 */
	public static final BufferedImage filterBlurAndBackgroundSubtraction(int radius, int threshold, BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
			}
		WritableRaster rast2=result.getRaster();
		for (int y=0;y<img.getHeight();y++)
			for (int x=radius;x<img.getWidth()-radius;x++){
				double val=0;
				int count=0;
				for (int j=-radius;j<=radius;j++){
					// Example with threshold 1000 and a centre of 30000: a neighbour at 30500 is
					// averaged in and one at 32000 is left out, so count varies from pixel to
					// pixel.
					if (Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x])<threshold){
					val+=vals[y*img.getWidth()+x+j];
					count++;
					} 
				}
				vals2[y*img.getWidth()+x]=(int)(val/count);
				
			}
		for (int x=0;x<img.getWidth();x++)
			for (int y=radius;y<result.getHeight()-radius;y++){
				int count=0;
				double val=0;
				for (int j=-radius;j<=radius;j++){
					if (Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x])<threshold) {
						val+=vals2[(y+j)*img.getWidth()+x];
						count++;
					}
				}
				vals[y*img.getWidth()+x]=(int)(val/count);
			}
		
		int smoothe=20;
		double[][] gweights=new double[smoothe*2+1][smoothe*2+1];
		double total=0;
		for (int i=0;i<smoothe*2+1;i++)
			for (int j=0;j<smoothe*2+1;j++){
				// Each weight is the product of the same 1-D Gaussian in x and y, so the grid is
				// symmetric and the swapped indices used below read equal values.
				gweights[i][j]=getGaussianPDF(smoothe, smoothe/2, i)*getGaussianPDF(smoothe, smoothe/2,j);
				total+=gweights[i][j];
			}
		for (int i=0;i<gweights.length;i++)
			for (int j=0;j<gweights.length;j++)
				gweights[i][j]/=total;
		
		// The background is taken from vals2, the buffer of the horizontal pass, while the
		// subtraction is applied to vals, the result of both passes.
		for (int x=0;x<img.getWidth();x++)
			for (int y=0;y<result.getHeight();y++){
				double val=0;
				// tot sums only the weights whose sample lies inside the image. Near borders,
				// val/tot is therefore a weighted mean over the part of the window that exists,
				// not a value pulled toward zero.
				double tot=0;
				for (int j=-smoothe;j<=smoothe;j++)
					for (int k=-smoothe;k<=smoothe;k++)
						if (y+j>-1&&y+j<img.getHeight()&&x+k>-1&&x+k<img.getWidth()){
							val+=vals2[(y+j)*img.getWidth()+x+k]*gweights[k+smoothe][j+smoothe];
							tot+=gweights[j+smoothe][k+smoothe];
						}
				
				vals[y*img.getWidth()+x]=(int)Math.max(0,vals[y*img.getWidth()+x]-val/tot);
				
				// Only pixels at least 50000 above their background survive; the rest become 0.
				if (vals[y*img.getWidth()+x]<50000)
					vals[y*img.getWidth()+x]=0;
			}
			
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Same two-pass edge-preserving smoothing as filterBlurAndBackgroundSubtraction, without the
	 * background step: in each pass a pixel becomes the mean of the window values within threshold
	 * of it. Rows within radius of the top or bottom come out as the unsmoothed input, and columns
	 * near the left and right edges are smoothed vertically only.
	 */
	public static final BufferedImage filterBlur(int radius, int threshold, BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
				vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
			}
		WritableRaster rast2=result.getRaster();
		for (int y=0;y<img.getHeight();y++)
			for (int x=radius;x<img.getWidth()-radius;x++){
				double val=0;
				int count=0;
				for (int j=-radius;j<=radius;j++){
					if (Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x])<threshold){
					val+=vals[y*img.getWidth()+x+j];
					count++;
					} 
				}
				vals2[y*img.getWidth()+x]=(int)(val/count);
				
			}
		for (int x=0;x<img.getWidth();x++)
			for (int y=radius;y<result.getHeight()-radius;y++){
				int count=0;
				double val=0;
				for (int j=-radius;j<=radius;j++){
					if (Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x])<threshold) {
						val+=vals2[(y+j)*img.getWidth()+x];
						count++;
					}
				}
				vals[y*img.getWidth()+x]=(int)(val/count);
			}
		rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Area divided by the square of a quarter of the edge perimeter, so a filled n×n square scores
	 * n²/n²=1. Example: a 1×4 bar has area 4 and perimeter 10, giving 4/2.5²=0.64.
	 */
	public static final double compactness(LinkedList<DoublePoint> pixs){
		if (pixs.size()>0)
		return (double)pixs.size()/Math.pow((double)(perimeter(pixs)*1.0/4.0),2.0);
		else return 0;
	}
	
	/**
	 * ShortPoint version of compactness, using perimeterShort; an empty list scores 0 instead of
	 * dividing by zero.
	 */
	public static final double compactnessShort(LinkedList<ShortPoint> pixs){
		if (pixs.size()>0)
		return (double)pixs.size()/Math.pow((double)(perimeterShort(pixs)*1.0/4.0),2.0);
		else return 0;
	}
	
	/**
	 * Counts exposed pixel edges: every set cell adds one for each of its four side neighbours
	 * that is unset. Example: a lone pixel gives 4, a 2×1 pair gives 6 and a 2×2 block gives 8.
	 * Points are truncated to int, and duplicates collapse onto one cell.
	 */
	public static final int perimeter(LinkedList<DoublePoint> pixs){
		if (pixs.size()==0) return 0;
		int count=0;
		
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (DoublePoint dp:pixs){
			if ((int)dp.y<top) top=(int)dp.y;
			if ((int)dp.y>bottom) bottom=(int)dp.y;
			if ((int)dp.x<left) left=(int)dp.x;
			if ((int)dp.x>right) right=(int)dp.x;
		}
		
		// The +3 leaves a one-cell empty margin on every side, so set cells never sit on the grid
		// edge and their neighbour reads stay in range.
		boolean[][] map=new boolean[right-left+3][bottom-top+3];
		for (DoublePoint dp:pixs){
			map[(int)dp.x-left+1][(int)dp.y-top+1]=true;
		}
		for (int i=0;i<map.length;i++)
			for (int j=0;j<map[i].length;j++){
				if (map[i][j]){
					try {
						if (!map[i-1][j]) count++;
					} catch (Exception e) {}
					try {
						if (!map[i+1][j]) count++;
					} catch (Exception e){}
					
					try {
						if (!map[i][j-1]) count++;
					} catch (Exception e){}
					
					try {
						if (!map[i][j+1]) count++;
					} catch (Exception e) {}
				}
			}
		
		return count;
	}
	
	/**
	 * Same edge count as perimeter, for ShortPoint lists.
	 */
	public static final int perimeterShort(LinkedList<ShortPoint> pixs){
		if (pixs.size()==0) return 0;
		int count=0;
		
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixs){
			if (dp.y<top) top=dp.y;
			if (dp.y>bottom) bottom=dp.y;
			if (dp.x<left) left=dp.x;
			if (dp.x>right) right=dp.x;
		}
		
		boolean[][] map=new boolean[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixs){
			map[(int)dp.x-left+1][(int)dp.y-top+1]=true;
		}
		for (int i=0;i<map.length;i++)
			for (int j=0;j<map[i].length;j++){
				if (map[i][j]){
					try {
						if (!map[i-1][j]) count++;
					} catch (Exception e) {}
					try {
						if (!map[i+1][j]) count++;
					} catch (Exception e){}
					
					try {
						if (!map[i][j-1]) count++;
					} catch (Exception e){}
					
					try {
						if (!map[i][j+1]) count++;
					} catch (Exception e) {}
				}
			}
		
		return count;
	}
	
	/**
	 * Grows the region outward by max_layer rings of 4-connected steps and returns the mean gray
	 * level of all ring pixels. Each layer collects every unset cell touching a set cell and only
	 * then marks them, so one layer adds exactly one ring. Earlier rings are already set when a
	 * later layer scans, so each ring pixel is counted once. Pixels outside the image read as 0
	 * through gray, and with max_layer 0 the 0/0 division returns NaN.
	 */
	public static final double perimeterAvgIntensity(LinkedList<ShortPoint> pixs, BufferedImage img, int max_layer){
		if (pixs.size()==0) return 0;
		int count=0;
		
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixs){
			if (dp.y<top) top=dp.y;
			if (dp.y>bottom) bottom=dp.y;
			if (dp.x<left) left=dp.x;
			if (dp.x>right) right=dp.x;
		}
		
		
		// Points are placed at offset +1 in an array 4 larger than the box, leaving one spare
		// column and row before the region and three after it. Cells beyond the grid are skipped
		// through the caught index exceptions.
		boolean[][] map=new boolean[right-left+5][bottom-top+5];
		for (ShortPoint dp:pixs){
			map[(int)dp.x-left+1][(int)dp.y-top+1]=true;
		}
		
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (int layer=0;layer<max_layer;layer++){
			
			for (int i=0;i<map.length;i++)
				for (int j=0;j<map[i].length;j++){
					if (!map[i][j]){
						count=0;
						try {
							if (map[i-1][j]) count++;
						} catch (Exception e) {}
						try {
							if (map[i+1][j]) count++;
						} catch (Exception e){}
						
						try {
							if (map[i][j-1]) count++;
						} catch (Exception e){}
						
						try {
							if (map[i][j+1]) count++;
						} catch (Exception e) {}
						if (count>0)
							result.add(new ShortPoint(left-1+i,top-1+j));
					}
				}
			for (ShortPoint sp:result) map[sp.x-left+1][sp.y-top+1]=true;
		}
		double avg=0;
		for (ShortPoint sp:result) avg+=gray(img,sp.x,sp.y);
		return avg/result.size();
	}
	
	/**
	 * Returns band 0 at (x,y), or 0 when the read throws, which covers coordinates outside the
	 * image and a null image. Callers such as perimeterAvgIntensity and averageGrids rely on this
	 * to treat off-image pixels as 0.
	 */
	public static final int gray(BufferedImage img, int x, int y){
		try {
		Raster rast=img.getRaster();
		int val=-1;
		try { val=rast.getSample(x, y, 0);
		return val;
		} catch (Exception e){}
		return 0;
		} catch (Exception e) {return 0;}
	}
	
	/**
	 * Root-mean-square difference between the centre and its 3×3 neighbourhood, with the centre
	 * itself counted at difference 0. Example: a centre of 100 with all eight neighbours at 103
	 * gives sqrt(8·9/9)=2.83, returned as 2. Off-image neighbours throw and are left out of count.
	 * The centre read sits outside the try, so (x,y) must lie in the image.
	 */
	public static final int gradient(BufferedImage img, int x, int y){
		Raster rast=img.getRaster();
		int count=0;
		double val=0;
		int spotVal=rast.getSample(x, y, 0);
		for (int i=-1;i<=1;i++)
			for (int j=-1;j<=1;j++){
				try {
				val+=Math.pow(rast.getSample(x+i, y+j, 0)-spotVal,2);
				count++;
				} catch (Exception e) {}
			}
		if (count>0)
			return (int)Math.sqrt(val/count);
		else return 0;
	}
	
	/**
	 * Sobel magnitude at one pixel with both kernels indexed [x offset][y offset], clamped to max.
	 * Off-image samples are skipped, which for a border pixel is the same as reading 0.
	 */
	public static final int sobel(BufferedImage img, int x, int y){
		Raster rast=img.getRaster();
		int[][] Gx={{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy={{-1,-2,-1},{0,0,0},{1,2,1}};
		int sumGx=0;
		int sumGy=0;
		for (int i=-1;i<=1;i++)
			for (int j=-1;j<=1;j++){
				try {
					sumGx+=rast.getSample(x+i,y+j,0)*Gx[i+1][j+1];
					sumGy+=rast.getSample(x+i,y+j,0)*Gy[i+1][j+1];
				} catch (Exception e) {}
			}
		int val=(int)Math.min(max, Math.sqrt(sumGx*sumGx+sumGy*sumGy));
		return val;
	}
	
	/**
	 * Copies band 0 into an [x][y] array, the layout that floodFillThreshold and sumDistanceMap
	 * index.
	 */
	public static int[][] getIntArray(BufferedImage img){
		int[][] vals=new int[img.getWidth()][img.getHeight()];
		Raster rast=img.getRaster();
		for (int x=0;x<img.getWidth();x++)
			for (int y=0;y<img.getHeight();y++)
			vals[x][y]=rast.getSample(x, y, 0);
		return vals;
	}
	
	/**
	 * Returns only the added points, not the input: every empty cell in the bounding box with more
	 * than 3 of its 8 neighbours set. Example: the empty centre of a 3×3 ring sees 8 set
	 * neighbours and is returned, while a cell touching only 3 is not. Positions are measured from
	 * the box corner and returned offset from left and top.
	 */
	public static final LinkedList<DoublePoint> fillHoles(LinkedList<DoublePoint> list){
		double top=9999999999.0;
		double left=9999999999.0;
		double right=0;
		double bottom=0;
		for (DoublePoint dp:list){
			if (dp.y<top) top=dp.y;
			if (dp.y>bottom) bottom=dp.y;
			if (dp.x<left) left=dp.x;
			if (dp.x>right) right=dp.x;
		}
		
		// An empty list leaves right below left, so the list is returned unchanged.
		if (right<left||bottom<top) return list;
		
		boolean[][] map=new boolean[(int)(right-left)+3][(int)(bottom-top)+3];
		for (DoublePoint dp:list)
			map[(int)(dp.x-left)+1][(int)(dp.y-top)+1]=true;
		LinkedList<DoublePoint> newPoints=new LinkedList<DoublePoint>();
		for (int i=0;i<(int)map.length;i++)
			for (int j=0;j<(int)map[i].length;j++){
				if (!map[i][j]){
					int count=0;
					for (int a=-1;a<=1;a++)
						for (int b=-1;b<=1;b++){
							try {
								if (map[i+a][j+b])
									count++;
							} catch (Exception e){}
						}
					if (count>3)
						newPoints.add(new DoublePoint(left+i-1.0,top+j-1.0));
				}
			}
		return newPoints;
	}
	
	/**
	 * One-pixel dilation that adds every 8-neighbour of each point, with the "x,y" string set
	 * removing duplicates. Result order follows HashSet iteration, not input order.
	 * Short.parseShort throws if a coordinate steps past the short range.
	 */
	public static final LinkedList<ShortPoint> expand(LinkedList<ShortPoint> list){
		HashSet<String> positions=new HashSet<String>();
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (ShortPoint sp:list)
			for (int i=-1;i<=1;i++)
				for (int j=-1;j<=1;j++)
					positions.add(sp.x+i+","+(sp.y+j));
		for (String s:positions)
			result.add(new ShortPoint(Short.parseShort(s.split(",")[0]),Short.parseShort(s.split(",")[1])));
		return result;
	}
	
	/**
	 * Removes the outline pixels, one layer of 4-connected erosion. outline returns objects taken
	 * from the list itself, so removeAll finds them.
	 */
	public static final LinkedList<ShortPoint> errode(LinkedList<ShortPoint> list){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		result.addAll(list);
		result.removeAll(outline(list));
		return result;
		}
	
	/**
	 * Fills each column between its outermost perimeter points with floodFill, then traces the
	 * boundary of that filled shape.
	 */
	public static final LinkedList<ShortPoint> fillHolesShort(LinkedList<ShortPoint> perimeter){
		return contiguousPerimeterPixels(floodFill(perimeter));
	}
	
	
	/**
	 * Returns the input points that miss at least one of their four side neighbours, giving each
	 * position once even if the input repeats it.
	 */
	public static LinkedList<ShortPoint> outline(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0) return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top) top=dp.y;
			if (dp.y>bottom) bottom=dp.y;
			if (dp.x<left) left=dp.x;
			if (dp.x>right) right=dp.x;
		}
		
		
		// Storing the point objects rather than booleans lets the result hand back the caller's
		// own instances. The one empty cell around the region lets the loops start at 1 and stop
		// one short of each edge without reading outside.
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels){
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		
		for (int i=1;i<map.length-1;i++){
			for (int j=1;j<map[i].length-1;j++){
				if (map[i][j]!=null){
					int count=0;
					if (map[i-1][j]!=null) count++;
					if (map[i+1][j]!=null) count++;
					if (map[i][j-1]!=null) count++;
					if (map[i][j+1]!=null) count++;
					if (count<4){
						result.add(map[i][j]);
						
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps, for every column, the topmost and bottommost point and, for every row, the leftmost
	 * and rightmost: the pixels visible from at least one of the four sides. Example: for a U
	 * shape, the inner bottom of the cup is topmost in its columns and is kept. map2 merges the
	 * four scans so a pixel seen twice appears once, ordered column by column.
	 */
	public static LinkedList<ShortPoint> shrinkWrap(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0) return new LinkedList<ShortPoint>();
		
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top) top=dp.y;
			if (dp.y>bottom) bottom=dp.y;
			if (dp.x<left) left=dp.x;
			if (dp.x>right) right=dp.x;
		}
		
		
		ShortPoint[][] map=new ShortPoint[right-left+1][bottom-top+1];
		for (ShortPoint dp:pixels){
			map[dp.x-left][dp.y-top]=dp;
		}
		
		ShortPoint[][] map2=new ShortPoint[right-left+1][bottom-top+1];
		
		for (int i=0;i<map.length;i++){
			int j;
			// The empty-bodied loop stops at the first filled cell; a j equal to the column height
			// means the column has none.
			for (j=0;j<map[i].length&&map[i][j]==null;j++);
			if (j<map[i].length) map2[i][j]=map[i][j];
		}
		for (int i=0;i<map.length;i++){
			int j;
			for (j=map[i].length-1;j>-1&&map[i][j]==null;j--);
			if (j>-1) map2[i][j]=map[i][j];
		}
		
		for (int j=0;j<map[0].length;j++){
			int i;
			for (i=0;i<map.length&&map[i][j]==null;i++);
			if (i<map.length) map2[i][j]=map[i][j];
		}
		for (int j=0;j<map[0].length;j++){
			int i;
			for (i=map.length-1;i>-1&&map[i][j]==null;i--);
			if (i>-1) map2[i][j]=map[i][j];
		}
		
		for (int i=0;i<map2.length;i++){
			for (int j=0;j<map2[i].length;j++){
				if (map2[i][j]!=null){
					result.add(map2[i][j]);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the empty cells just outside the region, those with between 1 and 3 set side
	 * neighbours. A one-pixel hole enclosed on all four sides is left out. Example: a single pixel
	 * yields its four side neighbours but not its diagonals, which have 0.
	 */
	public static LinkedList<ShortPoint> perimeterPixels(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0) return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top) top=dp.y;
			if (dp.y>bottom) bottom=dp.y;
			if (dp.x<left) left=dp.x;
			if (dp.x>right) right=dp.x;
		}
		
		
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels){
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		
		for (int i=0;i<map.length;i++){
			for (int j=0;j<map[i].length;j++){
				int count=0;
				try {
					if (map[i-1][j]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i+1][j]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i][j+1]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i][j-1]!=null) count++;
				} catch (Exception e) {}
				
				if (count<4&&count>0&&map[i][j]==null)
					result.add(new ShortPoint((short)(left+i-1),(short)(top+j-1)));
			}
		}
		return result;
	}
	
	/**
	 * Traces the region's boundary as an ordered chain. The walk starts at the point with the
	 * smallest x, then the smallest y. From each current pixel it tries the eight directions in
	 * turn and steps to the first untried set neighbour that touches another set pixel besides the
	 * current one. After a step the search restarts just past the direction pointing back. The
	 * walk stops when it reaches the start point again or when a full turn finds no move.
	 */
	public static LinkedList<ShortPoint> contiguousPerimeterPixels(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0) return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top) top=dp.y;
			if (dp.y>bottom) bottom=dp.y;
			if (dp.x<left) left=dp.x;
			if (dp.x>right) right=dp.x;
		}
		
		
		ShortPoint[][] map=new ShortPoint[right-left+3][bottom-top+3];
		for (ShortPoint dp:pixels){
			map[dp.x-left+1][dp.y-top+1]=dp;
		}
		
		HashSet<ShortPoint> tried=new HashSet<ShortPoint>();		
		int currentx=0;
		int currenty=0;
		ShortPoint startPoint=null;
		for (int i=0;i<map.length;i++)
			for (int j=0;j<map[i].length;j++)
				if (map[i][j]!=null) {
					tried.add(map[i][j]);
					
					result.add(map[i][j]);
					currentx=i;
					currenty=j;
					startPoint=map[i][j];
					// Setting i to map.length together with the break leaves both loops after the
					// first hit.
					i=map.length;
					break;
				}
		
		//the 8 neighbour offsets in circular order; direction i+4 is opposite to direction i
		int[] xs={0,-1,-1,-1,0,1,1,1};
		int[] ys={-1,-1,0,1,1,1,0,-1};
		int starti=0;
		for (int i=1;
				i!=starti;
				i=(i+1)%8){
			int count=0;
			for (int t=0;t<8;t++){
				try {
					// The current pixel is always one of the candidate's eight neighbours, so
					// count>1 demands a second set neighbour and keeps the walk off one-pixel tips
					// that touch nothing else.
					if (map[currentx+xs[i]+xs[t]][currenty+ys[i]+ys[t]]!=null){
						count++;
					}
				} catch (Exception e){}
			}
			try {
				if (map[currentx+xs[i]][currenty+ys[i]]!=null&&
					count>1){
					if (!tried.contains(map[currentx+xs[i]][currenty+ys[i]])&&
						map[currentx+xs[i]][currenty+ys[i]]!=null){
					
						tried.add(map[currentx+xs[i]][currenty+ys[i]]);
						result.add(map[currentx+xs[i]][currenty+ys[i]]);
						currentx+=xs[i];
						currenty+=ys[i];
					
						// Example: a step in direction 2 (x-1) sets i and starti to 6, the way
						// back; continue then advances i to 7, so the new search starts one
						// direction past the backtrack.
						i+=4;
						i=i%8;
						starti=i;
						continue;
					} else {
						if (map[currentx+xs[i]][currenty+ys[i]].equals(startPoint)){
							return result;
						}
					}
				}
			} catch (Exception e){
				continue;
			}
			
		}
		return result;
	}
	
	/**
	 * Returns the second ring of empty cells around the region, using the same 1-to-3-neighbour
	 * rule as perimeterPixels on a region enlarged by the first ring. Example: a single pixel
	 * gives a first ring of 4 cells and a returned ring of 8, the four diagonals and the four
	 * cells two steps away along the axes.
	 */
	public static LinkedList<ShortPoint> perimeterPixels2(LinkedList<ShortPoint> pixels){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (pixels==null||pixels.size()==0) return new LinkedList<ShortPoint>();
		int top=99999999;
		int left=99999999;
		int right=0;
		int bottom=0;
		for (ShortPoint dp:pixels){
			if (dp.y<top) top=dp.y;
			if (dp.y>bottom) bottom=dp.y;
			if (dp.x<left) left=dp.x;
			if (dp.x>right) right=dp.x;
		}
		
		
		// Points sit at offset +2 in a grid 4 larger than the box, leaving two empty cells on each
		// side for the two rings.
		ShortPoint[][] map=new ShortPoint[right-left+5][bottom-top+5];
		for (ShortPoint dp:pixels){
			map[dp.x-left+2][dp.y-top+2]=dp;
		}
		
		// This pass collects the outer ring while scanning and writes it into the map afterwards.
		LinkedList<ShortPoint> ring=new LinkedList<ShortPoint>();
		for (int i=0;i<map.length;i++){
			for (int j=0;j<map[i].length;j++){
				int count=0;
				try {
					if (map[i-1][j]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i+1][j]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i][j+1]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i][j-1]!=null) count++;
				} catch (Exception e) {}
				
				if (count<4&&count>0&&map[i][j]==null)
					ring.add(new ShortPoint((short)(left+i-2),(short)(top+j-2)));
			}
		}
		for (ShortPoint sp:ring) map[sp.x-left+2][sp.y-top+2]=sp;
		
		for (int i=0;i<map.length;i++){
			for (int j=0;j<map[i].length;j++){
				int count=0;
				try {
					if (map[i-1][j]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i+1][j]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i][j+1]!=null) count++;
				} catch (Exception e) {}
				try {
					if (map[i][j-1]!=null) count++;
				} catch (Exception e) {}
				
				if (count<4&&count>0&&map[i][j]==null)
					result.add(new ShortPoint((short)(left+i-2),(short)(top+j-2)));
			}
		}
		return result;
	}
	
	
	/**
	 * Fills column by column: for each x it returns every cell from the topmost to the bottommost
	 * input point. Example: a column with points at y=2 and y=5 yields y=2 to 5. Columns that
	 * cross a concave outline more than once are filled across their gaps, and columns with no
	 * points add nothing.
	 */
	public static LinkedList<ShortPoint> floodFill(Collection<ShortPoint> perimeter){
		if (perimeter.size()==0) return new LinkedList<ShortPoint>();
		
		int maxx=-9999;
		int maxy=-9999;
		int minx=99999;
		int miny=99999;
		for (ShortPoint sp:perimeter){
			if (sp.x>maxx) maxx=sp.x;
			if (sp.y>maxy) maxy=sp.y;
			if (sp.x<minx) minx=sp.x;
			if (sp.y<miny) miny=sp.y;
		}
		
		boolean[][] mask=new boolean[maxx-minx+1][maxy-miny+1];
		for (ShortPoint sp:perimeter)
			mask[sp.x-minx][sp.y-miny]=true;
		
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		
		for (int i=0;i<mask.length;i++){
			int start=-1;
			int end=-1;
			for (int j=0;j<mask[i].length;j++){
				if (mask[i][j]){
					if (start==-1) start=j;
					end=Math.max(end,j);
				}
			}
			if (end<start) end=start;
			if (start==-1) continue;
			for (int j=start;j<=end;j++){
				result.add(new ShortPoint(minx+i,miny+j));
			}
		}
		
		return result;
	}
	
	/**
	 * Recursive fill over unset mask cells in image coordinates offset by minx and miny. Each
	 * visited cell is marked before recursing so it is returned once, and depth bounds how many
	 * frames deep the recursion goes.
	 */
	private static LinkedList<ShortPoint> doFloodFill(int i, int j, boolean[][] mask, int minx, int miny, int depth){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		if (depth==0) return result;
		if (i-minx<0||j-miny<0||i-minx>=mask.length||j-miny>=mask[i-minx].length) return result;
		if (!mask[i-minx][j-miny]){
			mask[i-minx][j-miny]=true;
			result.add(new ShortPoint(i,j));
			try {
				result.addAll(doFloodFill(i+1,j,mask,minx,miny,depth-1));
			} catch (Exception e) {}
			try {
				result.addAll(doFloodFill(i-1,j,mask,minx,miny,depth-1));
			} catch (Exception e) {}
			try {
				result.addAll(doFloodFill(i,j+1,mask,minx,miny,depth-1));
			} catch (Exception e) {}
			try {
				result.addAll(doFloodFill(i,j+1,mask,minx,miny,depth-1));
			} catch (Exception e) {}
		}
		return result;
	}
	
	/**
	 * Grows the overlap of two pixel sets into the rest of to over a number of rounds, starting
	 * result with the to points also found in from. map codes cells as 1 (from only), 2 (to only)
	 * and -1 (both). They are recoded in map2: a from-only cell holds its count of non-empty side
	 * neighbours (0 to 4), and a to-only cell holds -2 plus 10 per overlapping side neighbour. If
	 * either list is empty, the from list itself is returned.
	 */
	public static LinkedList<ShortPoint> flow(LinkedList<ShortPoint> from, LinkedList<ShortPoint> to, int rounds){
		if (from.size()==0||to.size()==0) return from;
		int maxx=0;
		int maxy=0;
		int minx=99999;
		int miny=99999;
		for (ShortPoint sp:from){
			if (sp.x>maxx) maxx=sp.x;
			if (sp.y>maxy) maxy=sp.y;
			if (sp.y<miny) miny=sp.y;
			if (sp.x<minx) minx=sp.x;
		}
		for (ShortPoint sp:to){
			if (sp.x>maxx) maxx=sp.x;
			if (sp.y>maxy) maxy=sp.y;
			if (sp.y<miny) miny=sp.y;
			if (sp.x<minx) minx=sp.x;
		}
		
		int[][] map=new int[maxx-minx+3][maxy-miny+3];
		for (ShortPoint sp:from) map[sp.x-minx+1][sp.y-miny+1]=1;
		
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		for (ShortPoint sp:to){
			int x=sp.x-minx+1;
			int y=sp.y-miny+1;
			if (map[x][y]==0)
				map[x][y]=2;
			else {
				map[x][y]=-1;
				result.add(new ShortPoint(sp.x,sp.y));
			}
		}
		
		int[][] map2=new int[maxx-minx+3][maxy-miny+3];
		for (int i=1;i<maxx-minx+2;i++){
			for (int j=1;j<maxy-miny+2;j++){
				if (map[i][j]==1){
					int count=4;
				
					if (map[i-1][j]==0) count--;
					if (map[i+1][j]==0) count--;
					if (map[i][j-1]==0) count--;
					if (map[i][j+1]==0) count--;
					
					map2[i][j]=count;
				} else if (map[i][j]==2){
					int count=-2;
					if (map[i-1][j]==-1) count+=10;
					if (map[i+1][j]==-1) count+=10;
					if (map[i][j-1]==-1) count+=10;
					if (map[i][j+1]==-1) count+=10;
					map2[i][j]=count;
				} else if (map[i][j]==-1){
					map2[i][j]=-1;
				}
			}
		}
		
		map=map2;
		// Each round builds a fresh map2 from map. Values 1 to 9 count down by one. A value of 10
		// or more flows: the cell becomes -1, joins result, and each side neighbour still at -2
		// gains 10. Example: a to-only cell next to two overlap cells starts at 18 and flows in
		// round 1, but next to only one it starts at 8 and counts down to 0 without flowing. With
		// rounds 0, only the initial overlap is returned.
		for (int r=0;r<rounds;r++,map=map2){
			map2=new int[maxx-minx+3][maxy-miny+3];
			for (int i=1;i<maxx-minx+2;i++){
				for (int j=1;j<maxy-miny+2;j++){
					map2[i][j]+=map[i][j];
					if (map[i][j]<10&&map[i][j]>0) map2[i][j]=map[i][j]-1;
					else if (map[i][j]>4){
						map2[i][j]=-1;
						result.add(new ShortPoint(i+minx-1,j+miny-1));
						if (map[i-1][j]==-2) map2[i-1][j]+=10;
						if (map[i+1][j]==-2) map2[i+1][j]+=10;
						if (map[i][j-1]==-2) map2[i][j-1]+=10;
						if (map[i][j+1]==-2) map2[i][j+1]+=10;
					
					}
					
				}
			
			}
		}
		
		return result;
	}
	
	/**
	 * Breadth-first region growing from (i,j) over 8-connected cells strictly above threshold,
	 * using candidates as a FIFO queue. A cell is marked in tried when queued, so each is visited
	 * once. The seed is always returned, even below threshold, and must lie inside array because
	 * its mark is set outside any catch. Neighbours off the array throw and are skipped.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int i, int j, double threshold){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i,j));
		tried[i][j]=true;
		while (candidates.size()>0){
			ShortPoint next=candidates.removeFirst();
			for (int x=-1;x<=1;x++){
				for (int y=-1;y<=1;y++){
					try{
						if ((x!=0||y!=0)&&
								!tried[next.x+x][next.y+y]&&
								array[next.x+x][next.y+y]>threshold){
							candidates.add(new ShortPoint(next.x+x,next.y+y));
							tried[next.x+x][next.y+y]=true;
						}
					} catch (Exception e) {}
				}
			}
			result.add(next);
		}
		return result;
	}
	
	/**
	 * Same breadth-first growth, but a neighbour must also have a gradient value below
	 * gradient_threshold, so growth stops at strong edges as well as at dark pixels. gradient is
	 * read at the same [x][y] positions as array.
	 */
	public static LinkedList<ShortPoint> floodFillThreshold(int[][] array, int[][] gradient, int i, int j, int threshold, int gradient_threshold){
		LinkedList<ShortPoint> result=new LinkedList<ShortPoint>();
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i,j));
		tried[i][j]=true;
		while (candidates.size()>0){
			ShortPoint next=candidates.removeFirst();
			for (int x=-1;x<=1;x++){
				for (int y=-1;y<=1;y++){
					try{
						if ((x!=0||y!=0)&&
								!tried[next.x+x][next.y+y]&&
								array[next.x+x][next.y+y]>threshold
								&&gradient[next.x+x][next.y+y]<gradient_threshold){
							candidates.add(new ShortPoint(next.x+x,next.y+y));
							tried[next.x+x][next.y+y]=true;
						}
					} catch (Exception e) {}
				}
			}
			result.add(next);
		}
		return result;
	}
	
	/**
	 * A long accumulator keeps the sum exact: a 1000×1000 image at 65535 reaches 6.6e10, far past
	 * int. The mean is truncated by integer division.
	 */
	public static final int computeImageAverage(BufferedImage img){
		long average=0;
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				average+=gray(img,i,j);
			}
		
		return (int)(average/(img.getWidth()*img.getHeight()));
	}
	
	public static final int[][] averageGrids(BufferedImage img){
		// Chooses a size×size grid with size equal to the shorter side divided by 120, at least 2.
		// Example: a 1000×800 image gives size 6 and spacings 167 and 134. The +1 keeps the last
		// index, 999/167=5, below size.
		int size=Math.max(1,Math.min(img.getWidth(),img.getHeight())/120);
		if (size<2) size=2;
		long[][] averages=new long[size][size];
		int[][] averages2=new int[size][size];
		
		int xspacing=img.getWidth()/size+1;
		int yspacing=img.getHeight()/size+1;
		
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				
				averages[i/xspacing][j/yspacing]+=gray(img, i, j);
			}
		
		// Each sum is divided by the full cell area, so cells at the right and bottom that cover
		// fewer pixels report a smaller mean; in the example the last column of cells spans only x
		// 835 to 999, 165 columns.
		for (int i=0;i<size;i++)
			for (int j=0;j<size;j++)
				averages2[i][j]=(int)(averages[i][j]/(xspacing*yspacing));
		
		
		return averages2;
	}
	
	/**
	 * Draws the image through Java2D into a 16-bit gray buffer, so the library does the
	 * colour-to-gray conversion.
	 */
	public static final BufferedImage getGrayscale(BufferedImage img){
		BufferedImage img2=new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
		img2.getGraphics().drawImage(img, 0, 0, null);
		return img2;
	}
	
	/**
	 * Linear contrast stretch that maps the darkest and brightest band-0 values to 0 and 65535.
	 * Example: min 1000 and max 5000 give rat 65535/4000≈16.38, so 3000 becomes about 32767. The
	 * stretched data is then drawn into a fresh 16-bit gray image, which is returned.
	 */
	public static BufferedImage adjustMinMax(BufferedImage current){
		// When the input is already TYPE_USHORT_GRAY, the stretch writes into a copy of it.
		BufferedImage gray=new BufferedImage(current.getColorModel(),current.copyData(null),current.isAlphaPremultiplied(),null);
		if (current.getType()!=BufferedImage.TYPE_USHORT_GRAY) gray=Static.getGrayscale(current);
		
		BufferedImage img=new BufferedImage(current.getWidth(),current.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
		int min=Static.max;
		int maximum=0;
		
		WritableRaster rast=gray.getRaster();
		for (int i=0;i<current.getWidth();i++)
			for (int j=0;j<current.getHeight();j++){
				int val=rast.getSample(i, j, 0);
				if (val<min) min=val;
				if (val>maximum) maximum=val;
			}
		float rat=(float)Static.max/(float)(maximum-min);
		for (int i=0;i<current.getWidth();i++)
			for (int j=0;j<current.getHeight();j++){
				// Math.min caps the scaled float at 65535 before it is stored.
				rast.setSample(i, j, 0, Math.min(Static.max, rat*(rast.getSample(i, j, 0)-min)));
			}
		
		img.getGraphics().drawImage(gray,0, 0, null);
		return img;
		
	}
	
	/**
	 * Arithmetic mean of the coordinates; an empty list divides 0 by 0 and gives NaN for both.
	 */
	public static DoublePoint getCOM(LinkedList<DoublePoint> list){
		double x=0;
		double y=0;
		for (DoublePoint dp:list){
			x+=dp.x;
			y+=dp.y;
		}
		return new DoublePoint(x/list.size(),y/list.size());
	}
	
	/**
	 * ShortPoint version of getCOM, with the sums kept in doubles.
	 */
	public static DoublePoint getCOMShort(LinkedList<ShortPoint> list){
		double x=0;
		double y=0;
		for (ShortPoint dp:list){
			x+=dp.x;
			y+=dp.y;	
		}
		return new DoublePoint(x/list.size(),y/list.size());
	}
	
	/**
	 * Deep copy of the grid, with every row sized by the first row's length.
	 */
	public static int[][] duplicate(int[][] arr){
		int[][] result=new int[arr.length][arr[0].length];
		for (int i=0;i<result.length;i++)
			for (int j=0;j<result[i].length;j++)
				result[i][j]=arr[i][j];
		return result;
	}
	
	/**
	 * Deals the cells round robin into size lists. Example: five cells and size 2 give [c0,c2,c4]
	 * and [c1,c3].
	 */
	public static LinkedList<LinkedList<Cell>> splitList(LinkedList<Cell> cells, int size){
	
		LinkedList<LinkedList<Cell>> split=new LinkedList<LinkedList<Cell>>();
		for (int i=0;i<size;i++)
			split.add(new LinkedList<Cell>());
		int index=0;
		for (Cell c:cells){
			split.get(index%size).add(c);
			index++;
		}
		
		return split;
	}
	
	/**
	 * Largest drop in gray level from the centre to any in-image side neighbour. It starts at 0,
	 * so it is never negative. Example: a centre of 500 with neighbours 450, 520, 490 and 500
	 * returns 50.
	 */
	public static int maxGradient(BufferedImage current,int i,int j){
		int val=gray(current,i,j);
		int max_gradient=0;
		if (i-1>=0)
			max_gradient=Math.max(max_gradient,val-gray(current,i-1,j));
		if (j-1>=0)
			max_gradient=Math.max(max_gradient,val-gray(current,i,j-1));
		if (i+1<current.getWidth())
			max_gradient=Math.max(max_gradient,val-gray(current,i+1,j));
		if (j+1<current.getHeight())
			max_gradient=Math.max(max_gradient,val-gray(current,i,j+1));
		return max_gradient;
	}
	
	/**
	 * Darkest gray value in the (2·radius+1) square around (x,y), clipped to the image; if no
	 * pixel of the square is inside, max is returned.
	 */
	public static int minimumBrightness(BufferedImage img, int x, int y, int radius){
		int min=max;
		for (int i=x-radius;i<=x+radius;i++)
			for (int j=y-radius;j<=y+radius;j++)
				if (i>-1&&j>-1&&i<img.getWidth()&&j<img.getHeight()){
					int val=gray(img,i,j);
					if (val<min) min=val;
				}
		return min;
	}
	
	/**
	 * Mean absolute difference between each pixel and its in-image 8-neighbours, truncated to int.
	 * A corner pixel averages over 3 neighbours, an edge pixel over 5 and the rest over 8.
	 */
	public static BufferedImage getGradientTransformed(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				int times=0;
				int value=0;
				for (int x=-1;x<=1;x++)
					for (int y=-1;y<=1;y++){
						
						try {
							if (x!=0||y!=0){
							value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
							times++;
							}
						} catch (Exception e){}
					}
				vals[j*img.getWidth()+i]=(int)(value/times);
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Sobel magnitude with both kernels halved, clamped to [0, max]. The one-pixel frame of the
	 * image is not computed and stays 0.
	 */
	public static BufferedImage getSobelTransformed(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int[][] Gx={{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy={{-1,-2,-1},{0,0,0},{1,2,1}};
		for (int x=1;x<img.getWidth()-1;x++)
			for (int y=1;y<img.getHeight()-1;y++){
				double sumGx=0;
				double sumGy=0;
				
				for (int i=-1;i<=1;i++)
					for (int j=-1;j<=1;j++){
						try {
							sumGx+=rast.getSample(x+i,y+j,0)*Gx[i+1][j+1]*.5;
							sumGy+=rast.getSample(x+i,y+j,0)*Gy[i+1][j+1]*.5;
						} catch (Exception e) {}
					}
				vals[y*img.getWidth()+x]=(int)(Math.max(0,Math.min(max, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
				
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Sobel magnitude as in getSobelTransformed, followed by a suppression pass that zeroes a
	 * pixel when any value in its 11×11 window exceeds 1.5 times it. Only local peaks of edge
	 * strength survive. Example: 100 next to 151 becomes 0, but next to 150 it stays. Reads
	 * outside the flat array count as 0.
	 */
	public static BufferedImage getSobelTransformed2(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		int[] vals2=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int[][] Gx={{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy={{-1,-2,-1},{0,0,0},{1,2,1}};
		for (int x=1;x<img.getWidth()-1;x++)
			for (int y=1;y<img.getHeight()-1;y++){
				double sumGx=0;
				double sumGy=0;
				
				for (int i=-1;i<=1;i++)
					for (int j=-1;j<=1;j++){
						try {
							sumGx+=rast.getSample(x+i,y+j,0)*Gx[i+1][j+1]*.5;
							sumGy+=rast.getSample(x+i,y+j,0)*Gy[i+1][j+1]*.5;
						} catch (Exception e) {}
					}
				vals[y*img.getWidth()+x]=(int)(Math.max(0,Math.min(max, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
				
			}
		
		for (int x=0;x<img.getWidth();x++){
			for (int y=0;y<img.getHeight();y++){
				int val=vals[y*img.getWidth()+x];
				for (int i=-5;i<=5;i++){
					for (int j=-5;j<=5;j++){
						int nearby=0;
						try {
							nearby=vals[(y+j)*img.getWidth()+(x+i)];
						} catch (Exception e) {}
						if (nearby>val*1.5){
							val=0;
							break;
						}
							
					}
					if (val==0) break;
				}
				vals2[y*img.getWidth()+x]=val;
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals2);
		return result;
	}
	
	/**
	 * Sobel magnitude as in getSobelTransformed, computed only where the source sample is below
	 * 20000; brighter pixels and the outer frame stay 0.
	 */
	public static BufferedImage getSobelTransformed3(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int[][] Gx={{-1,0,1},{-2,0,2},{-1,0,1}};
		int[][] Gy={{-1,-2,-1},{0,0,0},{1,2,1}};
		for (int x=1;x<img.getWidth()-1;x++)
			for (int y=1;y<img.getHeight()-1;y++){
				double sumGx=0;
				double sumGy=0;
				
				for (int i=-1;i<=1;i++)
					for (int j=-1;j<=1;j++){
						try {
							sumGx+=rast.getSample(x+i,y+j,0)*Gx[i+1][j+1]*.5;
							sumGy+=rast.getSample(x+i,y+j,0)*Gy[i+1][j+1]*.5;
						} catch (Exception e) {}
					}
				if (rast.getSample(x, y, 0)<20000)
					vals[y*img.getWidth()+x]=(int)(Math.max(0,Math.min(max, Math.sqrt(sumGx*sumGx+sumGy*sumGy))));
				
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Binary map: samples strictly above threshold become max and the rest 0.
	 */
	public static BufferedImage thresholded(BufferedImage img, int threshold){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		
		for (int x=0;x<img.getWidth();x++)
			for (int y=0;y<img.getHeight();y++){
				if (rast.getSample(x, y, 0)>threshold)
					vals[y*img.getWidth()+x]=max;
				
			}
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Mean absolute 8-neighbour gradient as in getGradientTransformed, scaled by its maximum and
	 * inverted. Flat pixels become 65535 and the steepest become 0. Example: with maxVal 200, a
	 * pixel at 50 gives 65535-16383=49152.
	 */
	public static BufferedImage getInvertedGradient(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int maxVal=0;
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				int times=0;
				int value=0;
				for (int x=-1;x<=1;x++)
					for (int y=-1;y<=1;y++){
						
						try {
							if (x!=0||y!=0){
							value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
							times++;
							}
						} catch (Exception e){}
					}
				vals[j*img.getWidth()+i]=(int)(value/times);
				maxVal=Math.max(maxVal, value/times);
			}
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				vals[j*img.getWidth()+i]=max-(int)((max)*(vals[j*img.getWidth()+i]/(double)maxVal));
			}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	
	/**
	 * Same gradient, scaled so the strongest pixel becomes 65535. Example: 50 out of a maximum of
	 * 200 gives 16383.
	 */
	public static BufferedImage getGradientTransformedNormalized(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int maxVal=0;
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				int times=0;
				int value=0;
				for (int x=-1;x<=1;x++)
					for (int y=-1;y<=1;y++){
						
						try {
							if (x!=0||y!=0){
							value+=Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0));
							times++;
							
							}
						} catch (Exception e){}
					}
				vals[j*img.getWidth()+i]=(int)(value/times);
				
				maxVal=Math.max(maxVal, value/times);
			}
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				vals[j*img.getWidth()+i]=(int)((max)*(vals[j*img.getWidth()+i]/(double)maxVal));
			}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	/**
	 * Takes the largest absolute difference to any in-image 8-neighbour instead of the mean, then
	 * scales so the strongest pixel becomes 65535.
	 */
	public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int maxVal=0;
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
	
				int value=0;
				for (int x=-1;x<=1;x++)
					for (int y=-1;y<=1;y++){
						
						try {
							if (x!=0||y!=0){
							value=Math.max(value,Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0)));
							
							}
						} catch (Exception e){}
					}
				vals[j*img.getWidth()+i]=(int)(value);
				
				maxVal=Math.max(maxVal, value);
			}
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				vals[j*img.getWidth()+i]=(int)((max)*(vals[j*img.getWidth()+i]/(double)maxVal));
			}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	public static BufferedImage getGradientTransformedThresholded(BufferedImage img, int threshold){
		int[] vals=new int[img.getWidth()*img.getHeight()];
		BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),img.getType());
		Raster rast=img.getRaster();
		WritableRaster wr=result.getRaster();
		int maxVal=0;
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
	
				int value=0;
				for (int x=-1;x<=1;x++)
					for (int y=-1;y<=1;y++){
						
						try {
							if (x!=0||y!=0){
							value=Math.max(value,Math.abs(rast.getSample(i+x, j+y, 0)-rast.getSample(i, j, 0)));
							
							}
						} catch (Exception e){}
					}
				// Values at or below threshold are zeroed before the maximum is updated, so the
				// strongest surviving edge sets the scaling.
				if (value<=threshold) value=0;
				vals[j*img.getWidth()+i]=(int)(value);
				
				maxVal=Math.max(maxVal, value);
			}
		for (int i=0;i<img.getWidth();i++)
			for (int j=0;j<img.getHeight();j++){
				vals[j*img.getWidth()+i]=(int)((max)*(vals[j*img.getWidth()+i]/(double)maxVal));
			}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
		return result;
	}
	
	
	/**
	 * Arithmetic mean; an empty array gives NaN.
	 */
	public static double average(double[] s){
		double u=0;
		for (int i=0;i<s.length;i++)
			u+=s[i];
		return u/s.length;
	}
	
	/**
	 * Paints one frame. It draws the image, or a light gray box of its size, then for each cell
	 * its waypoints, filled outline, optional event tags and trace line, plus highlights for pick,
	 * and finally the messages. zoom is applied to g2 at the start and undone at the end, so
	 * messages are drawn unscaled. Colours come from the id palette with alpha 130, or from
	 * fate_score bands with alpha 200.
	 */
	public static void paintOnGraphics(Graphics2D g2, BufferedImage todraw, boolean color_by_score, boolean showImage, boolean showAllTraces, boolean showTags, boolean goodOnly, LinkedList<String> messages, double zoom, int centerx, int centery, Collection<Cell> cellList, int index, Cell pick){
		
		Color[] colors={Color.red.darker().darker(), Color.blue, Color.green,Color.cyan,Color.blue.darker(),Color.red,Color.green.darker().darker(),Color.yellow,Color.red.brighter().brighter(),Color.yellow.darker(),Color.orange,Color.magenta.brighter()};
		
		g2.scale(zoom,zoom);
		
		if (todraw!=null&&showImage){
			g2.drawImage(todraw, -centerx, -centery,null);
		}
		
		else if (todraw!=null) {
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0, 0,todraw.getWidth(),todraw.getHeight());
		}
		
		for (Cell c:cellList){
			
			int r=0;
			int gr=0;
			int b=0;
			int a=130;
			if (!color_by_score || c.getStats(index)==null){
				// Colour by id cycles through the 12 palette entries; a cell with no statistics
				// at this frame takes it also when colouring by score.
				r=colors[c.id%colors.length].getRed();
				gr=colors[c.id%colors.length].getGreen();
				b=colors[c.id%colors.length].getBlue();
				
			} else {
				// Score bands run from high to low: above 0.5 green, above 0.3 light green, above
				// 0.1 yellow, above 0.03 pink, otherwise red.
				if (c.getStats(index).fate_score>.5){
					gr=255;
					r=0;
				} else if (c.getStats(index).fate_score>.3){
					gr=255;
					r=140;
					b=50;
				} else if (c.getStats(index).fate_score>.1){
					gr=255;
					r=255;
				}
				
				else if (c.getStats(index).fate_score>.03){
					gr=125;
					r=255;
					b=125;
				}
				
				else {
					gr=0;
					r=255;
				}
				
				a=200;
			}
			
			g2.setColor(new Color(r,gr,b,a));
			
			// Only waypoints that contain this frame are drawn, as their segment plus a 3×3 dot at
			// getPoint(index).
			for (Waypoint w:c.waypoints){
				if (w.contains(index)){
					g2.drawLine(w.x1,w.y1,w.x2,w.y2);
					DoublePoint thePoint=w.getPoint(index);
					g2.fillOval((int)thePoint.x-1, (int)thePoint.y-1,3,3);
				}
				
			}
			
			if (c.points.get(index)!=null&&c.points.get(index).size()>0){
				DoublePoint cnew=c.getCenter(index);
				int[] xs=new int[c.points.get(index).size()];
				int[] ys=new int[c.points.get(index).size()];
				for (int i=0;i<xs.length;i++){
					xs[i]=(int)c.points.get(index).get(i).x;
					ys[i]=(int)c.points.get(index).get(i).y;
				}
				
				// The outline points are used as polygon vertices in list order.
				g2.fillPolygon(xs,ys,xs.length);
				
				// Tags are drawn at the first outline vertex. Tenter and Tbirth match index
				// itself, while Tgone, Tdie and Tdiv match index+1, so those marks appear on the
				// frame before the stored value.
				if (showTags){
					g2.setFont(new Font("Calibri", Font.PLAIN, 10));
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
				// A white segment joins the previous frame's centre to this frame's centre. It is
				// drawn for every cell when showAllTraces is set, and otherwise only for pick.
				if (showAllTraces&&c.exists(index-1)){
					g2.setColor(Color.WHITE);
					DoublePoint cold=c.getCOM(index-1);
					if (cold!=null)
						g2.drawLine((int)cold.x,(int)cold.y,(int)cnew.x,(int)cnew.y);
				}
				
				if (c.equals(pick)){
					g2.setColor(Color.RED.brighter());
					Iterator iterator=c.points.get(index).iterator();
					while (iterator.hasNext()){
						DoublePoint dp=(DoublePoint)iterator.next();
						if (dp!=null)
							g2.drawLine((int)dp.x,(int)dp.y,(int)dp.x,(int)dp.y);
					}
						
					if (!showAllTraces){
						g2.setColor(Color.WHITE);
						DoublePoint cold=c.getCOM(index-1);
						if (cold!=null)
							g2.drawLine((int)cold.x,(int)cold.y,(int)cnew.x,(int)cnew.y);
					}
					
					// Draws a faint crosshair through the picked cell's centre across the whole
					// image. It reads todraw's size, so todraw must not be null when pick is
					// drawn.
					g2.setColor(new Color(255,255,255,50));
					g2.drawLine((int)cnew.x, 0, (int)cnew.x, todraw.getHeight());
					g2.drawLine(0, (int)cnew.y, todraw.getWidth(),(int)cnew.y);
				}
			}
		}
		g2.setFont(new Font("Calibri", Font.PLAIN, 12));
		g2.scale(1/zoom,1/zoom);
		if (messages!=null){
			int offset=0;
			for (String s:messages){
				g2.setColor(Color.DARK_GRAY);
				g2.drawString(s,10,10+offset*10);
				g2.setColor(Color.red);
				g2.drawString(s,9,9+offset*10);
				offset++;
			}
		}
	}
	
	/**
	 * Probability that a normal value with mean mu and deviation sigma falls between a and b,
	 * taken as half the difference of erf at (bound-mu)/(sqrt 2·sigma). Example: mu 0, sigma 1, a
	 * -1 and b 1 give about 0.683.
	 */
	public static double getGaussianCDF(double mu, double sigma, double a, double b){
		//erf approximation
		double k=.140012289;
		double r2=1.41421356;
		double A=(a-mu)/(r2*sigma);
		double B=(b-mu)/(r2*sigma);
		double A2=A*A;
		double B2=B*B;
		double k2=1.27323954;
		// This uses erf(x) ≈ sign(x)·sqrt(1−exp(−x²(4/π+k x²)/(1+k x²))), where k2 is 4/π.
		double left=Math.signum(B)*Math.sqrt(1-Math.exp(-B2*(k2+k*B2)/(1+k*B2)));
		double right=Math.signum(A)*Math.sqrt(1-Math.exp(-A2*(k2+k*A2)/(1+k*A2)));
		return 0.5*(left-right);
	}
	
	/**
	 * Normal density at x. s1 is sqrt(2π), so k is the usual 1/(sigma·sqrt(2π)). Example: mu 0,
	 * sigma 1 and x 0 give about 0.399.
	 */
	public static double getGaussianPDF(double mu, double sigma, double x){
		double s1=2.50662827;
		double k=1/(sigma*s1);
		double e=Math.exp(-Math.pow(x-mu, 2)/(2*sigma*sigma));
		return e*k;
	}
}
