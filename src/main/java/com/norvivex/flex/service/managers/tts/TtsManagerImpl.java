/*
 * Speaks short localized announcements through Android's TextToSpeech engine. start reads the
 * tts_support preference into active, chooses the audio stream from the Bluetooth state, creates
 * the engine, and registers a preference listener and an audio observer. The engine later calls
 * onInit, which takes the engine's current locale, sets it as the speech language and, on success,
 * sets enabled and loads the matching phrase strings. The say methods put a phrase before a name
 * and pass it to speak, which stays silent until enabled is set. restart tears everything down
 * with stop and runs start again.
 */
package com.norvivex.flex.service.managers.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.norvivex.flex.R;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.audio.IAudioObserver;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;

import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class TtsManagerImpl implements TtsManager {

    public static final String LOG_TAG = TtsManagerImpl.class.getSimpleName();

    /*
    * TTS initialization statuses codes
    * */
    public static final int INITIALIZED = 0;
    /**
     * Same values as the interface constants of the same names, which these fields hide inside
     * this class.
     */
    public static final int INITIALISATION_FAILED = 1;

    /**
     * Set only when setLanguage succeeds and never cleared, so it stays true across stop and
     * restart; speak checks this flag, not active.
     */
    public boolean enabled = false;

    /**
     * Null until onInit has succeeded; setPhrases reads it without a check.
     */
    @Nullable
    public Locale mLocale;
    @Nullable
    public TextToSpeech mTextToSpeech;
    /**
     * Parameter map handed to every speak call; start fills in the utterance id and stream, and
     * audioObserver replaces the stream later.
     */
    public HashMap<String, String> mTTSParams = new HashMap<>();
    /**
     * The default 0 equals INITIALIZED, so getStatus() reports INITIALIZED before onInit runs.
     */
    public int status;
    /**
     * Assigned in start only after the engine is created; setPhrases, reached from the engine's
     * init callback, reads it for string resources.
     */
    public Context mContext;

    /**
     * Only newMode is used, stored as the stream parameter for later utterances; the other
     * arguments are ignored.
     */
    public IAudioObserver audioObserver = (oldMode, isBluetoothScoOn, newMode, isHandset) ->
            mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(newMode));

    public boolean active; // mirrors the tts_support preference
    @Nullable
    public SharedPreferences preferences;

    //Phrases
    public String joinChannelPhrase;
    public String userPhrase;
    public String noneSelectedPhrase;
    public String channelPhrase;

    public void setPhrases() {
        // Only the first two letters of the language code are compared, e.g. pt for any Portuguese
        // locale. A code shorter than two letters would make substring throw, and any unmatched
        // code falls to English.
        String locale = mLocale.getLanguage().substring(0, 2);
        // Each branch assigns all four phrases, so a later call fully replaces the set chosen
        // before.
        if (locale.equals(Locale.FRENCH.getLanguage().substring(0, 2))) { // fr
            Log.w(LOG_TAG, "setPhrases: french");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseFR);
            userPhrase = mContext.getResources().getString(R.string.userPhraseFR);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseFR);
            channelPhrase = mContext.getString(R.string.chnnel_fr);
        } else if (locale.equals(Locale.GERMAN.getLanguage().substring(0, 2))) { // de
            Log.w(LOG_TAG, "setPhrases: German");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseGE);
            userPhrase = mContext.getResources().getString(R.string.userPhraseGE);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseGE);
            channelPhrase = mContext.getString(R.string.chnnel_ge);
        } else if (locale.equals("ru")) { // ru
            Log.w(LOG_TAG, "setPhrases: ru");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseRU);
            userPhrase = mContext.getResources().getString(R.string.userPhraseRU);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseRU);
            channelPhrase = mContext.getString(R.string.channel_ru);
        } else if (locale.equals(Locale.ITALIAN.getLanguage().substring(0, 2))) { // it
            Log.w(LOG_TAG, "setPhrases: it");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseIT);
            userPhrase = mContext.getResources().getString(R.string.userPhraseIT);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseIT);
            channelPhrase = mContext.getString(R.string.channel_it);
        } else if (locale.equals("es")) { // es
            Log.w(LOG_TAG, "setPhrases: es");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseES);
            userPhrase = mContext.getResources().getString(R.string.userPhraseES);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseES);
            channelPhrase = mContext.getString(R.string.chnnel_es);
        } else if (locale.equals("pt")) { // pt
            Log.w(LOG_TAG, "setPhrases: pt");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhrasePT);
            userPhrase = mContext.getResources().getString(R.string.userPhrasePT);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhrasePT);
            channelPhrase = mContext.getString(R.string.channel_pt);
        }  else if(locale.equals("fa")) { // fa
            Log.w(LOG_TAG, "setPhrases: fa");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseFA);
            userPhrase = mContext.getResources().getString(R.string.userPhraseFA);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseFA);
            // Persian has no channel word here, so sayChannel speaks a leading space followed by
            // the channel name.
            channelPhrase = "";
        } else if (locale.equals("el")) { // gr
            Log.w(LOG_TAG, "setPhrases: el");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseEL);
            userPhrase = mContext.getResources().getString(R.string.userPhraseEL);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseEL);
            channelPhrase = mContext.getString(R.string.channel_el);
        } else if (locale.equals("he")) { // hebrew
            Log.w(LOG_TAG, "setPhrases: he");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseHE);
            userPhrase = mContext.getResources().getString(R.string.userPhraseHE);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseHE);
            channelPhrase = mContext.getString(R.string.channel_he);
        } else {
            Log.w(LOG_TAG, "setPhrases: default english");
            joinChannelPhrase = mContext.getResources().getString(R.string.joinChannelPhraseEN);
            userPhrase = mContext.getResources().getString(R.string.userPhraseEN);
            noneSelectedPhrase = mContext.getResources().getString(R.string.noneSelectedPhraseEN);
            channelPhrase = mContext.getString(R.string.channel_en);
        }
    }

    public TtsManagerImpl() {
    }

    @Override
    public void sayJoinChannel(final String channelName) {
        // joinChannelPhrase is null before setPhrases runs, but speak drops text until then
        // because enabled is set just before setPhrases.
        speak(joinChannelPhrase + " " + channelName);
    }

    @Override
    public void sayNoneSelected() {
        speak(noneSelectedPhrase);
    }

    @Override
    public void sayUser(String user) {

        speak(userPhrase + " " + user);
    }

    @Override
    public void sayChannel(String channel) {
        speak(channelPhrase + " " + channel);
    }

    public void start(Context context) {
        // tts_support counts as false when the preference was never saved.
        active = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tts_support", false);
        // Constant utterance id attached to every request.
        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "A2DP_Vol");
        // With Bluetooth audio the voice-call stream is used, otherwise the music stream; the
        // value is stored as the decimal string of the AudioManager constant.
        if (ServiceManagers.get(NorvivexAudioManager.class).isBluetooth()) {
            mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        } else {
            mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        }
        // Engine setup is asynchronous: the lambda forwards the result to onInit, and on a first
        // start enabled is still false, so speak stays silent until then.
        mTextToSpeech = new TextToSpeech(context, status -> TtsManagerImpl.this.onInit(status));
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChanged);
        mContext = context;
        ServiceManagers.registerObserver(audioObserver);
    }

    public void stop() {
        ServiceManagers.unregisterObserver(audioObserver);
        if(preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChanged);
        }
        if(mTextToSpeech != null) {
            // stop flushes any queued speech and shutdown releases the engine; the reference is
            // kept, and the next start replaces it.
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
    }

    public void clean() {

    }

    private boolean setLanguage(Locale locale) {
        if(mTextToSpeech == null) {
            return false;
        }
        final int setLanguageStatus;
        // Any result other than missing data or not supported, such as the language-available
        // codes, counts as success.
        setLanguageStatus = mTextToSpeech.setLanguage(locale);
        if (setLanguageStatus != TextToSpeech.LANG_MISSING_DATA
                && setLanguageStatus != TextToSpeech.LANG_NOT_SUPPORTED) {
            enabled = true;
            setPhrases();
            Log.e(LOG_TAG, "TTS engine: TTS enabled");
            return true;
        } else {
            Log.e(LOG_TAG, "TTS engine: This Language is not supported");
            return false;
        }
    }

    private void onInit(int status) {
        // The status parameter shadows the field, hence this.status below; both failure branches
        // leave enabled as it was.
        if(status == TextToSpeech.SUCCESS) {
            mLocale = getLanguage();
            if (setLanguage(mLocale)) {
                this.status = INITIALIZED;
            } else {
                this.status = INITIALISATION_FAILED;
                Log.e(LOG_TAG, "speak: language not set");
            }
        } else {
            this.status = INITIALISATION_FAILED;
            Log.e(LOG_TAG, "TTS engine: Initilization Failed!");
        }
    }

    /**
     * Falls back to English when there is no engine or the query throws, for instance on a null
     * voice from API 21 and above.
     */
    private Locale getLanguage() {
        if(mTextToSpeech == null) {
            return Locale.ENGLISH;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Locale locale = mTextToSpeech.getVoice().getLocale();
                Log.w(LOG_TAG, "API " + Build.VERSION.SDK_INT + " " + mTextToSpeech.getVoice().getLocale());
                return locale;
            }
            else {
                Locale locale = mTextToSpeech.getLanguage();
                Log.e(LOG_TAG, "+API " + Build.VERSION.SDK_INT + " " + mTextToSpeech.getLanguage());
                return locale;
            }
        } catch (Exception e) {
            Log.e("TTSManager", "getLanguage error: " + e);
        }
        return Locale.ENGLISH;
    }

    @Override
    public void speak(final String text) {
        if (!enabled)
            return;
        if(mTextToSpeech != null) {
            // QUEUE_FLUSH drops anything still queued or being spoken, so each announcement
            // replaces the previous one.
            mTextToSpeech.speak(text,
                    TextToSpeech.QUEUE_FLUSH,
                    mTTSParams);
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * SharedPreferences holds its listeners weakly, so keeping this lambda in a field keeps it
     * registered. Only the tts_support key is handled; it updates active without touching the
     * engine.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChanged = (sharedPreferences, key) -> {
        if ("tts_support".equals(key)) {
            active = sharedPreferences.getBoolean("tts_support", false);
        }
    };

    @Override
    public void restart(Context context) {
        // stop unregisters the listener and observer first, so the registrations that start makes
        // again are not duplicated.
        stop();

        start(context);
    }

    @Override
    public int getStatus() {
        return status;
    }
}
