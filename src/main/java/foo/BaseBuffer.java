package foo;

import java.nio.ByteBuffer;

/**
 * A byte buffer of the binary protocol (big-endian unless a message switches it). Written
 * values are closed with {@link #finish()}; {@link #flip()} goes back to the first byte for
 * reading (as often as needed).
 */
public class BaseBuffer {

	public static final int DEFAULT_CAPACITY = 1024;

	public final ByteBuffer buffer;

	public BaseBuffer() {
		this(DEFAULT_CAPACITY);
	}

	public BaseBuffer(int capacity) {
		this(ByteBuffer.allocate(capacity));
	}

	public BaseBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public ByteBuffer getByteBuffer() {
		return buffer;
	}

	/** Ends writing: what was written is what can be read. */
	public void finish() {
		buffer.flip();
	}

	/** Back to the first byte. */
	public BaseBuffer flip() {
		buffer.rewind();
		return this;
	}

	public void rewind() {
		buffer.rewind();
	}

	public int remaining() {
		return buffer.remaining();
	}

	/** Writes the type of a packet into its first two bytes. */
	public void setType(short type) {
		buffer.putShort(0, type);
		if (buffer.position() < 2) buffer.position(2);
	}

	public byte readByte() {
		return buffer.get();
	}

	public int readUnsignedByte() {
		return buffer.get() & 0xFF;
	}

	public short readShort() {
		return buffer.getShort();
	}

	public int readUnsignedShort() {
		return buffer.getShort() & 0xFFFF;
	}

	public int readInt() {
		return buffer.getInt();
	}

	/** Reads an unsigned number written in groups of 7 bits, low group first. */
	public int readVarInt() {
		int value = 0;
		for (int shift = 0;; shift += 7) {
			byte b = buffer.get();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
	}

	public void getBytes(byte[] dst) {
		buffer.get(dst);
	}

	public void readBytes(byte[] dst) {
		buffer.get(dst);
	}

	public void writeByte(byte value) {
		buffer.put(value);
	}

	public void writeUnsignedByte(int value) {
		buffer.put((byte) value);
	}

	public void writeShort(int value) {
		buffer.putShort((short) value);
	}

	public void writeUnsignedShort(int value) {
		buffer.putShort((short) value);
	}

	public void putShort(short value) {
		buffer.putShort(value);
	}

	public void writeInt(int value) {
		buffer.putInt(value);
	}

	public void writeVarInt(int value) {
		while ((value & ~0x7F) != 0) {
			buffer.put((byte) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		buffer.put((byte) value);
	}

	public void writeBytes(byte[] src) {
		buffer.put(src);
	}

	public void putBytes(byte[] src) {
		buffer.put(src);
	}

	/** Writes a text as its UTF-8 length (unsigned short) and bytes. */
	public void writeString(String text) {
		byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		writeUnsignedShort(bytes.length);
		writeBytes(bytes);
	}

	public String readString() {
		byte[] bytes = new byte[readUnsignedShort()];
		readBytes(bytes);
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	public String toString() {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < buffer.limit(); i++) hex.append(ByteFormat.toHex(buffer.get(i))).append(' ');
		return hex.toString();
	}
}
