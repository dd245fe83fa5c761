/*
 * Opens the incoming-emergency screen for a received emergency event.
 */
package com.norvivex.flex.features.emergency.presenter;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData;

public interface IIncomingInflater {

    void startIncomingEmergencyActivity(EmergencyEventData eventData);

}
