/*
 * Shows the screen for a one-to-one call already in progress. It reads the active call from the
 * SIP manager's state and shows the peer's name. The user can hold an on-screen button or a
 * hardware key to ask for the talk right, and end the call with cancel or back. While resumed, it
 * is bound to the call feature's manager, which pushes timer, call-state and PTT updates back
 * through updateTimer, onCallStateChanged and refreshPttState. Window flags and a wake lock keep
 * the display lit; the lock is taken in onResume and released in onPause.
 */
package com.norvivex.flex.features.individual_call.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.BaseActivity
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.model.IndividualCallObject
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.HardwarePtt
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.ptt.PttState
import com.norvivex.flex.service.managers.sip.SipManager

class IndividualCallActivity : BaseActivity(), IIndividualCallView {

    companion object {
        const val PTT_REQUESTED = "ptt.requested"
        const val PTT_GRANTED = "ptt.granted"
        /**
         * Wake lock timeout in milliseconds: 10 * 60 * 1000 = 600000 ms, ten minutes, passed to
         * acquire in onResume so the lock ends even if it is never released.
         */
        const val ACCURE_TIMEOUT = 10 * 60 * 1000
        const val ACTION_PTT_STATUS = "com.norvivex.api.ptt.status"
    }

    private var mIndividualCallFeature: IndividualCallFeature? = null

    private var mPttManager: PttManager? = null

    /**
     * One Intent is reused for every PTT status broadcast, so its extras persist: a broadcast that
     * sets only PTT_GRANTED still carries the PTT_REQUESTED value from an earlier one.
     */
    private val pttIntent = Intent()

    private val hardwarePtt = HardwarePtt()


    /**
     * Replaced by a new lock on each onResume; onPause releases it if it is held.
     */
    private var wlMain: PowerManager.WakeLock? = null

    /**
     * Does not call super. Back asks the manager to end the call, and the screen closes later
     * through onCallStateChanged once the state leaves ACTIVE.
     */
    override fun onBackPressed() {
        mIndividualCallFeature?.manager?.sendCallEnd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pttIntent.action = ACTION_PTT_STATUS

        setContentView(R.layout.activity_individual_call)

        mIndividualCallFeature = ServiceManagers.get(FeatureManager::class.java)!!.getFeature(IndividualCallFeature::class.java)
        mPttManager = ServiceManagers.get(PttManager::class.java)

        val pb = findViewById<ProgressBar>(R.id.progressBar)
        if (pb != null) {
            // Matches the progress bar's scale to the manager's timer so updateTimer can pass raw
            // timer values as progress; without a manager the layout's own max is kept.
            pb.max = mIndividualCallFeature?.manager?.getMaxTimerValue() ?: findViewById<ProgressBar>(R.id.progressBar)!!.max
        }

        setup()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setup() {
        // Needs a call already in progress: any SIP state other than SessionActiveCall yields null
        // here, and the activity closes below.
        val call = (ServiceManagers.get(SipManager::class.java)!!.currentState() as? IndividualCallStateMachine.SessionActiveCall)?.call

        if (mIndividualCallFeature == null) {
            finish()
            return
        }
        if (call == null) {
            finish()
            return
        }

        // A user who is not online, or a null user, gets the offline label before the name.
        if (call.user?.isOnline() == true) {
            findViewById<TextView>(R.id.tvUser)!!.text = call.user?.name
        } else {
            findViewById<TextView>(R.id.tvUser)!!.text = getString(R.string.individual_offline) + " " + call.user?.name
        }

        val wnd = this.window
        wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        hardwarePtt.onCreate(this)

        val face = Typeface.createFromAsset(assets, "SourceSansPro-Bold.ttf")
        findViewById<TextView>(R.id.tvUser)!!.typeface = face
        findViewById<TextView>(R.id.tvGrantedUser)!!.typeface = face

        // Press asks for the talk right, and release or cancel gives it up; returning false leaves
        // the touch to the button's own handling.
        findViewById<Button>(R.id.btn_ptt)!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    mPttManager?.requestPtt(true, 0)
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    mPttManager?.requestPtt(false, 0)
                }
                return false
            }
        })

        findViewById<ImageButton>(R.id.btnCancel)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mIndividualCallFeature != null) {
                    mIndividualCallFeature!!.manager.sendCallEnd()
                }
            }
        })
    }

    @SuppressLint("InvalidWakeLockTag")
    override fun onResume() {
        super.onResume()

        hardwarePtt.onResume()

        if (mIndividualCallFeature != null) {
            // Binding lets the manager deliver timer, call-state and PTT updates to this view
            // while it is in the foreground.
            mIndividualCallFeature!!.manager.bindView(this)
        }

        var state = mPttManager?.pttState
        if (state != null) {
            // Redraws from the current PTT state, since updates made while paused reached no bound
            // view.
            refreshPttState(state)
        }

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wlMain = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                        or PowerManager.ACQUIRE_CAUSES_WAKEUP, "incomingcall_activity")
        wlMain?.acquire((ACCURE_TIMEOUT).toLong())
    }

    override fun onPause() {
        hardwarePtt.onPause()

        super.onPause()
        if (mIndividualCallFeature != null) {
            mIndividualCallFeature!!.manager.unbindView(this)
        }

        // Any exception here, including a lock that was never created, is swallowed so that
        // pausing always completes.
        try {
            val wlLocal = wlMain
            if (wlLocal!!.isHeld) {
                wlLocal.release()
            }
        } catch (e: Exception) {
        }

    }

    override fun updateTimer(timerValue: Long) {
        // A negative value hides the bar. Otherwise the bar is shown and set to the value, read
        // against the max set in onCreate.
        if (timerValue < 0) {
            findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
            return
        }
        findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar)!!.progress = timerValue.toInt()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        event.source = 203
        // Keys the hardware PTT handler consumes stop here; all others fall through to normal
        // handling.
        if (hardwarePtt.onKeyDown(keyCode, event)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        event.source = 203
        if (hardwarePtt.onKeyUp(keyCode, event)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onCallStateChanged(state: IndividualCallObject.CallState) {
        // Any state but ACTIVE closes this screen.
        if (state != IndividualCallObject.CallState.ACTIVE) {
            finish()
        }
    }

    override fun refreshPttState(state: PttState) {
        val resources = resources

        // Someone holds the talk right: shows grantedInfo when it is non-empty, otherwise the
        // granted user's name, along with the talking icon.
        if (state.granted != 0 && state.grantedUser != null) {
            findViewById<TextView>(R.id.tvGrantedUser)!!.visibility = View.VISIBLE
            if (state.grantedInfo != "" && state.grantedInfo != null) {
                findViewById<TextView>(R.id.tvGrantedUser)!!.text = state.grantedInfo
            } else {
                findViewById<TextView>(R.id.tvGrantedUser)!!.text = state.grantedUser?.name
            }
            findViewById<ImageView>(R.id.img_btn_ptt)!!.setImageResource(R.drawable.ic_vect_individual_call_talking)
        } else {
            findViewById<TextView>(R.id.tvGrantedUser)!!.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.img_btn_ptt)!!.setImageResource(R.drawable.ic_vect_individual_call)
            findViewById<View>(R.id.flPtt)!!.setBackgroundResource(R.color.green_5)
        }

        // These pairs count as granted. For example, requested=true with granted=1 gives a green_3
        // background and PTT_GRANTED true. A request without such a pair shows red_2 and
        // broadcasts requested true, granted false. No request shows green_5 with both flags
        // false.
        if (state.requested && state.granted == 1 || !state.requested && state.granted == 2) {
            pttIntent.putExtra(PTT_GRANTED, true)
            sendBroadcast(pttIntent)
            findViewById<View>(R.id.flPtt)!!.setBackgroundResource(R.color.green_3)
            findViewById<TextView>(R.id.tvGrantedUser)!!.setTextColor(resources.getColor(R.color.gray_4))
        } else if (state.requested) {
            pttIntent.putExtra(PTT_REQUESTED, true)
            pttIntent.putExtra(PTT_GRANTED, false)
            sendBroadcast(pttIntent)
            findViewById<View>(R.id.flPtt)!!.setBackgroundResource(R.color.red_2)
            findViewById<TextView>(R.id.tvGrantedUser)!!.setTextColor(resources.getColor(R.color.gray_4))
        } else if (!state.requested) {
            findViewById<View>(R.id.flPtt)!!.setBackgroundResource(R.color.green_5)
            pttIntent.putExtra(PTT_REQUESTED, false)
            pttIntent.putExtra(PTT_GRANTED, false)
            sendBroadcast(pttIntent)
        } else {
            findViewById<View>(R.id.flPtt)!!.setBackgroundResource(R.color.green_5)
            pttIntent.putExtra(PTT_GRANTED, false)
            sendBroadcast(pttIntent)
        }
    }
}
