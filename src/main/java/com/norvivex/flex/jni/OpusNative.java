/*
 * Declares Java bindings to the native Opus codec, whose library loads when the class is first
 * used. Encoders and decoders are int handles returned by the create methods and passed to every
 * other call on them. The destroy methods release those handles, so each create needs a matching
 * destroy. The native side throws the listed exceptions.
 */
package com.norvivex.flex.jni;

public class OpusNative {
    static {
        // If the library is missing, this throws UnsatisfiedLinkError and the class fails to
        // initialize.
        System.loadLibrary("opus_codec");
    }

    public static final native int EncoderCreate(int sampling_rate, boolean force_mono, boolean use_converter) throws IllegalArgumentException, OutOfMemoryError;
    public static final native void EncoderSetBitrate(int encoder, int bitrate) throws NullPointerException, IllegalArgumentException;
    public static final native void EncoderSetPacketLossPerc(int encoder, int packet_loss) throws NullPointerException, IllegalArgumentException;
    public static final native void EncoderSetComplexity(int encoder, int Complexity) throws NullPointerException, IllegalArgumentException;
    public static final native void EncoderResetState(int encoder) throws NullPointerException;
    public static final native int Encode(int encoder, short[] data, int raw_pcm_size, byte[] out, int max_size) throws IllegalArgumentException;
    public static final native void EncoderDestroy(int encoder);

    public static final native int DecoderCreate(int sampling_rate) throws OutOfMemoryError;
    public static final native int PacketGetNBFrames(byte[] packet, int max_packet_size) throws IllegalArgumentException;
    public static final native int PacketGetSamplesPerFrame(byte[] packet, int sampling_rate) throws IllegalArgumentException;

    public static final native void DecoderDestroy(int decoder);
    public static final native int DecodeFloat(int decoder, byte[] data, int max_packet_size, float[] float_pcm, int frame_size, int decode_fec) throws IllegalArgumentException;
}
