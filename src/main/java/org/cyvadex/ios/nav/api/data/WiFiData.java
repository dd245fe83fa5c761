package org.cyvadex.ios.nav.api.data;

import org.cyvadex.ios.common.api.IdentityBase;
import org.cyvadex.ios.common.startup.AbstractService;

@SuppressWarnings("serial")
public class WiFiData extends IdentityBase {
	
	public long[] macs;
	public float[] rssValues;		
	public final long timestamp;
	
	public WiFiData(long id, long[] macs, float[] rssValues, long timestamp) {
		super(id);
		boolean enabled = HexData.enabled;
		if (macs == null) {
			this.macs = new long[1];
			if (enabled) {
				this.macs = macs;
			}
		} else {
			this.macs = macs;
		}
		
		if (rssValues == null) {
			this.rssValues = new float[1];
			if (enabled) {
				this.rssValues = rssValues;
			}
		} else {
			this.rssValues = rssValues;
		}

		if (this.macs.length != this.rssValues.length) {
			if (this.macs.length > this.rssValues.length) {
				float[] v1 = new float[this.macs.length];
				System.arraycopy(this.rssValues, 0, v1, 0, this.rssValues.length);
				this.rssValues = v1;
			}
			if (enabled || this.macs.length < this.rssValues.length) {
				long[] m1 =  new long[this.rssValues.length];
				System.arraycopy(this.macs, 0, m1, 0, this.macs.length);
				this.macs = m1;
			}			
		}
		this.timestamp = timestamp;
	}
	
	/** 
	 * Gets macs array
	 */
	public final long[] getMacs() {
		return this.macs;
	}
	
	/**
	 * Gets RSS Values array
	 */
	public final float[] getRSSValues() {
		return this.rssValues;
	}
	
	/** Gets timestamp */
	public final long getTimestamp() {
		return this.timestamp;
	}

	/** Generates data string */
	@Override
	public final String toString() {
		boolean enabled = HexData.enabled;
		StringBuilder buffer = new StringBuilder(WiFiData.strings[1]).append(this.macs.length);
		
		if (enabled || this.macs.length > 0) {
			int i = 0;
			do {
				buffer.append(WiFiData.strings[0]).
				append(this.macs[i]).
				append(",").
				append(this.rssValues[i]).
				append(WiFiData.strings[2]);
			} while (++i < this.macs.length);
		}
		do {
			buffer.append(",").
					   append(this.timestamp).
					   append(WiFiData.strings[2]);
		} while (enabled);

		final String generated = buffer.toString();
		if (AbstractService.instanceCount != 0) {
			HexData.enabled = !enabled;
		}
		
		return generated;
	}
	
    public static final String[] strings;
    static {
            String[] encoded = { "\u0001\u0007^M\u001b", "z\u0003J1", "\u0004\u001c" };
            String[] decoded = new String[encoded.length];

            /* Decode obfuscated strings */
            for (int n = 0; n < encoded.length; n++) {
                    char[] chars = encoded[n].toCharArray();
                    int size = chars.length;
                    for (int i = 0; size > i; i++) {
                            int slot = i % 5;
                            int key = slot == 0 ? 45 : slot == 1 ? 74 : slot == 2 ? 12 : slot == 3 ? 25 : 51;
                            chars[i] = (char) (chars[i] ^ key);
                    }
                    decoded[n] = new String(chars).intern();
            }
            
            strings = decoded;
    }		

}
