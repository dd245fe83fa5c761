package org.cyvadex.ios.nav.ref;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The fingerprint carpet of a site, kept as content of the root location: the MAC addresses of its stations. */
public class Carpet implements Serializable {

	public static final long serialVersionUID = 1L;

	public Map<Long, Long> stations = new HashMap<Long, Long>();
}
