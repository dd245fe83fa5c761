/*
 * Maps a gateway repository to its custom-fields request, so a flatMap step can move from the
 * repository stream to the definitions response.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse

import io.reactivex.Observable

internal object NewEmcManagerAdapterRootTasksCustomFields : io.reactivex.functions.Function<GatewayRepository, Observable<CustomFieldsResponse>> {
    override fun apply(repository: GatewayRepository): Observable<CustomFieldsResponse> {
        return repository.customFields
    }
}
