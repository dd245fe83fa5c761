package org.cyvadex.ios.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.Marker2;

/**
 * A registry that holds active listeners for receiving specific messages on a server.
 *
 *
 */
public class CommandServer extends Server implements Marker2
{
	public static final String[] strings;
	public static final Logger log;
	public final Map<String, CommandRegistry> byName = new HashMap<>();
	public final Map<CommandRegistry, ArrayList<String>> namesByEntry = new HashMap<>();

	public final Map<TypedRecord, Receiver> handlers = Collections.synchronizedMap(new HashMap<>());

	public static Map	 getHandlers(final CommandServer server) {
		return server.handlers;
	}
	
	public CommandServer() {
		super(Integer.parseInt(ConfigManager.store.getValue(strings[0], strings[1])));
		if (Command.debugMode != 0)
			AbstractService.instanceCount++;
	}

	public static Logger getLogger() {
		return log;
	}

	public static Map	 getByName(final CommandServer server) {
		return server.byName;
	}
	
	@Override
	public final ServerThread createThread()
	{
		return new Receiver(this);
	}

	/**
	 * Activate a {@link CommandRegistry} with (possibly) various command listeners, making its command names
	 * available for lookup.
	 *
	 * @param entry a master of other commands
	 */
	public final void register(final CommandRegistry entry)
	{
		if (!namesByEntry.containsKey(entry)) {
			final Set<String> names = entry.getCommandNames();
			for (final String name : names)
				byName.put(name, entry);

			namesByEntry.put(entry, new ArrayList<>(names));
		}
	}

	/**
	 * Deactivate the {@link CommandRegistry} masking the command names. Its methods are no longer available.
	 *
	 * @param entry the master entry.
	 */
	public final void unregister(final CommandRegistry entry)
	{
		if (namesByEntry.containsKey(entry)) {
			final List<String> names = namesByEntry.remove(entry);
			if (names != null)
				for (final String name : names)
					byName.remove(name);
		}
	}


	static {
		String[] strings_ = new String[2];
		int strings_size = 0;
		String key = "";
		int key_length = -1;

		while (true) {
			char value_word[] = key.toCharArray();
			int value_length = value_word.length;

			for (int i = 0; value_length > i; ++i) {
				char value_letter = value_word[i];

				switch (i % 5) {
				case 0:
					value_letter ^= 94;
					break;
				case 1:
					value_letter ^= 55;
					break;
				case 2:
					value_letter ^= 49;
					break;
				case 3:
					value_letter ^= 71;
					break;
				default:
					value_letter ^= 63;
					break;
				}

				value_word[i] = value_letter;
			}

			String value = new String(value_word).intern();

			if (key_length == 0) {
				strings_[strings_size] = value;
				break;
			} else {
				strings_[strings_size] = value;

				strings_size++;
				key = "";
				key_length = 0;
			}
		}
		strings = strings_;
		log = Logger.getLogger(CommandServer.class);
	}
}
