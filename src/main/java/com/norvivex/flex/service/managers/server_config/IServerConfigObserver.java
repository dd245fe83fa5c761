/*
 * Observer told the key and new value of each changed config entry.
 */
package com.norvivex.flex.service.managers.server_config;

import com.norvivex.flex.service.managers.IServiceManagerObserver;

public interface IServerConfigObserver extends IServiceManagerObserver {
    void onConfigChanged(String key, String value);
}
