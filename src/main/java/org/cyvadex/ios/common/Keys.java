/*
 * Holds the string forms of true and false, taken from String.valueOf, and many constants that
 * each alias one of the two. The alias chains resolve at class load: ALIAS_D, ALIAS_P, ALIAS_Q and
 * ALIAS_R equal TRUE, and every other alias from C to U equals FALSE. Among all the named defaults
 * only DEFAULT_WIFI_ENABLED is TRUE. counter is the only mutable field.
 */
package org.cyvadex.ios.common;

/**
 * String forms of the boolean values and their aliases.
 *
 */
public final class Keys {

    public static final String TRUE = String.valueOf(true);

    public static final String FALSE = String.valueOf(false);

    public static final String ALIAS_C = FALSE;

    public static final String ALIAS_D = TRUE;

    public static final String ALIAS_E = ALIAS_C;

    public static final String ALIAS_F = ALIAS_E;

    public static final String ALIAS_G = ALIAS_F;

    public static final String ALIAS_H = ALIAS_G;

    public static final String ALIAS_I = ALIAS_H;

    public static final String ALIAS_J = ALIAS_I;

    public static final String ALIAS_K = ALIAS_J;

    public static final String ALIAS_L = ALIAS_K;

    public static final String ALIAS_M = ALIAS_L;

    public static final String ALIAS_N = ALIAS_M;

    public static final String ALIAS_O = ALIAS_N;

    /**
     * ALIAS_P restarts the chain from ALIAS_D, so P, Q and R read as true, while ALIAS_S picks the
     * false chain back up from ALIAS_O.
     */
    public static final String ALIAS_P = ALIAS_D;

    public static final String ALIAS_Q = ALIAS_P;

    public static final String ALIAS_R = ALIAS_Q;

    public static final String ALIAS_S = ALIAS_O;

	public static final String ALIAS_T = ALIAS_S;

	public static final String ALIAS_U = ALIAS_T;

    public static int counter;

    // text forms and defaults under the names the callers use
    public static final String TRUE_TEXT = TRUE, FALSE_TEXT = FALSE;

    /**
     * Each default is a text form, not a boolean, so callers read it with Boolean.parseBoolean or
     * compare it against TRUE with equals.
     */
    public static final String DEFAULT_WIFI_ENABLED = TRUE, DEFAULT_WIFI_OVERRIDE = FALSE, DEFAULT_GPS_ENABLED = FALSE,
            DEFAULT_GSM_ENABLED = FALSE, DEFAULT_INS_ENABLED = FALSE, DEFAULT_ACCELERATION_ENABLED = FALSE,
            DEFAULT_COMPASS_ENABLED = FALSE, DEFAULT_GYRO_ENABLED = FALSE, DEFAULT_MFS_ENABLED = FALSE,
            DEFAULT_SERIAL_ENABLED = FALSE, DEFAULT_BATTERY_ENABLED = FALSE, DEFAULT_FLAG = FALSE;

    public static final String CLEANUP_DEFAULT = FALSE, OPTIONAL_DEFAULT = FALSE, API_DEFAULT = FALSE,
            DEVICE_LOCATOR_DEFAULT = FALSE, PRIMARY_DEVICE_DEFAULT = FALSE, SECONDARY_DEVICE_DEFAULT = FALSE,
            VARIANT_DEFAULT = FALSE, REPLAY_DEFAULT = FALSE;
}
