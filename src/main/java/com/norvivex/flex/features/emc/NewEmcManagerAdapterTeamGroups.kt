/*
 * Maps the connection gateway manager to its repository's groups-list request, turning a stream of
 * managers into a stream of group responses.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.ConnectionGatewayManager
import com.norvivex.connectiongateway.retrofit.beans.GroupsResponse

import io.reactivex.Observable

internal object NewEmcManagerAdapterTeamGroups : io.reactivex.functions.Function<ConnectionGatewayManager, Observable<GroupsResponse>> {

    override fun apply(it: ConnectionGatewayManager): Observable<GroupsResponse> {
        return it.emcRepository.groupsList
    }
}
