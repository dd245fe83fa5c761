/*
 * Defines yellow alarm operations that take no token and keep YellowAlarmApi's result types: three
 * return a BaseResponse and one returns a YellowTimeLeft.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.YellowTimeLeft
import io.reactivex.Observable

interface YellowAlarmRequests {

    fun startYellow() : Observable<BaseResponse>
    fun stopYellow() : Observable<BaseResponse>
    fun restartYellow() : Observable<BaseResponse>
    fun timeLeftYellow() : Observable<YellowTimeLeft>
}
