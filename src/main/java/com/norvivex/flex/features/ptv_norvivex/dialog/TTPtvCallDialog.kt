/*
 * Dialog fragment that shows one video call's incoming, outgoing or connecting screen. It reaches
 * the dialog presenter through the feature it looks up at construction. It binds itself to the
 * presenter in onResume and unbinds in onPause, so the presenter only drives it while it is
 * resumed. The presenter calls setState to switch layouts and updateProgress to advance the bar.
 * Both use requireView, so they must only be called after onCreateView and before the view is
 * destroyed.
 */
package com.norvivex.flex.features.ptv_norvivex.dialog

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.norvivex.flex.R
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.utils.StateListDrawableBuilder

class TTPtvCallDialog : StateLossDialogFragment(), ITTPtvCallDialog {

    /**
     * Resolved once, when the fragment is constructed. If FeatureManager or the feature is missing
     * this is null, and every click, bind and unbind becomes a no-op.
     */
    private val videoCallFeature: TTPtvFeature? =
            ServiceManagers.get(FeatureManager::class.java)?.getFeature(TTPtvFeature::class.java)

    override fun setState(container: TTPtvDialogContainer) {
        val title = requireView().findViewById<TextView>(R.id.user_name_text)
        // The name text is set from container.user in every state.
        title.text = container.user

        val rejectButton = requireView().findViewById<ImageView>(R.id.button_decline)
        // The decline listener is set again on each setState and calls userCancel in every state.
        rejectButton.setOnClickListener {
            videoCallFeature?.videoCallProvider?.videoDialogPresenter?.userCancel()
        }

        when (container.viewState) {
            TTPtvDialogContainer.VideoState.INCOMING -> {
                val dialogTitle = requireView().findViewById<TextView>(R.id.dialog_title)
                dialogTitle.setText(R.string.individual_video_call_incoming_title)
                // The accept button background is green_2 while pressed and green_3 otherwise.
                val drawable = StateListDrawableBuilder(context)
                        .addState(StateListDrawableBuilder.STATE_PRESSED, R.drawable.call_center_background, R.color.green_2)
                        .addState(StateListDrawableBuilder.WILD_CARD, R.drawable.call_center_background, R.color.green_3).build()
                requireView().findViewById<ImageView>(R.id.accept_call_button).setImageDrawable(drawable)
                // Only the INCOMING state wires accept to userOk. The other two states clear the
                // listener.
                requireView().findViewById<ImageView>(R.id.accept_call_button)
                        .setOnClickListener {
                            videoCallFeature?.videoCallProvider?.videoDialogPresenter?.userOk()
                        }

                val infoText = requireView().findViewById<TextView>(R.id.connecting_text)
                infoText.visibility = View.VISIBLE
                infoText.setText(R.string.individual_video_call_accept_text)
                infoText.typeface = Typeface.DEFAULT_BOLD

                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
                val bigVideoIcon = requireView().findViewById<ImageView>(R.id.big_video_icon)
                bigVideoIcon.visibility = View.VISIBLE
            }
            TTPtvDialogContainer.VideoState.OUTGOING -> {
                val dialogTitle = requireView().findViewById<TextView>(R.id.dialog_title)
                dialogTitle.setText(R.string.individual_video_call_ringing_title)
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
                val infoText = requireView().findViewById<TextView>(R.id.connecting_text)
                infoText.visibility = View.GONE

                // In the outgoing state the accept button is shown in grey with a single state, so
                // pressing it gives no visual feedback.
                val drawable = StateListDrawableBuilder(context)
                        .addState(StateListDrawableBuilder.WILD_CARD, R.drawable.call_center_background, R.color.gray_10).build()
                requireView().findViewById<ImageView>(R.id.accept_call_button).setImageDrawable(drawable)

                // The listener is removed so that tapping accept does nothing while the other side
                // is ringing.
                requireView().findViewById<ImageView>(R.id.accept_call_button).setOnClickListener(null)

                val userName = requireView().findViewById<TextView>(R.id.user_name_text)
                userName.setTextColor(resources.getColor(R.color.gray_9))
                val bigVideoIcon = requireView().findViewById<ImageView>(R.id.big_video_icon)
                bigVideoIcon.visibility = View.VISIBLE
            }
            // CONNECTING only shows the progress bar and info text and disables accept. The title,
            // colors and icons stay as the previous state left them.
            TTPtvDialogContainer.VideoState.CONNECTING -> {
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.VISIBLE
                val infoText = requireView().findViewById<TextView>(R.id.connecting_text)
                infoText.visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.accept_call_button).setOnClickListener(null)
            }
        }
    }

    override fun updateProgress(value: Long) {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        // Maps the tick count to progress: 0 gives 10, 4 gives 50 and 9 gives 100.
        progressBar.progress = value.toInt() * 10 + 10
        // From tick 9 on, the connecting text switches to the individual_video_call_out_time
        // string.
        if (value >= 9) {
            requireView().findViewById<TextView>(R.id.connecting_text).setText(R.string.individual_video_call_out_time)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Android requires window features to be requested before content is added, so this must
        // run here, before the dialog view is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_video_call, container, false)
        // The decline icon is set once, when the view is created. setState changes only its click
        // listener.
        val drawable = StateListDrawableBuilder(context)
                .addState(StateListDrawableBuilder.STATE_PRESSED, R.drawable.ic_call_decline_active)
                .addState(StateListDrawableBuilder.WILD_CARD, R.drawable.ic_call_decline).build()
        root.findViewById<ImageView>(R.id.button_decline).setImageDrawable(drawable)

        return root
    }

    override fun onResume() {
        super.onResume()
        // Rebinding on every resume lets the presenter push the current state again after the
        // fragment has been paused.
        videoCallFeature?.videoCallProvider?.videoDialogPresenter?.bindView(this)
    }

    override fun onPause() {
        super.onPause()
        // Unbinding on pause stops presenter calls from reaching the view while the fragment is
        // not in the foreground.
        videoCallFeature?.videoCallProvider?.videoDialogPresenter?.unbindView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
