package org.cyvadex.ios.nav.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.util.serial.SerialPort;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Steps counted from acceleration: each stretch above gravity whose peak and mean pass the thresholds is a step;
 * sensor noise around gravity is none.
 */
public class AccelStepDetectorTest {

	@Before
	@After
	public void clean() {
		ConfigManager.store.reset();
	}

	/** Feeds the magnitude gravity + amplitude * sin(2 pi f t), sampled at 50 Hz for the given seconds. */
	private static int feed(AccelStepDetector detector, double amplitude, double hz, double seconds) {
		int steps = 0;
		for (int i = 0; i < seconds * 50; i++) {
			double t = i / 50.0;
			double z = 9.80665 + amplitude * Math.sin(2 * Math.PI * hz * t + 0.1);
			if (detector.accept(0, 0, z, (long) (t * 1000))) {
				steps++;
			}
		}
		return steps;
	}

	@Test
	public void countsStepsOfAWalk() {
		AccelStepDetector detector = new AccelStepDetector();
		assertEquals(0, feed(detector, 0.1, 2, 3));
		assertEquals(10, feed(detector, 2, 2, 5));
		assertEquals(10, detector.peakCount);
		assertTrue(detector.getLocators().length > 2);
		assertEquals(0, feed(detector, 0.1, 2, 3));
		detector.reset();
		assertEquals(0, detector.peakCount);
	}

	/** Stopping the dispatcher wakes it from its wait for a record, so its thread ends. */
	@Test
	public void stoppedResultDispatcherEnds() throws InterruptedException {
		ResultDispatcher dispatcher = new ResultDispatcher(new NavThreadService());
		Thread thread = new Thread(dispatcher);
		thread.start();
		while (thread.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		dispatcher.stop();
		thread.join(1000);
		boolean ended = !thread.isAlive();
		thread.interrupt();
		assertTrue(ended);
	}

	/** The sample collector waits its delay before it reads the port: a line the port sends meanwhile is collected. */
	@Test
	public void sampleCollectorReadsAfterItsDelay() throws Exception {
		File port = new File("9600");
		new FileWriter(port).close();
		try {
			ConfigManager.store.putProperty("", port.getName());
			SerialPort serial = new SerialPort();
			assertEquals(1, serial.openPort(port.getName(), 9600, 8, 1, 0));
			SampleCollector collector = new SampleCollector(new GpsSerialReader(), serial, port.getName(), 1000);
			collector.start();
			Thread.sleep(200);
			try (FileWriter out = new FileWriter(port)) {
				out.write("$GPGGA,123519\r\n");
			}
			byte[][] samples = collector.awaitSamples();
			serial.closePort(port.getName());
			assertNotNull(samples);
			assertEquals("$GPGGA,123519", new String(samples[0]));
		} finally {
			port.delete();
		}
	}
}
