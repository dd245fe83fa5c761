/*
 * Dialog fragment that shows the ringing and connecting screen of a video call, driven by the
 * feature's dialog presenter. It binds itself to that presenter in onResume and unbinds in
 * onPause. setState fills in the caller name and wires decline to userCancel, then rearranges the
 * title, accept button, progress bar and texts for the given VideoState, and finally makes the
 * root layout visible. updateProgress maps a tick count onto the progress bar and switches to a
 * timeout text from tick 9 on. Both methods use requireView, which throws if the fragment has no
 * view at that moment.
 */
package com.norvivex.flex.features.video_call_norvivex.dialog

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

import androidx.constraintlayout.widget.ConstraintLayout

import com.norvivex.flex.R
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.utils.StateListDrawableBuilder

class TTVideoCallDialog : StateLossDialogFragment(), ITTVideoCallDialog {

    /**
     * Looked up once, when the fragment is constructed. If either the FeatureManager or the
     * feature is missing, this stays null and every click, bind and unbind below does nothing.
     */
    private val videoCallFeature: TTVideoCallFeature? = ServiceManagers.get(FeatureManager::class.java)?.getFeature(TTVideoCallFeature::class.java)

    override fun setState(container: TTVideoDialogContainer) {
        requireView().findViewById<TextView>(R.id.user_name_text).text = container.user
        // Decline is wired in every state, so the user can cancel while the call is incoming,
        // outgoing or connecting.
        requireView().findViewById<ImageView>(R.id.button_decline).setOnClickListener {
            videoCallFeature?.videoCallProvider?.videoDialogPresenter?.userCancel()
        }
        // Each branch changes only the views it names; any other view keeps what an earlier call
        // left there. For example, INCOMING followed by CONNECTING keeps the incoming title and
        // the green accept button, but the button loses its click listener.
        when (container.viewState) {
            TTVideoDialogContainer.VideoState.INCOMING -> {
                requireView().findViewById<TextView>(R.id.dialog_title).setText(R.string.individual_video_call_incoming_title)
                requireView().findViewById<ImageView>(R.id.accept_call_button).setImageDrawable(
                        StateListDrawableBuilder(context)
                                .addState(StateListDrawableBuilder.STATE_PRESSED, R.drawable.call_center_background, R.color.green_2)
                                .addState(StateListDrawableBuilder.WILD_CARD, R.drawable.call_center_background, R.color.green_3)
                                .build())
                // Only INCOMING gives the accept button a listener, so userOk can be reached from
                // this state alone.
                requireView().findViewById<ImageView>(R.id.accept_call_button).setOnClickListener {
                    videoCallFeature?.videoCallProvider?.videoDialogPresenter?.userOk()
                }
                requireView().findViewById<TextView>(R.id.connecting_text).apply {
                    visibility = View.VISIBLE
                    setText(R.string.individual_video_call_accept_text)
                    typeface = Typeface.DEFAULT_BOLD
                }
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.big_video_icon).visibility = View.VISIBLE
            }
            TTVideoDialogContainer.VideoState.CONNECTING -> {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.connecting_text).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.accept_call_button).setOnClickListener(null)
            }
            TTVideoDialogContainer.VideoState.OUTGOING -> {
                requireView().findViewById<TextView>(R.id.dialog_title).setText(R.string.individual_video_call_ringing_title)
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.connecting_text).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.accept_call_button).setImageDrawable(
                        StateListDrawableBuilder(context)
                                .addState(StateListDrawableBuilder.WILD_CARD, R.drawable.call_center_background, R.color.gray_10)
                                .build())
                requireView().findViewById<ImageView>(R.id.accept_call_button).setOnClickListener(null)
                // The grayed name colour is set only here; no other branch resets it.
                requireView().findViewById<TextView>(R.id.user_name_text).setTextColor(resources.getColor(R.color.gray_9))
                requireView().findViewById<ImageView>(R.id.big_video_icon).visibility = View.VISIBLE
            }
        }
        // The root layout is made visible at the end of every setState, after its contents have
        // been filled.
        requireView().findViewById<ConstraintLayout>(R.id.video_call_dialog).visibility = View.VISIBLE
    }

    override fun updateProgress(value: Long) {
        // The tick is truncated to Int, multiplied by 10 and offset by 10. For example, 0 sets 10,
        // 4 sets 50 and 9 sets 100.
        requireView().findViewById<ProgressBar>(R.id.progressBar).progress = value.toInt() * 10 + 10
        // From tick 9 on, the connecting text switches to the out-of-time message. Nothing in this
        // method switches it back.
        if (value >= 9) {
            requireView().findViewById<TextView>(R.id.connecting_text).setText(R.string.individual_video_call_out_time)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // requestWindowFeature must run before any content is added to the window, so the
            // title bar is removed as soon as the dialog is created.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_video_call, container, false)
        // The decline icon shows its active drawable while pressed. It is set once at inflation
        // because no state changes it.
        val drawable = StateListDrawableBuilder(context)
                .addState(StateListDrawableBuilder.STATE_PRESSED, R.drawable.ic_call_decline_active)
                .addState(StateListDrawableBuilder.WILD_CARD, R.drawable.ic_call_decline)
                .build()
        view.findViewById<ImageView>(R.id.button_decline).setImageDrawable(drawable)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Binding on every resume lets the presenter push state to the view that is currently
        // visible.
        videoCallFeature?.videoCallProvider?.videoDialogPresenter?.bindView(this)
    }

    override fun onPause() {
        super.onPause()
        // Unbinding on pause pairs with the bind in onResume.
        videoCallFeature?.videoCallProvider?.videoDialogPresenter?.unbindView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
