/*
 * Declares the indoor network contract. It uploads collected training points, resolves a position
 * from beacon measurements and fetches trained points for a level. It also exposes pushed
 * emergency events, positions, levels and locations as Rx streams.
 */
package com.norvivex.flex.features.indoor.use_cases.interfaces

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.InLevels
import com.norvivex.connectiongateway.retrofit.beans.InLocations
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.connectiongateway.retrofit.beans.TrainedPoints
import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.CollectedTrainingPoint
import com.norvivex.flex.features.indoor.common_entities.InResult
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.io.InputStream

interface NetworkRepo {

    /**
     * Both callbacks default to null, so callers may leave out progress and sent-points reporting.
     * The upload's outcome itself arrives through the returned Completable.
     */
    fun sendTrainingData(
        data: List<CollectedTrainingPoint>,
        onProgressChanged: ((Int, Int) -> Unit)? = null,
        sentPointsCallback: ((List<CollectedTrainingPoint>) -> Unit)? = null): Completable

    val isUseGlobalCoordinate: Boolean

    /**
     * Each resolved position comes wrapped in InResult, unlike incomingEventPositions, which emits
     * bare IndoorPosition.Content values.
     */
    fun resolvePosition(positionMeasure: BeaconsMeasured): Observable<InResult<IndoorPosition.Content>>

    fun getTrainedPoints(levelNumber: Int): Observable<TrainedPoints>

    val incomingEventEmergency: Observable<EmergencyEventData>

    val incomingEventPositions: Observable<IndoorPosition.Content>

    val levelsAvailable: Observable<InLevels>

    val locationsAvailable: Observable<InLocations>

    fun getFileStream(fileName: String): Single<InputStream>

    fun setSessionType()
}
