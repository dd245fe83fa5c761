/*
 * Turns text measurement packs into ExtendedMeasurementPack objects. readPacks collects a file's
 * lines up to each line equal to keywords[0] and passes each block to parsePack. parsePack checks
 * the block's first and last lines, then dispatches each inner line on its first field to fill the
 * GPS, device, site, processing, motion, WLAN, INS and GSM parts of the pack. WLAN, INS and GSM
 * headers carry a record count, and the parser consumes that many following lines by advancing the
 * shared loop index. The keyword table and logger are built once in the static initializer.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.data.DeviceInfoData;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.GSMData;
import org.cyvadex.ios.nav.data.INSData;
import org.cyvadex.ios.nav.data.MotionData;
import org.cyvadex.ios.nav.data.ProcessingData;
import org.cyvadex.ios.nav.data.SiteLocalData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.util.io.FileUtil;

/**
 * Parses measurement packs from text.
 */
public final class RegisterRequest {

	/**
	 * Parses measurement pack string to a measurement pack object.<br>
	 * <br>
	 * <b>Note:</b> if the input is not a valid measurement pack, the method
	 * returns <tt>null</tt>; appropriate error message is logged.
	 * 
	 * @param inStr
	 *            the string to be parsed
	 * 
	 * @return measurement data pack object
	 */
	public static ExtendedMeasurementPack parsePack(final String inStr) {
		// validate input
		ExtendedMeasurementPack pack;
		String[] lines;
		// Null input yields null without logging; otherwise the text is split on newlines so each
		// array entry is one line.
		if (inStr == null) {
			return null;
		}
		// split string to lines
		lines = split(inStr, "\n");
		// check the first and last lines

		if (!lines[0].equals(keywords[9])) {
			logger.error(keywords[5]);
			return null;
		} else {
			if (!lines[lines.length - 1].equals(keywords[0])) {
				logger.error(keywords[12]);
				return null;
			}
		}
		// perform parsing
		pack = new ExtendedMeasurementPack();
		// Only inner lines are visited, since the first and last were checked above; record-count
		// handlers advance i themselves, so lines they consume are not visited again here.
		for (int i = 1; i < lines.length - 1; i++) {
			String[] nms = split(lines[i], "");
			// Each block tests nms[0] against one record keyword; with debugFlag false, a match
			// breaks out of the label, so the unknown-type warning at the end is reached only when
			// no keyword matched.
			lineParsing: {
				if (nms[0].equals(keywords[10])) {
					GPSData nm = new GPSData();
					nm.setLatitude(Double.parseDouble(nms[1]));
					nm.setLatitudeDirection(nms[2].charAt(0));
					nm.setLongitude(Double.parseDouble(nms[3]));
					nm.setLongitudeDirection(nms[4].charAt(0));
					nm.setFixQuality(Byte.parseByte(nms[5]));
					nm.setSatelliteCount(Byte.parseByte(nms[6]));
					nm.setHdop(Float.parseFloat(nms[7]));
					nm.setTime(Long.parseLong(nms[8]));
					nm.setStatus(nms[9].charAt(0));
					nm.setAltitude(Float.parseFloat(nms[10]));
					// Speed and course are optional: a GPS line with only 11 fields leaves them
					// unset.
					if (nms.length > 11) {
						nm.setSpeed(Float.parseFloat(nms[11]));
						nm.setCourse(Float.parseFloat(nms[12]));
					}
					pack.setGpsData(nm);
					if (!RegisterRequest.debugFlag)
						break lineParsing;
				}
				if (nms[0].equals(keywords[7])) {
					DeviceInfoData nm = new DeviceInfoData();
					// No fields past the keyword are read, so the pack receives a DeviceInfoData
					// with nothing set on it here.
					pack.setDeviceInfoData(nm);
					if (!RegisterRequest.debugFlag)
						break lineParsing;
				}
				if (nms[0].equals(keywords[8])) {
					SiteLocalData nm = new SiteLocalData();
					nm.setX(Double.parseDouble(nms[1]));
					nm.setY(Double.parseDouble(nms[2]));
					nm.setZ(Double.parseDouble(nms[3]));
					nm.setSiteId(nms[4]);
					pack.setSiteLocalData(nm);
					if (!RegisterRequest.debugFlag)
						break lineParsing;
				}
				if (nms[0].equals(keywords[14])) {
					ProcessingData nm = new ProcessingData();
					nm.setMode(nms[1].charAt(0));
					pack.setProcessingData(nm);
					if (!RegisterRequest.debugFlag)
						break lineParsing;
				}
				if (nms[0].equals(keywords[6])) {
					MotionData nm = new MotionData();
					// The motion flag is kept both on the pack field and on the MotionData;
					// Boolean.parseBoolean gives false for any text other than a case-insensitive
					// "true".
					pack.isInMotion = Boolean.parseBoolean(nms[1]);
					nm.setInMotion(pack.isInMotion);
					pack.setMotionData(nm);
					if (!RegisterRequest.debugFlag)
						break lineParsing;
				}
				if (nms[0].equals(keywords[3])) {
					WLANData nm = new WLANData();
					nm.setTimestamp(Long.parseLong(nms[1]));
					pack.timestamp = Long.parseLong(nms[1]);
					int n = Integer.parseInt(nms[2]);
					if (!isValidCount(n, lines.length - 2 - i)) {
						logger.error("Invalid record count: " + n);
						return null;
					}
					long[] mac = new long[n];
					float[] rssi = new float[n];
					String[] prms;
					for (int k = 0; k < n; k++) {
						// Pre-increment moves i onto each record line, so after the loop i points
						// at the last record and the outer loop's i++ moves past it.
						prms = split(lines[++i], "");
						mac[k] = org.cyvadex.ios.nav.dev.MacAddressUtil
								.parseMac(prms[0]);
						rssi[k] = Float.parseFloat(prms[1]);
					}
					nm.setMacs(mac);
					nm.setRssis(rssi);
					// The same arrays are also stored on the pack's RSSI and MAC fields.
					pack.RSSI = rssi;
					pack.MAC = mac;
					pack.timestamp = nm.getTimestamp();
					pack.setWlanData(nm);
					if (!RegisterRequest.debugFlag)
						break lineParsing;
				}
				if (nms[0].equals(keywords[4])) {
					INSData nm = new INSData();
					nm.setSensorId(nms[1]);
					nm.setSensorType(nms[2]);
					nm.setSampleRate(Short.parseShort(nms[3]));
					int n = Integer.parseInt(nms[4]);
					// The bound here is lines.length - 1 - i, one larger than for WLAN, because
					// the first record may sit on the header line itself.
					if (!isValidCount(n, lines.length - 1 - i)) {
						logger.error("Invalid record count: " + n);
						return null;
					}
					nm.setRecordCount(n);
					String[] prms;
					for (int k = 0; k < n; k++) {
						// Lines after the header hold one record each; the header line is
						// recognised by starting with keywords[4].
						if (!lines[i].startsWith(keywords[4])) {
							prms = split(lines[i], "");
						} else {
							// the first record may follow the header on the
							// same line
							int idx = lines[i].indexOf("", 0);
							int idx2 = lines[i].indexOf("", idx + 1);
							int idx3 = lines[i].indexOf("", idx2 + 1);
							int idx4 = lines[i].indexOf("", idx3 + 1);
							int idx5 = lines[i].indexOf("", idx4 + 1);

							// idx5 is -1 when the header line has no fifth separator, so the first
							// record is taken from the next line; otherwise it is the header
							// line's text after that separator.
							if (idx5 == -1) {
								prms = split(lines[++i], "");
							} else {
								prms = split(lines[i].substring(idx5 + 1), "");
							}
							if (RegisterRequest.debugFlag)
								prms = split(lines[i], "");
						}
						// Advancing i after each record leaves the next record's line at lines[i]
						// for the next pass.
						i++;
						// Each record takes thirteen numeric fields plus the sensor id and type
						// from the header line.
						StatsRecord st = new StatsRecord(
								Float.parseFloat(prms[0]),
								Float.parseFloat(prms[1]),
								Float.parseFloat(prms[2]),
								Float.parseFloat(prms[3]),
								Float.parseFloat(prms[4]),
								Float.parseFloat(prms[5]),
								Float.parseFloat(prms[6]),
								Float.parseFloat(prms[7]),
								Float.parseFloat(prms[8]),
								Float.parseFloat(prms[9]),
								Float.parseFloat(prms[10]),
								Float.parseFloat(prms[11]),
								Float.parseFloat(prms[12]), nms[1], nms[2]);
						nm.addRecord(st);
					}
					pack.setInsData(nm);
					if (!RegisterRequest.debugFlag)
						break lineParsing;
				}
				if (nms[0].equals(keywords[11])) {
					GSMData nm = new org.cyvadex.ios.nav.data.emp.GSMData();
					// Cell info comes from fields 2 to 4, while field 1 gives the count of cell
					// lines that follow.
					nm.setCellInfo(Integer.parseInt(nms[2]), Integer.parseInt(nms[3]),
							Integer.parseInt(nms[4]));
					int n = Integer.parseInt(nms[1]);
					if (!isValidCount(n, lines.length - 2 - i)) {
						logger.error("Invalid record count: " + n);
						return null;
					}
					String[] prms;
					for (int k = 0; k < n; k++) {
						prms = split(lines[++i], "");
						nm.addCell(Integer.parseInt(prms[0]),
								Integer.parseInt(prms[1]));
					}
					break lineParsing;
				}
				// Reached only when nms[0] matched no keyword; the line is logged and skipped
				// without failing the pack.
				logger.warn(keywords[13] + nms[0]);
			}
		}
		return pack;
	}

	/**
	 * Checks that a record count is not negative and does not exceed the
	 * number of available lines.
	 * 
	 * @param n
	 *            record count
	 * @param available
	 *            number of available lines
	 * 
	 * @return <tt>true</tt> if the count fits
	 */
	private static boolean isValidCount(final int n, final int available) {
		// A negative count would make the array allocations throw, and one above available would
		// read past the closing line.
		return n >= 0 && n <= available;
	}

	/**
	 * Splits string to tokens with the given delimitters.
	 * 
	 * @param str
	 *            the string to be split
	 * @param delimitters
	 *            delimitters
	 * 
	 * @return the array of tokens
	 */
	public static String[] split(final String str, final String delimitters) {
		StringTokenizer st;
		String[] arr;
		// The array is sized by countTokens before filling, so it holds exactly the tokens
		// StringTokenizer yields.
		st = new StringTokenizer(str, delimitters);
		arr = new String[st.countTokens()];
		int i = 0;
		// With debugFlag false, the do-while runs only when there is at least one token, so input
		// with no tokens gives an empty array.
		if (RegisterRequest.debugFlag || i < arr.length) {
			do {
				arr[i] = st.nextToken();
				i++;
			} while (i < arr.length || RegisterRequest.debugFlag);
		}
		return arr;
	}

	/**
	 * Read and parse packs from the given file pathname.
	 * 
	 * @param pathname
	 *            file pathname
	 * 
	 * @return the list of measurement pack
	 */
	public static List<ExtendedMeasurementPack> readPacks(final String pathname) {
		// log start message
		logger.info(keywords[2] + pathname);
		// init containers
		List<ExtendedMeasurementPack> packs = new ArrayList<ExtendedMeasurementPack>();
		ExtendedMeasurementPack pack;
		StringBuffer sb = new StringBuffer();
		List<String> lines = FileUtil.readLines(pathname);
		// A null result from FileUtil.readLines is logged with the pathname and returned as null
		// rather than as an empty list.
		if (lines == null) {
			logger.error(keywords[1] + pathname);
			return null;
		}
		Iterator<String> iter = lines.iterator();
		boolean loopCond = RegisterRequest.debugFlag;
		if (loopCond) {
			AbstractService.instanceCount++;
		} else if (!iter.hasNext()) {
			return packs;
		}
		String str;
		loopCond = true;
		while (loopCond) {
			str = iter.next();
			sb.append(str);
			sb.append("\n");
			// With debugFlag false this acts as an if: on a closing line the buffered text is
			// parsed, added even when parsePack returned null, and the buffer cleared; lines after
			// the last closing line are never parsed.
			while (str.equals(keywords[0])) {
				pack = parsePack(sb.toString());
				packs.add(pack);
				if (!RegisterRequest.debugFlag) {
					sb.setLength(0);
					break;
				}
			}
			loopCond = iter.hasNext();
		}
		return packs;
	}

	public static boolean debugFlag;
	/**
	 * Logger object
	 */
	public static final Logger logger;
	public static final String[] keywords;
	static {
		// Fifteen strings are built in order, each by XOR-ing its characters with a five-character
		// key cycled by i % 5.
		String[] values = new String[15];
		String tmp = "";
		int k = -1;
		int k0 = 0;
		while (true) {
			char[] charArray = tmp.toCharArray();
			for (int i = 0; charArray.length > i; i++) {
				char c = charArray[i];
				switch (i % 5) {
				case 0:
					charArray[i] = (char) (c ^ 'd');
					break;
				case 1:
					charArray[i] = (char) (c ^ '*');
					break;
				case 2:
					charArray[i] = (char) (c ^ 'w');
					break;
				case 3:
					charArray[i] = (char) (c ^ 'O');
					break;
				default:
					charArray[i] = (char) (c ^ 'C');
					break;
				}
			}
			String value = new String(charArray).intern();
			// k starts at -1, so the default case fills values[0] and sets k to 0 and k0 to 1;
			// cases 0 to 12 then fill values[1] to values[13], and case 13 stores values[14] and
			// leaves the loop.
			switch (k) {
			case 1:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 2:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 3:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 4:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 5:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 6:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 7:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 8:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 9:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 10:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 11:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 12:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			case 13:
				values[k0] = value;
				break;
			case 0:
				values[k0++] = value;
				tmp = "";
				k++;
				continue;
			default:
				values[k0++] = value;
				tmp = "";
				k = 0;
				k0 = 1;
				continue;
			}
			break;
		}
		keywords = values;
		logger = Logger.getLogger(RegisterRequest.class);
	}
}
