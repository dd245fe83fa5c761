/*
 * Prepares a recorded audio object for playback by decrypting its type 2 packets and grouping
 * packets by the sample id each one carries. It creates one PlayHistoryThread per distinct id, and
 * all of these threads read the same audio object. The constructor swaps in the decrypted packet
 * list before returning. start launches every thread, and stopPlaying stops them and empties the
 * map.
 */
package com.norvivex.flex.service.audio;

import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.e2e.EncryptionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeHistoryThread {
    /**
     * Keyed by sample id; a thread is created only the first time an id is seen.
     */
    public final Map<Integer, PlayHistoryThread> playSampleThreads = new HashMap<>();

    public CompositeHistoryThread(AudioObject audioObject, AudioUser.PacketReadyHandler eventHandler, PlaybackCallback callback) {
        EncryptionManager em = ServiceManagers.get(EncryptionManager.class);
        List<byte[]> decryptedPackets = new ArrayList<>();

        for (byte[] audio: audioObject.getAudio()) {
            if (audio == null) {
                decryptedPackets.add(null);
                continue;
            }

            PacketDataStream ds;
            // The top three bits of the first byte give the packet type, and the mask removes sign
            // extension: 0x40 gives 2 and 0x80 gives 4.
            int packet_type = (audio[0] >> 5) & 7;
            if (packet_type == 2) {
                ds = new PacketDataStream(audio);
                ds.next();
                ds.readLong();
                ds.readLong();
                // The third value after the header byte is the length of the encrypted tail.
                long chain_len = ds.readLong();
                if (chain_len < 0 || chain_len > audio.length) {
                    callback.onError(audioObject);
                    // Returning here skips replaceAudio, so the audio object keeps its original
                    // packets, while threads already created stay in the map.
                    return;
                }
                // Start of the encrypted tail: a 100-byte packet with chain_len 30 gives 70, so
                // bytes 70 to 99 are decrypted.
                int evoice_len = audio.length - (int)chain_len;


                byte[] evoice = Arrays.copyOfRange(audio, evoice_len, audio.length);
                byte[] decryptedData = em.decrypt(evoice, evoice.length);
                if (decryptedData == null || decryptedData.length > audio.length - evoice_len) {
                    callback.onError(audioObject);
                    return;
                }
                // The rebuilt packet keeps the original length; decrypted output shorter than the
                // tail leaves trailing zero bytes.
                byte[] newPacket = new byte[audio.length];
                System.arraycopy(audio, 0, newPacket, 0, evoice_len);
                System.arraycopy(decryptedData, 0, newPacket, evoice_len, decryptedData.length);

                decryptedPackets.add(newPacket);

                ds = new PacketDataStream(newPacket);
            } else {
                decryptedPackets.add(audio);
                ds = new PacketDataStream(audio);
            }

            // Skip the header byte; the next value is the sample id used for grouping.
            ds.skip(1);
            int sample_id = (int) ds.readLong();

            if (!playSampleThreads.containsKey(sample_id)) {
                PlayHistoryThread t = new PlayHistoryThread(audioObject, eventHandler, callback, sample_id);
                playSampleThreads.put(sample_id, t);
            }
        }
        // Null entries were kept so packet indices still line up with play positions.
        audioObject.replaceAudio(decryptedPackets);
    }

    public void start() {
        for (PlayHistoryThread t : playSampleThreads.values()) {
            t.start();
        }
    }

    public void stopPlaying() throws InterruptedException {
        for (PlayHistoryThread t : playSampleThreads.values()) {
            t.interrupt();
            t.stopPlaying();
        }
        playSampleThreads.clear();
    }

}
