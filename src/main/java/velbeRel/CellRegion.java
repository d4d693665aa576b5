/*
 * Collects cells into a set that is created on the first addCell, so getCells returns null until
 * then and adding an equal cell twice keeps one entry.
 */
package velbeRel;

import java.util.HashSet;

public class CellRegion {
    private HashSet<Cell> cells;

    public void addCell(Cell c) {
        if (cells==null){
            cells = new HashSet<Cell>();
        }
        
        cells.add(c);
    }

    public HashSet<Cell> getCells() {
        return cells;
    }
    
    
}
