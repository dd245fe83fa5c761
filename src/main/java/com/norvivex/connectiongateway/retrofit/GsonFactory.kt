/*
 * Builds the Gson used for bean conversion, with custom adapters for GuardTour and Waypoint and
 * the date pattern RetrofitServiceFactory.RFC_3339_DATE_FORMAT.
 */
package com.norvivex.connectiongateway.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.connectiongateway.retrofit.beans.Waypoint

object GsonFactory {

    /**
     * The custom getter runs on every read, so each access builds a new Gson; keep the returned
     * instance to reuse it.
     */
    val gson: Gson get() {
        return GsonBuilder()
            .registerTypeAdapter(GuardTour::class.java, GuardTour.Deserializer())
            .registerTypeAdapter(Waypoint::class.java, Waypoint.Deserializer())
            .registerTypeAdapter(Waypoint::class.java, Waypoint.Serializer())
            .setDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT)
            .create()
    }
}
