package com.norvivex.flex.service.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.norvivex.flex.jni.OpusNative;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManagerImpl;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.e2e.EncryptionManager;

/**
 * Sends the microphone while the floor is held: reads 60 ms frames (from the PTT auto-test while it
 * runs, else from the audio input), encodes them with Opus and sends each as
 * [type << 5 | target][seq][length][payload] through the connection manager (UDP or its TCP
 * tunnel). Type 4 is plain Opus, type 2 Opus encrypted end to end; the target is the record
 * flags (0 normal voice, 1 call, 2 whisper). Runs until interrupted.
 */
public class RecordThread implements Runnable {

    public static final String TAG = "RecordThread";
    public static final int FRAME_SIZE = NorvivexProtocol.FRAME_SIZE;

    private final NorvivexAudioManagerImpl.AudioSettings settings;
    private final IAudioInput audioInput;
    private final IAudioPttAutoTest autoTest;
    private volatile int micSettings;
    private volatile int flags;
    private volatile boolean reconfigure;

    public RecordThread(NorvivexAudioManagerImpl.AudioSettings settings, int micSettings, int flags,
                        IAudioInput audioInput, IAudioPttAutoTest autoTest) {
        this.settings = settings;
        this.micSettings = micSettings;
        this.flags = flags;
        this.audioInput = audioInput;
        this.autoTest = autoTest;
    }

    public void setRecordFlags(int flags) {
        this.flags = flags;
    }

    public void setRecordSettings(int micSettings) {
        if (this.micSettings != micSettings) {
            this.micSettings = micSettings;
            reconfigure = true;
        }
    }

    private void configure() {
        int min = AudioRecord.getMinBufferSize(NorvivexProtocol.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioInput.configure(micSettings, NorvivexProtocol.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_SIZE * 2 * 4));
        audioInput.startRecording();
    }

    @Override
    public void run() {
        ConnectionManager connection = ServiceManagers.get(ConnectionManager.class);
        EncryptionManager encryption = ServiceManagers.get(EncryptionManager.class);
        int encoder = OpusNative.EncoderCreate(NorvivexProtocol.SAMPLE_RATE, true, false);
        short[] pcm = new short[FRAME_SIZE];
        byte[] opus = new byte[1024];
        byte[] packet = new byte[opus.length + 64];
        long seq = 0;
        try {
            OpusNative.EncoderSetBitrate(encoder, settings.getBitrate());
            OpusNative.EncoderSetPacketLossPerc(encoder, settings.getFEC() ? settings.getPaketLossPerc() : 0);
            if (settings.getComplexity() >= 0) {
                OpusNative.EncoderSetComplexity(encoder, settings.getComplexity());
            }
            configure();
            while (!Thread.currentThread().isInterrupted()) {
                if (reconfigure) {
                    reconfigure = false;
                    configure();
                }
                int read = 0;
                while (read < FRAME_SIZE && !Thread.currentThread().isInterrupted()) {
                    int n = autoTest.isStarted() ? autoTest.read(pcm, read, FRAME_SIZE - read)
                            : audioInput.read(pcm, read, FRAME_SIZE - read);
                    if (n <= 0) {
                        // No usable input (yet): wait a frame rather than spin.
                        Thread.sleep(60);
                        continue;
                    }
                    read += n;
                }
                if (read < FRAME_SIZE) {
                    break;
                }
                int len = OpusNative.Encode(encoder, pcm, FRAME_SIZE, opus, opus.length);
                if (len <= 0 || connection == null) {
                    continue;
                }
                byte[] payload = opus;
                int type = NorvivexProtocol.UDPMESSAGETYPE_UDPVOICEOPUS;
                if (encryption != null && encryption.isVoiceEncryptionEnabled()) {
                    payload = encryption.encrypt(opus, len);
                    len = payload.length;
                    type = 2; // encrypted Opus, as AudioUser reads it
                }
                packet[0] = (byte) (type << 5 | (flags & 0x1F));
                PacketDataStream pds = new PacketDataStream(packet);
                pds.skip(1);
                pds.writeLong(++seq);
                pds.writeLong(len);
                int size = pds.size();
                System.arraycopy(payload, 0, packet, size, len);
                connection.sendUdpMessage(packet, size + len);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "stopped");
        } finally {
            audioInput.stopRecording();
            OpusNative.EncoderDestroy(encoder);
        }
    }
}
