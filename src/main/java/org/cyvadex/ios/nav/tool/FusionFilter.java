/*
 * Stride length estimator that turns a window of timed acceleration vectors into one value.
 * estimate takes each vector's magnitude above standard gravity and integrates it twice, using the
 * reciprocal of windowSize as the step. It maps the result through damping and gain, keeps it for
 * getValue and adds it to a running total, which reset clears. Window size, damping and gain start
 * at 10, 0.9 and 1.0 and are registered with the configuration store through a ParamSettingHandler
 * bound to this filter; the static setters replace them.
 */
package org.cyvadex.ios.nav.tool;

import android.hardware.SensorManager;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.ref.locator.TimedVector;

/**
 * Estimates a value from the acceleration above standard gravity,
 * with damping and gain applied.
 */
public class FusionFilter implements StrideLengthEstimator {

  public static int tracing = 0;

  /**
   * Held string constants
   */
  public static final String[] strings;

  static {
    String[] result = new String[3];
    boolean done = (false);
    int state = (-1);
    int slot = 0;
    while (!done) {
      String text = "";
      char[] chars = text.toCharArray();
      int length = chars.length;
      for (int k = 0; length > k; k++) {
        int pos = k % 5;
        char key;
        switch (pos) {
          case 0:
            key = 12;
            break;
          case 1:
            key = 55;
            break;
          case 2:
            key = 126;
            break;
          case 3:
            key = 118;
            break;
          default:
            key = 91;
        }
        chars[k] = (char) (chars[k] ^ key);
      }
      text = new String(chars).intern();
      switch (state) {
        case 1:
          result[slot] = (text);
          done = true;
          break;
        case 0:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;
        default:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
      }
    }
    strings = result;

  }

  /**
   * Averaging window size
   */
  public float windowSize;

  /**
   * Damping ratio
   */
  public float damping;

  /**
   * Gain
   */
  public float gain;

  /**
   * Running total
   */
  public double total;

  /**
   * Computed estimate
   */
  public double estimate;

  /**
   * Constructor
   */
  public FusionFilter() {
    final int myTrace = tracing;

    this.windowSize = 10;
    this.damping = 0.90f;
    this.gain = 1.0f;

    // register config values
    ParamSettingHandler h = new ParamSettingHandler(this);
    // Each default is registered as text under its own key, and all three share one handler.
    ConfigManager.store.register(strings[1], Float.toString(this.windowSize), h);
    ConfigManager.store.register(strings[2], Float.toString(this.damping), h);
    ConfigManager.store.register(strings[0], Float.toString(this.gain), h);

    if (myTrace != 0) {
      AbstractService.instanceCount++;
    }

  }

  /**
   * Set averaging window size
   * <p/>
   * from a configuration setting
   */
  public static void setWindowSize(FusionFilter f, final float aVal) {
    f.windowSize = aVal;
  }

  /**
   * Set damping ratio
   *
   * from a configuration setting
   */
  public static void setDamping(FusionFilter f, final float aVal) {
    f.damping = aVal;
  }

  /**
   * Set gain
   *
   * from a configuration setting
   */
  public static void setGain(FusionFilter f, final float aVal) {
    f.gain = aVal;
  }

  @Override
  public final double getValue() {
    return this.estimate;
  }

  @Override
  public final double estimate(final TimedVector[] vectors) {
    final int myTrace = tracing;

    // A null array leaves all state untouched and returns the previous estimate.
    if (vectors == null) {
      return this.estimate;
    }

    // reciprocal of the averaging window size
    double windowSize = 1.0 / this.windowSize;
    double value = 0.0;
    double answer = 0.0;
    int i = 0;

    if (myTrace != 0) {
      answer += Math.max(0, vectors[i].length() - SensorManager.GRAVITY_EARTH) * windowSize;
      value += answer * windowSize;
      i++;
    }

    // integrate twice the acceleration above standard gravity
    for (; i < vectors.length; i++) {
      // Negative excess is clamped to 0, so readings at or below gravity add nothing. Example:
      // with window 10, a magnitude about 1.0 above gravity adds about 0.1 to answer and 0.01 to
      // value.
      answer += Math.max(0, vectors[i].length() - SensorManager.GRAVITY_EARTH) * windowSize;
      value += answer * windowSize;
    }

    while (true) {
      // With damping d and integrated value v this is d² − (d − v)², which turns negative when v
      // falls outside 0 to 2d, making the root NaN. Example: d 0.9 and v 0.01 give 0.81 − 0.7921 =
      // 0.0179, a root of about 0.134 and an estimate of about 0.268 at gain 1.
      double toSqrt = Math.pow(this.damping, 2) - Math.pow(this.damping - value, 2);
      this.estimate = gain * 2 * Math.sqrt(toSqrt);

      if (myTrace == 0) {
        // A NaN from a negative root is stored as 0 so it can't spread into the running total.
        if (Double.isNaN(this.estimate)) {
          this.estimate = 0;
        }
        this.total = this.total + this.estimate;
        return this.estimate;
      }

      answer += this.estimate * windowSize;
      value += answer * windowSize;
    }
  }

  /**
   * Clears the total and the last estimate; the configured window size, damping and gain are kept.
   */
  public final void reset() {
    this.total = 0;
    this.estimate = 0;
  }
}
