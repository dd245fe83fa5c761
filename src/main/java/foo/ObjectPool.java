/*
 * A bounded pool of ChecksumFrame objects. acquire takes from a ring of released frames when one
 * is waiting; otherwise it creates new frames until allocated reaches capacity, and after that it
 * returns null. release appends a frame to the ring. Both methods are synchronized on the pool, so
 * takeIndex, putIndex and filled change together.
 */
package foo;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.ProjectionEntryPoint;

/**
 * Cache ChecksumFrame instances.
 */
public class ObjectPool
{

	public static Logger logger = Logger.getLogger(ObjectPool.class);

	public final static String overflowMessage;
	static {
		char[] chars = "".toCharArray();
		int n = chars.length;
		for (int i = 0; n > i; ++i) {
			char c = chars[i];
			char c1;
			switch (i % 5) {
			case 0:
				c1 = 74;
				break;
			case 1:
				c1 = 37;
				break;
			case 2:
				c1 = 83;
				break;
			case 3:
				c1 = 90;
				break;
			default:
				c1 = 121;
				break;
			}
			chars[i] = (char) (c ^ c1);
		}
		overflowMessage = (new String(chars)).intern();
	}

	/**
	 * Sizes the arrays and serves as the modulus for both ring indexes.
	 */
	public int capacity;

	public ChecksumFrame[] items;

	public int takeIndex;

	/**
	 * Number of released items.
	 */
	public int filled;

	public int putIndex;

	/**
	 * Only acquire increments this, and nothing shown decrements it, so one pool creates at most
	 * capacity frames.
	 */
	public int allocated;

	public int available;

	public ChecksumFrame[] pooled;

	public int generation;

	public int reserved;

	/**
	 * Ctor.
	 */
	public ObjectPool()
	{
		this(64);
	}

	/**
	 * Ctor.
	 * 
	 * @param objectPool
	 */
	public ObjectPool(int objectPool)
	{
		capacity = 0;

		takeIndex = 0;

		putIndex = 0;

		generation = 0;

		filled = 0;

		available = 0;

		reserved = 0;

		allocated = 0;

		capacity = objectPool;
		items = new ChecksumFrame[capacity];
		pooled = new ChecksumFrame[capacity];
		if (ChecksumFrame.debugFlag) {
			ProjectionEntryPoint.instanceCount++;
		}
	}

	/**
	 * Pop a cached object or create a new one.
	 * 
	 * @return cached instance
	 */
	synchronized public ChecksumFrame acquire()
	{

		ChecksumFrame item = null;
		if (filled > 0) {
			item = items[takeIndex];
			// Wraps around the ring; with capacity 4, takeIndex 3 moves to 0.
			takeIndex = (takeIndex + 1) % capacity;
			--filled;
		} else {
			// When the ring is empty and capacity frames already exist, null is returned, and the
			// caller must handle it.
			if (allocated < capacity) {
				item = new ChecksumFrame();
				++allocated;
			}
		}
		return item;
	}

	/**
	 * Add the provided object to the ring of released objects.
	 * 
	 * @param item
	 */
	synchronized public void release(ChecksumFrame item)
	{

		if (item == null) {
			return;
		}
		if (filled == capacity) {
			System.err.println(overflowMessage);
		}

		// Frames are stored at putIndex and taken from takeIndex, so released frames are reused in
		// first-in, first-out order.
		items[putIndex] = item;
		putIndex = (putIndex + 1) % capacity;
		++filled;
		// Wakes any thread waiting on this pool's monitor.
		notifyAll();
	}
}
