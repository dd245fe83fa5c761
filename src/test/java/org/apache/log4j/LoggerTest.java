package org.apache.log4j;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ConfigStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The logger set up from the configuration, writing to the file it names. */
public class LoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void setUpFromTheConfigurationItWritesToTheConfiguredFile() throws Exception {
		final PrintStream out = System.out, err = System.err;
		final ConfigStore store = ConfigManager.store;
		try {
			store.reset();
			store.putProperty(Logger.strings[20], tmp.getRoot().getAbsolutePath() + "/nav.log");
			// the file is the directory setting followed by the file setting, as setupLogging computes it
			final File file = new File(store.getProperty(Logger.strings[25]) + store.getWithDefault(Logger.strings[20], Logger.strings[19]));
			file.getParentFile().mkdirs();
			Logger.setupLogging();

			// the options, taken from a map as the library takes the system properties
			final Map<String, String> options = new HashMap<String, String>();
			for (int key : new int[] { 7, 10, 16, 14, 8, 9, 15, 13 }) {
				options.put(Logger.strings[key], "true");
			}
			LogConfigurator.configure("", "", options);
			Logger.getLogger("nav.locator").info("fix at 12.5/3.0");
			System.out.flush();

			final String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			assertTrue(text, text.contains("fix at 12.5/3.0"));
			assertTrue(text, text.contains("nav.locator"));
			assertTrue(text, text.contains(Thread.currentThread().getName()));
		} finally {
			System.setOut(out);
			System.setErr(err);
			Logger.setEnabled(false);
			store.reset();
		}
	}
}
