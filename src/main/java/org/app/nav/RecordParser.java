/*
 * Converts delimited text into navigation model objects: record handles, 3D and geodetic
 * positions, WLAN, RSS, MUSIC and GPS measurement elements, fingerprints and whole data
 * collections. Most parsers split their input with a pattern from the strings table and return
 * null when the split yields null or a declared count does not fit the parts. Number parsing
 * errors propagate to the caller, except in the two long-record parsers. parseDataContainer picks
 * an element parser for each part by regex match, and parseFingerprint hands each entry to
 * parseRecord, which keys HandlePool lookups by a hash of the record text and a device id. The
 * static initializer fills strings and debugLogging on class initialization, before any method can
 * use them.
 */
package org.app.nav;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.TimeSequence;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.data.DataContainer;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.data.Base64Data;
import org.cyvadex.ios.nav.data.DataAttributes;
import org.cyvadex.ios.nav.data.DataCollection;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.HexData;
import org.cyvadex.ios.nav.data.MUSICData;
import org.cyvadex.ios.nav.data.RSSData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionCodec;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * Parses the string representations of records, positions, data elements and fingerprints.
 */
public final class RecordParser {
	
	/**
	 * Twenty constants filled once by the static block. Callers use them as split patterns, record
	 * prefixes and configuration keys. Indices 7, 8, 9 and 11 serve both as split patterns in the
	 * element parsers and as match patterns in parseDataContainer.
	 */
	public static final String[] strings;

	/**
	 * Read from configuration at class initialization, with the true text as default.
	 * parsePosition3D only applies the trailing encoded position when this is true.
	 */
	public static final boolean debugLogging;

	/**
	 * Shared mutable state that several methods copy into a local at entry. When the value is
	 * zero, the record parsers return the handle they looked up; when it is nonzero, they return
	 * null or take their alternate branches.
	 */
	public static int skipFlag;

	/**
	 * @param record wrapped string representation of a record<br>
	 * @param deviceId device id, or null to use the id of the WiFi device<br>
	 * 
	 * @return org.cyvadex.ios.common.TypedRecord<br>
	 * 
	 */
	public static TypedRecord parseRecord(String record, Long deviceId) {
	
		// The local copy gives the whole call one consistent value, even if skipFlag changes
		// during the call.
		int blendCounter$$ = skipFlag;
		long id;
			
		if (deviceId == null) {
			// Without a device id, the id is the handle of the WiFiDevice found under strings[4].
			// The cast throws ClassCastException if the registry holds another type under that
			// key.
			id = ((WiFiDevice) DeviceRegistry.findByKey(strings[4], 0)).getHandle();
			if (blendCounter$$ != 0) id = deviceId;
		} else {
			id = deviceId;
		}
			
		// Stripping needs four leading and two trailing characters, so inputs of six characters or
		// fewer are rejected before any substring call. A seven-character input leaves exactly one
		// character.
		if (!(record.length() > 6)) return null;
		// The first three characters must equal strings[3]. Because substring(4, ...) follows, the
		// fourth character is dropped as well.
		if (strings[3].equals(record.substring(0, 3))) {
			
			// remove the enclosing tags
			record = record.substring(4, record.length()-2);
			
			if (record.startsWith("")) { 
				if (record.endsWith("")) {
					record = record.substring(1, record.length()-1);
				}
			}
			
			
			// When the configuration flag under strings[1] is true (it defaults to the false
			// text), the handle is filled with the record as name and code, the strings[2] value
			// and the id.
			if (Boolean.parseBoolean(ConfigManager.store.getProperty(strings[1], Keys.FALSE_TEXT))) {
				// The key is the String hashCode of the record text followed by the decimal id,
				// widened to long. For example, record "ab" with id 7 hashes "ab7". Different
				// record and id pairs can map to the same key.
				TypedRecord tRec = HandlePool.getHandleOfKind(((record + "" + id).hashCode()), Kind3.variantB);
				tRec.setName(record);
				tRec.setCode(record);
				tRec.storeString(strings[2]);
				tRec.storeLong(id);
				if (blendCounter$$ == 0) return tRec;
			}
			// Without the flag, the handle for the same key is returned as HandlePool holds it,
			// with no fields set here.
			TypedRecord tRec = HandlePool.getHandleOfKind(((record + "" + id).hashCode()), Kind3.variantB);
			if (blendCounter$$ != 0) return null;
			return tRec;
		} else {
			return null;
		}
		
	}
	

	
	/**
	 * @param posString String representation of a 3D position<br>
	 * 
	 * @return org.cyvadex.ios.nav.pos.Position3D<br>
	 */
	public static Position3D parsePosition3D(String posString) {
		
		// Part layout: latitude, longitude and altitude at 0 to 2, the location code at 3 and
		// validity at 4. A timestamp sits at 5 only when there are seven parts. The last part is
		// either an encoded position or the strings[15] marker.
		String[] parts = PatternSplitter.split(strings[16], posString);

		if (parts != null) {
			
			float lat = Float.parseFloat(parts[0]);
			float lon = Float.parseFloat(parts[1]);
			float alt = Float.parseFloat(parts[2]);
		
			// An unknown location rejects the whole position, not just its site.
			Entity location = findLocation(parts[3]);
			if (location == null) return null;
			
			Site sLoc = location.site;
		
			// register a new site if none is known for this location
			if (sLoc == null) {
				// A location without a site gets a new Site named after its location id, and that
				// Site is added under rootLocation.
				sLoc = new Site();
				sLoc.shortLocationName = location.getLocationId().toString();
				ModelGlobals.rootLocation.add((Location) sLoc);
			}
			
			Position3D pos3 = new Position3D(lat, lon, alt, sLoc);
			pos3.valid = Boolean.parseBoolean(parts[4]);
			// With six parts there is no timestamp, so the Position3D keeps its default.
			if (parts.length == 7) pos3.timestamp = Long.parseLong(parts[5]);

			// there is no encoded position available
			if (strings[15].equals(parts[parts.length-1])) return pos3;
			
			// the last part holds an encoded position
			String posc = parts[parts.length-1];
			// Only when debugLogging is true is the encoded part decoded into pos3. Otherwise the
			// plain latitude, longitude and altitude stand.
			if (debugLogging) PositionCodec.decodeInto(posc, pos3);
		
			return pos3;
		} else {
			return null;
		}
	
	}
	
	/**
	 * @param record wrapped string representation of a record<br>
	 * @param deviceId device id, or null to use the id of the WiFi device<br>
	 * 
	 * @return org.cyvadex.ios.common.TypedRecord, or null if no handle exists yet<br>
	 * 
	 */
	public static TypedRecord parseRecordWithLabel(String record, Long deviceId) {
	
		// Unlike parseRecord, this returns null unless HandlePool already holds a handle for the
		// key. When it does return a handle and AbstractService.instanceCount is nonzero, it
		// writes its entry copy back to skipFlag.
		int blendCounter_$_$__$ = skipFlag;
		long id;
		
		if (deviceId == null) {
			id = ((WiFiDevice) DeviceRegistry.findByKey(strings[4], 0)).getHandle();
			if (blendCounter_$_$__$ != 0) id = deviceId;
		} else {
			id = deviceId;
		}
		
		if (record.length() > 6) {
			if (strings[3].equals(record.substring(0, 3))) {
				// remove the enclosing tags
				record = record.substring(4, record.length()-2);
				
				if (record.startsWith("")) { 
					if (record.endsWith("")) {
						record = record.substring(1, record.length()-1);
					}
				}
				
				boolean tS = Boolean.parseBoolean(ConfigManager.store.getProperty(strings[1], Keys.FALSE_TEXT));
				// The key is computed once here. The flagged branch recomputes the same expression
				// and gets the same value.
				long h = (record + "" + id).hashCode();
				// The existence check comes first, so a key missing from HandlePool makes the
				// method return null, whatever the configuration flag says.
				if (!HandlePool.hasHandle(h, Kind3.variantB)) {
					return null;
				} else {
					if (tS) {
						TypedRecord tRec = HandlePool.getHandleOfKind(((record + "" + id).hashCode()), Kind3.variantB);
						tRec.setName(record);
						tRec.setCode(record);
						tRec.storeString(strings[2]);
						tRec.storeLong(id);
						if (blendCounter_$_$__$ == 0) {
							// The value read at entry is written back, so a change another caller
							// made to skipFlag during this call is replaced.
							if (AbstractService.instanceCount != 0) skipFlag = blendCounter_$_$__$;
							return tRec;
						}
					}
					TypedRecord tRec = HandlePool.getHandleOfKind(h, Kind3.variantB);
					if (blendCounter_$_$__$ != 0) return null;
					if (AbstractService.instanceCount != 0) skipFlag = blendCounter_$_$__$;
					return tRec;
				}
				
			}
					 
		} 
		
		return null;
	
	}
	
	
	/**
	 * @param posString String representation of a geodetic position<br>
	 * 
	 * @return org.cyvadex.ios.nav.pos.PositionWGS84<br>
	 */
	public static PositionWGS84 parsePositionWGS84(String posString) {
		
		// latitude, latitude indicator, longitude, longitude indicator, validity
		String[] parts = PatternSplitter.split(strings[5], posString);
		
		if (parts != null) {
			// Latitude and longitude sit at 0 and 2. Parts 1 and 3 are hemisphere indicators, each
			// compared against a fixed text.
			float lat  = Float.parseFloat(parts[0]);
			float lon  = Float.parseFloat(parts[2]);
			
			boolean lSIndicator = "".equals(parts[1]);
			boolean lWIndicator = "".equals(parts[3]);

			PositionWGS84 pos = new PositionWGS84(lat, lon);
			pos.setLongitudeIndicator(lWIndicator);
			pos.setLatitudeIndicator(lSIndicator);
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text
			// gives false.
			pos.isValid = Boolean.parseBoolean(parts[4]);
			
			return pos;
		
		} else {
			return null;
		}
	
	}
	
	/**
	 * Splits the code with strings[19] and looks up only its first part under rootLocation. It
	 * returns null on a null split or an unknown id, and throws ClassCastException if the found
	 * entity is not a Location.
	 */
	public static Location findLocation(String locationCode) {
		
		String[] parts = PatternSplitter.split(strings[19], locationCode);
		
		if (parts == null) return null;

		Entity result = ModelGlobals.rootLocation.find(parts[0]);
	
		if (result != null) {
			return (Location) result;
		} else {
			return null;
		}
		
	}
	
	public static Base64Data parseBase64Data(String base64String) {

		String[] entries = PatternSplitter.split(strings[12], base64String);
		if (entries == null) return null;
		
		// The declared length must equal the payload length. A declared 8 with eight payload
		// characters passes, while seven characters returns null; a non-numeric length throws
		// NumberFormatException.
		if (Integer.parseInt(entries[0]) != entries[1].length()) return null;
		
		return new Base64Data(entries[1]);
		
	}
	
	public static HexData parseHexData(String hexString) {
		
		String[] entries = PatternSplitter.split(strings[18], hexString);
		if (entries == null) return null;
		
		// The same length check as in parseBase64Data, applied to the hex payload.
		if (Integer.parseInt(entries[0]) != entries[1].length()) return null;
		
		return new HexData(entries[1]);		
		
	}
	
	/**
	 * @param dataString representation of a wlan data element<br>
	 * 
	 * @return org.cyvadex.ios.nav.data.WLANData<br>
	 */
	public static WLANData parseWlanData(String dataString) {

		// handleCount | entry per handle (| timestamp)
		String[] parts = PatternSplitter.split(strings[7], dataString);
		if (parts == null) return null;

		// A count of zero or less skips the entry loop and leaves one-element zero arrays as
		// handles and strengths.
		int handleCount = Integer.parseInt (parts[0]);
		long[]  tcs_    = new long [1];
		float[] rssi    = new float[1];

		if (handleCount > 0) {
			// The parts must hold exactly count entries, plus an optional timestamp. A count of 3
			// accepts 4 or 5 parts.
			if (handleCount != parts.length-1 && handleCount != parts.length-2) return null;
		
			tcs_  = new long [handleCount];
			rssi  = new float[handleCount];


			for (int counter = 0; counter < handleCount; counter++) {
				// Each entry splits with strings[14] into a handle and a signal strength.
				String[] entries = PatternSplitter.split(strings[14], parts[counter+1]);
				if (entries == null) {
					return null;
				} else {
					tcs_ [counter] = Long.parseLong (entries[0]);
					rssi [counter] = Float.parseFloat(entries[1]);
				}
			}

		}

		long timestamp = System.currentTimeMillis();
		// The part after the entries, if present, is the timestamp; otherwise the current time is
		// used. With a count of 2 and 4 parts, parts[3] is parsed.
		timestamp = parts.length > 1 + handleCount ? Long.parseLong(parts[1+handleCount]) : timestamp;

		WLANData wlanData = new WLANData();
		wlanData.setHandles(tcs_);
		wlanData.setStrengths(rssi);
		wlanData.setTimestamp(timestamp);

		return wlanData;

	}


	/**
	 * @param dataString representation of a wlan RSS data element<br>
	 * 
	 * @return org.cyvadex.ios.nav.data.RSSData<br>
	 */
	public static RSSData parseRssData(String dataString) {
		
		// handleCount | entry per handle (| timestamp)
		// entry: handle | time | levelCount | level ...
		int blendCountUp = skipFlag;
		String[] parts = PatternSplitter.split(strings[8], dataString);
		if (parts == null) return null;

		int codeCount = Integer.parseInt (parts[0]);
		long[] times  = new long[1];
		long[] tcs_ = new long [1];
		float[][] rssi  = new float[1][];

		if (codeCount > 0) {
			if (codeCount != parts.length-1 && codeCount != parts.length-2) return null;
			times = new long[codeCount];
			tcs_ = new long [codeCount];
			rssi = new float[codeCount][];

			for (int n = 0; n < codeCount; n++) {
				String[] entries = PatternSplitter.split(strings[17], parts[n+1]);
				if (entries == null) {
					return null;
				} else {
					tcs_ [n] = Long.parseLong (entries[0]);
					times [n] = Long.parseLong (entries[1]);
					int levelCount = Integer.parseInt (entries[2]);
					// The levels must fit in the entries after the first three fields, so an entry
					// of 5 fields allows at most 2 levels.
					if (levelCount < 0 || levelCount > entries.length - 3) return null;
					rssi [n] = new float[levelCount];
					int cCounter = 0;
					// The do-while runs its body before testing. With the local copy at zero, this
					// guard skips the first iteration when levelCount is 0.
					if (blendCountUp != 0 || cCounter < levelCount) do {
						rssi[n][cCounter] = Float.parseFloat(entries[cCounter+3]);
						cCounter++;
					} while (cCounter < levelCount);
				}
			}
		}

		long timestamp;
		timestamp = System.currentTimeMillis();
		timestamp = parts.length > 1+codeCount ? Long.parseLong(parts[1+codeCount]) : timestamp;

		RSSData rssData = new RSSData();
		rssData.setHandles (tcs_);
		rssData.setTimes (times);
		rssData.setStrengths (rssi);
		rssData.setTimestamp (timestamp);

		return rssData;

	}	
	
	/**
	 * @param dataString representation of a MUSIC data element
	 * 
	 * @return org.cyvadex.ios.nav.data.MUSICData<br>
	 */
	public static MUSICData parseMusicData(String dataString) {
		
		// handleCount | entry per handle (| timestamp)
		// entry: handle | time | levelCount | level ... | noiseCount | noise ...
		String[] parts = PatternSplitter.split(strings[11], dataString);
		if (parts == null) return null;

		int codeCount = Integer.parseInt (parts[0]);
		long[] times  = new long[1];
		long[] tcs_ = new long [1];
		float[][] rssi  = new float[1][];
		float[][] noise_ = new float[1][];
		
		if (codeCount > 0) {
			if (codeCount != parts.length-1 && codeCount != parts.length-2) return null;
			times = new long[codeCount];
			tcs_ = new long [codeCount];
			rssi = new float[codeCount][];
			noise_ = new float[codeCount][];
		
			for (int n = 0; n < codeCount; n++) {
				String[] entries = PatternSplitter.split(strings[13], parts[n+1]);
				if (entries == null) {
					return null;
				} else {
					tcs_[n] = Long.parseLong(entries[0]);
					times[n] = Long.parseLong(entries[1]);
					int levelCount = Integer.parseInt(entries[2]);
					// The bound reserves one field for the noise count after the levels. With 6
					// fields, at most 2 levels are allowed.
					if (levelCount < 0 || levelCount > entries.length - 4) return null;
					rssi[n] = new float[levelCount];
					for (int cCounter = 0; cCounter < levelCount; cCounter++) {
						rssi[n][cCounter] = Float.parseFloat(entries[cCounter+3]);
					}
					
					// the noise list follows the levels
					int noiseCount = Integer.parseInt(entries[levelCount+3]);
					// The noise values must fit in the remaining fields. With 8 fields and 2
					// levels, the count is at index 5 and at most 2 values follow, at 6 and 7.
					if (noiseCount < 0 || noiseCount > entries.length - levelCount - 4) return null;
					noise_[n] = new float[noiseCount];
					
					for (int cCounter = 0; cCounter < noiseCount; cCounter++) {
						noise_[n][cCounter] = Float.parseFloat(entries[cCounter+levelCount+4]);
					}

				}
			}
		}
		
		
		long timestamp;
		timestamp = System.currentTimeMillis();
		timestamp = parts.length > 1+codeCount ? Long.parseLong(parts[1+codeCount]) : timestamp;
		
		MUSICData musicData = new MUSICData();
		musicData.setHandles(tcs_);
		musicData.setTimes(times);
		musicData.setStrengths(rssi);
		musicData.setNoise(noise_);
		musicData.setTimestamp(timestamp);

		return musicData;

	}
	
	/**
	 * @param dataString representation of a GPS data element<br>
	 * 
	 * @return org.cyvadex.ios.nav.data.GPSData<br>
	 */
	public static GPSData parseGpsData(String dataString) {
		
		// Fields sit at fixed positions 0 to 13, with an optional timestamp at 14. Fields 1, 3 and
		// 4 keep only their first character, so an empty one throws
		// StringIndexOutOfBoundsException. Fields 5 and 6 must fit in a byte.
		String[] entries = PatternSplitter.split(strings[9], dataString);
		if (entries == null) return null;

		double latitude        = Double.parseDouble(entries[0]);
		char   latitudeReading = entries[1].charAt(0);
		double longitude       = Double.parseDouble(entries[2]);
		char   longitudeType   = entries[3].charAt(0);
		char   positioningType = entries[4].charAt(0);
		byte   numberOfSats    = Byte.parseByte  (entries[5]);
		byte   positioningSys  = Byte.parseByte  (entries[6]);
		float  dop             = Float.parseFloat(entries[7]);
		float  geoidUndulation = Float.parseFloat(entries[8]);
		float  posAccurcy      = Float.parseFloat(entries[9]);
		long   speed           = Long.parseLong  (entries[10]);
		float  heading         = Float.parseFloat(entries[11]);
		float  hSpeedA         = Float.parseFloat(entries[12]);
		float  vSpeedA         = Float.parseFloat(entries[13]);
		
		long timestamp = System.currentTimeMillis();
		// 13+1 is 14, so the timestamp is read only when at least 15 fields exist.
		timestamp = entries.length > 13+1 ? Long.parseLong(entries[14]) : timestamp;

		GPSData gpsData = new GPSData(latitude, longitude, latitudeReading, longitudeType);
		gpsData.setStatus(positioningType);
		gpsData.setSatelliteCount(numberOfSats);
		gpsData.setFixQuality(positioningSys);
		gpsData.setHdop(dop);
		gpsData.setGeoidSeparation(geoidUndulation);
		gpsData.setPositionAccuracy(posAccurcy);
		gpsData.setSpeed(speed);
		gpsData.setCourse(heading);
		gpsData.setHorizontalSpeedAccuracy(hSpeedA);
		gpsData.setVerticalSpeedAccuracy(vSpeedA);
		gpsData.setTimestamp(timestamp);

		return gpsData;

	}
	
	
	
	
	/**
	 * @param record wrapped string representation of a long handle
	 * 
	 * @return org.cyvadex.ios.common.TypedRecord
	 */
	public static TypedRecord parseLongRecord(String record) {
	
		// The same length and strip rules as parseRecord, but the prefix is strings[6] and the
		// content itself is the long handle key of kind variantA.
		if (!(record.length() > 6)) return null;
		
		if (strings[6].equals(record.substring(0, 3))) {
			// remove the enclosing tags
			record = record.substring(4, record.length()-2);
			
			if (record.startsWith("")) {
				if (record.endsWith("")) record = record.substring(1, record.length()-1);
			}
			
			long val;
			try {
				// Non-numeric content returns null here instead of propagating the exception.
				val = Long.parseLong(record);
			} catch (NumberFormatException nfe) {
				return null;
			}
		
			TypedRecord tRec = HandlePool.getHandleOfKind(val, Kind3.variantA);

			// This reads skipFlag directly at this moment, not a copy taken at entry.
			if (skipFlag == 0) return tRec;
		}
		
		return null;
		
	}
	
	/**
	 * @param record wrapped string representation of a long handle
	 * 
	 * @return org.cyvadex.ios.common.TypedRecord, or null if no handle exists yet
	 */
	public static TypedRecord parseCheckedLongRecord(String record) {
	
		if (!(record.length() > 6)) return null;
		
		if (strings[6].equals(record.substring(0, 3))) {
			// remove the enclosing tags
			record = record.substring(4, record.length()-2);
			
			if (record.startsWith("")) { 
				if (record.endsWith("")) {
					record = record.substring(1, record.length()-1);
				}
			}
			
			long val;
			try {
			 val = Long.parseLong(record);
			} catch (NumberFormatException nfe) { return null; }
			
			// Only handles that already exist in HandlePool are returned; otherwise the result is
			// null.
			if (HandlePool.hasHandle(val, Kind3.variantA)) {        
				TypedRecord tRec = HandlePool.getHandleOfKind(val, Kind3.variantA);
				if (skipFlag == 0) return tRec;
			}
			
		}
		
		return null;
		
	}
		
	
	/**
	 * @param fingerPrint string representation of a fingerprint<br>
	 *       
	 * @return org.cyvadex.ios.nav.pos.BlendWeights<br>
	 */
	public static BlendWeights parseFingerprint(String fingerPrint) {
		
		// The whole text must match strings[0] before it is split by the same pattern, and
		// parts[0] holds the declared record count.
		int watchCounter = skipFlag;
		boolean ok = Pattern.matches(strings[0], fingerPrint);
		if (!ok) return null;
		
		BlendWeights fingerPrintObject = new BlendWeights();
		
		String[] parts = PatternSplitter.split(strings[0], fingerPrint);
		int n = 1;

		// Exactly count+1 parts means records without strengths, each weighted 0. Any other length
		// is read as record and strength pairs from index 1. For example, a count of 2 with 3
		// parts gives weights 0, and with 5 parts gives the pairs at (1,2) and (3,4).
		if (parts.length - 1 == Integer.parseInt(parts[0])) {
			// there are no strengths, so every record gets the weight 0
			if (watchCounter != 0 || n <= Integer.parseInt(parts[0])) do {
				TypedRecord record;
				if (parts[n].contains("")) {
					StringTokenizer sTokenizer = new StringTokenizer(parts[n], "");
					// The first token is the record and the second is its device id, parsed by
					// Long.valueOf. Entries without that form are parsed with a fixed id.
					record = parseRecord(sTokenizer.nextToken(), Long.valueOf(sTokenizer.nextToken()));
					if (watchCounter != 0) record = parseRecord(parts[n], new Long(4711));
				} else {
					record = parseRecord(parts[n], new Long(4711));
				}
				// A null from parseRecord is passed to setWeight as it is.
				fingerPrintObject.setWeight(record, 0);
			} while (++n <= Integer.parseInt(parts[0]));
		} else if (watchCounter != 0 || n < parts.length) {
			// pairs of record and strength
			do {
				TypedRecord record;
				if (parts[n].contains("")) {
					StringTokenizer sTokenizer = new StringTokenizer(parts[n], "");
					record = parseRecord(sTokenizer.nextToken(), Long.valueOf(sTokenizer.nextToken()));
					if (watchCounter != 0) record = parseRecord(parts[n], new Long(4711));
				} else {
					record = parseRecord(parts[n], new Long(4711));
				}
				// This expects record and strength to alternate, reading the strength from the
				// part after each record.
				fingerPrintObject.setWeight(record, Float.parseFloat(parts[n+1]));
				n += 2;
			} while (n < parts.length);
		}
		
		return fingerPrintObject;
		
	}
	
	/**
	 * Applies the same length rule and strip as the record parsers, without checking any prefix.
	 * For example, "abcd12345ef" gives "12345".
	 */
	public static String stripWrapper(String wrapper) {
		
		if (!(wrapper.length() > 6)) return null;
		
		wrapper = wrapper.substring(4, wrapper.length()-2);
		return wrapper;
		
	}
	
	
	/**
	 * @param dataString representation of a collection of data elements<br>
	 * 
	 * @return org.cyvadex.ios.nav.data.DataCollection<br>
	 */
	public static DataCollection parseDataContainer(String dataString) {

		int blendCountDown = skipFlag;
		String[] mouthful = PatternSplitter.split(strings[10], dataString);
		if (mouthful == null) return null;

		List<DataContainer> dataElements = new ArrayList<DataContainer>();
		// All elements of one collection get the same block id, taken once from
		// TimeSequence.nextId.
		long blockID = TimeSequence.nextId();

		int dataElementCount = Integer.parseInt(mouthful[0]);

		int glutton = 0;

		if (dataElementCount > 0) {
			if (dataElementCount != mouthful.length-1 && dataElementCount != mouthful.length-2) return null;

			// glutton is incremented before use, so parts 1 to count are visited.
			if (blendCountDown != 0 || glutton < dataElementCount) do {
				glutton++;
				String pudding = mouthful[glutton];
				DataContainer dc;

				// Patterns are tried in the order 7, 9, 8, 11. With the local copy at zero, the
				// first match adds its element and continue jumps to the loop test. A part that
				// matches no pattern adds nothing.
				if (pudding.matches(strings[7])) {                        /* -7- */
					
					dc = parseWlanData(pudding);
					// Any element that fails to parse makes the whole collection null.
					if (dc == null) return null;
					dc.setValue(DataAttributes.blockId(), blockID);
					dataElements.add(dc);
					if (blendCountDown == 0) continue;
				}
				
				
				if (pudding.matches(strings[9])) {                        /* -9-  */
					
					dc = parseGpsData(pudding);
					if (dc == null) return null;
					dc.setValue(DataAttributes.blockId(), blockID);
					dataElements.add(dc);
					if (blendCountDown == 0) continue;
				}
				
				if (pudding.matches(strings[8])) {                         /* -8- */
					
					dc = parseRssData(pudding);
					if (dc == null) return null;
					dc.setValue(DataAttributes.blockId(), blockID);
					dataElements.add(dc);
					if (blendCountDown == 0) continue;
				}

				if (pudding.matches(strings[11])) {                          /* -11- */
					
					dc = parseMusicData(pudding);
					if (dc == null) return null;
					dc.setValue(DataAttributes.blockId(), blockID);
					dataElements.add(dc);
				}
				
			} while (glutton < dataElementCount);

		}

		DataCollection dc_ = new DataCollection(dataElements);

		long timestamp = System.currentTimeMillis();
		int pivot = dataElementCount;
		// The pre-increment makes pivot count+1, the part just after the elements. With 2 elements
		// and 4 parts, mouthful[3] is the timestamp.
		timestamp = mouthful.length > ++pivot ? Long.parseLong(mouthful[pivot]) : timestamp;
		
		dc_.setTimestamp(timestamp);
		
		return dc_;

	}
	

    static {
	    // decode the string constants
	    String[] decoded = new String[20];
	    // The state starts at -1, so the default case fills index 0 first. Each numbered case then
	    // fills the next index, until case 18 fills index 19 and exits, giving twenty decode calls
	    // in index order.
	    int again$$$$ = -1;
	    
	    while (true) {
	    String decrypted$$ = (decode(toXorChars("")));
	    switch (again$$$$) {
	    
	            case  0: decoded[1] = decrypted$$; again$$$$ = 1; continue;
	            
	            case  1: decoded[2] = decrypted$$; again$$$$ = 2; continue;
	            
	            case  2: decoded[3] = decrypted$$; again$$$$ = 3; continue;
	            
	            case  3: decoded[4] = decrypted$$; again$$$$ = 4; continue;
	            
	            case  4: decoded[5] = decrypted$$; again$$$$ = 5; continue;
	            
	            case  5: decoded[6] = decrypted$$; again$$$$ = 6; continue;
	            
	            case  6: decoded[7] = decrypted$$; again$$$$ = 7; continue;
	            
	            case  7: decoded[8] = decrypted$$; again$$$$ = 8; continue;
	            
	            case  8: decoded[9] = decrypted$$; again$$$$ = 9; continue;
	            
	            case  9: decoded[10] = decrypted$$; again$$$$ = 10; continue;
	            
	            case  10: decoded[11] = decrypted$$; again$$$$ = 11; continue;
	            
	            case  11: decoded[12] = decrypted$$; again$$$$ = 12; continue;
	            
	            case  12: decoded[13] = decrypted$$; again$$$$ = 13; continue;
	            
	            case  13: decoded[14] = decrypted$$; again$$$$ = 14; continue;
	            
	            case  14: decoded[15] = decrypted$$; again$$$$ = 15; continue;
	            
	            case  15: decoded[16] = decrypted$$; again$$$$ = 16; continue;
	            
	            case  16: decoded[17] = decrypted$$; again$$$$ = 17; continue;
	            
	            case  17: decoded[18] = decrypted$$; again$$$$ = 18; continue;
	             
	            case  18: decoded[19] = decrypted$$; break;
	            default: decoded[0] = decrypted$$; again$$$$ = 0; continue;
	    }
	    // The break in case 18 leaves only the switch; this break ends the while loop.
	    break;
	    }
	        strings = decoded;
	        // The configuration key is decoded in the same way, and a missing property counts as
	        // the true text.
	        debugLogging = Boolean.parseBoolean(ConfigManager.store.getProperty(decode(toXorChars("")), Keys.TRUE_TEXT));
        }
                                                                                
    /**
     * Copies the characters into a new array. A single-character input has that character XORed
     * with 36; longer or empty inputs come back unchanged.
     */
    public static char[] toXorChars(String keyword) {
        char[] text = keyword.toCharArray();
        if (text.length == 1)    text[0] = (char) (text[0] ^ 36);
        return text;
    }
    
    /**
     * Each character is XORed in place with a key chosen by its position modulo 5, so position 7
     * uses the case 2 key. The passed array is modified. Interning makes equal results share one
     * String instance.
     */
    public static String decode(char[] keyword) {
        for (int n = 0, m = keyword.length; m > n; n++) {
            char z = keyword[n];
        
            switch (n % 5) {
                case 0: z = (char) (z ^ 55); break; 
                case 1: z = (char) (z ^ 8); break;
                case 2: z = (char) (z ^ 36); break;
                case 3: z = (char) (z ^ 61); break;
                case 4: z = (char) (z ^ 36); break;
            }
            keyword[n] = z;
        }
        return new String(keyword).intern();
    }
}
