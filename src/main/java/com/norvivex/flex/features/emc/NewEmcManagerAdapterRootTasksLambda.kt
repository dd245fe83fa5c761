/*
 * Replaces the adapter's cached custom fields with the ones just received, clearing first so no
 * entries from an older response remain. It then continues with the repository observable given at
 * construction.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse

import io.reactivex.Observable

internal class NewEmcManagerAdapterRootTasksLambda(
        private val issuesObservable: Observable<GatewayRepository>,
        private val self: NewEmcManagerAdapter) :
        io.reactivex.functions.Function<CustomFieldsResponse, Observable<GatewayRepository>> {

    override fun apply(t: CustomFieldsResponse): Observable<GatewayRepository> {
        self.mCustomFields.clear()
        self.mCustomFields.addAll(t.custom_fields)
        return issuesObservable
    }
}
