/*
 * Holds the main drawer's navigation, connection and hot-button state as Rx subjects for the
 * drawer screen to observe. On construction it subscribes to connection changes, LWP user states
 * and feature updates, and restores the hot-buttons setting. It also derives the splitter flag
 * from connection state, combined with license status when the license check feature is enabled.
 * handleAction and onBackPressed move actions between mainDrawerState and a private back stack,
 * and updateFeature drops a disabled feature's actions and steps back from it. Each emission of
 * mainDrawerState triggers a hot-buttons position lookup when hot buttons are enabled.
 */
package com.norvivex.flex.app.main.presenters

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.call_request.CallRequestFeature
import com.norvivex.flex.features.channel_zones.ChannelZonesFeature
import com.norvivex.flex.features.chat.ChatFeature
import com.norvivex.flex.features.e2e.E2EFeature
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emergency_journal.EmergencyJournalFeature
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.features.features_status.ScreenStatusFeature
import com.norvivex.flex.features.guard_tour.GuardTourFeature
import com.norvivex.flex.features.hot_buttons.HotButtonsFeature
import com.norvivex.flex.features.hot_buttons.HotButtonsInteractor
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.presentation.IndoorFragment
import com.norvivex.flex.features.license_check.LicenseCheckFeature
import com.norvivex.flex.features.lone_worker.LoneWorkerFeature
import com.norvivex.flex.features.multilisten.MultiListenFeature
import com.norvivex.flex.features.mute.MuteFeature
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature
import com.norvivex.flex.features.my_norvivex.MyNorvivexHomeFeature
import com.norvivex.flex.features.osm.OsmFeature
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.remote_audio.RemoteAudioFeature
import com.norvivex.flex.features.remote_picture.RemotePictureFeature
import com.norvivex.flex.features.remotevideo.RemoteVideoFeature
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.features.share_location.ShareLocationFeature
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.features.yellow_alarm.YellowAlarmFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.feature.storage.FeatureContainerOut
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.add
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Stack

class MainDrawerPresenter : ViewModel() {

	companion object {
		private val TAG = MainDrawerPresenter::class.java.simpleName
	}

	private val mConnectionManager = ServiceManagers.get(ConnectionManager::class.java)

	/**
	 * Holds one mutable MainDrawerState; handleAction, onBackPressed and updateFeature change its
	 * currentAction in place and re-emit the same instance.
	 */
	val mainDrawerState = BehaviorSubject.createDefault(MainDrawerState())
	/**
	 * True while the connection is not Synchronised, or, with the license check enabled, also
	 * while the license is not OK.
	 */
	val splitter = BehaviorSubject.createDefault(false)
	val overrideTitleWithLicenseError = BehaviorSubject.createDefault(false)
	val connectionState = BehaviorSubject.createDefault(IConnectionState.State.Dissconnected)

	/**
	 * Emits each time checkConnectionState receives Dissconnected.
	 */
	val login = PublishSubject.create<Unit>()
	val action = PublishSubject.create<IAction>()

	val lwpStateChanged = PublishSubject.create<Int>()

	val hotButtonsEnabled = BehaviorSubject.createDefault(true)

	val hotButtonsFeatureHelper by lazy { FeatureHelper(HotButtonsFeature::class.java) }

	private val redrawHotButtonsAtBottomSubject =
		BehaviorSubject.createDefault(HotButtonsInteractor.DisplayPosition.DEFAULT)

	/**
	 * distinctUntilChanged keeps repeated lookups of the same position from reaching the view.
	 */
	val redrawHotButtonsAtBottom = redrawHotButtonsAtBottomSubject
		.distinctUntilChanged()

	/**
	 * Actions with fragments that were replaced by a newer one; the top entry is restored by
	 * onBackPressed.
	 */
	private val backStack = Stack<IAction>()

	private val gatewayHelper = GatewayHelper()
	var actResult: MainDrawerActivity.ActivityResult? = null
	var actUri: Uri? = null

	private var disposables = CompositeDisposable()

	init {
		ServiceManagers.registerObserver(object : IConnectionObserver {
			override fun onConnectionStateChanged(state: IConnectionState) {
				checkConnectionState(state.state)
			}
		})
		// Seeds connectionState with the manager's present state; if the manager or its state is
		// null, the Dissconnected default stays.
		mConnectionManager?.connectionState?.state?.let { checkConnectionState(it) }

		// Errors go to CrashSilentHandler.
		disposables.add = gatewayHelper.getLwpUserState().observeOn(AndroidSchedulers.mainThread())
			.subscribe({ lwpUser -> handleLwpStates(lwpUser) }) { CrashSilentHandler(it) }

		// Feature updates are handled on the main thread, the same thread that handleAction and
		// onBackPressed change the back stack from.
		disposables.add = ServiceManagers.get(FeatureManager::class.java)
			?.featureObservable
			?.observeOn(AndroidSchedulers.mainThread())
			?.subscribe { updateFeature(it) }

		// restore from settings - hot buttons
		hotButtonsEnabled.onNext(
			Settings(ServiceManagers.getApplicationContext()).isHotButtonsEnabled()
		)

		val featureManager = ServiceManagers.get(FeatureManager::class.java)
		if (featureManager?.isFeatureEnabled(LicenseCheckFeature::class.java) == true) {
			FeatureHelper(LicenseCheckFeature::class.java).use {
				val licenseOk = it.interactor.getLicenseStatusOkObservable()
				// Example: Synchronised with license false gives true, so the splitter shows; only
				// Synchronised with license true gives false.
				disposables.add = Observable.combineLatest(
					connectionState,
					licenseOk,
					BiFunction<IConnectionState.State, Boolean, Boolean> { conState, licState -> conState != IConnectionState.State.Synchronised || !licState }
				).subscribe { splitter.onNext(it) }
				// A failing license status sets the title override.
				disposables.add = licenseOk
					.subscribe { overrideTitleWithLicenseError.onNext(!it) }
			}
		} else {
			// Without the license check feature, only the connection state decides the splitter.
			disposables.add = connectionState
				.subscribe { splitter.onNext(it != IConnectionState.State.Synchronised) }
		}

		// Because mainDrawerState is a BehaviorSubject, this runs at once with the initial state,
		// whose currentAction is looked up as an empty class name.
		disposables.add = mainDrawerState
			.subscribe({

				updateHotButtonsPosition(it.currentAction)
			}, { CrashSilentHandler(it) })
	}

	private fun handleLwpStates(lwpUserState: Int) {
		this.lwpStateChanged.onNext(lwpUserState)
	}

	override fun onCleared() {
		disposables.dispose()
		super.onCleared()
	}

	private fun checkConnectionState(state: IConnectionState.State) {
		connectionState.onNext(state)
		if (state == IConnectionState.State.Dissconnected) login.onNext(Unit)
	}

	/**
	 * Only actions with a fragment change the drawer state; others are fired with the application
	 * context and leave the state as is. Clearing happens after the push. Example: stack [A],
	 * current B, handleAction(C, true) gives current C with an empty stack, so back from C clears
	 * the current action instead of returning to B.
	 */
	fun handleAction(action: IAction, clearBackstack: Boolean) = with(this.mainDrawerState) {

		if (action.fragment != null) {
			val value = value
			value.run {
				if (currentAction != null) {
					backStack.push(currentAction)
				}

				// Add
				currentAction = action
				onNext(this)
			}
		} else {
			action.fire(ServiceManagers.getApplicationContext())
		}

		if (clearBackstack) {
			backStack.clear()
		}
	}

	fun onBackPressed(): Boolean {
		// Back is consumed while there is any stacked action or any current action. Example: stack
		// [A], current B gives current A; empty stack, current A gives no current action but still
		// returns true. Only an empty stack with no current action returns false.
		val hasBackStack = !backStack.empty() || mainDrawerState.value.currentAction != null

		val newState = mainDrawerState.value

		if (!hasBackStack) {
			return false
		} else {
			newState.currentAction = if (!backStack.empty()) backStack.pop() else null
			mainDrawerState.onNext(newState)
		}

		return true
	}

	private fun updateHotButtonsPosition(action: IAction?) {
		// A null action or an action without a fragment is looked up as an empty class name.
		val clazz = action?.fragment?.clazz ?: ""

		// While hot buttons are disabled the last emitted position stays unchanged.
		if (hotButtonsEnabled.hasValue() && hotButtonsEnabled.value == true) {
			hotButtonsFeatureHelper.use {
				val displayPosition = it.interactor.getDisplayPositionForClazz(clazz)
				redrawHotButtonsAtBottomSubject.onNext(displayPosition)
			}
		}
	}

	fun updateFeature(containerFeature: FeatureContainerOut) {
		var wasStateUpdated = false

		var value = mainDrawerState.value

		// Update states
		containerFeature.instance.drawerAction?.let { action ->
			// Disabled -> remove it from the back stack and the current action
			if (!containerFeature.enabled) {
				// Drops every stacked action of the disabled feature's class, so back never
				// returns to it.
				backStack.removeAll { item -> item.featureClass == containerFeature.clazz }

				// Go to the first state after remove setup items
				var autoBack = backStack.empty()

				// When the current action is not this feature's drawer action, it is replaced only
				// if it still belongs to the disabled feature's class.
				if (action != value.currentAction) {
					value.currentAction?.let {
						if (containerFeature.clazz == it.featureClass) {
							value.currentAction = if (!autoBack) backStack.pop() else null
							mainDrawerState.onNext(value)
							wasStateUpdated = true
						}
					}
				} else {
					// The disabled feature's own action is on screen, so fall back to the top
					// remaining entry or to none.
					value.currentAction = if (!autoBack) backStack.pop() else null
					mainDrawerState.onNext(value)
					wasStateUpdated = true
				}
			}
		}

		// For the listed features, an update that changed nothing re-emits the unchanged state so
		// observers refresh.
		if (!wasStateUpdated) {
			val dissallowedActions = listOf(
				FdxCallFeature::class.java,
				TTPtvFeature::class.java,
				TTVideoCallFeature::class.java,
				IndividualCallFeature::class.java,
				MuteFeature::class.java,
				ScreenStatusFeature::class.java,
				RemotePictureFeature::class.java,
				RemoteAudioFeature::class.java,
				ShareLocationFeature::class.java,
				ChannelZonesFeature::class.java,
				ChatFeature::class.java,
				OsmFeature::class.java,
				RemoteVideoFeature::class.java,
				GuardTourFeature::class.java,
				MultiListenFeature::class.java,
				LoneWorkerFeature::class.java,
				SensorCheckFeature::class.java,
				YellowAlarmFeature::class.java,
				MyNorvivexFeature::class.java,
				MyNorvivexHomeFeature::class.java,
				CallRequestFeature::class.java,
				IndoorFeature::class.java,
				EmcFeature::class.java,
				E2EFeature::class.java,
				EmergencyJournalFeature::class.java,
			)

			if (dissallowedActions.contains(containerFeature.clazz)) {
				// No re-emission while the indoor fragment is shown, but the update still counts
				// as handled in the log below.
				if (value.currentAction?.fragment?.clazz != IndoorFragment::class.java.name) {
					mainDrawerState.onNext(value)
				}
				wasStateUpdated = true
			}
		}

		// Logs whether any state was emitted or handled together with the feature container.
		Log.d(TAG, "updateFeature $wasStateUpdated $containerFeature")
	}
}
