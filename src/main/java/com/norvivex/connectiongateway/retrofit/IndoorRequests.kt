/*
 * Lists the IndoorApi operations without the Authorization argument, keeping each return type.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.Beacons
import com.norvivex.connectiongateway.retrofit.beans.InLevels
import com.norvivex.connectiongateway.retrofit.beans.InLocations
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.connectiongateway.retrofit.beans.IndoorPositionRequest
import com.norvivex.connectiongateway.retrofit.beans.IndoorSettings
import com.norvivex.connectiongateway.retrofit.beans.PositionBeaconMeasureList
import com.norvivex.connectiongateway.retrofit.beans.TrainedPoints

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response

interface IndoorRequests {

    /**
     * Only this call, resolvePosition and getSetting return a Response wrapper, so only their
     * callers can read the HTTP status.
     */
    fun setSessionTypeCoordinates(coordinate_format: String): Observable<Response<ResponseBody>>
    fun getLevels(): Observable<InLevels>
    fun getLocations(): Observable<InLocations>
    /**
     * queryString corresponds to the filters query of IndoorApi.getBeacons.
     */
    fun getBeacons(queryString: String): Observable<Beacons>
    fun getTrainedPoints(levelNumber: Int): Observable<TrainedPoints>
    fun sendTrainingData(positionBeaconMeasureList: PositionBeaconMeasureList): Observable<ResponseBody>
    fun resolvePosition(positionRequest: IndoorPositionRequest): Observable<Response<IndoorPosition>>
    /**
     * Corresponds to IndoorApi.downloadFileWithDynamicUrlSync, whose fileId travels in the File-Id
     * header.
     */
    fun downloadFile(fileId: String): Observable<ResponseBody>
    fun getSetting(settingName: String): Observable<Response<IndoorSettings>>

}
