/*
 * Runs after the create request answers. It sends a creation broadcast carrying the locally held
 * issue's id. It then asks for full details using the id from the server's response rather than
 * from the local issue.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.beans.IssueResponse
import com.norvivex.flex.features.emc.entities.Issue

import io.reactivex.Observable

import kotlin.jvm.internal.Ref

internal class NewEmcManagerAdapterCreateOrderDetailsLambda(
        private val createdIssue: Issue,
        private val self: NewEmcManagerAdapter,
        private val body: Ref.ObjectRef<Any?>) : io.reactivex.functions.Function<IssueResponse, Observable<IssueResponse>?> {

    override fun apply(it: IssueResponse): Observable<IssueResponse>? {
        self.mNotificationManager.sendUpdateNotification("CREATE_NEW_ISSUE_BROADCAST", createdIssue.id, "Issue has been created")
        val issue = it.issue
        return self.getDetailsTask(issue._id)
    }
}
