/*
 * Holds an id, a string payload and a timestamp, with the payload's length fixed at construction.
 * While HexData.enabled is false, a null payload is replaced by the empty string, giving length 0.
 * toString wraps the length and payload, comma-separated, between two strings the static block
 * builds at class load.
 */
package org.cyvadex.ios.nav.api.data;

import org.cyvadex.ios.common.api.IdentityBase;

@SuppressWarnings("serial")
public class Base64Data extends IdentityBase {

	public final int length;
	
	public final String data;
	
	public final long timestamp;

	public Base64Data(long id, String data, long timestamp) {
		super(id);
		this.timestamp = timestamp;
		int count = 0;
		
		if (data == null && !HexData.enabled) {
			this.data = "";
		} else {
			this.data = data;
			count = this.getData().length();	
		}
		this.length = count;

	}
	
	/** 
	 * Gets data
	 */
	public final String getData() {
		return this.data;
	}
	
	/**
	 * Gets data length
	 */
	public final int getLength() {
		return this.length;
	}
	
	/** Gets timestamp */
	public final long getTimestamp() {
		return this.timestamp;
	}

	/** Generates data string */
	@Override
	public final String toString() {
		return new StringBuilder(Base64Data.strings[1]).
				append(this.length).
				append(",").
				append(this.data).
				append(Base64Data.strings[0]).toString();
	}
	
	public static final String[] strings;
	static {
		String[] encoded = { "LI", "')+V" };
		String[] decoded = new String[encoded.length];
		
		/* Decode obfuscated strings */
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int size = chars.length;
			for (int i = 0; size > i; i++) {
				int slot = i % 5;
				int key = slot == 0 ? 101 : slot == 1 || slot == 2 ? 31 : slot == 3 ? 126 : 16;
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		
		strings = decoded;
	}	
	
}
