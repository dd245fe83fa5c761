/*
 * Adds intent handling, a training toggle and an optional progress toggle with an empty default
 * body.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import android.content.Intent

interface IIndoorUserFragment : IIndoorFragment {
    fun toggleProgress(show: Boolean) {}

    fun handleIntent(intent: Intent)

    fun enableTraining(enable: Boolean)
}
