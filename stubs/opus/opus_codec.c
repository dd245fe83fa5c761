/*
 * Stand-in for the app's native library "opus_codec" (loaded by com.norvivex.flex.jni.OpusNative,
 * not in the tree): a small JNI shim over Debian's libopus, so that voice is really encoded and
 * decoded. Built by the Maven build into target/native/libopus_codec.so (see pom.xml, README).
 * Encoder and decoder handles are small ints indexing the tables below.
 */
#include <jni.h>
#include <opus/opus.h>
#include <pthread.h>
#include <stdlib.h>

#define MAX_HANDLES 1024

static OpusEncoder *encoders[MAX_HANDLES];
static OpusDecoder *decoders[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

static int put_handle(void **table, void *p) {
    int h = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (!table[i]) { table[i] = p; h = i; break; }
    }
    pthread_mutex_unlock(&lock);
    return h;
}

static void *get_handle(void **table, jint h) {
    if (h < 0 || h >= MAX_HANDLES) return NULL;
    return table[h];
}

static void *take_handle(void **table, jint h) {
    void *p = NULL;
    if (h < 0 || h >= MAX_HANDLES) return NULL;
    pthread_mutex_lock(&lock);
    p = table[h];
    table[h] = NULL;
    pthread_mutex_unlock(&lock);
    return p;
}

static OpusEncoder *encoder(JNIEnv *env, jint h) {
    OpusEncoder *e = get_handle((void **) encoders, h);
    if (!e) throw_new(env, "java/lang/NullPointerException", "no such encoder");
    return e;
}

#define FN(name) Java_com_norvivex_flex_jni_OpusNative_##name

JNIEXPORT jint JNICALL FN(EncoderCreate)(JNIEnv *env, jclass cls, jint rate, jboolean mono, jboolean conv) {
    int err;
    OpusEncoder *e = opus_encoder_create(rate, mono ? 1 : 2, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK || !e) {
        throw_new(env, "java/lang/IllegalArgumentException", opus_strerror(err));
        return -1;
    }
    int h = put_handle((void **) encoders, e);
    if (h < 0) {
        opus_encoder_destroy(e);
        throw_new(env, "java/lang/OutOfMemoryError", "too many encoders");
    }
    return h;
}

JNIEXPORT void JNICALL FN(EncoderSetBitrate)(JNIEnv *env, jclass cls, jint h, jint bitrate) {
    OpusEncoder *e = encoder(env, h);
    if (e && opus_encoder_ctl(e, OPUS_SET_BITRATE(bitrate)) != OPUS_OK)
        throw_new(env, "java/lang/IllegalArgumentException", "bitrate");
}

JNIEXPORT void JNICALL FN(EncoderSetPacketLossPerc)(JNIEnv *env, jclass cls, jint h, jint loss) {
    OpusEncoder *e = encoder(env, h);
    if (e && opus_encoder_ctl(e, OPUS_SET_PACKET_LOSS_PERC(loss)) != OPUS_OK)
        throw_new(env, "java/lang/IllegalArgumentException", "packet loss");
}

JNIEXPORT void JNICALL FN(EncoderSetComplexity)(JNIEnv *env, jclass cls, jint h, jint complexity) {
    OpusEncoder *e = encoder(env, h);
    if (e && opus_encoder_ctl(e, OPUS_SET_COMPLEXITY(complexity)) != OPUS_OK)
        throw_new(env, "java/lang/IllegalArgumentException", "complexity");
}

JNIEXPORT void JNICALL FN(EncoderResetState)(JNIEnv *env, jclass cls, jint h) {
    OpusEncoder *e = encoder(env, h);
    if (e) opus_encoder_ctl(e, OPUS_RESET_STATE);
}

JNIEXPORT jint JNICALL FN(Encode)(JNIEnv *env, jclass cls, jint h, jshortArray data, jint samples,
                                  jbyteArray out, jint max) {
    OpusEncoder *e = encoder(env, h);
    if (!e) return -1;
    if (samples > (*env)->GetArrayLength(env, data) || max > (*env)->GetArrayLength(env, out)) {
        throw_new(env, "java/lang/IllegalArgumentException", "buffer too small");
        return -1;
    }
    jshort *pcm = (*env)->GetShortArrayElements(env, data, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    int n = opus_encode(e, pcm, samples, (unsigned char *) o, max);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    (*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
    if (n < 0) throw_new(env, "java/lang/IllegalArgumentException", opus_strerror(n));
    return n;
}

JNIEXPORT void JNICALL FN(EncoderDestroy)(JNIEnv *env, jclass cls, jint h) {
    OpusEncoder *e = take_handle((void **) encoders, h);
    if (e) opus_encoder_destroy(e);
}

JNIEXPORT jint JNICALL FN(DecoderCreate)(JNIEnv *env, jclass cls, jint rate) {
    int err;
    OpusDecoder *d = opus_decoder_create(rate, 1, &err);
    if (err != OPUS_OK || !d) {
        throw_new(env, "java/lang/OutOfMemoryError", opus_strerror(err));
        return -1;
    }
    int h = put_handle((void **) decoders, d);
    if (h < 0) {
        opus_decoder_destroy(d);
        throw_new(env, "java/lang/OutOfMemoryError", "too many decoders");
    }
    return h;
}

JNIEXPORT jint JNICALL FN(PacketGetNBFrames)(JNIEnv *env, jclass cls, jbyteArray packet, jint len) {
    jbyte *p = (*env)->GetByteArrayElements(env, packet, NULL);
    int n = opus_packet_get_nb_frames((unsigned char *) p, len);
    (*env)->ReleaseByteArrayElements(env, packet, p, JNI_ABORT);
    if (n < 0) throw_new(env, "java/lang/IllegalArgumentException", opus_strerror(n));
    return n;
}

JNIEXPORT jint JNICALL FN(PacketGetSamplesPerFrame)(JNIEnv *env, jclass cls, jbyteArray packet, jint rate) {
    if ((*env)->GetArrayLength(env, packet) < 1) {
        throw_new(env, "java/lang/IllegalArgumentException", "empty packet");
        return -1;
    }
    jbyte *p = (*env)->GetByteArrayElements(env, packet, NULL);
    int n = opus_packet_get_samples_per_frame((unsigned char *) p, rate);
    (*env)->ReleaseByteArrayElements(env, packet, p, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL FN(DecoderDestroy)(JNIEnv *env, jclass cls, jint h) {
    OpusDecoder *d = take_handle((void **) decoders, h);
    if (d) opus_decoder_destroy(d);
}

/* A zero length (a lost packet) lets the decoder conceal it; decode_fec 1 reads the redundancy. */
JNIEXPORT jint JNICALL FN(DecodeFloat)(JNIEnv *env, jclass cls, jint h, jbyteArray data, jint len,
                                       jfloatArray pcm, jint frame, jint fec) {
    OpusDecoder *d = get_handle((void **) decoders, h);
    if (!d) {
        throw_new(env, "java/lang/IllegalArgumentException", "no such decoder");
        return -1;
    }
    if (frame > (*env)->GetArrayLength(env, pcm) || (data && len > (*env)->GetArrayLength(env, data))) {
        throw_new(env, "java/lang/IllegalArgumentException", "buffer too small");
        return -1;
    }
    jbyte *in = (data && len > 0) ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    jfloat *o = (*env)->GetFloatArrayElements(env, pcm, NULL);
    int n = opus_decode_float(d, (unsigned char *) in, in ? len : 0, o, frame, fec);
    (*env)->ReleaseFloatArrayElements(env, pcm, o, 0);
    if (in) (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    if (n < 0) throw_new(env, "java/lang/IllegalArgumentException", opus_strerror(n));
    return n;
}
