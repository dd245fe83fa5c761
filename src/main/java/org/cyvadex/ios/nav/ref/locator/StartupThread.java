package org.cyvadex.ios.nav.ref.locator;

/**
 * Prepares the owner's provider when it is running.
 */
public class StartupThread extends Thread {

    public final RetryListener owner;

    public StartupThread(RetryListener watchdog) {
        super();
        this.owner = watchdog;
    }

    /**
     * Starts up the provider service.
     */
    @Override
    public void run() {

        if (RetryListener.getOwner(owner).isStarted()) {
            RetryListener.getOwner(owner).started = true;
            RetryListener.getOwner(owner).setMode((short) 1);
            RetryListener.getOwner(owner).tryShutdown();
            RetryListener.getOwner(owner).update(0);
        }
    }
}
