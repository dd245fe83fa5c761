package com.norvivex.flex.features.user_list.pojo

import com.norvivex.flex.service.model.User

/**
 * RxJava cannot emit null, so a null user is wrapped here to signal no selection.
 */
class SelectUser(
    // has user inside or not:)
    val user: User?
)
