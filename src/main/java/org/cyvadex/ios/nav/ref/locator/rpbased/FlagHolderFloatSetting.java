/*
 * Config callback that parses the value as a float and stores it as the FlagHolder's blend. A
 * value that fails to parse leaves the blend as it was, logs a warning and returns false, so the
 * caller can treat the setting as rejected.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class FlagHolderFloatSetting implements ValueChecker {
    public final FlagHolder target;

    public FlagHolderFloatSetting(FlagHolder holder) {
        target = holder;
    }

    @Override
    public boolean check(String key, String value) {
        try {
            // Float.parseFloat trims surrounding whitespace and also accepts forms such as "NaN",
            // "Infinity" and "1e-3", which is stored as 0.001.
            FlagHolder.setBlend(target, Float.parseFloat(value));
            return true;
        } catch (NumberFormatException e) {
            FlagHolder.logger().warn(message);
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
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 50 : mod == 1 ? 92 : mod == 2 ? 120 : mod == 3 ? 58 : 53));
        }
        message = new String(chars).intern();
    }
}
