/*
 * Bundles the tracked, mistracked and new cell lists into one result, keeping the list references
 * it is given.
 */
package zenroZo.copy;

import java.util.LinkedList;

public class CellSolution {
	LinkedList<Cell> tracked;
	LinkedList<Cell> mistracked;
	LinkedList<Cell> newCells;
	
	public CellSolution(LinkedList<Cell> tracked, LinkedList<Cell> mistracked,LinkedList<Cell> newCells){
		this.tracked = tracked;
		this.mistracked = mistracked;
		this.newCells = newCells;
	}
}
