package foo;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Register and retrieve message/request factories.
 */
public class MessageRegistry
{

	public Vector<MessageFactory> factories = new Vector<MessageFactory>();

	public static Logger logger = Logger.getLogger(MessageRegistry.class);

	/**
	 * Grow factory capacity as needed.
	 */
	private void ensureCapacity(int capacity)
	{
		if (factories.size() > capacity) {
			return;
		}
		factories.setSize((capacity + 1));
	}

	/**
	 * Report error on missing factory.
	 */
	private void logMissing(int sourceType)
	{
		String message = String.format(strings[0], sourceType);
		logger.error((new StringBuilder(strings[1])).append(message).toString());
	}

	/**
	 * Retrieve a new Projection request from the registry using the provided type.
	 * 
	 * @param sourceType
	 * @return new instance or null
	 */
	public ProjectionCodec createMessage(int sourceType)
	{
		MessageFactory factory = sourceType >= 0 && sourceType < factories.size() ? factories.elementAt(sourceType) : null;
		if (factory == null) {
			logMissing(sourceType);
			return null;
		}

		ProjectionCodec request = factory.create();
		return request;
	}

	/**
	 * Register a request factory.
	 * 
	 * @param sourceType
	 * @param factory
	 */
	public void register(int sourceType, MessageFactory factory)
	{
		ensureCapacity(sourceType);
		factories.setElementAt(factory, sourceType);
	}

	public final static String[] strings;
	static {
		String[] values = new String[2];
		String string = "";
		for (int i = -1;;) {
			char[] chars = string.toCharArray();
			int n = chars.length;
			for (int j = 0; n > j; ++j) {
				char c = chars[j];
				char c1;
				switch (j % 5) {
				case 0:
					c1 = 23;
					break;
				case 1:
					c1 = 16;
					break;
				case 2:
					c1 = 92;
					break;
				case 3:
					c1 = 15;
					break;
				default:
					c1 = 5;
					break;
				}
				chars[j] = (char) (c ^ c1);
			}
			string = (new String(chars)).intern();
			if (i == 0) {
				values[1] = string;
				break;
			}
			values[0] = string;
			string = "";
			i = 0;
		}
		strings = values;
	}
}
