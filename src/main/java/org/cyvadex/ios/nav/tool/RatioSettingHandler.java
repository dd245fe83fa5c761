package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.common.conf.ValueChecker;

/** Sets the weight of every statistics model of the {@link AppConfig} (a ratio between 0 and 1). */
public class RatioSettingHandler implements ValueChecker {

	public final AppConfig owner;

	public RatioSettingHandler(AppConfig owner) {
		this.owner = owner;
	}

	public boolean check(String key, String value) {
		final double ratio;
		try {
			ratio = Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return false;
		}
		if (ratio < 0 || ratio > 1) {
			return false;
		}
		for (final DoubleBuffer model : owner.models) {
			model.weight = ratio;
		}
		return true;
	}
}
