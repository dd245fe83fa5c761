/*
 * Declares the indoor-positioning endpoints: levels, locations, filtered beacons and trained
 * points per level, posting training measurements, resolving a position, reading a general
 * setting, choosing the coordinate format and downloading a file. Every path starts at the host
 * root, and each call sends its first argument as the Authorization header, even where it is named
 * contentRange.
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
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.OPTIONS
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IndoorApi {


    @GET("/api/indoor/levels")
    @Headers(AuthorizationApi.HEADER)
    fun getLevels(@Header("Authorization") contentRange: String): Observable<InLevels>

    @GET("/api/indoor/locations")
    @Headers(AuthorizationApi.HEADER)
    fun getLocations(@Header("Authorization") contentRange: String): Observable<InLocations>

    @GET("/api/indoor/beacons")
    @Headers(AuthorizationApi.HEADER)
    fun getBeacons(@Header("Authorization") contentRange: String, @Query("filters") queryString: String):
            Observable<Beacons>

    @GET("/api/indoor/pos_bcn_measures/collected_positions/{level_id}")
    @Headers(AuthorizationApi.HEADER)
    fun getTrainedPoints(@Header("Authorization") contentRange: String, @Path("level_id") levelNumber: Int):
            Observable<TrainedPoints>

    /**
     * Uses the HTTP OPTIONS method with the format as the coordinate_format query;
     * Response<ResponseBody> keeps the status and the raw, unconverted body.
     */
    @OPTIONS("/actions/indoor")
    @Headers(AuthorizationApi.HEADER)
    fun setSessionTypeCoordinates(@Header("Authorization") header: String,
                                  @Query("coordinate_format") coordinate_format: String):
            Observable<Response<ResponseBody>>

    /**
     * ResponseBody skips conversion, so the caller gets the raw reply and is responsible for
     * closing it.
     */
    @POST("/api/indoor/pos_bcn_measures")
    @Headers(AuthorizationApi.HEADER)
    fun sendTrainingData(@Header("Authorization") contentRange: String,
                         @Body positionBeaconMeasureList: PositionBeaconMeasureList):
            Observable<ResponseBody>

    /**
     * Wrapping IndoorPosition in Response lets the caller check the HTTP status first, since
     * body() is null on a non-2xx reply.
     */
    @POST("/actions/indoor/localisation/resolve_position")
    @Headers(AuthorizationApi.HEADER)
    fun resolvePosition(@Header("Authorization") contentRange: String,
                        @Body positionRequest: IndoorPositionRequest):
            Observable<Response<IndoorPosition>>

    /**
     * Retrofit percent-encodes settingName into one path segment, so a slash in the name does not
     * add a segment.
     */
    @GET("/api/config/general/{setting_name}")
    @Headers(AuthorizationApi.HEADER)
    fun getSetting(@Header("Authorization") contentRange: String, @Path("setting_name") settingName: String):
            Observable<Response<IndoorSettings>>

    @GET("/actions/files")
    @Headers(AuthorizationApi.HEADER)
    fun downloadFileWithDynamicUrlSync(@Header("Authorization") contentRange: String,
                                       @Header("File-Id") fileId: String):
            Observable<ResponseBody>


    /**
     * Two string constants kept on the interface; none of its declared calls refers to them.
     */
    companion object {
        const val INDOOR_GPS = "GpsFormat"
        const val INDOOR_PIXEL = "PixelFormat"
    }

}
