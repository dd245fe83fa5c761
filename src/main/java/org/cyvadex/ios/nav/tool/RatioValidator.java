/*
 * Configuration checker for the first transition probability of a ViterbiDecoder. check parses the
 * value straight into entry [0][0] of the owner's transition table and accepts it only when it
 * lies between 0 and 1 inclusive. An unparsable or out-of-range value is logged through the
 * owner's logger, the entry is set to 0.98, and check returns false.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Transition ratio validator
 *
 */
public class RatioValidator implements ValueChecker {

  public static final String text;

  static {
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int k = 0; length > k; k++) {
      int pos = k % 5;
      char key;
      switch (pos) {
        case 0:
          key = 90;
          break;
        case 1:
          key = 75;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 79;
          break;
        default:
          key = 104;
      }
      chars[k] = (char) (chars[k] ^ key);
    }
    text = (new String(chars)).intern();

  }

  public final ViterbiDecoder owner;

  public RatioValidator(final ViterbiDecoder decoder) {
    this.owner = decoder;
  }

  @Override
  public boolean check(final String name, final String value) {
    boolean ret = false;
    try {
      // The entry is written before the range test, so it holds the parsed value until a rejection
      // replaces it.
      ViterbiDecoder.getTransition(this.owner)[0][0] = Float.parseFloat(value);
      if (ViterbiDecoder.getTransition(this.owner)[0][0] < 0.0 || ViterbiDecoder.getTransition(this.owner)[0][0] > 1.0) {
        // An out-of-range value goes through the same catch as a parse failure, so both cases
        // share the log and fallback.
        throw new Exception();
      } else {
        ret = true;
      }
    } catch (Exception e) {
      ViterbiDecoder.getLogger(this.owner).error(text);
      ViterbiDecoder.getTransition(this.owner)[0][0] = .98f;
    }

    return ret;
  }
}
