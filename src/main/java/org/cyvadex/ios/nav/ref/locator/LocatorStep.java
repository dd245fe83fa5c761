package org.cyvadex.ios.nav.ref.locator;

import java.util.StringTokenizer;

import org.cyvadex.ios.common.startup.ThreadedStartable;

/**
 * A startable locator step with a mode and a host context.
 */
public abstract class LocatorStep extends ThreadedStartable {
    public short state;
    public boolean active;
    public LocationHost context;
    /** Set to end a step early; completed once its execution has finished. */
    public boolean cancelled, completed;
    public LocatorStep(LocationHost parent) {
        context = parent;
    }

    abstract public void setMode(short mode);
    /**
     * Tokenize an incoming string.
     * @param text the string to tokenize.
     * @return an array of trimmed tokens, or null if the text is null
     */
    public String[] splitTokens(String text) {
        if (text == null) return null;
        StringTokenizer st = new StringTokenizer(text, strings);
        String[] tokens = new String[st.countTokens()];
        for (int i = 0; i < tokens.length; ++i) tokens[i] = st.nextToken().trim();
        return tokens;
    }

    /**
     * Shuts this step down; if it was started, the mode is reset to 0 afterwards.
     * @return the result of the shutdown
     */
    public boolean clearConfigs() {
        if (isStarted()) {
            boolean r = tryShutdown();
            setMode((short) 0);
            return r;
        } else return tryShutdown();
    }

    /**
     * Gets the current state.
     * @return the state
     */
    public short tryStop() {
        return state;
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
            a[n] = (char)(c ^ (n2 != 0 ? n2 != 1 ? n2 != 2 ? n2 != 3 ? 'q' : 'W' : '\b' : 'W' : ')'));
        }
        strings = new String(a).intern();
    }
}
