/*
 * Builds a new IntentFilter on each call, holding every action listed in
 * MainDrawerActivity.filters.
 */
package com.norvivex.flex.app.main.view

import android.content.IntentFilter

object MainDrawerIntentFilter : () -> IntentFilter {
    override fun invoke(): IntentFilter = IntentFilter().apply {
        for (action in MainDrawerActivity.filters) {
            addAction(action)
        }
    }
}
