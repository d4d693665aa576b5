/*
 * Bundles tracked, mistracked and new cell lists, keeping the references exactly as passed.
 */
package teldeTia;

import java.util.LinkedList;

public class CellSolution {
	LinkedList<Cell> tracked;
	LinkedList<Cell> mistracked;
	LinkedList<Cell> newCells;
	public CellSolution(LinkedList<Cell> tracked, LinkedList<Cell> mistracked, LinkedList<Cell> newCells) {
		this.tracked=tracked;
		this.mistracked=mistracked;
		this.newCells=newCells;
	}
}
