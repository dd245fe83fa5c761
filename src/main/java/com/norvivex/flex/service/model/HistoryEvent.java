/*
 * Records one call or short-data event for the history list: who took part, which channel, when it
 * started, how long it lasted, its type and status, and any voice packets. It implements
 * AudioObject so the audio code can drive its packet list and play/seek positions. Events are
 * identified and ordered purely by msgId.
 */
package com.norvivex.flex.service.model;

import android.text.format.Time;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.audio.AudioObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryEvent implements Comparable<HistoryEvent>, AudioObject {
	public enum EventType {
		GROUP_CALL, INDIVIDUAL_CALL, SDS, MISSED_INDIVIDUAL_CALL,OFS
	}


	public enum EventStatus {
		NONE, OUTGOING_ANSWERED, OUTGOING_UNANSWERED, INCOMING_ANSWERED, INCOMING_REJECTED, INCOMING_MISSED
	}

	public User		user;
	public Time		duration;
	public String		channelName;
	public Date		startTime;
	public boolean		isOK;
	public EventType eventType;
	public EventStatus eventStatus;
	public boolean		viewed;

	/**
	 * Each element holds one audio packet's bytes; the field is null after deleteAudio until a
	 * setAudio call creates a new list.
	 */
	public List<byte[]> audio;
	public int playPosition;
	public int seekPosition;

	public int msgId;
	public int mError;
	public boolean		missedVoice;
	public int channelId;
	public String mTitle;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}


	@Override
	public void replaceAudio(List<byte[]> list) {
		this.audio = list;
	}

	public HistoryEvent(User user, String channelName, EventType eventType,
			EventStatus eventStatus, boolean viewed) {
		this(user, channelName, eventType, eventStatus, viewed, -1);
	}

	public HistoryEvent(User user, String channelName, EventType eventType,
			EventStatus eventStatus, boolean viewed, int channelId) {
		this.user = user;
		duration = new Time();
		this.channelName = channelName;
		startTime = new Date();
		isOK = false;
		this.eventType = eventType;
		this.eventStatus = eventStatus;
		this.viewed = viewed;
		this.channelId = channelId;
		this.mTitle = "";
	}


	/**
	 * Copies field by field through the getters, so user, duration and startTime are the same
	 * objects as in originalEvent. A fresh audio list is built, so clearing one event's list
	 * leaves the other intact, but the byte arrays themselves are shared.
	 */
	public HistoryEvent(HistoryEvent originalEvent) {
		this.user = originalEvent.getUser();
		this.duration = originalEvent.getDuration();
		this.channelName  = originalEvent.getChannelName();
		this.startTime = originalEvent.getStartTime();
		this.isOK = originalEvent.isOK();
		this.eventType = originalEvent.getEventType();
		this.eventStatus = originalEvent.getEventStatus();
		this.viewed = originalEvent.isViewed();
		this.audio = new ArrayList<>();
		if(originalEvent.getAudio() != null)
		  this.audio.addAll(originalEvent.getAudio());
		this.playPosition = originalEvent.getPlayPosition();
		this.seekPosition = originalEvent.getSeekPosition();
		this.msgId = originalEvent.getMsgId();
		this.mError = originalEvent.getError();
		this.missedVoice = originalEvent.isMissedVoice();
		this.channelId = originalEvent.getChannelId();
		this.mTitle = originalEvent.getTitle();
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
	public void setSeekPosition(int position) {
		seekPosition = position;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public EventStatus getEventStatus() {
		return eventStatus;
	}

	public void setEventStatus(EventStatus eventStatus) {
		this.eventStatus = eventStatus;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	public int getChannelId() {
		return channelId;
	}

	public boolean isMissedVoice() {
		return missedVoice;
	}

	public void setMissedVoice(boolean missedVoice) {
		// The flag is kept only when the event has a nonzero duration; when duration is zero
		// milliseconds, passing true still stores false.
		this.missedVoice = missedVoice && duration.toMillis(false) != 0;
	}

	public void setStart() {
		startTime = new Date();
	}

	public void setStart(long time) {
		startTime = new Date(time);
	}

	public Time getDuration() {
		return duration;
	}

	/**
	 * Replaces duration with a new Time instead of changing the existing one, so a Time handed out
	 * earlier by getDuration, or shared with a copy, is not altered.
	 */
	public void setDuration(long mills) {
		duration = new Time();
		duration.set(mills);
	}

	public User getUser() {
		return user;
	}

	public String getChannelName() {
		return channelName;
	}

	public Date getStartTime() {
		return startTime;
	}

	public boolean isOK() {
		return isOK;
	}

	@Override
	public List<byte[]> getAudio() {
		return audio;
	}

	@Override
	public void setAudio(NorvivexProto.TAMessage outgoingMessage) {
		// Reuses the existing list and clears it first, so afterwards it holds exactly the
		// message's packets, in order.
		if(audio == null)
			audio = new ArrayList<>(outgoingMessage.getAudioCount());
		audio.clear();

		for (int i = 0; i < outgoingMessage.getAudioCount(); i++) {
			audio.add(outgoingMessage.getAudio(i).getPacket().toByteArray());
		}
	}

	/**
	 * Copies the elements into this event's own list, so later changes to the caller's list don't
	 * show here; replaceAudio, by contrast, adopts the caller's list itself.
	 */
	public void setAudio(List<byte[]> audio)
	{
		if(this.audio == null)
			this.audio = new ArrayList<>();
		this.audio.clear();
		for (int i = 0; i < audio.size(); i++) {
			this.audio.add(audio.get(i));
		}
	}

	@Override
	public void deleteAudio()
	{
		audio = null;
	}

	@Override
	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	/**
	 * Two events are equal when their msgIds match, whatever their other fields hold, and hashCode
	 * returns the same msgId so hashed collections agree.
	 */
	@Override
	public boolean equals(Object object)
	{
		return object instanceof HistoryEvent && ((HistoryEvent) object).getMsgId() == msgId;
	}

	@Override
	public int hashCode() {
		return msgId;
	}

	public int getError() {
		return mError;
	}

	@Override
	public boolean isError() {
		// Only positive codes count as errors; 0 and negative values do not.
		return mError > 0;
	}

	@Override
	public void setError(int error) {
		this.mError = error;
	}

	@Override
	public int compareTo(HistoryEvent o) {
		// Subtracts in reverse, so sorting puts higher msgIds first: msgIds 5 and 9 sort as 9, 5.
		return o.msgId - msgId;
	}
}
