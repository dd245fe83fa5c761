/*
 * Builds the app's view of a chat message (text, voice or file transfer) from a protobuf
 * TAMessage, deriving its kind, priority, delivery state, direction and a chat key in the
 * constructor. After that it serves as a mutable holder: state and file-transfer fields change
 * through setters, and the AudioObject methods keep a list of voice packets with play and seek
 * positions. Identity and ordering come from msgId alone.
 */
package com.norvivex.flex.service.model;

import android.os.Environment;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.audio.AudioObject;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class TextAudioMessage implements AudioObject, Comparable<TextAudioMessage> {

    public int playPosition;
    public int seekPosition;

    /**
     * Error code for this message; isError treats only positive values as errors, so 0 and
     * negative values mean no error.
     */
    public int mError;
    public boolean isError()
    {
        return mError > 0;
    }

    public int getError() {
        return mError;
    }

    public void setError(int error) {
        this.mError = error;
    }

    @Override
    public int compareTo(TextAudioMessage o) {
        // Reverse subtraction sorts higher msgIds first.
        return o.msgId - msgId;
    }

    public enum TextAudioMessageType {
        TextMessage,
        VoiceMessage,
        FileTransfer
    }

    public enum FileTransferState {
        Offered,
        Downloaded,
        Downloading,
        Canceled
    }

    public enum PriorityType {
        Normal,
        Emergency
    }

    /**
     * The constructor chooses DIRECTION_SENT only when the sender is the current user.
     */
    public static final int DIRECTION_SENT = 0;
    public static final int DIRECTION_RECEIVED = 1;

    /**
     * SENT, SEEN and READ equal the proto State numbers, which lets sendToNorvivex pass them to
     * State.valueOf directly.
     */
    public static final int DEFAULT = -1;
    public static final int SENT = 1;
    public static final int SEEN = 2;
    public static final int READ = 3;

    public int msgId;
    public TextAudioMessageType type;
    public PriorityType priorityType;
    public int direction;
    public long timestamp;
    public User sender;
    public int userId;
    public int channelId;
    public boolean sent;
    public boolean old;
    public boolean requested;
    public int state;

    public String mFileName;
    public String mSourceFilePath;
    public String mDestinationFilePath;
    public String mMimeType;

    public String text;
    /**
     * Fixed key for the conversation this message belongs to: odd numbers for channels and even
     * numbers for one-to-one chats.
     */
    public final int chatId;

    public FileTransferState mFileTransferState;

    public List<byte[]> audio;

    /**
     * Both sender and me may be null, and either one being null makes the message count as
     * received.
     */
    public TextAudioMessage(NorvivexProto.TAMessage taMessage, @Nullable User sender,
                            @Nullable User me) {
        msgId = taMessage.getMsgId();
        if(taMessage.getEventType() == NorvivexProto.TAMessage.Type.FileTransfer) {
            type = TextAudioMessageType.FileTransfer;
            text = taMessage.getFile().getFileName();

            mFileName = taMessage.getFile().getFileName();
            mDestinationFilePath = taMessage.getFile().getDstPath();
            // A Stopped transfer becomes Canceled. Otherwise the transfer is Downloaded if the
            // destination path plus the file name exists under the public Downloads directory, and
            // Offered if it does not.
            mFileTransferState = taMessage.getFile().getState() == NorvivexProto.FileTransfer.State.Stopped ? FileTransferState.Canceled : TextAudioMessage.fileExist(mDestinationFilePath+ mFileName) ? FileTransferState.Downloaded : FileTransferState.Offered;
            mMimeType = taMessage.getFile().getMime();
            mSourceFilePath = taMessage.getFile().getSrcPath();
        }
        else {
            // A missing or non-positive audio length means plain text; any positive length makes
            // it a voice message.
            type = !taMessage.hasAudioLen()
                    || taMessage.getAudioLen() <= 0
                    ? TextAudioMessageType.TextMessage
                    : TextAudioMessageType.VoiceMessage;
            text = taMessage.hasText() ? taMessage.getText() : "";
        }

        // An absent priority field or a value of 0 gives Normal; any other value gives Emergency.
        priorityType = !taMessage.hasType()
                || taMessage.getType() == 0
                ? PriorityType.Normal
                : PriorityType.Emergency;

        timestamp = taMessage.getTimestamp();
        this.sender = sender;
        // -1 marks an absent user or channel id, and the chat key logic below tests for it.
        userId = taMessage.hasUserId() ? taMessage.getUserId() : -1;

        channelId = taMessage.hasChannelId() ? taMessage.getChannelId() : -1;

        requested = taMessage.getRequest();
        state = taMessage.hasState() ? MessageStateConverter.convert(taMessage.getState()) : DEFAULT;
        // A message without the sent field is treated as sent.
        sent = !taMessage.hasSent() || taMessage.getSent();
        direction = me != null && sender != null && sender.getId() == me.getId()
                ? DIRECTION_SENT
                : DIRECTION_RECEIVED;
        boolean isGroup;
        int intValue;
        // One-to-one chats are keyed by the other party: the sender for received messages,
        // otherwise userId, otherwise 0 when neither is known.
        if (channelId != -1) {
            isGroup = true;
            intValue = channelId;
        } else {
            isGroup = false;
            if (direction == DIRECTION_RECEIVED && sender != null) {
                intValue = sender.getId();
            } else if (userId != -1) {
                intValue = userId;
            } else {
                intValue = 0;
            }
        }
        // Doubling, plus 1 for groups, keeps channel keys and user keys apart: channel 7 gives 15,
        // user 7 gives 14.
        chatId = (isGroup ? intValue * 2 + 1 : intValue * 2);
    }

    public static boolean fileExist(String name){
        // Looks up name inside the public Downloads directory and reports whether that file
        // exists.
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File file = new File(path, name);
        return file.exists();
    }

    public boolean isOld() {
        return old;
    }

    public void setOld(boolean old) {
        this.old = old;
    }

    public boolean isRequested() {
        return requested;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    @MessageState
    public int getState() {
        return state;
    }

    public void setState(@MessageState int state) {
        this.state = state;
    }

    public PriorityType getPriorityType() {
        return priorityType;
    }

    public void setPriorityType(PriorityType priorityType) {
        this.priorityType = priorityType;
    }

    public FileTransferState getFileTransferState() {
        return mFileTransferState;
    }

    public void setFileTransferState(FileTransferState fileTransferState) {
        mFileTransferState = fileTransferState;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getSourceFilePath() {
        return mSourceFilePath;
    }

    public void setSourceFilePath(String sourceFilePath) {
        mSourceFilePath = sourceFilePath;
    }

    public String getDestinationFilePath() {
        return mDestinationFilePath;
    }

    public void setDestinationFilePath(String destinationFilePath) {
        mDestinationFilePath = destinationFilePath;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }


    public TextAudioMessageType getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Nullable
    public User getSender() {
        return sender;
    }

    public int getUserId() {
        return userId;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public int getChatId() {
        return chatId;
    }

    @Override
    public int getMsgId() {
        return msgId;
    }

    @Override
    public void deleteAudio() {
        audio = null;
    }

    @Override
    public List<byte[]> getAudio() {
        return audio;
    }

    /**
     * Adopts the caller's list itself rather than copying it.
     */
    @Override
    public void replaceAudio(List<byte[]> audio) {
        this.audio = audio;
    }

    @Override
    public void setAudio(NorvivexProto.TAMessage taMessage) {
        if (audio == null) {
            audio = new ArrayList<>(taMessage.getAudioCount());
        }

        for (int i = 0; i < taMessage.getAudioCount(); i++) {
            audio.add(taMessage.getAudio(i).getPacket().toByteArray());
        }
    }

    @Override
    public int getPlayPosition() {
        return playPosition;
    }

    @Override
    public void setPlayPosition(int position) {
        playPosition = position;
    }

    @Override
    public int getSeekPosition() {
        return seekPosition;
    }

    @Override
    public void setSeekPosition(int postion) {
        seekPosition = postion;
    }

    /**
     * Equality and hashCode use msgId only, so two messages with the same id match even if their
     * state or text differ.
     */
    @Override
    public boolean equals(Object object)
    {
        return object instanceof TextAudioMessage && ((TextAudioMessage) object).getMsgId() == msgId;
    }

    @Override
    public int hashCode() {
        return msgId;
    }

    /**
     * Tags the state ints on getState, setState and changeMessageState; with SOURCE retention it
     * is dropped at compile time and checks nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageState {}
}
