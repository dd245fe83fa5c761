/*
 * Tracks a started flag and recording settings; only start and stop change that flag, and the put
 * methods check it. setVideoParams only logs its arguments, leaving width, height and fps at their
 * defaults. setUrl and setAudioParams store the path and the audio flag.
 */
package com.norvivex.libcapture;

import com.norvivex.libcapture.streaming.mp4.AudioPacket;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;

import java.nio.ByteBuffer;

public class MediaRec {

    public static final String TAG = "MediaRec";
    public static final int LOG_LEVEL = 2;
    public MLog Log = new MLog(TAG, LOG_LEVEL);
    public boolean VERBOSE = false;
    public boolean is_started = false;
    public int width = 256;
    public int height = 144;
    public int fps = 25;
    public String rec_file = "/storage/sdcard0/DCIM/file_test.mp4";
    public boolean is_audio_enabled = false;

    public MediaRec() {
        Log.v("=>MediaRec");
    }

    public boolean isStarted() {
        return is_started;
    }

    /**
     * Repeated calls return 0 at once without logging; the do-while body runs exactly once.
     */
    public int start() {
        if (is_started) {
            return 0;
        }

        Log.v("=>start");

        do {
            is_started = true;
        } while (false);

        Log.v("<=start");

        return 0;
    }

    /**
     * Returns at once unless started.
     */
    public void stop() {
        if (!is_started) {
            return;
        }

        Log.v("=>stop");

        do {
            is_started = false;
        } while (false);

        Log.v("<=stop");
    }

    public void setUrl(String url) {
        rec_file = url;
    }

    public void setVideoParams(int width, int height, int fps, int bitrate) {
        Log.v("=setVideoParams width=" + width + " height=" + height + " fps=" + fps + " bitrate=" + bitrate);
    }

    public void setAudioParams(boolean enabled, int sample_rate, int channels, String codec) {
        is_audio_enabled = enabled;
    }

    /**
     * Logs only when started; the header buffer is not read.
     */
    public void putHeaderVideo(ByteBuffer aex_record_csd) {
        if (!is_started) {
            return;
        }
        Log.i("=>putHeaderVideo");

        Log.i("<=putHeaderVideo");
    }

    /**
     * Returns -1 before start and 0 once started; the frame is not read.
     */
    public int putVideo(VideoFrame video_frame) {
        int ok_len = 0;

        if (!is_started) {
            return -1;
        }

        return ok_len;
    }

    /**
     * Always returns 0; the started and audio checks lead to no action.
     */
    public int putAudio(AudioPacket audio_packet) {
        int ok_len = 0;

        if (is_started && !is_audio_enabled) {
        }

        return ok_len;
    }

    /**
     * Always returns false.
     */
    public boolean isHead() {
        return false;
    }
}
