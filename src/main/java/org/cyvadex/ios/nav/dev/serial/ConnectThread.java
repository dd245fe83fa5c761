/*
 * Calls open on its owner repeatedly, sleeping between failed tries, until open succeeds,
 * sStopping was set when run began, or stopRequested is set. It then clears itself from the owner
 * and, if instanceCount is non-zero, sets sStopping to the opposite of its starting value.
 */
package org.cyvadex.ios.nav.dev.serial;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.util.ThreadUtil;

/**
 * Retries opening its owner connection until it succeeds or is stopped.
 */
public class ConnectThread extends Thread {

	public ConnectThread (BluetoothConnection owner) {
		super();
		this.owner = owner;
	}

	@Override					// Thread
	public void run() {
		boolean forStop = BluetoothConnection.sStopping;
		
		while (true) {
			if (! owner.open() && ! forStop && ! stopRequested) {
				ThreadUtil.sleep(1);
			} else {
				break;
			}
		}
		BluetoothConnection.setConnectThread(owner, null);
		if (AbstractService.instanceCount != 0) {
			BluetoothConnection.sStopping = ! forStop;
		}
	}

	/* ATTRIBUTES */

	public final BluetoothConnection owner;
	public boolean stopRequested;
}

/* end ConnectThread */
