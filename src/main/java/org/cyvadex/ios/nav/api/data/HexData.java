package org.cyvadex.ios.nav.api.data;

import org.cyvadex.ios.common.api.IdentityBase;

@SuppressWarnings("serial")
public class HexData extends IdentityBase {

	public final int length;
	
	public final String data;
	
	public final long timestamp;
		
    public static final String[] strings;
    static {
            String[] encoded = { "~\u0002", "\u001f\u0011\u007f\u000f" };
            String[] decoded = new String[encoded.length];

            /* Decode obfuscated strings */
            for (int n = 0; n < encoded.length; n++) {
                    char[] chars = encoded[n].toCharArray();
                    int size = chars.length;
                    for (int i = 0; size > i; i++) {
                            int slot = i % 5;
                            int key = slot == 0 ? 87 : slot == 1 ? 84 : slot == 2 || slot == 3 ? 39 : 36;
                            chars[i] = (char) (chars[i] ^ key);
                    }
                    decoded[n] = new String(chars).intern();
            }
            
            strings = decoded;
    }	
	
	public static boolean enabled;
	
	public HexData(long id, String data, long timestamp) {
		super(id);
		this.timestamp = timestamp;
		int count = 0;
		
		if (data == null && !enabled) {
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
		return new StringBuilder(HexData.strings[1]).
				append(this.length).
				append(",").
				append(this.data).
				append(HexData.strings[0]).toString();
	}
}
