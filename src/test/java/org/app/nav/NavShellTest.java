package org.app.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.Category;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.nav.dev.wlan.WiFiDeviceImplSim;
import org.cyvadex.ios.nav.tool.CommandProcessorBinder;
import org.junit.After;
import org.junit.Test;

/**
 * The shell job: the command processor registers the command groups of the running services (navigation service,
 * converter) and runs their commands for a client of its socket. The first commit's commands have hidden (empty)
 * names; the commands with plain names are reached here.
 */
public class NavShellTest {

	NavigationEngineImpl engine;
	NavigationService converter;
	CommandProcessorBinder binder;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@After
	public void stop() {
		if (binder != null)
			binder.shutdown();
		if (converter != null)
			converter.shutdown();
		engine.shutdown();
		DeviceRegistry.clear();
		ConfigManager.store.reset();
	}

	@Test(timeout = 20000)
	public void commandsOfTwoGroupsAnswerOverTheSocket() throws Exception {
		ConfigManager.store.reset();
		engine = new NavigationEngineImpl();
		assertTrue(engine.isOk());
		// every setting key is a hidden (empty) string, so all share one value: the converter's record server port
		// while it is made, none when it starts (no line server host), the shell port while the shell starts
		ConfigManager.store.putProperty("", Integer.toString(freePort()));
		converter = new NavigationService();
		ConfigManager.store.removeProperty("");
		assertTrue(converter.isOk());
		int port = freePort();
		ConfigManager.store.putProperty("", Integer.toString(port));
		binder = new CommandProcessorBinder();
		assertTrue(binder.isOk());
		ConfigManager.store.removeProperty("");
		// the WLAN device of the library's startup, whose handle labels a record
		DeviceRegistry.devices.put("0", new WiFiDeviceImplSim("", 0, null, Category.replayFile));
		try (Socket s = new Socket("127.0.0.1", port)) {
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out.println("location");
			assertEquals(NavDataFormat.format(engine.getLocation()), in.readLine());
			// the converter's group: a position the parser cannot read answers the usage
			out.println("wlanlocation");
			assertEquals("wlanlocation <position>", in.readLine());
			// commands with an argument parse it as a record; with the hidden (empty) tables no record reads, so each
			// answers its usage and the connection stays open
			out.println("location 3301");
			assertEquals("location [<record>]", in.readLine());
			out.println("between 3301 3302");
			assertEquals("between <record> <record>", in.readLine());
			out.println("nothing");
			assertEquals("nothing", in.readLine());
		}
	}

	@Test
	public void dumpOfOneLineEndsAfterLoggingItWithTheMessageHandlerEnabled() {
		engine = new NavigationEngineImpl();
		MessageHandler.enabled = true;
		try {
			StringWriter answer = new StringWriter();
			// a plain line names no record, so no WLAN device is needed to dump it
			assertFalse(new DumpCommand(new LoggingNavSink()).execute(new String[] { "<tx hello>" }, new PrintWriter(answer), null));
			assertEquals(System.lineSeparator(), answer.toString());
		} finally {
			MessageHandler.enabled = false;
		}
	}

	@Test
	public void converterWithoutHostAnswersNoPosition() throws Exception {
		ConfigManager.store.reset();
		engine = new NavigationEngineImpl();
		assertTrue(engine.isOk());
		ConfigManager.store.putProperty("", Integer.toString(freePort()));
		converter = new NavigationService();
		ConfigManager.store.removeProperty("");
		// no line server host: the converter starts without a channel
		assertTrue(converter.isOk());
		assertNull(converter.toWgs84(engine.getPosition()));
		assertNull(converter.toWgs84Corrected(engine.getPosition()));
		assertNull(converter.lookupPosition(new TypedRecord(3301)));
	}

	@Test
	public void recordOfDataThatFailsToParseAnswersTheErrorAlone() {
		engine = new NavigationEngineImpl();
		StringWriter answer = new StringWriter();
		// with the hidden (empty) tables no data reads: the error ends the command, no success line follows
		assertFalse(new Record(new LoggingNavSink()).execute(new String[] { "<b64 4 aGk=>" }, new PrintWriter(answer), null));
		assertEquals(System.lineSeparator(), answer.toString());
	}

	@Test
	public void equalNavRecordsAreOneInAHashSet() {
		engine = new NavigationEngineImpl();
		Owner owner = new Owner(7);
		Set<NavRecord> records = new HashSet<NavRecord>();
		for (int i = 0; i < 2; i++) {
			NavRecord r = new NavRecord() {
			};
			r.key = new TypedRecord(3301);
			r.sequence = 1;
			r.owner = owner;
			r.revision = 2;
			records.add(r);
		}
		assertEquals(1, records.size());
	}
}
