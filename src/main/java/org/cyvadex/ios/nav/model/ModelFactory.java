/*
 * Resolves the navigation model store from a configured model name with a fallback value. Any
 * non-null name currently yields the NavigationStore singleton.
 */
package org.cyvadex.ios.nav.model;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;

/**
 * Model loader
 */
public class ModelFactory {

    public static int loadCount;

    static {

        // decode the string constants
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] cs = encoded[n].toCharArray();
            for (int i = 0; i < cs.length; i++) {
                int k = i % 5;
                cs[i] = (char) (cs[i] ^ (k != 0 ? k != 1 ? k != 2 ? k != 3 ? 10 : 123 : 48 : 69 : 50));
            }
            decoded[n] = new String(cs).intern();
        }
        strings = decoded;

        log = Logger.getLogger(ModelFactory.class);
    }

    public static final String[] strings;

    public static Logger log;

    public static ModelStore getDefaultModel() {

        // strings[1] and strings[0], prepared by the static initializer, are passed to
        // getOrDefault.
        return getModelByName(ConfigManager.store.getOrDefault(strings[1],
                                                               strings[0]));
    }


    public static ModelStore getModelByName(String name) {

        if (name == null) {
            return null;
        }

        // The name is only checked for null, so every other value, including an unknown one,
        // returns NavigationStore.getInstance().
        return NavigationStore.getInstance();
    }
}
