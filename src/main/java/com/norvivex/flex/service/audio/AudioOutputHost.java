/*
 * Receives a user's talk state, one of the four STATE_ values.
 */
package com.norvivex.flex.service.audio;

public interface AudioOutputHost {

    int STATE_PASSIVE = 0;
    int STATE_TALKING = 1;
    int STATE_SHOUTING = 2;
    int STATE_WHISPERING = 3;
    void setTalkState(int user, int state);

}
