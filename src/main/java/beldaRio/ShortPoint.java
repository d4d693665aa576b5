/*
 * Mutable pair x, y kept as short; the casts wrap ints outside short range.
 */
package beldaRio;

public class ShortPoint {

	public ShortPoint(int x, int y){
		this.x = (short) x;
		this.y = (short) y;
	}
	
	public short x,y;
}
