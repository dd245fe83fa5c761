/*
 * Holds the requirements for one feature: a minimum SDK, server values, user values and a
 * meetAllConditions flag.
 */
package com.norvivex.flex.service.managers.put

data class FeatureCondition(
    var minSdk: Int = 0,
    var serverValues: Array<String> = arrayOf(),
    var userValues: Array<String> = arrayOf(),
    var meetAllConditions: Boolean = false
) {
    /**
     * FeatureCondition("allow_mute") gives minSdk 0, no server values, userValues ["allow_mute"]
     * and the flag false.
     */
    constructor(vararg condition: String): this(0, arrayOf(), condition as Array<String>, false)

}
