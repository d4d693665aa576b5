package garviTec;

import java.util.LinkedList;

/**
 * relates a set of cells in frames T with the corresponding set in frame (T+/-)1
 * 
 *
 */
public class CellSolution {
	LinkedList<Cell> tracked;
	LinkedList<Cell> mistracked;
	//mistracked is a valid point assignment, but the assignments are so glitchy as to be unusable
	LinkedList<Cell> newCells;
	
	/**
	 * relates a set of cells in frames T with the corresponding set in frame (T+/-)1
	 * @param tracked the linked list of tracked cells, each one containing pointers to the discovery cell in the last frame
	 * @param mistracked the linked list of cells whose assignments are unusable
	 * @param newCells the linked list of cells in the endframe with no causal link to the previous frame
	 */
	public CellSolution(LinkedList<Cell> tracked,LinkedList<Cell> mistracked,LinkedList<Cell> newCells) {
		// The lists are stored by reference, not copied, so later changes made by the caller show
		// up here. Any of them may be null if passed so.
		this.tracked=tracked;
		this.mistracked=mistracked;
		this.newCells=newCells;
	}
}
