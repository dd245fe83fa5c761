package org.cyvadex.ios.common;

/**
 * Clock returning the system time, or a fixed time when the system clock is switched off.
 *
 */
public final class Clock {

    public static boolean enabled = false;

    public static boolean useSystemClock = true;

    public static long fixedTime = 0;

    public static long now() {
        long result = 0;
        if (useSystemClock) {
            result = System.currentTimeMillis();
        } else {
            result = fixedTime;
        }
        return result;
    }
}
