/*
 * Exposes one method returning an Observable of Boolean values.
 */
package com.norvivex.flex.loneworker.mvp.model.managers.base;

import io.reactivex.Observable;

public interface CancelEmergencyDialogReaction {

    Observable<Boolean> dialogShowed();
}
