/*
 * Maps a GatewayRepository to the request that updates issue id with body. It returns the
 * repository's Observable of IssueResponse, so the adapter field takes no part.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssueBody

import io.reactivex.Observable
import io.reactivex.functions.Function

class UpdateOrderFunction(private val body: SimpleIssueBody,
                          private val adapter: NewEmcManagerAdapter,
                          private val id: Int) : Function<GatewayRepository, Observable<IssueResponse>> {

    override fun apply(t: GatewayRepository): Observable<IssueResponse> {
        return t.updateIssue(id, body)
    }

}
