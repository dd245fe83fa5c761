/*
 * Turns a configured threshold into the navigator's smoothing factor, computed as ten minus the
 * value and raised to at least 1.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

import org.cyvadex.ios.common.conf.ValueChecker;

public class ThresholdConfigListener implements ValueChecker {
	
	public final MacPositionNavigator navigator;

	public ThresholdConfigListener(MacPositionNavigator navigator) {
		super();
		
		this.navigator = navigator;
	}

	
	@Override
	public boolean check(String key, String value) {
		
		float multiplicator = 10.0F - Float.parseFloat(value);
		MacPositionNavigator.setSmoothing(this.navigator, multiplicator);
		
		// For example, input 4 gives 6, which is kept; input 9.5 gives 0.5, which is raised to 1.
		if (MacPositionNavigator.getSmoothing(this.navigator) < 1.0F) {
			MacPositionNavigator.setSmoothing(this.navigator, 1.0F);
		}
		
		return true;
	}
}
