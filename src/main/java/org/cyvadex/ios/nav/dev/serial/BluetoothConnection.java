/*
 * Holds one Bluetooth RFCOMM link to a device address and UUID, acting as client, server, or
 * client falling back to server depending on mode. open either connects outward through
 * connectDevice or starts an AcceptThread, which later sets socket and streams through
 * attachAcceptedSocket. read starts a ConnectThread that retries open whenever the connection is
 * not marked connected. The static adapter and the sStopping flag, which ConnectThread toggles,
 * are shared by every instance.
 */
package org.cyvadex.ios.nav.dev.serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.cyvadex.ios.common.dev.Option;
import org.cyvadex.ios.common.startup.AbstractService;

public class BluetoothConnection implements Connection {
	public BluetoothConnection (String address, UUID uuid, Option mode) {
		this.address = address;
		this.uuid = uuid;
		this.mode = mode;
	}

	public boolean open () {
		// sStopping is read once, so every branch of this call sees the same value.
		final boolean forStop = sStopping;
		
		// With sStopping clear, server mode reports success as soon as the accept thread starts,
		// before any client connects. With it set, instanceCount is incremented and control
		// reaches the final else, which returns false.
		if (mode == Option.server) {
			acceptThread = new AcceptThread(this, uuid);
			acceptThread.start();
			if (forStop) {
				++AbstractService.instanceCount;
			} else {
				connected = true;
				return true;
			}
		}
		if (mode == Option.client) {
			// Client mode succeeds only if connectDevice left a socket.
			connectDevice (address, uuid);
			if (socket == null) {
				connected = false;
				return false;
			}
		} else if (mode == Option.clientOrServer) {
			// If the outward connect fails, an accept thread is started; unless sStopping was set,
			// open still marks the connection connected before any socket exists.
			connectDevice (address, uuid);
			// Fall back to waiting for an incoming connection
			if (socket == null) {
				acceptThread = new AcceptThread(this, uuid);
				acceptThread.start();
				if (forStop) {
					return false;
				}
			}
		} else {
			return false;
		}
		connected = true;
		return true;
	}

	/**
	 * A null socket is ignored; if fetching a stream fails, the error is logged and socket stays
	 * set.
	 */
	private void attachSocket (BluetoothSocket socket) {
		if (socket != null) {
			try {
				this.socket = socket;
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(STRINGS[4], STRINGS[5], e);
			}
		}
	}

	/**
	 * Static entry point that AcceptThread uses to deliver its accepted socket.
	 */
	public static void attachAcceptedSocket (BluetoothConnection connection, BluetoothSocket socket) {
		connection.attachSocket(socket);
	}

	/**
	 * ConnectThread calls this with null when it finishes, which lets startConnectThread create a
	 * new one.
	 */
	public static void setConnectThread (BluetoothConnection connection, ConnectThread thread) {
		connection.connectThread = thread;
	}

	/**
	 * When the connection is not marked connected, a retry thread is started, but any existing
	 * stream is still read. Returns null when there is no stream, when a read returns 0 or -1, or
	 * on IOException, which also clears connected so the next call restarts retrying. Otherwise it
	 * copies up to 1024 bytes, e.g. a read of 10 bytes gives a 10-element array.
	 */
	public byte[] read () {
		if (! connected) {
			startConnectThread();
		}
		if (inputStream == null) {
			return null;
		}
		byte[] b = new byte[1024];
		byte[] received = null;
		
		try {
			int bytes = inputStream.read(b);
			if (bytes > 0) {
				received = new byte[bytes];
				for (int i = 0; i < bytes; i++) {
					received[i] = b[i];
				}
			}
		} catch (IOException e) {
			connected = false;
		}
		return received;
	}

	private void connectDevice (String address, UUID uuid) {
		BluetoothDevice device = adapter.getRemoteDevice (address);
		try {
			socket = device.createRfcommSocketToServiceRecord (uuid);
		} catch (IOException e) {
			Log.e(STRINGS[1], STRINGS[0], e);
			socket = null;
		}
		// Discovery is cancelled even when socket creation failed.
		adapter.cancelDiscovery();
		if (socket == null) {
			return;
		}
			
		try {
			// connect blocks; on failure the socket is closed and set to null, so callers see the
			// failure as socket == null.
			socket.connect();
			
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(STRINGS[1], new StringBuilder(STRINGS[3]).append(e).toString());
			try {
				socket.close();
				socket = null;
			} catch (IOException e1) {
				Log.e(STRINGS[1], STRINGS[2], e1);
				socket = null;
			}
		}
	}

	private void startConnectThread () {
		// The null check keeps at most one retry thread per connection.
		if (connectThread == null) {
			connectThread = new ConnectThread (this);
			connectThread.start();
		}
	}

	public BluetoothAdapter getAdapter () {
		return adapter;
	}

	/* ATTRIBUTES */

	public final String address;
	public final UUID uuid;
	public final Option mode;
	public ConnectThread connectThread;
	public AcceptThread acceptThread;
	public boolean connected;
	public BluetoothSocket socket;
	public InputStream inputStream;
	public OutputStream outputStream;

	/**
	 * Shared default adapter, fetched once when the string table is complete.
	 */
	public static BluetoothAdapter adapter;
	/**
	 * Shared across all connections; ConnectThread flips it and open samples it.
	 */
	public static boolean sStopping;

	public static final String [] STRINGS;
	
	// Decode the string table and fetch the default adapter
	static {
		// Six entries, decoded with this class's own keys; case 4 fills index 5, publishes the
		// table and fetches the adapter.
		String [] strings = new String [6];
		String x = "";
		decode:
		for (int count = 0, i = -1;;) {
            char[] cs = x.toCharArray();
            for (int j = 0, k = cs.length; j < k; ++j) {
                char c = cs[j];
                c = (char) (c ^ (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 118 : 29 : 75 : 77 : 46));
                cs[j] = c;
            }
            String y = new String(cs).intern();
			switch (i) {
			case 0:
				strings[count] = y;
				x = "";
				i = 1;
				count = 2;
				break;
			case 1:
				strings[count] = y;
				x = "";
				i = 2;
				count = 3;
				break;
			case 2:
				strings[count] = y;
				x = "";
				i = 3;
				count = 4;
				break;
			case 3:
				strings[count] = y;
				x = "";
				i = 4;
				count = 5;
				break;
			case 4:
				strings[count] = y;
				STRINGS = strings;
				adapter = BluetoothAdapter.getDefaultAdapter();
				break decode;
			default:
				strings[count] = y;
				x = "";
				i = 0;
				count = 1;
				break;
			}
		}
	}
}

/* end BluetoothConnection.java */
