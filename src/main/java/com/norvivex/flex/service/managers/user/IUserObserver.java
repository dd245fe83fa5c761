package com.norvivex.flex.service.managers.user;

import com.norvivex.flex.service.managers.IServiceManagerObserver;
import com.norvivex.flex.service.model.User;

/**
 * Receives user-list events; state changes to the current user normally arrive through
 * onCurrentUserUpdate instead of onUserUpdate.
 */
public interface IUserObserver extends IServiceManagerObserver {
   /** called when user list was changed */
   void onListUpdated();
   /** called when a new user was added */
   void onUserAdd(User user);
   /** called when update information for changed user*/
   void onUserUpdate(User user);
   /** called when information for current user updated*/
   void onCurrentUserUpdate();
   /** called when removed user*/
   void onUserRemove(User user);
}
