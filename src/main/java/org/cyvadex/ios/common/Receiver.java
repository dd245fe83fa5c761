package org.cyvadex.ios.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Serves one connection of a {@link CommandServer}: reads command lines and runs each with the
 * {@link CommandRegistry} that registered its name, with the words after the name as arguments and the connection
 * as target (it stands for its record).
 */
public class Receiver extends ServerThread implements CommandContext, RecordEditor, RecordHandler {
	public final CommandServer registry;
	/** The record this connection stands for (its handle until a command sets another). */
	public TypedRecord session;
	public PrintWriter writer;

	public Receiver(final CommandServer registry) {
		super(registry);
		this.registry = registry;
	}

	@Override
	public void process() {
		session = HandlePool.nextHandle();
		CommandServer.getHandlers(registry).put(session, this);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		writer = new PrintWriter(out, true);
		try {
			String line;
			while (running && (line = reader.readLine()) != null) {
				final String[] words = line.trim().split("\\s+");
				final CommandRegistry commands = (CommandRegistry) CommandServer.getByName(registry).get(words[0]);
				if (commands == null) {
					writer.println(words[0]);
				} else {
					commands.runCommand(words[0], java.util.Arrays.copyOfRange(words, 1, words.length), writer, this);
				}
				writer.flush();
			}
		} catch (final IOException e) {
			CommandServer.getLogger().debug(e.toString());
		} finally {
			CommandServer.getHandlers(registry).remove(session);
		}
	}

	@Override
	public void setRecord(final TypedRecord record) {
		CommandServer.getHandlers(registry).remove(session);
		session = record;
		CommandServer.getHandlers(registry).put(record, this);
	}

	@Override
	public void handle(final TypedRecord record) {
		setRecord(record);
	}

	@Override
	public String describe(final TypedRecord record, final String command) {
		final Receiver target = (Receiver) CommandServer.getHandlers(registry).get(record);
		if (target == null || target.writer == null)
			return null;
		synchronized (target.writer) {
			target.writer.println(command);
		}
		return command;
	}
}
