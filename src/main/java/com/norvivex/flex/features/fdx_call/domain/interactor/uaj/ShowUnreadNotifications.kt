/*
 * Shows unread journal notifications after a delay, as a completable use case. A timer on the
 * computation scheduler waits Params.delay seconds, and when it completes the journal interactor
 * is asked to show them.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor.uaj

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.domain.interactor.UseCaseCompletable
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import io.reactivex.Completable
import java.util.concurrent.TimeUnit

class ShowUnreadNotifications constructor(

        private val schedulerProvider: BaseSchedulerProvider,

        private val userActionJournalFeature: FeatureHelper<UserActionJournalFeature> =
                FeatureHelper(UserActionJournalFeature::class.java)

) : UseCaseCompletable<ShowUnreadNotifications.Params>(schedulerProvider) {

    companion object {
        /**
         * Delay in seconds, used when Params is built without an argument.
         */
        const val DEFAULT_NOTIFICATION_DELAY = 3L
    }

    class Params constructor(val delay: Long = DEFAULT_NOTIFICATION_DELAY)

    /**
     * Nothing runs until subscription, and disposing before the timer fires skips the call. With
     * default Params the wait is three seconds.
     */
    override fun buildUseCaseObservable(params: Params): Completable {
        return Completable
                .timer(params.delay, TimeUnit.SECONDS, schedulerProvider.computation())
                .doOnComplete {
                    userActionJournalFeature.use { it.userActionJournalInteractor?.showUnreadNotifications() }
                }
    }
}
