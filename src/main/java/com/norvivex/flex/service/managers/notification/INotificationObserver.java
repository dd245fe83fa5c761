/*
 * Observer that receives notifications from other senders, as string key/value pairs or raw bytes,
 * along with the sending user when known.
 */
package com.norvivex.flex.service.managers.notification;

import com.norvivex.flex.service.managers.IServiceManagerObserver;
import com.norvivex.flex.service.model.User;

import java.util.HashMap;

public interface INotificationObserver extends IServiceManagerObserver {

    /**
     * notification received from server
     */
    public void onServerNotificationReceived(String type, HashMap<String, String> config, User actor);
    public void onServerNotificationReceived(String type, byte[] data, User actor);
}
