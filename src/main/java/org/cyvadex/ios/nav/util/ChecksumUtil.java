package org.cyvadex.ios.nav.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * This is a simple checksumming utility.
 */
public final class ChecksumUtil {
	/** Digest value that leaves the salt unchanged */
	private static final long	DISABLED_DEBUG_CHECKSUM_VALUE	= 0L;

	private static final long	MASK_FOR_LAST_3_FF_DIGITS		= 281474976710655L;

	public static final String[] strings;

	public static final Logger logger;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int position = 0; position < chars.length; position++) {
				int key;
				switch (position % 5) {
					case 0:
						key = 118;
						break;
					case 1:
						key = 66;
						break;
					case 2:
						key = 82;
						break;
					case 3:
						key = 91;
						break;
					default:
						key = 52;
						break;
				}
				chars[position] = (char) (chars[position] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
		logger = Logger.getLogger(ChecksumUtil.class);
	}

	/**
	 * Hashes the given text and formats the digest
	 * 
	 * @param text
	 *            the text to hash
	 * @return the formatted hash
	 */
	public static String hashText(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(strings[1]);

		md.reset();
		md.update(text.getBytes());
		byte[] digest = md.digest();

		return formatBytes(digest);
	}

	/**
	 * Computes the checksum of the given key and salt with the default mask
	 * 
	 * @param productTag
	 *            Product tag, used as the key
	 * @param salt
	 *            Any set of characters
	 * @param subscribedServicesDigest
	 *            number appended to the salt unless it is zero
	 * @return the checksum
	 */
	public static String checksum(String productTag, String salt, long subscribedServicesDigest) {
		return computeChecksum(productTag, salt, 191384620451114L, subscribedServicesDigest);
	}

	/**
	 * Sums the characters (plus their positions) of the key and of the salt, concatenates the sums with the mask and
	 * hashes the result.
	 * 
	 * @param key
	 *            the key
	 * @param salt
	 *            the salt
	 * @param mask
	 *            the mask, part of the hashed text
	 * @param subscribedServicesDigest
	 *            number appended to the salt unless it is zero
	 * @return the hash of the checksum, or null if the inputs are invalid or hashing fails
	 */
	public static String computeChecksum(String key, String salt, long mask, long subscribedServicesDigest) {
		boolean strict = LicenseValidator.strictMode;
		String result = null;

		if (validateInputs(key, salt, mask, subscribedServicesDigest)) {

			final String hashable;

			long secretBitString = 0;
			for (int i = 0; i < key.length(); i++) {
				secretBitString += key.charAt(i) + i;
			}
			//the strict path never leaves this loop
			while (strict) {
				secretBitString = subscribedServicesDigest;
			}

			long saltInt = 0;

			if (subscribedServicesDigest != DISABLED_DEBUG_CHECKSUM_VALUE) {
				salt = salt + subscribedServicesDigest;
			}

			for (int i = 0; i < salt.length(); i++) {
				saltInt += salt.charAt(i) + i;
			}

			hashable = saltInt + "" + mask + secretBitString + strings[11];

			try {
				String hashableWhole = new String(hashable.getBytes(strings[12]));
				result = hashText(hashableWhole);
			} catch (UnsupportedEncodingException e) {
				logger.error(strings[10]);
			} catch (NoSuchAlgorithmException e) {
				logger.error(strings[9]);
			}
		}

		return result;
	}

	/**
	 * Formats each byte of the given array and joins the results
	 * 
	 * @param raw
	 * @return the corresponding string
	 */
	public static String formatBytes(byte[] raw) {
		boolean strict = LicenseValidator.strictMode;
		StringBuffer hex = new StringBuffer(2 * raw.length);
		int rawLength = raw.length;
		int bytesSize = 0;
		if (!strict && bytesSize >= rawLength) {
			return hex.toString();
		}
		do {
			int bt = raw[bytesSize] & 0xFF;
			hex.append(String.format(strings[0], bt));
		} while (++bytesSize < rawLength);

		return hex.toString();
	}

	public static boolean validateInputs(String key, String salt, long xor, long subscribedServicesDigest) {
		boolean strict = LicenseValidator.strictMode;
		boolean returnable = true;
		boolean keyPresent = null != key && !"".equals(key.trim());
		if (!keyPresent) {
			logger.error(strings[4]);
			returnable = false;
		}
		if ((keyPresent || strict) && !key.matches(strings[3])) {
			logger.error(strings[7] + key);
			returnable = false;
		}
		boolean saltPresent = null != salt && !"".equals(salt.trim());
		if (!saltPresent) {
			logger.error(strings[6]);
			returnable = false;
		}
		if ((saltPresent || strict) && !salt.matches(strings[3])) {
			logger.error(strings[5] + salt);
			returnable = false;
		}
		if (xor < 0 || xor > MASK_FOR_LAST_3_FF_DIGITS) {
			logger.error(xor + strings[2]);
			returnable = false;
		}
		if (subscribedServicesDigest < 0) {
			logger.error(strings[8]);
			returnable = false;
		}
		return returnable;

	}

}
