package org.cyvadex.ios.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.ThreadedStartable;
import org.junit.Test;

/**
 * The line client (SocketClient and its ConnectionTask) against a line server of the library (CommandServer serving
 * a command registry) on this machine, reconnecting when the server is restarted.
 */
public class SocketClientTest {

	/** Commands of the server: "where N" answers "at N". */
	static class Positions extends CommandRegistry {
		Positions() {
			super("positions");
		}

		@Override
		public void registerCommands() {
			addCommand(new Command("where", "where <id>") {
				@Override
				public boolean execute(String[] command, PrintWriter pw, Object target) {
					pw.println("at " + command[0]);
					return true;
				}
			});
		}
	}

	/** Starts the server on the port its configuration gives. */
	static CommandServer server(int port) {
		ConfigManager.store.putProperty(CommandServer.strings[0], Integer.toString(port));
		CommandServer server = new CommandServer();
		server.register(new Positions());
		assertTrue(server.isOk());
		assertTrue(server.start());
		return server;
	}

	static void stop(CommandServer server) throws InterruptedException {
		server.stop();
		ThreadedStartable.getThread(server).join(2000);
		server.shutdown();
	}

	/** Asks until an answer comes (the client connects in the background). */
	static String ask(SocketClient client, String line) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			String answer = client.sendAndReceive(line);
			if (answer != null) {
				return answer;
			}
		}
		return null;
	}

	/** Ends the connection task's wait after it connected. */
	static void settle(SocketClient client) throws InterruptedException {
		client.readerThread.interrupt();
		client.readerThread.join(2000);
	}

	@Test
	public void answersAndReconnectsAfterTheServerRestarts() throws InterruptedException {
		ConfigManager.store.reset();
		CommandServer first = server(0);
		final int port = first.serverSocket.getLocalPort();
		SocketClient client = new SocketClient("127.0.0.1", port);
		assertTrue(client.isOk());
		assertEquals("at 1", ask(client, "where 1"));
		settle(client);

		stop(first);
		CommandServer second = server(port);
		assertEquals("at 2", ask(client, "where 2"));
		settle(client);
		client.shutdown();
		stop(second);
	}
}
