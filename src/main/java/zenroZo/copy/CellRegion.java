/*
 * Gathers distinct cells into a set that is created on the first add.
 */
package zenroZo.copy;

import java.util.HashSet;

public class CellRegion {
	private HashSet<Cell> cells;
	public void addCell(Cell c){
		if (cells==null)
			cells = new HashSet<Cell>();
		cells.add(c);
	}
	/**
	 * Returns null until addCell has been called at least once.
	 */
	public HashSet<Cell> getCells() {
		return cells;
	}
}
