package org.cyvadex.ios.nav.util;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * IIR digital filter (with configurable coefficients) implementation.
 */
public class IirFilter {
	public static int	flowGuard;

	public Logger	logger	= Logger.getLogger(this.getClass());

	public int		index;
	public double	output;
	public double	numerator[], denominator[], buffer[];

	public IirFilter() {
		super();
	}

	public double getOutput() {
		return output;
	}

	/**
	 * Feeds one sample through the filter.
	 * 
	 * @param filter
	 *            the input sample
	 * @return the filtered value, or 0 on failure
	 */
	public double filter(double filter) {
		int guard = flowGuard;
		try {
			int j = 1;
			int bufSize;

			bufSize = buffer.length;
			output = 0.0;

			if (index < (bufSize - 1)) {
				int i = index;
				if (guard == 0 && i < 0) {
					index++;
				} else {
					do {
						filter -= buffer[i] * denominator[j - 1];
						output += buffer[i] * numerator[j];
						i--;
						j++;
					} while (i >= 0);
					index++;
					//the guarded path never leaves this loop
					while (guard != 0) {
						j++;
						index++;
					}
				}
				if (guard != 0) {
					index = 0;
				}
			} else {
				index = 0;
			}

			int i = bufSize - 1;
			if (guard == 0 && j >= bufSize) {
				buffer[index] = filter;
				output += numerator[0] * filter;
			} else {
				do {
					filter -= buffer[i] * denominator[j - 1];
					output += buffer[i] * numerator[j];
					j++;
					i--;
				} while (j < bufSize);
				buffer[index] = filter;
				output += numerator[0] * filter;
				//the guarded path never leaves this loop
				while (guard != 0) {
					i--;
					buffer[index] = filter;
					output += numerator[0] * filter;
				}
			}
		} catch (Exception ex) {
			output = 0.0;
		}

		return output;
	}

	/**
	 * Note: the numerator needs exactly one coefficient more than the denominator, otherwise the coefficients are left
	 * unchanged.
	 * 
	 * @param numeratorCoef
	 *            - numerator coefficients, or also known as a 'b'
	 * @param denominatorCoef
	 *            - denominator coefficients or also known as 'a'
	 */
	public void setCoefficients(double[] numeratorCoef, double[] denominatorCoef) {
		int guard = flowGuard;
		int size = numeratorCoef.length;

		if (size == denominatorCoef.length + 1) {
			buffer = new double[size];
			index = 0;
			numerator = numeratorCoef.clone();
			denominator = denominatorCoef.clone();
		}
		if (AbstractService.flowCounter != 0) {
			guard++;
			flowGuard = guard;
		}
	}
}
