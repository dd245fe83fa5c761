/*
 * Chooses the locator's algorithm from HandlerFactory, using the last configuration value it
 * received. check only records the value, checkPair records and applies it at once, and isReady
 * applies the recorded one. When the property named by message reads true, the handler is looked
 * up by the navigator key's id, but a nonzero AbstractLocator.debugFlag replaces it with the plain
 * lookup. On every path, the chosen handler then gets this configurator's active flag, and true is
 * returned.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;

/**
 * Locator configurator
 */
public class LocatorConfigurator implements PropertyValidator, Checkable {

	public final static String message;
    // descramble the configuration key
    static {
        String value = "";
        char[] inputSymbols = value.toCharArray();
        for (int i=0, len = inputSymbols.length; i < len; i++) {
            char symbol = inputSymbols[i];
            switch (i%5) {
            	case 0: symbol ^= 0x4c; break;
            	case 1: symbol ^= 0x5d; break;
            	case 2: symbol ^= 0x44; break;
            	case 3: symbol ^= 0x3e; break;
            	default: symbol ^= 0x5c; break;
            }
            inputSymbols[i] = symbol;
        }
        message = (new String(inputSymbols)).intern();
    }
    
    public LocatorConfigurator(AbstractLocator locator, boolean active) {
        this.locator = locator;
        this.active = active;
    }
    
    @Override
    public boolean isReady() {
        // Boolean.valueOf is true only for "true" in any case; any other text, including the
        // default Keys.FALSE_TEXT, selects the plain lookup. Before check or checkPair has run,
        // value is null and null is what gets passed to HandlerFactory.
        if (Boolean.valueOf(ConfigManager.store.getProperty(message, Keys.FALSE_TEXT))) {
            // handler bound to the navigator's settings id
            locator.algorithm = HandlerFactory.getHandler(
                    locator.navigator.getKey().getId(), value);
            
            // The id-bound handler is fetched first and then replaced, so a nonzero debugFlag
            // always ends with the plain lookup.
            if (AbstractLocator.debugFlag != 0) {
                locator.algorithm = HandlerFactory.getHandler(value);
            }
        } else {
            locator.algorithm = HandlerFactory.getHandler(value);
        }
        locator.algorithm.setActive(active);
        return true;
    }

    @Override
    public boolean validateKey(final String key) {
        // Every key is accepted.
        return true;
    }

    @Override
    public boolean check(final String key, final String value) {
        this.value = value;
        return true;
    }
    
    @Override
    public boolean checkPair(
            final String key, final String value) {
        // The value is stored before it is applied, so a later isReady repeats the same selection.
        this.value = value;
        if (Boolean.valueOf(ConfigManager.store.getProperty(message, Keys.FALSE_TEXT))) {
            // handler bound to the navigator's settings id
            locator.algorithm = HandlerFactory.getHandler(
                    locator.navigator.getKey().getId(), value);
            
            if (AbstractLocator.debugFlag != 0) {
                locator.algorithm = HandlerFactory.getHandler(value);
            }
        } else {
            locator.algorithm = HandlerFactory.getHandler(value);
        }
        locator.algorithm.setActive(active);
        return true;
    }

    public final AbstractLocator locator;
    public final boolean active;
    /**
     * Holds the value from the latest check or checkPair; isReady reads it.
     */
    public String value;
}
