/*
 * Supplies an optional user list and the mode for checking it.
 */
package com.norvivex.flex.features

import com.norvivex.flex.service.model.User

interface IUsersSource {
    fun getUsersFilter(): List<User>?
    fun getUsersCheckMode(): UserListCheckMode
}
