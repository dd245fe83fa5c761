/*
 * Maps a gateway repository to its custom-fields request, switching the stream from the repository
 * to the field definitions it serves.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse

import io.reactivex.Observable

internal object NewEmcManagerAdapterDownloadChildrenCustomFields : io.reactivex.functions.Function<GatewayRepository, Observable<CustomFieldsResponse>> {
    override fun apply(repository: GatewayRepository): Observable<CustomFieldsResponse> {
        return repository.customFields
    }
}
