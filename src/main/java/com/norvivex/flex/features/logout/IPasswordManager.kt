/*
 * Contract for starting a logout that may first require a password.
 */
package com.norvivex.flex.features.logout

interface IPasswordManager {
    fun checkPassword()
}
