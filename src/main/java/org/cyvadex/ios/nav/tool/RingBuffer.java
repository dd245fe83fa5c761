package org.cyvadex.ios.nav.tool;

import java.nio.BufferOverflowException;

/**
 * Provides a fixed length buffer.
 *
 * @param <T> the generic type
 */
public class RingBuffer<T> {

    public T[] items;
    public int head;
    public int count;
    public int capacity;

    public RingBuffer(int capacity) {
        this.items = (T[]) new Object[capacity];
        this.capacity = capacity;
        this.head = 0;
        this.count = 0;

    }

    private int tailIndex() {
        return (head + count) % items.length;
    }

    private int nextHead () {
        return (head + 1) % items.length;
    }

    public final T poll() {
        if (count==0)
            return null;
        T o = items[head];
        count--;
        head = nextHead();
        return o;
    }

    public final void offer (T e) {
        if (count>=items.length)
            throw new BufferOverflowException();
        items[tailIndex()] = e;
        count++;
    }
    
    /**
     * Gets the number of elements available.
     * 
     * @return an <code>int</code> representing the number of elements available
     */
    public final int size() {
        return count;
    }

    /**
     * Gets the capacity.
     *
     * @return an <code>int</code> representing the capacity
     */
    public final int getCapacity(){
        return this.capacity;
    }
}
