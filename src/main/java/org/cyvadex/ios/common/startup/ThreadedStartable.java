package org.cyvadex.ios.common.startup;

import org.apache.log4j.Logger;

/**
 * Reference counted service that runs its work in its own {@link #thread}.<br>
 * Subclasses should override {@link #execute} instead of {@link #doStart()}.
 */
public abstract class ThreadedStartable extends RefCountedStartable implements ManagedLifecycle {

	public static final String[] strings;

	public static final Logger logger = Logger.getLogger(ThreadedStartable.class);
	
	public Thread thread;
	public long timeout;

	/** Helper flag that is set on stop to indicate the fact that thread is no more active.
	 * It can be used to determine current state even before thread stopped. */
	public boolean stopped ;

	// messages are stored XOR-encoded and decoded once on class load
	static {
		String[] texts = { "", "" };
		int[] key = { 76, 73, 66, 1, 66 };
		for (int n = 0; n < texts.length; n++) {
			char[] chars = texts[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ key[i % 5]);
			}
			texts[n] = new String(chars).intern();
		}
		strings = texts;
	}

	public static Thread getThread(ThreadedStartable startable){
		return startable.thread;
	}

	public static Logger getLogger(){
		return logger;
	}

	/**
	 * Helper operation that contains code that is to be executed in own {@link #thread}.
	 * The operation is run in the {@link TaskThread} started by {@link #doStart()}.
	 */
	public abstract void execute();

	/** This implementation waits until current {@link #thread} is stopped,
	 * at least for {@link #timeout} milliseconds.
	 * It returns immediately if there is no thread. */
	@Override
	public final void onUpdate(long duration){
		if(this.thread == null) return;
		final long adjusted = this.timeout;
		if(duration < adjusted){
			duration = adjusted;
		}
		try {
			this.thread.join(duration);
		} catch(InterruptedException e){
			logger.trace(strings[1] + this.thread.getName() + strings[0]);
		}
	}

	/** Waits for the current thread through {@link #update(long)}, interrupts it
	 * if it is still alive and waits again. */
	public final void stopThread(long timeout){
		if(this.thread == null) return;
		update(timeout);
		if(this.thread.isAlive()){
			this.thread.interrupt();
		}
		update(0);
	}
	
	/** If started, this implementation stops the thread, performs the
	 * {@link #beforeRestart()} hook and starts the operation again;
	 * otherwise it delegates to {@link #start()}. */
	public final synchronized boolean tryShutdown(){
		if(isStarted()){
			doStop();
			stopThread(timeout);
			beforeRestart();
			return doStart();
		} else {
			return start();
		}
	}
	
	/**
	 * This implementation does nothing. Subclasses should override this for custom
	 * behaviour before the operation is started again.
	 * This method is called by the {@link #tryShutdown()}.
	 */
	public void beforeRestart(){}
	
	/**
	 * @see RefCountedStartable#doStart()
	 */
	@Override
	public boolean doStart(){
		thread = new TaskThread(this);
		stopped = false;
		thread.start();
		return true;
	}
	
	/**
	 * @see RefCountedStartable#doStop()
	 */
	@Override
	public void doStop(){
		stopped = true;
	}
	
}
