/*
 * Observer given the new PttState each time it changes.
 */
package com.norvivex.flex.service.managers.ptt;

import com.norvivex.flex.service.managers.IServiceManagerObserver;

public interface IPttObserver extends IServiceManagerObserver {
    void onPttStateChanged(PttState state);
}
