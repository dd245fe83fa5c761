/*
 * Writes a parsed float into the scale field of the given AbstractLocator and returns true; text
 * that is not a number leaves scale unchanged and returns false.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Sets {@link AbstractLocator#scale} from a configuration value.
 */
public class FloatFieldSetter implements ValueChecker {

    @Override
    public boolean check(final String key, final String value) {
        try {
            context.scale = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public FloatFieldSetter(AbstractLocator context) {
        this.context = context;
    }
    public final AbstractLocator context;
}
