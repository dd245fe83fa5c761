/*
 * Lets configuration choose the navigator's position engine. check only records the value, and
 * isReady later builds the engine from it through PositionSourceFactory. checkPair records the
 * value and builds the engine at once.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;
import org.cyvadex.ios.nav.pos.PositionSourceFactory;

public class SourceConfigListener implements PropertyValidator, Checkable {

	public String configValue;

	public final MacPositionNavigator navigator;

	public SourceConfigListener(MacPositionNavigator navigator) {
		
		super();
		
		this.navigator = navigator;
	}

	@Override
	public boolean isReady() {
		
		// isReady always returns true, so PositionRefreshTask.pruneEntries drops this entry from
		// its pending list after one call.
		MacPositionNavigator.setPositionEngine(this.navigator, PositionSourceFactory.createSource(this.configValue));
		
		return true;
	}

	/**
	 * @return true
	 */
	@Override
	public boolean validateKey(String key) {
		return true;
	}

	@Override
	public boolean check(String key, String value) {
		
		this.configValue = value;
		
		return true;
	}

	@Override
	public boolean checkPair(String key, String value) {
		
		this.configValue = value;
		
		MacPositionNavigator.setPositionEngine(this.navigator, PositionSourceFactory.createSource(this.configValue));

		return true;
	}
}
