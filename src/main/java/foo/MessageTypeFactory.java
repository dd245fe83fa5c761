package foo;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the message class registered for a message's subtype (header B) and type (header C).
 */
public class MessageTypeFactory {

	public final Map<Integer, Class<? extends Message>> classes = new HashMap<Integer, Class<? extends Message>>();
	public boolean debug;
	public boolean strict = true;

	public synchronized void register(int subtype, int type, Class<? extends Message> messageClass) {
		classes.put((subtype & 0xFF) << 8 | (type & 0xFF), messageClass);
	}

	/** Registers a class under the subtype and type its instances carry. */
	public void register(Class<? extends Message> messageClass) {
		try {
			Message sample = messageClass.newInstance();
			register(sample.getSubtype(), sample.getHeaderC(), messageClass);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(messageClass.getName(), e);
		}
	}

	public void registerClass(Class<? extends Message> messageClass) {
		register(messageClass);
	}

	/** A new message of the registered class, or null when none is registered. */
	public synchronized Message create(int subtype, int type) {
		Class<? extends Message> messageClass = classes.get((subtype & 0xFF) << 8 | (type & 0xFF));
		if (messageClass == null) return null;
		try {
			return messageClass.newInstance();
		} catch (ReflectiveOperationException e) {
			if (strict) throw new IllegalStateException(messageClass.getName(), e);
			return null;
		}
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}
}
