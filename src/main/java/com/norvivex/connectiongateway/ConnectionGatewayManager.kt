package com.norvivex.connectiongateway

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.connectiongateway.retrofit.GuardTourRequests
import com.norvivex.connectiongateway.retrofit.IEmergencyRequests
import com.norvivex.connectiongateway.retrofit.ILwpRequests
import com.norvivex.connectiongateway.retrofit.IndoorRequests
import com.norvivex.connectiongateway.retrofit.MapRequests
import com.norvivex.connectiongateway.retrofit.Pong
import com.norvivex.connectiongateway.retrofit.YellowAlarmRequests
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.connectiongateway.retrofit.sse.EventRepository
import com.norvivex.connectiongateway.retrofit.sse.controller.SseEventsController
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.errors.throwables.ServerNameSyntaxException

/**
 * One connection to the gateway at restParameters.serverUrl: a single GatewayRepository serves
 * every request family, and its event repository the SSE streams. stop() ends both.
 */
class ConnectionGatewayManager @Throws(ServerNameSyntaxException::class, IllegalArgumentException::class) constructor(
    val restParameters: RestParameters,
    trafficRecorder: ITrafficRecorder
) : IConnectionGateway {

    private val repository = GatewayRepository(restParameters, trafficRecorder)

    val emcRepository: GatewayRepository = repository

    val indoorRequests: IndoorRequests = repository

    val eventsController: SseEventsController = repository.eventRepository.sseEventsController

    override fun getConnectionRepository(): GatewayRepository = repository

    override fun getLwpRequests(): ILwpRequests = repository

    override fun getYellowAlarmRequests(): YellowAlarmRequests = repository

    override fun getEmergencyRequests(): IEmergencyRequests = repository

    override fun getEventsRepository(): EventRepository = repository.eventRepository

    override fun getPong(): Pong = repository

    override fun getGuardTourRequests(): GuardTourRequests = repository

    override fun getMapRequests(): MapRequests = repository

    fun stop() {
        repository.stop()
    }
}
