/*
 * Keeps one issue id and, for each repository emitted upstream, returns that repository's details
 * request for the id it keeps.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse

import io.reactivex.Observable

internal class NewEmcManagerAdapterGetDetailsLambda(
        private val id: Int) : io.reactivex.functions.Function<GatewayRepository, Observable<IssueResponse>> {

    override fun apply(it: GatewayRepository): Observable<IssueResponse> {
        return it.getDetailsIssue(id)
    }
}
