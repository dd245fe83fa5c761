package org.cyvadex.ios.common;

/**
 * A very simple unordered linked list.
 *
 */
public class NodeList {
	
	public ListNode head;
	public ListNode tail;
	public int size;
	
	/**
	 * Returns list head
	 * 
	 * @return current list head
	 */
	public synchronized ListNode getHead() { return this.head; }


	/**
	 * Adds a list node at the head of the list, if given node is not null. If the list is empty, this will add the given node as both head and tail.
	 *
	 * @param nl the node
	 * @return true if node was successfully added
	 */
	public synchronized boolean prepend(final ListNode nl) {
		if (nl != null)  {
			if (this.head == null) {
				this.head = this.tail = nl;
				if (ListNode.linkChecks) { nl.setNext(this.head); this.head.setPrev(nl); this.head = nl; }
			} else {
				nl.setNext(this.head);
				this.head.setPrev(nl);
				this.head = nl;
			}
			this.size++;
			return true;
		}
		return false;
	}


	/**
	 * Inserts node after the specified node.
	 *
	 * @param after the after
	 * @param nl the node
	 * @return true, if inserted successfully.
	 */
	public synchronized boolean insertAfter(final ListNode after, final ListNode nl) {
		if (nl != null && after != null)  {
			nl.setNext(after.getNext());
			nl.setPrev(after);
			if (this.tail == after) {
				this.tail = nl;
				if (ListNode.linkChecks) after.getNext().setPrev(nl);
			} else {
				after.getNext().setPrev(nl);
			}
			after.setNext(nl);
			
			this.size++;
			return true;
		}
		return false;
	}


	/**
	 * Removes the tail, if this is not an empty list.
	 *
	 * @return removed tail
	 */
	public synchronized ListNode removeTail() {
		if (this.size > 0) {
			final ListNode oldTail = this.tail;
			if (this.tail == this.head) {
				this.head = this.tail = null;
				if (ListNode.linkChecks) { oldTail.setPrev(null); oldTail.setNext(null); } 
			} else {
				this.tail = this.tail.getPrev();
				this.tail.getNext().setPrev(null);
				this.tail.setNext(null);
			}
			this.size--;
			return oldTail;
		}
		return null;
	}


	/**
	 * Removes the node preceding the specified node. Nothing is removed if the specified node is the head.
	 *
	 * @param nl the node
	 * @return removed node, if any
	 */
	public synchronized ListNode removeNode(final ListNode nl) {
		if (this.size > 0 && nl != null && nl != this.head) {
			final ListNode prev = nl.getPrev();
			if (prev == this.head) {
				this.head = nl;
				this.head.setPrev(null);
				if (ListNode.linkChecks) { nl.setPrev(prev.getPrev()); prev.getPrev().setNext(nl); } 
			} else {
				nl.setPrev(prev.getPrev());
				prev.getPrev().setNext(nl);
			}
			this.size--;
			return prev;
		}
		return null;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public synchronized String toString() {
		// CHECKSTYLE:OFF
		StringBuffer sb = new StringBuffer();
		ListNode nl = head;
		// CHECKSTYLE:ON
		for (int i = 0; i < this.size; i++) {
			sb.append(nl.getValue().toString()+"");
			nl = nl.getNext();
		}
		sb.append(separator);
		return sb.toString();
	}


	/** The Constant separator. */
	public static final String separator = "";

}
