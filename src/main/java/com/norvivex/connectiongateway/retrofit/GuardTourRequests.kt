/*
 * Lists the guard-tour operations of GuardToursApi without the Authorization token argument, each
 * returning the same Observable type as its endpoint.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.AssignGuardTourBody
import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.CountResponse
import com.norvivex.connectiongateway.retrofit.beans.DateFilter
import com.norvivex.connectiongateway.retrofit.beans.GuardTourTimeLeftMessage
import com.norvivex.connectiongateway.retrofit.beans.GuardTours

import io.reactivex.Observable

interface GuardTourRequests {

    fun guardTourList(): Observable<GuardTours>

    /**
     * Takes a DateFilter where the matching GuardToursApi call takes the filters query as a plain
     * String.
     */
    fun guardTourList(filter: DateFilter): Observable<GuardTours>

    fun guardTourCount(): Observable<CountResponse>

    fun guardTourTimeLeft(id: Int): Observable<GuardTourTimeLeftMessage>

    /**
     * Data arrives here as a String, while the QR and NFC endpoints post a SentData body.
     */
    fun approvePointQr(data: String): Observable<BaseResponse>

    fun approvePointNfc(data: String): Observable<BaseResponse>

    fun assignGuardTour(body: AssignGuardTourBody): Observable<BaseResponse>
    /**
     * Disassigning takes only the nested UserID, not a whole AssignGuardTourBody.
     */
    fun disAssignGuardTour(body: AssignGuardTourBody.UserID): Observable<BaseResponse>
}
