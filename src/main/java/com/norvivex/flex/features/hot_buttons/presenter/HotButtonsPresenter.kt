/*
 * Keeps the hot-button panel's state in Rx subjects and pushes it to whichever view is bound, and
 * handles the emergency button's clicks. bindView subscribes the view to all four subjects. The
 * two BehaviorSubjects replay the latest button list and emergency status, so a newly bound view
 * starts with the current state. Expand and notify events sent while no view is bound are lost. A
 * long click returns the emergency channel names the view can offer, and
 * onEmergencyChannelSelected later looks the chosen name up again and joins it.
 */
package com.norvivex.flex.features.hot_buttons.presenter

import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.hot_buttons.model.HotButtonModel
import com.norvivex.flex.features.hot_buttons.view.IHotButtonsView
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class HotButtonsPresenter(
    private val channelManager: ChannelManager,
    private val userManager: UserManager
) {
    /**
     * Enabled flag and image level travel together; each setter replaces one field and copies the
     * other from the subject's current value.
     */
    data class EmergencyButtonStatus(val enabled: Boolean = false, val level: Int = 0)

    private val itemsSubject: BehaviorSubject<List<HotButtonModel>> = BehaviorSubject.createDefault(listOf())
    private val emergencyStatusSubject: BehaviorSubject<EmergencyButtonStatus> = BehaviorSubject.createDefault(EmergencyButtonStatus())
    private val expandSubject: PublishSubject<Boolean> = PublishSubject.create()
    private val notifyUserSubject: PublishSubject<Int> = PublishSubject.create()

    private val disposables = CompositeDisposable()

    fun bindView(view: IHotButtonsView) {
        disposables.add(itemsSubject.subscribe({ view.setButtons(it) }, { CrashSilentHandler(it) }))
        disposables.add(emergencyStatusSubject.subscribe({ view.enableEmergencyButton(it.enabled, it.level) },
            { CrashSilentHandler(it) }))

        disposables.add(expandSubject.subscribe({ if (it) view.expand() else view.collapse() },
            { CrashSilentHandler(it) }))

        disposables.add(notifyUserSubject.subscribe({ view.notifyUser(it) },
            { CrashSilentHandler(it) }))
    }

    fun unbindView() {
        // clear, unlike dispose, leaves the container reusable, so bindView can be called again
        // after unbinding.
        disposables.clear()
    }

    fun setHotButtons(hotButtons: List<HotButtonModel>) {
        itemsSubject.onNext(hotButtons)
    }

    fun setEmergencyEnabled(enabled: Boolean) {
        // value is never null here because the subject was created with a default.
        emergencyStatusSubject.onNext(EmergencyButtonStatus(enabled, emergencyStatusSubject.value!!.level))
    }

    fun expandPanel() {
        expandSubject.onNext(true)
    }

    fun collapsePanel() {
        expandSubject.onNext(false)
    }

    fun stop() {
        unbindView()
    }

    fun onEmergencyClick() {
        // use closes the helper after the call, even if the call throws.
        FeatureHelper(EmergencyCallFeature::class.java).use { it.riseEmergencyWithCancelDialog() }
    }

    fun onEmergencyLongClick(): List<String> {
        val user = userManager.currentUser

        // Users without this flag get a message and an empty list instead of any channels.
        if (!user.getBooleanConfig("crisis_team_member")) {
            notifyUserSubject.onNext(R.string.t_receive_emergency_disabled)
            return emptyList()
        } else {
            val emergencyChannels = mutableListOf<String>()

            // A null channel list is treated like no channels; e.g. emergency channels A
            // (enterable) and B (not enterable) yield ["A"].
            channelManager.getChannels()?.let { channels ->
                val channelNames = channels
                    .filter { it.isEmergency && it.canEnter() && it.name != null }
                    .map { it.name!! }
                if (channelNames.isNotEmpty()) {
                    emergencyChannels.addAll(channelNames)
                }
            }

            if (emergencyChannels.isEmpty()) {
                notifyUserSubject.onNext(R.string.t_no_emergency_channels_available)
            }

            return emergencyChannels
        }
    }

    fun onEmergencyChannelSelected(channelName: String) {
        val selectedChannel = channelManager.getChannels()
            ?.firstOrNull { it.name == channelName }?.takeIf { it.canEnter() }

        if (selectedChannel != null) {
            channelManager.joinChannel(selectedChannel.id)
        } else {
            notifyUserSubject.onNext(R.string.t_unable_to_join_channel)
        }
    }

    fun setEmergencyImageLevel(level: Int) {
        // Keeps the current enabled flag and only swaps the image level.
        emergencyStatusSubject.onNext(EmergencyButtonStatus(emergencyStatusSubject.value!!.enabled, level))
    }
}
