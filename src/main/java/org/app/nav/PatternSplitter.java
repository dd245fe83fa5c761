package org.app.nav;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternSplitter {
	public static final String[] strings;

	private static final String EMPTY_TEXT = "";
	
	// the constants are stored XOR-encoded with a repeating five-character key
	static {
		final String[] strings0 = new String[7];
		final String[] encoded = { "", "", "", "", "", "", "" };
		int offset;
		char[] chars;
		
		for(int index = 0; index < strings0.length; index++) {
			chars = encoded[index].toCharArray();
			for(int k = 0; k < chars.length; k++) {
				switch(k % 5) {
					case 0: offset = 50; break;
					case 1: offset = 47; break;
					case 2: offset = 48; break;
					case 3: offset = 50; break;
					default: offset = 76;
				}
				chars[k] = (char)(chars[k] ^ offset);
			}
			
			// retrieve the decoded static constant string, and then store it
			strings0[index] = new String(chars).intern();
		}
		strings = strings0;
	}
	
	/**
	 * Checks whether the record ends with or contains one of the known markers
	 * and matches the stored expression.
	 * 
	 * @param record the String to be evaluated
	 * 
	 * @return true if the record is not null, carries a marker and matches the expression
	 */
	public static boolean matches(final String record) {
		if(record != null && (record.endsWith(strings[4])
				|| record.endsWith(strings[1])
				|| record.contains(strings[3])
				|| record.contains(strings[2]))) {
			return Pattern.matches(strings[0], record);
		}
		return false;
	}
	
	/**
	 * Splits a record that matches both the given regular expression and the
	 * stored expression into its segments.
	 * 
	 * @param regex the regular expression the record has to match
	 * @param record the record to be split
	 * 
	 * @return the text segments as a String array, or null if the record does not match
	 */
	public static String[] split(final String regex, final String record) {
		final int positioning = Directory.USE_POSITIONING;
		String[] array = null;
		
		if(regex != null && matches(record) && Pattern.matches(regex, record)) {
			 String pos = null, rec;
			 if (!record.endsWith(strings[4]) 
					&& !record.endsWith(strings[1])) {
				pos = record.substring(record.lastIndexOf(EMPTY_TEXT) + 1, 
						record.length());
				rec = record.substring(4, record.lastIndexOf(EMPTY_TEXT) - 2);
			} else {
				rec = record.substring(4, record.length() - 2);
				
				if(positioning != 0) {
					pos = rec.substring(rec.lastIndexOf(EMPTY_TEXT) + 1, 
							rec.length());
					rec = rec.substring(4, rec.lastIndexOf(EMPTY_TEXT) - 2);
				}
			}
			
			final List<String> list = new ArrayList<String>();
			final Pattern pattern = Pattern.compile(strings[0]);
			final Matcher matcher = pattern.matcher(rec);
			
			if(positioning != 0 || matcher.find()) { boolean c;
				do {
					final String item = matcher.group();
				
					// store the text segment.
					c = EMPTY_TEXT.equals(item);
					while(!c) {
						list.add(item); 
						c = rec.equals(item);
						if(positioning != 0)
							continue;
						
						if(!c) {
							rec = rec.substring(1 + item.length());
						}
						break;
					}
				} while(matcher.find());
			}
			
			if(record.startsWith(strings[6])) {
				if(pos != null) {
					list.add(pos);
					if(positioning != 0) {
						list.add(strings[5]);
					}
				} else {
					list.add(strings[5]);
				}
			}
			
			array = list.toArray(new String[list.size()]);
		}
		return array;
	}

}
