/*
 * Status that creates a view, updates it for an item, and reports its order.
 */
package com.norvivex.flex.features;

import android.content.Context;
import android.view.View;

public interface IStatus <T> {

    View getView(Context context);

    void modifyView(T item, View container);

    int getOrder();
}
