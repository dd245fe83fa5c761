/*
 * Provides a call-request shortcut tile. build returns a CRView that inflates its layout and sends
 * taps and long presses to the call-request presenter through a FeatureHelper. The view binds
 * itself to that presenter when attached and unbinds when detached. While bound, the presenter
 * drives it through the ICRView methods that set the label, priority colours, progress bar and
 * snackbars. A long press starts a progress wheel, and the presenter hears about the long press
 * only once the wheel fills.
 */
package com.norvivex.flex.features.call_request

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestContent
import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.lone_worker.custom_view.ProgressWheel
import com.norvivex.flex.features.my_norvivex.model.ExtendedActionShortcut
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class CallRequestShortcut : ExtendedActionShortcut(R.string.call_request, R.drawable.ic_call_request) {

    inner class CRView(ctx: Context) : ConstraintLayout(ctx), ICRView {
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // The background stays hidden until the presenter calls showExistsCallRequest or
            // showEmptyCallRequest, which both make it visible.
            findViewById<ConstraintLayout>(R.id.root_callreq_bg).visibility = View.INVISIBLE
            feature.use { it.callRequestPresenter.bindView(this) }
        }

        override fun onDetachedFromWindow() {
            // Unbinding happens before super so the presenter stops pushing state into a view that
            // is leaving the window.
            feature.use { it.callRequestPresenter.unBindView() }
            super.onDetachedFromWindow()
        }

        override fun showExistsCallRequest(content: CallRequestContent) {
            // content.priority must be non-null here, since a null priority throws.
            setViewPriority(content.priority!!)
            findViewById<TextView>(R.id.tv_shortcut_label)?.text = resources.getString(R.string.call_request_end)
            findViewById<ConstraintLayout>(R.id.root_callreq_bg).visibility = View.VISIBLE
        }


        override fun showEmptyCallRequest(priority: Int) {
            setViewPriority(priority)
            findViewById<TextView>(R.id.tv_shortcut_label)?.text = resources.getString(R.string.call_request_start)
            // This clears the tint that setViewPriority applied just before, so only the
            // existing-request state keeps a coloured icon.
            findViewById<ImageView>(R.id.iv_shortcut_icon)?.clearColorFilter()
            findViewById<ConstraintLayout>(R.id.root_callreq_bg).visibility = View.VISIBLE
        }

        override fun setViewPriority(priority: Int) {
            context?.apply {
                findViewById<TextView>(R.id.tv_callreq_priority)?.text =
                    getText(if (priority == CallRequestInteractor.HIGH_PRIORITY) R.string.call_request_priority_high else R.string.call_request_priority_normal)
                // Any value other than HIGH_PRIORITY gets the normal label, the green background
                // and the green tint.
                if (priority == CallRequestInteractor.HIGH_PRIORITY) {
                    findViewById<ConstraintLayout>(R.id.root_callreq_bg).setBackgroundResource(R.drawable.rectangle_red_rounded_r4)
                    findViewById<ImageView>(R.id.iv_shortcut_icon)
                        ?.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.red_1), PorterDuff.Mode.SRC_ATOP))
                } else {
                    findViewById<ConstraintLayout>(R.id.root_callreq_bg).setBackgroundResource(R.drawable.rectangle_green2_rounded)
                    findViewById<ImageView>(R.id.iv_shortcut_icon)
                        ?.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.green_1), PorterDuff.Mode.SRC_ATOP))
                }
            }
        }

        override fun notifyUser(msgRes: Int, showRetry: Boolean) {
            val snack = Snackbar.make(this, msgRes, Snackbar.LENGTH_LONG)
            if (showRetry)
                // Retry dismisses the snackbar and repeats the long-press action directly, without
                // running the wheel.
                snack.setAction(R.string.label_retry) {
                    snack.dismiss()
                    feature.use { it.callRequestPresenter.onLongPressed() }
                }
            snack.show()
        }

        override fun showProgress(show: Boolean) {
            findViewById<ProgressBar>(R.id.pb_callreq_progress_sending)?.visibility = if (show) View.VISIBLE else View.GONE
        }

        /**
         * Holds the current wheel subscription so a new long press can dispose the previous run
         * before starting another.
         */
        var wheelDisposer: Disposable? = null

        val feature: FeatureHelper<CallRequestFeature> = FeatureHelper(CallRequestFeature::class.java)

        // Fills the progress wheel step by step; completes once a full turn is reached.
        fun startWheel(skipTimer: Boolean): Observable<Int> = Observable
            .interval(5, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { 2 }
            .takeWhile { !skipTimer && findViewById<ProgressWheel>(R.id.pw_callreq_wheel).progress < 360 }
            .doOnSubscribe {
                // On subscribe the flipper advances to the wheel and the wheel resets to 0;
                // dispose or termination flips back. Each 5 ms tick adds 2 after the takeWhile
                // check, so the wheel goes 0→2→…→360 over 180 ticks and completes on the 181st,
                // about 905 ms. With skipTimer true, the first tick completes the stream at once.
                findViewById<ViewFlipper>(R.id.callRequestFlipper)?.run { showNext() }
                findViewById<ProgressWheel>(R.id.pw_callreq_wheel).setProgress(0)
            }
            .doOnDispose { this@CRView.findViewById<ViewFlipper>(R.id.callRequestFlipper)?.run { showPrevious() } }
            .doOnTerminate { this@CRView.findViewById<ViewFlipper>(R.id.callRequestFlipper)?.run { showPrevious() } }
            .doOnNext(findViewById<ProgressWheel>(R.id.pw_callreq_wheel)::incrementProgress)

        init {
            // The layout must be inflated first so that these listeners and the later findViewById
            // calls find their children.
            inflate(ctx, R.layout.element_shortcuts_callreq, this)
            findViewById<ConstraintLayout>(R.id.root_callreq_bg).setOnClickListener {
                // A single tap goes to the presenter immediately, with no wheel.
                feature.use { it.callRequestPresenter.onSingleTapped() }
            }
            findViewById<ConstraintLayout>(R.id.root_callreq_bg).setOnLongClickListener {
                feature.use {
                    wheelDisposer?.dispose()
                    // doOnComplete runs only when the wheel fills; disposing the run first cancels
                    // it without notifying the presenter.
                    wheelDisposer = startWheel(false).doOnComplete {
                        it.callRequestPresenter.onLongPressed()
                    }.subscribe()
                }
                // Returning true consumes the long click, so the single-tap listener does not also
                // fire when the press ends.
                true
            }
        }
    }

    override fun build(ctx: Context): ViewGroup {
        // Each call creates a new view with its own FeatureHelper and its own wheel subscription.
        return CRView(ctx)
    }
}
