package org.cyvadex.ios.nav.ref;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fingerprint carpet of a site, kept as content of the root location: its reference points, the MAC addresses of
 * its stations and the mean distance between neighbouring points.
 */
public class Carpet implements Serializable {

	public static final long serialVersionUID = 1L;

	public List<ReferencePoint> points = new ArrayList<ReferencePoint>();

	public Map<Long, Long> stations = new HashMap<Long, Long>();

	public float MeanRPDistance;
}
