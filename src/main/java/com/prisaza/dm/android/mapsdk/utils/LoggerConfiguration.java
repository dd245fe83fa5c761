/*
 * Decides, for each tag and Log level, whether Logger writes a message and whether it appends
 * thread details.
 */
package com.prisaza.dm.android.mapsdk.utils;

import android.util.Log;

import androidx.annotation.IntRange;

public interface LoggerConfiguration{
    boolean isLoggable(String tag, @IntRange(from=Log.VERBOSE, to=Log.ERROR) int level);
    boolean showThreadInformation();
}
