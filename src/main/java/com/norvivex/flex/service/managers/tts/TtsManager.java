package com.norvivex.flex.service.managers.tts;

import android.content.Context;

import com.norvivex.flex.service.managers.IServiceManager;

/**
 * Primary speech engine implementation API.
 * Defines the functionality of TTS manager.
 *
 */
public interface TtsManager extends IServiceManager {

    /*
    * TTS initialization statuses codes
    * */
    public static final int INITIALIZED = 0;
    /**
     * These are the codes returned by getStatus().
     */
    public static final int INITIALISATION_FAILED = 1;

    /**
     * Converts any text message to speech.
     * */
    public abstract void speak(String message);

    /**
     * @return true if TTS support is switched on in the preferences, false otherwise
     * */
    public abstract boolean isActive();

    public abstract void sayJoinChannel(String channelName);

    public abstract void sayNoneSelected();

    public abstract void sayUser(String nick);

    public abstract void sayChannel(String channel);

    /**
     * Returns INITIALIZED or INITIALISATION_FAILED.
     */
    public abstract int getStatus();

    /**
     * Shuts the engine down and builds a new one for the given context.
     */
    public abstract void restart(Context context);

}
