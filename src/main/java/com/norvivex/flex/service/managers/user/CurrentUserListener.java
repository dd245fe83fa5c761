/*
 * Callback that receives the current user once the server identifies it.
 */
package com.norvivex.flex.service.managers.user;

import com.norvivex.flex.service.model.User;

public interface CurrentUserListener {
   void handleCurrentUserReceived(User currentUser);
}
