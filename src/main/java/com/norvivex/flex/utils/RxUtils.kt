/*
 * Builds error-to-delay handler functions and 10-second timeouts for Observable, Maybe and Single.
 * Each repeatIn variant turns every error that gets through its filter into a timer of the given
 * seconds. A resubscribing operator can then retry after that delay. The variants differ only in
 * which errors get through.
 */
package com.norvivex.flex.utils

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

/**
 * take(times) lets at most the first `times` errors through, so at most that many delays are
 * produced.
 */
fun repeatIn(seconds: Long, times: Long): (Observable<Throwable>) -> Observable<Long> {
    return { observable: Observable<Throwable> ->
        observable
                .take(times)
                .flatMap {
                    Observable.timer(seconds, TimeUnit.SECONDS)
                }
    }
}

fun repeatIn(seconds: Long, transformer: ObservableTransformer<Throwable, Throwable>): (Observable<Throwable>) -> Observable<Long> {
    return { observable: Observable<Throwable> ->
        observable
                .compose(transformer)
                .flatMap {
                    Observable.timer(seconds, TimeUnit.SECONDS)
                }
    }
}

/**
 * Errors stop getting through once lifeCycle emits.
 */
fun <T> repeatIn(seconds: Long, lifeCycle: ObservableSource<T>): (Observable<Throwable>) -> Observable<Long> {
    return { observable: Observable<Throwable> ->
        observable
                .takeUntil(lifeCycle)
                .flatMap {
                    Observable.timer(seconds, TimeUnit.SECONDS)
                }
    }
}

/**
 * If no first item arrives within 10 seconds, the stream switches to empty and the Maybe completes
 * without a value.
 */
fun <T> Observable<T>.immediately(): Maybe<T> {
    return this.timeout(10, TimeUnit.SECONDS, Observable.empty<T>()).firstElement()
}

fun <T> Maybe<T>.immediately(): Maybe<T> {
    return this.timeout(10, TimeUnit.SECONDS, Maybe.empty<T>())
}

fun <T> Single<T>.immediately(): Single<T> {
    // A Single cannot complete empty, so a timeout fails it with NoSuchElementException instead.
    return this.timeout(10, TimeUnit.SECONDS, Single.error<T>(NoSuchElementException()))
}
