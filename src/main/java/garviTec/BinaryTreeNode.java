package garviTec;

/**
 * a bad way of doing a lineage diagram, but it's a way
 * drawing it is the bigger challenge- that's just unattractive
 */
public class BinaryTreeNode {
	/**
	 * Each node holds at most two children, filled left first and then right. The root field is
	 * the parent passed in at construction.
	 */
	BinaryTreeNode left,right,root;
	int y=-1;
	Cell cell;
	public BinaryTreeNode(BinaryTreeNode root, Cell c) {
		this.root=root;
		cell=c;
	}
	
	/**
	 * Returns the new child, or null when both slots are already taken. Callers must check for
	 * null.
	 */
	public BinaryTreeNode addLeaf(Cell c) {
		if (left==null) {left=new BinaryTreeNode(this,c);return left;}
		if (right==null) {right=new BinaryTreeNode(this,c);return right;}
		return null;
	}
	
	/**
	 * returns the maximum depth of the tree below and including this node
	 * @return
	 */
	public int getMaxDepth() {
		int ld=0;int rd=0;
		if (left!=null) {ld=left.getMaxDepth();}
		if (right!=null) {rd=right.getMaxDepth();}
		// A node with no children counts as depth 1, so a parent with one leaf gives 2.
		return 1+Math.max(ld, rd);
	}
	
	
}
