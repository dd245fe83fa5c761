/*
 * Sets the recorder's buffered flag from the value and ignores the key; Boolean.valueOf gives true
 * only for "true" in any letter case, and the check always accepts.
 */
package org.cyvadex.ios.nav.tool.trailrecorder;

import org.cyvadex.ios.common.conf.ValueChecker;

public class EnabledConfigListener implements ValueChecker {
	public final TrailRecorder recorder;

	public EnabledConfigListener(final TrailRecorder trailRecorder) {
		recorder = trailRecorder;
	}

	@Override
	public boolean check(final String key, final String value) {
		TrailRecorder.setBuffered(recorder, Boolean.valueOf(value).booleanValue());
		return true;
	}
}
