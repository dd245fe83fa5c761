package com.norvivex.flex.features.lwp_list;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.R;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.lwp_list.helper.MessageHelper;
import com.norvivex.flex.service.IProtocolHandler;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.TextAudioMessage;
import com.norvivex.flex.service.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps lone-worker messages in a list capped at mMaxListLen, new ones at the front, plus a map
 * keyed by message id. It mirrors the unread count mNew in a single status-bar notification and
 * handles TAMessage and TAMessageList from the protocol.
 */
public class LwpListManagerImpl implements LwpListManager, IProtocolHandler {

    /**
     * Used both as the notification id and as the PendingIntent request code, so every update
     * replaces the same notification.
     */
    public static final int NOTIFICATION_TAG = 40;

    public final UserManager mUserManager;
    public final ChannelManager mChannelManager;
    public final NorvivexAudioManager mAudioManager;

    /**
     * Read once at construction. A value of 0 or below turns off storing messages entirely.
     */
    public final int mMaxListLen;

    public final HashMap<Integer, TextAudioMessage> mMessageMap = new HashMap<>();
    public final ArrayList<TextAudioMessage> mMessaageList = new ArrayList<>();

    public ILwpListObserver mObserver;

    /**
     * Count of listed direction-1 messages not yet marked sent. addToList and messageShown must
     * keep it in step with the list.
     */
    public int mNew;

    public final Context mCtx;
    public boolean stopped;

    public LwpListManagerImpl(Context ctx) {
        mCtx = ctx;

        mUserManager = ServiceManagers.get(UserManager.class);
        mChannelManager = ServiceManagers.get(ChannelManager.class);
        mAudioManager = ServiceManagers.get(NorvivexAudioManager.class);

        // Requires a current user to exist when this manager is built.
        mMaxListLen = mUserManager.getCurrentUser().getMaxListLen();
    }

    private void checkNotification() {
        final NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // After stop() the notification is always cancelled, even with unread messages left.
        if (mNew == 0 || stopped) {
            nm.cancel(NOTIFICATION_TAG);
        } else {
            // Sorts the shared list in place before element 0 supplies the title and text, so this
            // also changes the order callers of getMessages see.
            Collections.sort(mMessaageList);

            Bundle args = new Bundle();
            args.putString("feature", LwpListFeature.class.getCanonicalName());

            Notification notification = new NotificationCompat.Builder(mCtx, "norvivex")
                    .setAutoCancel(false)
                    .setContentTitle(MessageHelper.messageType(mCtx.getResources(), mMessaageList.get(0).getText()))
                    .setContentText(MessageHelper.messageText(mMessaageList.get(0).getText()))
                    .setSmallIcon(R.drawable.ic_notif_loneworker)
                    .setNumber(mNew)
                    .setContentIntent(
                            PendingIntent.getActivity(mCtx, NOTIFICATION_TAG,
                                    new Intent(mCtx, MainDrawerActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .putExtra("feature",
                                                    LwpListFeature.class.getCanonicalName()),
                                    PendingIntent.FLAG_UPDATE_CURRENT)
                    )
                    .build();
            nm.notify(NOTIFICATION_TAG, notification);
        }
    }

    public void stop() {
        stopped = true;
        checkNotification();
    }

    /**
     * Adds the message to the list and updates the count of unread incoming messages.
     *
     * @param message - new message for add to the list
     * @return the message that was removed or replaced, or null
     */
    public TextAudioMessage addToList(TextAudioMessage message) {
        TextAudioMessage oldMessage = null;

        if (mMessaageList.size() >= mMaxListLen) {
            oldMessage = mMessaageList.remove(mMessaageList.size() - 1);// remove last
        }

        // A message equal to one already listed replaces it at the same position. Otherwise it
        // goes to the front.
        int idx = mMessaageList.indexOf(message);
        if (idx != -1) {
            oldMessage = mMessaageList.remove(idx);
            mMessaageList.add(idx, message);
        } else {
            mMessaageList.add(0, message);// add to first
        }

        // Unread count is +1 for an unsent direction-1 message coming in and -1 for one leaving.
        // Replacing an unread entry with an unread copy leaves mNew unchanged.
        if (message.getDirection() == 1 && !message.isSent()) {
            mNew++;
        }
        if (oldMessage != null && oldMessage.getDirection() == 1 && !oldMessage.isSent()) {
            mNew--;
        }

        return oldMessage;
    }

    /**
     * Adds a text message to the list, only if the maximum list length is more than 0.
     *
     * @param message - message to add
     */
    private void addTextMessage(TextAudioMessage message) {
        // Nothing is stored, counted or notified while the max list length is 0 or negative.
        if (mMaxListLen <= 0) {
            return;
        }
        Log.w("LwpListFe", "add text message");
        // Order matters: the evicted message is reported first, then the new one is reported
        // before it enters the map. That way reportToObserver treats it as new, plays a sound and
        // calls onMessageAdd.
        removeFromMessageMap(addToList(message));
        addToMessageMap(message);
        checkNotification();

    }

    public void setMessageObserver(ILwpListObserver observer) {
        mObserver = observer;
    }

    @Override
    public void messageShown(int messageId) {
        TextAudioMessage message = mMessageMap.get(messageId);
        // Unknown ids and other directions are ignored. A repeated call does not decrement again,
        // because the message is already marked sent.
        if (message != null && message.getDirection() == 1) {
            if (!message.isSent()) {
                mNew--;
            }

            message.setSent(true);
            checkNotification();
            reportToObserver(message, false);
        }
    }

    @Override
    public List<TextAudioMessage> getMessages() {
        // Returns the live internal list, not a copy; checkNotification reorders it.
        return mMessaageList;
    }

    private void addToMessageMap(TextAudioMessage message) {
        reportToObserver(message, false);
        mMessageMap.put(message.getMsgId(), message);
    }

    private void removeFromMessageMap(TextAudioMessage message) {
        if (message == null) {
            return;
        }
        reportToObserver(message, true);
    }

    /**
     * A sound plays only for an added message that is not in the map yet, not sent, not direction
     * 0 and not old. Normal priority uses the default sound, anything else event sound 7.
     */
    private void reportToObserver(TextAudioMessage message, boolean removed) {
        if (!removed &&
                !mMessageMap.containsKey(message.getMsgId()) &&
                !message.isSent() &&
                message.getDirection() != 0 &&
                !message.isOld()) {

            if (message.getPriorityType() == TextAudioMessage.PriorityType.Normal) {
                mAudioManager.playDefaultNotification();
            } else {
                mAudioManager.playEventSound(NorvivexAudioManager.ALARM);
            }
        }
        // The notification is refreshed even when no observer is set.
        checkNotification();
        if (mObserver == null) return;

        if (removed) {
            mObserver.onMessageRemove(message);
        } else {
            // Presence in the map decides update versus add, so a caller must report before
            // inserting to get an add.
            if (mMessageMap.containsKey(message.getMsgId())) {
                mObserver.onMessageUpdate(message);
            } else {
                mObserver.onMessageAdd(message);
            }
        }
    }

    @Override
    public Set<NorvivexProtocol.MessageType> getHandledMessageTypes() {
        return new HashSet<>(Arrays.asList(
                NorvivexProtocol.MessageType.TAMessage,
                NorvivexProtocol.MessageType.TAMessageList
        ));
    }

    @Override
    public void handleMessage(NorvivexProtocol.MessageType messageType, MessageLite message) {
        if (messageType == NorvivexProtocol.MessageType.TAMessage) {
            NorvivexProto.TAMessage payload = (NorvivexProto.TAMessage) message;
            handleTAMessage(payload, true);
        } else {
            NorvivexProto.TAMessageList payload = (NorvivexProto.TAMessageList) message;
            // Walks from last to first while each message is inserted at the front. The list
            // therefore ends in payload order, index 0 first. Each entry counts as old exactly
            // when its sent flag is set.
            for (int i = payload.getMessageCount() - 1; i >= 0; --i) {
                handleTAMessage(payload.getMessage(i), payload.getMessage(i).getSent());
            }
        }
    }

    private void handleTAMessage(NorvivexProto.TAMessage payload, boolean old) {
        // Only group messages of type -2 or -1 whose id is not yet in the map are taken, so
        // repeated ids are dropped.
        if (payload.getEventType() == NorvivexProto.TAMessage.Type.GroupMessage &&
                (payload.getType() == -2 || payload.getType() == -1) &&
                mMessageMap.get(payload.getMsgId()) == null) {
            final User fromUser = mUserManager.getUser(payload.getSenderId());
            final User current = mUserManager.getCurrentUser();
            final TextAudioMessage message = new TextAudioMessage(payload, fromUser, current);
            if (payload.getType() == -1) {
                message.setText("EMSS: \n" + message.getText());
            }
            message.setOld(old);
            addTextMessage(message);
        }
    }

    public final Comparator<TextAudioMessage> messageComparator = new Comparator<TextAudioMessage>() {
        @Override
        public int compare(TextAudioMessage o1, TextAudioMessage o2) {
            // Orders by descending message id.
            return o2.getMsgId() - o1.getMsgId();
        }
    };
}
