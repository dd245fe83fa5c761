/*
 * Builds windowed-sinc FIR kernels from a five-value description (cutoffs, sampling rate, window
 * type and tap count) and stores each design in a static map keyed by its parameter values. A low
 * pass is a window multiplied by a sinc centred on the middle tap. A high pass inverts that low
 * pass, a band stop adds a low pass and a high pass, and a band pass inverts the band stop. The
 * map is a plain HashMap shared by every caller.
 */
package org.cyvadex.ios.nav.motion.classification.feature;

import java.util.HashMap;
import java.util.Map;

public final class WindowKernels {
  public static final Map<String, double[]> kernelCache = new HashMap<>();
  /**
   * Set once during class initialisation and placed at the start of every key that cacheKey
   * builds.
   */
  public static final String cacheKeyPrefix;
  static {
    final char[] s = "s7Hw9Y*_C".toCharArray();
    for (int i = 0, len = s.length; i < len; i++) {
      char c = s[i];
      switch (i % 5) {
        case 0 :
          c ^= 53;
          break;
        case 1 :
          c ^= 94;
          break;
        case 2 :
          c ^= 58;
          break;
        case 3:
          c ^= 49;
          break;
        default:
          c ^= 80;
      }
      s[i] = c;
    }
    cacheKeyPrefix = new String(s).intern();
  }

  public static double[] kernelFor(double[] parameters) {
    final String cacheKey = cacheKey(parameters);

    double[] kernel = kernelCache.get(cacheKey);
    // Arrays of more than five values are returned as given and never stored, while arrays of
    // fewer than five values, or null, give null. For example, {-Infinity, 5, 50, 2, 31} designs a
    // 31-tap Hamming low pass with cutoff 5 and sampling rate 50.
    if (kernel == null && parameters != null) {
      /*
       * Kernel char :
       * Low pass = Double.NEGATIVE_INFINITY
       * High pass = Double.POSITIVE_INFINITY
       * Band pass otherwise
       *
       * Naming : ([0] Ls, [1] Rs, [2] Fs)
       *
       * Window type : (0 rectangle, 1 Hanning, 2 Hamming, 3 gaussian, 4 blackman, *others rectangle)
       */

      // More than five values are taken as a ready kernel
      if (parameters.length > 5) {
        return parameters;
      }
      if (parameters.length == 5) {
        /*
         * Parameters :
         * [0] Ls - lowpass cutoff frequency
         * [1] Rs - highpass cutoff frequency
         * [2] Fs - sampling frequency
         * [3] ws - windowing type
         * [4] N - number of (odd) FIR filter terms
         */
        final int windowType = (int) Math.round(parameters[3]);
        final int n = (int) Math.round(parameters[4]);

        // An infinite left cutoff selects a low pass that uses the right value as its cutoff, and
        // an infinite right cutoff selects a high pass that uses the left value. The low-pass test
        // runs first.
        if (parameters[0] == Double.NEGATIVE_INFINITY) { // Low Pass
          kernel = lowPassKernel(parameters[1], parameters[2], windowType, n);
        } else if (parameters[1] == Double.POSITIVE_INFINITY) { // High Pass
          kernel = highPassKernel(parameters[0], parameters[2], windowType, n);
        } else { // Band Pass
          kernel = bandPassKernel(parameters[0], parameters[1], parameters[2], windowType, n);
        }

        if (kernel != null) {
          kernelCache.put(cacheKey, kernel);
        }
      }
    }

    return kernel;
  }

  /**
   * For {1.0, 2.5} the key is the prefix followed by _{1.0_2.5_}, and a null array gives the
   * prefix followed by _{}.
   */
  public static String cacheKey(double[] parameters) {
    final StringBuilder key = new StringBuilder();
    key.append(cacheKeyPrefix);
    key.append("_{");
    if (parameters != null) {
      for (double d : parameters) {
        key.append(d).append('_');
      }
    }
    key.append('}');
    return key.toString();
  }

  public static double[] lowPassKernel(double frequency, double samplingFrequency, int windowType, int length) {
    double[] kernel = windowKernel(windowType, length);
    for (int i = 0; i < length; i++) {
      // The sinc is centred on index length >> 1 and takes the cutoff as a fraction of the
      // sampling rate. With cutoff 5, rate 50 and 31 Hamming taps, the centre tap is 0.2 times a
      // window value of 1.0.
      kernel[i] *= sinc(i - (length >> 1), frequency / samplingFrequency);
    }
    return kernel;
  }

  public static double sinc(double x, double p) {
    // At x = 0 the limit of the quotient, 2p, is returned so that no division by zero takes place.
    return x == 0.0 ? 2.0 * p : Math.sin(2.0 * Math.PI * p * x) / (Math.PI * x);
  }

  public static double windowValue(int windowType, int index, int length) {
    // Type 0 and any unlisted type fall through to 1.0, which is a rectangle. The Blackman window
    // is 0 at both ends, and the Gaussian falls to about 0.044 there.
    switch (windowType) {
      case 0x1 : // Hanning
        return 0.5 * (1.0 - Math.cos(2 * index * Math.PI / (length - 1.0)));
      case 0x2 : // Hamming
        return 0.54 - 0.46 * Math.cos(2 * index * Math.PI / (length - 1.0));
      case 0x3 : // Gaussian
        final double alpha = 0.4, x1 = (index - (length - 1.0) / 2.0) / ((length - 1.0) * alpha / 2.0);
        return Math.exp(-0.5 * x1 * x1);
      case 0x4 : // Blackman
        final double a0 = 0.42, a1 = 0.5, a2 = 0.08, x = index * 2.0 * Math.PI / (length - 1.0);
        return a0 - a1 * Math.cos(x) + a2 * Math.cos(2.0 * x);
    }
    return 1.0;
  }

  public static double[] windowKernel(int windowType, int length) {
    double[] kernel = new double[length];
    for (int i = 0; i < length; i++) {
      kernel[i] = windowValue(windowType, i, length);
    }
    return kernel;
  }

  public static double[] highPassKernel(double frequency,
                                        double samplingFrequency,
                                        int windowType,
                                        int length) {
    double[] highPassKernel = lowPassKernel(frequency, samplingFrequency, windowType, length);
    for (int i = 0; i < length; i++) {
      // Negating every tap and adding 1 at the centre subtracts the low pass from a unit impulse,
      // so a centre tap of 0.2 becomes 0.8.
      if (i == (length >> 1)) {
        highPassKernel[i] = 1.0 - highPassKernel[i];
      } else {
        highPassKernel[i] = -highPassKernel[i];
      }
    }

    return highPassKernel;
  }

  public static double[] bandStopKernel(double leftFrequency,
                                        double rightFrequency,
                                        double samplingFrequency,
                                        int windowType,
                                        int length) {
    double[] lowPassSampled = lowPassKernel(leftFrequency, samplingFrequency, windowType, length);
    double[] highPassSampled = highPassKernel(rightFrequency, samplingFrequency, windowType, length);
    for (int i = 0; i < length; i++) {
      lowPassSampled[i] += highPassSampled[i]; // Band stop = Low pass + High pass
    }

    return lowPassSampled;
  }

  public static double[] bandPassKernel(double leftFrequency,
                                        double rightFrequency,
                                        double samplingFrequency,
                                        int windowType,
                                        int length) {
    double[] bandStopSampled = bandStopKernel(leftFrequency, rightFrequency, samplingFrequency, windowType, length);
    for (int i = 0; i < length; i++) {
      // This is the same inversion as in the high pass, so when the left cutoff is below the right
      // one the band between them is what passes.
      if (i == (length >> 1)) {
        bandStopSampled[i] = 1.0 - bandStopSampled[i];
      } else {
        bandStopSampled[i] = -bandStopSampled[i];
      }
    }

    return bandStopSampled;
  }
}
