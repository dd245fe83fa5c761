package com.norvivex.flex.utils

import kotlin.text.Regex

object PasswordValidator {

    /**
    * Validating password requirements: lower, upper case, digits, special characters, at least 8 characters
    */
    fun validateRegexp(psw: String): Boolean {
        val pattern = """\A(?=\S*?[0-9])(?=\S*?[a-z])(?=\S*?[A-Z])(?=\S*?[@!#$%&+=])\S{8,}\z""".toRegex()
        return pattern.matches(psw)
    }

    /**
     * Validating password length
     */
    fun validateLength(pwd: String) = if(pwd.isNotEmpty()) {
        pwd.length >= 8
    } else true

    /**
     * Validating that the password differs from the user name
     */
    fun validateLoginEquals(userName: String, pwd: String)= userName != pwd


}
