package foo;

/**
 * Makes the projection that a list of parameters ("+key=value" or a bare value) names. The
 * projection is UTM on WGS84: the parameter whose value is a whole number gives the zone, one
 * that says "south" puts it on the southern hemisphere (false northing 10000 km).
 */
public final class Projections {

	public static Projection create(String[] params) {
		TransverseMercator tm = new TransverseMercator();
		int zone = 0;
		boolean south = false;
		for (String param : params) {
			if (param == null) continue;
			String value = param.substring(param.lastIndexOf('=') + 1).trim();
			if (value.matches("\\d+")) zone = Integer.parseInt(value);
			if (param.toLowerCase().contains("south")) south = true;
		}
		if (zone < 1 || zone > 60) throw new ProjectionException("zone " + zone);
		tm.setZone(zone);
		tm.falseNorthing = south ? 10000000.0 : 0.0;
		return tm;
	}
}
