/*
 * Reference-counted base for components. The first successful isOk runs doInitialize, registers
 * the component with RegistryHub and counts each later call. shutdown decrements the count and, at
 * zero, runs doShutdown, removes config listeners and unregisters. Every count and flag change
 * happens under lock. putConfig writes values to the shared ConfigManager store through a
 * ValueChecker and records the checker per key so clearConfigs can remove it at teardown.
 */
package org.cyvadex.ios.common.startup;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.TimeSequence;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

public abstract class AbstractService implements Component {
    public static int instanceCount;
    public static int counter, isTimeToCountInstances, startupMode, flowState, controlFlag, flags, flowFlag,
            flowCounter, flagCounter;
    public static final String[] STRINGS;
    public static final Logger logger;
    public boolean initialized;
    /**
     * Number of true isOk results not yet matched by shutdown; changed only under lock.
     */
    public int refCount;
    public String status = STRINGS[3];
    public final Object lock = new Object();
    /**
     * Taken from TimeSequence when the object is built and returned as the component id.
     */
    public long startTime = TimeSequence.nextId();
    /**
     * Keys written through putConfig and their checkers, used to remove store listeners at
     * teardown.
     */
    public final Map<String, ValueChecker> configs =
            new HashMap<String, ValueChecker>();

    // decodes the string table
    static {
        String[] table = new String[7];
        for (int index = 0; index < table.length; index++) {
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 81;
                        break;
                    case 1:
                        key = 127;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 43;
                        break;
                    default:
                        key = 124;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            table[index] = new String(chars).intern();
        }
        STRINGS = table;
        logger = Logger.getLogger(AbstractService.class);
    }

    /**
     * Each true result increments refCount, so every caller that got true must call shutdown once;
     * a failed initialization leaves refCount unchanged and is retried on the next call.
     */
    @Override
    public final boolean isOk() {
        synchronized (lock) {
            boolean status;
            if (initialized) {
                ++refCount;
                status = true;
            } else {
                initialized = tryInitialize();
                if (initialized) {
                    ++refCount;
                    RegistryHub.register(this);
                    this.status = STRINGS[3];
                    if (logger.isDebugEnabled()) {
                        logger.debug(getClass().getSimpleName() + STRINGS[2]);
                    }
                }
                return initialized;
            }
            return status;
        }
    }

    /**
     * Does nothing on an uninitialized service or while callers remain; e.g. after two isOk calls
     * the first shutdown drops refCount to 1, and only the second runs the teardown.
     */
    @Override
    public void shutdown() {
        synchronized (lock) {
            if (initialized && --refCount == 0) {
                tryShutdown();
                clearConfigs();
                RegistryHub.unregister(this);
                initialized = false;
                if (logger.isDebugEnabled()) {
                    logger.debug(getClass().getSimpleName() + STRINGS[6]);
                }
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        synchronized (lock) {
            return initialized;
        }
    }

    /**
     * Synchronizes on the instance itself, not on lock.
     */
    @Override
    public final synchronized long getComponentId() {
        return startTime;
    }

    @Override
    public final String getStatus() {
        return status;
    }

    public final boolean setConfig(String key, String value, ValueChecker vc) {
        return putConfig(key, value, vc, true);
    }

    /**
     * add true goes through putChecked, false through updateChecked. On success the checker is
     * recorded under key, replacing any earlier one, and true is returned; on rejection a warning
     * is logged and false returned with configs unchanged.
     */
    public final boolean putConfig(String key, String value, ValueChecker vc, boolean add) {
        boolean status = false;
        if (add) {
            if (ConfigManager.store.putChecked(key, value, vc)) {
                configs.put(key, vc);
                logger.info(STRINGS[0]);
            } else {
                logger.warn(STRINGS[1]);
                return status;
            }
        } else {
            if (ConfigManager.store.updateChecked(key, value, vc)) {
                configs.put(key, vc);
                logger.info(STRINGS[0]);
            } else {
                logger.warn(STRINGS[1]);
                return status;
            }
        }
        return true;
    }

    /**
     * In mode 0, removes the listener recorded for each key from the store and then empties the
     * map.
     */
    private void clearConfigs() {
        int mode = RefCountedStartable.mode;
        for (String key : configs.keySet()) {
            ConfigManager.store.removeListener(key, configs.get(key));
            if (mode != 0) {
                break;
            }
        }
        if (mode == 0) {
            configs.clear();
        }
    }

    /**
     * Default hook reports success; subclasses override it to do real setup.
     */
    public boolean doInitialize() {
        return true;
    }

    public void doShutdown() {
    }

    /**
     * An exception from doInitialize is logged with the class name and counts as failure, so isOk
     * returns false.
     */
    private boolean tryInitialize() {
        final boolean retVal;
        try {
            retVal = doInitialize();
        } catch (Exception ex) {
            logger.error(STRINGS[4] + getClass().getSimpleName()
                    + "",
                    ex);
            return false;
        }
        return retVal;
    }

    /**
     * Exceptions are logged and swallowed, so shutdown still clears configs and unregisters.
     */
    private void tryShutdown() {
        try {
            doShutdown();
        } catch (Exception ex) {
            logger.error(STRINGS[5] + getClass().getSimpleName()
                    + "",
                    ex);
        }
    }
}
