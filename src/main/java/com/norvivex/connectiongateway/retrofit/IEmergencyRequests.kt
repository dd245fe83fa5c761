/*
 * Token-free counterpart of EmergencyApi: paged event listing plus starting and stopping an
 * emergency.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEvent
import com.norvivex.connectiongateway.retrofit.beans.EmergencyResult
import com.norvivex.connectiongateway.retrofit.beans.ListEmergency

import io.reactivex.Observable
import io.reactivex.annotations.NonNull

interface IEmergencyRequests {

    /**
     * Takes only page and pageSize; the sort and sort_dir parameters of
     * EmergencyApi.getEmergencyList do not appear here.
     */
    fun getEmergencyEvents(page: Int, pageSize: Int): Observable<ListEmergency>

    fun startEmergency(@NonNull emergency: EmergencyEvent): Observable<EmergencyResult>

    fun stopEmergency(@NonNull emergency: EmergencyEvent): Observable<BaseResponse>
}
