/*
 * Carries a clicked user and its list position; subclasses mark the click kind.
 */
package com.norvivex.flex.features.user_list.model

import com.norvivex.flex.service.model.User

open class ClickEvent(val user: User, val pos: Int)
