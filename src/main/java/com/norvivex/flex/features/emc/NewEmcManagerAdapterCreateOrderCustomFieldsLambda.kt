/*
 * Builds the creation body for a new issue once the custom-field definitions arrive. It passes the
 * issue, no attachments, true and the received definitions to the adapter's body builder. The
 * result goes into the shared holder for a later step, and the adapter's repository observable is
 * returned.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse
import com.norvivex.flex.features.emc.entities.Issue

import io.reactivex.Observable

import kotlin.jvm.internal.Ref

internal class NewEmcManagerAdapterCreateOrderCustomFieldsLambda(
        private val createdIssue: Issue,
        private val self: NewEmcManagerAdapter,
        private val body: Ref.ObjectRef<Any?>) : io.reactivex.functions.Function<CustomFieldsResponse, Observable<GatewayRepository>?> {

    override fun apply(t: CustomFieldsResponse): Observable<GatewayRepository>? {
        body.element = self.createIssueBody(createdIssue, null, true, t.custom_fields)
        return self.issuesObservable
    }
}
