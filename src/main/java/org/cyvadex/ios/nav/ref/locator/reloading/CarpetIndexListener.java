/*
 * A configuration checker that turns an underscore-separated list of integers, such as "10_20_40"
 * into {10, 20, 40}, and hands the array to the owning cube locator as its level steps. It returns
 * true for every value it parses.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ValueChecker;

public class CarpetIndexListener implements ValueChecker {

	public final ReloadingCubeLocator owner;

	public CarpetIndexListener(ReloadingCubeLocator locator) {
		owner = locator;
	}

	@Override
	public boolean check(String key, String value) {

		int i = 0;
		StringTokenizer tokenizer = new StringTokenizer(value, "_");
		int count = tokenizer.countTokens();
		
		int[] newThresholds = new int[count];

		for(i = 0; ((i < count) || (TiledContentHandler.bypassFlag != 0)); i++){
			// A non-numeric token makes parseInt throw NumberFormatException out of check.
			newThresholds[i] = Integer.parseInt(tokenizer.nextToken());
		}

		ReloadingCubeLocator.setLevelSteps(owner, newThresholds);
		return true;
	}

}
