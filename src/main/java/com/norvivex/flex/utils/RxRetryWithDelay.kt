/*
 * Retry handler for retryWhen. Each upstream error waits retryDelayMillis and then resubscribes
 * until the count reaches maxRetries; after that the error is passed on.
 */
package com.norvivex.flex.utils

import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

class RxRetryWithDelay(private val maxRetries: Int, private val retryDelayMillis: Long): Function<Observable<out Throwable>, Observable<*>> {
    /**
     * Never reset, and shared by every subscription that uses this instance.
     */
    private var retryCount: Int = 0

    override fun apply(attempts: Observable<out Throwable>): Observable<*> {
        return attempts.flatMap { throwable ->
            if (++retryCount < maxRetries) {
                // When this Observable calls onNext, the original Observable will be retried.
                Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS)
            } else Observable.error(throwable)
        }
    }
}
