/*
 * Classifies a batch of accelerometer samples as moving or still. Each sample goes through one
 * AveragingSampler that is created and configured in the constructor and reused for every call.
 * The share of samples the sampler accepts becomes the scale stored on the owning
 * NavSamplingService. That share also decides the result: above one half means moving.
 */
package org.cyvadex.ios.nav.tool;

import java.util.List;

import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.common.conf.ConfigManager;

/**
 * Defines thresholds, filters and classifies accelerometer data to moving/standing state data.
 */
public class MotionClassifier {
  /**
   * Six texts decoded at class load by XORing each character with a key picked by its index modulo
   * 5. Slots 2 to 4 serve as configuration keys, and slots 1 and 5 as their default values.
   */
  public static final String[] strings;

  static {
    // decodes the masked texts one after another
    String[] values = new String[6];
    // The state steps from -1 through 4; each state stores the finished text in the current slot
    // and moves to the next one, and state 4 stops the loop.
    String encodedText = "";
    int state = -1;
    int slot = 0;
    boolean done = false;
    while (!done) {
      char[] chars = encodedText.toCharArray();
      int length = chars.length;
      int index = 0;
      while (true) {
        if (length <= index) {
          String decodedText = new String(chars).intern();
          switch (state) {
            case 0: {
              values[slot] = decodedText;
              encodedText = "";
              state = 1;
              slot = 2;
              break;
            }
            case 1: {
              values[slot] = decodedText;
              encodedText = "";
              state = 2;
              slot = 3;
              break;
            }
            case 2: {
              values[slot] = decodedText;
              encodedText = "";
              state = 3;
              slot = 4;
              break;
            }
            case 3: {
              values[slot] = decodedText;
              encodedText = "";
              state = 4;
              slot = 5;
              break;
            }
            case 4: {
              values[slot] = decodedText;
              done = true;
              break;
            }
            default: {
              values[slot] = decodedText;
              encodedText = "";
              state = 0;
              slot = 1;
              break;
            }
          }
          break;
        }
        char encoded = chars[index];
        char decoded = (char)(encoded ^ (char)((index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 86 : 69) : 24) : 62) : 81)));
        chars[index] = decoded;
        ++index;
      }
    }
    strings = values;
  }

  public final AveragingSampler tracker;

  /**
   * The enclosing application (class).
   */
  public final NavSamplingService owner;

  /**
   * Constructor.
   * 
   * @param controller
   *          The enclosing application (class) instance
   */
  public MotionClassifier(NavSamplingService controller) {
    owner = controller;
    tracker = new AveragingSampler();

    // Integer.parseInt and Float.parseFloat throw NumberFormatException on a malformed stored
    // value, and that exception leaves the constructor.
    int window = Integer.parseInt(ConfigManager.store.getOrDefault(MotionClassifier.strings[2], MotionClassifier.strings[5]));
    int index = Integer.parseInt(ConfigManager.store.getOrDefault(MotionClassifier.strings[4], MotionClassifier.strings[5]));
    float divisor = Float.parseFloat(ConfigManager.store.getOrDefault(MotionClassifier.strings[3], MotionClassifier.strings[1]));

    // A window of -1 or a divisor of zero or less skips configure and uses the sampler defaults.
    // When AppConfig.disabled is set, initDefaults runs even after configure.
    if (window != -1 && divisor > 0.0F) {
      tracker.configure(window, index, divisor);
      if (!AppConfig.disabled) {
        return;
      }
    }
    tracker.initDefaults();

  }

  /**
   * Classifies moving/still by provided accelerometer data.
   * 
   * @param entries
   *          list of accelerometer data whose classification is needed
   * @return -1 if observation set cannot be classified, 0 if set is found standstill, otherwise 1
   */
  public int classifyMotion(List<AccelerationData> entries) {
    // An empty list returns -1 before the division below, which would otherwise divide by zero.
    if (entries.isEmpty()) {
      return -1;
    }

    int yesCount = 0;
    for (AccelerationData entry : entries) {
      long timestamp = entry.getTimestamp();
      boolean filterResponse = tracker.update(entry.getX(), entry.getY(), entry.getZ(), timestamp);

      if (filterResponse) {
        yesCount++;
      }

    }
    // For example, 3 of 4 accepted samples give 0.75, which returns 1, while 2 of 4 give exactly
    // 0.5, which returns 0 because the test is strict.
    float ratio = yesCount / (float)entries.size();
    NavSamplingService.setScale(owner, ratio);
    System.out.println(new StringBuilder(MotionClassifier.strings[0]).append(ratio).toString());
    return ratio > 0.5 ? 1 : 0;
  }
}
