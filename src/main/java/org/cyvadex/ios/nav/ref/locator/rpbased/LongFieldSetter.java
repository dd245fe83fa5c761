/*
 * Parses a configuration value as a long into the locator's startTime and returns true; nothing
 * catches a NumberFormatException, so text that is not a number throws to the caller.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Sets {@link AbstractLocator#startTime} from a configuration value.
 */
public class LongFieldSetter implements ValueChecker {

    @Override
    public boolean check(final String key, final String value) {
        context.startTime = Long.parseLong(value);
        return true;
    }

    public LongFieldSetter(AbstractLocator context) {
        this.context = context;
    }

    public final AbstractLocator context;
}
