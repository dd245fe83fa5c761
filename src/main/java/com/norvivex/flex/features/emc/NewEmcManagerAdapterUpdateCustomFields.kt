/*
 * Maps a gateway repository to its custom-fields request, so a flatMap step can switch from the
 * repository to the field definitions it returns.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse

import io.reactivex.Observable

internal object NewEmcManagerAdapterUpdateCustomFields : io.reactivex.functions.Function<GatewayRepository, Observable<CustomFieldsResponse>> {

    override fun apply(it: GatewayRepository): Observable<CustomFieldsResponse> {
        return it.customFields
    }
}
