/*
 * Builds a launcher-style intent for the call activity, or returns null when that class cannot be
 * loaded at runtime.
 */
package com.norvivex.flex.features.fdx_call.presentation.navigation

import android.content.Intent
import com.norvivex.flex.features.fdx_call.presentation.view.FdxCallActivity

object FdxCallNavigation {
    @JvmField
    val FDX_CALL: String = FdxCallActivity::class.java.name

    fun startCall() = FDX_CALL.loadIntentOrNull()?.apply {
        // The new-task flag lets a non-Activity context start it.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        action = Intent.ACTION_MAIN
        addCategory(Intent.CATEGORY_LAUNCHER)
    }
}
