/*
 * Maps a gateway repository to its custom-fields request, so a flatMap step can switch from the
 * repository stream to the custom-field definitions it returns.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse

import io.reactivex.Observable

internal object NewEmcManagerAdapterCreateOrderCustomFields : io.reactivex.functions.Function<GatewayRepository, Observable<CustomFieldsResponse>> {
    override fun apply(repository: GatewayRepository): Observable<CustomFieldsResponse> {
        return repository.customFields
    }
}
