package com.norvivex.flex.features.lone_worker;

import com.norvivex.flex.features.IFeature;

/**
 * A feature that also lets the user answer an active lone worker indicator.
 */
public interface ILoneWorkerFeature extends IFeature {

  /**
   * Ответить на активированный Индикатор Одинокого Работника
   */
  void loneWorkerRespond();
}
