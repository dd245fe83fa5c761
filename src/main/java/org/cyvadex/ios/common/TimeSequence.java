package org.cyvadex.ios.common;

/**
 * Utility class to generate "almost-unique" number ids of long size.
 * The id generation is based on the system milliseconds counter.
 * To obtain the next id use static method {@link #nextId()}.
 */
public abstract class TimeSequence {

    public static boolean enabled;
    /** printed when the sequence could not be initialized */
    public static final String errorMessage;
    /** low part of the id, started from the system milliseconds and incremented for every id */
    public static long counter;
    /** high part of the id; together with {@link #counter} set to <code>-1</code> if initialization failed */
    public static long base;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char ch = chars[i];
            int slot = i % 5;
            int key = 3;
            if (slot != 0) {
                if (slot != 1) {
                    if (slot != 2) {
                        if (slot != 3) {
                            key = 105;
                        }
                    } else {
                        key = 20;
                    }
                } else {
                    key = 24;
                }
            } else {
                key = 86;
            }
            chars[i] = (char) (ch ^ key);
        }
        errorMessage = new String(chars).intern();
        try {
            String logString = (new Long(System.currentTimeMillis()).toString());
            if (logString.length() > 9) {
                base = Long.parseLong(logString.substring(0, logString.length() - 9), 10);
                logString = logString.substring(logString.length() - 9);
            }
            counter = Long.parseLong(logString, 10);
        } catch (Exception e) {
            System.err.println(e.toString());
            base = -1;
            counter = -1;
        }
    }

    /**
     * Returns the next almost unique id.
     *
     * @return timer based unique id of long size, or <code>-1</code> if the sequence could not be initialized
     */
    public static synchronized long nextId() {
        if (base == -1 && counter == -1) {
            System.err.println(errorMessage);
            return -1;
        }
        long returnValue = base * 1000000000 + counter;
        counter++;
        if (counter >= 1000000000) {
            counter = 0;
            base++;
        }
        return returnValue;
    }
}
