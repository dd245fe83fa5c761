/*
 * Switches the navigator's locator session between released and held according to the value. A
 * value equal to messages[0], ignoring case, releases the session, resets the fallback locator's
 * reference set and enables reloading; any other value holds the session and disables reloading.
 * When the navigator has no session, nothing changes, and check always returns true.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class NavigatorEnableSetting implements ValueChecker {
    public final DivReferencePointNavigator navigator;

    public NavigatorEnableSetting(DivReferencePointNavigator owner) {
        navigator = owner;
    }

    @Override
    public final boolean check(String key, String value) {
        if (messages[0].equalsIgnoreCase(value)) {
            if (DivReferencePointNavigator.getLocatorSession(navigator) == null)
                return true;
            DivReferencePointNavigator.getLocatorSession(navigator).release();
            if (DivReferencePointNavigator.getFallbackLocator(navigator) != null)
                DivReferencePointNavigator.getFallbackLocator(navigator).onReferenceSet(null, true);
            DivReferencePointNavigator.setReloadEnabled(navigator, true);
            DivReferencePointNavigator.getLog().debug(messages[1]);
            // With altered false the release is final; with it true, execution falls through to
            // the hold block, so the session is released and then held again, and reloading ends
            // up disabled.
            if (!NeighbourPointLocator.altered) {
                return true;
            }
        }
        if (DivReferencePointNavigator.getLocatorSession(navigator) != null) {
            DivReferencePointNavigator.getLocatorSession(navigator).hold();
            DivReferencePointNavigator.setReloadEnabled(navigator, false);
            DivReferencePointNavigator.getLog().debug((messages)[2]);
        }
        return true;
    }

    /**
     * Index 0 is the value that selects release; indexes 1 and 2 are the debug lines logged after
     * the release and the hold.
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
                chars[i] = (char) (chars[i] ^ (mod == 0 ? 69 : mod == 1 ? 86 : mod == 2 ? 55 : mod == 3 ? 41 : 60));
            }
            messages[index] = new String(chars).intern();
        }
    }

}
