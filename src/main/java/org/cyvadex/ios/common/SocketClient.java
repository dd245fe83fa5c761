package org.cyvadex.ios.common;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;

public class SocketClient extends AbstractService
{
	public static final String[] strings;
	public static final Logger log;

	public BufferedReader reader;

	public PrintWriter writer;

	public Socket socket;

	public Object writeLock = new Object();
	public Object readLock = new Object();

	public Thread readerThread;

	public boolean closing;
	public String host;
	public int port;

	public SocketClient(final String host, final int port) {
		this.host = host;
		this.port = port;
	}

	public static void setReader(final SocketClient client, final BufferedReader reader)
	{
		client.reader = reader;
	}

	public static void setWriter(final SocketClient client, final PrintWriter writer)
	{
		client.writer = writer;
	}

	public static void setSocket(final SocketClient client, final Socket socket)
	{
		client.socket = socket;
	}

	public static boolean isClosing(final SocketClient client)
	{
		return client.closing;
	}

	public static String getHost(final SocketClient client)
	{
		return client.host;
	}

	public static Logger getLogger()
	{
		return log;
	}

	public static int getPort(final SocketClient client)
	{
		return client.port;
	}

	public static Socket getSocket(final SocketClient client)
	{
		return client.socket;
	}

	public static BufferedReader getReader(final SocketClient client)
	{
		return client.reader;
	}

	public static PrintWriter getWriter(final SocketClient client)
	{
		return client.writer;
	}

	public final String readLine()
	{
		synchronized (readLock) {
			try {
				if (reader == null)
					return null;
				final String result = reader.readLine();
				log.info(strings[1] + result);
				// the server closed the connection: reconnect as after an error
				if (result == null)
					throw new EOFException();
				return result;
			} catch (final IOException e) {
				log.error(strings[0], e);
				if (!readerThread.isAlive()) {
					readerThread = new Thread(new ConnectionTask(this));
					readerThread.start();
				}
				return null;
			}
		}
	}

	public final synchronized String sendAndReceive(final String request)
	{
		send(request);
		return readLine();
	}

	public final void send(final String request)
	{
		synchronized (writeLock) {
			if (writer != null) {
				writer.println(request);
				writer.flush();
			}
		}
	}

	/** Starts connecting, as {@link #initialize()} (the name its callers use). */
	public final boolean open()
	{
		return initialize();
	}

	public final boolean connect()
	{
		return initialize();
	}

	/** Closes the connection, as {@link #shutdown()}. */
	public final void close()
	{
		shutdown();
	}

	@Override
	public final boolean doInitialize()
	{
		readerThread = new Thread(new ConnectionTask(this));
		readerThread.start();
		return true;
	}

	@Override
	public final void doShutdown()
	{
		closing = true;
		try {
			if (readerThread != null && readerThread.isAlive())
				readerThread.join();
		} catch (final InterruptedException e) {
			log.trace(e.toString());
		}
	}

	static
	{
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
					value_letter ^= 29;
					break;
				case 1:
					value_letter ^= 80;
					break;
				case 2:
					value_letter ^= 7;
					break;
				case 3:
					value_letter ^= 26;
					break;
				default:
					value_letter ^= 117;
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
		log = Logger.getLogger(SocketClient.class);
	}
}
