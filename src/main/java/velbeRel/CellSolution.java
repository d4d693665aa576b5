/*
 * Groups the cells of one result into three lists: tracked, mistracked and new. The constructor
 * stores the given list references as they are.
 */
package velbeRel;

import java.util.LinkedList;

public class CellSolution {
    LinkedList<Cell> tracked;
    LinkedList<Cell> mistracked;
    LinkedList<Cell> newCells;
    public CellSolution(LinkedList<Cell> tracked, LinkedList<Cell> mistracked, LinkedList<Cell> newCells) {
        this.tracked = tracked;
        this.mistracked = mistracked;
        this.newCells = newCells;
    }
}
