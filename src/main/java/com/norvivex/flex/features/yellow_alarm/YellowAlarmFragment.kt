/*
 * Shows a yellow-alarm screen that switches between a start view and a running timer, driven by a
 * presenter that arrives asynchronously from the lone-worker helper. On resume it resets to the
 * start view, waits for the helper to emit the manager, binds itself as the presenter's view and
 * wires the start, stop and restart controls to it. The presenter then drives the screen through
 * tick, setState and onError. On pause the helper and feature watchers are paused before the view
 * is unbound.
 */
package com.norvivex.flex.features.yellow_alarm

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import com.norvivex.flex.R
import com.norvivex.flex.app.main.IFragmentPopper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.lone_worker.view.BaseLwpFragment
import com.norvivex.flex.loneworker.mvp.presenter.ILwpManager
import com.norvivex.flex.loneworker.mvp.presenter.YellowAlarmPresenter
import com.norvivex.flex.loneworker.mvp.view.YellowAlarmView
import com.norvivex.flex.service.managers.connection.rest.helpers.LwpHelper
import com.norvivex.flex.utils.RelaxedClickListener
import com.norvivex.flex.utils.TextViewUtils
import com.norvivex.flex.utils.errors.BaseBusinessThrowable
import io.reactivex.ObservableSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class YellowAlarmFragment : BaseLwpFragment(), YellowAlarmView {

    companion object {
        val TAG: String = YellowAlarmFragment::class.java.simpleName
        /**
         * These values are both the flipper's child indexes and the only states setState accepts.
         */
        const val CHILD_START: Int = 0
        const val CHILD_TIMER: Int = 1

        /**
         * Debounce in milliseconds passed to the start button's RelaxedClickListener.
         */
        const val START_BUTTON_DEBOUNCE: Long = 500
    }

    private val yaFeature = FeatureHelper(YellowAlarmFeature::class.java)

    /**
     * Stays null until the helper emits a manager; onPause unbinds whatever was last stored.
     */
    private var presenter: YellowAlarmPresenter? = null

    private var startButton: ViewGroup? = null
    private var stopButton: TextView? = null
    private var restartButton: ViewGroup? = null
    private var timerText: TextView? = null
    private var alertText: TextView? = null
    private var flipper: ViewFlipper? = null
    /**
     * Kept so each new error cancels the previous toast instead of queueing behind it.
     */
    private var errorToast: Toast? = null

    private val lwpHelper: LwpHelper = LwpHelper()

    // Formats elapsed time as a duration, hence the fixed GMT zone
    @SuppressLint("ConstantLocale")
    private val format: SimpleDateFormat = object : SimpleDateFormat("H:mm:ss", Locale.getDefault()) {
        init {
            // With GMT, Date(3725000) formats as 1:02:05; a local zone would shift the hours by
            // its offset.
            timeZone = TimeZone.getTimeZone("GMT")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_yellow_alarm, container, false).apply {
            startButton = findViewById(R.id.yellow_start_container)
            stopButton = findViewById(R.id.yellow_stop_button)
            restartButton = findViewById(R.id.yellow_timer_container)
            timerText = findViewById(R.id.yellow_timer_text)
            alertText = findViewById(R.id.yellow_timer_alert)
            flipper = findViewById(R.id.yellow_flipper)
        }
    }

    override fun onResume() {
        Log.d(TAG, "onResume() called")
        super.onResume()

        // Resets to the start view before the presenter is bound, so the presenter can then switch
        // to the timer.
        setState(CHILD_START)

        // Each emission replaces the stored presenter, rebinds this view and rewires all three
        // click listeners.
        lwpHelper.wt()
            .map(ILwpManager::yellowAlarmPresenter)
            .doOnNext { presenter = it }
            .doOnNext { presenter ->
                presenter.bindView(this@YellowAlarmFragment)
                startButton?.setOnClickListener(
                    RelaxedClickListener(START_BUTTON_DEBOUNCE) {
                        presenter.start()
                    }
                )
                stopButton?.setOnClickListener { presenter.finish() }
                restartButton?.setOnClickListener { presenter.restart() }
            }
            .onErrorResumeNext(ObservableSource<YellowAlarmPresenter> { })
            .subscribe()

        // Leaves the screen when the helper reports the feature disabled.
        lwpHelper.whenDisabled {
            activity?.onBackPressed()
        }

        // The cast throws if the host activity does not implement IFragmentPopper.
        yaFeature.popOnDisable(activity as IFragmentPopper)


    }

    override fun onPause() {
        lwpHelper.pause()
        yaFeature.pause()
        super.onPause()
        // The presenter is unbound only after the helper and feature watchers are paused.
        presenter?.unbindView(this)

    }

    override fun tick(time: Long) {
        // The presenter reports whole seconds; Date needs milliseconds.
        val millis = time * 1000
        timerText?.text = format.format(Date(millis))
        TextViewUtils.setTextSize(timerText, resources.getDimension(R.dimen.yellow_timer_text_size))
    }

    override fun setState(state: Int) {
        when (state) {
            CHILD_START -> {
                alertText?.visibility = View.INVISIBLE
                // Only this branch makes the start button clickable again; the timer branch leaves
                // it unchanged.
                startButton?.isClickable = true
                flipper?.displayedChild = CHILD_START
            }
            CHILD_TIMER -> {
                alertText?.visibility = View.INVISIBLE
                // Placeholder text, shown until the first tick replaces it.
                timerText?.setText(R.string.yellow_initialize)
                flipper?.displayedChild = CHILD_TIMER
            }
            else -> throw IllegalArgumentException("You must use YellowAlarmView.STATE const's fields")
        }
    }

    override fun onError(error: BaseBusinessThrowable) {
        // "NoException" only hides the alert, with no toast.
        if (error.type == "NoException") {
            alertText?.visibility = View.INVISIBLE
            return
        }
        errorToast?.cancel()

        errorToast = Toast.makeText(context, R.string.yellow_error, Toast.LENGTH_SHORT)
        errorToast?.show()

        when (error.type) {
            "ConnectionLostException" -> alertText?.setText(R.string.yellow_connection_error)
            else -> alertText?.setText(R.string.yellow_error)
        }

        alertText?.visibility = View.VISIBLE
    }

    override fun getCurrentMenu(): Int = R.id.action_yellow_alarm
}
