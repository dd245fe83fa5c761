/*
 * Validates and stores the prior held in element 0 of ViterbiDecoder.getPrior(holder); the key
 * argument is ignored.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Checks and applies the prior probability setting.
 *
 */
public class RatioConfigListener implements ValueChecker {

	public static final String ERROR_MESSAGE;

	// Decode the error message
	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mod = i % 5;
			chars[i] = (char) (chars[i] ^ (mod == 0 ? 21 : mod == 1 ? 1 : mod == 2 ? 27 : mod == 3 ? 84 : 92));
		}
		ERROR_MESSAGE = new String(chars).intern();
	}

	public final ViterbiDecoder holder;
	
	/**
	 * Constructor with holder
	 *
	 */
	public RatioConfigListener(ViterbiDecoder dec) {
		holder = dec;
	}
	
	@Override
	public boolean check (String k, String v) {
		boolean result = false;
		try {
			// The parsed value is written before the range check, so a value outside [0, 1] is
			// stored briefly and then replaced. For example, "1.5" throws, logs ERROR_MESSAGE,
			// resets the prior to 0.5 and returns false. A non-numeric value takes the same path
			// through NumberFormatException.
			ViterbiDecoder.getPrior(holder)[0] = Float.parseFloat(v);
			if (ViterbiDecoder.getPrior(holder)[0] < 0D ||
					ViterbiDecoder.getPrior(holder)[0] > 1D)
				throw new Exception();
			result = true;
		} catch (Exception ex) {
			ViterbiDecoder.getLogger(holder).error(ERROR_MESSAGE);
			ViterbiDecoder.getPrior(holder)[0] = 0.5D;
		}
		return result;
	}


}
