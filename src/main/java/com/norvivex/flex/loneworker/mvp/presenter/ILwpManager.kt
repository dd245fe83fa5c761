/*
 * Merges the connection, LWP request and yellow-alarm request contracts into one manager type,
 * which also exposes a test builder and a YellowAlarmPresenter.
 */
package com.norvivex.flex.loneworker.mvp.presenter

import com.norvivex.connectiongateway.retrofit.IConnectionRepository
import com.norvivex.connectiongateway.retrofit.ILwpRequests
import com.norvivex.connectiongateway.retrofit.YellowAlarmRequests

interface ILwpManager : IConnectionRepository, ILwpRequests, YellowAlarmRequests {
    val lwpTestFabric: LwpTestFabric
    val yellowAlarmPresenter: YellowAlarmPresenter
}
