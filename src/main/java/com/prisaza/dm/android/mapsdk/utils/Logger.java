/*
 * Wraps android.util.Log so that each message is first filtered by a LoggerConfiguration, which is
 * asked with this logger's tag and the message's level. A message can also get the calling
 * thread's signature appended. Each level method asks the configuration on every call, so a
 * configuration can switch output on or off while running. Without a configuration, nothing is
 * logged.
 */
package com.prisaza.dm.android.mapsdk.utils;

import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public class Logger{
    public static final String TAG = "sdk::logger";

    public final String tag;
    /**
     * Never null: the constructor substitutes a silent configuration.
     */
    public final LoggerConfiguration configuration;

    public Logger(){
        this(TAG, null);
    }

    public Logger(String tag){
        this(tag, null);
    }

    public Logger(@NonNull final LoggerConfiguration loggerConfiguration){
        this(TAG, loggerConfiguration);
    }

    /**
     * All other constructors end here; the tag is both the Log tag and the key handed to
     * isLoggable.
     */
    public Logger(String tag, @Nullable final LoggerConfiguration loggerConfiguration){
        this.tag = tag;
        // The fallback configuration rejects every level and never adds thread information, which
        // keeps the logger silent.
        this.configuration = loggerConfiguration != null ? loggerConfiguration : new LoggerConfiguration(){
            @Override public boolean isLoggable(String tag, @IntRange(from=Log.VERBOSE,to=Log.ERROR) int level){
                return false;
            }

            @Override public boolean showThreadInformation(){
                return false;
            }
        };
    }

    /**
     * Gives "msg [signature]", with the signature taken from ThreadUtils at the time of the call.
     */
    private String appendThreadInformation(String msg){
        return String.format(
                Locale.getDefault(),
                "%s [%s]",
                msg,
                ThreadUtils.getThreadSignature()
        );
    }

    private boolean loggable(@IntRange(from=Log.VERBOSE, to=Log.ERROR) int level){
        return this.configuration.isLoggable(this.tag, level);
    }

    private boolean threadInfo(){
        return configuration.showThreadInformation();
    }

    /**
     * The message is built only after the level check passes, so a disabled level costs one
     * configuration call.
     */
    public void d(String msg){
        if(loggable(Log.DEBUG)){
            Log.d(tag, threadInfo() ? appendThreadInformation(msg) : msg);
        }
    }

    /**
     * The throwable variants pass the Throwable on to Log, which appends its stack trace.
     */
    public void d(String msg, Throwable t){
        if(loggable(Log.DEBUG)){
            Log.d(tag, threadInfo() ? appendThreadInformation(msg) : msg, t);
        }
    }

    public void e(String msg){
        if(loggable(Log.ERROR)){
            Log.e(tag, threadInfo() ? appendThreadInformation(msg) : msg);
        }
    }

    public void e(String msg, Throwable t){
        if(loggable(Log.ERROR)){
            Log.e(tag, threadInfo() ? appendThreadInformation(msg) : msg, t);
        }
    }

    public void i(String msg){
        if(loggable(Log.INFO)) {
            Log.i(tag, threadInfo() ? appendThreadInformation(msg) : msg);
        }
    }

    public void i(String msg, Throwable t){
        if(loggable(Log.INFO)){
            Log.i(tag, threadInfo() ? appendThreadInformation(msg) : msg, t);
        }
    }

    public void v(String msg){
        if(loggable(Log.VERBOSE)) {
            Log.v(tag, threadInfo() ? appendThreadInformation(msg) : msg);
        }
    }

    public void v(String msg, Throwable t){
        if(loggable(Log.VERBOSE)){
            Log.v(tag, threadInfo() ? appendThreadInformation(msg) : msg, t);
        }
    }

    public void w(String msg){
        if(loggable(Log.WARN)) {
            Log.w(tag, threadInfo() ? appendThreadInformation(msg) : msg);
        }
    }

    public void w(String msg, Throwable t){
        if(loggable(Log.WARN)){
            Log.w(tag, threadInfo() ? appendThreadInformation(msg) : msg, t);
        }
    }
}
