/*
 * Unwraps an issues response to its issue list, so later steps get plain issues instead of the
 * response wrapper.
 */
package com.norvivex.flex.features.emc

import com.norvivex.connectiongateway.retrofit.beans.IssueRest
import com.norvivex.connectiongateway.retrofit.beans.IssuesResponse

internal object NewEmcManagerAdapterRootTasksIssues : io.reactivex.functions.Function<IssuesResponse, List<IssueRest>> {

    override fun apply(it: IssuesResponse): List<IssueRest> {
        return it.issues
    }
}
