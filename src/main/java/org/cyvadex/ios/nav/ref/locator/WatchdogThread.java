package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * WatchdogThread checks and restarts the navigator provider.
 * Wakes up every 5 seconds to check the time since last update.
 * Restarts the provider if the time since last update is greater than the configured timeout.
 */
public class WatchdogThread extends Thread {

    /**
     * Milliseconds without an update before the provider is restarted.
     */
    public long timeoutMillis = Long.MAX_VALUE;
    /**
     * System time of most recent update.
     */
    public long lastUpdate;
    /**
     * The current position provider.
     */
    public final NavigatorUnit locator;
    /**
     * Set to stop the watchdog loop.
     */
    public boolean stopped;

    /**
     * Creates a new watchdog for the specified position source.
     */
    public WatchdogThread(NavigatorUnit source) {
        super();
        lastUpdate = System.currentTimeMillis();
        locator = source;

        // Gets the timeout period for the watchdog
        timeoutMillis = Long.parseLong(ConfigManager.store.getOrDefault(strings[5], strings[4]));
    }

    /**
     * Checks and restarts the service, if need be.
     */
    private void checkAndRestart() {
        if ((locator.isRunning()) && (!stopped)) {
            // Restarts the updates, if necessary
            NavigatorUnit.getLogger().info(strings[6]);

            // Restarts the provider, if necessary
            if (!NavigatorUnit.getProvider(locator).isAlive()) {
                NavigatorUnit.setProvider(locator, new NavigatorUpdateThread(locator));
                NavigatorUnit.getProvider(locator).start();
            }

            lastUpdate = System.currentTimeMillis();
            NavigatorUnit.getLogger().info(strings[7]);
        }
    }

    /**
     * Shuts down the watchdog.
     */
    public static void setStopped(WatchdogThread thread, boolean stopped) {

        thread.stopped = stopped;
    }

    /**
     * Implements a delay resulting in CPU time being scheduled to other agents.
     *
     * @param millis number of milliseconds to wait.
     * @return true if the delay was successful, false otherwise.
     */
    public boolean sleepFor(long millis) {

        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException ie) {
            NavigatorUnit.getLogger().debug(ie.getStackTrace());
            return false;
        }
    }

    /**
     * Every 5 seconds check to see if the provider has timed out.
     * If it has, restart it.
     */
    @Override
    public void run() {
        Position3D lastPosition;
        long elapsedTime;
        boolean skipRestart = PositionUpdater.guard != 0;
        stopped = false;

        if ((skipRestart) || (!stopped)) {
            while (sleepFor(5000)) {
                NavigatorUnit.getLogger().trace(strings[3]);
                lastPosition = locator.getPosition();

                if ((lastPosition != null) && (lastPosition.timestamp > lastUpdate)) {
                    lastUpdate = lastPosition.timestamp;
                    NavigatorUnit.setPosition(locator, lastPosition);
                }
                elapsedTime = System.currentTimeMillis() - lastUpdate;
                NavigatorUnit.getLogger().debug(new StringBuilder(strings[1]).append(elapsedTime).toString());

                if (elapsedTime > timeoutMillis) {
                    NavigatorUnit.getLogger().debug(strings[0]);
                    if (skipRestart) {
                        continue;
                    }
                    checkAndRestart();
                }
                if (stopped) {
                    break;
                }
            }
        }
        NavigatorUnit.getLogger().debug(strings[2]);
    }

    public static final String strings[];

    static
    {
        String encoded[] = { "", "", "", "", "", "", "", "" };
        String as[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            int i;
            char ac[] = encoded[n].toCharArray();
            for (int j = 0; ac.length > j; j++) {
              char c = ac[j];
              switch (j % 5) {
              case 0:
                i = 68;
                break;
              case 1:
                i = 65;
                break;
              case 2:
                i = 65;
                break;
              case 3:
                i = 114;
                break;
              default:
                i = 89;
              }
              ac[j] = (char)(c ^ i);
            }
            as[n] = (new String(ac)).intern();
        }
        strings = as;
    }

}
