/*
 * Holds a length and the ResourceEntry it came from, with a ByteBuffer that the two-argument
 * constructor leaves null.
 */
package org.cyvadex.ios.common;

import java.nio.ByteBuffer;

public class Packet {
	public final ResourceEntry source;
	public final int length;
	/**
	 * The only mutable field; it may stay null, so callers of getBuffer must allow for that.
	 */
	public ByteBuffer buffer;

	public Packet(final ResourceEntry source, final int length) {
		this.source = source;
		this.length = length;
	}

	public Packet(final ResourceEntry source, final int length, final ByteBuffer buffer) {
		this.source = source;
		this.length = length;
		this.buffer = buffer;
	}

	public final int getLength() {
		return length;
	}

	public final ByteBuffer getBuffer() {
		return buffer;
	}
}
