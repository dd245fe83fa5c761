/*
 * Contract for turning a message text into a modified text.
 */
package com.norvivex.flex.features.emergency

interface MessageModifier {
    fun modify(oldText: String): String
}
