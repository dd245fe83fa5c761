/*
 * Maps any user to the constant string "1", ignoring the user's contents, the value
 * EqualsOneMapper tests for.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.service.model.User

import io.reactivex.functions.Function

object ConstantOneMapper : Function<User, String> {

    override fun apply(user: User): String {
        return "1"
    }
}
