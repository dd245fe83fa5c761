/*
 * Fills slot 1 of each model's second array from a delimited value, one parsed token per model in
 * order. When any token was present, the last token is copied into every later model. check
 * returns false if any exception is thrown, for instance on a null value, an unparsable token or
 * more tokens than there are models.
 */
package org.cyvadex.ios.nav.tool;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Parses a delimited list of floats into the models' secondary values;
 * the last value also fills the remaining models.
 * 
 */
public class SecondaryFloatListLoader  implements ValueChecker {
	public SecondaryFloatListLoader(AppConfig config) {
		this.config = config;
	}
	
	@Override
	public boolean check(String parameter, String value) {
		boolean retval = false;
		try {
			StringTokenizer tokens = new StringTokenizer(value,delimiter);
			int count = tokens.countTokens();
			float val = 0.0f;
			int i = 0;
			// With tokens 4 and 0.5 and three models, models 0, 1 and 2 end with 4.0, 0.5 and 0.5.
			// Models written before a failing token keep their new values.
			while (i < count) {
				val = Float.parseFloat(tokens.nextToken().trim());
				this.config.models[i].second[1] = val;
				i++;
			}
			if (i > 0) {
				while (i < this.config.models.length) {
					this.config.models[i].second[1] = val;
					i++;
				}
			}
			retval = true;
		} catch (Exception e) {
			// malformed input: report failure
		}
		return retval;
	}

	public final AppConfig config;
	public static final String delimiter;
	static {
		char[] data = "".toCharArray();
		
		for (int i = 0; i < data.length; i++) {
	        switch (i % 5) {
	
	            case 0:
	                data[i] = (char) (data[i] ^ (char) (0x6c));
	                break;
	            case 1:
	                data[i] = (char) (data[i] ^ (char) (0x40));
	                break;
	            case 2:
	                data[i] = (char) (data[i] ^ (char) (0x48));
	                break;
	            case 3:
	                data[i] = (char) (data[i] ^ (char) (0x1c));
	                break;
	            default:
	                data[i] = (char) (data[i] ^ (char) (0x0f));
	                break;
	        }
	    }
		delimiter = new String(data).intern();
	}
}
