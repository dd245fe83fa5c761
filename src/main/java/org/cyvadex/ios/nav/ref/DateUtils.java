package org.cyvadex.ios.nav.ref;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Utility class that standardizes the way dates are formatted.
 */
public class DateUtils {
	public final static String dateTemplate;

	// Decodes the text constant.
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key = i % 5 == 0 ? 6 : i % 5 == 1 ? 53 : i % 5 == 2 ? 98 : i % 5 == 3 ? 119 : 80;
			chars[i] = (char) (chars[i] ^ key);
		}
		dateTemplate = new String(chars).intern();
	}
	
	/**
	 * Returns the template cut to the length of the current formatted date/time.
	 */
	public static String formatNow() {
		return dateTemplate.substring(0, getDateFormat().format(now()).length());
	}
	
	/**
	 * Formatting utility method. Standardizes the date/time.
	 */
	public static String formatDate(final Date date) { return getDateFormat().format(date); }
	
	/**
	 * Parsing utility method.
	 * Standardizes converting strings to dates (using the default formatter).
	 */
	public static Date parseDate(final String datestr) throws ParseException { return getDateFormat().parse(datestr); }
	
	/**
	 * Utility method.
	 * Provides the application-wide formatter for dates and times.
	 */
	public static DateFormat getDateFormat() { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM); }

	/**
	 * Factory method for current date.
	 */
	public static Date now() { return new Date(); }
}
