package org.cyvadex.ios.nav.pos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A position source that asks a position server for the current position: it sends the last
 * position it was given as one line and reads the answer as one line (both as
 * {@link Position3D#toString()} writes them). Without an answer it keeps the last position.
 */
public class PingRequest implements PositionSource {

	public final String host;
	public final int port;
	public Position3D last = new Position3D();

	public PingRequest(String host, String port) {
		this.host = host;
		this.port = Integer.parseInt(port.trim());
	}

	@Override
	public synchronized Position3D getPosition() {
		try (Socket socket = new Socket(host, port)) {
			socket.setSoTimeout(5000);
			new PrintWriter(socket.getOutputStream(), true).println(last);
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			Position3D answer = line == null ? null : Position3D.parse(line);
			if (answer != null) last = answer;
		} catch (Exception e) {
			// no server: keep the last position
		}
		return last;
	}

	@Override
	public synchronized void update(Position3D position) {
		last = position;
	}

	@Override
	public synchronized void reset() {
		last = new Position3D();
	}
}
