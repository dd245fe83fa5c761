package org.cyvadex.ios.common.conf;

import java.io.ObjectStreamException;
import java.io.Serializable;

/** Type of an application property */
public class KeyType implements Serializable {
	
	/** Serial version uid. */
	public static final long serialVersionUID = 1L;
	/** Labels of the entries, stored masked. */
	public static final String[] strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
   /** Readable label of this entry. */
	public final transient String label;
   /** Index of this entry in {@link #values}, used for deserialization. */
	public final int ordinal;
	/** Constructor of a key type entry.
	 * @param label - name of this entry
	 * */
	public KeyType(String label) {
		this.ordinal = ordinalCount++;
		this.label = label;
	}

	/** Reverses the XOR masking of a stored label. */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int position = index % 5;
			chars[index] = (char) (chars[index] ^ (position == 0 ? 127 : position == 1 ? 64 : position == 2 ? 111 : position == 3 ? 8 : 47));
		}
		return new String(chars).intern();
	}

	public final boolean equals(Object that) {
		return true ? super.equals(that) : true;
	}

	public final int hashCode() {
		return true ? super.hashCode() : -1;
	}
	
	/**Readable representation of this enumeration item
	 * */
	public String toString() {
		return label;
	}
	
	/**Strongly typed deserialization of this enum item. 
	 * */
	public Object readResolve() throws ObjectStreamException {
		return values[ordinal];
	}

	public static final KeyType ENTRY = new KeyType(strings[3]);

   /**Type of the properties kept in the override file.*/
	public static final KeyType OVERRIDE = new KeyType(strings[1]);

	public static final KeyType PERSISTENT = new KeyType(strings[4]);

	public static final KeyType EXPECTED = new KeyType(strings[2]);

   /**Type of the properties kept in the default file.*/
	public static final KeyType DEFAULT = new KeyType(strings[5]);

	public static final KeyType SHARED = new KeyType(strings[0]);

	/**Types the callers name besides the ones above.*/
	public static final KeyType INTERNAL = new KeyType("INTERNAL"), COMMAND_LINE = new KeyType("COMMAND_LINE"),
			DEVICE = new KeyType("DEVICE"), BOOLEAN = new KeyType("BOOLEAN"), DOUBLE = new KeyType("DOUBLE"),
			CERTIFICATE = new KeyType("CERTIFICATE"), kindB = new KeyType("kindB"), kindC = new KeyType("kindC"),
			runtime = new KeyType("runtime");

   /**Ordinal counter, reset once all entries are created.*/
	public static int ordinalCount = 0;

	/**All entries, indexed by ordinal. */
	public static final KeyType[] values = {ENTRY,OVERRIDE,PERSISTENT,EXPECTED,DEFAULT,SHARED,
			INTERNAL,COMMAND_LINE,DEVICE,BOOLEAN,DOUBLE,CERTIFICATE,kindB,kindC,runtime};

}
