/*
 * Drives the hot buttons presenter from settings, feature state and preference changes. On
 * construction it reads the emergency-shown flag and the context-enabled flag from settings and
 * starts tracking whether the emergency call feature is enabled. Whenever either the feature state
 * or the emergency-shown flag changes, it pushes both of them combined with a logical AND into the
 * presenter. Context buttons reach the presenter through setHotButtons only while the context flag
 * is on. Subscriptions are made only in the init block, so stop ends feature and emergency updates
 * for good.
 */
package com.norvivex.flex.features.hot_buttons

import android.content.SharedPreferences

import com.norvivex.flex.Settings
import com.norvivex.flex.features.channel_list.channels_view.ChannelListFragment
import com.norvivex.flex.features.chat.ChatListFragment
import com.norvivex.flex.features.chat.message_list.MessageListFragment
import com.norvivex.flex.features.emc.view.TaskListFragment
import com.norvivex.flex.features.emc.view.details_issue.IssueDetailsFragment
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.emergency.view.CallEmergencyFragment
import com.norvivex.flex.features.emergency_journal.EmergencyJournalFragment
import com.norvivex.flex.features.history_list.view.HistoryListFragment
import com.norvivex.flex.features.hot_buttons.model.HotButtonModel
import com.norvivex.flex.features.hot_buttons.presenter.HotButtonsPresenter
import com.norvivex.flex.features.hot_buttons.view.IHotButtonsView
import com.norvivex.flex.features.indoor.presentation.IndoorFragment
import com.norvivex.flex.features.lone_worker.view.LoneWorkerFragment
import com.norvivex.flex.features.my_norvivex.shortcuts_viewer.ShortcutsView
import com.norvivex.flex.features.osm.MapFragment
import com.norvivex.flex.features.user_list.view.UserListFragment
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFragment
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class HotButtonsInteractorImpl(
    channelManager: ChannelManager,
    userManager: UserManager,
    settings: Settings,
    featureManager: FeatureManager
) : HotButtonsInteractor {

    /**
     * Screens, by simple class name, where the panel is hidden. getDisplayPositionForClazz checks
     * this list first, so a name listed here wins over the other lists.
     */
    private val classesWithHiddenDisplayPosition = listOf(
        LoneWorkerFragment::class.java.simpleName,
        IssueDetailsFragment::class.java.simpleName,
        CallEmergencyFragment::class.java.simpleName
    )

    /**
     * Screens that get the bottom position with small padding. This list is checked second.
     */
    private val classesWithBottomSmallPaddingDisplayPosition = listOf(
        MessageListFragment::class.java.simpleName
    )

    /**
     * Screens that place the panel at the bottom. This list is checked last; any name not in a
     * list falls back to DEFAULT.
     */
    private val classesWithBottomDisplayPosition = listOf(
        ChannelListFragment::class.java.simpleName,
        ChatListFragment::class.java.simpleName,
        UserListFragment::class.java.simpleName,
        ShortcutsView::class.java.simpleName,
        IndoorFragment::class.java.simpleName,
        TaskListFragment::class.java.simpleName,
        HistoryListFragment::class.java.simpleName,
        MapFragment::class.java.simpleName,
        YellowAlarmFragment::class.java.simpleName,
        EmergencyJournalFragment::class.java.simpleName
    )

    private val presenter = HotButtonsPresenter(channelManager, userManager)
    /**
     * Starts as false, so the emergency button stays off until the feature manager reports that
     * the emergency call feature is enabled.
     */
    private val emergencyFeatureSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val showEmergencyBtnSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * True only when context buttons are enabled and the last list passed to setHotButtons was not
     * empty.
     */
    private val canExpandSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val disposables = CompositeDisposable()

    /**
     * Gate read by setHotButtons. Changing it affects only the next call and leaves alone any
     * buttons the presenter already holds.
     */
    private var contextHotButtonsEnabled = false

    init {
        showEmergencyBtnSubject.onNext(settings.isHotButtonsEmergencyShown())
        setContextButtonsEnabled(settings.isHotButtonsContextEnabled())

        // Forwards only events for EmergencyCallFeature. An error goes to CrashSilentHandler and,
        // under the RxJava contract, ends this subscription.
        disposables.add(
            featureManager.featureObservable
                .subscribe({
                    if (it.clazz == EmergencyCallFeature::class.java) {
                        emergencyFeatureSubject.onNext(it.enabled)
                    }
                }, {
                    CrashSilentHandler(it)
                })
        )

        // Both inputs are BehaviorSubjects that already hold a value, so combineLatest emits at
        // once. The presenter therefore receives false at construction, and a new value whenever
        // either input changes. For example, feature enabled true with showEmBtn false gives
        // false.
        disposables.add(
            Observable.combineLatest(
                emergencyFeatureSubject,
                showEmergencyBtnSubject
            ) { emFeatureEnabled: Boolean, showEmBtn: Boolean ->
                emFeatureEnabled && showEmBtn
            }.subscribe {
                setEmergencyEnabled(it)
            }
        )
    }

    override fun bindView(view: IHotButtonsView): HotButtonsPresenter {
        presenter.bindView(view)
        return presenter
    }

    override fun unbindView() {
        presenter.unbindView()
    }

    override fun setContextButtonsEnabled(enabled: Boolean) {
        contextHotButtonsEnabled = enabled
    }

    /**
     * With the context flag off, the presenter always gets an empty list and the given buttons are
     * discarded. With the flag on, an empty input also marks the panel as not expandable.
     */
    override fun setHotButtons(hotButtons: List<HotButtonModel>) {
        if (!contextHotButtonsEnabled) {
            presenter.setHotButtons(listOf())
            canExpandSubject.onNext(false)
            return
        } else {
            presenter.setHotButtons(hotButtons)
            if (hotButtons.isNotEmpty()) {
                canExpandSubject.onNext(true)
            } else {
                canExpandSubject.onNext(false)
            }
        }
    }

    override fun setEmergencyEnabled(enabled: Boolean) {
        presenter.setEmergencyEnabled(enabled)
    }

    override fun expandPanel() {
        presenter.expandPanel()
    }

    override fun collapsePanel() {
        presenter.collapsePanel()
    }

    /**
     * Clearing disposes the feature and emergency subscriptions, and nothing here subscribes
     * again. HotButtonsFeature creates a new interactor on each enable.
     */
    override fun stop() {
        disposables.clear()
        presenter.stop()
        contextHotButtonsEnabled = false
    }

    /**
     * Matches only the last dot-separated part of the name, so a qualified or a simple class name
     * both work. A blank name gives DEFAULT. For example, "a.b.MessageListFragment" yields
     * BOTTOM_SMALL_PADDING, and an unlisted name yields DEFAULT.
     */
    override fun getDisplayPositionForClazz(clazz: String): HotButtonsInteractor.DisplayPosition {
        if (clazz.isBlank()) {
            return HotButtonsInteractor.DisplayPosition.DEFAULT
        }
        val split = clazz.split(".")
        return if (split.isNotEmpty()) {
            split.last().let { lastPart ->
                when {
                    classesWithHiddenDisplayPosition.contains(lastPart) -> {
                        HotButtonsInteractor.DisplayPosition.HIDDEN
                    }
                    classesWithBottomSmallPaddingDisplayPosition.contains(lastPart) -> {
                        HotButtonsInteractor.DisplayPosition.BOTTOM_SMALL_PADDING
                    }
                    classesWithBottomDisplayPosition.contains(lastPart) -> {
                        HotButtonsInteractor.DisplayPosition.BOTTOM
                    }
                    else -> HotButtonsInteractor.DisplayPosition.DEFAULT
                }
            }
        } else {
            HotButtonsInteractor.DisplayPosition.DEFAULT
        }
    }

    /**
     * Reacts only to the two hot button keys and reads each as a boolean that defaults to false.
     * The emergency key feeds the combineLatest chain, so the presenter updates at once. The
     * context key only changes the gate for later setHotButtons calls. A null preferences object
     * is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "hot_buttons_show_emergency") {
            if (sharedPreferences != null) {
                val showEmergencyButton = sharedPreferences.getBoolean(key, false)
                showEmergencyBtnSubject.onNext(showEmergencyButton)
            }
        }

        if (key == "hot_buttons_show_context") {
            if (sharedPreferences != null) {
                val showContextHotButtons = sharedPreferences.getBoolean(key, false)
                setContextButtonsEnabled(showContextHotButtons)
            }
        }
    }
}
