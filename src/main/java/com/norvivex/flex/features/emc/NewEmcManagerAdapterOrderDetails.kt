/*
 * Holds a single issue id and maps any repository that reaches it to that repository's details
 * request for the id.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse

import io.reactivex.Observable

internal class NewEmcManagerAdapterOrderDetails(
        private val id: Int) : io.reactivex.functions.Function<GatewayRepository, Observable<IssueResponse>> {

    override fun apply(repository: GatewayRepository): Observable<IssueResponse> {
        return repository.getDetailsIssue(id)
    }
}
