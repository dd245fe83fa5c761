/*
 * Declares the callbacks a call-request view must answer: progress display, priority display, user
 * messages with optional retry, and empty or existing request content.
 */
package com.norvivex.flex.features.call_request

import com.norvivex.connectiongateway.retrofit.callreq.CallRequestContent

interface ICRView {

    fun showProgress(show: Boolean)

    fun setViewPriority(priority: Int)

    fun notifyUser(msgRes: Int, showRetry: Boolean = false)

    fun showEmptyCallRequest(priority: Int)

    fun showExistsCallRequest(
            content: CallRequestContent)

}
