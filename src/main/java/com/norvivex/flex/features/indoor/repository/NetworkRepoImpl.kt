/*
 * Wraps the indoor-positioning server API behind NetworkRepo. Every request is made by
 * switchMapping the connectionManager stream onto its indoorRequests, so a new manager emission
 * cancels the running request and reissues it on the new one. Beacon signal levels are turned into
 * position requests, and the HTTP replies become InResult successes or typed failures. Training
 * points go out in sequential batches with retry and progress callbacks, while the constructor
 * keeps the server's report period in an atomic field.
 */
package com.norvivex.flex.features.indoor.repository

import com.norvivex.connectiongateway.ConnectionGatewayManager
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.InLevels
import com.norvivex.connectiongateway.retrofit.beans.InLocations
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.connectiongateway.retrofit.beans.IndoorPositionRequest
import com.norvivex.connectiongateway.retrofit.beans.PositionBeaconMeasureList
import com.norvivex.connectiongateway.retrofit.beans.TrainedPoints
import com.norvivex.flex.features.indoor.InLog
import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.CollectedTrainingPoint
import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.IndoorExceptionLocationNotTrained
import com.norvivex.flex.features.indoor.common_entities.IndoorExceptionServerExchange
import com.norvivex.flex.features.indoor.common_entities.IndoorExceptionTooEarly
import com.norvivex.flex.features.indoor.use_cases.interfaces.NetworkRepo
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.RxRetryWithDelay
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.internal.operators.completable.CompletableFromObservable
import io.reactivex.schedulers.Schedulers
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong
import okhttp3.ResponseBody
import retrofit2.Response

class NetworkRepoImpl(
    private val useGlobalCoordinate: Boolean,
    private val connectionManager: Observable<ConnectionGatewayManager>,
    private val incomingEmergencyEvents: Observable<EmergencyEventData>,
    private val incomingEvents: Observable<IndoorPosition.Content>,
    private val toggleIncomingEvents: (sw: Boolean) -> Unit,
) : LifeCycle(), NetworkRepo {

    companion object {
        /**
         * Largest number of training points sent in one request, used both by buffer and by the
         * progress arithmetic.
         */
        const val SENDING_PACK_SIZE = 50
        const val DEFAULT_RESOLVE_TIMEOUT = 3000L
        const val HTTP_SUCCESS = 200
        /**
         * Status codes that processResponse turns into specific failures instead of the generic
         * server-exchange failure.
         */
        const val HTTP_LOC_NOT_TRAINED = 461
        const val HTTP_TOO_EARLY = 425
        /**
         * Attempt count and delay in milliseconds passed to RxRetryWithDelay by the setting fetch,
         * file download and training batches.
         */
        const val ON_ERROR_RETRIES = 3
        const val RETRY_TIMER = 2_000L
    }

    // Updated from the server's "indoor_report_period" setting
    private val resolveTimeout = AtomicLong(DEFAULT_RESOLVE_TIMEOUT)

    /**
     * The subscription is handed to setDisposer so LifeCycle owns it. A missing setting value is
     * parsed as "0", which stores a timeout of 0, while a value of "5000" stores 5000L.
     */
    init {
        setDisposer(connectionManager
            .switchMap { it.indoorRequests.getSetting("indoor_report_period").firstElement().toObservable() }
            .retryWhen(RxRetryWithDelay(ON_ERROR_RETRIES, RETRY_TIMER))
            .map { (it.body()!!.value ?: "0").toLong() }
            .subscribe(
                {
                    // AtomicLong lets this callback thread write the value while other threads
                    // read it without locking.
                    resolveTimeout.set(it)
                },
                { InLog.log(it) }
            )
        )
    }

    override val isUseGlobalCoordinate get() = useGlobalCoordinate

    /**
     * Each subscription switches server events on, and disposing it switches them off. doOnDispose
     * does not run when the stream ends by completing or erroring.
     */
    override val incomingEventPositions: Observable<IndoorPosition.Content> get() {
        return incomingEvents
            .doOnSubscribe { toggleIncomingEvents(true) }
            .doOnDispose { toggleIncomingEvents(false) }
    }

    override val incomingEventEmergency: Observable<EmergencyEventData> get() {
        return incomingEmergencyEvents
    }

    /**
     * Fire-and-forget: flatMap sends the format again for every manager emission, and errors are
     * only logged.
     */
    override fun setSessionType() {
        connectionManager.flatMap {
            it.indoorRequests.setSessionTypeCoordinates(
                if (isUseGlobalCoordinate) {
                    "GpsFormat"
                } else {
                    "PixelFormat"
                }
            )
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { InLog.log(it) })
    }

    /**
     * switchMap drops the levels request for an older manager as soon as a newer one is emitted.
     */
    override val levelsAvailable: Observable<InLevels> get() {
        return connectionManager.switchMap {
            it.indoorRequests.getLevels()
        }
    }

    override val locationsAvailable: Observable<InLocations> get() {
        return connectionManager.switchMap {
            it.indoorRequests.getLocations()
        }
    }

    /**
     * Retries come before firstOrError, so transient failures are retried and only the first
     * successful body's stream is returned.
     */
    override fun getFileStream(fileName: String): Single<InputStream> {
        return connectionManager
            .switchMap {
                it.indoorRequests.downloadFile(fileName)
            }
            .retryWhen(RxRetryWithDelay(ON_ERROR_RETRIES, RETRY_TIMER))
            .map { it.byteStream() }
            .firstOrError()
    }

    override fun resolvePosition(
        positionMeasure: BeaconsMeasured
    ): Observable<InResult<IndoorPosition.Content>> {
        // The measurement is processed on the io scheduler. A measurement with no beacons is
        // filtered out, so the result completes without emitting.
        return Observable.just(positionMeasure)
            .subscribeOn(Schedulers.io())
            .compose { beaconsToPosRequest(it) }
            .switchMap {
                positionResolver(it)
            }
    }

    private fun beaconsToPosRequest(
        upstream: Observable<BeaconsMeasured>
    ): Observable<IndoorPositionRequest> {
        // Keeps the beacon keys and replaces each measure with its signalLevel, e.g. {A: -70dBm
        // measure} becomes {A: -70}. A null signalLevel throws through the !! operator.
        return upstream
            .filter { it.beacons.isNotEmpty() }
            .map { value ->
                value.beacons.mapValues { (_, beaconMeasure) -> beaconMeasure.signalLevel!! }
            }
            .map {
                IndoorPositionRequest(it)
            }
    }

    /**
     * There is no retry here, so a transport error ends the stream with onError, while HTTP error
     * statuses arrive as failed InResult values.
     */
    private fun positionResolver(request: IndoorPositionRequest): Observable<InResult<IndoorPosition.Content>> {
        return connectionManager
            .switchMap {
                it.indoorRequests.resolvePosition(request)
            }
            .map { processResponse(it) }
            .doOnEach {
                if (it.isOnNext) {
                    // Logs the content on success, otherwise the failure's exception class name.
                    InLog.log("resolvePosition: ${it.value?.getOrNull() ?: it.value?.getErrorOrNull()?.javaClass?.simpleName ?: it.error?.message}")
                }
            }
    }

    private fun processResponse(
        responce: Response<IndoorPosition>
    ): InResult<IndoorPosition.Content> {
        // Branch order matters. A successful reply with a null body or content is not a success,
        // so it falls through to the status checks and, unless it is 461 or 425, ends as
        // IndoorExceptionServerExchange.
        return when {
            responce.isSuccessful &&
            responce.body() != null &&
            responce.body()!!.content != null -> {
                InResult.success(responce.body()!!.content!!)
            }
            responce.code() == HTTP_LOC_NOT_TRAINED -> {
                InResult.failure(IndoorExceptionLocationNotTrained())
            }
            responce.code() == HTTP_TOO_EARLY -> {
                InResult.failure(IndoorExceptionTooEarly())
            }
            else -> {
                InResult.failure(IndoorExceptionServerExchange())
            }
        }
    }

    override fun sendTrainingData(
        data: List<CollectedTrainingPoint>,
        onProgressChanged: ((sent: Int, total: Int) -> Unit)?,
        sentPointsCallback: ((sentList: List<CollectedTrainingPoint>) -> Unit)?,
    ): Completable {
        InLog.log("=>sendTrainingData origin $data")

        // Reports the first batch before anything is sent. For 120 points the first report is 50
        // of 120, and empty data reports 0 of 0 and completes at once.
        var sentRollingSum = SENDING_PACK_SIZE.coerceAtMost(data.size)
        onProgressChanged?.invoke(sentRollingSum, data.size)
        // Advances the running total after each batch completes, for 120 points going 50, 100,
        // 120, capped at data.size.
        val onProgressWrap: (sent: Int, total: Int) -> Unit =
            { sent, total ->
                sentRollingSum = (sentRollingSum + SENDING_PACK_SIZE).coerceAtMost(data.size)
                onProgressChanged?.invoke(sent, total)
            }

        // CompletableFromObservable ignores the response bodies and completes only when every
        // batch has completed. An error in any batch fails the Completable and skips the remaining
        // batches.
        return CompletableFromObservable(Observable.fromIterable(data)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .buffer(SENDING_PACK_SIZE)
            .concatMap {
                batchTrainingTransmitter(
                    data = it,
                    onProgressChanged = onProgressWrap,
                    sentPointsCallback = sentPointsCallback,
                    rollingSum = sentRollingSum,
                    total = data.size,
                )
            })
    }

    /**
     * Progress and sentPointsCallback fire only when this switchMapped stream completes, not for
     * each emitted body. A retry resubscribes and sends the whole batch again.
     */
    private fun batchTrainingTransmitter(
        data: List<CollectedTrainingPoint>,
        onProgressChanged: (sent: Int, total: Int) -> Unit,
        sentPointsCallback: ((sentList: List<CollectedTrainingPoint>) -> Unit)?,
        rollingSum: Int,
        total: Int,
    ): Observable<ResponseBody> {
        return connectionManager.switchMap {
            // Each point is converted with the same coordinate mode that setSessionType announced
            // to the server.
            it.indoorRequests.sendTrainingData(PositionBeaconMeasureList(
                data.map { point -> point.toPositionBeaconMeasure(useGlobalCoordinate) }
            ))
        }.retryWhen(RxRetryWithDelay(ON_ERROR_RETRIES, RETRY_TIMER))
        .doOnError { InLog.log("batchTrainingTransmitter: error: ${it.message}") }
        .doOnComplete {
            InLog.log("batchTrainingTransmitter: sent successful $rollingSum/$total")
            onProgressChanged(rollingSum, total)
            sentPointsCallback?.invoke(data)
        }
    }

    /**
     * Fetches trained points for the level given by levelNumber, reissued on each new connection
     * manager.
     */
    override fun getTrainedPoints(levelNumber: Int): Observable<TrainedPoints> {
        return connectionManager.switchMap {
            it.indoorRequests.getTrainedPoints(levelNumber)
        }
    }
}
