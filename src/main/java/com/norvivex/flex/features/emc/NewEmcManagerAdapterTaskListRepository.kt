/*
 * Extracts the repository from the connection gateway manager, so later steps in the chain can
 * make their requests through it.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.ConnectionGatewayManager
import com.norvivex.connectiongateway.retrofit.GatewayRepository

internal object NewEmcManagerAdapterTaskListRepository : io.reactivex.functions.Function<ConnectionGatewayManager, GatewayRepository> {

    override fun apply(it: ConnectionGatewayManager): GatewayRepository {
        return it.emcRepository
    }
}
