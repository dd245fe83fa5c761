/*
 * Declares the broadcast action names and extra keys of the intent API, which NorvivexApiReceiver
 * implements so it can use them unqualified. Most reply actions are the request action with a
 * ".res" suffix. The listcontacts reply action has no constant here; the receiver writes it
 * inline.
 */
package com.norvivex.flex.service.api;

public interface NorvivexIntentAPI {

    String EXTRA_MSGID = "msgid";
    String EXTRA_TYPE = "type";
    String EXTRA_LISTENING_GROUPS = "grouplist";
    String EXTRA_DIRECT = "direct";
    String EXTRA_ENABLE = "enable";
    String EXTRA_LISTEN = "listen";
    /**
     * Same string as EXTRA_ID, and EXTRA_LISTEN_NAME matches EXTRA_NAME. One extra sent by a
     * caller is therefore read under either constant, and changing only one value would split
     * them.
     */
    String EXTRA_LISTEN_ID = "id";
    String EXTRA_LISTEN_NAME = "name";
    String EXTRA_VOICE_REDIRECT = "voiceRedirect";

    String EXTRA_ID = "id";
    String EXTRA_NAME = "name";

    String EXTRA_GROUP = "group";
    String EXTRA_ALIAS = "alias";
    String EXTRA_ONLINE = "online";
    String EXTRA_GROUPID = "groupid";

    // talking
    String EXTRA_TALKING = "talking";
    String EXTRA_TALKING_ID = "talking.id";
    String EXTRA_TALKING_NAME = "talking.name";
    String EXTRA_TALKING_ALIAS = "talking.alias";

    String ACTION_SELECT = "com.norvivex.api.select.user";
    String ACTION_CALL = "com.norvivex.api.call.user";
    String ACTION_CALL_RESP = "com.norvivex.api.call.res";
    String ACTION_VOICE_REDIRECT = "com.norvivex.api.redirect.voice";
    String ACTION_VOICE_REDIRECT_RESPONSE = "com.norvivex.api.redirect.voice.res";
    String ACTION_LISTCONTACTS = "com.norvivex.api.listcontacts";
    String ACTION_CHANGE_GROUP = "com.norvivex.api.group";
    String ACTION_ACCEPT_CALL = "com.norvivex.api.acceptcall";
    String ACTION_CLEAR_CALL = "com.norvivex.api.clearcall";
    String ACTION_LISTENING_GROUPS = "com.norvivex.api.listeninggroups";
    String ACTION_LISTENING_GROUPS_RESP = "com.norvivex.api.listeninggroups.res";
    String ACTION_LISTEN_GROUP = "com.norvivex.api.listengroup";
    String ACTION_API_AUDIO = "com.norvivex.api.audio";
    String ACTION_PTT_TALK = "com.norvivex.api.talk";
    String ACTION_PTT_STATUS = "com.norvivex.api.ptt.status";
    String PTT_REQUESTED = "ptt.requested";
    String PTT_GRANTED = "ptt.granted";
    String ACTION_API_REMOTE_LISTENING = "com.norvivex.api.remote.listening";
    String ACTION_API_REMOTE_LISTENING_RESPONSE = "com.norvivex.api.remote.listening.res";

    String EXTRA_REMOTE_LISTENING_AUDIO_ACCEPT = "remoteAudioAccept";
    String EXTRA_REMOTE_LISTENING_AUDIO_ALWAYS = "remoteAudioAcceptAlways";
    String EXTRA_REMOTE_LISTENING_AUDIO_USER = "remoteAudioUser";
    String EXTRA_REMOTE_LISTENING_VIDEO_ACCEPT = "remoteVideoAccept";
    String EXTRA_REMOTE_LISTENING_VIDEO_ALWAYS = "remoteVideoAcceptAlways";
    String EXTRA_REMOTE_LISTENING_VIDEO_USER = "remoteVideoUser";
    /**
     * User id assumed when a remote-listening request names no user; it applies to audio and video
     * alike and is echoed in the reply.
     */
    int REMOTE_LISTENING_ALL_USERS = 0;
}
