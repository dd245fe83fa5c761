package org.cyvadex.ios.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * <code>ServerThread</code> is the base class for threads serving a <code>Server</code> connection
 * 
 * <p>
 * Subclasses implement process(). When it returns, the thread removes itself from the
 * server's thread list and closes its socket.
 * </p> 
 */
public abstract class ServerThread extends Thread {
	public final Server owner;
	public boolean running;
	public InputStream input;
	public OutputStream out;
	public Socket socket;
	
	public ServerThread(Server s) {
		super();
		owner=s;
	}

	public abstract void process();

	@Override
	public final void run() {
		this.process();
		synchronized (Server.getThreads(owner)) {
			Server.getThreads(owner).remove(this);
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
