/*
 * Renders an ExtendedMeasurementPack as multi-line text, using a nine-entry label table built once
 * in the static initializer. describePack writes a header label, then one section for each
 * component of the pack that is present, in a fixed order, and closes with a trailer label. Both
 * the label table and the class logger are assigned only when the initializer completes its ninth
 * pass.
 */
package org.cyvadex.ios.nav.tool;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.INSData;
import org.cyvadex.ios.nav.data.MotionData;
import org.cyvadex.ios.nav.data.ProcessingData;
import org.cyvadex.ios.nav.data.SiteLocalData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.nav.dev.MacAddressUtil;

public final class ResponseTypes {

	/**
	 * Labels indexed 0 to 8: 8 is the header and 3 the trailer, while 0, 4, 5, 7, 6, 1 and 2
	 * prefix the GPS, status, site-local, processing, motion, WLAN and INS sections.
	 */
	public static final String[] strings;
	public static final Logger log;

	/**
	 * Builds a text description of the given pack.
	 * 
	 * @param emp
	 *            the pack to describe
	 * 
	 * @return the description, or an empty string if emp is <code>null</code>
	 */
	public static String describePack(final ExtendedMeasurementPack emp) {
		// A null pack returns before the header is written, so the caller gets neither header nor
		// trailer.
		if (emp == null) {
			return "";
		}
		
		final StringBuilder buffer = new StringBuilder();
		buffer.append(strings[8]).append("\n");
		
		// Sections appear only for non-null components, and each one is a single line: a label
		// followed by that component's fields in a fixed order.
		if (emp.getGPSData() != null) {
			final GPSData g = emp.getGPSData();
			buffer.append(strings[0]).append("").append(g.getLatitude()).append("").append(g.getLongitude()).append(
					"").append(g.getAltitude()).append("").append(g.getAccuracy()).append("")
					.append(g.getSpeed()).append("").append(g.getCourse()).append(
							"").append(g.getTime()).append("").append(
									g.getSatelliteCount()).append("").append(g.getHdop()).append("")
											.append(g.getVdop()).append("").append(g.getPdop()).append(
													"").append(g.getFixQuality()).append("\n");
		}
		if (emp.getStatusData() != null) {
			emp.getStatusData();
			// The status object is fetched but none of its fields are read; the section holds its
			// label and two 0 values.
			buffer.append(strings[4]).append("").append(
					0).append("").append(0).append("\n");
		}
		if (emp.getSiteLocalData() != null) {
			final SiteLocalData sl = emp.getSiteLocalData();
			buffer.append(strings[5]).append("").append(
					sl.getSiteId()).append("").append(sl.getX()).append("").append(sl.getY()).append(
							"").append(sl.getZ()).append("\n");
		}
		if (emp.getProcessingData() != null) {
			final ProcessingData pr = emp.getProcessingData();
			buffer.append(strings[7]).append("").append(
					pr.getMode()).append("\n");
		}
		if (emp.getMotionData() != null) {
			final MotionData md = emp.getMotionData();
			buffer.append(strings[6]).append("").append(
					md.getMotionState()).append("\n");
		}
		if (emp.getWLANData() != null) {
			final WLANData wd = emp.getWLANData();
			// WLAN output is a summary line with the scan time and the number of MAC addresses,
			// followed by one line per address.
			buffer.append(strings[1]).append("").append(wd.getScanTime()).append(
					"").append(wd.getMacAddresses().length).append("\n");
			// Signal strengths are read at the same index as each MAC. The strength array must
			// therefore be at least as long as the MAC array, or an ArrayIndexOutOfBoundsException
			// is thrown.
			for (int i = 0; i < wd.getMacAddresses().length; i++) {
				buffer.append(MacAddressUtil.formatMac(wd.getMacAddresses()[i])).append("")
						.append(wd.getSignalStrengths()[i]).append("\n");
			}
		}
		if (emp.getINSData() != null) {
			final INSData id = emp.getINSData();
			buffer.append(strings[2]).append("").append(id.getTimestamp()).append("")
					.append(id.getStepCount()).append("").append(id.getHeading()).append(
							"").append(id.getDistance()).append("\n");
			// After the INS summary line, each StatsRecord adds one line holding the X, Y and Z
			// means, then the standard deviations, ranges and sums, and finally the weight.
			final StatsRecord[] rAcc = id.getStats(); 
			for (int i = 0, count = rAcc.length; i < count; i++) {
				final StatsRecord sr = rAcc[i];
				buffer.append(sr.getXMean()).append("").append(sr
						.getYMean()).append("").append(sr.getZMean()).append("").append(
						sr.getXStd())
						.append("").append(sr.getYStd()).append("").append(
								sr.getZStd()).append("").append(sr
										.getXRange()).append("").append(sr.getYRange()).append(
												"").append(sr.getZRange()).append("")
				.append(sr.getXSum()).append("").append(sr.getYSum())
				.append("").append(sr.getZSum()).append("").append(sr.getWeight()).append("\n");
			}
		}
		// Every non-null pack ends with the trailer label, even when all of its components are
		// null.
		buffer.append(strings[3]).append("\n");
		return buffer.toString();
	}
	static {
	    // Each pass XORs every character of the current source string with a key chosen by its
	    // position modulo 5, then interns the result.
	    String encoded = "";
	    String decoded = null;
	    int step = -1;
	    String[] result = new String[9];
	    decode: while(true) {
	        char[] chars = encoded.toCharArray();
	        for (int pos = 0, length = chars.length; length > pos; pos++) {
	            char c;
	            switch (pos % 5) {
                    case 0:
                        c = 89;
                        break;
                    case 2:
                        c = 82;
                        break;
                    case 3:
                        c = 98;
                        break;
                    case 1:
                        c = 25;
                        break;
                    default:
                        c = 108;
                        break;
                }
	            c = (char) (c ^ chars[pos]);
	            chars[pos] = c;
	        }
	        decoded = new String(chars).intern();
	        // step starts at -1, so the first pass falls to default and fills slot 0. Each later
	        // case fills the next slot, and case 7 fills slot 8, publishes the table and creates
	        // the logger before leaving the loop.
	        switch (step) {
	        	
                case 0:
	        		result[1] = decoded;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    result[2] = decoded;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    result[3] = decoded;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    result[4] = decoded;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    result[5] = decoded;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    result[6] = decoded;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    result[7] = decoded;
                    encoded = "";
                    step = 7;
                    continue;
                case 7:
                    result[8] = decoded;
	                strings = result;
	                log = Logger.getLogger(ResponseTypes.class);
	                break decode;
                default:
                    result[0] = decoded;
                    encoded = "";
                    step = 0;
                    continue;
	        }
	    }
	}
}
