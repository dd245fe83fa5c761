/*
 * Contract for playing a local event sound chosen by an integer code.
 */
package com.norvivex.flex.service.interfaces;

public interface ILocalSoundNotificator {
    public void playEventSound(int eventSound);
}
