/*
 * Contract for recording a transfer's length, direction and type against a source.
 */
package com.norvivex.flex.utils

import android.content.Context

interface ITrafficRecorder {
    val context: Context?
    fun record(source: Int, length: Long, received: Boolean, type: String)
}
