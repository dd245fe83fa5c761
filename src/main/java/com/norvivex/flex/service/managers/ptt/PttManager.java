/*
 * Manager contract for requesting, blocking and reading PttState, where each request names the
 * input it came from.
 */
package com.norvivex.flex.service.managers.ptt;

import com.norvivex.flex.service.managers.IServiceManager;

public interface PttManager extends IServiceManager {

    int PTT_ALL = -1;

    /**
     * Source codes for the source argument of requestPtt.
     */
    int PTT_FROM_UI = 0;
    int PTT_FROM_BLUETOOTH = 1;
    int PTT_FROM_TOGGLE_PTT = 2;
    int PTT_FROM_LEFT_BUTTON = 3;
    int PTT_FROM_DFL_PTT = 4;  //DFL device main PTT button
    int PTT_FROM_SONIM_PTT = 5; //Sonim device main PTT button
    int PTT_FROM_HW_PTT = 6;


    /**
     * PTT_SOURCES is 8, while the source codes above run from 0 to 6.
     */
    int PTT_SOURCES = 8;

    PttState getPttState();

    void refreshPtt(boolean received);

    void requestPtt(boolean request, int source);

    void setPttBlocked(boolean blocked);

    void setForcePttSend(boolean enabled);

    void channelChange();

    boolean isPttRequested();
}
