package com.norvivex.flex.utils.base

import java.io.Serializable

/**
 * Holds a single, possibly null, value.
 */
data class Container<out A : Any?>(
    val value: A?
) : Serializable
