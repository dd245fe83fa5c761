/*
 * Polls the connection repository every two seconds on the computation scheduler and emits whether
 * the connection is lost.
 */
package com.norvivex.flex.features.fdx_call.domain.interactor

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.features.fdx_call.domain.repository.ConnectionRepository
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class ConnectionLost(
    private val connectionRepository: ConnectionRepository,
    val schedulerProvider: BaseSchedulerProvider
) : UseCase<Boolean, UseCase.None>(schedulerProvider) {

    override fun buildUseCaseObservable(params: None): Observable<Boolean> {
        return Observable.interval(2, TimeUnit.SECONDS, schedulerProvider.computation())
            .map {
                // Each tick ignores its count and reads the repository again, so unchanged values
                // are emitted again too.
                connectionRepository.isConnectionLost()
            }
    }

}
