/*
 * Decodes each RTP payload with a native Opus decoder and writes the result as 16-bit PCM audio.
 * createTracks declares a raw audio track with the payload's channel count and clock rate, and
 * opens the decoder. release closes the decoder, and payloads that arrive before createTracks or
 * after release are dropped. packetStarted must come before consume, because it updates the
 * timestamp that stamps the sample consume writes.
 */
package com.norvivex.android.exoplayer2.source.rtp.extractor;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.rtp.extractor.RtpPayloadReader;
import com.google.android.exoplayer2.source.rtp.extractor.RtpTimestampAdjuster;
import com.google.android.exoplayer2.source.rtp.format.RtpAudioPayload;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TrackIdGenerator;
import com.google.android.exoplayer2.util.Util;
import com.norvivex.flex.jni.OpusNative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes each RTP payload as a single Opus packet and writes it out as one raw 16-bit PCM sample
 * of the decoded size.
 */
public final class RtpOpusPayloadReader implements RtpPayloadReader {

    public final String TAG = "RtpOpusPayloadReader";
    public final boolean VERBOSE = false;

    public final RtpAudioPayload payloadFormat;

    public TrackOutput output;
    public final RtpTimestampAdjuster timestampAdjuster;

    public int lastSequenceNumber = -1;

    /**
     * Native decoder handle, -1 when none is open; decoding and release are synchronized so the
     * decoder cannot be destroyed in the middle of a decode.
     */
    public int opusDecoder = -1;
    /**
     * Upper bound on the samples decoded from one packet. Only the samples the decoder produced are
     * emitted, two output bytes each: 2880 samples give 5760 output bytes.
     */
    public final int FRAME_SIZE = 2880;
    /**
     * Receives the float samples from one decode, at most FRAME_SIZE of them.
     */
    public float[] bufferDecFloat = new float[FRAME_SIZE];
    // 16-bit PCM output: two bytes per decoded sample
    public final ByteBuffer bbDec = ByteBuffer.allocate(2 * FRAME_SIZE);

    public RtpOpusPayloadReader(RtpAudioPayload payloadFormat) {
        this.payloadFormat = payloadFormat;
        this.timestampAdjuster = new RtpTimestampAdjuster(payloadFormat.clockrate());

        // The PCM byte order depends on the device model: big-endian on one specific model,
        // little-endian on all others.
        if(Util.MODEL.equals("TELO_TE580")){
            bbDec.order(ByteOrder.BIG_ENDIAN);
        }
        else {
            bbDec.order(ByteOrder.LITTLE_ENDIAN);
        }

        Log.d(TAG, "=MODEL="+Util.MODEL+" ByteOrder.nativeOrder()="+ByteOrder.nativeOrder()+" bbDec.order="+bbDec.order());
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput, TrackIdGenerator trackIdGenerator) {
        // A new ID is generated before getTrackId and getFormatId are read.
        trackIdGenerator.generateNewId();
        output = extractorOutput.track(trackIdGenerator.getTrackId(), C.TRACK_TYPE_AUDIO);
        Format format = Format.createAudioSampleFormat(trackIdGenerator.getFormatId(), MimeTypes.AUDIO_RAW,
                null, Format.NO_VALUE, Format.NO_VALUE, payloadFormat.channels(),
                payloadFormat.clockrate(), C.ENCODING_PCM_16BIT, null, null, 0, null);
        output.format(format);

        // The decoder is created with the clock rate as its sample rate.
        opusDecoder = OpusNative.DecoderCreate(payloadFormat.clockrate());
    }

    @Override
    public boolean packetStarted(long timestamp, boolean marker, int sequenceNumber) {
        // Records the packet timestamp; getSampleTimeUs later turns it into the time of the sample
        // that consume writes.
        timestampAdjuster.adjustSampleTimestamp(timestamp);

        if (lastSequenceNumber == -1) {
            lastSequenceNumber = sequenceNumber - 1;
        }

        return true;
    }

    @Override
    public void seek() {}

    @Override
    public void consume(ParsableByteArray data) throws ParserException {
        handleSingleOpusFrame(data);
    }

    @Override
    public synchronized void release() {
        if(opusDecoder != -1) {
            OpusNative.DecoderDestroy(opusDecoder);
            opusDecoder = -1;
        }
    }

    private synchronized void handleSingleOpusFrame(ParsableByteArray data) {
        if(opusDecoder == -1){
            Log.v(TAG, "handleSingleOpusFrame Opus decoder closed");
            return;
        }

        // Kept only for the log, since the holder is reset to the PCM further down.
        final int size_in = data.bytesLeft();

        int samples;
        try {
            // Reads from the start of data.data for bytesLeft bytes, which relies on the holder's
            // position being 0, as it is right after the extractor resets it.
            samples = OpusNative.DecodeFloat(opusDecoder, data.data, data.bytesLeft(), bufferDecFloat, FRAME_SIZE, 0);
        }
        catch (IllegalArgumentException e){
            Log.e(TAG, "handleSingleOpusFrame e="+e.toString());
            e.printStackTrace();
            return;
        }catch (Exception e){
            Log.e(TAG, "handleSingleOpusFrame e="+e.toString());
            e.printStackTrace();
            return;
        }

        // Clamp decoded floats to [-1, 1] and convert to 16-bit PCM
        bbDec.rewind();
        for (int i = 0; i < samples; i++) {
            // For example, 0.5 gives 16383, 1.7 is clamped to 1.0 and gives 32767, and -1.2 gives
            // -32767.
            bbDec.putShort((short) (32767.0f * (bufferDecFloat[i] < -1.0f ? -1.0f : (bufferDecFloat[i] > 1.0f ? 1.0f : bufferDecFloat[i]))));
        }

        // The input holder is reused to carry the PCM, so sampleData reads all 2*samples bytes
        // from bbDec.
        data.reset(bbDec.array(), 2*samples);

        output.sampleData(data, 2*samples);
        // Every PCM sample is flagged as a key frame, with size 2*samples and offset 0 from the
        // end of the data just written.
        output.sampleMetadata(timestampAdjuster.getSampleTimeUs(), C.BUFFER_FLAG_KEY_FRAME, 2*samples, 0, null);

        Log.v(TAG, "handleSingleOpusFrame"+
                " pts_ms="+timestampAdjuster.getSampleTimeUs()/1000+
                " size_in="+size_in+ " size_out="+2*samples);
    }
}
