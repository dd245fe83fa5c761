package com.norvivex.flex.features.indoor.presentation.view_navigation

/**
 * Sub-data object for keeping the properties of
 * the Fragment isolated and copyable
 */
class UserDeepFragmentData(
    var deepMapId: String? = null,
    var coordPorbes: List<UserCustomAnnotation>? = null
) {
    /**
     * The copy shares the same probes list reference.
     */
    fun copy(): UserDeepFragmentData = UserDeepFragmentData(deepMapId, coordPorbes)
}
