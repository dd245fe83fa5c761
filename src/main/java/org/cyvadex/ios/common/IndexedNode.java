package org.cyvadex.ios.common;

/**
 * ListNode subclass that is aware of its own position in a list of nodes.
 */
public final class IndexedNode extends ListNode {
	
	public IndexedNode earlier;
	public IndexedNode later;
	public final ObjectPool owner;
	public int index;


	/**
	 * Instantiates a new indexed node.
	 *
	 * @param owner the owner
	 * @param index the index
	 */
	public IndexedNode(final ObjectPool owner, final int index) {
		this.owner = owner;
		this.index = index;
	}


	/**
	 * Instantiates a new indexed node; the given node is not used.
	 *
	 * @param owner the owner
	 * @param index the index
	 * @param node the node
	 */
	public IndexedNode(final ObjectPool owner, final int index, final IndexedNode node) {
		this(owner, index);
	}


	/**
	 * Returns index.
	 *
	 * @return index
	 */
	public int getIndex() { return this.index; }


	/**
	 * Sets index.
	 *
	 * @param index the index
	 */
	public void setIndex(final int index) { this.index = index; }


	/**
	 * Sets the earlier chained free node.
	 *
	 * @param earlier the earlier node
	 */
	public synchronized void setEarlier(final IndexedNode earlier) { this.earlier = earlier; }


	/**
	 * Returns earlier chained free node.
	 *
	 * @return earlier chained node
	 */
	public synchronized IndexedNode getEarlier() { return this.earlier; }


	/**
	 * Sets the later chained free node.
	 *
	 * @param later the later node
	 */
	public synchronized void setLater(final IndexedNode later) { this.later = later; }


	/**
	 * Returns later chained free node.
	 *
	 * @return later chained node
	 */
	public synchronized IndexedNode getLater() { return this.later; }

}
