/*
 * Plays one sample's recorded packets by feeding them into an AudioUser buffer. Once that buffer
 * reports playing, packets are paced in real time. Whenever the audio object's seek position
 * changes, the pass restarts from the new position. The play position is shared with the audio
 * object and reported through the callback every few packets. createThread decrypts the packets up
 * front and builds a thread for the first sample id it finds.
 */
package com.norvivex.flex.service.audio;

import android.util.Log;

import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.e2e.EncryptionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayHistoryThread extends Thread {

    /**
     * Nominal duration of one packet; after each packet the thread sleeps this long minus the time
     * spent handling it.
     */
    public final static int PACKET_LENGTH_MS = 60;
    /**
     * Used both as the interval for play position updates and as the tolerance for deciding that
     * playback reached the end.
     */
    public final static int BATCH_SIZE = 5;
    public final static int MAX_RESERVED_ID = 10000;

    public final AudioObject mAudioObject;
    public final AudioUser.PacketReadyHandler mHandler;
    public final PlaybackCallback mCallback;
    /**
     * Cleared from another thread by stopPlaying, hence volatile; it is checked between packets.
     */
    public volatile boolean shouldRun = true;
    public final int localId;

    /**
     * Shared by all threads and guarded by synchronizing on it; maps a local id to the buffer id
     * handed to AudioUser.
     */
    public final static Map<Integer, Integer> uniqueIds = new HashMap<>();

    public PlayHistoryThread(AudioObject audioObject, AudioUser.PacketReadyHandler handler, PlaybackCallback callback, int local_id) {
        mAudioObject = audioObject;
        mHandler = handler;
        mCallback = callback;
        localId = local_id;
    }

    @Override
    public void run() {
        if (mAudioObject == null) {
            return;
        }
        // The same local id yields the same buffer id on every run, because the mapping is cached
        // in the static map.
        int id = getUniqueId(localId);
        AudioUser audioHistory = new AudioUser(id);

        List<byte[]> audio = mAudioObject.getAudio();
        if (audio == null) {
            return;
        }
        int audioSize = audio.size();

        int packet_count = 0;
        // Remembered so that a seek made during a pass can be detected by comparison.
        int seekPosition = mAudioObject.getSeekPosition();
        int playPosition = 0;
        while(shouldRun) {
            playPosition = mAudioObject.getPlayPosition();
            // packets before the current play position are skipped
            int skipCount = mAudioObject.getPlayPosition();
            // A pass ends early if the thread is stopped or the seek position moves; the outer
            // loop then restarts from the new position.
            for (int i = 0; i < audioSize && shouldRun && seekPosition == mAudioObject.getSeekPosition(); i++) {
                if (skipCount-- <= 0)
                {
                    playPosition++;
                    // insert packet into history
                    final long startTime = System.currentTimeMillis();
                    // A null entry marks a lost packet; it is pushed with length 0 so the buffer
                    // sees the gap, and it still uses a sequence number.
                    if (audio.get(i) == null) {
                        // insert lost packet
                        VOBuffer.VOBufferPacket entry = audioHistory.getBufferPacket();

                        entry.len = 0;
                        entry.setSeq(++packet_count);
                        audioHistory.putPacket(entry, mHandler);
                    } else {
                        PacketDataStream ds = new PacketDataStream(audio.get(i));

                        int type = ds.next();
                        final long sample_id = ds.readLong();
                        final long timestamp = ds.readLong();
                        final long audio_size = ds.readLong();

                        VOBuffer.VOBufferPacket entry = audioHistory.getBufferPacket();

                        int packet_type = (type >> 5) & 7;
                        if (packet_type == 4) {
                            // Payloads larger than the entry buffer are dropped without using a
                            // sequence number.
                            if (audio_size > 0 && audio_size <= entry.data.length) {
                                // insert audio into history
                                ds.dataBlock(entry.data, (int)audio_size);
                                entry.len = (int)audio_size;
                                entry.setSeq(++packet_count);
                                audioHistory.putPacket(entry, mHandler);
                            }
                        } else if (packet_type == 0) {
                            // strip the RTP header and insert the payload
                            byte[] rtpHeader = new byte[12];
                            if (audio_size > 12) {
                                final long payload_size = audio_size - 12;
                                ds.dataBlock(rtpHeader, 12);
                                // The low seven bits of the second RTP header byte are the payload
                                // type, and only 100 is accepted.
                                final int payload_type = rtpHeader[1] & 0x7F;
                                if (payload_type == 100 && payload_size <= entry.data.length) {
                                    ds.dataBlock(entry.data, (int)payload_size);
                                    entry.len = (int)payload_size;

                                    // The sequence comes from the stored timestamp, wrapped below
                                    // 2^31 - 1; timestamp 2147483646 gives 0.
                                    entry.setSeq((int) ((timestamp + 1) % 2147483647L));
                                    audioHistory.putPacket(entry, mHandler);
                                }
                            }
                        }
                    }

                    // The index is absolute, so updates happen at i = 0, 5, 10 and so on, and only
                    // when this pass has moved past the shared position.
                    if (i % BATCH_SIZE == 0) {
                        if (playPosition > mAudioObject.getPlayPosition()) {
                            mAudioObject.setPlayPosition(playPosition);
                            mCallback.onPlayPositionChanged(mAudioObject);
                        }
                    }

                    final long endTime = System.currentTimeMillis();
                    // Time left in the 60 ms slot: 15 ms of work gives a 45 ms sleep. There is no
                    // sleep until the buffer is playing, so the first packets fill it at full
                    // speed.
                    final long time = PACKET_LENGTH_MS + (startTime - endTime);
                    if (audioHistory.isPlaying() && time > 0) {
                        Log.d("PlayHistoryThread", "syncing+ for: " + time);
                        try {
                            sleep(time, 0);
                        } catch (InterruptedException e) {
                            // An interrupt ends the pass early; the seek check below then decides
                            // whether to finish or restart.
                            break;
                        }
                    }
                }
            }
            // The pass finished without a seek, so output starts, the handler is notified once,
            // and the thread exits.
            if (seekPosition == mAudioObject.getSeekPosition()) {
                audioHistory.startPlaying();
                mHandler.packetReady(audioHistory, 0);
                break;
            }
            seekPosition = mAudioObject.getSeekPosition();
            // After a seek, the next pass skips up to the new seek position.
            mAudioObject.setPlayPosition(seekPosition);
        }

        // Being within BATCH_SIZE packets of the end counts as finished: with 100 packets, a
        // position of 95 or more clears the audio and reports stop.
        if (mAudioObject.getPlayPosition() >= (audioSize - BATCH_SIZE)) {
            mAudioObject.deleteAudio();
            mAudioObject.setPlayPosition(0);
            mCallback.onStop(mAudioObject);
        }
    }

    public void stopPlaying() {
        shouldRun = false;
    }

    /**
     * Returns the cached value when it is positive. Otherwise it computes Integer.MAX_VALUE minus
     * id, so id 5 gives 2147483642. It falls back to the id itself when that result is 10000 or
     * less: id 2147483640 gives 7, so 2147483640 is kept. For -1 the subtraction wraps negative,
     * so -1 is kept and recomputed on every call.
     */
    private int getUniqueId(int id) {
        synchronized (uniqueIds) {
            Integer value = uniqueIds.get(id);
            if (value == null) {
                value = 0;
            }
            if (value > 0) {
                return value;
            }
            value = Integer.MAX_VALUE - id;
            if (value <= MAX_RESERVED_ID) {
                value = id;
            }
            uniqueIds.put(id, value);

            return value;
        }
    }

    /**
     * Decrypts type 2 packets the same way as the CompositeHistoryThread constructor, but takes
     * the sample id only from the first non-null packet and builds a single thread.
     */
    public static PlayHistoryThread createThread(AudioObject audioObject, AudioUser.PacketReadyHandler eventHandler, PlaybackCallback callback) {
        EncryptionManager em = ServiceManagers.get(EncryptionManager.class);
        List<byte[]> decryptedPackets = new ArrayList<>();
        boolean decrypted = false;
        int sample_id = -1;

        for (byte[] audio: audioObject.getAudio()) {
            if (audio == null) {
                decryptedPackets.add(null);
                continue;
            }

            PacketDataStream ds;
            int packet_type = (audio[0] >> 5) & 7;
            if (packet_type == 2) {
                ds = new PacketDataStream(audio);
                ds.next();
                ds.readLong();
                ds.readLong();
                long chain_len = ds.readLong();
                if (chain_len < 0 || chain_len > audio.length) {
                    callback.onError(audioObject);
                    // An error stops the scan, but a thread is still returned afterwards.
                    break;
                }
                int evoice_len = audio.length - (int)chain_len;


                byte[] evoice = Arrays.copyOfRange(audio, evoice_len, audio.length);
                byte[] decryptedData = em.decrypt(evoice, evoice.length);
                if (decryptedData == null || decryptedData.length > audio.length - evoice_len) {
                    callback.onError(audioObject);
                    break;
                }
                byte[] newPacket = new byte[audio.length];
                System.arraycopy(audio, 0, newPacket, 0, evoice_len);
                System.arraycopy(decryptedData, 0, newPacket, evoice_len, decryptedData.length);

                decryptedPackets.add(newPacket);
                decrypted = true;

                ds = new PacketDataStream(newPacket);
            } else {
                decryptedPackets.add(audio);
                ds = new PacketDataStream(audio);
            }
            // sample_id stays -1 when every packet is null.
            if (sample_id == -1) {
                ds.skip(1);
                sample_id = (int) ds.readLong();
            }
        }
        // Replaces the audio only if at least one packet was decrypted and no error cut the list
        // short, so the lists line up by index.
        if (decrypted && decryptedPackets.size() == audioObject.getAudio().size()) {
            audioObject.replaceAudio(decryptedPackets);
        }
        PlayHistoryThread t = new PlayHistoryThread(audioObject, eventHandler, callback, sample_id);

        return t;
    }
}
