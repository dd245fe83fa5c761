package org.cyvadex.ios.info;

/**
 * Informacja o wersji artefaktu.
 */
public class MobileLocatorAndroidInfo implements org.cyvadex.ios.info.Info {
	/**
	 * Liczba porządkowa wydania.
	 */
	public static final int ARTIFACT_MAJOR = 2;

	public int getMajor() {
		return ARTIFACT_MAJOR;
	}

	/**
	 * Liczba porządkowa wersji.
	 */
	public static final int ARTIFACT_MINOR = 2;

	public int getMinor() {
		return ARTIFACT_MINOR;
	}

	/**
	 * Liczba porządkowa buildu.
	 */
	public static final int ARTIFACT_BUILD = 2;

	public int getBuild() {
		return ARTIFACT_BUILD;
	}

	/**
	 * Kod wydania.
	 */
	public static final String ARTIFACT_VIEW = "";

	public String getView() {
		return ARTIFACT_VIEW;
	}

	/**
	 * Wersja literowa artefaktu.
	 */
	public final static String version = decode("");

	/**
	 * Dostawca artefaktu.
	 */
	public static final String ARTIFACT_VENDOR = decode("");

	public String getVendor() {
		return ARTIFACT_VENDOR;
	}

	/**
	 * Data kompozycji bieżącego artefaktu/wydania.
	 */
	public static final String ARTIFACT_DATE = decode("");

	/**
	 * Nazwa artefaktu.
	 */
	public static final String ARTIFACT_NAME = decode("");

	public String getName() {
		return ARTIFACT_NAME;
	}

	/**
	 * Wersja natywna artefaktu.
	 */
	public static final String ARTIFACT_NATIVE = decode("");

	/**
	 * Rodzaj pakietu artefaktu.
	 */
	public static final String ARTIFACT_PACKAGE = decode("");

	public String getVersion() {
		return version;
	}

	public String getDate() {
		return ARTIFACT_DATE;
	}

	public String getNative() {
		return ARTIFACT_NATIVE;
	}

	// Odszyfrowuje napis zapisany w kodzie.
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 1;
				break;
			case 1:
				key = 20;
				break;
			case 2:
				key = 28;
				break;
			case 3:
				key = 23;
				break;
			default:
				key = 15;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
