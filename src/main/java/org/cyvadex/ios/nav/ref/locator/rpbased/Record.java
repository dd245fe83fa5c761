package org.cyvadex.ios.nav.ref.locator.rpbased;

/**
 * The list a fix listener of the locators is added to: range, training or test fixes.
 */
public enum Record {
	RANGE, TRAINING, TEST
}
