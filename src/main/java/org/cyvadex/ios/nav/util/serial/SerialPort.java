package org.cyvadex.ios.nav.util.serial;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Wrapper oko klase koja pristupa portu
 */
public class SerialPort {

	public final int baudRate = 4800;
	public final int dataBits = 8;
	public int stopBits = 1;
	public final int parity = 0;

	/**
	 * Konstruktor. Učitava konfiguraciju
	 */
	public SerialPort() {
		int flag = retryCount;
		stopBits = Integer.parseInt(ConfigManager.store.getString(stringTable[1], ""));
		if (flag != 0)
			AbstractService.flagCounter++;
	}

	/**
	 * Otvaranje porta
	 * @param port Naziv porta
	 * @param baudRate Brzina porta
	 * @param dataBits Broj bita podataka
	 * @param stopBits Broj stop bita
	 * @param parity Paritet
	 * @return handle porta
	 */
	public int openPort(String port, int baudRate, int dataBits, int stopBits,
			int parity) {
		int flag = retryCount;
		int r = SerialNativeAccess.openSerialPort(port, baudRate, dataBits,
				stopBits, parity);

		if (r >= 0)
			return r;

		/*
		 * Pokušaj da otvoriš naziv porta bez dela posle poslednjeg ':'
		 */
		if (port != null && port.endsWith("")) {
			port = port.substring(0, port.lastIndexOf(':'));
			r = SerialNativeAccess.openSerialPort(port,
					baudRate, dataBits, stopBits, parity);

			if (r >= 0)
				return r;
		}

		/*
		 * U slučaju da naziv porta nema prefiks pokušaj da otvoriš naziv sa prefiksom
		 */
		if (port != null && !port.startsWith(stringTable[0])) {
			r = SerialNativeAccess.openSerialPort(stringTable[0] + port, baudRate, dataBits,
					stopBits, parity);

			if (r >= 0)
				return r;
		}

		if (AbstractService.flagCounter != 0) {
			flag++;
			retryCount = flag;
		}

		return r;
	}

	/**
	 * Pisanje na port
	 * @param port Naziv porta
	 * @param data Buffer
	 * @return result
	 */
	public int writePort(String port, byte[] data) {
		return SerialNativeAccess.writeSerialPort(port, data);
	}

	/**
	 * Čitanje sa porta
	 * @param port Naziv porta
	 * @return Buffer
	 */
	public byte[] readPort(String port) {
		return SerialNativeAccess.readSerialPort(port);
	}

	/**
	 * Zatvaranje porta
	 * @param port Naziv porta
	 * @return result
	 */
	public int closePort(String port) {
		return SerialNativeAccess.closeSerialPort(port);
	}

	public static final String[] stringTable;
	static {
		// obfuskovan kod
		{
			int len;
			int i;
			char[] data;
			int[] xorKey = { 63, 68, 16, 54, 93 };

			String[] ST = new String[2];
			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[0] = new String(data).intern();

			data = "".toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				char c = data[i];
				data[i] = (char) (c ^ xorKey[i % xorKey.length]);
			}
			ST[1] = new String(data).intern();

			stringTable = ST;
		}
	}

	public static int retryCount = 0;

}
