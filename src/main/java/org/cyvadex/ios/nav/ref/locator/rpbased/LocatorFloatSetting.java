/*
 * Config callback that stores a float as the locator's count weight and derives the locator's
 * Q-term switch from it. An unparsable value changes neither field, logs a warning and returns
 * false.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class LocatorFloatSetting implements ValueChecker {
    public final ReferencePointLocator target;

    public LocatorFloatSetting(ReferencePointLocator locator) {
        target = locator;
    }

    @Override
    public boolean check(String key, String value) {
        try {
            ReferencePointLocator.setCountWeight(target, Float.parseFloat(value));
            // Reads back the weight just stored, so it must follow the setter. "0" or "-0" gives
            // false because -0f equals 0f; "0.3" gives true, and so does "NaN", since NaN is never
            // equal to 0.
            ReferencePointLocator.setUseQTerm(target, ReferencePointLocator.getCountWeight(target) != 0f);
            return true;
        } catch (NumberFormatException e) {
            ReferencePointLocator.getLogger().warn(message);
            return false;
        }
    }

    /**
     * Warning text logged when the value is not a parsable float.
     */
    public static final String message;

    // The message is stored XOR-encoded.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 27 : mod == 1 ? 13 : mod == 2 ? 10 : mod == 3 ? 100 : 115));
        }
        message = new String(chars).intern();
    }
}
