package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Component;

/**
 * "Storage"-like interface for different registry utilities.
 */
public interface Registry {

    /**
     * Finds the entry with the given {@link Long} <code>id</code> if it exists.
     *
     * @param id unique id by which the entry can be identified
     * @return the entry, or <code>null</code> if none found
     */
    Component find(Object id);

    /**
     * Removes all the entries from the registry.
     */
    void clear();

    /**
     * Adds the given entry to the registry using identifier from {@link Component#getComponentId()}.
     *
     * @param o the entry to add
     * @return <code>true</code> in case of success, <code>false</code> otherwise
     */
    boolean add(Component o);

    /**
     * Removes from the registry using identifier from {@link Component#getComponentId()}.
     *
     * @param o the entry to be removed
     * @return <code>true</code> in case of success, <code>false</code> otherwise
     */
    boolean remove(Component o);
}
