package org.cyvadex.ios.nav.dev.eb2tp1;

/** Runs a command of the WLAN card's tools and tells whether it succeeded; keeps the command's last output. */
public class CommandChecker {

	public String response;

	/** @param command the program and its arguments */
	public boolean check(String[] command) {
		Process process = null;
		try {
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			process.getOutputStream().close();
			try (final java.io.InputStream in = process.getInputStream()) {
				final StringBuilder out = new StringBuilder();
				for (int c; (c = in.read()) >= 0;) {
					out.append((char) c);
				}
				response = out.toString();
			}
			return process.waitFor() == 0;
		} catch (java.io.IOException e) {
			response = e.getMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			response = e.getMessage();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return false;
	}

	public String lastResponse() {
		return response;
	}
}
