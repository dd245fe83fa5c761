package com.norvivex.connectiongateway;

import com.norvivex.connectiongateway.retrofit.GuardTourRequests;
import com.norvivex.connectiongateway.retrofit.IConnectionRepository;
import com.norvivex.connectiongateway.retrofit.IEmergencyRequests;
import com.norvivex.connectiongateway.retrofit.ILwpRequests;
import com.norvivex.connectiongateway.retrofit.MapRequests;
import com.norvivex.connectiongateway.retrofit.Pong;
import com.norvivex.connectiongateway.retrofit.YellowAlarmRequests;
import com.norvivex.connectiongateway.retrofit.sse.IEventRepository;

/**
 * A connected gateway as the lone-worker and map features use it. A Java interface, so Kotlin
 * callers may use both the getter and the property form.
 */
public interface IConnectionGateway {

    IConnectionRepository getConnectionRepository();

    ILwpRequests getLwpRequests();

    YellowAlarmRequests getYellowAlarmRequests();

    IEmergencyRequests getEmergencyRequests();

    IEventRepository getEventsRepository();

    Pong getPong();

    GuardTourRequests getGuardTourRequests();

    MapRequests getMapRequests();
}
