// Stand-in for ExoPlayer 2 (not served by any registry here): device facts.
package com.google.android.exoplayer2.util;

import android.os.Build;

public final class Util {
    public static final String MODEL = Build.MODEL;

    private Util() {}
}
