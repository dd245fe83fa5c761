package com.norvivex.libcapture;

import android.content.Context;
import android.util.Log;

/**
 * Logger of the capture library. A message is written when its priority (android.util.Log.VERBOSE
 * to ASSERT) is at least the level given at construction. Verbose, debug and info messages are
 * written only while isSignedWithDebugKey is set; warnings and errors always are.
 */
public class MLog {
	public static Context app;
	public static boolean isSignedWithDebugKey = false;

	public final String tag;
	public final int level;

	public MLog(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}

	private void print(int priority, String msg) {
		if (priority < level || (priority < Log.WARN && !isSignedWithDebugKey))
			return;
		Log.println(priority, tag, msg);
	}

	public void v(String msg) { print(Log.VERBOSE, msg); }

	public void d(String msg) { print(Log.DEBUG, msg); }

	public void i(String msg) { print(Log.INFO, msg); }

	public void w(String msg) { print(Log.WARN, msg); }

	public void e(String msg) { print(Log.ERROR, msg); }
}
