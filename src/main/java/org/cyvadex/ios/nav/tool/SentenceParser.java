package org.cyvadex.ios.nav.tool;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class SentenceParser {
	/** Number of accepted sentences */
	public int acceptCount = 0;

	/** The total number of sentences for which the validity was checked */
	public int totalCount = 0;

	/**
	 * The total number of sentences for which the validity was determined
	 * incorrect
	 */
	public int rejectCount = 0;

	/**
	 * Number of parses that ended with an error
	 */
	public int errorCount = 0;

	/** The index of the field last parsed */
	public int fieldIndex = 0;

	/** Date format used to parse sentences */
	public final DateFormat dateFormat = new SimpleDateFormat(
			SentenceParser.constants[0]);

	/** String constants used in this class */
	public static final String[] constants = new String[] {
			decode(""), // index 0
			decode(""), // 1
			decode(""), // 2
			decode(""), // 3
			decode(""), // 4
			decode(""), // 5
			decode(""), // 6
			decode(""), // 7
			decode(""), // 8
			decode(""), // 9
			decode(""), // 10
			decode("") // 11
	};

	public static final Logger log = Logger.getLogger(SentenceParser.class);

	/**
	 * Removes the XOR mask from a stored string constant
	 * 
	 * @param masked
	 *            masked form of the constant
	 * 
	 * @return the plain constant
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int idx = 0; chars.length > idx; idx++) {
			int key;
			switch (idx % 5) {
			case 0:
				key = 124;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 73;
				break;
			case 3:
				key = 79;
				break;
			default:
				key = 120;
				break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Parses the fields of a position sentence
	 * 
	 * @param fields
	 *            parsed fields of the NMEA sentence.
	 * 
	 * @return TaggedValue with position data
	 */
	private TaggedValue parsePositionFields(String[] fields) {
		TaggedValue result = new TaggedValue(1, false);
		// The index of the field being parsed is kept for error reporting
		fieldIndex = 2;

		if (fields[2] == null || fields[2].length() <= 3) {
			result.setLatitude(0.0);
		} else {
			double value = 0.0;
			value = value + Double.parseDouble(fields[2].substring(0, 2));
			value = value + (Double.parseDouble(fields[2].substring(2)) / 60.0);
			result.setLatitude(value);
		}
		fieldIndex = 3;
		if (fields[3] == null || fields[3].length() <= 0) {
			result.setLatitudeHemisphere('U');
		} else {
			result.setLatitudeHemisphere(fields[3].charAt(0));
		}
		fieldIndex = 4;
		if (fields[4] == null || fields[4].length() <= 3) {
			result.setLongitude(0.0);
		} else {
			double value = 0.0;
			value = value + Double.parseDouble(fields[4].substring(0, 3));
			value = value + (Double.parseDouble(fields[4].substring(3)) / 60.0);
			result.setLongitude(value);
		}
		fieldIndex = 5;
		if (fields[5] == null || fields[5].length() <= 0) {
			result.setLongitudeHemisphere('U');
		} else {
			result.setLongitudeHemisphere(fields[5].charAt(0));
		}
		fieldIndex = 6;
		if (fields[6] == null || fields[6].length() <= 0) {
			result.setFixQuality((byte) 0);
		} else {
			result.setFixQuality(Byte.parseByte(fields[6]));
		}
		if (fields[7] == null || fields[7].length() <= 0) {
			result.setSatelliteCount((byte) 0);
		} else {
			result.setSatelliteCount(Byte.parseByte(fields[7]));
		}
		fieldIndex = 8;
		if (fields[8] == null || fields[8].length() <= 0) {
			result.setHdop(0.0f);
		} else {
			result.setHdop(Float.parseFloat(fields[8]));
		}
		fieldIndex = 9;
		if (fields[9] == null || fields[9].length() <= 0) {
			result.setAltitude(Float.MAX_VALUE);
		} else {
			result.setAltitude(Float.parseFloat(fields[9]));
		}
		fieldIndex = 11;
		if (fields[11] == null || fields[11].length() <= 0) {
			result.setGeoidSeparation(Float.MAX_VALUE);
		} else {
			result.setGeoidSeparation(Float.parseFloat(fields[11]));
		}

		// All fields parsed for this sentence - mark it as valid
		result.setFlag(true);
		return result;
	}

	/**
	 * Splits delimited string into "fields"
	 * 
	 * @param sentence
	 *            delimited input string
	 * @param delimiter
	 *            unused
	 * 
	 * @return array of strings split from the input
	 */
	private String[] splitFields(String sentence, String delimiter) {
		StringTokenizer tokenized = new StringTokenizer(sentence, "",
				true);

		String[] fields = new String[tokenized.countTokens()];

		for (int idx = 0; fields.length > idx; idx++) {
			fields[idx] = tokenized.nextToken();
		}

		String[] result = new String[fields.length];

		int resultIdx = 0;
		for (int fieldIdx = 0; fields.length > fieldIdx; fieldIdx++) {
			if (fields[fieldIdx].equals("")) {
				resultIdx++;
			} else {
				result[resultIdx] = fields[fieldIdx];
			}
		}
		return result;
	}

	/**
	 * Parses the fields of a time and position sentence
	 * 
	 * @param fields
	 *            parsed fields of the NMEA sentence.
	 * 
	 * @return TaggedValue with position data
	 */
	private TaggedValue parseTimeFields(String[] fields) throws ParseException {
		TaggedValue result = new TaggedValue(2, false);

		fieldIndex = 1;
		if (fields[1] == null || fields[1].length() <= 6 || fields[9] == null
				|| fields[9].length() <= 5) {
			result.setTime(0L);
		} else {
			// Date field followed by time field
			result.setTime(dateFormat.parse(
					fields[9] + fields[1]).getTime());
		}
		fieldIndex = 2;
		if (fields[2] == null || fields[2].length() <= 0) {
			result.setStatus('U');
		} else {
			result.setStatus(fields[2].charAt(0));
		}
		fieldIndex = 3;
		if (fields[3] == null || fields[3].length() <= 3) {
			result.setLatitude(0.0);
		} else {
			double value = 0.0;
			value = value + Double.parseDouble(fields[3].substring(0, 2));
			value = value + (Double.parseDouble(fields[3].substring(2)) / 60.0);
			result.setLatitude(value);
		}
		fieldIndex = 4;
		if (fields[4] == null || fields[4].length() <= 0) {
			result.setLatitudeHemisphere('U');
		} else {
			result.setLatitudeHemisphere(fields[4].charAt(0));
		}
		fieldIndex = 5;
		if (fields[5] == null || fields[5].length() <= 3) {
			result.setLongitude(0.0);
		} else {
			double value = 0.0;
			value = value + Double.parseDouble(fields[5].substring(0, 3));
			value = value + (Double.parseDouble(fields[5].substring(3)) / 60.0);
			result.setLongitude(value);
		}
		fieldIndex = 6;
		if (fields[6] == null || fields[6].length() <= 0) {
			result.setLongitudeHemisphere('U');
		} else {
			result.setLongitudeHemisphere(fields[6].charAt(0));
		}
		fieldIndex = 7;
		if (fields[7] == null || fields[7].length() <= 0) {
			result.setSpeed(0.0f);
		} else {
			// Convert to km/h
			result.setSpeed(Float.parseFloat(fields[7]) * 1.852f);
		}
		fieldIndex = 8;
		if (fields[8] == null || fields[8].length() <= 0) {
			result.setCourse(0.0f);
		} else {
			result.setCourse(Float.parseFloat(fields[8]));
		}
		// End of sentence parsing - mark this sentence as valid
		result.setFlag(true);
		return result;
	}

	/**
	 * Validates checksum of an incoming NMEA sentence by reconstructing
	 * checksum from the sentence body and matching it against the checksum in
	 * the sentence.
	 * 
	 * @param sentence
	 *            binary representation of the sentence
	 * 
	 * @return true if the sentence is valid, false otherwise
	 */
	private boolean verifyChecksum(byte[] sentence) {
		try {
			byte markerByte = "".getBytes()[0];
			// Locate the checksum marker; a missing marker ends in an exception
			int markerIdx = 0;
			while (markerIdx < sentence.length && sentence[markerIdx] != markerByte) {
				markerIdx++;
			}
			byte[] checkSumBytes = new byte[] { sentence[markerIdx + 1],
					sentence[markerIdx + 2] };
			/* Compute checksum over the sentence */
			int checksum = sentence[1]; // Skip the leading character
			for (int idx = 2; idx < markerIdx; idx++) {
				checksum ^= sentence[idx];
			}
			/* Now parse checksum */
			int sentenceSum = Integer.decode(constants[11]+new String(checkSumBytes));
			return (checksum == sentenceSum);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Parses the fields of a heading sentence
	 * 
	 * @param fields
	 *            parsed fields of the NMEA sentence.
	 * 
	 * @return TaggedValue with heading data
	 */
	private TaggedValue parseHeadingFields(String[] fields) {
		TaggedValue result = new TaggedValue(3, false);

		fieldIndex = 1;
		if (fields[1] == null || fields[1].length() <= 0) {
			result.setCourse(0.0f);
		} else {
			result.setCourse(Float.parseFloat(fields[1]));
		}
		fieldIndex = 7;
		if (fields[7] == null || fields[7].length() <= 0) {
			result.setSpeed(0.0f);
		} else {
			result.setSpeed(Float.parseFloat(fields[7]));
		}
		// Sentence ends - mark it as valid
		result.setFlag(true);
		return result;
	}

	/**
	 * Performs parsing of the sentence and extracting its readings
	 * 
	 * @param sentence
	 *            binary representation of the NMEA sentence
	 * 
	 * @return TaggedValue with tag type and the raw sentence
	 */
	public TaggedValue parseSentence(byte[] sentence) {
		TaggedValue result = null;
		totalCount++;
		if ((sentence == null) || (sentence.length < 10)) {
			return new TaggedValue(-1, false);
		}
		if (!verifyChecksum(sentence)) {
			log.trace(constants[6]
					+ new String(sentence) + separator());
			rejectCount++;
			return new TaggedValue(-1, false);
		}
		try {
			/* Field splitting */
			String[] fields = splitFields(
					new String(sentence), "");

			String tag = fields[0];
			if (tag == null) {
				result = new TaggedValue(-1, false);
			}
			/* Process time and position sentence */
			else if (constants[7].equals(tag)) {
				result = parseTimeFields(fields);
			} else if (constants[4].equals(tag)) {
				result = parsePositionFields(fields);
			} else if (constants[8].equals(tag)) {
				result = parseHeadingFields(fields);
			} else if (tag.startsWith(constants[2])) {
				result = new TaggedValue(100, true);
			} else {
				result = new TaggedValue(-1, false);
			}
			/* Attach the raw sentence to the data tag */
			result.setSentence(sentence);
			if (result.isFlag()) {
				acceptCount++;
				log.trace(constants[5]
						+ new String(sentence) + separator());
				return result;
			}

			log.trace(constants[3]
					+ new String(sentence) + separator());
		} catch (Exception e) {
			try {
				errorCount++;
				log.error(constants[1] + e.getClass().toString()+" "+e.getLocalizedMessage()
						+ constants[9] + fieldIndex + constants[10]
						+ new String(sentence));
				result = new TaggedValue(-1, false, sentence);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	private String separator() {
		return " ";
	}
}
