/*
 * Listener for capture events: render state changes, duration progress with a completion flag,
 * camera surface readiness and resizing, and camera loss. It also receives encoded MediaCodec
 * buffers tagged by track index, plus video frames and audio packets.
 */
package com.norvivex.libcapture;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import com.norvivex.libcapture.streaming.mp4.AudioPacket;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;

import java.nio.ByteBuffer;

public interface InternalDataCallback {
    void onRenderStateChanged(int state);
    void onUpdateDuration(long duration_us, boolean is_complete);

    void onCameraSurfaceReady(SurfaceTexture surface_texture);
    void onCameraSurfaceChanged(SurfaceTexture surface_texture, int width, int height);

    void onCameraDied();

    void onMediaCodecFrame(int track_index, int flags, ByteBuffer buffer, MediaCodec.BufferInfo buffer_info);

    void onMediaFrameVideo(VideoFrame frame);
    void onMediaFrameAudio(AudioPacket packet);
}
