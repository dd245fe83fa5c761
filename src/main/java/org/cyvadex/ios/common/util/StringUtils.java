package org.cyvadex.ios.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/** Runs shell command lines of the platform's tools and gives their output. */
public final class StringUtils {

	public static final Logger log = Logger.getLogger(StringUtils.class);

	private StringUtils() {
	}

	/** Runs the command line to its end; @return its standard output, "" when it cannot run */
	public static String runCommand(String command) {
		try {
			final Process process = startProcess(command);
			try (InputStream in = process.getInputStream()) {
				process.getOutputStream().close();
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				process.waitFor();
				return out.toString();
			} finally {
				process.destroy();
			}
		} catch (IOException e) {
			log.warn(command, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return "";
	}

	/** Same as {@link #runCommand(String)}: the output of the command line. */
	public static String readOutput(String command) {
		return runCommand(command);
	}

	/** Starts the command line without waiting for it. */
	public static void startCommand(String command) {
		try {
			new ProcessBuilder("sh", "-c", command).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null"))).start().getOutputStream().close();
		} catch (IOException e) {
			log.warn(command, e);
		}
	}

	private static Process startProcess(String command) throws IOException {
		return new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
	}
}
