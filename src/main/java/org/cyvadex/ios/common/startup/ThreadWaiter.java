package org.cyvadex.ios.common.startup;

/**
 * Blocks the waiting thread until {@link #wakeUp()} is called.
 */
public class ThreadWaiter {
	public Thread thread;
	public boolean stopRequested;
	
	/**
	 * Sleeps in 5 second steps until {@link #wakeUp()} is requested.
	 */
	public void await(){
		this.thread = Thread.currentThread();
		this.stopRequested = false;
		for(;;){
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.toString();
			}
			if(this.stopRequested)
				break;
		}
	}
	
	public void wakeUp(){
		final Thread current = this.thread;
		if(current != null){
			this.stopRequested = true;
			current.interrupt();
		}
	}

}
