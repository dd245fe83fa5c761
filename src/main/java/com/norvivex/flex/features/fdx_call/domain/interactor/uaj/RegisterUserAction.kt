/*
 * Records one user action toward another user in the user action journal as a completable use
 * case. The current user from the repository is the actor, and Params supplies the target user and
 * the action type. Both go to the journal interactor, reached through the feature helper, along
 * with two fixed trailing arguments.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor.uaj

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.domain.interactor.UseCaseCompletable
import com.norvivex.flex.features.fdx_call.domain.repository.UserRepository
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.uaj.UserActionType
import com.norvivex.flex.service.model.User
import io.reactivex.Completable

class RegisterUserAction constructor(

        private val userRepository: UserRepository,
        schedulerProvider: BaseSchedulerProvider,

        private val userActionJournalFeature: FeatureHelper<UserActionJournalFeature> =
                FeatureHelper(UserActionJournalFeature::class.java)

) : UseCaseCompletable<RegisterUserAction.Params>(schedulerProvider) {

    /**
     * The journal call runs while the Completable is being built, not when it is subscribed. The
     * returned Completable always completes at once, and nothing is recorded if the interactor is
     * null.
     */
    override fun buildUseCaseObservable(params: Params): Completable {
        userActionJournalFeature.use {
            val currentUser = userRepository.currentUser()
            if (currentUser != null && params.toUser != null) {
                it.userActionJournalInteractor?.registerUserAction(
                        params.actionType, currentUser, params.toUser, null, false)
            }
        }

        return Completable.complete()
    }

    class Params constructor(val toUser: User, val actionType: UserActionType)
}
