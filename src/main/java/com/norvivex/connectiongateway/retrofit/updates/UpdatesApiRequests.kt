/*
 * States the two update operations both repositories provide: fetching the latest version record
 * and downloading a version as a DownloadResponse.
 */
package com.norvivex.connectiongateway.retrofit.updates

import io.reactivex.Observable

interface UpdatesApiRequests {

    fun getLastVersion(app: String, branch: String): Observable<VersionResponse>

    fun downloadVersion(app: String, branch: String, version: String) : Observable<DownloadResponse>
}
