/*
 * Callback given the users a sent notification is confirmed to have reached.
 */
package com.norvivex.flex.service.managers.notification;

import com.norvivex.flex.service.model.User;

import java.util.List;

public interface INotificationCallback {
    public void onNotificationSent(List<User> users);
}
