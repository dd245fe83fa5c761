/*
 * Declares four token-free actions, activate, deactivate, a sensor-check report and a mandown
 * toggle, each answered with a BaseResponse.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse

import io.reactivex.Observable

interface ILwpRequests {

    fun activate(): Observable<BaseResponse>

    fun deactivate(): Observable<BaseResponse>

    fun sensorCheckResult(isSuccess: Boolean, results: String): Observable<BaseResponse>

    fun toggleMandown(isActive: Boolean): Observable<BaseResponse>
}
