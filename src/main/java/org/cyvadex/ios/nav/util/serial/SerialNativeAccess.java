package org.cyvadex.ios.nav.util.serial;

/**
 * Klasa za nativni pristup serijskom portu.
 */
public class SerialNativeAccess {

	/**
	 * Otvaranje serijskog porta.
	 * @param port Naziv serijskog porta
	 * @param baudRate Brzina serijskog porta
	 * @param dataBits Broj bita podataka
	 * @param stopBits Broj stop bita
	 * @param parity Paritet
	 * @return Rezultat nativnog poziva; negativna vrednost znači neuspeh.
	 */
	public static native int openSerialPort(java.lang.String port,
			int baudRate, int dataBits, int stopBits, int parity);

	/**
	 * Slanje poruke na serijski port.
	 * @param device Naziv serijskog porta
	 * @param bytes Bajtovi serijske poruke
	 * @return Rezultat nativnog poziva.
	 */
	public static native int writeSerialPort(java.lang.String device,
			byte[] bytes);

	/**
	 * Zatvaranje serijskog porta.
	 * @param device Naziv serijskog porta
	 * @return Rezultat nativnog poziva.
	 */
	public static native int closeSerialPort(java.lang.String device);

	/**
	 * Čitanje sa serijskog porta.
	 * @param device Naziv serijskog porta
	 * @return Pročitani bajtovi.
	 */
	public static native byte[] readSerialPort(java.lang.String device);

	/**
	 * Statički blok za učitavanje biblioteke sa nativnim kodom
	 */
	static {
		// obfuskovan kod
		{
			int len;
			int i;
			char[] data = "".toCharArray();
			int[] xorKey = { 91, 116, 120, 56, 121 };
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}

			System.loadLibrary(new String(data).intern());
		}
	}

}
