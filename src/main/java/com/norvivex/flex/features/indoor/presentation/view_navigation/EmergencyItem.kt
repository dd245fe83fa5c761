/*
 * Bundles a user's id and name with a level id and a shown flag, which starts false and can be
 * changed.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

data class EmergencyItem(
    val userId: Int,
    val userName: String,
    val levelId: Int,
    var wasShown: Boolean= false
)
