/*
 * Wraps the user fragment as a Kotlin function of Intent, handing each intent it receives to the
 * fragment's handleIntent.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.content.Intent

import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorUserFragment

class IntentHandlerForwarder(
    private val fragment: IIndoorUserFragment
)
    : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        fragment.handleIntent(intent)
    }
}
