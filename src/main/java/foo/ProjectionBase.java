package foo;

/**
 * A parameter block of a projection as the protocol carries it: a type, its length in bytes, and
 * the values its subclass reads and writes.
 */
public abstract class ProjectionBase {

	public static int counter;
	public static int defaultType = 1;

	public final int type;
	public final int length;

	public ProjectionBase(int type, int length) {
		this.type = type;
		this.length = length;
	}

	public abstract void read(PacketBuffer stream);

	public abstract void write(PacketBuffer stream);

	public String toString() {
		return type + " " + length;
	}
}
