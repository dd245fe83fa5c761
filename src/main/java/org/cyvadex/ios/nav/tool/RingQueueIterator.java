/*
 * Walks a RingQueue by logical index through its at method. The queue's live size is read on every
 * call, so entries added or removed during iteration change what is visited.
 */
package org.cyvadex.ios.nav.tool;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class RingQueueIterator<T> implements Iterator<T> {
	public RingQueueIterator(RingQueue<T> queue) {
		this.queue = queue;
		// Starts before the first entry, so the first next call moves to index 0.
		this.index = -1;
	}
	
	@Override
	public final boolean hasNext() {
		return(this.index < (this.queue.size() - 1));
	}

	@Override
	public final T next() {
		this.index++;
		if (this.index >= this.queue.size()) {
			throw new NoSuchElementException();
		}
		return this.queue.at(this.index);
	}

	@Override
	public final void remove() {
		// only the head entry can be removed
		if (this.index != 0) {
			throw new IllegalStateException(removeErrorMessage);
		}
		queue.remove();
	}
	
	public final RingQueue<T> queue;
	public int index;
	public final static String removeErrorMessage;
	static {
		char[] data = "".toCharArray();
		
		for (int i = 0; i < data.length; i++) {
	        switch (i % 5) {
	
	            case 0:
	                data[i] = (char) (data[i] ^ (char) (0x04));
	                break;
	            case 1:
	                data[i] = (char) (data[i] ^ (char) (0x0d));
	                break;
	            case 2:
	                data[i] = (char) (data[i] ^ (char) (0x35));
	                break;
	            case 3:
	                data[i] = (char) (data[i] ^ (char) (0x77));
	                break;
	            default:
	                data[i] = (char) (data[i] ^ (char) (0x09));
	                break;
	        }
	    }
		removeErrorMessage = new String(data).intern();
	}
}
