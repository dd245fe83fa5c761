/*
 * Adds no data; only its type sets it apart from ClickEventNormal.
 */
package com.norvivex.flex.features.user_list.model

import com.norvivex.flex.service.model.User

class ClickEventLong(user: User, pos: Int) : ClickEvent(user, pos)
