/*
 * A UserAction variant wrapping a user that may be null.
 */
package com.norvivex.flex.features.user_list.pojo

import com.norvivex.flex.service.model.User

class UserUpdate(val user: User?) : UserAction()
