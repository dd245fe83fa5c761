/*
 * Adds no data; only its type sets it apart from ClickEventLong.
 */
package com.norvivex.flex.features.user_list.model

import com.norvivex.flex.service.model.User

class ClickEventNormal(user: User, pos: Int) : ClickEvent(user, pos)
