package org.cyvadex.ios.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.StartupState;

/**
 * Pool of handles, kept per {@link Kind3} and keyed by their values.
 */
public final class HandlePool {

    /** Logger of the {@link HandlePool}. */
    public static final Logger logger = Logger.getLogger(HandlePool.class);

    public static Random random = new Random();

    /**
     * Map of the handles.
     * first key: {@link Kind3},
     * second key: handle.
     */
    public static Map<Kind3, Map<Long, TypedRecord>> handlesByKind = new HashMap<Kind3, Map<Long, TypedRecord>>();

    /**
     * Default handle, taken from the configuration or chosen at random.
     */
    public static TypedRecord defaultHandle;


    /**
     * Static initializer - creates the map of every kind and the default handle.
     */
    static {
        Kind3[] types = Kind3.values();
        for (Kind3 type : types) {
            HashMap<Long, TypedRecord> handlesById = new HashMap<Long, TypedRecord>();
            handlesByKind.put(type, handlesById);
        }

        String handleProperty = ConfigManager.store.getProperty(decode(toKeyChars("")));

        long handle;

        if (handleProperty != null && !"".equals(handleProperty)) {
            try {
                handle = Long.valueOf(handleProperty);
            } catch (NumberFormatException e) {
                logger.error(decode(toKeyChars("")));
                handle = random.nextLong();
            }
        } else {
            handle = random.nextLong();
        }

        defaultHandle = getHandleOfKind(handle, Kind3.NOT_READY);
    }


    /**
     * Generates a new handle whose value is not yet used by a {@link Kind3#UNSUPPORTED_MESSAGE} handle.
     *
     * @return the new handle
     */
    public static synchronized TypedRecord nextHandle() {
        int count = TypedRecord.counter;
        while (true) {
            long handle = random.nextLong();
            Object existing = handlesByKind.get(Kind3.UNSUPPORTED_MESSAGE).get(handle);
            while (existing == null) {
                TypedRecord rr = getHandle(handle);
                existing = rr;
                if (count == 0) {
                    if (StartupState.mode != 0) {
                        TypedRecord.counter = count;
                    }
                    return rr;
                }
            }
        }
    }

    /**
     * Obtains the {@link Kind3#UNSUPPORTED_MESSAGE} handle for the given value, creating it if missing.
     *
     * @param handle handle value
     * @return corresponding handle
     */
    public static synchronized TypedRecord getHandle(long handle) {
        TypedRecord rr = handlesByKind.get(Kind3.UNSUPPORTED_MESSAGE).get(handle);
        if (rr == null) {
            rr = new TypedRecord(handle);
            handlesByKind.get(Kind3.UNSUPPORTED_MESSAGE).put(handle, rr);
        }
        return rr;
    }

    /**
     * Obtains the handle of the given kind for the given value, creating it if missing.
     *
     * @param handle handle value
     * @param kind   type of the handle
     * @return corresponding handle
     */
    public static synchronized TypedRecord getHandleOfKind(long handle, Kind3 kind) {
        TypedRecord rr = handlesByKind.get(kind).get(handle);
        if (rr == null) {
            rr = new TypedRecord(handle, kind);
            handlesByKind.get(kind).put(handle, rr);
        }
        return rr;
    }

    /**
     * Checks if there exists a handle for the given value and kind.
     *
     * @param handle handle value
     * @param kind   type of the handle
     * @return <code>true</code> if exists, <code>false</code> otherwise
     */
    public static synchronized boolean hasHandle(long handle, Kind3 kind) {
        TypedRecord rr = handlesByKind.get(kind).get(handle);
        return rr != null;
    }

    /**
     * Decodes the given characters in place.
     *
     * @param chars encoded characters
     * @return decoded, interned string
     */
    public static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char ch = chars[i];
            int slot = i % 5;
            int key = 91;
            if (slot != 0) {
                if (slot != 1) {
                    if (slot != 2) {
                        if (slot == 3) {
                            key = 85;
                        }
                    } else {
                        key = 102;
                    }
                }
            } else {
                key = 21;
            }
            chars[i] = (char) (ch ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Converts the given string to the characters to be passed to {@link #decode(char[])}.
     *
     * @param value encoded string
     * @return its characters
     */
    public static char[] toKeyChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5b;
        }
        return chars;
    }
}
