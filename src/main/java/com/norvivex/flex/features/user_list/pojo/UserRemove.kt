/*
 * A UserAction variant holding an optional, nullable user reference.
 */
package com.norvivex.flex.features.user_list.pojo

import com.norvivex.flex.service.model.User

class UserRemove(val user: User?) : UserAction()
