/*
 * The contract for call request operations, implemented by CallRequestRepository; each method
 * returns an RxJava Observable carrying the server's result.
 */
package com.norvivex.connectiongateway.retrofit.callreq

import io.reactivex.Observable

interface CallRequests {

    fun getCallRequestsFiltered(filters: String): Observable<CallRequestList>

    fun createCallRequest(request: CallRequest): Observable<CallRequest>

    fun closeCallRequest(callReqId: Int): Observable<MeaninglessStatusResponse>

    fun updateCallRequestPriority(callReqId: Int, request: CallRequest): Observable<MeaninglessStatusResponse>

}
