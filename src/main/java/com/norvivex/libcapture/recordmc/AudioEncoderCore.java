/*
 * Captures 16-bit PCM audio, encodes it, and hands the frames to the capture callbacks or to the
 * registered VideoEncoderCore muxers. Audio comes from an AudioRecord with echo, noise and gain
 * effects attached, or from a queue that the audio-share callback fills. start() checks the
 * configuration, opens the source, and for "audio/mp4a-latm" configures an AAC MediaCodec. It then
 * runs an encoder thread that feeds PCM to the codec, or encodes it itself as Opus, G.711 or raw
 * PCM. For AAC, a second thread drains the codec output and sends it on. Both threads loop while
 * the volatile is_started flag is set; release() clears it, waits for them to exit, and then frees
 * the codec, effects, recorder and share.
 */
package com.norvivex.libcapture.recordmc;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;

import com.norvivex.flex.jni.OpusNative;
import com.norvivex.libcapture.InternalDataCallback;
import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.NorvivexCapture;
import com.norvivex.libcapture.NorvivexCaptureCallback;
import com.norvivex.libcapture.NorvivexCaptureConfig;
import com.norvivex.libcapture.streaming.mp4.AudioPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One instance owns at most one capture session at a time; start() and release() are synchronized
 * on it, so a session cannot start while another is being torn down.
 */
public class AudioEncoderCore
{
    public static final int LOG_LEVEL = 2;
    public static final String TAG = "AudioEncoderCore";
    /**
     * Instance logger tagged with TAG; LOG_LEVEL sets how much of its output appears.
     */
    public MLog Log = new MLog(TAG, LOG_LEVEL);
    /**
     * Gates the per-frame log lines on both worker threads.
     */
    public boolean VERBOSE = false;           // lots of logging

    public Context mContext;
    public InternalDataCallback mCallback_internal;
    public NorvivexCaptureCallback mCallback;
    public NorvivexCaptureConfig mConfig;
    /**
     * Iterated on the AAC muxer thread without a lock, both for output frames and for format
     * changes, so it is filled through addMuxer and read while a session runs; release() empties
     * it.
     */
    public ArrayList<VideoEncoderCore> muxers = new ArrayList<VideoEncoderCore>();
    /**
     * ADTS-style audio object type names indexed by their numeric code, from 0 ("NULL") up to 4.
     */
    public static final String[] AUDIO_OBJECT_TYPES = new String[]{
            "NULL",                  /*  0 */
            "AAC Main",              /*  1 */
            "AAC LC (Low Complexity)",/*  2 */
            "AAC SSR (Scalable Sample Rate)",/*  3 */
            "AAC LTP (Long Term Prediction)"/*  4 */
    };

    /**
     * Sampling-frequency table indexed by a 4-bit code: codes 0 to 12 give a rate in Hz, and codes
     * 13 to 15 hold -1.
     */
    public static final int[] AUDIO_SAMPLING_RATES = new int[]{
            96000, // 0
            88200, // 1
            64000, // 2
            48000, // 3
            44100, // 4
            32000, // 5
            24000, // 6
            22050, // 7
            16000, // 8
            12000, // 9
            11025, // 10
            8000, // 11
            7350, // 12
            -1,   // 13
            -1,   // 14
            -1,   // 15
    };


    //-----------------------

    public volatile boolean is_started = false;

    /**
     * Refreshed from the configuration at each start(); when it is false, start() returns 0
     * without opening any source or thread.
     */
    public boolean is_audio_enabled = true;

    /**
     * Bits per second: start() multiplies the configured kilobit value by 1000, so 64 becomes
     * 64000.
     */
    public int mAudioBitrate;
    public int mChannels;
    public int mSamplingRate;
    /**
     * Expected packet loss in percent, passed to the Opus encoder after it is clamped to 0..100.
     */
    public int mAudioPacketLossPers = 20;
    /**
     * Opus complexity, applied only when it is between 0 and 10, so the default of -1 leaves the
     * encoder's own setting in place.
     */
    public int mAudioComplexity = -1;

    /**
     * Stays null in audio-share mode, where the PCM comes from mAudioShare_queue_audio instead;
     * the encoder thread picks its input source by testing this field.
     */
    public AudioRecord mAudioRecord = null;
    public MediaCodec mMediaCodec = null;

    public Thread mThreadEncoder = null; // audio
    /**
     * Set before each worker thread starts and cleared by the thread itself as its last step;
     * release() polls these flags to know when the threads are gone.
     */
    public volatile boolean mThEncoderStarted = false; // audio
    public Thread mThreadMuxer = null; // audio
    public volatile boolean mThMuxerStarted = false;  // audio

    public AudioManager mAudioManager = null;

    //*** AudioEffects
    public AcousticEchoCanceler filterAEC = null;
    /**
     * Each effect stays null when the platform is too old, the effect is unavailable or create()
     * fails; release() frees the ones that exist.
     */
    public NoiseSuppressor filterNS = null;
    public AutomaticGainControl filterAGC = null;

    /**
     * Codec input and output buffer arrays, fetched in start() after the codec starts. The muxer
     * thread refreshes mOutBuffers when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    public ByteBuffer[] mInBuffers = null;
    public MediaCodec.BufferInfo mOutBufferInfo = null;
    public ByteBuffer[] mOutBuffers = null;
    public ByteBuffer mOutBuffer  = null;
    /**
     * The remaining codec output fields are written and read only by the muxer thread.
     */
    public int mOutIndex  = -1;
    public MediaFormat mOutMediaFormat = null;


    //----audio share-------------------------------
    public LinkedList<AudioPacket> mAudioShare_queue_audio; // for audio share

    /**
     * Non-null only while an audio share is running. The encoder thread reads from the share queue
     * whenever there is no AudioRecord and this field is set, and release() uses it to stop the
     * share.
     */
    public NorvivexCaptureCallback mAudioShare_callback = null; // audio share callback



    /**
     * Read by both worker threads on each loop pass, so clearing the volatile flag is how they are
     * told to stop.
     */
    public boolean IsStarted()
    {
        return is_started;
    }



    /**
     * --- Multiplexshare ---
     **/
    public void clearMuxers()
    {
        muxers.clear();
    }

    /**
     * Muxers receive AAC frames only when video capture is enabled and the API level is at least
     * 18; the output format reaches only the muxers present when the codec reports it.
     */
    public void addMuxer(VideoEncoderCore muxer)
    {
        Log.v("=addMuxer " + muxer);
        muxers.add(muxer);
    }

    public int getMuxerCount()
    {
        return muxers.size();
    }


    /**
     * Stores the configuration and callbacks and fetches the AudioManager; no audio source or
     * codec is opened until start().
     */
    public AudioEncoderCore(Context context, NorvivexCaptureConfig config, InternalDataCallback callback_internal, NorvivexCaptureCallback callback)
    {
        Log.v("=>AudioEncoderCore context=" + context);
        mContext = context;
        mConfig = config;
        mCallback_internal = callback_internal;
        mCallback = callback;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // create Opus encoder
        int oenc = OpusNative.EncoderCreate(48000, true, true);
        // The handle is destroyed at once and not kept; a return value of -1 means creation
        // failed, and then there is nothing to destroy.
        if (oenc != -1)
        {
            OpusNative.EncoderDestroy(oenc);
        }
    }


    /**
     * Returns -2 if already started, and 0 when audio capture is disabled or the session started.
     * It returns -1 when there is no callback, the format is unsupported, or the AAC encoder
     * cannot be created; in that last case release() undoes the work done so far.
     */
    public synchronized int start()
    {
        Log.d("Starting AudioEncoder status: " + IsStarted());

        if(IsStarted())
            return -2;

        // The audio-enabled check comes before the callback check, so a disabled configuration
        // returns 0 even when mCallback is null.
        is_audio_enabled = mConfig.isCaptureAudio();

        if(is_audio_enabled == false)
        {
            Log.v("<=start warn. is_audio_enabled==false");
            return 0;
        }

        Log.v("=>start");

        if(mCallback == null)
        {
            Log.v("<=start err. mCallback == null");
            return -1;
        }

        String aformat = mConfig.getAudioFormat();
        // Only these five MIME strings are accepted; the encoder thread later maps
        // "audio/mp4a-latm" to MediaCodec AAC and "audio/opus" to the native encoder. It maps both
        // G.711 types to G711 and passes anything else through as PCM.
        if(!aformat.equals("audio/g711-alaw")
                && !aformat.equals("audio/g711-mlaw")
                && !aformat.equals("audio/mp4a-latm")
                && !aformat.equals("audio/raw")
                && !aformat.equals("audio/opus")
                )
        {
            Log.e("<=start err. AudioFormat not supported. af="+aformat);
            return -1;
        }

        // Set before any resource is opened, so the worker threads see it as soon as they start;
        // on the AAC failure path release() clears it again.
        is_started = true;

        mAudioBitrate = mConfig.getAudioBitrate()*1000;
        mSamplingRate = mConfig.getAudioSamplingRate();
        mChannels = mConfig.getAudioChannels();

        boolean is_videoenabled = mConfig.isCaptureVideo();

        final int audioSource = mConfig.getAudioSource();

        Log.v("=start audioSource=" + audioSource + " mSamplingRate=" + mSamplingRate + " mChannels=" + mChannels + " AudioFormat="+aformat);

        int bSRateCode = mSamplingRate;
        // Any channel count other than 2 records mono, yet mChannels still goes unchanged into the
        // AAC format.
        int bChannelCode = (mChannels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int bAudioFormatCode = AudioFormat.ENCODING_PCM_16BIT;
        // Twice the platform minimum. For example, a minimum of 3584 bytes gives 7168, which
        // becomes the read size for every format except Opus and the codec's maximum input size.
        int bufferSize = 2 * AudioRecord.getMinBufferSize(bSRateCode, bChannelCode, bAudioFormatCode);

        // In share mode no AudioRecord is created; PCM arrives through mAudioShare_callback on the
        // share's thread and is queued for the encoder thread.
        if (NorvivexCapture.isAudioShare())
        {
            //*********************
            //* Set callback for audio share
            //*********************

            mAudioShare_queue_audio = new LinkedList<AudioPacket>();
            // Only onCaptureReceiveData matters here: it copies each incoming PCM block into the
            // shared queue under the queue's lock, which the encoder thread also takes when it
            // polls.
            mAudioShare_callback = new NorvivexCaptureCallback()
            {
                @Override
                public int onCaptureStatus(int status)
                {
                    return 0;
                }


                @Override
                public int onCaptureReceiveData(ByteBuffer data, int channel, int len, long pts)
                {
                    synchronized (mAudioShare_queue_audio)
                    {
                        // The check runs before the add, so the queue holds at most 11 packets;
                        // further blocks are dropped and logged until the encoder thread catches
                        // up.
                        if (mAudioShare_queue_audio.size() > 10)
                        {
                            Log.v("=>mAudioShare_queue_audio QUEUE FULL size=" + mAudioShare_queue_audio.size());
                            return 0;
                        }

                        // Rewinding makes the whole buffer from position 0 count, whatever
                        // position the sender left it at.
                        data.rewind();
                        AudioPacket af = new AudioPacket();
                        int ilen = data.remaining();
                        // Each queued packet gets its own direct buffer of exactly the incoming
                        // size, so later changes to the sender's buffer do not touch it.
                        af.buffer = ByteBuffer.allocateDirect(ilen);
                        af.buffer.limit(ilen);
                        af.buffer.put(data);
                        af.pts = pts;
                        mAudioShare_queue_audio.add(af);
                        if (VERBOSE)
                        {
                            Log.v("=>mAudioShare_queue_audio size=" + mAudioShare_queue_audio.size() + " len=" + ilen + " pts=" + pts);
                        }
                    }
                    return 0;
                }
            };

            // For source SOURCE_AUDIO_PUSH the rate, channel count and buffer size come from the audio
            // share and replace the configured values.
            if (NorvivexCapture.getAudioShare_Source() == NorvivexCapture.SOURCE_AUDIO_PUSH)
            {
                NorvivexCapture.startAudioShare(mAudioShare_callback);

                mSamplingRate = NorvivexCapture.getAudioShare_SampleRate();
                mChannels = NorvivexCapture.getAudioShare_Channels();
                // This size also sets fbufferSize for non-Opus formats and the AAC codec's
                // KEY_MAX_INPUT_SIZE further down.
                bufferSize = NorvivexCapture.getAudioShare_BufferSize();

            } else
            {
                // for audio share
                NorvivexCapture.startAudioShare(audioSource, mSamplingRate, bChannelCode, bAudioFormatCode, bufferSize, mAudioShare_callback);
            }
        } else
        {
            // Opened with the configured source, rate and channel mask and a 16-bit PCM format;
            // its session id then ties the audio effects to this recording.
            mAudioRecord = new AudioRecord(audioSource, mSamplingRate, bChannelCode, bAudioFormatCode, bufferSize);
            if (mAudioRecord != null)
            {
                int audioSessionId = mAudioRecord.getAudioSessionId();

                //*** AcousticEchoCanceler
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                {
                    // Effects are tried only above API level 23 and only if the device reports
                    // them; a missing effect is logged as a warning and capture continues without
                    // it.
                    if (AcousticEchoCanceler.isAvailable())
                    {
                        filterAEC = AcousticEchoCanceler.create(audioSessionId);
                        if (filterAEC != null)
                        {
                            filterAEC.setEnabled(true);
                            Log.i("=start AudioEffect AcousticEchoCanceler available enabled=" + filterAEC.getEnabled() + " audioSessionId=" + audioSessionId);
                        }
                    }
                }

                if (filterAEC == null)
                {
                    Log.w("=start AudioEffect AcousticEchoCanceler not available");
                }

                //*** NoiseSuppressor
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                {
                    if (NoiseSuppressor.isAvailable())
                    {
                        filterNS = NoiseSuppressor.create(audioSessionId);
                        if (filterNS != null)
                        {
                            filterNS.setEnabled(true);
                            Log.i("=start AudioEffect NoiseSuppressor available enabled=" + filterNS.getEnabled() + " audioSessionId=" + audioSessionId);
                        }
                    }
                }

                if (filterNS == null)
                {
                    Log.w("=start AudioEffect NoiseSuppressor not available");
                }

                //*** AutomaticGainControl
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                {
                    if (AutomaticGainControl.isAvailable())
                    {
                        filterAGC = AutomaticGainControl.create(audioSessionId);
                        if (filterAGC != null)
                        {
                            filterAGC.setEnabled(true);
                            Log.i("=start AudioEffect AutomaticGainControl available enabled=" + filterAGC.getEnabled() + " audioSessionId=" + audioSessionId);
                        }
                    }
                }

                if (filterAGC == null)
                {
                    Log.w("=start AudioEffect AutomaticGainControl not available");
                }

                //*** Bluetooth device
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mConfig.getAudioSCO()))
                {
                    // Runs only on API level 23 or higher and when the configuration asks for SCO.
                    // Each Bluetooth SCO input found becomes the preferred device, so if there are
                    // several, the last one in the list is kept.
                    AudioDeviceInfo[] deviceList = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                    for (int i = 0; deviceList != null && i < deviceList.length; i++)
                    {
                        int type = deviceList[i].getType();
                        Log.v("deviceList type=" + type);
                        switch (type)
                        {
                            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                                Log.v("set setPreferredDevice=" + deviceList[i]);
                                // The preference is cleared before it is set again for the device
                                // found in this pass.
                                mAudioRecord.setPreferredDevice(null);
                                mAudioRecord.setPreferredDevice(deviceList[i]);
                                // no break !
                        }
                    }
                }
            }
        }


        // audio
        mMediaCodec = null;

        // Only AAC uses MediaCodec; for the other formats mMediaCodec stays null, which makes the
        // encoder thread encode by itself and skips the muxer thread.
        if(aformat.equals("audio/mp4a-latm"))
        {
            try
            {
                // Creation failure calls release(), which frees any recorder, effects or share
                // already set up and clears is_started before -1 is returned.
                mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            } catch (IOException e)
            {
                e.printStackTrace();
                release();
                return -1;
            }

            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannels);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSamplingRate);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // The maximum input size equals the read size for AAC, so one read always fits in one
            // codec input buffer.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);

            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();

            // These arrays are indexed by the indices that dequeueInputBuffer and
            // dequeueOutputBuffer return on the worker threads.
            mInBuffers = mMediaCodec.getInputBuffers();
            mOutBuffers = mMediaCodec.getOutputBuffers();

            mOutBufferInfo = new MediaCodec.BufferInfo();
        }


        // Recording starts only after the codec is running, so the first read has an input buffer
        // to fill.
        if (mAudioRecord != null)
        {
            mAudioRecord.startRecording();
        }

        // Opus reads one fixed block: at 48000 Hz that is 48000 / 100 * 12 = 5760 bytes, or 2880
        // samples. Other formats read bufferSize bytes. The value is taken after audio share may
        // have replaced mSamplingRate.
        final int fbufferSize = aformat.equals("audio/opus") ? (mSamplingRate / 100 * 12) : bufferSize;

        //******************
        // encoder       *
        //******************
        mThEncoderStarted = true;
        // Loop per block: get PCM from the recorder or the share queue, mute it if the
        // configuration says so, and stamp it. It is then either queued into the AAC codec or
        // encoded here and passed to a callback.
        mThreadEncoder = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                //**********************
                // encoder - thread   **
                //**********************

                final String aformat = mConfig.getAudioFormat();
                Log.v("=>thread encoder bufferSize=" + fbufferSize + " aformat=" + aformat.toString());

                // Default read buffer for the non-AAC formats; with AAC it is replaced on each
                // pass by the codec's input buffer.
                ByteBuffer bb = ByteBuffer.allocateDirect(fbufferSize);
                // A heap buffer: the stream reads it through array(), which a direct buffer has only on Android.
                ByteBuffer obb = ByteBuffer.allocate(fbufferSize);
                // Left all zeros and copied over the PCM when the configuration reports mute, so
                // timing and sizes are unchanged and only the samples are silent.
                ByteBuffer zbb = ByteBuffer.allocateDirect(fbufferSize);
                int len = 0;

                // Scratch arrays for Opus: sb holds one block of 16-bit samples and sbb receives
                // the encoded bytes.
                short[] sb = new short[fbufferSize / 2];
                byte[] sbb = new byte[fbufferSize];

                // g711 library
                G711 g711 = (aformat.equals("audio/g711-alaw") || aformat.equals("audio/g711-mlaw")) ? new G711() : null;

                // Stays -1 unless the format is Opus; later branches and the cleanup after the
                // loop test it.
                int oenc = -1;

                // Opus
                if (aformat.equals("audio/opus"))
                {
                    oenc = OpusNative.EncoderCreate(mSamplingRate, true, true);
                    // Bitrate is clamped to 6000..510000 bps; for example, 4 kbps configured
                    // (4000) becomes 6000.
                    OpusNative.EncoderSetBitrate(oenc, (mAudioBitrate < 6000) ? 6000 : (mAudioBitrate > 510000) ? 510000 : mAudioBitrate);
                    OpusNative.EncoderSetPacketLossPerc(oenc, (mAudioPacketLossPers < 0) ? 0 : (mAudioPacketLossPers > 100) ? 100 : mAudioPacketLossPers);
                    if (mAudioComplexity >= 0 && mAudioComplexity <= 10)
                    {
                        OpusNative.EncoderSetComplexity(oenc, mAudioComplexity);
                    }
                }

                boolean is_alaw = aformat.equals("audio/g711-alaw");
                boolean is_streaming = mConfig.isStreaming();
                int videoWidth = mConfig.getVideoWidth();

                MediaCodec.BufferInfo outbi_tmp = new MediaCodec.BufferInfo();

                // Timestamps in microseconds: apts is the current frame's, last_apts the previous
                // one's, and first_apts holds the elapsed-realtime clock at the last frame handed
                // on.
                long apts = 0;
                long last_apts = 0;
                long first_apts = 0;
                // Holds a dequeued codec input buffer across passes until data is queued into it,
                // so a failed read or an empty share queue does not lose the buffer.
                int bufferIndex = -1;

                try
                {
                    // The loop ends on interrupt, when is_started is cleared, or when a
                    // RuntimeException from the codec, recorder or encoder is caught below.
                    while (!Thread.interrupted() && IsStarted())
                    {
                        if (mMediaCodec != null)
                        {
                            if (bufferIndex < 0)
                            {
                                // Waits up to 10 ms for an input buffer, then sleeps 10 ms more
                                // and retries if none is free.
                                bufferIndex = mMediaCodec.dequeueInputBuffer(10_000);
                                if (bufferIndex < 0)
                                {
                                    if (VERBOSE)
                                    {
                                        Log.v("=enc sleep 1  bufferIndex=" + bufferIndex);
                                    }
                                    Thread.sleep(10);
                                    continue;
                                } else
                                {
                                    mInBuffers[bufferIndex].clear();
                                    // From here, reads go straight into the codec's own input
                                    // buffer, so no copy is needed before queueInputBuffer.
                                    bb = mInBuffers[bufferIndex];
                                }
                            }
                        }

                        // Recording mode reads up to fbufferSize bytes into bb; a negative result
                        // is an error code, which is checked below.
                        if (mAudioRecord != null)
                        {
                            //record
                            len = mAudioRecord.read(bb, fbufferSize);
                        } else
                        {
                            if (mAudioShare_callback != null)
                            {
                                // audio share
                                AudioPacket af;
                                // The same lock as the share callback, so poll and add never run
                                // together.
                                synchronized (mAudioShare_queue_audio)
                                {
                                    af = mAudioShare_queue_audio.poll();
                                }
                                if (af == null)
                                {
                                    // no data
                                    if (VERBOSE)
                                    {
                                        Log.v("=enc sleep 2");
                                    }
                                    Thread.sleep(10);
                                    continue;
                                } else
                                {
                                    // AAC takes the packet's own pts and skips the clock-based
                                    // stamping below, then continues to dequeue a new input
                                    // buffer.
                                    if (mMediaCodec != null)
                                    {
                                        // AAC
                                        af.buffer.rewind();
                                        len = af.buffer.remaining();
                                        if (VERBOSE)
                                        {
                                            Log.v("<=mAudioShare_queue_audio size=" + mAudioShare_queue_audio.size() + " len=" + len + " pts=" + af.pts);
                                        }

                                        // Muting here uses the packet's length, so the codec still
                                        // receives len bytes, all zero.
                                        if (mConfig.isAudioMute())
                                        {
                                            zbb.rewind();
                                            zbb.limit(len);
                                            bb.rewind();
                                            bb.put(zbb);
                                        } else
                                        {
                                            bb.rewind();
                                            bb.put(af.buffer);
                                        }

                                        mMediaCodec.queueInputBuffer(bufferIndex, 0, len, af.pts, 0);
                                        bufferIndex = -1;
                                        continue;
                                    } else
                                    {
                                        // Non-AAC share data is copied into bb and then goes
                                        // through the same mute, stamp and encode steps as
                                        // recorded data.
                                        af.buffer.rewind();
                                        len = af.buffer.remaining();
                                        bb.rewind();
                                        bb.put(af.buffer);
                                    }
                                }
                            }
                        }

                        // On these two errors nothing is sent, and bufferIndex is kept so the next
                        // pass reuses the same codec input buffer.
                        if (len == AudioRecord.ERROR_INVALID_OPERATION || len == AudioRecord.ERROR_BAD_VALUE)
                        {
                            Log.e("An error occured with the AudioRecord API ! ret=" + len);
                        } else
                        {
                            if (mConfig.isAudioMute())
                            {
                                zbb.rewind();
                                zbb.limit(len);
                                bb.rewind();
                                bb.put(zbb);
                            }

                            // The frame timestamp is the monotonic nanoTime in microseconds; cts
                            // is elapsed realtime in microseconds, used only for the fallback
                            // below.
                            apts = System.nanoTime() / 1000;
                            long cts = SystemClock.elapsedRealtime() * 1000;

                            // If the clock did not move forward, the new stamp is the previous one
                            // plus the time elapsed since the last frame was handed on. For
                            // example, last_apts 5_000_000, first_apts 1_000_000 and cts 1_020_000
                            // give 5_020_000.
                            if (last_apts >= apts)
                            {
                                // timestamp did not advance, derive it from the elapsed time
                                apts = cts - first_apts + last_apts;
                                Log.e("audio last_apts=" + last_apts + " apts=" + apts);
                            }
                            // Stored for every valid frame, including one that used the fallback.
                            last_apts = apts;

                            if (VERBOSE)
                            {
                                Log.v("audio raw size=" + len + " bs: " + bb.capacity() + " apts=" + apts);
                            }

                            if (mMediaCodec != null)
                            {
                                // AAC
                                mMediaCodec.queueInputBuffer(bufferIndex, 0, len, apts, 0);
                                // Records when this frame was handed on, as the base for the next
                                // fallback stamp.
                                first_apts = cts;
                                bufferIndex = -1;
                            } else
                            {
                                bufferIndex = -1;
                                bb.rewind();
                                obb.rewind();
                                int ol;

                                // Output is built in obb from position 0, and ol counts the valid
                                // bytes in it.
                                if (oenc != -1)
                                {
                                    // Opus encoder
                                    bb.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sb);
                                    // bb is read as little-endian 16-bit samples. len / 2 is the
                                    // sample count passed to the encoder, at most fbufferSize
                                    // bytes of output go into sbb, and the returned ol is copied
                                    // into obb.
                                    ol = OpusNative.Encode(oenc, sb, len / 2, sbb, fbufferSize);
                                    obb.put(sbb, 0, ol);
                                } else if (g711 != null)
                                {

                                    for (int i = 0; i < len / 2; i++)
                                    {
                                        // Rebuilds one little-endian sample from two bytes; the
                                        // low byte is masked to stay unsigned. For example, 0x34
                                        // then 0x12 gives 0x1234.
                                        short pcm = (short) (( (bb.get()&0xff)) | (bb.get()<<8));

                                        byte f = 0;
                                        if (is_alaw)
                                        {
                                            f = (g711 != null) ? g711.linear2alaw(pcm) : 0;
                                        } else
                                        {
                                            f = (g711 != null) ? g711.linear2ulaw(pcm) : 0;
                                        }

                                        obb.put(f);

                                        if (VERBOSE && i == 0)
                                        {
                                            Log.v(String.format("audio i=" + i + " int=%d short=%04x byte%d", (int) pcm, pcm, f));
                                        }
                                    }
                                    // G.711 writes one byte per 16-bit sample, so 320 PCM bytes
                                    // produce 160 output bytes.
                                    ol = len / 2;

                                } else
                                {
                                    // RAW PCM 16bit
                                    obb.put(bb);
                                    // Raw PCM is copied unchanged, and its size is the number of
                                    // bytes read.
                                    ol = len;
                                }

                                if (VERBOSE)
                                {
                                    Log.v("audio enc size=" + ol + " aformat: " + aformat + " apts=" + apts);
                                }
                                // Rewound so that consumers read the encoded bytes from position
                                // 0.
                                obb.rewind();

                                if (VERBOSE)
                                {
                                    Log.v("audio enc buffer " + String.format("%02x %02x %02x %02x %02x %02x %02x", obb.get(0), obb.get(1), obb.get(2), obb.get(3), obb.get(4), obb.get(5), obb.get(6)));
                                }

                                // In streaming mode the frame goes to the internal callback
                                // wrapped in a BufferInfo; otherwise it goes to the user callback
                                // with the same size and timestamp.
                                if (is_streaming && mCallback_internal != null)
                                {
                                    // Every frame is marked as a key frame; the offset comes from
                                    // obb's backing array, which exists because obb is a heap
                                    // buffer.
                                    outbi_tmp.set(obb.arrayOffset(), ol, apts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                    mCallback_internal.onMediaCodecFrame(1, videoWidth, obb, outbi_tmp);
                                } else
                                {
                                    mCallback.onCaptureReceiveData(obb, 1, ol, apts);
                                }

                                // Same bookkeeping as the AAC branch: the base for the next
                                // fallback stamp.
                                first_apts = cts;
                            }
                        }
                    }
                } catch (RuntimeException e)
                {
                    e.printStackTrace();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // The native Opus encoder is freed on this thread after the loop, whatever the
                // reason it exited.
                if (oenc != -1)
                {
                    OpusNative.EncoderDestroy(oenc);
                }

                // Cleared last, so release() does not free the codec until this thread has stopped
                // using it.
                mThEncoderStarted = false;
                Log.v("<=thread encoder");
            }
        });

        // The muxer thread is started only after this one and only for AAC; for the other formats
        // the encoder thread delivers output itself.
        mThreadEncoder.start();


        //*******************
        // AAC - muxer     **
        //*******************
        if (mMediaCodec != null)
        {
            // Drains AAC output with a 100 ms wait, fixes timestamps, routes frames, and passes
            // format changes to the muxers.
            mThMuxerStarted = true;
            mThreadMuxer = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    //*******************
                    // muxer - thread  **
                    //*******************

                    Log.v("=>thread audio enc muxer");

                    // The last timestamp sent, or -1 before the first frame.
                    long lpts = -1;
                    try
                    {
                        while (!Thread.interrupted() && IsStarted())
                        {
                            // The index and info are written into fields, but only this thread
                            // reads them.
                            mOutIndex = mMediaCodec.dequeueOutputBuffer(mOutBufferInfo, 100_000);

                            if (mOutIndex >= 0)
                            {
                                if (VERBOSE)
                                {
                                    Log.d("audio enc i: " + mOutIndex + " pts: " + (mOutBufferInfo.presentationTimeUs / 1000) + " size: " + (mOutBufferInfo.size));
                                }

                                mOutBuffer = mOutBuffers[mOutIndex];
                                mOutBuffer.position(0);

                                // On the first frame lpts equals its pts, so the check below moves
                                // even the first frame forward by 10 ms.
                                if (lpts == -1)
                                    lpts = mOutBufferInfo.presentationTimeUs;

                                // A frame no more than 1 ms after the previous one is set to
                                // exactly 10 ms later. For example, previous 2_000_000 and next
                                // 2_000_500 give 2_010_000, which keeps pts strictly increasing.
                                if (mOutBufferInfo.presentationTimeUs <= lpts+1000)
                                {
                                    mOutBufferInfo.presentationTimeUs = lpts+10000;
                                    if (VERBOSE)
                                    {
                                        Log.w("correction of audio pts. audio enc i: " + mOutIndex + " pts: " + (mOutBufferInfo.presentationTimeUs / 1000) + " size: " + (mOutBufferInfo.size));
                                    }
                                }
                                lpts = mOutBufferInfo.presentationTimeUs;

                                // Below API level 18, frames go only to the internal callback,
                                // trimmed to offset and size.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                                {
                                    if (mCallback_internal != null)
                                    {
                                        mOutBuffer.position(mOutBufferInfo.offset);
                                        mOutBuffer.limit(mOutBufferInfo.offset + mOutBufferInfo.size);

                                        mCallback_internal.onMediaCodecFrame(1, mConfig.getVideoWidth(), mOutBuffer, mOutBufferInfo);
                                    }
                                } else
                                {
                                    // Audio-only sessions send frames to the internal callback;
                                    // with video enabled, each muxer gets the frame through
                                    // putAudioFrame instead.
                                    if (is_videoenabled == false)
                                    {
                                        mOutBuffer.position(mOutBufferInfo.offset);
                                        mOutBuffer.limit(mOutBufferInfo.offset + mOutBufferInfo.size);

                                        if (mCallback_internal != null)
                                        {
                                            mCallback_internal.onMediaCodecFrame(1, mConfig.getVideoWidth(), mOutBuffer, mOutBufferInfo);
                                        }
                                    } else
                                    {
                                        for(VideoEncoderCore muxer : muxers)
                                        {
                                            muxer.putAudioFrame(mOutBuffer, mOutBufferInfo);
                                        }
                                    }
                                }

                                // The buffer goes back to the codec only after every consumer has
                                // returned, so consumers must finish with it or copy it during
                                // their call.
                                mMediaCodec.releaseOutputBuffer(mOutIndex, false);
                            } else if (mOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                            {
                                // Indices refer to the new array from this point on.
                                mOutBuffers = mMediaCodec.getOutputBuffers();
                                continue;
                            } else if (mOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                            {
                                mOutMediaFormat = mMediaCodec.getOutputFormat();

                                Log.i("audio enc. format=" + mOutMediaFormat.toString());

                                // Only the muxers listed now receive the format.
                                for(VideoEncoderCore muxer : muxers)
                                {
                                    muxer.putAudioFormat(mOutMediaFormat);
                                }
                            } else if (mOutIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                            {
                                if (VERBOSE)
                                {
                                    Log.e("audio enc. No buffer available...");
                                }
                                try
                                {
                                    // If sleep is interrupted, the catch clears the interrupt, so
                                    // the loop then stops through is_started, which release()
                                    // clears before it interrupts.
                                    Thread.sleep(50);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            } else
                            {
                                Log.e("Message: " + mOutIndex);
                                try
                                {
                                    Thread.sleep(50);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }

                    // Cleared as the thread's last step; release() waits for it before it stops
                    // the codec.
                    mThMuxerStarted = false;
                    Log.v("<=thread audio enc muxer");
                }
            });

            mThreadMuxer.start();
        }

        Log.v("<=start");

        return 0;
    }


    /**
     * Only clears the flag, so both threads leave at their next check. The codec, recorder,
     * effects and share stay open until release().
     */
    public int stop()
    {
        is_started = false;
        Log.v("<=stop");

        return 0;
    }


    /**
     * Stops the threads, then frees resources in order: codec after both threads have ended, then
     * the effects, recorder and audio share, and finally the muxer list.
     */
    public synchronized int release()
    {
        Log.v("=>release");

        //*******************
        // destroy capture *
        //*******************
        if ((mAudioRecord == null) && (mAudioShare_callback == null))
        {
            // Returns -1 when nothing was opened, for example when audio was disabled or start()
            // failed before creating a source; threads and codec are then left alone.
            Log.v("<=release 0");
            return -1;
        }

        // Clearing the flag before the interrupts lets both loops exit even if an interrupt is
        // swallowed by a sleep inside them.
        is_started = false;

        // The muxer thread is awaited first, then the encoder thread; each is polled every 100 ms
        // until its own exit flag drops.
        if (mThreadEncoder != null)
        {
            // audio
            mThreadEncoder.interrupt();
            if (mThreadMuxer != null)
            {
                mThreadMuxer.interrupt();

                while (mThMuxerStarted)
                {
                    try
                    {
                        Thread.sleep(100);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                Log.v("=release mThMuxer stopped");
            }

            while (mThEncoderStarted)
            {
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        Log.v("=release mThEncoder stopped");

        // Safe to stop only now: neither thread can still dequeue from or queue into the codec.
        if (mMediaCodec != null)
        {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }

        if (filterAEC != null)
        {
            filterAEC.release();
            filterAEC = null;
        }

        if (filterNS != null)
        {
            filterNS.release();
            filterNS = null;
        }

        if (filterAGC != null)
        {
            filterAGC.release();
            filterAGC = null;
        }

        // The recorder is stopped after the encoder thread has left, so no read() is in progress
        // when it is released.
        if (mAudioRecord != null)
        {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }

        // The share is stopped with the same callback object that started it; clearing the field
        // makes a second release() take the early return.
        if (mAudioShare_callback != null)
        {
            // audio share
            NorvivexCapture.stopAudioShare(mAudioShare_callback);
            mAudioShare_callback = null;
        }


        // Muxers have to be added again before the next session.
        clearMuxers();

        Log.v("<=release");

        return 0;
    }
}
