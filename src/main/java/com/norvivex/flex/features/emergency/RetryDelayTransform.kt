/*
 * Answers every upstream error with a 5-second timer. In a retryWhen, this resubscribes five
 * seconds after each failure, with no limit on retries.
 */
package com.norvivex.flex.features.emergency

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

object RetryDelayTransform : Function<Observable<Throwable>, ObservableSource<*>> {

    override fun apply(errors: Observable<Throwable>): Observable<Long> {
        return errors.flatMap { Observable.timer(5, TimeUnit.SECONDS) }
    }
}
