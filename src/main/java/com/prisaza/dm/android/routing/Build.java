/*
 * Loads the native routing libraries and checks that their reported release string and version
 * number match the constants compiled into this class. Touching Build or Build.VERSION runs the
 * loading and the strict check during class initialization, where a mismatch throws a
 * RuntimeException. isValid instead compares a release string supplied by the caller and returns a
 * boolean.
 */
package com.prisaza.dm.android.routing;

import android.util.Log;

public final class Build {

    public static final class VERSION {

        /**
         * Native library release string expected by this build.
         */
        public static final String RELEASE = "1.0.1";

        /**
         * Native library version number expected by this build.
         *
         * @see #makeNumber
         */
        public static final long NUMBER = makeNumber(1, 0, 1, 0);

        /**
         * Guards against loading the libraries and logging more than once while the flag stays
         * set.
         */
        public static boolean _loaded = false;

        public static void load() {
            if(!_loaded) {
                System.loadLibrary("c++_shared");
                System.loadLibrary("hdmmapcore");
                _loaded = true;


                Log.i("BuildVersion", "Router version release: " + getNativeRelease() + " number: " + getNativeNumber());
            }
        }

        public static native long getNativeNumber();
        public static native String getNativeRelease();
        public static native long makeNumberNative(int patchVer, int minorVer, int majorVer,
                int extendedVer);

        static {
            // Runs before any member of VERSION is used, so a native library that reports another
            // version fails class initialization.
            load();
            validate();
        }

        public static long makeNumber(int patchVer, int minorVer, int majorVer, int extendedVer) {
            load();
            return makeNumberNative(patchVer, minorVer, majorVer, extendedVer);
        }

        /**
         * Returns false for null or for any string not equal to the native release, without
         * throwing.
         */
        public static boolean validate(String otherSdkVersion) {
            String actualVersionRelease = getNativeRelease();
            return otherSdkVersion != null && otherSdkVersion.equals(actualVersionRelease);
        }

        public static void validate() {
            String actualVersionRelease = getNativeRelease();
            if(!RELEASE.equals(actualVersionRelease)) {
                throw new RuntimeException("Invalid HDMRouting native library. " +
                        "Actual version: " + actualVersionRelease + " Expected version: " + RELEASE);
            }

            long actualVersionNumber = getNativeNumber();
            // NUMBER was itself produced by makeNumberNative, so this compares the number the
            // library reports with the library's own encoding of the expected parts.
            if(NUMBER != actualVersionNumber) {
                throw new RuntimeException("Invalid HDMRouting native library. " +
                        "Actual version number: " + actualVersionNumber + " Expected version number: " +
                        NUMBER);
            }
        }
    }

    public static boolean isValid(String sdkVersion) {
        VERSION.load();
        return VERSION.validate(sdkVersion);
    }

    static {
        load();
    }

    public static void load() {
        VERSION.load();
        VERSION.validate();
    }

}
