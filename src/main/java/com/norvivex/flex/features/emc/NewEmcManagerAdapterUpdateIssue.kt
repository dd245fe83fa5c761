/*
 * Unwraps a single-issue response to its issue object, so later steps see the issue without the
 * response wrapper.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.beans.IssueResponse
import com.norvivex.connectiongateway.retrofit.beans.IssueRest

internal object NewEmcManagerAdapterUpdateIssue : io.reactivex.functions.Function<IssueResponse, IssueRest> {

    override fun apply(response: IssueResponse): IssueRest {
        return response.issue
    }
}
