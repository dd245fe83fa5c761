/*
 * Runs a state machine over RxJava subjects: fired events are observed on the events scheduler and
 * passed to the current state, and each newly published state has its onSet listeners run on the
 * states scheduler. Switching state stops the previous state before publishing the new one, either
 * at once or after a delay that executePendingNow can cut short. stop disposes both subscriptions
 * and any pending switch.
 */
package com.norvivex.flex.utils.state_mashine

import android.util.Log
import com.norvivex.flex.utils.add
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

abstract class StateMachine(statesScheduler: Scheduler = AndroidSchedulers.mainThread(),
                            eventsScheduler: Scheduler = Schedulers.io(),
                            private val timerScheduler: Scheduler = Schedulers.computation())
    : IStateMachine {

    private val events = PublishSubject.create<SessionEvent>()
    private val states = BehaviorSubject.create<SessionState>()
    val compositeDisposable = CompositeDisposable()
    private var timerState: Disposable? = null
    private val currentStateObservable = states

    private val pendingExecutor = PublishSubject.create<Long>()
    private var tag: String? = null

    init {
        // Each event goes to the state that is current when it is processed on the events
        // scheduler, which may differ from the state current when fire was called.
        compositeDisposable.add = events.observeOn(eventsScheduler).subscribe { states.value?.fire(it) }
        compositeDisposable.add = states.observeOn(statesScheduler).subscribe {
            it.onSetListeners.forEach {
                it()
            }
        }
    }

    fun enableLogging(tag: String) {
        this.tag = tag
    }

    override fun stop() {
        tag?.let { Log.d(it, "stop() called") }
        timerState?.dispose()
        compositeDisposable.dispose()
    }

    override fun state(state: SessionState) {
        tag?.let { Log.d(it, "SM State ${state::class.java.simpleName} set ${System.identityHashCode(this)}") }
        // Cancels a delayed switch so it cannot override this state later.
        timerState?.dispose()
        states.value?.stop()
        states.onNext(state)
    }

    override fun currentState(): SessionState {
        // Before any state is set, each call returns a new SessionUnknown with no handlers.
        return states.value ?: SessionUnknown()
    }

    fun state(state: SessionState, time: Long, timeUnit: TimeUnit) {
        timerState?.dispose()
        // The switch happens on whichever comes first, the timer or an executePendingNow signal;
        // firstElement ignores anything later.
        timerState = Observable
                .timer(time, timeUnit, timerScheduler)
                .mergeWith(pendingExecutor)
                .firstElement()
                .subscribe {
                    states.value?.stop()
                    states.onNext(state)
                }
    }

    fun executePendingNow() {
        // Has effect only while a delayed switch is waiting; with no subscriber, the value is
        // dropped.
        pendingExecutor.onNext(0L)
    }

    override fun fire(event: SessionEvent) {
        tag?.let { Log.d(it, "SM Event ${event::class.java.simpleName} called for state ${states.value?.let { it::class.java.simpleName }} ${System.identityHashCode(this)} ") }
        events.onNext(event)
    }

    override fun getCurrentStateObservable(): Observable<SessionState> = currentStateObservable

    inner class SessionUnknown : SessionState()

}
