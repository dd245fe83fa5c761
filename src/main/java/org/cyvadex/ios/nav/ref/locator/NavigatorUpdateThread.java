/*
 * Runs one restart pass for a NavigatorUnit on its own thread. Under the unit's lock it resets the
 * unit and starts updates only if the unit is not already running, then logs at debug level. The
 * watchdog creates a fresh one whenever the unit's provider thread is no longer alive.
 */
package org.cyvadex.ios.nav.ref.locator;

/**
 * Thread that resets the navigator unit and starts its updates if it is not running.
 */
public class NavigatorUpdateThread extends Thread {

    public final NavigatorUnit unit;

    public NavigatorUpdateThread(NavigatorUnit newUnit) {
        super(strings[1]);
        unit = newUnit;
    }

    /**
     * Starts the provider.
     */
	@Override
    public void run() {

        // Reset and the running check happen under one lock, so other code synchronized on that
        // lock cannot slip in between them.
        synchronized (NavigatorUnit.getLock(unit)) {
            unit.reset();

            if (!unit.isRunning()) {
                unit.startUpdates();
            }
        }

        NavigatorUnit.getLogger().debug(strings[0]);
    }

    
    public static final String strings[];

    static
    {
        String encoded[] = { "", "" };
        String as[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            int i;
            char ac[] = encoded[n].toCharArray();
            for (int j = 0; ac.length > j; j++) {
              char c = ac[j];
              switch (j % 5) {
              case 0:
                i = 101;
                break;
              case 1:
                i = 57;
                break;
              case 2:
                i = 83;
                break;
              case 3:
                i = 83;
                break;
              default:
                i = 66;
              }
              ac[j] = (char)(c ^ i);
            }
            as[n] = (new String(ac)).intern();
        }
        strings = as;
    }
}
