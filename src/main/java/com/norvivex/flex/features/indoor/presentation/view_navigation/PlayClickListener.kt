/*
 * Starts auto-play by hiding the play, previous and next buttons and starting a main-thread timer
 * that calls PlayTickConsumer every three seconds; the first tick comes after three seconds.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.view.View

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

class PlayClickListener(val fragment: UserDeepFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.playBtn?.visibility = View.GONE
        fragment.prevBtn?.visibility = View.GONE
        fragment.nextBtn?.visibility = View.GONE

        // Disposing the earlier subscription first keeps repeated taps from stacking timers.
        fragment.disposePlay?.dispose()
        fragment.disposePlay = Observable.interval(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                PlayTickConsumer(
                    this
                )
            )
    }
}
