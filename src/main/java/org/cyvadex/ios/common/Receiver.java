package org.cyvadex.ios.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Serves one connection of a {@link Registry2}: reads command lines and runs each with the
 * {@link CommandRegistry} that registered its name, the connection's handle as target.
 */
public class Receiver extends ServerThread {
	public final Registry2 registry;

	public Receiver(final Registry2 registry) {
		super(registry);
		this.registry = registry;
	}

	@Override
	public void process() {
		final TypedRecord session = HandlePool.nextHandle();
		Registry2.getHandlers(registry).put(session, this);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		final PrintWriter writer = new PrintWriter(out, true);
		try {
			String line;
			while (running && (line = reader.readLine()) != null) {
				final String[] words = line.trim().split("\\s+");
				final CommandRegistry commands = (CommandRegistry) Registry2.getByName(registry).get(words[0]);
				if (commands == null) {
					writer.println(words[0]);
				} else {
					commands.runCommand(words[0], words, writer, session);
				}
				writer.flush();
			}
		} catch (final IOException e) {
			Registry2.getLogger().debug(e.toString());
		} finally {
			Registry2.getHandlers(registry).remove(session);
		}
	}
}
