/*
 * Runs once attachments have been uploaded and prepares the order update that carries them. The
 * order is moved to the adapter's closed status when resolveAfter is set, and it gets the spent
 * hours only when resolveTimeHrs is above zero. It then builds the update body from the order and
 * the uploaded attachments and stores it in the shared bodyUpdate holder. Last, it returns the
 * adapter's repository observable, so a following step can read that holder and send the body.
 */
package com.norvivex.flex.features.emc

import android.net.Uri

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.beans.Upload
import com.norvivex.flex.R
import com.norvivex.flex.features.emc.entities.IOrder

import io.reactivex.Observable

import kotlin.jvm.internal.Ref

internal class NewEmcManagerAdapterAddAttachmentLambda(
        private val order: IOrder,
        private val bodyUpdate: Ref.ObjectRef<Any?>,
        private val adapter: NewEmcManagerAdapter,
        private val uri: Uri,
        private val description: String,
        private val saveInMemory: Boolean,
        private val resolveAfter: Boolean,
        private val resolveTimeHrs: Float,
        private val signatureName: String?,
        private val id: Int) : io.reactivex.functions.Function<List<Upload>, Observable<GatewayRepository>?> {

    override fun apply(attachments: List<Upload>): Observable<GatewayRepository>? {
        if (resolveAfter) {
            order.statusId = adapter.getStatusId(R.string.redmine_status_closed)
        }
        if (resolveTimeHrs > 0) {
            order.setSpentTime(resolveTimeHrs)
        }

        if (signatureName != null) {
            // The signature name is written only if the adapter has a custom field with this exact
            // name enabled; otherwise the order's custom fields stay as they were.
            val signatureCustomField = adapter.getEnabledCustomFields().find { customField -> customField._name == "grut_signature_name" }
            if(signatureCustomField != null) {
                // Any existing entry with that name is filtered out before the new one is
                // appended, so the order never carries two values for it.
                val customFields = order.customFields
                        .filter { customField -> customField.name != "grut_signature_name" }
                        .toMutableList()
                customFields.add(com.norvivex.flex.features.emc.entities.CustomField(signatureCustomField._id, "grut_signature_name", signatureName))
                order.customFields = customFields
            }
        }

        bodyUpdate.element = adapter.createIssueBody(order, attachments, false, null)
        return adapter.issuesObservable
    }
}
