/*
 * Defines three serializable attribute kinds, each numbered in creation order. Deserialized copies
 * are mapped back to the shared constant with the same number, so kinds can be compared with ==.
 */
package org.cyvadex.ios.nav.pos;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class AttributeKind implements Serializable{

	public final static String[] lookupNames = { s("".toCharArray()), s("".toCharArray()), s("".toCharArray()) };
	
	public final static AttributeKind INDEXED =  new AttributeKind(lookupNames[2]);
	
	public final static AttributeKind PER_POSITION=  new AttributeKind(lookupNames[1]);
	
	public final static AttributeKind EXTENSION=  new AttributeKind(lookupNames[0]);
	
	public static final AttributeKind[] VALUES = {INDEXED, PER_POSITION, EXTENSION};

	public static int instanceCount = 0;

	/**
	 * Static fields initialize in textual order, so INDEXED, PER_POSITION and EXTENSION take 0, 1
	 * and 2 before instanceCount's own initializer resets it to 0. These numbers match their
	 * positions in VALUES.
	 */
	public final int ordinal = instanceCount++;
	
	/**
	 * Not serialized; readResolve swaps in the canonical constant, which carries its label.
	 */
	public final transient String label;
	
	public AttributeKind(String label) {
		this.label = label;
	}
	
	private Object readResolve() throws ObjectStreamException {
		return VALUES[ordinal]; // Canonicalize
	}
	@Override
	public String toString() {
		return label;
	}
	
	/**
	 * XORs each char in place with a key chosen by index modulo 5, then returns the interned
	 * string.
	 */
	static String s(char[] v) {
		int i = 0;
		int m = 5;

		for (char c : v) {
			int q = i % m;
			int code = c;

			code = (q == 0 ? code ^ 66 : (q == 1 ? code ^ 121 : (q == 2 ? code ^ 83 : (q == 3 ? code ^ 13 : code ^ 47))));

			v[i++] = (char) code;
		}

		return new String(v).intern();
	}
	
	public static final long serialVersionUID = 1L;
}
