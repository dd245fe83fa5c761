package org.cyvadex.ios.nav.ref;

import java.io.Serializable;

/**
 * Meta information stored with a site's carpets: the number of reference point ids in use.
 */
public class CarpetMetaInfo implements Serializable {

	public static final long serialVersionUID = 1L;

	public int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
