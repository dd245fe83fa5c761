/*
 * Keeps log lines in a static map from tag to list, guarded by one shared lock object. log appends
 * a timestamped item and creates the tag's list on first use. getLog detaches the list under the
 * lock and formats it outside the lock.
 */
package com.norvivex.flex.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * In-memory log messages grouped by tag. Reading the log of a tag removes it.
 */
public class MemoryLog {

    // TAG: List<LogItem>
    public static HashMap<String, List<LogItem>> sLogs;
    public static final Object mLock = new Object();

    public static class LogItem {
        public long timestamp;
        public String msg;
    }

    public static void log(String tag, String msg) {
        Date date = new Date();
        LogItem item = new LogItem();
        item.timestamp = date.getTime();
        item.msg = msg;
        synchronized (mLock) {
            List<LogItem> logs = getListForTag(tag, false);
            logs.add(item);
        }
    }

    public static String getLog(String tag) {
        List<LogItem> logs;
        synchronized (mLock) {
            logs = getListForTag(tag, true);
        }
        // Puts a newline, a space, 12-hour time with milliseconds, two spaces and a dash before
        // each message; an item at 14:05:09.123 becomes "\n 02:05:09.123  -" followed by its text.
        // A tag with no items yields an empty string.
        SimpleDateFormat prettyFormat = new SimpleDateFormat("\n" + " hh:mm:ss.SSS  -");
        StringBuilder sb = new StringBuilder(1000);
        for (LogItem item : logs) {
            sb.append(prettyFormat.format(new Date(item.timestamp)));
            sb.append(item.msg);
        }
        return sb.toString();
    }

    /**
     * With remove true, it detaches an existing list, or returns a fresh empty list that is not
     * stored for an unknown tag. With remove false, it returns the existing list or creates and
     * stores one. Both callers in this class hold mLock.
     */
    public static List<LogItem> getListForTag(String tag, boolean remove) {
        HashMap<String, List<LogItem>> logs = getLogs();
        List<LogItem> res = logs.get(tag);
        if (res != null) {
            if (remove) {
                logs.remove(tag);
            }
        } else {
            res = new ArrayList<>(100);
            if (!remove) {
                logs.put(tag, res);
            }
        }
        return res;
    }

    public static HashMap<String, List<LogItem>> getLogs() {
        // Created lazily on first access. Its only caller in this class reaches it while holding
        // mLock.
        if (sLogs == null) {
            sLogs = new HashMap<>();
        }
        return sLogs;
    }
}
