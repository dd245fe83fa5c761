/*
 * Holds static string constants. Most are aliases of the shared true and false texts, and two path
 * strings are assembled from decoded fragments and the platform file separator. All of them are
 * fixed when the class initialises; only enabled can change afterwards.
 */
package org.cyvadex.ios.nav.tool;

import java.io.File;

import org.cyvadex.ios.common.Keys;

public final class PathConstants {
	public static boolean enabled = false;

	
	public static final String base;
	public static final String trueText;
	public static final String falseText;
	public static final String falseTextC;
	public static final String falseTextD;
	public static final String falseTextE;
	public static final String falseTextF;
	public static final String falseTextG;
	public static final String falseTextH;
	public static final String falseTextI;
	public static final String trueTextJ;
	public static final String trueTextK;
	public static final String rootPath;
	public static final String unusedS;
	public static final String unusedT;
	public static final String falseTextU;
	public static final String falseTextV;
	public static final String separatorPath;
	public static final String falseTextM;
	public static final String falseTextN;
	public static final String falseTextO;
	public static final String trueTextP;
	public static final String falseTextQ;
	
	/**
	 * Works in place because result aliases src, so the caller's array is altered. Each char is
	 * XORed with a key picked by its index modulo 5, and the text is interned.
	 */
	public static String decode(char[] src) {
		char[] result = src;
		int i = 0;
		for(final int length = result.length; length > i; ++i) {
			final char val = result[i];
			int key = i % 5;
			result[i] = (char) (val ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 13 : 23) : 84) : 21) : 47));
		}
		return new String(result).intern();
	}


	/**
	 * A one-character input is XORed with 13 before decoding. Longer or empty input passes through
	 * unchanged.
	 */
	public static char[] prepare(String s) {
		char[] c = s.toCharArray();
		if(c.length == 1) {
			c[0] = (char)(c[0] ^ 13);
		}
		return c;
	}

	static {
		base = decode(prepare(""));
		trueText = Keys.TRUE_TEXT;
		falseText = Keys.FALSE_TEXT;
		// Each alias in this chain holds the same reference as Keys.FALSE_TEXT.
		falseTextC = falseText;
		falseTextD = falseTextC;
		falseTextE = falseTextD;
		falseTextF = falseTextE;
		falseTextG = falseTextF;
		falseTextH = falseTextG;
		falseTextI = falseTextH;
		trueTextJ = Keys.TRUE_TEXT;
		trueTextK = trueTextJ;
		{
			// rootPath is base, then one separator char, then a second decoded fragment.
			rootPath = new StringBuilder(base)
						   .append(File.separatorChar)
						   .append(
								decode(
									prepare(""))).toString();
			unusedS = null;
			unusedT = null;
			falseTextU = Keys.FALSE_TEXT;
			falseTextV = falseTextU;
		}
		{
			// separatorPath starts and ends with a separator and has a separator between its two
			// decoded fragments.
			separatorPath = new StringBuilder(File.separator)
							.append(decode(prepare("")))
							.append(File.separator)
							.append(decode(prepare("")))
							.append(File.separator)
							.toString();
			falseTextM = Keys.FALSE_TEXT;
			falseTextN = falseTextM;
			falseTextO = falseTextN;
			trueTextP = Keys.TRUE_TEXT;
			falseTextQ = Keys.FALSE_TEXT;
		}
	}
}
