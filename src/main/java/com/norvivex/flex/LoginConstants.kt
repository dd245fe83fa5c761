package com.norvivex.flex

/**
 * Marker of the screens that follow the login; it declares no members.
 */
interface LoginConstants
