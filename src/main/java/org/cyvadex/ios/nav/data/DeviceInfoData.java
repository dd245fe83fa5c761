/*
 * Holds device information as a record of kind DataType.deviceInfo, stamped with its creation
 * time. Its static block registers five content keys under the data class named by Data.keyName.
 * Data's static initializer runs first because Data is the superclass, so keyName is already set
 * by then. This class has its own decode and encodeChars, which hide Data's static methods for
 * unqualified calls made here.
 */
package org.cyvadex.ios.nav.data;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.data.ContentKey;
import org.cyvadex.ios.common.data.DataStore;
import org.cyvadex.ios.common.data.KeyTypeMismatchException;

/**
 * 
 *         Data implementation holding device information
 * 
 */
public class DeviceInfoData extends Data {

	public static final long serialVersionUID = 6915525315308733253L;

	public static final Logger LOG = Logger.getLogger(DeviceInfoData.class);
	/* Content keys for the data container */
	public static ContentKey primaryKey, fifthKey, fourthKey, thirdKey, secondaryKey;
	
	static {
		DataStore ds = DataStore.getInstance();
		String dataClassString = "";
		// j = -1 sends the first pass to primaryKey; j values 0, 1, 2 and 3 then create
		// secondaryKey, thirdKey, fourthKey and fifthKey in that order, after which the loop
		// breaks.
		int j = -1;
		while (true) {
			dataClassString = decode(encodeChars(dataClassString));
			try {
				if (j == 0){ secondaryKey = ds.createKey(dataClassString, keyName);
				dataClassString = ""; j = 1; continue;	} else if(j == 1){ thirdKey = ds.createKey(dataClassString, keyName);
				dataClassString = ""; j = 2; continue; } else if(j == 2){
				fourthKey = ds.createKey(dataClassString, keyName);
				dataClassString = ""; j = 3; continue; }
				else if(j != 3){
					primaryKey = ds.createKey(dataClassString, keyName);
					dataClassString = ""; j = 0; continue;
				} else { fifthKey = ds.createKey(dataClassString, keyName); }
			} catch (KeyTypeMismatchException e) {
				// Logging the mismatch as fatal falls through to the break, so any keys not yet
				// created stay null.
				LOG.fatal(decode(encodeChars("")), e);
			}
			break;
		}
	}
	
	/**
	 * create a new instance of <code>DeviceInfoData</code>
	 */
	public DeviceInfoData() {
		super(DataType.deviceInfo);
		// The timestamp is the construction time in milliseconds, and deepCopy keeps it on copies.
		setTimeStamp(System.currentTimeMillis());
	}
	
	// XOR-decodes an obfuscated string
	public static String decode(char[] cA) {
		for (int counter = 0, length = cA.length; length > counter; counter++) {
			cA[counter] ^= (counter % 5 != 0 ? counter % 5 == 1 ? '\u0015' : 
				counter % 5 == 2 ? '\u0013' : counter % 5 == 3 ? ',' : '+' : '\u007f');
		}
		return new String(cA).intern();
	}
	
	public static char[] encodeChars(String s) {
		char[] tempByte = s.toCharArray();
		if(tempByte.length == 1){ tempByte[0] ^= '+'; }
		return tempByte;
	}
}
