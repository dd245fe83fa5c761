/*
 * A generic fixed-capacity circular queue that implements java.util.Queue but never rejects an
 * element: when full, add discards the oldest entry to make room. Entries live in buffer starting
 * at the physical slot head, and size counts them. Logical index i maps to (head + i) % capacity,
 * which at, contains, toArray and RingQueueIterator all rely on. Removing by object, bulk removal,
 * containsAll and typed toArray throw UnsupportedOperationException.
 */
package org.cyvadex.ios.nav.tool;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

public class RingQueue<T> implements Queue<T> {	
	public RingQueue(int capacity) {
		this.capacity = capacity;
		this.buffer = (T[])new Object[capacity];
		this.head = 0;
		this.size = 0;
	}
        /**
         * Maps logical index 0, the oldest entry, to its physical slot. The index is not checked
         * against size, so callers keep it in 0..size-1.
         */
        public final T at(int index) {
                return this.buffer[(head+index) % capacity];
        }

	@Override
	public final boolean add(T e) {
		// when full, the oldest entry is dropped
		while (this.size >= (this.capacity)) {
			poll();
		}
		// With capacity 3, head 2 and size 2, the new entry lands in slot (2 + 2) % 3 = 1.
		int target = (this.head + this.size) % this.capacity;
		this.buffer[target] = e;
		this.size = this.size + 1;
		return true;
	}
	
	@Override
	public final boolean addAll(Collection<? extends T> c) {
		// Since add always returns true, every element is inserted. With more elements than
		// capacity, only the last capacity ones remain.
		Iterator<? extends T> iter = c.iterator();
		while (iter.hasNext()) {
			if (! add(iter.next())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final void clear() {
		// Only the count is reset. head stays where it was, and old references remain in buffer
		// until overwritten.
		this.size = 0;
	}
	
	@Override
	public final boolean contains(Object o) {
		int i = 0;
		while (i < this.size) {
			// Calls equals on each stored entry, so stored entries are expected to be non-null.
			if (at(i).equals(o)) {
				return true;
			}
			i++;
		}
		return false;
	}

	@Override
	public final boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final T element() {
		// element and remove throw on an empty queue, while peek and poll return null, as the
		// Queue contract separates them.
		if (this.size <= 0) {
			throw new NoSuchElementException(ringQueueEmptyMessage);
		}
		return this.buffer[this.head];
	}

	@Override
	public final boolean isEmpty() {
		return size == 0;
	}

	@Override
	public final Iterator<T> iterator() {
		return new RingQueueIterator<T>(this);
	}

	@Override
	public final boolean offer(T e) {
		return add(e);
	}

	@Override
	public final T peek() {
		if (this.size == 0) {
			return null;
		}
		return this.buffer[this.head];
	}

	@Override
	public final T poll() {
		if (this.size <= 0) {
			return null;
		}
		T retval = this.buffer[this.head];
		this.head = (this.head + 1) % this.capacity;
		this.size = this.size - 1;
		return retval;
	}

	@Override
	public final T remove() {
		if (this.size <= 0) {
			throw new NoSuchElementException(ringQueueEmptyMessage);
		}
		T retval = this.buffer[this.head];
		this.head = (this.head + 1) % this.capacity;
		this.size = this.size - 1;
		return retval;
	}

	@Override
	public final boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int size() {
		return this.size;
	}

	@Override
	public final T[] toArray() {
		T[] retval = (T[])new Object[size];
		for (int i = 0; i < size; i++) {
			retval[i] = at(i);
		}
		return retval;
	}

	@Override
	public final <U> U[] toArray(U[] a) {
		throw new UnsupportedOperationException();
	}

	public final boolean isFull() {
        return (this.size == this.capacity);
	}

	public T[] buffer;
	public final static String ringQueueEmptyMessage;
	public int capacity;
	public int size;
	public int head;
	static {
		char[] data = "".toCharArray();
		
		for (int i = 0; i < data.length; i++) {
	        switch (i % 5) {
	
	            case 0:
	                data[i] = (char) (data[i] ^ (char) (0x39));
	                break;
	            case 1:
	                data[i] = (char) (data[i] ^ (char) (0x7b));
	                break;
	            case 2:
	                data[i] = (char) (data[i] ^ (char) (0x16));
	                break;
	            case 3:
	                data[i] = (char) (data[i] ^ (char) (0x07));
	                break;
	            default:
	                data[i] = (char) (data[i] ^ (char) (0x7d));
	                break;
	        }
	    }
		ringQueueEmptyMessage = new String(data).intern();
	}
	public static boolean trace;
}
