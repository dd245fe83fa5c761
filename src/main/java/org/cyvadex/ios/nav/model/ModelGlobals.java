/*
 * Holds the navigation model's process-wide objects, built once in the static initializer: the
 * content store, the event dispatcher, the root location, the route service, the traverser and a
 * list of registered content keys. The store is assigned before the dispatcher is constructed
 * because the dispatcher's own static setup reads it. registerContentKeys appends three keys
 * looked up by names prepared in the initializer. clearContentKeys empties both the store and that
 * list, so keys must be registered again after a clear.
 */
package org.cyvadex.ios.nav.model;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.content.ContentStore;
import org.cyvadex.ios.nav.model.location.RootLocation;
import org.cyvadex.ios.nav.route.RouteService;
import org.cyvadex.ios.nav.route.RouteServiceFactory;

/**
* Shared global objects of the navigation model
*/
public final class ModelGlobals {

    static {

        // decode the string constants
        String[] encoded = { "", "", "" };
        // Each name is XORed character by character with a key that repeats every five positions,
        // then interned.
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] cs = encoded[n].toCharArray();
            for (int i = 0; i < cs.length; i++) {
                int k = i % 5;
                cs[i] = (char) (cs[i] ^ (k != 0 ? k != 1 ? k != 2 ? k != 3 ? 119 : 110 : 36 : 16 : 71));
            }
            decoded[n] = new String(cs).intern();
        }
        strings = decoded;

        // content store
        contentStore = new ContentStore();

        // global event dispatcher
        eventDispatcher = new EntityEventDispatcher();

        // root location
        rootLocation = RootLocation.getInstance();

        // route service
        router = RouteServiceFactory.createDefaultService();

        // location traverser
        traverser = new LocationTraverser();

        // content keys
        contentKeys = new ArrayList<ContentKey>();
    }

    public static final ContentStore contentStore;

    public static final EntityEventDispatcher eventDispatcher;

    public static final RootLocation rootLocation;

    public static final RouteService router;

    public static final LocationTraverser traverser;

    public static final List<ContentKey> contentKeys;

    public static void registerContentKeys() {

        boolean flag = initialized;

        // Keys are appended in the order strings[1], strings[0], strings[2]. Because the list
        // keeps duplicates, repeated calls add them again.
        contentKeys.add(contentStore.getKey(strings[1]));
        contentKeys.add(contentStore.getKey(strings[0]));
        contentKeys.add(contentStore.getKey(strings[2]));

        if (AbstractService.instanceCount != 0) {
            initialized = !flag;
        }
    }

    public static void clearContentKeys() {

        contentStore.clear();
        contentKeys.clear();
    }

    /** The locators' view of the model under the name they use. */
    public static class LocationRing extends org.cyvadex.ios.nav.model.LocationRing {
    }
    // constants
    public static final String[] strings;

    // flags
    public static boolean initialized;
}
