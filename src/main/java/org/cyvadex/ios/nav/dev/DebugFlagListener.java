/*
 * Configuration callback that switches a MacScanController's debug mode. A null value is rejected,
 * and any text other than "true" (ignoring case) turns debug off.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

public class DebugFlagListener implements ValueChecker {
    public final MacScanController owner;

	
    public DebugFlagListener(MacScanController scanner) {
    	owner = scanner;
    }

    @Override
    public boolean check(String key, String value) {
    	if (value == null) {
    		return false;
    	}

    	MacScanController.setDebug(owner, Boolean.valueOf(value).booleanValue());
    	return true;
    }
}
