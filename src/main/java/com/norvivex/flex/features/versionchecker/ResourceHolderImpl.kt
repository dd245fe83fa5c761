/*
 * Passes each string lookup straight to the wrapped Android Context's getString.
 */
package com.norvivex.flex.features.versionchecker

import android.content.Context

class ResourceHolderImpl(val context: Context): ResourceHolder {
    override fun getString(id: Int): String {
        return context.getString(id)
    }
}
