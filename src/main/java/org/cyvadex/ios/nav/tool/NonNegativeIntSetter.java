/*
 * Parses the history size from a configuration value and stores it in the shared AppConfig. A
 * negative or unparsable value is logged, replaced by 1 and reported as false.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

public class NonNegativeIntSetter implements ValueChecker {
	public NonNegativeIntSetter(AppConfig config) {
		this.config = config;
	}
	
	@Override
	public boolean check(String parameter, String value) {
		boolean retval = true;
		try {
			// The parsed value is stored before the range check, so a negative number sits in
			// historySize until the catch block overwrites it. For example, "-3" ends as 1 with
			// check returning false.
			this.config.historySize = Integer.parseInt(value);
			if (this.config.historySize < 0) {
				throw new Exception();
			}
		} catch (Exception e) {
			AppConfig.getLog(this.config).error(errorMessage);
			this.config.historySize = 1;
			retval = false;
		}
		return retval;
	}
	
	public final AppConfig config;
	public final static String errorMessage;
	static {
		char[] data = "".toCharArray();
		
		for (int i = 0; i < data.length; i++) {
	        switch (i % 5) {
	
	            case 0:
	                data[i] = (char) (data[i] ^ (char) (0x70));
	                break;
	            case 1:
	                data[i] = (char) (data[i] ^ (char) (0x48));
	                break;
	            case 2:
	                data[i] = (char) (data[i] ^ (char) (0x59));
	                break;
	            case 3:
	                data[i] = (char) (data[i] ^ (char) (0x48));
	                break;
	            default:
	                data[i] = (char) (data[i] ^ (char) (0x51));
	                break;
	        }
	    }
		errorMessage = new String(data).intern();
	}
}
