package com.norvivex.flex.features.individual_call.view;

import com.norvivex.flex.features.individual_call.model.IndividualCallObject;

/**
 * Интерфейс вьюхи диалога вызовов
 */
public interface IIndividualCallDialogView {
  /**
   * Fills the call dialog with the peer's pin and imei and the call state text.
   */
  void setView(String pin, String imei, String individualCallState);

  /**
   * Tells whether the call shown in the dialog is incoming.
   */
  boolean isCallIncoming();

  /**
   * Уведомить пользователя об изменении статуса звонка
   *
   * @param textId стринг-ресурс сообщения
   */
  void notifyUser(int textId);

  /**
   * Уведомить вьюху о изменении статуса звонка
   *
   * @param state состояние звонка
   */
  void onCallStateChanged(IndividualCallObject.CallState state);
}
