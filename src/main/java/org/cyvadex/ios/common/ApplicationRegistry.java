/*
 * Keeps application components in a map keyed by the name each one reports, and acts as one of the
 * registries that RegistryHub drives through the Registry interface. add and remove accept only
 * ApplicationInterface instances. A component with a null name is logged, and it is stored or
 * removed only when RegistryHub.continueOnError is set, in which case it goes under the null key.
 * find logs each hit with the key and the found class name, and every caller shares the single
 * INSTANCE.
 */
package org.cyvadex.ios.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.ApplicationInterface;
import org.cyvadex.ios.common.startup.Component;

/**
 * Registry of applications, keyed by their names.
 */
public final class ApplicationRegistry implements Registry {

    /**
     * Message pieces for the log lines: in find, index 1 comes before the key and index 0 before
     * the class name; index 3 starts the add warning and index 2 starts the remove warning.
     */
    public static final String[] STRINGS = new String[] {decode(""), decode(""), decode(""), decode("")};

    public static final Logger LOG = Logger.getLogger(ApplicationRegistry.class);

    public static final Registry INSTANCE = new ApplicationRegistry();

    public static Registry getInstance() {
        return INSTANCE;
    }

    public final Map<String, ApplicationInterface> applications = new HashMap<String, ApplicationInterface>();

    @Override
    public Component find(Object key) {
        // HashMap.get accepts any Object, so a key of the wrong type just misses and null is
        // returned without logging.
        ApplicationInterface result = applications.get(key);
        if (result != null) {
            LOG.info(new StringBuilder(STRINGS[1]).append(key).append(STRINGS[0]).append(result.getClass().getName()).toString());
        }
        return result;
    }

    @Override
    public void clear() {
        applications.clear();
    }

    @Override
    public boolean add(Component component) {
        boolean result = false;
        if (component instanceof ApplicationInterface) {
            ApplicationInterface app = (ApplicationInterface)component;
            String name = app.getName();
            // A null name is the only rejection case; with continueOnError set the component is
            // still stored under HashMap's null key, so a later null-named add replaces it.
            if (name != null) {
                result = true;
            } else {
                LOG.warn(new StringBuilder(STRINGS[3]).append(app).toString());
                if (RegistryHub.continueOnError) {
                    result = true;
                }
            }
            if (result) {
                // put replaces any earlier application with the same name, and add still reports
                // true.
                applications.put(name, app);
            }
        }
        // A component that is not an ApplicationInterface falls through to here and returns false
        // without logging.
        return result;
    }

    @Override
    public boolean remove(Component component) {
        boolean result = false;
        if (component instanceof ApplicationInterface) {
            ApplicationInterface app = (ApplicationInterface)component;
            String name = app.getName();
            // Removal goes by name only, so it drops any application stored under that name, even
            // a different instance, and reports true whether or not anything was stored.
            if (name != null) {
                result = true;
            } else {
                LOG.warn(new StringBuilder(STRINGS[2]).append(app).toString());
                if (RegistryHub.continueOnError) {
                    result = true;
                }
            }
            if (result) {
                applications.remove(name);
            }
        }
        return result;
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        // Position i uses key value i mod 5, so characters 0 and 5 both use 22. The result is
        // interned, so equal decoded texts share one String instance.
        char[] in = encoded.toCharArray();
        for (int i = 0; in.length > i; ++i) {
            char c = in[i];
            in[i] = ((char)(c ^ ((i % 5) == 0 ? 22 : ((i % 5) == 1 ? 120 : ((i % 5) == 2 ? 25 : ((i % 5) == 3 ? 56 : 53))))));
        }
        return new String(in).intern();
    }
}
