package ralreVo;

import java.util.LinkedList;

/**
 * A class encapsulating the representation of best-guess amoeba states in
 * a single time frame.
 * <p>
 * Main compnents of the CellSolution are:
 * Tracked amoeba - these can be linked to a corresponding amoeba in the previous time
 * 					series
 * New amoeba		these represente de-novo objects in the time series
 * Mistracked amoeba
 */
public class CellSolution {
	/**
	 * The best-guess cells for one frame, split into tracked, mistracked and newly appearing.
	 */
	LinkedList<Cell> tracked, mistracked, newCells;

	/**
	 * The given lists are stored as they are, so later changes to them show here.
	 */
	public CellSolution(LinkedList<Cell> tracked, LinkedList<Cell> mistracked, LinkedList<Cell> newCells) {
		this.tracked = tracked;
		this.mistracked = mistracked;
		this.newCells = newCells;
	}
}
