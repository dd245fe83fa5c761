/*
 * Fronts four registries: ids through StartupRegistry, types through EventBus, components through
 * a HandlerRegistry and applications through ApplicationRegistry. register puts an enabled
 * component into the id and type registries, and also into the component or application registry
 * when it is a DescribedLifecycle or an ApplicationInterface. unregister removes along the same
 * path. Lookups are routed by key type or by an explicit kind number, and find, findByKind, clear,
 * register and unregister are synchronized on the class. The static initializer registers a
 * boolean configuration entry that defaults to true.
 */
package org.cyvadex.ios.common;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.ApplicationInterface;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.DescribedLifecycle;

/**
 * Static access to the id, type, component and application registries.
 *
 */
public final class RegistryHub {

    /**
     * Two log messages: index 1 is logged for a rejected or flagged registration, and index 0 for
     * a null unregister.
     */
    public static final String[] MESSAGES = new String[] {decode(prepare("")), decode(prepare(""))};

    public static final Logger LOG = Logger.getLogger(RegistryHub.class);

    public static final Registry idRegistry = StartupRegistry.getInstance();

    public static final Registry typeRegistry = EventBus.getInstance();

    public static final Registry componentRegistry = new HandlerRegistry();

    public static final Registry applicationRegistry = ApplicationRegistry.getInstance();

    public static boolean enabled = false;

    public static boolean continueOnError = false;

    public static synchronized Component find(Object key) {
        Component result = null;
        // Long keys go to the id registry and Class keys to the type registry; any other key type
        // returns null without a lookup.
        if (key instanceof Long) {
            result = idRegistry.find(key);
        } else if (key instanceof Class) {
            result = typeRegistry.find(key);
        }
        return result;
    }

    public static synchronized Component findByKind(Object key, int kind) {
        Component result = null;
        // Kinds 1 to 3 pick a registry directly, kind 4 reaches applications only while enabled is
        // true, kind 5 routes by key type as find does, and any other number returns null.
        switch (kind) {
            case 1:
                result = idRegistry.find(key);
                break;
            case 2:
                result = typeRegistry.find(key);
                break;
            case 3:
                result = componentRegistry.find(key);
                break;
            case 4:
                if (enabled) {
                    result = applicationRegistry.find(key);
                }
                break;
            case 5:
                result = find(key);
                break;
        }
        return result;
    }

    public static synchronized void clear() {
        typeRegistry.clear();
        idRegistry.clear();
        componentRegistry.clear();
        applicationRegistry.clear();
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static synchronized boolean register(Component component) {
        boolean success = false;
        if ((component == null) || !component.isEnabled()) {
            LOG.error(MESSAGES[1]);
        } else {
            // The non-short-circuit & runs both adds even when the id add fails, so a component
            // can end up in one registry while the method reports false.
            success = idRegistry.add(component) & typeRegistry.add(component);
            if (component instanceof DescribedLifecycle) {
                // &= keeps the result false once any registry refuses: true from id and type but
                // false from applications gives false.
                success &= componentRegistry.add(component);
            }
            if (component instanceof ApplicationInterface) {
                success &= applicationRegistry.add(component);
                // With continueOnError set, every application registration also logs MESSAGES[1]
                // as an error.
                if (continueOnError) {
                    LOG.error(MESSAGES[1]);
                }
            }
        }
        return success;
    }

    public static synchronized boolean unregister(Component component) {
        boolean success = false;
        if (component == null) {
            LOG.error(MESSAGES[0]);
            // With continueOnError set there is no early return, and a null component is passed on
            // to the id and type registries' remove methods.
            if (!continueOnError) {
                return success;
            }
        }
        success = idRegistry.remove(component) & typeRegistry.remove(component);
        if (component instanceof DescribedLifecycle) {
            success &= componentRegistry.remove(component);
        }
        if (component instanceof ApplicationInterface) {
            success &= applicationRegistry.remove(component);
        }
        return success;
    }

    // XORs each character with a repeating five-value key
    public static String decode(char[] in) {
        for (int i = 0; in.length > i; ++i) {
            char c = in[i];
            in[i] = ((char)(c ^ ((i % 5) == 0 ? 17 : ((i % 5) == 1 ? 79 : ((i % 5) == 2 ? 106 : ((i % 5) == 3 ? 50 : 67))))));
        }
        return new String(in).intern();
    }

    /**
     * Only a one-character input is changed, by XOR with 0x43; longer inputs pass through
     * unchanged, and decode then rewrites the returned array in place.
     */
    public static char[] prepare(String string) {
        char[] result = string.toCharArray();
        if (result.length == 1) {
            result[0] = ((char)(result[0] ^ 0x43));
        }
        return result;
    }

 static {
        // Runs when the class loads, so the boolean entry is registered with ConfigManager.store
        // the first time RegistryHub is used.
        ConfigManager.store.register(decode(prepare("")), Keys.TRUE, new ConfigBooleanHandler());
    }
}
