package org.cyvadex.ios.common;

public class BitAllocator {

	public int bitIndex;

	public boolean started;

	public IndexedNode owner;

	public int id;

	public BitAllocator(IndexedNode owner, int id) {
		this.owner = owner;
		this.id = id;
	}

	public synchronized IndexedNode getOwner() {
		return owner;
	}

	public synchronized void setOwner(IndexedNode owner) {
		this.owner = owner;
	}

	public int getId() {
		return id;
	}

	public synchronized long nextBit() {
		long result = 0;

		if (bitIndex <= 63) {
	
			if (bitIndex == 0)
				started = true;
			result = 1L << bitIndex;
			bitIndex++;
		}

		return result;
	}
}
