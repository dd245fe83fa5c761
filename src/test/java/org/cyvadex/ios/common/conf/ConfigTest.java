package org.cyvadex.ios.common.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration: a default and an override file read by the config source, values read and changed with the
 * components' checkers called, and the entries that are saved back.
 */
public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ConfigStore store = ConfigManager.store;

	@Before
	public void clean() {
		store.reset();
	}

	/** A configuration file as the config source reads it: the entries, serialized and gzipped. */
	private String file(String name, ConfigurationEntry... entries) throws IOException {
		File f = tmp.newFile(name);
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(f)))) {
			out.writeObject(entries);
		}
		return f.getAbsolutePath();
	}

	@Test
	public void loadsDefaultAndOverrideThenChangesValuesThroughTheCheckers() throws IOException {
		assertTrue(ConfigManager.isReady());
		assertTrue(ConfigManager.source.load(file("default.cfg", new ConfigurationEntry("scan.rate", "5", KeyType.DEFAULT),
				new ConfigurationEntry("scan.mode", "active", KeyType.DEFAULT))));
		assertTrue(ConfigManager.source.load(file("override.cfg", new ConfigurationEntry("scan.rate", "8", KeyType.OVERRIDE))));
		assertEquals("8", store.getOrDefault("scan.rate", "1"));
		assertEquals("active", store.getProperty("scan.mode"));

		// a component declares its option with a checker: it gets the configured value, then each change
		final List<String> seen = new ArrayList<String>();
		ValueChecker positive = (key, value) -> {
			seen.add(value);
			return Integer.parseInt(value) > 0;
		};
		assertTrue(store.putChecked("scan.rate", "1", positive));
		assertTrue(store.putProperty("scan.rate", "12"));
		assertFalse(store.putProperty("scan.rate", "-3"));
		assertEquals("12", store.getProperty("scan.rate"));
		assertEquals(Arrays.asList("8", "12", "-3"), seen);

		// what ConfigLoader.saveOverride/saveDefault write: the entries of each kind, changes included
		assertEquals(Collections.singletonMap("scan.rate", "12"), ConfigManager.repository.getEntries(KeyType.OVERRIDE));
		assertEquals(Collections.singletonMap("scan.mode", "active"), ConfigManager.repository.getEntries(KeyType.DEFAULT));
	}

	@Test
	public void refusedDefaultsMissingFilesAndRemovedCheckers() {
		assertTrue(ConfigManager.source.load(new File(tmp.getRoot(), "absent.cfg").getAbsolutePath()));
		assertFalse(ConfigManager.source.load(null));

		// a default the checker refuses is neither stored nor is the checker kept
		final List<String> seen = new ArrayList<String>();
		ValueChecker never = (key, value) -> seen.add(value) && false;
		assertFalse(store.putChecked("gps.port", "x", never));
		assertNull(store.getProperty("gps.port"));
		assertTrue(store.putProperty("gps.port", "y"));

		// a removed checker is no longer asked; trigger asks the others again
		final List<String> kept = new ArrayList<String>();
		ValueChecker any = (key, value) -> kept.add(value);
		ValueChecker gone = (key, value) -> !"9600".equals(value);
		assertTrue(store.putChecked("gps.baud", "4800", any));
		assertTrue(store.putChecked("gps.baud", "4800", gone));
		assertFalse(store.putProperty("gps.baud", "9600"));
		store.removeListener("gps.baud", gone);
		assertTrue(store.putProperty("gps.baud", "9600"));
		store.trigger("gps.baud");
		assertEquals(Arrays.asList("x"), seen);
		assertEquals(Arrays.asList("4800", "9600", "9600", "9600"), kept);
	}
}
