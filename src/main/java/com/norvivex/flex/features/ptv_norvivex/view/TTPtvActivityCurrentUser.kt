/*
 * Returns the current User from the registered UserManager, looked up anew on each call; a missing
 * UserManager raises NullPointerException.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

object TTPtvActivityCurrentUser: () -> User {
    override fun invoke(): User {
        val userManager = ServiceManagers.get(UserManager::class.java) ?: throw NullPointerException()
        return userManager.currentUser
    }
}
