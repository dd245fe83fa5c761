/*
 * Deep map readiness, download state and home data are answered synchronously, while location
 * lists and file paths arrive as RxJava Observables.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import com.norvivex.flex.features.indoor.common_entities.DeepMapHomeData
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import io.reactivex.Observable

interface MapDataCase {

    fun isDeepMapFileReady(locationId: Int): Boolean

    /**
     * demoMode is false when the argument is omitted.
     */
    fun getLocationsWithLevels(demoMode: Boolean = false): Observable<Collection<LocationWithLevel>>

    fun getLevelFilePath(levelId: Int): Observable<String>

    fun getDeepMapFilePath(locationId: Int): Observable<String>

    /**
     * @return [DeepMapHomeData], если такие данные есть, или null в противном случае
     */
    fun getDeepMapHomeData(locationId: Int): DeepMapHomeData?

    fun refreshMapData()

    fun deepMapDownloadFinished(): Boolean

    companion object {
        const val EMPTY_LEVEL_ID_VALUE = 0
    }
}
