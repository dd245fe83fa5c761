/*
 * Keeps the last set value weakly in a BehaviorSubject. value() passes the latest value, or the
 * next one if none is set yet, to the consumer once, and skips it if that value is null or
 * collected.
 */
package com.norvivex.flex.utils

import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference

class WaitSubject<T> {
    private var storage = BehaviorSubject.create<WeakReference<T?>>()
    fun value(consumer: (T) -> Unit) {
        storage
                .firstElement()
                .filter { it.get() != null }
                .map { it.get()!! }
                .subscribe(consumer, {})
    }
    fun set(value: T?) { storage.onNext(WeakReference(value)) }
}
