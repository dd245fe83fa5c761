/*
 * Reacts to a configuration value by copying a group of suffix-tagged settings onto their plain
 * keys, then queues itself on the navigator's worker. The value is compared with two suffixes held
 * in messages, index 2 before index 1, and the matching suffix picks which settings are copied.
 * NeighbourPointLocator.altered decides whether the second comparison still runs after the first
 * one matched. Queuing happens only when the navigator has a worker, and isReady always reports
 * true.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ConfigStore;
import org.cyvadex.ios.common.conf.ValueChecker;

public class NavigatorConfigListener implements ValueChecker,
        Checkable {
    public final DivReferencePointNavigator navigator;

    public NavigatorConfigListener(DivReferencePointNavigator owner) {
        navigator = owner;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final boolean check(String key, String value) {
        DivReferencePointNavigator.getLog().debug(messages[0] + value);
        boolean applied = false;
        if (messages[2].equals(value)) {
            applySuffixedSettings(messages[2]);
            // With altered false, a match on messages[2] ends the selection; with altered true,
            // the messages[1] check below still runs.
            applied = !NeighbourPointLocator.altered;
        }
        if (!applied && messages[1].equals(value)) {
            applySuffixedSettings(messages[1]);
        }
        // Skipped when the navigator has no worker yet; the settings have still been copied by
        // then.
        if (DivReferencePointNavigator.getWorker(navigator) != null) {
            DivReferencePointNavigator.getWorker(navigator).enqueue(this);
        }
        return true;
    }

    /**
     * Copies every setting whose key ends with the given suffix to the key without that suffix.
     */
    private void applySuffixedSettings(String s) {
        for (String p : ConfigManager.repository.getKeys(null)) {
            // Empty keys and the key equal to the bare suffix are skipped, so nothing is written
            // under an empty key. With suffix ".x", the key "speed.x" copies its value to "speed".
            if (!p.isEmpty() && !p.equals(s) && p.endsWith(s)) {
                ConfigStore store = ConfigManager.store;
                // replace strips every occurrence of the suffix, not only the trailing one, so
                // "a.x.b.x" becomes "a.b". Keys come from the repository, while values are read
                // from and written to the store.
                store.putProperty(p.replace(s, ""), store.getProperty(p));
            }
        }
    }

    /**
     * Index 0 is the debug prefix for the incoming value; indexes 1 and 2 are the two suffixes
     * compared against it.
     */
    public static final String[] messages;

    // The messages are stored XOR-encoded.
    static {
        String[] encoded = {"", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mod = i % 5;
                chars[i] = (char) (chars[i] ^ (mod == 0 ? 99 : mod == 1 ? 47 : mod == 2 ? 59 : mod == 3 ? 51 : 105));
            }
            messages[index] = new String(chars).intern();
        }
    }
}
