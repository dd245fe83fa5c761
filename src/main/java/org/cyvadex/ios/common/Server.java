package org.cyvadex.ios.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.startup.ThreadedStartable;

/**
 * A TCP server: while started, it accepts the connections on its port and serves each one in the
 * <code>ServerThread</code> that {@link #createThread()} makes.
 */
public abstract class Server extends ThreadedStartable {
	public final int port;
	public ServerSocket serverSocket;
	public final List<ServerThread> threads = new ArrayList<ServerThread>();

	public Server(final int port) {
		this.port = port;
	}

	public static List<ServerThread> getThreads(final Server server) {
		return server.threads;
	}

	/** @return a new thread to serve one connection */
	public abstract ServerThread createThread();

	@Override
	public boolean doInitialize() {
		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setSoTimeout(200);
			return true;
		} catch (final IOException e) {
			getLogger().error(e.toString());
			return false;
		}
	}

	@Override
	public void execute() {
		while (!stopped) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (final SocketTimeoutException e) {
				continue;
			} catch (final IOException e) {
				return;
			}
			final ServerThread thread = createThread();
			try {
				thread.socket = socket;
				thread.input = socket.getInputStream();
				thread.out = socket.getOutputStream();
			} catch (final IOException e) {
				getLogger().warn(e.toString());
				continue;
			}
			thread.running = true;
			synchronized (threads) {
				threads.add(thread);
			}
			thread.start();
		}
	}

	@Override
	public void doShutdown() {
		try {
			serverSocket.close();
			synchronized (threads) {
				for (final ServerThread thread : threads) {
					thread.running = false;
					thread.socket.close();
				}
			}
		} catch (final IOException e) {
			getLogger().warn(e.toString());
		}
	}
}
