package org.app.nav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.cyvadex.ios.common.Record;
import org.cyvadex.ios.common.ServerThread;

/**
 * Serves one client of the navigation server: the client names the owner id it stands for (one line); from then on
 * every record routed to that owner is written to it, its value one line each, until the connection ends.
 */
public class ServiceWorker extends ServerThread {

	public final NavService service;

	public ServiceWorker(NavService service) {
		super(service);
		this.service = service;
	}

	@Override
	public void process() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			String line = reader.readLine();
			if (line == null) {
				return;
			}
			long owner = Long.parseLong(line.trim());
			MessageQueueRouter router = NavService.getRouter(service);
			router.createQueue(owner);
			PrintWriter writer = new PrintWriter(out, true);
			while (!socket.isClosed()) {
				Record record = router.dequeue(owner);
				if (record == null) {
					return;
				}
				writer.println(record.getValue());
				if (writer.checkError()) {
					return;
				}
			}
		} catch (IOException | NumberFormatException e) {
			NavService.getLogger().debug(e.getMessage());
		}
	}
}
