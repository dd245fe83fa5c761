package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Component;

public interface Registrable2 {

    void register(Component component);

    void unregister(Component component);
}
