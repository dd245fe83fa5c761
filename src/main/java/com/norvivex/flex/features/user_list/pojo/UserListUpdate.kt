/*
 * A UserAction variant that carries no payload at all.
 */
package com.norvivex.flex.features.user_list.pojo

class UserListUpdate : UserAction()
