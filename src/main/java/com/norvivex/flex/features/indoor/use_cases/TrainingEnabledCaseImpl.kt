/*
 * Exposes a training-enabled flag that follows the user's "allow_isl" config, where only "1" means
 * true; it starts as false, stays false for a null user, and stop() clears the config
 * subscription.
 */
package com.norvivex.flex.features.indoor.use_cases

import com.norvivex.flex.features.indoor.use_cases.interfaces.TrainingEnabledCase
import com.norvivex.flex.service.model.User

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class TrainingEnabledCaseImpl(currentUser: User?) : TrainingEnabledCase {
    private val trainingSubject = BehaviorSubject.createDefault(false)
    val disposable = CompositeDisposable()

    init {
        currentUser?.getConfigChangeObservable("allow_isl")
            ?.subscribe {
                trainingSubject.onNext(it == "1")
            }
            ?.let { disposable.add(it) }
    }

    override fun trainingEnabled(): Observable<Boolean> {
        // distinctUntilChanged stops repeated config values from sending the same flag again.
        return trainingSubject.distinctUntilChanged()
    }

    override fun stop() {
        disposable.clear()
    }
}
