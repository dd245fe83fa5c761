/*
 * Contract with one method that registers a component and one that unregisters it.
 */
package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Component;

public interface RegistrationListener {

    void register(Component component);

    void unregister(Component component);
}
