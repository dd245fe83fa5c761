package org.cyvadex.ios.common.startup;

import org.apache.log4j.Logger;

/**
 * Provides lifecycle with reference counted service operations and
 * update mechanism that delegates to the {@link #onUpdate} operation.<br>
 * Implementation of {@link #start()} increases calls counter and starts
 * the component only when the first call to {@link #start()} occurs.
 * Implementation of {@link #stop()} decreases calls counter and stops the
 * component when the counter reaches 0.<br>
 * Implementation of {@link #update(long)} only delegates to the
 * {@link #onUpdate(long)} while the component is started.<br>
 * Calls to {@link #shutdown()} have no effect while service is started.
 */
public abstract class RefCountedStartable extends AbstractService implements Lifecycle {

	public static final String[] strings;
	public static int mode;

	public boolean started;
	public int refCount;

	public final Object lock = new Object();
	public static final Logger logger = Logger.getLogger(RefCountedStartable.class);

	// messages are stored XOR-encoded and decoded once on class load
	static {
		String[] texts = { "", "", "", "", "", "" };
		int[] key = { 86, 40, 41, 110, 78 };
		for (int n = 0; n < texts.length; n++) {
			char[] chars = texts[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ key[i % 5]);
			}
			texts[n] = new String(chars).intern();
		}
		strings = texts;
	}

	private boolean tryStart() {
		boolean res;
		try {
			res = doStart();
		} catch (Exception e) {
			logger.error(strings[5] + getClass().getSimpleName() + "", e);
			res = false;
		}
		return res;
	}

	private void tryStop(){
		try {
			doStop();
		} catch (Exception e) {
			logger.error(strings[0] + getClass().getSimpleName() + "", e);
		}
	}

	/**
	 * This implementation delegates to {@link #onUpdate} only while
	 * the service is started. Subclasses should override
	 * {@link #onUpdate(long)} instead of {@link #update(long)}.
	 * @see RefCountedStartable#onUpdate(long) 
	 */
	@Override
	public final void update(long timeout) {
		if(started){
			onUpdate(timeout);
		}
	}

	/**
	 * This implementation starts the service on the first call and
	 * counts every successful call.
	 * @see Lifecycle#start()
	 */
	@Override
	public final boolean start() {
		synchronized(this.lock){
			if(!isEnabled()){
				status = strings[2];
				return false;
			}
			if(started){
				refCount++;
				return true;
			}
			
			started = tryStart();
			if(started){
				refCount++;
				status = strings[4];				
				if(logger.isDebugEnabled())
					logger.debug(getClass().getSimpleName() + strings[3]);
			}
			return started;
		}
	}

	/**
	 * This implementation internally counts calls to start operation.
	 * Subclasses should override doStop instead.
	 * @see Lifecycle#stop()
	 */
	@Override
	public final void stop() {
		synchronized(this.lock){
			if(!started || !isEnabled()){
				return;
			}
			
			refCount--;
			if(refCount != 0){
				return;
			}
			tryStop();
			started = false;
			if(logger.isDebugEnabled())
				logger.debug(getClass().getSimpleName() + strings[1]);
		}
	}
	
	/**
	 * This implementation does nothing.
	 * @param timeout Some timeout parameter.
	 */
	public void onUpdate(long timeout){
	}

	/**
	 * This implementation is thread safe.
	 */
	@Override
	public final boolean isStarted() {
		synchronized(this.lock){
			return this.started;
		}
	}

	/**
	 * This implementation adds synchronization around superclass 
	 * implementation and skips it while started. Subclasses should override 
	 * doShutdown instead.
	 */
	@Override
	public final void shutdown() {
		synchronized(this.lock){
			if(!started)
				super.shutdown();
		}
	}

	/**
	 * Invoked by {@link #start()} in enabled status when the service
	 * is not started yet.
	 * 
	 * @return True if subclass implements its logic of startup successfully,
	 *         or it doesn't have custom logic.
	 */
	public boolean doStart(){ return true; }

	/**
	 * This implementation does nothing.
	 * 
	 * Invoked by {@link #stop()} in enabled status when the counter reaches 0.
	 */
	public void doStop(){}
}
