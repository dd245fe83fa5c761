package org.cyvadex.ios.nav.ref;

import java.util.Date;

import org.cyvadex.ios.nav.dev.MacAddressUtil;

/**
 * A scan entry. The attributes of the measurement data are encapsulated here.
 */
public class FingerprintRecord implements Comparable<FingerprintRecord> {
	public final FingerprintStore owner;
	
	public String locationId;
	public Date date;
	public long mac;
	public int sequence;
	public String ssid;
	public int pointId, pgs;
	public float rssi, x, z, y;
	public int carpetId;
	public final String[] fields;
	public static final String[] strings;

	// Decodes the text constants.
	static {
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key = i % 5 == 0 ? 103 : i % 5 == 1 ? 85 : i % 5 == 2 ? 30 : i % 5 == 3 ? 94 : 116;
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
	
	{
		fields = new String[] { strings[5], strings[4], strings[2], strings[1].substring(0, MacAddressUtil.formatMac(0L).length()), strings[6], strings[3], "", "", "", strings[0], DateUtils.formatNow(), strings[7] };
	}
	
	public FingerprintRecord(FingerprintStore owner) {
		this.owner = owner;
	}

	@Override
	public int compareTo(FingerprintRecord other) {
		if (carpetId != other.carpetId) {
			return carpetId - other.carpetId;
		} else if (pointId != other.pointId) {
			return pointId - other.pointId;
		} else if (mac < other.mac) {
			return -1;
		} else {
			return mac == other.mac ? 0 : 1;
		}
	}
	

	public static void setLocationId(FingerprintRecord toBeSet, String locationId) { toBeSet.locationId = locationId; }
	public static String getLocationId(FingerprintRecord toBeGotten) { return toBeGotten.locationId; }
	public static void setDate(FingerprintRecord toBeSet, Date date) { toBeSet.date = date; }
	public static String[] getFields(FingerprintRecord toBeGotten) { return toBeGotten.fields; }
	public static Date getDate(FingerprintRecord toBeGotten) { return toBeGotten.date; }
	public static void setMac(FingerprintRecord toBeSet, long mac) { toBeSet.mac = mac; }
	public static long getMac(FingerprintRecord toBeGotten) { return toBeGotten.mac; }
	public static void setPgs(FingerprintRecord toBeSet, int pgs) { toBeSet.pgs = pgs; }
	public static int getPgs(FingerprintRecord toBeGotten) { return toBeGotten.pgs; }
	public static void setRssi(FingerprintRecord toBeSet, float rssi) { toBeSet.rssi = rssi; }
	public static float getRssi(FingerprintRecord toBeGotten) { return toBeGotten.rssi; }
	public static void setX(FingerprintRecord toBeSet, float x) { toBeSet.x = x; }
	public static float getX(FingerprintRecord toBeGotten) { return toBeGotten.x; }
	public static void setZ(FingerprintRecord toBeSet, float z) { toBeSet.z = z; }
	public static float getZ(FingerprintRecord toBeGotten) { return toBeGotten.z; }
	public static void setY(FingerprintRecord toBeSet, float y) { toBeSet.y = y; }
	public static float getY(FingerprintRecord toBeGotten) { return toBeGotten.y; }
	public static void setSsid(FingerprintRecord toBeSet, String ssid) { toBeSet.ssid = ssid; }
	public static String getSsid(FingerprintRecord toBeGotten) { return toBeGotten.ssid; }
	public static void setSequence(FingerprintRecord toBeSet, int sequence) { toBeSet.sequence = sequence; }
	public static int getSequence(FingerprintRecord toBeGotten) { return toBeGotten.sequence; }
	public static int getCarpetId(FingerprintRecord toBeGotten) { return toBeGotten.carpetId; }
	public static void setCarpetId(FingerprintRecord toBeSet, int carpetId) { toBeSet.carpetId = carpetId; }
	public static int getPointId(FingerprintRecord toBeGotten) { return toBeGotten.pointId; }
	public static void setPointId(FingerprintRecord toBeSet, int pointId) { toBeSet.pointId = pointId; }

}
