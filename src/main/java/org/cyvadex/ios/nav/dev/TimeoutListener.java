/*
 * Configuration callback that parses text as a long and stores it as a SmoothingFilter's timeout
 * in milliseconds; malformed text throws NumberFormatException.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

public class TimeoutListener implements ValueChecker {
    public final SmoothingFilter owner;

    public TimeoutListener(final SmoothingFilter filter) {
        this.owner = filter;

    }
    
    @Override
    public boolean check(String key, String value) {
    	owner.timeoutMillis = Long.parseLong(value);
        return true;
    }

}
