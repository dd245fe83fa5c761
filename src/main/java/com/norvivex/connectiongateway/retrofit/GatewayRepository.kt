/*
 * Builds one authenticated REST client per server API area and forwards each public request
 * through the shared TokenStore, so every call receives a token before the Retrofit service runs.
 * Construction creates the services and token store, then the event stream. It then starts
 * long-lived subscriptions that feed three BehaviorSubjects: lone-worker user properties,
 * dispatcher presence and the latest error state. Fire-and-forget calls (ping, pong, connect,
 * disconnect, state refresh) subscribe internally and hand their subscriptions to the inherited
 * disposer property. stop() tears down the lifecycle, then the event repository, then the token
 * store.
 */
package com.norvivex.connectiongateway.retrofit

import android.util.Log

import com.norvivex.connectiongateway.UploadFilesService
import com.norvivex.connectiongateway.retrofit.beans.AssignGuardTourBody
import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.BaseRestUser
import com.norvivex.connectiongateway.retrofit.beans.Beacons
import com.norvivex.connectiongateway.retrofit.beans.CountResponse
import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse
import com.norvivex.connectiongateway.retrofit.beans.DateFilter
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEvent
import com.norvivex.connectiongateway.retrofit.beans.EmergencyResult
import com.norvivex.connectiongateway.retrofit.beans.GroupsResponse
import com.norvivex.connectiongateway.retrofit.beans.GuardTourTimeLeftMessage
import com.norvivex.connectiongateway.retrofit.beans.GuardTours
import com.norvivex.connectiongateway.retrofit.beans.InLevels
import com.norvivex.connectiongateway.retrofit.beans.InLocations
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.connectiongateway.retrofit.beans.IndoorPositionRequest
import com.norvivex.connectiongateway.retrofit.beans.IndoorSettings
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse
import com.norvivex.connectiongateway.retrofit.beans.IssuesResponse
import com.norvivex.connectiongateway.retrofit.beans.ListConnectedUsers
import com.norvivex.connectiongateway.retrofit.beans.ListEmergency
import com.norvivex.connectiongateway.retrofit.beans.LwpDispatcher
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.beans.MaptoolPosition
import com.norvivex.connectiongateway.retrofit.beans.PointCommentBody
import com.norvivex.connectiongateway.retrofit.beans.PositionBeaconMeasureList
import com.norvivex.connectiongateway.retrofit.beans.PositionsResponse
import com.norvivex.connectiongateway.retrofit.beans.ProjectsResponse
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.connectiongateway.retrofit.beans.SensorCheckResultBody
import com.norvivex.connectiongateway.retrofit.beans.SentData
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssueBody
import com.norvivex.connectiongateway.retrofit.beans.TrainedPoints
import com.norvivex.connectiongateway.retrofit.beans.UploadFileResponse
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.connectiongateway.retrofit.beans.Waypoints
import com.norvivex.connectiongateway.retrofit.beans.YellowTimeLeft
import com.norvivex.connectiongateway.retrofit.beans.Zones
import com.norvivex.connectiongateway.retrofit.sse.EventRepository
import com.norvivex.connectiongateway.retrofit.sse.EventSourceManager
import com.norvivex.connectiongateway.retrofit.sse.SseEventsFilter
import com.norvivex.connectiongateway.retrofit.tokens.TokenStore
import com.norvivex.flex.utils.ILifeCycle
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.RxTracer
import com.norvivex.flex.utils.TrafficRecorder
import com.norvivex.flex.utils.repeatIn
import com.norvivex.flex.utils.errors.BaseBusinessThrowable
import com.norvivex.flex.utils.errors.ThrowableConverter
import com.norvivex.flex.utils.errors.throwables.NoException
import com.norvivex.flex.utils.errors.throwables.ServerNameSyntaxException

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.InputStream
import java.util.Calendar
import java.util.Date

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Implements every request interface in one object, so callers typed against any single interface
 * share the same token store, services and subjects. The constructor wraps an
 * IllegalArgumentException from the subscription setup in ServerNameSyntaxException. Such an
 * exception thrown while the factories are built is not inside that try block and propagates
 * unchanged, which is why both types are declared.
 */
class GatewayRepository @Throws(ServerNameSyntaxException::class, IllegalArgumentException::class) constructor(
    restParameters: RestParameters,
    trafficRecorder: ITrafficRecorder
) :
    LifeCycle(), IConnectionRepository, ILwpRequests, IEmergencyRequests, YellowAlarmRequests, ILifeCycle, Pong,
    GuardTourRequests, MapRequests, IndoorRequests, EMCRequests {
    /**
     * One factory per API interface, each tagged with its own TrafficRecorder source constant.
     * IndoorApi has four factories that differ in the flags passed to RetrofitServiceFactory; each
     * service below is created from exactly one of them.
     */
    private val retrofitServiceFactoryAuth: RetrofitServiceFactory<AuthorizationApi>
    private val retrofitServiceFactoryConn: RetrofitServiceFactory<ConnectionApi>
    private val retrofitServiceFactoryConnPing: RetrofitServiceFactory<ConnectionPingApi>
    private val retrofitServiceFactoryEmc: RetrofitServiceFactory<TaskManagerApi>
    private val retrofitServiceFactoryEmergency: RetrofitServiceFactory<EmergencyApi>
    private val retrofitServiceFactoryGuard: RetrofitServiceFactory<GuardToursApi>
    private val retrofitServiceFactoryIndoor: RetrofitServiceFactory<IndoorApi>
    private val retrofitServiceFactoryIndoorWithoutRetry: RetrofitServiceFactory<IndoorApi>
    private val retrofitServiceFactoryIndoorSendTrainData: RetrofitServiceFactory<IndoorApi>
    private val retrofitServiceFactoryLwp: RetrofitServiceFactory<LoneWorkerApi>
    private val retrofitServiceFactoryMap: RetrofitServiceFactory<MapApi>
    private val retrofitServiceFactorySse: RetrofitServiceFactory<SseApi>
    private val retrofitServiceFactorySsePong: RetrofitServiceFactory<SsePongApi>
    private val retrofitServiceFactoryWp: RetrofitServiceFactory<WayPointsApi>
    private val retrofitServiceFactoryYa: RetrofitServiceFactory<YellowAlarmApi>
    private val retrofitServiceFactoryWithoutRetry: RetrofitServiceFactory<IndoorApi>

    /**
     * Retrofit service instances produced by the factories above; every request method in this
     * class calls one of these inside tokenStore.tokenSender.
     */
    private val lwpServiceWithoutRetry: IndoorApi
    private val authService: AuthorizationApi
    private val connService: ConnectionApi
    private val connServicePing: ConnectionPingApi
    private val emcService: TaskManagerApi
    private val emergencyService: EmergencyApi
    private val guardService: GuardToursApi
    private val indoorService: IndoorApi
    private val indoorSendTrainDataService: IndoorApi
    private val indoorServiceWithoutRetry: IndoorApi
    private val loneService: LoneWorkerApi
    private val mapService: MapApi
    private val sseService: SseApi
    private val sseServicePong: SsePongApi
    private val wpService: WayPointsApi
    private val yaService: YellowAlarmApi
    /**
     * Used only by uploadFileSimple, which also runs through tokenSender so the upload gets the
     * same token as the Retrofit calls.
     */
    private val uploadFilesService = UploadFilesService()

    /**
     * Taken from restParameters; its id and serverId are the keys of the getUserById request that
     * loads lone-worker properties.
     */
    private val user: BaseRestUser
    private val tokenStore: TokenStore
    /**
     * Public so callers can subscribe to server-sent events directly; it is built with this
     * repository and the shared token store.
     */
    val eventRepository: EventRepository

    /**
     * BehaviorSubjects replay their latest value to new subscribers, so a screen that subscribes
     * late still receives the current user properties and dispatcher status without a new request.
     */
    private val userPropertiesSubject: BehaviorSubject<LwpUserProperties> = BehaviorSubject.create()
    private val dispatchersSubject: BehaviorSubject<LwpDispatcher> = BehaviorSubject.create()
    /**
     * Holds either a converted business error or a NoException marker; getErrors filters out the
     * marker, so the subject's latest value tells whether the last attempt of any init stream
     * failed.
     */
    private val errorsSubject: BehaviorSubject<BaseBusinessThrowable> = BehaviorSubject.create()

    /**
     * Used to serialize the date filter of guardTourList into a JSON string query value.
     */
    private val gson = GsonFactory.gson


    /**
     * Order matters: every service must exist before TokenStore is built from authService, and
     * tokenStore must exist before EventRepository and the subscriptions below use tokenSender.
     */
    init {

        retrofitServiceFactoryWithoutRetry =
            RetrofitServiceFactory(
                restParameters,
                IndoorApi::class.java,
                TrafficRecorder.SOURCE_SERVICE_INDOOR,
                trafficRecorder,
                needErrorRecovering = true
            )

        lwpServiceWithoutRetry = retrofitServiceFactoryWithoutRetry.create()

        retrofitServiceFactoryAuth =
                RetrofitServiceFactory(
                    restParameters,
                    AuthorizationApi::class.java,
                    TrafficRecorder.SOURCE_SERVICE_AUTH,
                    trafficRecorder,
                    needErrorRecovering = true
                )

        authService = retrofitServiceFactoryAuth.create()

        retrofitServiceFactoryConn =
            RetrofitServiceFactory(
                restParameters,
                ConnectionApi::class.java,
                TrafficRecorder.SOURCE_SERVICE_CONNECTION,
                trafficRecorder,
                needErrorRecovering = true
            )

        connService = retrofitServiceFactoryConn.create()

        retrofitServiceFactoryConnPing = RetrofitServiceFactory(
            restParameters,
            ConnectionPingApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_CONNECTION_PING,
            trafficRecorder,
            needErrorRecovering = true
        )

        connServicePing = retrofitServiceFactoryConnPing.create()

        retrofitServiceFactoryEmc = RetrofitServiceFactory(
            restParameters,
            TaskManagerApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_EMC,
            trafficRecorder,
            needErrorRecovering = true
        )

        emcService = retrofitServiceFactoryEmc.create()

        retrofitServiceFactoryEmergency = RetrofitServiceFactory(
            restParameters,
            EmergencyApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_EMERGENCY,
            trafficRecorder,
            needErrorRecovering = true
        )

        emergencyService = retrofitServiceFactoryEmergency.create()

        retrofitServiceFactoryGuard = RetrofitServiceFactory(
            restParameters,
            GuardToursApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_GUARD,
            trafficRecorder,
            needErrorRecovering = true
        )

        guardService = retrofitServiceFactoryGuard.create()

        retrofitServiceFactoryIndoor = RetrofitServiceFactory(
            restParameters,
            IndoorApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_INDOOR,
            trafficRecorder,
            needErrorRecovering = true
        )

        // Default indoor service with error recovering on, used for levels, locations, beacons,
        // settings, trained points and file downloads.
        indoorService = retrofitServiceFactoryIndoor.create()

        // error recovering on, no extra option, long connect timeout
        retrofitServiceFactoryIndoorSendTrainData = RetrofitServiceFactory(
            restParameters,
            IndoorApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_INDOOR,
            trafficRecorder,
            true,
            null,
            true
        )

        indoorSendTrainDataService = retrofitServiceFactoryIndoorSendTrainData.create()

        // Only resolvePosition uses this service; with needErrorRecovering = false it gets none of
        // the recovering the factory applies to the other services.
        retrofitServiceFactoryIndoorWithoutRetry = RetrofitServiceFactory(
            restParameters,
            IndoorApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_INDOOR,
            trafficRecorder,
            needErrorRecovering = false
        )

        indoorServiceWithoutRetry = retrofitServiceFactoryIndoorWithoutRetry.create()

        retrofitServiceFactoryLwp = RetrofitServiceFactory(
            restParameters,
            LoneWorkerApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_LWP,
            trafficRecorder,
            needErrorRecovering = true
        )
        loneService = retrofitServiceFactoryLwp.create()

        retrofitServiceFactoryMap = RetrofitServiceFactory(
            restParameters,
            MapApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_MAP,
            trafficRecorder,
            needErrorRecovering = true
        )

        mapService = retrofitServiceFactoryMap.create()

        retrofitServiceFactorySse = RetrofitServiceFactory(
            restParameters,
            SseApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_SSE_FILTERS,
            trafficRecorder,
            needErrorRecovering = true
        )

        sseService = retrofitServiceFactorySse.create()

        retrofitServiceFactorySsePong = RetrofitServiceFactory(
            restParameters,
            SsePongApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_SSE_PONG,
            trafficRecorder,
            needErrorRecovering = true
        )

        sseServicePong = retrofitServiceFactorySsePong.create()

        retrofitServiceFactoryWp = RetrofitServiceFactory(
            restParameters,
            WayPointsApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_WP,
            trafficRecorder,
            needErrorRecovering = true
        )

        wpService = retrofitServiceFactoryWp.create()

        retrofitServiceFactoryYa = RetrofitServiceFactory(
            restParameters,
            YellowAlarmApi::class.java,
            TrafficRecorder.SOURCE_SERVICE_YA,
            trafficRecorder,
            needErrorRecovering = true
        )

        yaService = retrofitServiceFactoryYa.create()

        user = restParameters.user

        // All requests in this class obtain their token from this single store, which
        // authenticates through authService for the given user.
        tokenStore = TokenStore(authService, user)

        // serverUrl is concatenated as-is with EVENTS_URL, so the SSE address is the REST base URL
        // plus the subscribe path.
        val sseUrl = restParameters.serverUrl + EVENTS_URL
        val eventSourceManager = EventSourceManager(sseUrl, TrafficRecorder.SOURCE_SERVICE_SSE, trafficRecorder)
        val gson = GsonFactory.gson
        // Receives this repository itself as well as the shared token store and Gson instance.
        eventRepository = EventRepository(eventSourceManager, tokenStore, this, gson)

        // Only the subscription setup is inside this try; an IllegalArgumentException raised here
        // is rethrown as ServerNameSyntaxException.
        try {
            // user properties from the REST request and from events
            val userProperties = Observable.merge(
                getUserPropertiesInner(),
                eventRepository.updateUserProperties()
            )
                .compose(RxTracer.log(TAG, "observer1:"))
                .subscribeOn(Schedulers.io())
                .doOnError { errorsSubject.onNext(ThrowableConverter.convertToBusiness(it)) }
                .retryWhen(repeatIn(5L, bindToLifecycle()))
                .doOnNext { errorsSubject.onNext(NoException()) }
                .doOnNext {
                    // The REST branch emits at most one value (take(1) in getUserPropertiesInner)
                    // and the event branch keeps emitting updates. doOnError sits before retryWhen
                    // so each failed attempt is published to errorsSubject, and the NoException
                    // marker sits after it so the first value following a retry clears that error.
                    // Example: a network failure pushes a converted error, repeatIn(5L, …)
                    // resubscribes, and the next successful value pushes NoException, which
                    // getErrors hides.
                    Log.i(
                        "lonewworkerfeature",
                        "=onChangeConnectionStatus user enabled=" + it.enabled + " active=" + it.active + " vehicle="
                                + it.vehicle
                    )
                    // Every value from either source replaces the subject's current value, so the
                    // newest of the REST answer and the event updates wins.
                    userPropertiesSubject.onNext(it)
                }
                .subscribe({
                }, {
                    it.printStackTrace()
                    Log.i("lonewworkerfeature", "GatewayRepository init exception ->$it")
                })

            // Each assignment to disposer hands one subscription over to the LifeCycle base; the
            // same pattern follows every subscribe in this class.
            disposer = userProperties

            //get lwpDispatchers
            val dispatchers = getConnectedUsers()
                .doOnNext { Log.i("lonewworkerfeature", "lwp man getConnectedUsers") }
                .compose(RxTracer.log(TAG, "getConnectedUsers -> "))
                .doOnError { errorsSubject.onNext(ThrowableConverter.convertToBusiness(it)) }
                .retryWhen(repeatIn(5L, bindToLifecycle()))
                .doOnNext { errorsSubject.onNext(NoException()) }
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    val hasDispatcher = response.connectedUsers.any {
                        // The presence flag is true when at least one connected user has the role
                        // "dispatcher". An empty connectedUsers list gives false, and two
                        // dispatchers give the same true as one.
                        it.roles.contains("dispatcher")
                    }

                    // Only the boolean is kept; which users are dispatchers is discarded.
                    val result = LwpDispatcher(hasDispatcher)
                    Log.i("lonewworkerfeature", "GatewayRepository init getConnectedUsers -> ${result.status}")
                    // Both this REST result and the event stream below write to
                    // dispatchersSubject, so the later of the two determines the current status.
                    dispatchersSubject.onNext(result)

                }, { err ->
                    err.printStackTrace()
                    Log.i("lonewworkerfeature", "GatewayRepository init getConnectedUsers exception ->$err")
                })

            disposer = dispatchers

            // lwp dispatchers from the event stream
            val dispatchersEventRepo = eventRepository.eventLwpDispatcher
                .compose(RxTracer.log(TAG, "eventRepository.eventLwpDispatcher -> "))
                .subscribeOn(Schedulers.io())
                .doOnError { errorsSubject.onNext(ThrowableConverter.convertToBusiness(it)) }
                .retryWhen(repeatIn(5L, bindToLifecycle()))
                .doOnNext { errorsSubject.onNext(NoException()) }
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.i(
                        "lonewworkerfeature",
                        "GatewayRepository init eventLwpDispatcher -> " + it.status
                    )
                    // Dispatcher status pushed by the server replaces the one computed from
                    // getConnectedUsers.
                    dispatchersSubject.onNext(it)
                }, {
                    it.printStackTrace()
                    Log.i("lonewworkerfeature", "GatewayRepository init eventLwpDispatcher exception ->$it")
                })

            disposer = dispatchersEventRepo

        } catch (e: IllegalArgumentException) {
            // Surfaces a malformed server address to the caller as a domain-specific exception,
            // keeping the original as cause.
            throw ServerNameSyntaxException(e)
        }
    }

    /**
     * Fetches the lone-worker section of the user record once. take(1) completes the stream after
     * the first response. A response whose loneWorker is null makes the !! throw, so the stream
     * errors instead of emitting, and in init that error goes to errorsSubject and the retry.
     * bindToLifecycle ties the request to this repository's lifecycle.
     */
    private fun getUserPropertiesInner(): Observable<LwpUserProperties> {
        return tokenStore.tokenSender {
            loneService.getUserById(it, user.id, user.serverId)
        }
            .doOnNext { Log.i("lonewworkerfeature", "lwp man getUserById") }
            .compose(bindToLifecycle())
            .map { it.loneWorker!! }
            .take(1)
    }

    /**
     * Returns the subject itself rather than a copy or observable view, so subscribers get the
     * cached latest value immediately.
     */
    override fun getUserProperties(): BehaviorSubject<LwpUserProperties> {
        return userPropertiesSubject
    }

    override fun getDispatchers(): BehaviorSubject<LwpDispatcher> {
        return dispatchersSubject
    }

    /**
     * Subscribers see only real errors: if the latest stored value is NoException, a new
     * subscriber receives nothing until the next failure.
     */
    override fun getErrors(): Observable<BaseBusinessThrowable> {
        return errorsSubject.filter { it.type != NoException.TYPE }
    }

    override fun toggleMandown(isActive: Boolean): Observable<BaseResponse> {
        return tokenStore.tokenSender { loneService.activateMandown(it) }
    }

    override fun sensorCheckResult(isSuccess: Boolean, results: String): Observable<BaseResponse> {
        return tokenStore.tokenSender {
            loneService.sensorCheckResult(
                it,
                SensorCheckResultBody(isSuccess, results)
            )
        }
    }

    override fun activate(): Observable<BaseResponse> {
        return tokenStore.tokenSender { loneService.activateLWP(it) }
    }

    override fun deactivate(): Observable<BaseResponse> {
        return tokenStore.tokenSender { loneService.deactivateLWP(it) }
    }

    override fun startEmergency(emergency: EmergencyEvent): Observable<EmergencyResult> {
        return tokenStore.tokenSender { emergencyService.startEmergency(it, emergency) }
    }

    override fun stopEmergency(emergency: EmergencyEvent): Observable<BaseResponse> {
        return tokenStore.tokenSender { emergencyService.stopEmergency(it, emergency) }
    }

    override fun startYellow(): Observable<BaseResponse> {
        return tokenStore.tokenSender { yaService.yellowStart(it) }
    }

    override fun stopYellow(): Observable<BaseResponse> {
        return tokenStore.tokenSender { yaService.yellowStop(it) }
    }

    override fun restartYellow(): Observable<BaseResponse> {
        return tokenStore.tokenSender { yaService.yellowContinue(it) }
    }

    /**
     * Ordering is fixed to the arguments "start_time" and "desc"; callers choose only page and
     * pageSize.
     */
    override fun getEmergencyEvents(page: Int, pageSize: Int): Observable<ListEmergency> {
        return tokenStore.tokenSender{ emergencyService.getEmergencyList(it, page, pageSize, "start_time", "desc") }
    }

    override fun timeLeftYellow(): Observable<YellowTimeLeft> {
        return tokenStore.tokenSender { yaService.yellowTimeLeft(it) }
    }

    override fun guardTourList(): Observable<GuardTours> {
        return tokenStore.tokenSender { guardService.guardTourList(it) }
    }
    
    override fun guardTourCount(): Observable<CountResponse> {
        return tokenStore.tokenSender { guardService.guardTourCount(it) }
    }
    
    /**
     * The filter is sent as a JSON string of a one-element list, so a single DateFilter becomes
     * "[{...}]" in the request.
     */
    override fun guardTourList(filter: DateFilter): Observable<GuardTours> {
        return tokenStore.tokenSender { guardService.guardTourList(it, gson.toJson(listOf(filter))) }
    }
    
    override fun assignGuardTour(body: AssignGuardTourBody): Observable<BaseResponse> {
        return tokenStore.tokenSender { guardService.assignGuardTour(it, body) }
    }

    override fun disAssignGuardTour(body: AssignGuardTourBody.UserID): Observable<BaseResponse> {
        return tokenStore.tokenSender { guardService.disAssignGuardTour(it, body) }
    }

    override fun approvePointNfc(data: String): Observable<BaseResponse> {
        return tokenStore.tokenSender{ guardService.approvePointNfc(it, SentData(data)) }
    }

    override fun approvePointQr(data: String): Observable<BaseResponse> {
        return tokenStore.tokenSender { guardService.approvePointQr(it, SentData(data)) }
    }

    override fun guardTourTimeLeft(id: Int): Observable<GuardTourTimeLeftMessage> {
        return tokenStore.tokenSender { guardService.guardTourTimeLeft(it, id) }
    }

    override fun positions(): Observable<PositionsResponse> {
        return tokenStore.tokenSender { mapService.positions(it) }
    }

    override fun pointComment(position: PointCommentBody): Observable<BaseResponse> {
        return tokenStore.tokenSender{ mapService.pointComment(it, position) }
    }

    override fun sendPosition(position: MaptoolPosition): Observable<BaseResponse> {
        return tokenStore.tokenSender { mapService.sendPosition(it, position) }
    }

    override fun zoneList(): Observable<Zones> {
        return tokenStore.tokenSender { mapService.zoneList(it) }
    }

    /**
     * Returns the Retrofit Response wrapper, so the caller must check the HTTP status and body
     * itself instead of relying on the stream erroring.
     */
    override fun waypoints(): Observable<Response<Waypoints>> {
        return tokenStore.tokenSender { wpService.waypoints(it) }
    }

    /**
     * The single waypoint is wrapped into a one-element Waypoints list, matching the list payload
     * used by waypoints().
     */
    override fun createWaypoint(waypoint: Waypoint): Observable<Response<Void>> {
        return tokenStore.tokenSender { wpService.createWaypoint(it, Waypoints(listOf(waypoint))) }
    }

    override fun updateSseEvents(body: SseEventsFilter): Observable<Response<Void>> {
        return tokenStore.tokenSender { sseService.updateSseEvents(it, body) }
    }

    override fun setSessionTypeCoordinates(coordinate_format: String): Observable<Response<ResponseBody>> {
        return tokenStore.tokenSender { indoorService.setSessionTypeCoordinates(it, coordinate_format) }
    }

    override fun getLevels(): Observable<InLevels> {
        return tokenStore.tokenSender { indoorService.getLevels(it) }
    }

    override fun getLocations(): Observable<InLocations> {
        return tokenStore.tokenSender { indoorService.getLocations(it) }
    }

    override fun downloadFile(fileId: String): Observable<ResponseBody> {
        return tokenStore.tokenSender { indoorService.downloadFileWithDynamicUrlSync(it, fileId) }
    }

    /**
     * Goes through the service built with the long connect timeout flag, because training uploads
     * use their own factory.
     */
    override fun sendTrainingData(positionBeaconMeasureList: PositionBeaconMeasureList): Observable<ResponseBody> {
        return tokenStore.tokenSender { indoorSendTrainDataService.sendTrainingData(it, positionBeaconMeasureList) }
    }

    /**
     * Uses the service without error recovering; callers receive the raw Response and handle
     * failures themselves.
     */
    override fun resolvePosition(positionRequest: IndoorPositionRequest): Observable<Response<IndoorPosition>> {
        return tokenStore.tokenSender { indoorServiceWithoutRetry.resolvePosition(it, positionRequest) }
    }

    override fun getBeacons(queryString: String): Observable<Beacons> {
        return tokenStore.tokenSender{ indoorService.getBeacons(it, queryString) }
    }

    override fun getSetting(settingName: String): Observable<Response<IndoorSettings>> {
        return tokenStore.tokenSender { indoorService.getSetting(it, settingName) }
    }

    override fun getTrainedPoints(levelNumber: Int): Observable<TrainedPoints> {
        return tokenStore.tokenSender { indoorService.getTrainedPoints(it, levelNumber) }
    }

    /**
     * Fire-and-forget: result and error are both ignored. The empty error handler keeps a failed
     * pong from reaching RxJava's global error handler as an undeliverable error.
     */
    override fun pong() {
        val pong =
            tokenStore.tokenSender {
                sseServicePong.pong(it)
            }.subscribe({
            }, {
            })

        disposer = pong
    }

    /**
     * Same fire-and-forget pattern as pong, through the dedicated ping service; callers get no
     * signal of success or failure.
     */
    override fun ping() {
        val ping = tokenStore.tokenSender { connServicePing.ping(it) }
            .subscribe({
            }, {
            })

        disposer = ping
    }

    /**
     * Connection start is fire-and-forget; a failure is silently dropped.
     */
    override fun connect() {
        val connect = tokenStore.tokenSender { connService.connect(it) }
            .subscribe({
            }, {
            })

        disposer = connect
    }

    override fun disconnect() {
        val disconnect = tokenStore.tokenSender { connService.disconnect(it) }
            .subscribe({
                // Only a successful disconnect tears the repository down through stop(); if the
                // request fails, nothing is stopped.
                stop()
            }, {
            })

        disposer = disconnect
    }

    /**
     * Also used during construction to compute the initial dispatcher status.
     */
    override fun getConnectedUsers(): Observable<ListConnectedUsers> {
        return tokenStore.tokenSender { connService.getConnectedUsers(it) }
    }

    override fun getIssuesList(parameters: Map<String, String>): Observable<IssuesResponse> {
        return tokenStore.tokenSender{ emcService.getIssuesList(it, parameters) }
    }

    override fun getGroupsList(): Observable<GroupsResponse> {
        return tokenStore.tokenSender { emcService.getGroupList(it) }
    }

    override fun getDetailsIssue(id: Int): Observable<IssueResponse> {
        return tokenStore.tokenSender { emcService.getDetailsIssue(it, id) }
    }

    override fun getProjects(parameters: Map<String, String>): Observable<ProjectsResponse> {
        return tokenStore.tokenSender { emcService.getProjects(it, parameters) }
    }

    override fun createIssue(body: SimpleIssueBody): Observable<IssueResponse> {
        return tokenStore.tokenSender { emcService.createIssue(it, body) }
    }

    override fun updateIssue(id: Int, body: SimpleIssueBody): Observable<IssueResponse> {
        return tokenStore.tokenSender { emcService.updateIssue(it, id, body) }
    }

    override fun upload(description: RequestBody, assetFile: MultipartBody.Part): Observable<UploadFileResponse> {
        return tokenStore.tokenSender { emcService.upload(it, description, assetFile) }
    }

    override fun getCustomFields(): Observable<CustomFieldsResponse> {
        return tokenStore.tokenSender { emcService.getCustomFields(it) }
    }

    override fun getCustomFields(customizedType: String): Observable<CustomFieldsResponse> {
        return tokenStore.tokenSender { emcService.getCustomFields(it, customizedType) }
    }

    /**
     * inputStream is nullable and passed through to UploadFilesService unchanged with the token
     * and target URL.
     */
    override fun uploadFileSimple(uploadUrl: String, inputStream: InputStream?): Observable<String> {
        return tokenStore.tokenSender {
            uploadFilesService.uploadFileSimple(it, uploadUrl, inputStream)
        }
    }

    /**
     * super.stop() runs first so the lifecycle-bound streams end before the event repository and
     * token store they depend on are stopped.
     */
    override fun stop() {
        super.stop()
        eventRepository.stop()
        tokenStore.stop()
    }

    companion object {
        private val TAG = GatewayRepository::class.java.simpleName
        /**
         * Relative path appended to restParameters.serverUrl to form the SSE subscribe address.
         */
        const val EVENTS_URL = "/actions/events/subscribe/sse"
    }

    /**
     * Refetches the user record and republishes it to userPropertiesSubject, so current
     * subscribers see the refreshed values. serverLwpEnabled appears only in the log message and
     * does not change what is published.
     */
    fun updateLwpUserState(serverLwpEnabled: Boolean) {
        getUserPropertiesInner().doOnNext {
            // A null lastSensorCheck is tested against the current date but stays null on the
            // published object, because only the 1970 branch writes the field.
            val sensorCheckDate = it.lastSensorCheck ?: Date()
            val sensorCheckCalendar = Calendar.getInstance()
            // The year is read through Calendar.getInstance(), which uses the device's default
            // time zone and locale.
            sensorCheckCalendar.time = sensorCheckDate

            Log.i(
                "lonewworkerfeature",
                "sensor check date ->$sensorCheckDate"
            )

            // an epoch date is replaced by the current time
            if (sensorCheckCalendar.get(Calendar.YEAR) == 1970) {
                it.lastSensorCheck = Date()
            }

            Log.i(
                "lonewworkerfeature",
                "GatewayRepository updateLwpUserState($serverLwpEnabled)"
            )

            // The refreshed object replaces whatever value the subject held, including one
            // delivered by the event stream.
            userPropertiesSubject.onNext(it)
        }.subscribe({
        }, {
            it.printStackTrace()
            Log.i("lonewworkerfeature", "GatewayRepository updateLwpUserState exception ->$it")
        })
            .run { disposer = this }
    }
}
