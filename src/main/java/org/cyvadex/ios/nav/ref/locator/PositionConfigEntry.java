/*
 * Sets the target KeyEncoder's position source from a config value. While TimedWorker is not
 * running, "-" removes the source; other values are passed to PositionSourceFactory.createSource.
 * check stores the value without applying it and isReady applies whatever was stored last, while
 * checkPair does both at once. validateKey accepts any key.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;
import org.cyvadex.ios.nav.pos.PositionSourceFactory;

public class PositionConfigEntry implements PropertyValidator, Checkable {

	public final KeyEncoder target;
	public String value;

	public PositionConfigEntry(KeyEncoder target) {
		this.target = target;
	}

	@Override
	public boolean isReady() {
		if ("-".equals(value)) {
			KeyEncoder.setSource(target, null);
			if (TimedWorker.running == false) {
				return true;
			}
		}
		KeyEncoder.setSource(target, PositionSourceFactory.createSource(value));
		return true;
	}

	@Override
	public boolean validateKey(String key) {
		return true;
	}

	@Override
	public boolean check(String key, String value) {
		this.value = value;
		return true;
	}

	@Override
	public boolean checkPair(String key, String value) {
		this.value = value;
		if ("-".equals(this.value)) {
			KeyEncoder.setSource(target, null);
			if (TimedWorker.running == false) {
				return true;
			}
		}
		KeyEncoder.setSource(target, PositionSourceFactory.createSource(this.value));
		return true;
	}
}
