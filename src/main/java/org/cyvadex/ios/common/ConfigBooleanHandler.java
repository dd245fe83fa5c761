package org.cyvadex.ios.common;

import org.cyvadex.ios.common.conf.ConfigHandler;

/**
 * Configuration handler that passes the boolean value of its property
 * on to {@link RegistryHub#setEnabled(boolean)}.
 */
public class ConfigBooleanHandler
        implements ConfigHandler {

    @Override
    public boolean handle(String key, String value) {
        boolean enabled = Boolean.valueOf(value).booleanValue();
        RegistryHub.setEnabled(enabled);
        return true;
    }
}
