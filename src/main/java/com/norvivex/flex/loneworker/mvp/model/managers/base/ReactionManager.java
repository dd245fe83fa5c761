package com.norvivex.flex.loneworker.mvp.model.managers.base;

import io.reactivex.Observable;

public interface ReactionManager {

    /**
     * Code reaction time out
     */
    int TIMEOUT_CODE = 100;
    /**
     * Code reaction cancel
     */
    int CANCEL_CODE = 200;

    /**
     * Start reacting on emergency.
     *
     * @param time Reaction time.
     */
    Observable<Integer> reaction(long time);
}
