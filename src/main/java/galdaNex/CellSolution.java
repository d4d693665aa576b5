/*
 * Holds three lists of cells, stored by reference as given, named tracked, mistracked and new.
 */
package galdaNex;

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
