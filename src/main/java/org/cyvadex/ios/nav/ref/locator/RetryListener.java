package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.PropertyValidator;

/**
 * Starts the delegate of a {@link FusedLocator} when a key is validated.
 */
public class RetryListener implements PropertyValidator {
    /**
     * The associated locator.
     */
    final public FusedLocator  owner;
    public boolean running;


    /**
     * Construct a listener for the given locator.
     * 
     * @param cid the owner.
     */
    public RetryListener(FusedLocator cid) {
        owner = cid;
    }

    public static FusedLocator getOwner(RetryListener listener) {
        return listener.owner;
    }

    public void reset() {
        running = false;
    }

    /**
     * Starts the locator's delegate in a new thread if it is not started yet.
     * Calls made while this is running return at once.
     * 
     * @param value the key.
     */
    @Override
    public synchronized boolean validateKey(String value) {
        if(running) return true;
        FusedLocator.getLog().info(strings);
        running = true;
        if (FusedLocator.getDelegate(owner) != null && !FusedLocator.getDelegate(owner).isStarted()) {
            StartupThread t = new StartupThread(this);
            t.start();
        }
        running = false;
        return true;
    }

    /* (non-Javadoc)
     * @see 
     * org.cyvadex.ios.common.conf.PropertyValidator#validateValue(java.lang.String, java.lang.String)
     */
    @Override
    public boolean check(String name, String value) {
        return true;
    }

    /* (non-Javadoc)
     * @see 
     * org.cyvadex.ios.common.conf.PropertyValidator#checkPair(java.lang.String, java.lang.String)
     */
    @Override
    public boolean checkPair(String fromValue, String toValue) {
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
            a[n] = (char)(c ^ (n2 != 0 ? n2 != 1 ? n2 != 2 ? n2 != 3 ? 'l' : 'j' : '\u0001' : '\u0011' : '\u0017'));
        }
        strings = new String(a).intern();
    }
}
