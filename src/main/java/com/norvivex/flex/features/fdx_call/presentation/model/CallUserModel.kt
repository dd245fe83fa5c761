/*
 * Holds one call participant for display; equality and hash use only id and name, so the mutable
 * talking flag never affects matching, lookups or contains checks.
 */
package com.norvivex.flex.features.fdx_call.presentation.model

data class CallUserModel(
    val id: Int,
    val name: String,
    var talking: Boolean
) {
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is CallUserModel -> false
            id != other.id -> false
            name != other.name -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        return result
    }
}
