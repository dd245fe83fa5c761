/*
 * A fixed-size circular buffer of doubles that keeps only the newest values. head is the slot of
 * the oldest value and count is how many values follow it. Slots wrap modulo capacity, so adding
 * to a full queue first takes the oldest value.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.startup.AbstractService;

public class DoubleRingQueue {
	public DoubleRingQueue(int capacity) {
		this.capacity = capacity;
		this.values = new double[capacity];
		this.head = 0;
		this.count = 0;
	}
	
    /**
     * Returns NaN on an empty queue instead of throwing, so callers test the result with
     * Double.isNaN rather than ==.
     */
    public final double take() {
            if (this.count <= 0) {
                    return Double.NaN;
            }
            double retval = this.values[this.head];
            this.head = (this.head + 1) % this.capacity;
            this.count = this.count - 1;
            return retval;
    }

        /**
         * Index 0 is the oldest value. The index is not checked against count, so callers keep it
         * below size().
         */
        public final double at(int index) {
                return this.values[(head+index) % capacity];
        }

	public final boolean add(double value) {
		boolean trace = RingQueue.trace;
		// when full, the oldest value is dropped
		while (count >= (capacity)) {
			take();
		}
		// With capacity 4, head 3 and count 2, the new value goes to slot (3 + 2) % 4 = 1.
		int target = (this.head + this.count) % this.capacity;
		this.values[target] = value;
		this.count = this.count + 1;
		if (AbstractService.instanceCount != 0) {
			RingQueue.trace = !trace;
		}
		return true;
	}

	public final void clear() {
		count = 0;
	}

	public final int size() {
        return count;
	}
	
	public double[] values;
	public int capacity;
	public int count;
	public int head;
}
