/*
 * Mutable holder of ints x, y, r and a double score, set by the constructor.
 */
package teldeTia;

public class CircleCandidate {

	public CircleCandidate(int x, int y, int r, double score){
		this.x = x;
		this.y = y;
		this.r = r;
		this.score = score;
	}
	
	public int x,y,r;
	public double score;
}
