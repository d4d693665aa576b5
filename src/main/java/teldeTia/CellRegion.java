/*
 * Holds a lazily created set of cells; getCells returns null until addCell has run.
 */
package teldeTia;

import java.util.HashSet;

public class CellRegion {
	private HashSet<Cell> cells;
	public void addCell(Cell c){
		if(cells==null){
			cells=new HashSet<Cell>();
		}
		cells.add(c);
	}
	public HashSet<Cell> getCells() {
		return cells;
	}
}
