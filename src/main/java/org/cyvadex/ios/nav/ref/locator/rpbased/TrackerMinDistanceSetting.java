/*
 * Config callback that sets the tracker's z range from a float value and replaces values that are
 * not above zero. A parsed value of zero or less is logged and replaced by 7, while the call still
 * returns true. An unparsable value is logged, also replaced by 7, and makes the call return
 * false.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class TrackerMinDistanceSetting implements ValueChecker {
    public final ReferencePointTracker target;

    public TrackerMinDistanceSetting(ReferencePointTracker tracker) {
        target = tracker;
    }

    @Override
    public boolean check(String key, String value) {
        boolean v = true;
        try {
            ReferencePointTracker.setZRange(target, Float.parseFloat(value));
            // Reads back the value just stored, so the setter must come first. "-2" is stored,
            // fails this test and is overwritten with 7, while "0.5" stays. NaN passes this test
            // and is kept.
            if (ReferencePointTracker.getZRange(target) <= 0.0f) {
                ReferencePointTracker.getLogger().error(messages[0]);
                ReferencePointTracker.setZRange(target, 7f);
            }
        } catch (NumberFormatException e) {
            ReferencePointTracker.getLogger().error(messages[1]);
            ReferencePointTracker.setZRange(target, 7f);
            v = false;
        }
        return v;
    }

    /**
     * Index 0 is logged for a non-positive value, index 1 for an unparsable one.
     */
    public static final String[] messages;

    // The messages are stored XOR-encoded.
    static {
        String[] encoded = {"", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The key depends on the position modulo 5, so characters 0, 5 and 10 share one
                // key.
                int mod = i % 5;
                chars[i] = (char) (chars[i] ^ (mod == 0 ? 34 : mod == 1 ? 29 : mod == 2 ? 72 : mod == 3 ? 107 : 48));
            }
            messages[index] = new String(chars).intern();
        }
    }
}
