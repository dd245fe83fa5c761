package org.cyvadex.ios.common;

/**
 * List Node for NodeList.
 *
 */
public class ListNode {	
	
	public ListNode next;
	public ListNode prev;
	public Object value;
	public long flags = 0L;
	/** Whether instances of this class should check all links on assignment. */
	public static boolean linkChecks = false;
	  

	/**
	 * Instantiates a new list node.
	 */
	public ListNode(){ this(null); }


	/**
	 * Instantiates a new list node.
	 *
	 * @param value the value
	 */
	public ListNode(final Object value) {
		this.value = value;
	}


	/**
	 * Returns node value.
	 *
	 * @return node value
	 */
	public synchronized Object getValue() { return this.value; }


	/**
	 * Sets specified flags.
	 *
	 * @param flags the flags
	 */
	public void setFlag(final long flags) { this.flags |= flags; }


	/**
	 * Sets node value.
	 *
	 * @param value the value
	 */
	public synchronized void setValue(final Object value) { this.value = value; }


	/**
	 * Sets next node on list.
	 *
	 * @param next the next
	 */
	public synchronized void setNext(final ListNode next) { this.next = next; }


	/**
	 * Returns next node on list.
	 *
	 * @return next node
	 */
	public synchronized ListNode getNext() { return this.next; }


	/**
	 * Removes all specified flags.
	 *
	 * @param flags the flags
	 */
	public void clearFlag(final long flags) { this.flags &= ~flags; }


	/**
	 * Sets previous node in list.
	 *
	 * @param prev the new previous node
	 */
	public synchronized void setPrev(final ListNode prev) { this.prev = prev; }


	/**
	 * Returns previous node in list.
	 *
	 * @return previous node in list
	 */
	public synchronized ListNode getPrev() { return this.prev; }
	
	
	/**
	 * Returns whether this node has specified flag set.
	 *
	 * @param flag the flag
	 * @return true, if node has flag set on
	 */
	public boolean hasFlag(final long flag) {
		return ((this.flags & flag) == flag);
	}
	
	
	/**
	 * Returns whether this node has any flag set.
	 *
	 * @return true, if node has any flag set on
	 */
	public boolean hasAnyFlag() {
		return (this.flags != 0L);
	}

}
