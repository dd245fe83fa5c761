package com.norvivex.libcapture.api;

/**
 * A worker thread that runs runt() once per start. is_started() stays true from start() until
 * stop() or until runt() returns, so runt() loops while is_started().
 */
public abstract class ThreadHelper implements Runnable {
	public volatile boolean started = false;
	public Thread thread = null;

	public abstract void runt();

	public boolean is_started() {
		return started;
	}

	/** Starts the thread; does nothing while it is already started. */
	public synchronized void start() {
		if (started)
			return;
		started = true;
		thread = new Thread(this, getClass().getSimpleName());
		thread.start();
	}

	/** Asks runt() to end and waits for it up to timeout_ms. */
	public void stop(int timeout_ms) {
		Thread t;
		synchronized (this) {
			started = false;
			t = thread;
			thread = null;
		}
		if (t == null || t == Thread.currentThread())
			return;
		t.interrupt();
		try {
			t.join(timeout_ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sleeps in runt(); a stop() wakes it early. */
	public void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// woken by stop(); the loop sees is_started() false
		}
	}

	@Override
	public void run() {
		try {
			runt();
		} finally {
			synchronized (this) {
				if (thread == Thread.currentThread()) {
					started = false;
					thread = null;
				}
			}
		}
	}
}
