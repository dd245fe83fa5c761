/*
 * Callbacks through which an incoming emergency is displayed and closed.
 */
package com.norvivex.flex.features.emergency.view;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData;

public interface IIncomingEmergency {

    void onEmergencyFinish(Boolean aBoolean);

    void setEvent(EmergencyEventData audioContent);

    void setMoreUsers(String s);

}
