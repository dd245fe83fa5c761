package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Running statistics calculator
 */
public class RunningVariance {

  public static boolean tracing = false;


  public RingBuffer<Double> window;

  public double variance;

  public double mean;

  public double sumOfSquares;

  public boolean full;

  public RunningVariance(final int windowSize) {
    this.window = new RingBuffer<Double>(windowSize);
    this.variance = 0;
    this.mean = 0;
    this.sumOfSquares = 0;
    full = false;
  }

  public final double getVariance() {
    return this.variance;
  }

  public final double getMean() {
    return this.mean;
  }

  public final boolean addSample(final double term) {
    final boolean myTrace = tracing;

    double tail = 0;
    if (this.window.size() == this.window.getCapacity()) {
      tail = this.window.poll();
      full = true;
    }

    // Insert the term into the buffer
    this.window.offer(term);

    // Update the mean and sum of squares
    this.mean += term / this.window.getCapacity();
    this.sumOfSquares += (term * term) / this.window.getCapacity();

    // Subtract the evicted term from the mean and sum of squares
    if (full) {
      this.mean -= tail / this.window.getCapacity();
      this.sumOfSquares -= (tail * tail) / this.window.getCapacity();
      // Compute the new variance
      this.variance = this.sumOfSquares - (this.mean * this.mean);
    }

    if (myTrace) {
      AbstractService.instanceCount++;
    }

    return full;
  }

  public final boolean isFull() {
    return full;
  }
}
