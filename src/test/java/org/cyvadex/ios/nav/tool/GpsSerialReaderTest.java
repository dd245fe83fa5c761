package org.cyvadex.ios.nav.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * NMEA sentences read from a serial port (the native library's stand-in reads the port's device file) and handed to
 * the sentence parser. The port name, the baud rate and the parser's texts (sentence tags, checksum marker) are
 * hidden (empty) strings: the port is the file named by the one option value, and no sentence passes the checksum
 * check, so the reader counts every sentence as rejected and its GPS data stays without a fix.
 */
public class GpsSerialReaderTest {

	private static final String[] NMEA = {
		"$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
		"$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A",
		"$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48",
		"$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39",
		"$GPGGA,123520,4807.040,N,01131.002,E,1,08,0.9,545.6,M,46.9,M,,*4A",
		"$GPRMC,123520,A,4807.040,N,01131.002,E,022.4,084.4,230394,003.1,W*63",
		"$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48",
		"$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75",
	};

	private final File port = new File("4800");

	@Before
	public void recordedPort() throws IOException {
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", port.getName());
		try (FileWriter out = new FileWriter(port)) {
			for (String sentence : NMEA) {
				out.write(sentence + "\r\n");
			}
		}
	}

	@After
	public void clean() {
		port.delete();
		ConfigManager.store.reset();
	}

	@Test
	public void readsSentencesFromTheSerialPortIntoTheParser() throws InterruptedException {
		GpsSerialReader reader = new GpsSerialReader();
		assertEquals(port.getName(), GpsSerialReader.getPortName(reader));
		assertTrue(reader.isOk());
		// opening samples the first lines of the port
		assertEquals(5, reader.frameParser.totalCount);

		assertTrue(reader.start());
		for (int i = 0; i < 500 && reader.frameParser.totalCount < NMEA.length; i++) {
			Thread.sleep(10);
		}
		reader.stop();
		reader.update(1000);
		reader.shutdown();

		assertEquals(NMEA.length, reader.frameParser.totalCount);
		assertEquals(NMEA.length, reader.frameParser.rejectCount);
		assertEquals(0, reader.frameParser.acceptCount);
		assertFalse(reader.navData.isFlag());
		assertEquals(0.0, reader.gpsData.getLatitude(), 0);
		assertTrue(reader.errorCount > 0);
	}

	@Test
	public void statsRecordsCompareEqualOnlyWhenTheirStatisticsMatch() {
		StatsRecord still = new StatsRecord(0f, 0f, 9.8f, 0.1f, 0.1f, 0.1f, 0.2f, 0.2f, 0.2f, 0f, 0f, 98f, 1f, "s1", "still");
		StatsRecord walking = new StatsRecord(1f, 2f, 9f, 2f, 2f, 3f, 5f, 5f, 6f, 10f, 20f, 90f, 1f, "s2", "walk");
		java.util.TreeSet<StatsRecord> set = new java.util.TreeSet<StatsRecord>();
		set.add(still);
		set.add(walking);
		assertEquals(2, set.size());
		assertEquals(0, still.compareTo(new StatsRecord(0f, 0f, 9.8f, 0.1f, 0.1f, 0.1f, 0.2f, 0.2f, 0.2f, 0f, 0f, 98f, 1f, "s3", "still")));
	}
}
