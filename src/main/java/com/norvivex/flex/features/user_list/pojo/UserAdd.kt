/*
 * A UserAction variant holding a user that may be null.
 */
package com.norvivex.flex.features.user_list.pojo

import com.norvivex.flex.service.model.User

class UserAdd(val user: User?) : UserAction()
