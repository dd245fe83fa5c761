/*
 * Holds which indoor screen should be shown, as a stream: the two show methods push a view type,
 * and getReceiveFragment hands out the subject itself.
 */
package com.norvivex.flex.features.indoor.use_cases

import com.norvivex.flex.features.indoor.presentation.interfaces.ChangeViewCase
import com.norvivex.flex.features.indoor.presentation.interfaces.ChangeViewCase.ViewType

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

internal class ChangeViewCaseImpl: ChangeViewCase {
    /**
     * It starts at the user screen, so a new subscriber gets the latest view type at once.
     */
    private val fragmentReceiver = BehaviorSubject.createDefault(ViewType.INDOOR_USER_FRAGMENT)

    override fun showUserFragment() {
        fragmentReceiver.onNext(ViewType.INDOOR_USER_FRAGMENT)
    }

    override fun showTrainFragment() {
        fragmentReceiver.onNext(ViewType.INDOOR_TRAIN_FRAGMENT)
    }

    override fun getReceiveFragment(): Observable<ViewType> {
        return fragmentReceiver
    }
}
