/*
 * Common base type for user-list action messages; it holds no data.
 */
package com.norvivex.flex.features.user_list.pojo

open class UserAction
