/*
 * Maps the connection gateway manager to its repository's project-list request, passing a freshly
 * created empty map as the request's parameters.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.ConnectionGatewayManager
import com.norvivex.connectiongateway.retrofit.beans.ProjectsResponse

import io.reactivex.Observable

import java.util.HashMap

internal object NewEmcManagerAdapterDownloadProjects : io.reactivex.functions.Function<ConnectionGatewayManager, Observable<ProjectsResponse>> {

    override fun apply(it: ConnectionGatewayManager): Observable<ProjectsResponse> {
        return it.emcRepository.getProjects(HashMap())
    }
}
