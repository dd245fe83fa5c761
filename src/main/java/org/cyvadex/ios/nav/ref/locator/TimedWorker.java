/*
 * Base for workers that run one DelayThread at a time. runAndWait builds and starts a fresh
 * thread, then blocks until it ends. stopWorker and cancelWorker interrupt the current thread and
 * wait for it to finish. setConnections stores the two collaborators.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;

public abstract class TimedWorker {

    public final static Logger logger = 
		Logger.getLogger(TimedWorker.class);

    public DelayThread worker;
    
    public PositionSource primary;
    public LocationHost secondary;
    
    public static boolean running = false;

    public static Logger getLogger() {
		return logger;
	}
	
    public void stopWorker() {
    	try {
    		// worker is null before the first runAndWait, so an earlier stop does nothing.
    		if(worker != null) {
		        worker.interrupt();
		        worker.join();
    		}	        	
    	} catch (InterruptedException e) {
			logger.debug(e.getStackTrace());
		}
	}

    public synchronized void runAndWait(long timeout) {
        // Negative timeouts are clamped, so -5 becomes 0. Each call replaces the previous worker
        // reference.
        worker = new DelayThread(Math.max(0, timeout));
        worker.start();
        
        try {
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    public void setConnections(PositionSource drv, LocationHost lctr) {
        primary = drv;
        secondary = lctr;
    }

    public boolean isReady() {
        return true;
    }

    /** Whether the worker's delay thread runs. */
    public boolean isStarted() {
        return worker != null && worker.isAlive();
    }

    public boolean isPaused() {        
    	return false;
    }
    
    public void cancelWorker() {
        if(worker != null) {
        	worker.interrupt();
            try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    }
}
