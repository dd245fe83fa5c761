/*
 * Relays each Boolean, named collectData, from an RxJava stream to the user fragment's
 * enableTraining, one call per value.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorUserFragment

import io.reactivex.functions.Consumer

class EnableTrainingConsumer(
    private val view: IIndoorUserFragment
)
    : Consumer<Boolean> {

    override fun accept(collectData: Boolean) {
        view.enableTraining(collectData)
    }
}
