/*
 * Sends the update that an earlier step left in the shared bodyUpdate holder, using the order's
 * id. If no body was stored, it returns null instead of an update request.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssueBody
import com.norvivex.flex.features.emc.entities.IOrder

import io.reactivex.Observable

import kotlin.jvm.internal.Ref

internal class NewEmcManagerAdapterAddAttachmentUpdate(
        private val bodyUpdate: Ref.ObjectRef<Any?>,
        private val order: IOrder) : io.reactivex.functions.Function<GatewayRepository, Observable<IssueResponse>?> {

    override fun apply(repository: GatewayRepository): Observable<IssueResponse>? {
        val body = bodyUpdate.element as SimpleIssueBody?
        if (body != null) {
            return repository.updateIssue(order.id, body)
        }

        return null
    }
}
