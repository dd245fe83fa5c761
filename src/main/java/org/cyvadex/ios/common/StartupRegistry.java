package org.cyvadex.ios.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.Component;

/**
 * Local entry registry keeping its entries in a hash map by their ids.
 * Provides methods for registry cleanup, as well as for searching, adding and removing entries.
 */
public final class StartupRegistry
        implements Registry {

    public static final String[] messages;

    /** Logger of the StartupRegistry. */
    public static final Logger logger;

    public static final Registry instance;

    public final Map<Long, Component> entriesById = new HashMap<Long, Component>();


    /**
     * Static initializer - decodes the log messages and creates the shared instance.
     */
    static {
        String string = "";

        String[] levelOption = new String[7];
        int loopState = 0;
        while (loopState != 7) {
            int[] xorKey = new int[5];
            xorKey[0] = 3;
            xorKey[1] = 31;
            xorKey[2] = 6;
            xorKey[3] = 108;
            xorKey[4] = 54;
            char[] chars = string.toCharArray();
            for (int i = 0; chars.length > i; i++) {
                char ch = chars[i];
                int keyValue = xorKey[i % 5];
                char chValue = (char) (ch ^ keyValue);
                chars[i] = chValue;
            }
            String colorString = new String(chars);
            String cstr = colorString.intern();
            levelOption[loopState] = cstr;
            string = "";
            loopState += 1;
        }

        messages = levelOption;

        logger = Logger.getLogger(StartupRegistry.class);

        instance = new StartupRegistry();
    }

    /**
     * Provides the shared instance of the registry.
     *
     * @return registry instance
     */
    public static Registry getInstance() {
        return instance;
    }

    /**
     * Finds the entry with the given {@link Long} <code>id</code> if it exists.
     *
     * @param id unique id by which the entry can be identified
     * @return the entry, or <code>null</code> if none found
     */
    @Override
    public Component find(Object id) {
        Component o = entriesById.get(id);
        if (o != null) {
            if (logger.isTraceEnabled()) {
                StringBuilder message = new StringBuilder(messages[3]);
                message.append(id);
                message.append(messages[2]);
                message.append(o.getClass().getName());
                logger.trace(message.toString());
            }
        }
        return o;
    }

    /**
     * Removes all the entries from the registry.
     */
    @Override
    public void clear() {
        entriesById.clear();
    }

    /**
     * Adds the given entry to the registry using identifier from {@link Component#getComponentId()}.
     *
     * @param o the entry to add
     * @return <code>true</code> in case of success, <code>false</code> otherwise
     */
    @Override
    public boolean add(Component o) {
        if (o == null) {
            logger.warn(messages[5]);
            return false;
        }
        if (logger.isTraceEnabled()) {
            StringBuilder message = new StringBuilder(messages[6]);
            message.append(o.getClass().getName());
            message.append(messages[4]);
            logger.trace(message.toString());
        }
        entriesById.put(o.getComponentId(), o);
        return true;
    }

    /**
     * Removes from the registry using identifier from {@link Component#getComponentId()}.
     *
     * @param o the entry to be removed
     * @return <code>true</code> in case of success, <code>false</code> otherwise
     */
    @Override
    public boolean remove(Component o) {
        if ((o == null) || (entriesById.remove(Long.valueOf(o.getComponentId())) == null)) {
            return false;
        }
        if (logger.isTraceEnabled()) {
            StringBuilder message = new StringBuilder(messages[0]);
            message.append(o.getClass().getName());
            message.append(messages[1]);
            logger.trace(message.toString());
        }
        return true;
    }
}
