/*
 * Looks up a position estimator from the primary source by a fixed key, then hands it to the host
 * on each readiness poll that finds the source not ready and the estimator not started.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.PositionEstimator;

/**
 * Looks up a position estimator and hands it to the host
 * when the primary source is not ready.
 */
public class StartupTimeoutTask extends TimedWorker {
    
    /**
     * access to the position estimator.
     */
    public PositionEstimator Locator = null;
    public PositionEstimator BackupLocator = null;
    public long Timeout = 3000;
    
    @Override
    public void setConnections(PositionSource primary, LocationHost secondary) {
        super.setConnections(primary, secondary);
        // Uses the primary connection stored by super.setConnections, so the super call must come
        // first; the lookup may return null.
        Locator = this.primary.getSensor(strings);
        if(Locator != null && !Locator.isEnabled()) {
            // For a disabled estimator only isOk is called, and its result is not used.
            Locator.isOk();
        }
    }

    @Override
    public boolean isReady() {
        // Locator is dereferenced only when the primary is not ready, so a null lookup result
        // throws only in that case.
        if(!primary.isReady() && !Locator.isStarted()) {
            secondary.add(Locator);
        }
        // Reports ready whichever branch ran.
        return true;
    }
    public static final String strings;
    static {
        char[] a;
        int n;
        char c;
        String stringBuilder;
        stringBuilder = "";
        for (a = stringBuilder.toCharArray(), n = 0; n < a.length; ++n) {
            int n2;
            c = a[n];
            n2 = n % 5;
            a[n] = (char)(c ^ (n2 != 0 ? n2 != 1 ? n2 != 2 ? n2 != 3 ? 78 : 127 : 20 : 35 : 33));
        }
        strings = new String(a).intern();
    }
}
