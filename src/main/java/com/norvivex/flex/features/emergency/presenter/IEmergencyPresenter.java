/*
 * Contract the emergency view uses to bind, handle the long tap and read the PTT countdown state.
 */
package com.norvivex.flex.features.emergency.presenter;

import com.norvivex.flex.features.emergency.view.IEmergencyView;

import io.reactivex.Observable;

import org.jetbrains.annotations.NotNull;

public interface IEmergencyPresenter {
    void bindView(IEmergencyView view);
    void unbindView(@NotNull Object view);
    void onEmergencyLongTap();
    Observable<Boolean> isPttShown();
    Boolean isPttShownLast();
    long pttTimeout();
}
