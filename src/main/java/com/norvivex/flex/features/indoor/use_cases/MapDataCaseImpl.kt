/*
 * Keeps in-memory lists of indoor levels and locations, fed by the network repository, and
 * downloads each map file they reference before publishing them. refreshMapData subscribes to both
 * network streams, runs each list through a download pass built on DownloadIfFileNotExist, and
 * pushes the result into a BehaviorSubject. The query methods read those subjects: the path
 * lookups wait for a matching element, getLocationsWithLevels joins both lists, and the
 * synchronous checks read the current subject value. A failed download shows a message whose retry
 * action calls refreshMapData again.
 */
package com.norvivex.flex.features.indoor.use_cases

import com.norvivex.connectiongateway.retrofit.beans.InLevels.Level
import com.norvivex.connectiongateway.retrofit.beans.InLocations.Location
import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.InLog
import com.norvivex.flex.features.indoor.common_entities.DeepMapHomeData
import com.norvivex.flex.features.indoor.common_entities.IndoorMessage
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import com.norvivex.flex.features.indoor.presentation.interfaces.MapDataCase
import com.norvivex.flex.features.indoor.use_cases.interfaces.FilesRepo
import com.norvivex.flex.features.indoor.use_cases.interfaces.NetworkRepo
import com.norvivex.flex.features.indoor.use_cases.interfaces.NotifyUserMessage
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.RxRetryWithDelay

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class MapDataCaseImpl(
        private val filesRepo: FilesRepo,
        private val networkRepo: NetworkRepo,
        private val notificator: NotifyUserMessage
) : LifeCycle(), MapDataCase {
    /**
     * Holds only levels whose map image download succeeded, as filtered by downloadLevelsData; new
     * subscribers get the latest list replayed.
     */
    private val levelsInternal: BehaviorSubject<Collection<Level>> = BehaviorSubject.create()

    /**
     * Holds the full location list after each deep map pass, including locations whose file failed
     * to download.
     */
    private val locationsInternal: BehaviorSubject<Collection<Location>> = BehaviorSubject.create()

    /**
     * Starts false, is set false at the start of each deep map pass and true at its end.
     */
    private val dmDownloadFinished = BehaviorSubject.createDefault(false)

    init {
        // Subscriptions to the network streams start as soon as the object is constructed.
        refreshMapData()
    }

    /**
     * Because flatMapIterable spans every emission of the subject, a level id absent from the
     * current list keeps the stream waiting for a later list until a match arrives. A null
     * mapImageFileId is passed on as an empty string, and errors resubscribe through
     * RxRetryWithDelay with RETRY_COUNT and RETRY_TIMEOUT.
     */
    override fun getLevelFilePath(levelId: Int): Observable<String> {
        return levelsInternal
                .flatMapIterable { levels -> levels }
                .filter { level -> level.id == levelId }
                .firstElement().toObservable()
                .map { level -> level.mapImageFileId ?: "" }
                .map { filesRepo.getFilePath(it) }
                .retryWhen(RxRetryWithDelay(RETRY_COUNT, RETRY_TIMEOUT))
    }

    /**
     * Demo mode emits the fixed list once and completes; otherwise the joined stream drops any
     * result equal to the previous one.
     */
    override fun getLocationsWithLevels(demoMode: Boolean): Observable<Collection<LocationWithLevel>> {
        return if (demoMode) {
            Observable.just(demoLevels)
        } else {
            CombineLevels(levelsInternal)
                    .with(locationsInternal)
                    .distinctUntilChanged()
        }
    }

    /**
     * Same lookup as getLevelFilePath, keyed on location id and dmFileId.
     */
    override fun getDeepMapFilePath(locationId: Int): Observable<String> {
        return locationsInternal
                .flatMapIterable { locations -> locations }
                .filter { location -> location.id == locationId }
                .firstElement().toObservable()
                .map { location -> location.dmFileId ?: "" }
                .map { filesRepo.getFilePath(it) }
                .retryWhen(RxRetryWithDelay(RETRY_COUNT, RETRY_TIMEOUT))
    }

    /**
     * Returns false when no list has arrived yet, the location is unknown, it has no dmFileId, or
     * getFilePath throws or returns a blank path.
     */
    override fun isDeepMapFileReady(locationId: Int): Boolean {
        if (!locationsInternal.hasValue()
                || locationsInternal.value == null
        ) {
            return false
        }

        val location: Location? = locationsInternal.value?.firstOrNull { location -> location.id == locationId }
        val mapFileId = location?.dmFileId ?: return false

        return try {
            filesRepo.getFilePath(mapFileId).isNotBlank()
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * The subject was created with a default value, so value is never null here.
     */
    override fun deepMapDownloadFinished(): Boolean = dmDownloadFinished.value!!

    /**
     * An elvis return inside the constructor arguments abandons the whole call, so a missing
     * latitude or longitude yields null, while a missing Z falls back to 0.0.
     */
    override fun getDeepMapHomeData(locationId: Int): DeepMapHomeData? {
        val location: Location = locationsInternal.value
                ?.firstOrNull { location -> location.id == locationId } ?: return null

        return DeepMapHomeData(
                homeLat = location.dmHomeLat ?: return null,
                homeLon = location.dmHomeLon ?: return null,
                homeZ = location.dmHomeZ ?: 0.0
        )
    }

    /**
     * A null list from the network becomes empty, and switchMap cancels an unfinished download
     * pass when a newer list arrives. doOnTerminate sits before switchMap, so it logs only when
     * the network stream itself completes or fails.
     */
    override fun refreshMapData() {
        networkRepo.levelsAvailable
                .subscribeOn(Schedulers.io())
                .map { it.levels ?: emptyList() }
                .doOnTerminate { InLog.log("Levels list refreshed") }
                .switchMap { downloadLevelsData(it) }
                .subscribe({ levelsInternal.onNext(it) }, { CrashSilentHandler(it) })
                .also { setDisposer(it) }

        networkRepo.locationsAvailable
                .subscribeOn(Schedulers.io())
                .map { it.locations ?: emptyList() }
                .doOnTerminate { InLog.log("Locations list refreshed") }
                .switchMap { downloadDeepMapData(it) }
                .subscribe({ locationsInternal.onNext(it) }, { CrashSilentHandler(it) })
                .also { setDisposer(it) }
    }

    private fun downloadLevelsData(levels: Collection<Level>): Observable<Collection<Level>> {
        // Same reason as for locations: reduce on an empty stream emits nothing, so a list with
        // no mapImageFileId at all is answered directly (levels without one are dropped as below).
        if (levels.none { it.mapImageFileId != null }) return Observable.just(levels.filter { it.mapImageFileId != null })

        // Reduce merges the per-file maps into one, so {a=true} and {b=false} become {a=true,
        // b=false}, and a repeated file id collapses to one key. For levels L1(a), L2(b) and
        // L3(null), that result shows the error once and publishes only [L1].
        return Observable.just(levels)
                .flatMapIterable { it }
                .filter { it.mapImageFileId != null }
                .map { it.mapImageFileId!! }
                .compose(DownloadIfFileNotExist())
                .reduce { prevResult, currResult -> prevResult.plus(currResult) }
                .toObservable()
                .doOnNext { result ->
                    if (result.values.filter { it }.size != result.size) {
                        onDownloadError()
                    }
                }
                .map { result ->
                    result.filterValues { it }.keys.let { successFileIds ->
                        levels.filter { level -> successFileIds.contains(level.mapImageFileId) }
                    }
                }
    }

    /**
     * The retry action calls refreshMapData, which opens new subscriptions to both network
     * streams.
     */
    private fun onDownloadError() {
        notificator.showMessage(IndoorMessage(R.string.indoor_maps_download_error, R.string.label_retry) {
            refreshMapData()
        })
    }

    private fun downloadDeepMapData(locations: Collection<Location>): Observable<Collection<Location>> {
        // Readers of deepMapDownloadFinished see false for as long as this pass is running.
        dmDownloadFinished.onNext(false)

        // Reduce on an empty stream emits nothing, so without this check the pass would never emit
        // or mark itself finished.
        if (locations.any { it.dmFileId != null }) {
            return Observable.just(locations)
                    .flatMapIterable { it }
                    .filter { it.dmFileId != null }
                    .map { it.dmFileId!! }
                    .compose(DownloadIfFileNotExist())
                    .reduce { prevResult, currResult -> prevResult.plus(currResult) }
                    .toObservable()
                    .doOnNext { result ->
                        if (result.values.filter { it }.size != result.size) {
                            onDownloadError()
                        }
                    }
                    .map {
                        // Marked finished even when some downloads failed, and the list is
                        // returned unfiltered, unlike the levels pass.
                        dmDownloadFinished.onNext(true)
                        locations
                    }
        }

        // With no dmFileId to fetch, the pass is finished at once.
        dmDownloadFinished.onNext(true)
        return Observable.just(locations)
    }

    /**
     * Turns each file name into a one-entry map of name to success. flatMap lets downloads
     * overlap, so results arrive in completion order.
     */
    inner class DownloadIfFileNotExist : ObservableTransformer<String, Map<String, Boolean>> {
        override fun apply(upstream: Observable<String>): ObservableSource<Map<String, Boolean>> {
            return upstream.flatMap { fileDownloader(it) }
        }

        private fun fileDownloader(filename: String): Observable<Map<String, Boolean>> {
            // A file already present counts as a success without any request. A download counts as
            // a success only when writeBytesToFile returns more than zero, and any error becomes
            // false so that one failure does not end the whole pass.
            return if (!filesRepo.isFileObjectExist(filename)) {
                InLog.log("Requested file downloading: '$filename'")
                networkRepo
                        .getFileStream(filename)
                        .toObservable()
                        .map { filesRepo.writeBytesToFile(it, filename) > 0 }
                        .map { mapOf(filename to it) }
                        .onErrorReturn { mapOf(filename to false) }
            } else {
                InLog.log("Skipping download - file '$filename' already exist")
                Observable.just(mapOf(filename to true))
            }
        }
    }

    /**
     * combineLatest waits until both subjects have emitted, then recomputes on every new list.
     * Each level is paired with the first location whose id equals its locationId, levels with no
     * such location are dropped, and the result is empty if either list is empty.
     */
    inner class CombineLevels(private val levelsObservable: Observable<Collection<Level>>) {
        fun with(locationsObservable: Observable<Collection<Location>>): Observable<Collection<LocationWithLevel>> {
            return Observable.combineLatest(levelsObservable, locationsObservable,
                    BiFunction { levels: Collection<Level>, locations: Collection<Location> ->
                        if (levels.isNotEmpty() && locations.isNotEmpty()) {
                            levels.mapNotNull { level ->
                                locations
                                        .firstOrNull { it.id == level.locationId }
                                        ?.let { LocationWithLevel.create(it, level) }
                            }
                        } else emptyList()
                    })
        }
    }

    companion object {
        /**
         * Retry settings for the path lookups, passed to RxRetryWithDelay; the timeout value is
         * 2000.
         */
        private const val RETRY_COUNT = 3
        private const val RETRY_TIMEOUT: Long = 2000

        /**
         * Five fixed floors, 0 to 4, at z 0.0 to 4.0, all with an empty mapImageFileId and
         * locationId 0.
         */
        private val demoLevels: List<LocationWithLevel> = listOf(
                LocationWithLevel("Demo", "", 0, 0, 1, Level(id = 1, name = "Floor 0", locationId = 0, mapImageFileId = "", z = 0.0, floor = 0)),
                LocationWithLevel("Demo", "", 0, 1, 2, Level(id = 2, name = "Floor 1", locationId = 0, mapImageFileId = "", z = 1.0, floor = 1)),
                LocationWithLevel("Demo", "", 0, 2, 3, Level(id = 3, name = "Floor 2", locationId = 0, mapImageFileId = "", z = 2.0, floor = 2)),
                LocationWithLevel("Demo", "", 0, 3, 4, Level(id = 4, name = "Floor 3", locationId = 0, mapImageFileId = "", z = 3.0, floor = 3)),
                LocationWithLevel("Demo", "", 0, 4, 5, Level(id = 5, name = "Floor 4", locationId = 0, mapImageFileId = "", z = 4.0, floor = 4))
        )
    }
}
