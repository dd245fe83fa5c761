/*
 * Holds two transient lists for subclasses, one of components and one of startup hooks; each stays
 * null until initListeners or initHooks creates it.
 */
package org.cyvadex.ios.common.startup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manager for lists
 */
public abstract class ListenerRegistry {
    public transient List<Component> listeners;
    public transient List<StartupHook> hooks;

    public final void initListeners() {
        listeners = new ArrayList<Component>();
    }

    /**
     * initListeners must run first, because listeners starts out null.
     */
    public final void addListener(Component aService) {
        listeners.add(aService);
    }

    /**
     * Empties and then nulls the list, so getListeners returns null afterwards.
     */
    public final void clearListeners() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    /**
     * Returns null before initListeners or after clearListeners; otherwise a read-only view that
     * still shows later additions.
     */
    public final List<Component> getListeners() {
        if (null == listeners) {
            return null;
        }
        return Collections.unmodifiableList(listeners);
    }

    public final void initHooks() {
        hooks = new ArrayList<StartupHook>();
    }

    public static final Logger logger = Logger.getLogger(ListenerRegistry.class);
}
