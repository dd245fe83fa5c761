/*
 * Delivers an entity event to listener lists kept in the shared content store. Listeners are
 * called in three passes: the source's direct listeners, the source's parent-listener list, then
 * the parent-listener list of each ancestor below the root location. Each listener receives the
 * original source, key and data, not the entity it is registered on.
 */
package org.cyvadex.ios.nav.model;

import java.util.Vector;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.content.ContentStore;

public class EntityEventDispatcher {

    public EntityEventDispatcher() {}

    static {
        // ModelGlobals assigns contentStore before it constructs the dispatcher, so the store
        // already exists when this runs.
        ContentStore store = ModelGlobals.contentStore;

        // decode the key names
        String[] encoded = { "", "", "", "" };
        String[] names = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] cs = encoded[n].toCharArray();
            for (int i = 0; i < cs.length; i++) {
                int k = i % 5;
                // Each character is XORed with one of five constants chosen by its position modulo
                // five, and the interned results name the four keys.
                cs[i] = (char) (cs[i] ^ (k != 0 ? k != 1 ? k != 2 ? k != 3 ? 101 : 78 : 29 : 104 : 108));
            }
            names[n] = new String(cs).intern();
        }

        // The entity and direct-listener keys are created in the store, while the root and
        // parent-listener keys are fetched with getKey.
        entityKey = store.createKey(names[0]);

        // direct
        directListenersKey = store.createKey(names[1]);

        rootKey = store.getKey(names[2]);

        // in parents
        parentListenersKey = store.getKey(names[3]);
    }

    public static int dispatchDepth;

    public static ContentKey entityKey;

    public static ContentKey directListenersKey;

    public static ContentKey parentListenersKey;

    public static ContentKey rootKey;

    public void dispatch(Entity source, ContentKey key, Object data) {

        int depth = dispatchDepth;

        // listeners registered directly on the source
        Vector listeners = (Vector) ModelGlobals.contentStore.getValue(source,
                                                                       directListenersKey);

        if (listeners != null) {

            if (depth != 0) {
                AbstractService.instanceCount++;
            }

            for (int i = 0; i < listeners.size(); i++) {
                ((EntityListener) listeners.elementAt(i)).handleEvent(source,
                                                                      key,
                                                                      data);
            }
        }

        // listeners on the source that also receive events of descendants
        listeners = (Vector) ModelGlobals.contentStore.getValue(source,
                                                                parentListenersKey);

        // The source's own parent-listener list is read too, so those listeners hear events raised
        // on the entity itself as well as on its descendants.
        if (listeners != null) {

            for (int i = 0; i < listeners.size(); i++) {
                ((EntityListener) listeners.elementAt(i)).handleEvent(source,
                                                                      key,
                                                                      data);
            }
        }

        // walk up to the root and notify the listeners of each ancestor
        Entity recurse = source;

        // The walk stops at a null parent or before the root location, so the root's listeners are
        // never called here; for C under B under A under the root, B and then A are notified.
        while ((recurse.getParent() != null) &&
               (recurse.getParent() != ModelGlobals.rootLocation)) {

            listeners = (Vector) ModelGlobals.contentStore.getValue(recurse.getParent(),
                                                                    parentListenersKey);

            if (listeners != null) {

                for (int i = 0; i < listeners.size(); i++) {
                    ((EntityListener) listeners.elementAt(i)).handleEvent(source,
                                                                          key,
                                                                          data);
                }
            }

            recurse = recurse.getParent();
        }
    }
}
