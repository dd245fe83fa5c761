/*
 * Looks up a string by its integer resource id.
 */
package com.norvivex.flex.features.versionchecker

interface ResourceHolder {
    fun getString(id: Int): String
}
