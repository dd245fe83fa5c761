/*
 * Parses the configured value into per-model floats. Each token goes into slot 1 of the matching
 * model's first array, and the last token is then copied into every later model. Any exception
 * makes check return false, such as a null value, an unparsable token or more tokens than models.
 */
package org.cyvadex.ios.nav.tool;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Parses a delimited list of floats into the models' primary values;
 * the last value also fills the remaining models.
 * 
 */
public class FloatListLoader  implements ValueChecker {
	public FloatListLoader(AppConfig config) {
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
			// With tokens 1.5 and 2 and four models, models 0 and 1 get 1.5 and 2.0, and the loop
			// below gives models 2 and 3 the value 2.0. Models written before a failing token keep
			// their new values.
			while (i < count) {
				val = Float.parseFloat(tokens.nextToken().trim());
				this.config.models[i].first[1] = val;
				i++;
			}
			// With no tokens nothing is written, yet check still returns true.
			if (i > 0) {
				while (i < this.config.models.length) {
					this.config.models[i].first[1] = val;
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
	                data[i] = (char) (data[i] ^ (char) (0x45));
	                break;
	            case 1:
	                data[i] = (char) (data[i] ^ (char) (0x60));
	                break;
	            case 2:
	                data[i] = (char) (data[i] ^ (char) (0x64));
	                break;
	            case 3:
	                data[i] = (char) (data[i] ^ (char) (0x79));
	                break;
	            default:
	                data[i] = (char) (data[i] ^ (char) (0x21));
	                break;
	        }
	    }
		delimiter = new String(data).intern();
	}
}
