/*
 * Applies a fixed FIR kernel to a stream of values and keeps only as many past inputs as there are
 * coefficients; the coefficients are copied, so later changes to the caller's array do not reach
 * the filter.
 */
package org.cyvadex.ios.nav.motion.classification.feature;

import org.cyvadex.ios.nav.tool.DoubleRingQueue;
import org.cyvadex.ios.nav.tool.WindowedStatistic;

/**
 * FIR filter whose output is the convolution of the coefficients with the most recently added values
 */
public class FirFilter implements WindowedStatistic {
  public final DoubleRingQueue buffer;
  public final double[] coefficients;
  public double output;

  public FirFilter(double[] coefficients) {
    this.coefficients = new double[coefficients.length];
    System.arraycopy(coefficients, 0, this.coefficients, 0, coefficients.length);
    buffer = new DoubleRingQueue(this.coefficients.length);
  }

  @Override
  public final double getValue() {
    return output;
  }

  @Override
  public final void add(double value) {
    output = 0;
    buffer.add(value);

    // Buffer index size-1 pairs with coefficients[0]. With kernel {a, b, c} and two values v0 and
    // v1 buffered, the output is b*v0 + a*v1, so until the buffer fills only the leading
    // coefficients are used.
    for (int i = 0; i < buffer.size(); ++i) {
      output += coefficients[buffer.size() - i - 1] * buffer.at(i);
    }
  }

  @Override
  public final void clear() {
    buffer.clear();
    output = 0.0;
  }
}
