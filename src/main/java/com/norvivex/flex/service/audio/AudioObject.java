/*
 * Contract for a stored audio message: encoded frames set from a proto message, play and seek
 * positions in seconds, and an error flag.
 */
package com.norvivex.flex.service.audio;

import com.norvivex.flex.NorvivexProto;

import java.util.List;

public interface AudioObject {
    int getMsgId();
    void setAudio(NorvivexProto.TAMessage message);
    void deleteAudio();
    List<byte[]> getAudio();
    void replaceAudio(List<byte[]> audio);
    void setPlayPosition(int seconds);
    int getPlayPosition();
    void setSeekPosition(int seconds);
    int getSeekPosition();
    void setError(int errMsg);
    boolean isError();
}
