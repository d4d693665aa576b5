package norteFen;

import java.util.LinkedList;

/**
 * Groups one frame's cells by tracking outcome. The lists are kept as passed in, not copied.
 */
public class CellSolution 
{
	/**
	 * List of Cells that were tracked correctly previous frame
	 */
	LinkedList<Cell> tracked;
	
	/**
	 * List of Cells that were not tracked correctly last frame
	 */
	LinkedList<Cell> mistracked;
	
	/**
	 * List of new Cells that weren't seen last frame
	 */
	LinkedList<Cell> newCells;
	
	public CellSolution(LinkedList<Cell> tracked, LinkedList<Cell> mistracked, LinkedList<Cell> newCellList)
	{
		this.tracked = tracked;
		this.mistracked = mistracked;
		this.newCells = newCellList;
	}
}
