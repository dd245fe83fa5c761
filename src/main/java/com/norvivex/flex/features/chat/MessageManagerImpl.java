package com.norvivex.flex.features.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.R;
import com.norvivex.flex.Settings;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.managers.audio.IAudioObserver;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.server_config.IServerConfigObserver;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;
import com.norvivex.flex.service.managers.transfer.FileTransferUtils;
import com.norvivex.flex.service.managers.transfer.TransferManager;
import com.norvivex.flex.service.managers.tts.TtsManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.StatusMessage;
import com.norvivex.flex.service.model.TextAudioMessage;
import com.norvivex.flex.service.model.TextAudioMessageUtils;
import com.norvivex.flex.service.model.User;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Chat ids pack both kinds of chat into one key space: a user chat is userId * 2 (even) and a
 * channel chat is channelId * 2 + 1 (odd). For example, channel 7 becomes 15 and user 7 becomes
 * 14; dividing by 2 gives 7 back for either.
 */
public class MessageManagerImpl implements MessageManager, IProtocolHandler {

    public static final String TAG = MessageManagerImpl.class.getSimpleName();

    public static final boolean VERBOSE_LOG = false;
    public static final int POSSIBLE_WORD_COUNT = 15;
    public static final int NOTIFICATION_TAG = 39;
    public static final int SPEECH_DELAY = 1000;
    public static final int DEFAULT_ID = -1;

    @NonNull
    public final Context mCtx;
    @NotNull
    public final ConnectionManager mConnectionManager;
    @NotNull
    public final UserManager mUserManager;
    @NotNull
    public final ChannelManager mChannelManager;
    @NotNull
    public final NorvivexAudioManager mAudioManager;
    @NotNull
    public final TransferManager mTrasferManager;


    public final int mMaxListLen;

    @NotNull
    public final HashMap<Integer, TextAudioMessage> mMessageMap = new HashMap<>();
    @NotNull
    public final HashMap<Integer, Chat> mChatMap = new HashMap<>();
    /**
     * Holds each Chat at most once. A chat is added when it goes from empty to holding its first
     * message. Sorted in place before index 0 is read.
     */
    @NotNull
    public final List<Chat> mChatList = new ArrayList<>(20);
    @NotNull
    public final List<StatusMessage> mStatusMessageList = new ArrayList<>();

    /**
     * Running counts of unsent messages with direction 1. They go up and down only through
     * updateCount, so the same message must never be counted twice.
     */
    public int mUserNewCount = 0;
    public int mChannelNewCount = 0;

    @Nullable
    public IMessagesObserver mObserver;
    /**
     * DEFAULT_ID (-1) in either of these means no filtering on that side.
     */
    public int mObservedChannelId;
    public int mObservedUserId;

    public int received_id;
    public int received_from_group_chat_id = -1;
    @NotNull
    public IServerConfigObserver mServerConfigObserver;
    @Nullable
    public TextToSpeech speech;

    public Subject<List<StatusMessage>> statusMessagesSubject = BehaviorSubject.create();
    public Observable<List<StatusMessage>> statusMessages = statusMessagesSubject;


    public HashMap<String, String> mTTSParams = new HashMap<>();

    // TTS
    public IAudioObserver audioObserver = (streamMusicOld, streamRingOld, streamMusicNew,
                                            streamRingNew) -> mTTSParams.put("streamType", String.valueOf(streamMusicNew));

    public enum Destination {
        Channel,
        User;
    }

    public MessageManagerImpl(@NonNull Context context) {
        mCtx = context;
        mConnectionManager = ServiceManagers.get(ConnectionManager.class);
        mUserManager = ServiceManagers.get(UserManager.class);
        mChannelManager = ServiceManagers.get(ChannelManager.class);
        mAudioManager = ServiceManagers.get(NorvivexAudioManager.class);
        mTrasferManager = ServiceManagers.get(TransferManager.class);
        // Read once; a value of 0 or less makes addTextMessage drop every message.
        mMaxListLen = mUserManager.getCurrentUser().getMaxListLen();

        mServerConfigObserver = (key, value) -> {
            Log.d(TAG, "register server config observer");
            if ("status_table".equals(key)) {
                setStatusMessages(value);
            }
        };

        ServiceManagers.registerObserver(mServerConfigObserver);
        setStatusMessages(ServiceManagers.get(ServerConfigManager.class).getConfig("status_table"));

        //Request all-chats list
        NorvivexProto.TAMessageReq.Builder builder = NorvivexProto.TAMessageReq.newBuilder();
        builder.setType(NorvivexProto.TAMessageReq.Type.AllChats);
        // A count of 0 with type AllChats asks for the chat overview rather than a fixed number of
        // messages per chat.
        builder.setCount(0);
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.TAMessageReq, builder);

        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "A2DP_Vol");
        // Bluetooth output routes speech to the voice-call stream; otherwise it goes to the music
        // stream.
        int streamType = ServiceManagers.get(NorvivexAudioManager.class).isBluetooth() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));

        ServiceManagers.registerObserver(audioObserver);
    }

    /**
     * Posts or cancels the single unread notification. NOTIFICATION_TAG is used as both the
     * notification id and the PendingIntent request code, so each post replaces the previous one,
     * and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private void checkNotification() {
        ConnectionManager conn = ServiceManagers.get(ConnectionManager.class);
        conn.registerNotification(NOTIFICATION_TAG);
        int count = mUserNewCount + mChannelNewCount;
        NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (count > 0) {
            // The content text comes from mChatList.get(0), so the list must be in sorted order
            // first.
            Collections.sort(mChatList);

            Bundle extras = new Bundle();
            extras.putString("feature", ChatFeature.class.getCanonicalName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx, "norvivex")
                    .setAutoCancel(false)
                    .setContentTitle(mCtx.getString(R.string.notification_message_title))
                    .setContentText(mChatList.get(0).getMessage(mCtx.getResources(), true))
                    .setSmallIcon(R.drawable.ic_notif_messages)
                    .setNumber(count)
                    .setContentIntent(PendingIntent.getActivity(mCtx, NOTIFICATION_TAG,
                            new Intent(mCtx, MainDrawerActivity.class).addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("feature", ChatFeature.class.getCanonicalName()),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setChannelId("norvivex");
            notificationManager.notify(NOTIFICATION_TAG, builder.build());
        } else {
            notificationManager.cancel(NOTIFICATION_TAG);
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
        ServiceManagers.unregisterObserver(audioObserver);
        ServiceManagers.unregisterObserver(mServerConfigObserver);
        // Zeroing both counts before checkNotification makes it take the cancel branch.
        mChannelNewCount = 0;
        mUserNewCount = 0;
        checkNotification();
        shutdownSpeech();
    }

    private void shutdownSpeech() {
        if (speech != null) {
            speech.shutdown();
            speech = null;
        }
    }

    private void addTextMessage(TextAudioMessage msg) {
        if (mMaxListLen <= 0) return;
        Chat chat = mChatMap.get(msg.getChatId());
        if (chat == null) {
            chat = new Chat(msg.getChatId(), mMaxListLen);
            mChatMap.put(msg.getChatId(), chat);
        }
        // Checked before addToList, so the chat enters mChatList only on its first message.
        if (chat.isEmpty()) mChatList.add(chat);
        // Whatever message addToList hands back, if any, is taken out of the map and reported as
        // removed before the new one is added.
        removeFromMessageMap(chat.addToList(msg));
        addToMessageMap(msg);
        updateNotifications(false);
    }

    /**
     * Accepts either a JSON array of {tag, message} objects or an object whose values have that
     * shape. A null value leaves the current list untouched. The list is cleared before parsing,
     * so on a JSONException it keeps only the entries read so far and nothing is emitted.
     */
    private void setStatusMessages(String value) {
        Log.d(TAG, String.format("setStatusMessages %s", value));
        if (value == null) {
            return;
        }
        mStatusMessageList.clear();
        JSONArray table;
        try {
            Object object = new JSONTokener(value).nextValue();
            if (object instanceof JSONArray) {
                table = (JSONArray) object;
                for (int i = 0; i < table.length(); i++) {
                    JSONObject js = table.getJSONObject(i);
                    mStatusMessageList.add(new StatusMessage(js.getString("tag"), js.getString("message")));
                }
            } else if (object instanceof JSONObject) {
                JSONObject json = (JSONObject) object;
                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    JSONObject js = json.getJSONObject(key);
                    mStatusMessageList.add(new StatusMessage(js.getString("tag"), js.getString("message")));
                }
            }
            // Emits the same list instance every time, not a copy.
            statusMessagesSubject.onNext(mStatusMessageList);
        } catch (JSONException e) {
            Log.w("SERVERSTATE", "Error parsing Json" + e.toString());
        }
    }

    /**
     * Only one observer is kept; a new call replaces the previous one and its filter ids.
     */
    public void setMessageObserver(IMessagesObserver observer, int channelID, int userID) {
        mObserver = observer;
        mObservedChannelId = channelID;
        mObservedUserId = userID;
    }

    public void removeMessageObserver(IMessagesObserver observer) {
        // Cleared only for the same instance, so a late removal from an old screen does not detach
        // a newer observer.
        if (mObserver == observer) {
            mObserver = null;
        }
    }

    @Override
    public void messageShown(int msgId) {
        Log.d(TAG, "messageShown");
        TextAudioMessage msg = mMessageMap.get(msgId);
        if (msg != null && msg.getDirection() == TextAudioMessage.DIRECTION_RECEIVED) {
            // Must run while isSent() is still false; updateCount ignores sent messages, so
            // calling it after setSent would leave the count unchanged.
            updateCount(msg, false);
            if (!msg.isSent()) mChatMap.get(msg.getChatId()).messageShown();
            msg.setSent(true);
            updateNotifications(false);
            reportToObserver(msg, false);
        }
    }

    @Override
    public List<StatusMessage> getStatuses() {
        return mStatusMessageList;
    }

    @Override
    public List<TextAudioMessage> getUserMessageList(int userId) {
        // History is requested from the server only the first time per chat, tracked by the
        // requested flag. The returned list is the live Chat, sorted in place.
        Chat chat = mChatMap.get(userId * 2);
        if (chat == null || !chat.isRequested()) {
            if (chat == null) {
                chat = new Chat(userId * 2, mMaxListLen);
                mChatMap.put(userId * 2, chat);
            }
            chat.setRequested(true);
            requestUserMessages(userId);
        }
        if (!chat.isEmpty()) {
            Collections.sort(chat);
        }
        return chat;
    }

    @Override
    public List<TextAudioMessage> getChannelMessageList(int channelId) {
        Chat chat = mChatMap.get(channelId * 2 + 1);
        if (chat == null || !chat.isRequested()) {
            if (chat == null) {
                chat = new Chat(channelId * 2 + 1, mMaxListLen);
                mChatMap.put(channelId * 2 + 1, chat);
            }
            chat.setRequested(true);
            requestChannelMessages(channelId);
        }
        if (!chat.isEmpty()) {
            Collections.sort(chat);
        }
        return chat;
    }

    /**
     * Caps outgoing text at 899000 characters; null is passed through unchanged.
     */
    private String maxText(String text) {
        return text != null && text.length() > 899000
                ? text.substring(0, 899000) : text;
    }

    @Override
    public void sendChannelMessage(String text, int channelId) {
        NorvivexProto.TAMessage.Builder builder = NorvivexProto.TAMessage.newBuilder();
        builder.setChannelId(channelId)
                .setText(maxText(text));
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.TAMessage, builder);
    }

    @Override
    public void sendUserMessage(String text, int userId) {
        NorvivexProto.TAMessage.Builder builder = NorvivexProto.TAMessage.newBuilder();

        builder.setUserId(userId)
                .setText(maxText(text))
                .setRequest(true);

        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.TAMessage, builder);
    }

    @Override
    public void uploadFileToChannel(Uri sourceUri, int toId, String... options) {
        uploadFile(sourceUri, toId, Destination.Channel, options);
    }

    @Override
    public void uploadFileToUser(Uri sourceUri, int toId, String... options) {
        uploadFile(sourceUri, toId, Destination.User, options);
    }

    @Override
    public int getUserGlobalNewCount() {
        return mUserNewCount;
    }

    @Override
    public int getChannelGlobalNewCount() {
        return mChannelNewCount;
    }

    @Override
    public int getUserNewCount(int userId) {
        return mChatMap.containsKey(userId * 2) ?
                mChatMap.get(userId * 2).getNew() : 0;
    }

    @Override
    public int getChannelNewCount(int channelId) {
        return mChatMap.containsKey(channelId * 2 + 1) ?
                mChatMap.get(channelId * 2 + 1).getNew() : 0;
    }


    @Override
    public Chat getChat(int chatId) {
        return mChatMap.get(chatId);
    }

    @Override
    public List<Chat> getChats() {
        Collections.sort(mChatList);
        return mChatList;
    }

    @Override
    public void markAllRead(int chatId) {
        if (mChatMap.containsKey(chatId)) {
            Chat chat = mChatMap.get(chatId);
            // Same order as messageShown: decrement the count before marking the message sent.
            for (TextAudioMessage msg : chat) {
                if (msg.getDirection() == TextAudioMessage.DIRECTION_RECEIVED) {
                    updateCount(msg, false);
                    if (!msg.isSent()) chat.messageShown();
                    TextAudioMessageUtils.changeMessageState(msg, TextAudioMessage.READ);
                    msg.setSent(true);
                    reportToObserver(msg, false);
                }
            }
            updateNotifications(false);
            if (mObserver != null) mObserver.onListChange();
        }
    }

    @Override
    public boolean isStatusMessageListEmpty() {
        return mStatusMessageList.isEmpty();
    }

    /**
     * Order matters. The previous copy of this id is uncounted before the new one is counted.
     * reportToObserver runs before put, so it still sees a first arrival as absent, which triggers
     * alert sounds and onMessageAdd.
     */
    private void addToMessageMap(TextAudioMessage msg) {
        updateCount(mMessageMap.get(msg.getMsgId()), false);
        updateCount(msg, true);
        reportToObserver(msg, false);
        mMessageMap.put(msg.getMsgId(), msg);
    }

    private void removeFromMessageMap(TextAudioMessage msg) {
        if (msg == null) return;
        updateCount(mMessageMap.remove(msg.getMsgId()), false);
        reportToObserver(msg, true);
    }

    /**
     * Sound, speech and the notification happen only when the current user's "allow_msg" config is
     * "1". An alert needs a message that is new to the map, not being removed, unsent, of nonzero
     * direction and not old.
     */
    private void reportToObserver(TextAudioMessage msg, boolean remove) {
        if (TextUtils.equals("1", mUserManager.getCurrentUser().getConfig("allow_msg"))) {
            if (!remove && !mMessageMap.containsKey(msg.getMsgId()) && !msg.isSent() && msg.getDirection() != TextAudioMessage.DIRECTION_SENT && !msg.isOld()) {
                if (msg.getPriorityType() == TextAudioMessage.PriorityType.Emergency) {
                    mAudioManager.playEventSound(7);
                }

                //Play custom notification
                if (ServiceManagers.get(TtsManager.class).isActive()) {
                    // The spoken text comes from the first chat in mChatList, cut to
                    // POSSIBLE_WORD_COUNT + 1 words, with an empty string when there are no chats.
                    String someWords = TextAudioMessageUtils.getSomeWords((mChatList.size() > 0) ? mChatList.get(0).getMessage(mCtx.getResources(), true) : "", POSSIBLE_WORD_COUNT + 1);
                    String msgText = (mCtx.getString(R.string.notification_message_title) + ", " + someWords);
                    ServiceManagers.get(TtsManager.class).speak(msgText);
                } else if (msg.getPriorityType() == TextAudioMessage.PriorityType.Normal) {
                    mAudioManager.playDefaultNotification();
                }
            }
            checkNotification();
        }
        if (mObserver == null) return;
        // When a channel is observed, only messages of that channel pass.
        boolean isChannel = mObservedChannelId != DEFAULT_ID;
        boolean isChannelMessage = msg.getChannelId() == mObservedChannelId;
        if (isChannel && !isChannelMessage) return;

        User sender = msg.getSender();
        boolean isUser = mObservedUserId != DEFAULT_ID;
        boolean isGrouped = msg.getChannelId() > DEFAULT_ID;
        boolean currentUserMessage = msg.getUserId() == mObservedUserId;
        boolean unknownRemainder = currentUserMessage && sender == null;
        boolean eventFromCurrentAdmin = currentUserMessage && sender != null && sender.getId() != mObservedUserId && sender.getId() == mUserManager.getCurrentUser().getId();
        boolean eventFromCurrentUser = !currentUserMessage && sender != null && sender.getId() == mObservedUserId && sender.getId() != mUserManager.getCurrentUser().getId();

        // Without a user filter everything that got this far passes. With one, only messages
        // outside a channel pass, and only if the user id matches and the sender is unknown, or
        // one side is the observed user and the other is the current user.
        if (!isUser || (!isGrouped && (unknownRemainder || eventFromCurrentAdmin || eventFromCurrentUser))) {
            if (remove) {
                mObserver.onMessageRemove(msg);

            } else if (mMessageMap.containsKey(msg.getMsgId())) {
                mObserver.onMessageUpdate(msg);

            } else {
                mObserver.onMessageAdd(msg);
            }
        }
    }

    /**
     * Only unsent messages with direction 1 count. Odd chat ids go to the channel count and even
     * ones to the user count. The status update uses chatId / 2, e.g. 15 / 2 = 7.
     */
    private void updateCount(TextAudioMessage msg, boolean increment) {
        if (msg == null) return;
        if (msg.getDirection() == TextAudioMessage.DIRECTION_RECEIVED && !msg.isSent()) {
            if (msg.getChatId() % 2 > 0) {
                mChannelNewCount += (increment ? 1 : -1);
                mChannelManager.reportChannelStatusUpdate(msg.getChatId() / 2);
            } else {
                mUserNewCount += (increment ? 1 : -1);
                mUserManager.reportUserStatusUpdate(msg.getChatId() / 2);
            }
        }
    }

    /**
     * The increment argument is not used; both speech checks always run.
     */
    private void updateNotifications(boolean increment) {
        speechMessage();
        speechMessageFromGroup();
    }

    private void speechMessage() {
        // received_id == 0 means nothing is pending. It is reset only once speech has been
        // started, so a message that is too long keeps it pending.
        if (mUserNewCount > 0 && received_id != 0) {
            List<TextAudioMessage> chat = mChatMap.get(received_id * 2);
            int lastMessageID = mChatMap.get(received_id * 2).size() - 1;
            TextAudioMessage message = chat.get(lastMessageID);
            User user = message.getSender();
            if (user == null) return;
            String name = user.getName(); // name
            String speechText = message.getText(); //message
            Settings settings = new Settings(mCtx);
            if (settings.getTextSpeechLimit() >= speechText.length() &&
                    settings.isUseSynthesizeSpeech()) {

                // The engine starts asynchronously, and speech is reassigned on every call, so the
                // callback reads whichever instance is current. The queue is: name (flushing
                // earlier speech), SPEECH_DELAY ms of silence, then the text.
                shutdownSpeech();
                speech = new TextToSpeech(mCtx, status -> {
                    if (speech != null) {
                        if (status == TextToSpeech.SUCCESS) {
                            // Falls back to US English when the default locale is not
                            // available.
                            int chreck = speech.isLanguageAvailable(Locale.getDefault());
                            if (chreck >= TextToSpeech.LANG_AVAILABLE) {
                                speech.setLanguage(Locale.getDefault());
                            } else {
                                speech.setLanguage(Locale.US);
                            }
                            speech.speak(name, TextToSpeech.QUEUE_FLUSH, mTTSParams);
                            speech.playSilence(SPEECH_DELAY, TextToSpeech.QUEUE_ADD, mTTSParams);
                            speech.speak(speechText, TextToSpeech.QUEUE_ADD, mTTSParams);
                        }
                    }
                });
                received_id = 0;
            }
        }
    }

    private void speechMessageFromGroup() {
        // -1 is the "nothing pending" value for group speech, not 0 as for users.
        if (mChannelNewCount > 0 && received_from_group_chat_id != -1) {
            int chatId = received_from_group_chat_id * 2 + 1;
            List<TextAudioMessage> chat = mChatMap.get(chatId);
            TextAudioMessage message = chat.get(chat.size() - 1);
            User user = message.getSender();
            if (user == null) return;
            String name = user.getName(); // name
            String speechText = chat.get(chat.size() - 1).getText(); //message
            Settings settings = new Settings(mCtx);
            if (settings.getTextSpeechLimit() >= speechText.length() &&
                    settings.isUseSynthesizeSpeechForGroup()) {

                shutdownSpeech();
                speech = new TextToSpeech(mCtx, status -> {
                    if (speech != null) {
                        if (status == TextToSpeech.SUCCESS) {
                            int chreck = speech.isLanguageAvailable(Locale.getDefault());
                            if (chreck >= TextToSpeech.LANG_AVAILABLE) {
                                speech.setLanguage(Locale.getDefault());
                            } else {
                                speech.setLanguage(Locale.US);
                            }
                            speech.speak(name, TextToSpeech.QUEUE_FLUSH, mTTSParams);
                            speech.playSilence(SPEECH_DELAY, TextToSpeech.QUEUE_ADD, mTTSParams);
                            speech.speak(speechText, TextToSpeech.QUEUE_ADD, mTTSParams);

                        }
                    }
                });
                received_from_group_chat_id = -1;
            }
        }
    }

    private void requestUserMessages(int userId) {
        NorvivexProto.TAMessageReq.Builder builder = NorvivexProto.TAMessageReq.newBuilder();
        builder.setCount(mMaxListLen);
        builder.setUserId(userId);
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.TAMessageReq, builder);
    }

    private void requestChannelMessages(int channelId) {
        NorvivexProto.TAMessageReq.Builder builder = NorvivexProto.TAMessageReq.newBuilder();
        builder.setCount(mMaxListLen);
        builder.setChannelId(channelId);
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.TAMessageReq, builder);
    }

    /**
     * A null Uri or an unresolvable path shows a toast and sends nothing. options[0], when given,
     * replaces the file's own name as the offered file name.
     */
    private void uploadFile(Uri sourceUri, int id, Destination destination, String... options) {
        if (sourceUri == null) {
            Toast.makeText(mCtx, R.string.t_history_file_not_valid, Toast.LENGTH_LONG).show();
            return;
        }

        String sourcePath = FileTransferUtils.getPath(mCtx, sourceUri);
        if (sourcePath == null) {
            Toast.makeText(mCtx, R.string.t_history_file_not_valid, Toast.LENGTH_LONG).show();
            return;
        }
        File src = new File(sourcePath);
        String name = options != null && options.length > 0 ? options[0] : src.getName();
        String mimeType = FileTransferUtils.getMimeType(mCtx, sourceUri);
        mTrasferManager.uploadFile(sourceUri, new TransferManager.UploadObserver() {
            @Override
            public void onFinish(String dstPath) {
                NorvivexProto.FileTransfer.Builder builder = NorvivexProto.FileTransfer.newBuilder();
                builder.setFileName(name);
                builder.setMime(mimeType);
                builder.setDstPath(dstPath);
                // The offer is sent with size 0 after the upload has finished; the file is
                // identified by dstPath.
                builder.setSize(0);
                builder.setAction(NorvivexProto.FileTransfer.Action.Offer);

                NorvivexProto.TAMessage.Builder message = NorvivexProto.TAMessage.newBuilder();
                message.setEventType(NorvivexProto.TAMessage.Type.FileTransfer);
                if (destination == Destination.Channel) {
                    message.setChannelId(id);
                }
                // Exactly one of channel id or user id is set, depending on the destination.
                if (destination == Destination.User) {
                    message.setUserId(id);
                }
                message.setFile(builder);

                mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.TAMessage, message);
            }

            @Override
            public boolean isSilent() {
                return false;
            }

            // Upload errors are ignored; no message is sent.
            @Override
            public void onError() {
            }
        }, options);
    }

    @Override
    public Set<NorvivexProtocol.MessageType> getHandledMessageTypes() {
        return new HashSet<>(Arrays.asList(new NorvivexProtocol.MessageType[]{
                NorvivexProtocol.MessageType.TAMessage,
                NorvivexProtocol.MessageType.TAMessageList}));
    }

    @Override
    public void handleMessage(NorvivexProtocol.MessageType type, MessageLite message) {

        if (type == NorvivexProtocol.MessageType.TAMessage) {
            handleTAMessage((NorvivexProto.TAMessage) message, false);
        } else {
            NorvivexProto.TAMessageList messages = (NorvivexProto.TAMessageList) message;
            // Walks the list from last to first. A message's sent flag is passed as "old", which
            // marks it as history and keeps it from triggering alerts.
            for (int i = messages.getMessageCount() - 1; i >= 0; i--) {
                handleTAMessage(messages.getMessage(i), messages.getMessage(i).getSent());
            }
        }
    }

    private void handleTAMessage(NorvivexProto.TAMessage protoTAMessage, boolean old) {
        // Drops empty text unless the message is a file transfer, and drops every event type other
        // than group, individual and file-transfer messages.
        if ((protoTAMessage.getText().isEmpty() && protoTAMessage.getEventType() != NorvivexProto.TAMessage.Type.FileTransfer)||
                (protoTAMessage.getEventType() != NorvivexProto.TAMessage.Type.GroupMessage && protoTAMessage.getEventType() != NorvivexProto.TAMessage.Type.IndividualMessage &&
                        protoTAMessage.getEventType() != NorvivexProto.TAMessage.Type.FileTransfer))
            return;

        // Messages with type -2 are ignored.
        if (protoTAMessage.getType() == -2) {
            return;
        }
        TextAudioMessage message = mMessageMap.get(protoTAMessage.getMsgId());
        if (message == null) {
            User sender = mUserManager.getUser(protoTAMessage.getSenderId());
            User currentUser = mUserManager.getCurrentUser();
            boolean currentUserMessage = mUserManager.getCurrentUser().equals(sender);
            message = currentUserMessage ? new TextAudioMessage(protoTAMessage, sender, currentUser)
                    : new TextAudioMessage(protoTAMessage, sender, currentUser);

            message.setOld(old);

            addTextMessage(message);
        } else {
            if (protoTAMessage.hasFile()) {
                if (protoTAMessage.getFile().getState() == NorvivexProto.FileTransfer.State.Stopped) {
                    message.setFileTransferState(TextAudioMessage.FileTransferState.Canceled);
                }
                addTextMessage(message);
            }

            boolean sentResponse = message.getDirection() == TextAudioMessage.DIRECTION_SENT && !message.isSent() && protoTAMessage.getSent();
            if (sentResponse) {
                message.setSent(true);
                addTextMessage(message);
            }
        }
    }

    public void downloadAttachment(int msgId) {
        TextAudioMessage msg = mMessageMap.get(msgId);
        // Unknown ids, messages that are not file transfers, and attachments already downloaded or
        // downloading are ignored. Setting Downloading before the transfer starts makes repeated
        // taps no-ops.
        if (msg == null
                || msg.getType() != TextAudioMessage.TextAudioMessageType.FileTransfer
                || msg.getFileTransferState() == TextAudioMessage.FileTransferState.Downloaded
                || msg.getFileTransferState() == TextAudioMessage.FileTransferState.Downloading) {
            return;
        }
        msg.setFileTransferState(TextAudioMessage.FileTransferState.Downloading);
        if (mObserver != null) mObserver.onMessageUpdate(msg);
        mTrasferManager.downloadFile(msg.getDestinationFilePath(), new TransferManager.DownloadObserver() {
            @Override
            public void onFinish(String filePath, String mediaType) {
                msg.setFileName(filePath);
                msg.setMimeType(mediaType);
                msg.setFileTransferState(TextAudioMessage.FileTransferState.Downloaded);
                if (mObserver != null) mObserver.onMessageUpdate(msg);
            }

            @Override
            public boolean isSilent() {
                return false;
            }

            @Override
            public void onError() {
                // Canceled, unlike Downloading or Downloaded, lets a later call start the download
                // again.
                msg.setFileTransferState(TextAudioMessage.FileTransferState.Canceled);
                if (mObserver != null) mObserver.onMessageUpdate(msg);
            }
        });
    }
}
