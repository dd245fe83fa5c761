/*
 * Config callback that sets the tracker's search range, re-applies the tracker's reference set and
 * refreshes its locked flag. The value is either a keyword matched against messages[0], which sets
 * the range to 0, or a float. NeighbourPointLocator.altered, read once on entry, changes which
 * values count as accepted. Whatever the outcome, the reference set, when present, is passed to
 * covers and the locked flag is re-read from the store.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

public class TrackerThresholdSetting implements ValueChecker {
    public final ReferencePointTracker target;

    public TrackerThresholdSetting(ReferencePointTracker tracker) {
        target = tracker;
    }

    @Override
    public boolean check(String key, String value) {
        // Captured once, so every branch below sees the same flag.
        boolean altered = NeighbourPointLocator.altered;
        boolean result = false;
        parse:
        try {
            if (messages[0].equalsIgnoreCase(value)) {
                ReferencePointTracker.setSearchRange(target, 0.0f);
                result = true;
                // Without altered, the keyword ends parsing with range 0 and true. With altered,
                // the value is also parsed as a float, and if that fails the catch resets the
                // range to 15 while result stays true.
                if (!altered)
                    break parse;
            }
            ReferencePointTracker.setSearchRange(target, Float.parseFloat(value));
            // A non-positive number stays stored and is only logged; the call returns false unless
            // altered. "-1" keeps -1 and returns false, while "20" keeps 20 and returns true.
            if (ReferencePointTracker.getSearchRange(target) <= 0.0f) {
                ReferencePointTracker.getLogger().error(messages[2]);
                if (altered)
                    result = true;
            } else {
                result = true;
            }
        } catch (NumberFormatException e) {
            ReferencePointTracker.getLogger().error(messages[1]);
            // 15 is the fallback range; result stays false here unless the keyword branch already
            // set it.
            ReferencePointTracker.setSearchRange(target, 15f);
        }
        // Runs on every path, rejected values included, after the range has been set.
        if (ReferencePointTracker.getReferenceSet(target) != null)
            target.covers(ReferencePointTracker.getReferenceSet(target));
        // Boolean.valueOf is true only for "true" in any letter case; a missing key falls back to
        // Keys.FALSE_TEXT.
        ReferencePointTracker.setLocked(target, Boolean.valueOf(ConfigManager.store.getOrDefault(messages[3], Keys.FALSE_TEXT)));
        return result;
    }

    public static final String[] messages;

    // The messages are stored XOR-encoded.
    static {
        String[] encoded = {"", "", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mod = i % 5;
                chars[i] = (char) (chars[i] ^ (mod == 0 ? 12 : mod == 1 ? 75 : mod == 2 ? 91 : mod == 3 ? 53 : 89));
            }
            messages[index] = new String(chars).intern();
        }
    }
}
