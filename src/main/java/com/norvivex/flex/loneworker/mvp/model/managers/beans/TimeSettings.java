/*
 * Holder for a single final int time value, exposed through getTime.
 */
package com.norvivex.flex.loneworker.mvp.model.managers.beans;

public class TimeSettings {

    public final int time;

    public TimeSettings(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}
