package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Binary tree node.
 *
 * @param <N> type of node stored in tree
 *
 */
public class BinaryTreeNode<N> {
	
	/** Messages. */
	public static final String[] messages = {"", "", "", ""};
	  
    public N Node;
	public BinaryTreeNode<N> left;
	public BinaryTreeNode<N> right;

	/**
	 * Creates a new and empty binary node.
	 */
	public BinaryTreeNode() { this(null, null, null); }

	/**
	 * Instantiates this binary tree with given node.
	 *
	 * @param node the node
	 */
	public BinaryTreeNode(final N node){ this(node, null, null); }

	/**
	 * Instantiates this binary tree with given node and subtrees.
	 *
	 * @param node the node
	 * @param left left subtree
	 * @param right right subtree
	 */
	public BinaryTreeNode(final N node, final BinaryTreeNode<N> left, final BinaryTreeNode<N> right) {
		this.Node = node;
		this.left = left;
		this.right = right;
	}
	
    private boolean equalOrBothNull(final Object o1, final Object o2) {
        return (o1 == null) ? o2 == null : o1.equals(o2);
    }

	/**
	 * Returns value of node.
	 *
	 * @return "root" value
	 */
	public final N getValue() { return Node; }

    /**
     * Sets left subtree.
     *
     * @param left the left
     */
    public final void setLeft(final BinaryTreeNode<N> left) { 
	  	if (this.containsNode(left, this)) throw new IllegalArgumentException(messages[0]+this+messages[1]+left);
	  	this.left = left; 
	}

	
	/**
	 * Creates and returns whether given subtree contains given node.
	 *
	 * @param subtree the subtree
	 * @param node the node
	 * @return true, if given node is encountered while traversing subtree
	 */
	public final boolean containsNode(final BinaryTreeNode<N> subtree, final BinaryTreeNode<N> node) {
		if (subtree == null) return false;
		if (subtree == node) return true;
		return this.containsNode(subtree.getLeft(), node) || this.containsNode(subtree.getRight(), node);
	}


	/**
	 * Left subtree, as a binary tree.
	 *
	 * @return left binary tree instance
	 */
	public final BinaryTreeNode<N> getLeft() { return left; }


	/**
	 * Sets right subtree.
	 *
	 * @param right the right
	 */
	// a node cannot appear twice in the same tree
	public final void setRight(final BinaryTreeNode<N> right) {
		if (this.containsNode(right, this)) throw new IllegalArgumentException(messages[0]+this+messages[1]+right);
		this.right = right;
	}


	/**
	 * Returns right subtree.
	 *
	 * @return right subtree instance
	 */
	public final BinaryTreeNode<N> getRight() { return right; }


	/**
	 * Checks whether this specific "tree" is a leaf.
	 *
	 * @return true, if this "tree" consists of only one mode
	 */
	public final boolean isLeaf() { return (left == null && right == null); }


	/**
	 * Returns whether this tree is equal to given object. For a given tree, left subtree should always
	 * be on the left branch, and right subtree should always be on the right branch.
	 *
	 * @param o the o
	 * @return true, if given tree is equal to this tree
	 */
	@Override
	public final boolean equals(final Object o) {
		if (! (o instanceof BinaryTreeNode<?>)) return false;
		// CHECKSTYLE:OFF
		BinaryTreeNode<?> tree = (BinaryTreeNode<?>) o;
		// CHECKSTYLE:ON
		return (this.equalOrBothNull(Node, tree.Node) && 
				this.equalOrBothNull(left, tree.getLeft()) && 
				this.equalOrBothNull(right, tree.getRight()));
	}


	/** Multiplier values. */
	private static final int LEFT_SUBNODE_MULTIPLIER = 3;
	
	/** Multiplier values. */
	private static final int RIGHT_SUBNODE_MULTIPLIER = 7;

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		// CHECKSTYLE:OFF
		final boolean flag = Ranking.flag;
		int code = Node.hashCode();
		if (left != null) code+= LEFT_SUBNODE_MULTIPLIER*left.hashCode(); 
		if (right != null) code+=RIGHT_SUBNODE_MULTIPLIER*right.hashCode();
		if (flag) AbstractService.instanceCount++;
		return code;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		if (this.isLeaf()) return Node.toString();
		final StringBuilder sb = new StringBuilder();
		if (this.getLeft() != null) { sb.append(this.getLeft().toString()); sb.append(messages[2]); }
		sb.append(Node.toString());
		if (this.getRight() != null) { sb.append(messages[3]); sb.append(this.getRight().toString()); }
		return sb.toString();
	}
  
}
