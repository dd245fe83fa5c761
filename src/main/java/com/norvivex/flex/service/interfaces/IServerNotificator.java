/*
 * Contract for sending a notification made of a text message and a map of string parameters. It
 * can be addressed to a single user, to given lists of users and channels, or to everyone at once.
 */
package com.norvivex.flex.service.interfaces;

import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;

import java.util.HashMap;
import java.util.List;

public interface IServerNotificator {
    /*Нотификация пользователю*/
    void sendNotification(User user, String message, HashMap<String, String> params);

    /*Нотификация пользователям и каналам*/
    void sendNotification(List<User> users, List<Channel> channels, String message, HashMap<String, String> params);

    /*Нотификация всем*/
    void sendNotificationAll(String message, HashMap<String, String> params);


}
