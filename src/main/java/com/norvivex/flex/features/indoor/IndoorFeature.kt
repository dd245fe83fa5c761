/*
 * Builds and runs an indoor-positioning feature: when enabled with the server flag "il_active"
 * set, it reads server settings and assembles a signal sniffer, file and network repositories, use
 * cases and presenters, all kept in lateinit fields. A connection observer then drives scanning,
 * starting it on the Synchronised state and stopping it on any other. Gateway events refresh map
 * data, and a GPS receiver forwards provider changes to the user presenter. enable must run before
 * any method that touches the lateinit fields, and disable tears the same pieces down in a fixed
 * order.
 */
package com.norvivex.flex.features.indoor

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Bundle

import com.google.android.exoplayer2.util.Log
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.GpsLocationReceiver
import com.norvivex.flex.features.ActionBuilder
import com.norvivex.flex.features.FeatureUtils
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.indoor.presentation.IndoorFragment
import com.norvivex.flex.features.indoor.presentation.interfaces.ChangeViewCase
import com.norvivex.flex.features.indoor.presentation.interfaces.DeepMapDemoDataCase
import com.norvivex.flex.features.indoor.presentation.interfaces.MapDataCase
import com.norvivex.flex.features.indoor.presentation.interfaces.UserLocatingCase
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserPresenter
import com.norvivex.flex.features.indoor.presentation.view_training.TrainDeepPresenter
import com.norvivex.flex.features.indoor.presentation.view_training.TrainPresenter
import com.norvivex.flex.features.indoor.presentation.view_training.TrainingDeepScanCase
import com.norvivex.flex.features.indoor.repository.CupboardTrainDAO
import com.norvivex.flex.features.indoor.repository.DeepFilesRepoImpl
import com.norvivex.flex.features.indoor.repository.FilesRepoImpl
import com.norvivex.flex.features.indoor.repository.NetworkRepoImpl
import com.norvivex.flex.features.indoor.signal_sniffer.ISignalSniffer
import com.norvivex.flex.features.indoor.signal_sniffer.SignalSniffer
import com.norvivex.flex.features.indoor.use_cases.ChangeViewCaseImpl
import com.norvivex.flex.features.indoor.use_cases.DeepMapDemoDataCaseImpl
import com.norvivex.flex.features.indoor.use_cases.MapDataCaseImpl
import com.norvivex.flex.features.indoor.use_cases.NotifyUserCaseImpl
import com.norvivex.flex.features.indoor.use_cases.TrainingDeepScanCaseImpl
import com.norvivex.flex.features.indoor.use_cases.TrainingEnabledCaseImpl
import com.norvivex.flex.features.indoor.use_cases.TrainingScanCaseImpl
import com.norvivex.flex.features.indoor.use_cases.UserLocatingCaseImpl
import com.norvivex.flex.features.indoor.use_cases.interfaces.FilesRepo
import com.norvivex.flex.features.indoor.use_cases.interfaces.NetworkRepo
import com.norvivex.flex.features.indoor.use_cases.interfaces.NotifyUserCase
import com.norvivex.flex.features.indoor.use_cases.interfaces.TrainingEnabledCase
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.store.StoreManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class IndoorFeature : IFeature {

	/**
	 * Stays null until enable; receiver registration and the Settings lookup in startScanning go
	 * through it.
	 */
	private var mContext: Context? = null
	lateinit var signalSniffer: ISignalSniffer
	private lateinit var networkRepo: NetworkRepo
	private lateinit var fsRepo: FilesRepo
	lateinit var userLocatingCase: UserLocatingCase
	lateinit var mapDataCase: MapDataCase
	lateinit var trainingEnabledCase: TrainingEnabledCase
	lateinit var changeViewCase: ChangeViewCase
	lateinit var deepMapDemoDataCase: DeepMapDemoDataCase
	lateinit var userPresenter: UserPresenter
	lateinit var notifyUserCase: NotifyUserCase
	lateinit var trainPresenter: TrainPresenter
	lateinit var trainDeepScanCase : TrainingDeepScanCase
	internal lateinit var deepMapTrainPresenter : TrainDeepPresenter
	/**
	 * Starts at 0 and replays its latest value to each new subscriber.
	 */
	val openMapByLevelId = BehaviorSubject.createDefault(0)

	val gatewayHelper = GatewayHelper()

	val userManager = ServiceManagers[UserManager::class.java]

	/**
	 * Guards startScanning and stopScanning so that repeated Synchronised or non-Synchronised
	 * states do not start or stop scanning twice.
	 */
	private var mIsConnected = false
	private var mCurrentUser: User? = null

	private val mDisposables = CompositeDisposable()

	private val mConnectionObserver = object : IConnectionObserver {
		override fun onConnectionStateChanged(state: IConnectionState) {
			checkConnectionState(state.state)
		}
	}
	private val gpsReceiver = GpsLocationReceiver()
	/**
	 * registerGpsReceiver adds ACTION_PROVIDER_CHANGED to this filter each time it runs, so the
	 * receiver hears both actions.
	 */
	private val gpsEventsFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)

	/**
	 * Reads the sniffer directly, so it throws UninitializedPropertyAccessException if enable has
	 * not built signalSniffer.
	 */
	val isGpsEnabled: Boolean
		get() = signalSniffer.isGpsEnabled

	private val mConnectionManager = ServiceManagers[ConnectionManager::class.java]

	private var drawerAction: IAction? = null

	override fun getDrawerAction(): IAction? = drawerAction

	override fun getActions(o: Any?): List<IAction>? {
		return null
	}

	override fun <T> getStatuses(o: T?): List<IStatus<T>>? {
		return null
	}

	override fun getProtocolHandler(): IProtocolHandler? = null

	/**
	 * Lists the same five events that the allEvents subscription in enable handles.
	 */
	private val eventsFilter: Collection<Event>? = listOf(
		Event.LOCATION_DELETE, Event.LEVEL_CREATE,
		Event.LEVEL_UPDATE, Event.LEVEL_DELETE, Event.LOCATION_UPDATE
	)

	override fun getEventsFilter(): Collection<Event>? = eventsFilter

	override fun requestEnable(context: Context): Boolean {
		return true
	}

	/**
	 * The subscription calls userPresenter, so this must run only after enable has assigned it.
	 * The subscription is kept in mDisposables so that disable can dispose it.
	 */
	private fun registerGpsReceiver() {
		gpsEventsFilter.addAction(Intent.ACTION_PROVIDER_CHANGED)
		mContext?.registerReceiver(gpsReceiver, gpsEventsFilter)
		mDisposables.add(gpsReceiver.gpsSubject
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { gpsIsEnabled -> userPresenter.gpsIsChanged(gpsIsEnabled) })
	}

	private fun unregisterGpsReceiver() {
		mContext?.unregisterReceiver(gpsReceiver)
	}

	/**
	 * A null state is handled like any other non-Synchronised state and stops scanning.
	 */
	private fun checkConnectionState(state: IConnectionState.State?) {
		if (state == IConnectionState.State.Synchronised) {
			Log.d("IndoorLog", "checkConnectionState Synchronised")
			startScanning()

		} else {
			Log.d("IndoorLog", "checkConnectionState not Synchronised")
			stopScanning()
		}
	}

	/**
	 * Runs its body only while not connected. The flag is set before the sharing check, so a user
	 * without sharing still counts as connected and gets only the session type set.
	 */
	private fun startScanning() {
		if (!mIsConnected) {
			mCurrentUser?.let {
				// With no current user, the previous value of the flag is kept.
				IS_SHARING_COORDINATES_ENABLE = it.getBooleanConfig("allow_isl")
			}
			networkRepo.setSessionType()
			mIsConnected = true

			if (IS_SHARING_COORDINATES_ENABLE) {
				// Falls back to false when there is no context.
				val onlyBRMode = mContext?.let { Settings(it).isIBeaconsIndoorBRMode } ?: false
				val serverConfigManager = ServiceManagers[ServerConfigManager::class.java]

				try {
					// The config value is used as an index into TypeSignal.values(), with "3" as
					// the default. A non-numeric value is caught below and leaves the sniffer mode
					// unchanged. The second argument is true unless BR-only mode is set.
					val typeSignalNumber = Integer.parseInt(serverConfigManager?.getConfig("il_mode") ?: "3")
					signalSniffer.setMode(ISignalSniffer.TypeSignal.values()[typeSignalNumber], !onlyBRMode)
				} catch (ignored: NumberFormatException) {
				}

				try {
					serverConfigManager?.let {
						// Millisecond config clamped to at least MINIMAL_SHARE_INTERVAL, then
						// truncated to seconds. For example, "2500" gives max(1000, 2500) = 2500
						// ms, which is 2 s; "500" gives 1000 ms, which is 1 s. If the manager is
						// null, the previous SHARE_INTERVAL is kept.
						SHARE_INTERVAL = TimeUnit.MILLISECONDS.toSeconds(Math.max(MINIMAL_SHARE_INTERVAL,
							Integer.parseInt(it.getConfig("il_share_interval", 1000.toString())).toLong()).toLong())
					}
					Log.d("IndoorLog", "checkConnectionState SHARE_INTERVAL: $SHARE_INTERVAL")
					// If startScan throws TypeSignalNotSelectedExc, it is swallowed and position
					// updates below are still subscribed.
					signalSniffer.startScan(SHARE_INTERVAL)
				} catch (ignored: ISignalSniffer.TypeSignalNotSelectedExc) {
				}

				userPresenter.subscribeToUpdatePositions()
			}
		}
	}

	/**
	 * Clearing the flag lets the next Synchronised state run startScanning again.
	 */
	private fun stopScanning() {
		if(mIsConnected) {
			mIsConnected = false
			signalSniffer.stopScan()
			userPresenter.disposeUpdatePositions()
		}
	}

	/**
	 * Stopping first clears mIsConnected, so startScanning re-reads user and server config. It
	 * also starts scanning even when the connection is not currently Synchronised.
	 */
	fun restartScan() {
		stopScanning()
		startScanning()
	}

	/**
	 * The connection observer is registered even when "il_active" is off. In that case every
	 * lateinit field stays unassigned and drawerAction stays null.
	 */
	override fun enable(ctx : Context) {
		mContext = ctx
		ServiceManagers.registerObserver(mConnectionObserver)

		val mServerConfig = ServiceManagers[ServerConfigManager::class.java]
		if (mServerConfig != null && mServerConfig.getBooleanConfig("il_active")) {
			// These companion fields are process-wide and are overwritten on each enable.
			SERVER_URL = mServerConfig.getConfig("il_server", "")
			DEFAULT_USER_ACCESS_KEY_VALUE = mServerConfig.getConfig("il_default_user_access_key", "")
			DEFAULT_MANAGER_ACCESS_KEY = mServerConfig.getConfig("il_default_manager_access_key", "")
			// Throws NullPointerException if no UserManager is registered.
			mCurrentUser = ServiceManagers[UserManager::class.java]!!.currentUser

			notifyUserCase = NotifyUserCaseImpl()


			signalSniffer = SignalSniffer(ctx, SCAN_BUFFER_TIME)
			val fsRepoDeep = DeepFilesRepoImpl(ctx)
			val settings = Settings(ctx)
			// fsRepoDeep is always created, because deepMapDemoDataCase uses it whichever
			// repository the setting picks.
			fsRepo = if (settings.isUseIndoorDeepMap()) {
				fsRepoDeep
			} else {
				FilesRepoImpl(ctx)
			}

			// The same toggler instance adds and removes the SSE subscription
			networkRepo = NetworkRepoImpl(settings.isUseIndoorDeepMap(),
				gatewayHelper.wt(),
				gatewayHelper.emergencyEvents(),
				gatewayHelper.indoorPositionEvents(),
				IndoorSseToggler()::toggleSseEvents)

			userLocatingCase = UserLocatingCaseImpl(signalSniffer, networkRepo, userManager)
			mapDataCase = MapDataCaseImpl(fsRepo, networkRepo, notifyUserCase)
			trainingEnabledCase = TrainingEnabledCaseImpl(mCurrentUser)
			deepMapDemoDataCase = DeepMapDemoDataCaseImpl(fsRepoDeep)
			changeViewCase = ChangeViewCaseImpl()
			// Demo mode only counts when the deep map is also on. The presenter gets this feature
			// after the use cases above are assigned.
			userPresenter = UserPresenter(this,
				settings.isUseIndoorDeepMap(),
				settings.isUseIndoorDeepMapDemo && settings.isUseIndoorDeepMap())

			// The store may be null when StoreManager is absent.
			val trainDao = CupboardTrainDAO(ServiceManagers[StoreManager::class.java]?.store)
			var trainingScanCase = TrainingScanCaseImpl(signalSniffer, networkRepo, trainDao)
			trainPresenter = TrainPresenter(this,
				settings.isUseIndoorDeepMap(),
				trainingScanCase,
				trainDao)
			trainDeepScanCase = TrainingDeepScanCaseImpl(signalSniffer, networkRepo)
			deepMapTrainPresenter = TrainDeepPresenter(this, settings.isUseIndoorDeepMapDemo && settings.isUseIndoorDeepMap())


			drawerAction = ActionBuilder(ctx, IndoorFeature::class.java)
				.setTitle(R.string.title_activity_in_house)
				.setIcon(R.drawable.ic_indoor_inactive)
				.setNormalStateColor(R.color.navigation_drawer_inactive)
				.setPressedStateColor(R.color.navigation_drawer_active)
				.setOrder(105)
				.setFragment(
					FeatureUtils.newFragment(IndoorFragment::class.java.name,
						Bundle(),
						false,
						true
					)
				)
				.build()

			// Null events are skipped. Both update events resubscribe position updates before
			// refreshing. Location removal shows its message before refreshing, while level
			// removal refreshes first.
			mDisposables.add(gatewayHelper.allEvents()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					if (it == null) {
						return@subscribe
					}
					when (it) {
						Event.LOCATION_DELETE -> {
							notifyUserCase.showMessage(R.string.location_was_removed)
							mapDataCase.refreshMapData()
						}
						Event.LOCATION_UPDATE -> {
							userPresenter.subscribeToUpdatePositions()
							mapDataCase.refreshMapData()
						}
						Event.LEVEL_CREATE -> {
							mapDataCase.refreshMapData()
						}
						Event.LEVEL_UPDATE -> {
							userPresenter.subscribeToUpdatePositions()
							mapDataCase.refreshMapData()
						}
						Event.LEVEL_DELETE -> {
							mapDataCase.refreshMapData()
							notifyUserCase.showMessage(R.string.level_was_removed)
						}
						else -> {
						}
					}
				})


			// Registered only after userPresenter exists, since the GPS subscription calls it.
			registerGpsReceiver()

			// Evaluates the current connection state right away, so scanning can start without
			// waiting for the next observer notification.
			val connectionManager = if (mConnectionManager != null) mConnectionManager.connectionState else null
			if (connectionManager != null) {
				val state = connectionManager.state
				if (state != null) {
					checkConnectionState(state)
				}
			}
		}
	}

	/**
	 * Steps run in a fixed order inside one try. The first UninitializedPropertyAccessException
	 * ends the sequence and is only logged, so the steps after it do not run.
	 */
	override fun disable() {
		Log.d("IndoorLog", "disable")
		try {
			unregisterGpsReceiver()
			userPresenter.stop()
			trainPresenter.stop()
			deepMapTrainPresenter.stop()
			(userLocatingCase as UserLocatingCaseImpl).stop()
			signalSniffer.stopScan()
			trainingEnabledCase.stop()
			(networkRepo as NetworkRepoImpl).stop()
			mDisposables.dispose()
			ServiceManagers.unregisterObserver(mConnectionObserver)

		} catch (e: UninitializedPropertyAccessException) {
			Log.d("IndoorLog", "disable error $e")
		}

	}

	/**
	 * Inner so it reaches the enclosing gatewayHelper. The instance itself is the key passed to
	 * add and remove, and only INDOOR_POSITION is toggled.
	 */
	inner class IndoorSseToggler {
		fun toggleSseEvents(state: Boolean) {
			if (state) {
				gatewayHelper.sseFilter { it.add(this@IndoorSseToggler, Event.INDOOR_POSITION) }
			} else {
				gatewayHelper.sseFilter { it.remove(this@IndoorSseToggler, Event.INDOOR_POSITION) }
			}
		}
	}

	companion object {

		const val MINIMAL_SHARE_INTERVAL: Long = 1000
		/**
		 * Held in seconds, unlike the millisecond MINIMAL_SHARE_INTERVAL; startScanning recomputes
		 * it from server config.
		 */
		var SHARE_INTERVAL: Long = 1
		/**
		 * Passed to the SignalSniffer constructor in enable.
		 */
		const val SCAN_BUFFER_TIME: Long = 5000

		var SERVER_URL = ""
		/**
		 * Exposed as a plain static field for Java callers.
		 */
		@JvmField
		var DEFAULT_USER_ACCESS_KEY_VALUE = ""
		@JvmField
		var DEFAULT_MANAGER_ACCESS_KEY = ""

		/**
		 * Set from the current user's "allow_isl" config each time startScanning runs its body,
		 * and read there to decide whether to scan.
		 */
		var IS_SHARING_COORDINATES_ENABLE = false
	}
}
