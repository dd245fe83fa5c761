/*
 * Converts service User records into call-screen CallUserModel items, copying id and name and
 * starting each as not talking; the list form maps each element in order.
 */
package com.norvivex.flex.features.fdx_call.presentation.mapper

import com.norvivex.flex.features.fdx_call.presentation.model.CallUserModel
import com.norvivex.flex.service.model.User

class UserModelMapper {

    fun transform(user: User) = CallUserModel(id = user.id, name = user.name, talking = false)

    fun transform(users: List<User>): List<CallUserModel> {
        val items = mutableListOf<CallUserModel>()
        users.forEach {
            items.add(transform(it))
        }
        return items
    }
}
