package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.content.ContentKey;

/**
 * Base class for entity listeners.
 */
public class EntityListener {

    /**
     * Called for an event on an entity; does nothing by default.
     */
    public void handleEvent(Entity source, ContentKey key, Object data) { }
}
