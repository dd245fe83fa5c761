/*
 * Listens on an RFCOMM server socket registered under a service record for the given UUID, accepts
 * at most one incoming connection and hands it to the owning BluetoothConnection through
 * attachAcceptedSocket, then ends. The listening socket is created in the constructor; if that
 * fails, the error is logged and serverSocket stays unset.
 */
package org.cyvadex.ios.nav.dev.serial;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Waits for an incoming Bluetooth connection and hands the socket to its owner.
 */
public class AcceptThread extends Thread {
	public AcceptThread (BluetoothConnection inOwner, UUID uuid) {
		super();
		owner = inOwner;
		try {
			// The service record name is table entry 1, which run also uses as the thread name.
			serverSocket = inOwner.getAdapter().listenUsingRfcommWithServiceRecord(STRINGS[1], uuid);
		} catch (IOException e) {
			Log.e(STRINGS[2], STRINGS[3], e);
		}		
	}

	@Override
	public void run() {
		final String id = STRINGS[1];
		setName(id);
		BluetoothSocket socket;

		// The loop body runs once: a failed accept logs and breaks, and a successful one attaches
		// the socket and breaks.
		while (true) {
			try {
				// Blocks until a client connects or the server socket fails or is closed.
				socket = serverSocket.accept();
			} catch (final IOException e) {
				Log.e(STRINGS[2], STRINGS[0], e);
				break;
			}
			BluetoothConnection.attachAcceptedSocket(owner, socket);
			break;
		}
	}

	/* ATTRIBUTES */

	public BluetoothServerSocket serverSocket;
	public final BluetoothConnection owner;

	public static final String [] STRINGS;
	
	// Decode the string table
	static {
		// Four entries, decoded with the same position-keyed XOR scheme using this class's own
		// keys; case 2 fills index 3 and publishes the table.
		String [] strings = new String [4];
		String x = "";
		decode:
		for (int count = 0, i = -1;;) {
            char[] cs = x.toCharArray();
            for (int j = 0, k = cs.length; j < k; ++j) {
                char c = cs[j];
                c = (char) (c ^ (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 3 : 106 : 26 : 103 : 18));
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
				STRINGS = strings;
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

/* end AcceptThread.java */
