/*
 * A configuration checker that parses an underscore-separated list of integers and gives it to the
 * owning cube locator as its share ratios when at least three numbers are present. It returns true
 * either way.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ValueChecker;

public class CarpetSizeListener implements ValueChecker {

	public final ReloadingCubeLocator owner;

	public CarpetSizeListener(ReloadingCubeLocator locator) {
		owner = locator;
	}

	@Override
	public boolean check(String key, String value) {

		int i = 0;
		StringTokenizer tokenizer = new StringTokenizer(value, "_");
		int count = tokenizer.countTokens();
		
		int[] newSize = new int[count];

		for(i = 0; ((i < count) || (TiledContentHandler.bypassFlag != 0)); i++){
			newSize[i] = Integer.parseInt(tokenizer.nextToken());
		}
		// Shorter lists, for example "4_8", leave the current ratios unchanged.
		if(newSize.length >= 3){
			ReloadingCubeLocator.setShareRatios(owner, newSize);
		}
		return true;
	}

}
