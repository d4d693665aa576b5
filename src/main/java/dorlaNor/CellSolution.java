/*
 * Groups three lists of cells, tracked, mistracked and new, keeping the caller's own list objects.
 */
package dorlaNor;

import java.util.LinkedList;

public class CellSolution {
	LinkedList<Cell> tracked, mistracked, newCells;
	public CellSolution(LinkedList<Cell> tracked, LinkedList<Cell> mistracked, LinkedList<Cell> newCells) {
		super();
		this.tracked = tracked;
		this.mistracked = mistracked;
		this.newCells = newCells;
	}
}
