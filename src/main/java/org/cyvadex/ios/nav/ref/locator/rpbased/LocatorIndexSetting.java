/*
 * Config callback that parses the value as an int and stores it as the locator's minimum size. An
 * unparsable value leaves the size unchanged, logs a warning and returns false.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class LocatorIndexSetting implements ValueChecker {
    public final ReferencePointLocator target;

    public LocatorIndexSetting(ReferencePointLocator locator) {
        target = locator;
    }

    @Override
    public boolean check(String key, String value) {
        try {
            // No range check is made, so zero and negative numbers are stored as given.
            ReferencePointLocator.setMinSize(target, Integer.parseInt(value));
            return true;
        } catch (NumberFormatException e) {
            ReferencePointLocator.getLogger().warn(message);
            return false;
        }
    }

    /**
     * Warning text logged when the value is not a parsable int.
     */
    public static final String message;

    // The message is stored XOR-encoded.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 115 : mod == 1 ? 104 : mod == 2 ? 74 : mod == 3 ? 25 : 109));
        }
        message = new String(chars).intern();
    }
}
