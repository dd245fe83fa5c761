/*
 * A state that maps event classes to handlers and runs the handler matching an event's exact
 * class. A state machine runs the listeners registered with onSet when it publishes this state.
 * timeout adds a restartable timer, and its subscription is assigned to the LifeCycle disposer.
 */
package com.norvivex.flex.utils.state_mashine

import com.norvivex.flex.utils.LifeCycle
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

abstract class SessionState(private val timerScheduler: Scheduler = Schedulers.computation()) : LifeCycle() {

    /**
     * Holds one handler per event class; registering the same class again replaces the old
     * handler, which event returns.
     */
    private val map = ConcurrentHashMap<KClass<out SessionEvent>, (Any) -> Unit>()
    internal val onSetListeners = CopyOnWriteArrayList<() -> Unit>()

    fun onSet(set: () -> Unit): Boolean {
        return onSetListeners.add(set)
    }

    fun <T : SessionEvent> event(eventType: KClass<T>, handler: (T) -> Unit): ((Any) -> Unit)? {
        @Suppress("UNCHECKED_CAST")
        return map.put(eventType, handler as (Any) -> Unit)
    }

    fun <T : SessionEvent> fire(event: T) {
        // The lookup uses the exact runtime class, so an event of a subclass or of an unregistered
        // type is ignored.
        map[event::class]?.invoke(event)
    }

    // Every event of the given type restarts the timer; onTimeout runs when it expires.
    fun <T: SessionEvent> timeout(timeout: Long, timeUnit: TimeUnit, eventType: KClass<T>, onEventHandler: ((T) -> Unit)? = null, onTimeoutHandler: (() -> Unit)? = null) {
        val bsTimer = BehaviorSubject.createDefault(timeout)
        // This registers through event, so it replaces any handler already set for eventType.
        event(eventType) {
            bsTimer.onNext(timeout)
            onEventHandler?.invoke(it)
        }
        // switchMap drops the pending timer on each new value, so with a 30 second timeout an
        // event at 20 seconds pushes expiry to 50 seconds.
        val disposable = bsTimer
                .switchMap { Observable.timer(it, timeUnit, timerScheduler) }
                .doOnNext { onTimeoutHandler?.invoke() }
                .subscribe()
        disposer = disposable
    }

}
