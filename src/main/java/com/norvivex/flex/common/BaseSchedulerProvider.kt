package com.norvivex.flex.common

import io.reactivex.Scheduler

/**
 * The schedulers the app's presenters and interactors run on, handed in so each can be replaced.
 */
interface BaseSchedulerProvider {

    fun ui(): Scheduler

    fun computation(): Scheduler

    fun io(): Scheduler
}
