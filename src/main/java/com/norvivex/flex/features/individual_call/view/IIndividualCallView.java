/*
 * Methods an implementing call screen receives: PTT state refreshes, call state changes, timer
 * updates as a long, and a finish request.
 */
package com.norvivex.flex.features.individual_call.view;

import com.norvivex.flex.features.individual_call.model.IndividualCallObject;
import com.norvivex.flex.service.managers.ptt.PttState;

public interface IIndividualCallView {
  void refreshPttState(PttState state);

  void finish();

  void onCallStateChanged(IndividualCallObject.CallState state);

  void updateTimer(long timer);
}
