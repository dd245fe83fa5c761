/*
 * Holder with final fields that pairs an integer reaction code with an emergency event type.
 * YellowAlarmPresenter compares the code against ReactionManager's TIMEOUT_CODE and CANCEL_CODE.
 */
package com.norvivex.flex.loneworker.mvp.model.managers.beans;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;

public class ReactionPair {

    public final int code;
    public final EmergencyEventType event;

    public ReactionPair(int code, EmergencyEventType event){
        this.code = code;
        this.event = event;
    }

    public int getReaction() {
        return code;
    }

    public EmergencyEventType getEvent() {
        return event;
    }
}
