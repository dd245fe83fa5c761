/*
 * Callbacks a listener implements to hear of HistoryEvent additions at a position, removals,
 * updates and list changes.
 */
package com.norvivex.flex.features.history_list;

import com.norvivex.flex.service.model.HistoryEvent;

public interface IHistoryObserver {
  void onHistoryEventAdd(HistoryEvent event, int position);

  void onHistoryEventRemove(HistoryEvent event);

  void onHistoryEventUpdate(HistoryEvent event);

  void onListChange();
}
