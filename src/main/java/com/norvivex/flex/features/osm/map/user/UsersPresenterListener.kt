/*
 * Callbacks through which a user presenter reports added, updated, removed and current users,
 * along with incorrect GPS data; only onUserUpdate may omit the icon condition.
 */
package com.norvivex.flex.features.osm.map.user

import com.norvivex.flex.features.osm.map.user.UserPresenter.UserIconCondition
import com.norvivex.flex.service.model.User

interface UsersPresenterListener {
    fun onUserUpdate(user: User?, userIconCondition: UserIconCondition? = null)
    fun onUserAdd(user: User?, userIconCondition: UserIconCondition)
    fun onUserRemove(user: User?, userIconCondition: UserIconCondition)
    fun onCurrentUserUpdate(user: User, userIconCondition: UserIconCondition)
    fun onGpsIncorrectData()
}
