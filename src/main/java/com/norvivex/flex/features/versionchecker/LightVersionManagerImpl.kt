/*
 * Queries the updates service for the latest "tfa" "production" version and compares it with the
 * installed version string. It can also download a named version. Both streams subscribe on the io
 * scheduler.
 */
package com.norvivex.flex.features.versionchecker

import com.norvivex.connectiongateway.retrofit.updates.DownloadResponse
import com.norvivex.connectiongateway.retrofit.updates.UpdatesApiRequests
import com.norvivex.flex.R
import com.norvivex.flex.app.main.AppVersionFormatterImpl
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class LightVersionManagerImpl(val context: ResourceHolder,
                              val updatesServiceRepository: UpdatesApiRequests,
                              val appVersionFormatter: AppVersionFormatterImpl) {

    /**
     * This emits a pair (mustInstall, latestVersion). The first value is true only when the
     * installed version formats lower than the latest and the server sets forceInstall. For
     * example, an older installed version with forceInstall false gives (false, latest).
     */
    fun getLastVersion(): Observable<Pair<Boolean, String>> {

        return updatesServiceRepository
                .getLastVersion("tfa", "production")
                .map {
                    // true when the installed version is older than the latest one
                    val isOutdated = appVersionFormatter.formatVersionCode(context.getString(R.string.version)).compareTo(appVersionFormatter.formatVersionCode(it.version)) < 0
                    return@map Pair<Boolean, String>(isOutdated && it.forceInstall, it.version)
                }
                .subscribeOn(Schedulers.io())
    }

    fun download(newVersion: String): Observable<DownloadResponse> {
        return updatesServiceRepository
                .downloadVersion("tfa", "production", newVersion)
                .subscribeOn(Schedulers.io())
    }
}
