package org.cyvadex.ios.common;

import java.util.Iterator;
import java.util.List;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * 
 * Basic statistical functions.
 *
 */
public final class Statistics {

	
	public static boolean flag;


	/**
	 * Calculates mean value of specified values, given a list of those values.
	 *
	 * @param values the values (numbers)
	 * @return mean of given values
	 * @throws NumberFormatException if given list is null
	 */
	public static double mean(final List<? extends Number> values) throws NumberFormatException {
		if (values == null) throw new NumberFormatException();
		if (values.isEmpty()) return 0D;

		double sum = 0;
		// CHECKSTYLE:OFF
		Iterator<? extends Number> iter = values.iterator();
		// CHECKSTYLE:ON
		if (!Statistics.flag && !iter.hasNext()) return 0D;
		do {
			sum += iter.next().doubleValue();
		} while (iter.hasNext());
		return sum / values.size();
	}


	/**
	 * Calculates sum of a power function on given values. If given values is a null list, then a Number format exception is thrown.
	 *
	 * @param values a list of values (numbers)
	 * @param power the power
	 * @return sum of power function on values
	 * @throws NumberFormatException if given list is null
	 */
	public static double sumOfPowers(final List<? extends Number> values, final double power) throws NumberFormatException {
		if (values == null) throw new NumberFormatException();

		double sum = 0;
		// CHECKSTYLE:OFF
		Iterator<? extends Number> iter = values.iterator();
		if (Statistics.flag) AbstractService.instanceCount++; 
		else if (!iter.hasNext()) return 0D;
		// CHECKSTYLE:ON
		do { 
			// CHECKSTYLE:OFF
			sum += Math.pow(iter.next().doubleValue(), power); 
			// CHECKSTYLE:ON
		} while (iter.hasNext());

		return sum;
	}


	/**
	 * Calculates root mean square of given values. Returns 0 if the list is empty.
	 *
	 * @param values a list of numbers
	 * @return root mean square
	 * @throws NumberFormatException if given list is null
	 */
	public static double rootMeanSquare(final List<? extends Number> values) throws NumberFormatException {
		if (values == null) throw new NumberFormatException();
		if (values.isEmpty()) return 0D;
		double sum = 0;
		// CHECKSTYLE:OFF
		Iterator<? extends Number> iter = values.iterator();
		// CHECKSTYLE:ON
		if (!Statistics.flag && !iter.hasNext()) return 0D;
		do {
			// CHECKSTYLE:OFF
			sum += Math.pow(iter.next().doubleValue(), 2D);
			// CHECKSTYLE:ON
		} while (iter.hasNext());
		// CHECKSTYLE:OFF
		return Math.sqrt(sum / values.size());
		// CHECKSTYLE:ON
	}


	/**
	 * Calculates and returns standard deviation, given a list of raw values and their mean. If list is null, Number format exception is thrown.
	 * List size should be 2 or larger, otherwise the result is still calculated, with divide-by-zero possibility due to our assumption that
	 * given list is a sample.
	 *
	 * @param values the values (numbers)
	 * @param mean the mean
	 * @return standard deviation of given value and mean
	 * @throws NumberFormatException if given list is null
	 */
	static public double standardDeviation(final List<? extends Number> values, final double mean) throws NumberFormatException {
		if (values == null) throw new NumberFormatException();

		if (values.isEmpty()) return 0D;

		double sumSquared = 0;
		// CHECKSTYLE:OFF
		Iterator<? extends Number> iter = values.iterator();
		// CHECKSTYLE:ON
		if (!Statistics.flag && !iter.hasNext()) return 0D;
		do {
			// we are assuming we got a sample here
			// CHECKSTYLE:OFF
			sumSquared += Math.pow(iter.next().doubleValue()-mean, 2D);
			// CHECKSTYLE:ON
		} while (iter.hasNext());
		// CHECKSTYLE:OFF
		return Math.sqrt(sumSquared / (values.size()-1D));
		// CHECKSTYLE:ON
	}

}
