/*
 * Callbacks through which an order backend reports list changes, order updates or removals, and
 * error messages.
 */
package com.norvivex.flex.features.emc;

import com.norvivex.flex.features.emc.entities.IOrder;

public interface IOfsObserver {

    public void listUpdated();
    public void orderUpdated(IOrder order);
    public void onSomeError(String error);
    void onOrderRemoved(IOrder order);
}
