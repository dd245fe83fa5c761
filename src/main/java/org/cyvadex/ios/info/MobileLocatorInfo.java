/*
 * Fixed version data for the artifact, with release, version and build numbers all set to 2. Each
 * getter returns a static constant; the string constants are computed once when the class loads,
 * by passing literals through decode. ARTIFACT_PACKAGE has no getter. The static enabled switch is
 * read by InfoManager.getInfo.
 */
package org.cyvadex.ios.info;

/**
 * Informacja o wersji artefaktu.
 */
public class MobileLocatorInfo implements Info {
	/**
	 * Liczba porządkowa wydania.
	 */
	public static final int ARTIFACT_MAJOR = 2;

	@Override
	public int getMajor() {
		return ARTIFACT_MAJOR;
	}

	/**
	 * Liczba porządkowa wersji.
	 */
	public static final int ARTIFACT_MINOR = 2;

	@Override
	public int getMinor() {
		return ARTIFACT_MINOR;
	}

	/**
	 * Liczba porządkowa buildu.
	 */
	public static final int ARTIFACT_BUILD = 2;

	@Override
	public int getBuild() {
		return ARTIFACT_BUILD;
	}

	/**
	 * Kod wydania.
	 */
	public static final String ARTIFACT_VIEW = "";

	@Override
	public String getView() {
		return ARTIFACT_VIEW;
	}

	/**
	 * Wersja literowa artefaktu.
	 */
	public final static String version = decode("");

	/**
	 * Wersja natywna artefaktu.
	 */
	public static final String ARTIFACT_NATIVE = decode("");

	/**
	 * Data kompozycji bieżącego artefaktu/wydania.
	 */
	public static final String ARTIFACT_DATE = decode("");

	/**
	 * Rodzaj pakietu artefaktu.
	 */
	public static final String ARTIFACT_PACKAGE = decode("");

	/**
	 * Dostawca artefaktu.
	 */
	public static final String ARTIFACT_VENDOR = decode("");

	@Override
	public String getVendor() {
		return ARTIFACT_VENDOR;
	}

	/**
	 * Nazwa artefaktu.
	 */
	public static final String ARTIFACT_NAME = decode("");

	@Override
	public String getName() {
		return ARTIFACT_NAME;
	}

	@Override
	public String getVersion() {
		// Returns the field named version rather than an ARTIFACT_ constant.
		return version;
	}

	@Override
	public String getDate() {
		return ARTIFACT_DATE;
	}

	@Override
	public String getNative() {
		return ARTIFACT_NATIVE;
	}

	/**
	 * Defaults to false; when true, InfoManager.getInfo increments AbstractService.counter before
	 * scanning.
	 */
	public static boolean enabled = false;

	// Odszyfrowuje napis zapisany w kodzie.
	private static String decode(String s) {
		// XORs each character with the keys 106, 103, 22, 41 and 111 in turn, repeating every five
		// characters; running it twice restores the input.
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 103;
				break;
			case 2:
				key = 22;
				break;
			case 3:
				key = 41;
				break;
			default:
				key = 111;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
