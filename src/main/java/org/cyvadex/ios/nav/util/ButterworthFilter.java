/*
 * Builds a second-order low-pass filter: configure resolves a cutoff from a name table or a
 * numeric string, computeBiquad turns it into coefficients, and the base setCoefficients installs
 * them and resets the sample buffer.
 */
package org.cyvadex.ios.nav.util;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Implementation of associated digital IIR Butterworth low-pass filters.
 */
public class ButterworthFilter extends IirFilter {
	public double	biquadNumerator[], biquadDenominator[];

	public ButterworthFilter() {
	}

	public ButterworthFilter(String frequencyName, String[] frequencyNames, double[] frequencies) {
		this();
		configure(frequencyName, frequencyNames, frequencies);
	}

	/**
	 * Looks the frequency up by name (or parses the name as a number) and sets up the filter for it.
	 */
	public void configure(String frequencyName, String frequencyNames[], double[] frequencies) {
		int guard = IirFilter.flowGuard;
		// Three numerator and two denominator terms meet the base class rule that the numerator
		// holds one coefficient more.
		biquadNumerator = new double[3];
		biquadDenominator = new double[2];

		double freq = 0.0;
		int i = 0;
		int found;
		if (guard != 0) {
			AbstractService.flowCounter++;
		}
		if (guard == 0 && i >= frequencyNames.length) {
			found = 0;
		} else {
			search: while (true) {
				found = frequencyName.equalsIgnoreCase(frequencyNames[i]) ? 1 : 0;
				do {
					next: {
						if (found != 0) {
							freq = frequencies[i];
							if (guard == 0) {
								break next;
							}
						}
						if (++i < frequencyNames.length) {
							continue search;
						}
					}
					// found ends as 1 for a matched positive frequency, -1 for a negative one, and
					// 0 when no name matched or the match maps to 0.
					found = freq > 0.0 ? 1 : freq == 0.0 ? 0 : -1;
				} while (guard != 0);
				break;
			}
		}

		// With no usable match the name is parsed as a number, such as "0.1"; an unparsable name
		// falls back to the second table entry.
		if (found == 0)  {
			try {
				freq = Float.parseFloat(frequencyName);
			} catch (Exception ex) {
				freq = frequencies[1];
			}
		}

		computeBiquad(freq, biquadNumerator, biquadDenominator);
		setCoefficients(biquadNumerator, biquadDenominator);
	}

	/**
	 * Computes the second-order low-pass coefficients for the given normalized frequency.
	 */
	public void computeBiquad(double frequency, double numerator[], double denominator[]) {
		try {
			double tangentFrequency;
			double frequency_slopeSqrt;

			// At 0.5 tan(pi*f) diverges, so this case gets a pass-through filter: numerator
			// {1,0,0}, denominator {0,0}.
			if (frequency != 0.5) {
				tangentFrequency = Math.tan((Math.PI * frequency));
				// For f=0.25, tan is 1 and this is 3.414, giving numerator 0.2929, 0.5858, 0.2929
				// and denominator 0, 0.1716, for unit gain at zero frequency.
				frequency_slopeSqrt = (Math.sqrt(2.0) + tangentFrequency) * tangentFrequency + 1.0;
				double tangentSquared = tangentFrequency * tangentFrequency;
				numerator[0] = numerator[2] = tangentSquared / frequency_slopeSqrt;
				numerator[1] = numerator[0] * 2.0;
				denominator[0] = (tangentSquared - 1.0) * 2.0 / frequency_slopeSqrt;
				denominator[1] = (tangentFrequency * (tangentFrequency - Math.sqrt(2.0)) + 1.0)
						/ frequency_slopeSqrt;
				if (IirFilter.flowGuard == 0) {
					return;
				}
			}
			numerator[0] = 1.0;
			denominator[1] = 0.0;
			denominator[0] = 0.0;
			numerator[2] = 0.0;
			numerator[1] = 0.0;
		} catch (Exception ex) {
		}
	}
}
