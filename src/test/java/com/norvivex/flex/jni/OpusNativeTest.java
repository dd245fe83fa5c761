package com.norvivex.flex.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice is really encoded and decoded: a 60 ms tone goes through the Opus encoder and decoder
 * (the opus_codec library the app loads) and comes back as the same tone.
 * Runs in the default Robolectric sandbox, like every test whose code reaches OpusNative, since a
 * native library binds to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class OpusNativeTest {

    @Test
    public void toneSurvivesEncodeAndDecode() {
        int encoder = OpusNative.EncoderCreate(48000, true, false);
        int decoder = OpusNative.DecoderCreate(48000);
        OpusNative.EncoderSetBitrate(encoder, 24000);
        short[] pcm = new short[2880];
        byte[] packet = new byte[1024];
        float[] out = new float[2880];
        double dot = 0, energyIn = 0, energyOut = 0;
        // a few frames let the codec settle; the last one is compared
        for (int frame = 0; frame < 5; frame++) {
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (frame * 2880 + i) / 48000.0));
            }
            int len = OpusNative.Encode(encoder, pcm, 2880, packet, packet.length);
            assertTrue("encoded " + len, len > 0 && len < 1024);
            assertEquals(2880, OpusNative.PacketGetSamplesPerFrame(packet, 48000) * OpusNative.PacketGetNBFrames(packet, len));
            assertEquals(2880, OpusNative.DecodeFloat(decoder, packet, len, out, 2880, 0));
        }
        // Opus delays the signal a little: compare with the best shift
        double best = 0;
        for (int shift = 0; shift < 600; shift++) {
            dot = 0;
            energyIn = 0;
            energyOut = 0;
            for (int i = 1000; i < 2880; i++) {
                double a = pcm[i - shift] / 32768.0;
                dot += a * out[i];
                energyIn += a * a;
                energyOut += out[i] * out[i];
            }
            best = Math.max(best, dot / Math.sqrt(energyIn * energyOut));
        }
        assertTrue("correlation " + best, best > 0.9);
        OpusNative.EncoderDestroy(encoder);
        OpusNative.DecoderDestroy(decoder);
    }
}
