/*
 * Shows the emergency screen as a dialog that a view model and the emergency call feature's
 * presenter drive. The static helpers ask the dialog manager to add or remove it, and adding is
 * skipped when the manager reports it is already showing. On create it starts the alarm and
 * watches the showPtt flag. When that flag is true, a PttFragment goes into the side frame in
 * landscape and into the bottom frame otherwise. The presenter is bound on resume and unbound on
 * pause, and while bound it pushes the PTT timeout progress through the view interface.
 */
package com.norvivex.flex.features.emergency.view

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.norvivex.flex.R
import com.norvivex.flex.app.PttFragment
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.fwk.FwkDevice
import com.norvivex.flex.service.hardware.kirisun.KirisunHardwareReceiver
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager

class EmergencyRedFragment : StateLossDialogFragment(), IEmergencyView {

    @JvmField
    val feature = FeatureHelper(EmergencyCallFeature::class.java)

    /**
     * Both frames are assigned in onCreateView, so calling showPtt before the view is inflated
     * throws.
     */
    lateinit var bottomPttFrame: FrameLayout
    lateinit var sidePttFrame: FrameLayout

    companion object {
        @JvmField
        val TAG: String = EmergencyRedFragment::class.java.simpleName

        @JvmStatic
        fun showEmergencyScreen() {
            Log.i("emergency", "EmergencyRedFragment showEmergencyScreen()")
            val manager = ServiceManagers.get(IFlexDialogManager::class.java)
            manager?.let {
                // Repeated calls add the dialog at most once while the manager reports it as
                // showing.
                if (!manager.showingDialog(EmergencyRedFragment::class.java)) {
                    manager.addDialog(EmergencyRedFragment::class.java)
                }
            }
        }

        @JvmStatic
        fun finishEmergencyScreen() {
            Log.i("emergency", "EmergencyRedFragment finishEmergencyScreen()")
            val manager = ServiceManagers.get(IFlexDialogManager::class.java)
            manager?.let {
                manager.removeDialog(EmergencyRedFragment::class.java)
            }
        }
    }

    /**
     * A null progressMax keeps the bar's current max, while 30000 sets the max to 30000. Values
     * above Int range wrap when converted with toInt.
     */
    override fun setPttTimeoutProgressMax(progressMax: Long?) {
        Log.d(TAG, "inactiveTimeoutProgressMax=$progressMax")

        // requireView throws when there is no view, so this relies on the presenter being bound
        // only between onResume and onPause.
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.let {
            val maxValue = progressMax?.toInt() ?: requireView().findViewById<ProgressBar>(R.id.progressBar)?.max!!
            it.max = maxValue
        }
    }

    override fun updatePttTimeoutProgress(progressValue: Long) {
        Log.d(TAG, "updatePttTimeoutProgress value=$progressValue")

        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.let {
            // Zero or negative hides the bar rather than showing it empty. For example, 0 gives
            // GONE, and 5 makes it visible with progress 5.
            if (progressValue <= 0) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
                it.progress = progressValue.toInt()
            }
        }
    }

    override fun showPtt() {
        val orientation = resources.configuration.orientation
        Log.d(TAG, "showPtt orientation=$orientation")

        // Only the visible frame gets a PttFragment, and "vertical" is true only for the side one.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomPttFrame.visibility = View.GONE
            sidePttFrame.visibility = View.VISIBLE

            // Both frames are in this dialog's own view, so both are filled through this
            // fragment's child manager.
            val sidePttTransaction = childFragmentManager.beginTransaction()
            val sidePttArgs = Bundle()
            sidePttArgs.putBoolean("vertical", true)

            sidePttTransaction.replace(
                com.norvivex.flex.airsys.R.id.frmEmergencySidePtt,
                    Fragment.instantiate(
                        context!!,
                        PttFragment::class.java.name,
                        sidePttArgs))
            // Allowing state loss lets the commit run after state is saved instead of throwing,
            // but the change may then be missing when the fragment is restored.
            sidePttTransaction.commitAllowingStateLoss()
        } else {
            bottomPttFrame.visibility = View.VISIBLE
            sidePttFrame.visibility = View.GONE

            childFragmentManager.beginTransaction().let { bottomPttTransaction ->
                context?.let {
                    val bottomPttArgs = Bundle()
                    bottomPttArgs.putBoolean("vertical", false)

                    bottomPttTransaction.replace(
                            com.norvivex.flex.airsys.R.id.frmEmergencyBottomPtt,
                            Fragment.instantiate(
                                    it,
                                    PttFragment::class.java.name,
                                    bottomPttArgs))
                    bottomPttTransaction.commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Lazy, so the view model is first fetched in onCreate and is scoped to this fragment.
     */
    private val viewModel: EmergencyRedFragmentViewModel by lazy {
        ViewModelProviders.of(this).get(EmergencyRedFragmentViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.activity_emergency, container, false).also {
                bottomPttFrame = it.findViewById(R.id.frmEmergencyBottomPtt)
                sidePttFrame = it.findViewById(R.id.frmEmergencySidePtt)

                // a long press on the content cancels the emergency
                it.findViewById<FrameLayout>(R.id.frmContent).setOnLongClickListener {
                    viewModel.cancelEmergency()
                    true
                }
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onCreate(savedInstanceState)

        viewModel.playAlarmSignal()

        // The observer fires only while the fragment is started. onResume also checks the current
        // value, so showPtt can run twice, and replace swaps the fragment rather than stacking
        // another one.
        viewModel.showPtt.observe(this, Observer {
            Log.d(TAG, "onCreate showPtt=$it")
            if (it) {
                showPtt()
            }
        })

        // A retained instance survives configuration changes, so onCreate, and with it the alarm,
        // is not rerun on rotation.
        retainInstance = true
    }

    override fun  onResume() {
        Log.i(TAG, "onResume")
        super.onResume()

        // This re-runs after rotation so that the frame matching the new orientation receives its
        // PttFragment.
        viewModel.showPtt.value
                ?.let {
                    if (it) {
                        Log.i(TAG, "onResume showPtt=${viewModel.showPtt.value}")
                        showPtt()
                    }
                }

        // Binding happens after the PTT is placed. Unbinding in onPause stops progress updates
        // from reaching a view that is not resumed.
        feature.use { it.emergencyPresenter?.bindView(this) }
    }

    override fun onPause() {
        Log.i(TAG, "onPause")
        super.onPause()

        feature.use { it.emergencyPresenter?.unbindView(this) }
    }

    override fun onDetach() {
        Log.i(TAG, "onDetach")
        super.onDetach()
    }

    /**
     * Every key goes to both hardware receivers and is always reported as handled.
     */
    override fun handleKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.i(TAG, "handleKeyDown")

        FwkDevice.instance.onKeyDown(keyCode,event)
        KirisunHardwareReceiver.getInstance().onKeyDown(keyCode,event)
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
