package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.PositionSource;

/**
 * Holds the position source chosen by a position setting (none for "-").
 */
public class KeyEncoder {

	public PositionSource source;

	public static void setSource(KeyEncoder encoder, PositionSource source) {
		encoder.source = source;
	}
}
