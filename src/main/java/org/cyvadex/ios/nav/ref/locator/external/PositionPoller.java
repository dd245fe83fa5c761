/*
 * Runs a polling loop for a GPSNavigator. It resets the navigator's updater, then on each pass
 * reads a position, feeds it through the updater, publishes the result and sleeps for the rest of
 * the update interval. The loop ends when stopRequested is seen after a pass, so a pass always
 * finishes first. Outside debugMode a stop requested before the run begins skips polling entirely.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.common.util.ThreadUtil;

public class PositionPoller implements Runnable{

    /**
     * Written through setStopRequested from another thread; read before the loop and after each
     * pass.
     */
    public boolean stopRequested;
    public final GPSNavigator navigator;
    public static final String stopMessage;

    // decodes the stop message
    static {
        char[] chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int k = i % 5;
            // Each character is XORed with a five-value key chosen by its position modulo 5.
            chars[i] = (char) (chars[i] ^ (k == 0 ? 76 : k == 1 ? 90 : k == 2 ? 59 : k == 3 ? 32 : 96));
        }
        stopMessage = new String(chars).intern();
    }

    public PositionPoller(GPSNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        Position3D pos;

        final boolean dbg=GPSNavigator.debugMode;
        
        GPSNavigator.getUpdater(navigator).reset();
        if(!dbg && stopRequested) {
            GPSNavigator.getLogger().info(stopMessage);
        } else {
            do {
                long ts = System.currentTimeMillis();
                pos = GPSNavigator.readPosition(navigator);
                // A null read publishes null; in debugMode the updater still receives null and its
                // own position replaces it.
                if(pos == null) {
                    navigator.updateCurrentPosition(null);
                    if(dbg) {
                        GPSNavigator.getUpdater(navigator).update(pos);
                        navigator.updateCurrentPosition(GPSNavigator.getUpdater(navigator).getPosition());
                    }
                } else {
                    GPSNavigator.getUpdater(navigator).update(pos);
                    navigator.updateCurrentPosition(GPSNavigator.getUpdater(navigator).getPosition());
                }
                // Passes the time this pass took and the interval: a pass taking 120 ms passes 120
                // with the configured interval.
                ThreadUtil.sleepRemaining(System.currentTimeMillis() -
                                      ts,
                                      GPSNavigator.getUpdateInterval(navigator));
            }

            while(!stopRequested);

            GPSNavigator.getLogger().info(stopMessage);
        }
    }

    public static void setStopRequested(PositionPoller poller, boolean stopRequested) {
        poller.stopRequested = stopRequested;
    }
}
