/*
 * Config callback that parses the value as an int and stores it as the locator's mode. An
 * unparsable value leaves the mode unchanged, logs a warning and returns false.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class LocatorCountSetting implements ValueChecker {
    public final ReferencePointLocator target;

    public LocatorCountSetting(ReferencePointLocator locator) {
        target = locator;
    }

    @Override
    public boolean check(String key, String value) {
        try {
            // Integer.parseInt rejects decimals such as "2.5" and numbers outside int range such
            // as "3000000000", so both end in the catch.
            ReferencePointLocator.setMode(target, Integer.parseInt(value));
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
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 35 : mod == 1 ? 44 : mod == 2 ? 71 : mod == 3 ? 111 : 40));
        }
        message = new String(chars).intern();
    }
}
