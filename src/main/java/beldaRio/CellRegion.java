/*
 * Gathers Cell objects in a hash set created on the first addCell, so getCells returns null until
 * then.
 */
package beldaRio;

import java.util.HashSet;

public class CellRegion {
	private HashSet<Cell> cells;
	
	public CellRegion(){
		
	}
	
	public void addCell(Cell c){
		if(cells == null)
			cells = new HashSet<Cell>();
		cells.add(c);
	}
	
	public HashSet<Cell> getCells(){
		return cells;
	}
}
