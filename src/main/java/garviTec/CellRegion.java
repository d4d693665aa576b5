package garviTec;

import java.util.HashSet;

/**
 * a container for a set of cells
 *
 */
public class CellRegion {
	/**
	 * The set stays null until the first addCell, so getCells returns null for an empty region.
	 * Duplicates are merged by Cell's equals and hashCode.
	 */
	private HashSet<Cell> cells;
	
	/**
	 * add a cell to the region
	 * @param c
	 */
	public void addCell(Cell c) {
		if (cells==null) cells=new HashSet<Cell>(); 
		
		cells.add(c);
	}
	
	public HashSet<Cell> getCells() {return cells;}
}
