package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cyvadex.ios.nav.data.AccelerationData;

/**
 * Two-state classifier using movement history and identifying motion state by the number of movements.
 */
public class SlidingWindowCounter {
  public static final String text;

  static {
    // decodes the masked text
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int index = 0; length > index; ++index) {
      char encoded = chars[index];
      char decoded = (char)(encoded ^ (char)((index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 18 : 21) : 19) : 102) : 9)));
      chars[index] = decoded;
    }
    text = new String(chars).intern();
  }

  /**
   * Number of detected events inside the time window, counted by the last classification.
   */
  public long elapsedTime;

  /**
   * Origin (enclosing) processor.
   */
  public final NavSamplingService owner;

  /**
   * Step detector for filtering accelerometer data.
   */
  public final LocatorSource filter;

  /**
   * Time window in milliseconds in which detected events are counted.
   */
  public long windowMillis;

  /**
   * Minimum number of events in the window to classify motion state 'moving'.
   */
  public int threshold;

  /**
   * Timestamps of detected events.
   */
  public final List<Long> timestamps;

  /**
   * Latest classification.
   */
  public int state;

  /**
   * Constructor with the given source
   * 
   * @param source
   */
  public SlidingWindowCounter(NavSamplingService source) {
    this.owner = source;
    this.windowMillis = 3200;
    this.threshold = 3;
    this.timestamps = new ArrayList<Long>();
    this.filter = new AccelStepDetector();
    filter.reset();
  }

  /**
   * Main work: classify the motion by using the history of detected movements.
   * 
   * @param entries
   *          list of accelerometer data used for current classification
   * @return zero for standstill, one for moving, minus one in case of error
   */
  public int countEvents(List<AccelerationData> entries) {
    elapsedTime = 0;
    if (entries.isEmpty()) {
      return -1;
    }

    long milliseconds = 0;
    Iterator<AccelerationData> iterator = entries.iterator();
    while (iterator.hasNext()) {
      AccelerationData entry = iterator.next();
      milliseconds = entry.getTimestamp();

      boolean filterResponse = filter.accept(entry.getX(), entry.getY(), entry.getZ(), milliseconds);

      if (filterResponse) {
        timestamps.add(milliseconds);
      }
    }

    // counts the events inside the window and drops the older ones
    for (int index = timestamps.size() - 1; index >= 0; index--) {
      if (milliseconds - timestamps.get(index) < windowMillis) {
        elapsedTime++;
      } else {
        timestamps.remove(index);
      }
    }

    if (elapsedTime >= threshold) {
      state = 1;

    } else {
      state = 0;
    }

    System.out.println(new StringBuilder(text).append(elapsedTime).toString());
    return state;
  }

  /**
   * Sets classification parameters.
   * 
   * @param window window size expressed in milliseconds
   * @param dt divisor deriving the threshold from the window size
   */
  public void setWindow(long window, float dt) {
    windowMillis = window;
    threshold = (int)((float)(windowMillis) / dt);
  }
}
