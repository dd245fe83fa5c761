/*
 * Config callback that parses the value as a float and stores it as the locator's threshold. An
 * unparsable value leaves the threshold unchanged, logs a warning and returns false.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class LocatorSecondFloatSetting implements ValueChecker {
    public final ReferencePointLocator target;

    public LocatorSecondFloatSetting(ReferencePointLocator locator) {
        target = locator;
    }

    @Override
    public boolean check(String key, String value) {
        try {
            // No range check is made, so negative, infinite and NaN values are stored as parsed.
            ReferencePointLocator.setThreshold(target, Float.parseFloat(value));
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
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 77 : mod == 1 ? 62 : mod == 2 ? 6 : mod == 3 ? 23 : 85));
        }
        message = new String(chars).intern();
    }
}
