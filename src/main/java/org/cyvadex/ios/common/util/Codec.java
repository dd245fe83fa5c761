package org.cyvadex.ios.common.util;

import java.util.Base64;

/**
 * Text form of binary data (Base64), for records sent as text.
 */
public class Codec {

	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}
}
