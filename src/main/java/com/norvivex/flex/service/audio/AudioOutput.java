package com.norvivex.flex.service.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.ptt.PttManagerImpl;

import io.reactivex.subjects.BehaviorSubject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the voice of other users: incoming packets go to one AudioUser (jitter buffer and Opus
 * decoder) per session; while any of them has data, this thread mixes nothing but writes each
 * user's 60 ms frame to its track of an AudioTrackPool on the audio manager's stream. A user whose
 * buffer stays dry is dropped and reported passive. Stored voice (history) is fed through the same
 * path by CompositeHistoryThread.
 */
public class AudioOutput implements Runnable, AudioOutputHost, AudioUser.PacketReadyHandler {

    public static final String TAG = "AudioOutput";
    public static final int FRAME_SIZE = 2880;

    /** Which stream the voice track plays on, for the PTT screen. */
    public static final BehaviorSubject<String> trackBehavior = BehaviorSubject.create();

    private final Context ctx;
    private final Map<Integer, AudioUser> users = new LinkedHashMap<>();
    private final Map<Integer, AudioUser> playing = new LinkedHashMap<>();
    private final short[] pcm = new short[FRAME_SIZE];
    private volatile boolean running = true;
    private CompositeHistoryThread history;
    private AudioTrackPool pool;
    private int poolStream = -1;

    public AudioOutput(Context ctx) {
        this.ctx = ctx;
    }

    /** A voice packet of session; the stream stands at its header byte. */
    public void addFrameToBuffer(int session, PacketDataStream pds, int flag) {
        AudioUser user;
        synchronized (users) {
            user = users.get(session);
            if (user == null) {
                user = new AudioUser(session);
                users.put(session, user);
            }
        }
        user.addFrameToBuffer(pds, this);
    }

    /** Forgets the buffered voice of a user, e.g. when the floor moves to it. */
    public void cleanUser(int session) {
        synchronized (users) {
            AudioUser user = users.get(session);
            if (user != null) {
                user.reset();
            }
            playing.remove(session);
        }
    }

    @Override
    public void packetReady(AudioUser source, int serverId) {
        synchronized (users) {
            playing.put(source.getUser(), source);
            users.notifyAll();
        }
    }

    @Override
    public void setTalkState(int user, int state) {
        PttManager pttManager = ServiceManagers.get(PttManager.class);
        if (pttManager instanceof PttManagerImpl) {
            ((PttManagerImpl) pttManager).talkStateChanged(user, state);
        }
    }

    public void playAudio(AudioObject audioObject, PlaybackCallback callback) {
        playStopHistory();
        history = new CompositeHistoryThread(audioObject, this, callback);
        history.start();
    }

    public void playStopHistory() {
        CompositeHistoryThread h = history;
        history = null;
        if (h != null) {
            try {
                h.stopPlaying();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void stop() {
        running = false;
        playStopHistory();
        synchronized (users) {
            users.notifyAll();
        }
    }

    private NorvivexAudioManager audioManager() {
        return ServiceManagers.get(NorvivexAudioManager.class);
    }

    private AudioTrackPool trackPool() {
        NorvivexAudioManager am = audioManager();
        int stream = am != null ? am.getVolumeControlStream() : AudioManager.STREAM_MUSIC;
        if (pool == null || stream != poolStream) {
            if (pool != null) {
                pool.release();
            }
            int min = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            pool = new AudioTrackPool(stream, 48000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_SIZE * 4), AudioTrack.MODE_STREAM);
            poolStream = stream;
            trackBehavior.onNext("voice: stream " + stream);
        }
        return pool;
    }

    private void setPlaying(boolean on) {
        NorvivexAudioManager am = audioManager();
        if (am != null && am.isPlayingOutput() != on) {
            am.setPlayingOutput(on);
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                AudioUser[] active;
                synchronized (users) {
                    while (running && playing.isEmpty()) {
                        setPlaying(false);
                        if (pool != null) {
                            pool.stop();
                        }
                        users.wait();
                    }
                    active = playing.values().toArray(new AudioUser[0]);
                }
                if (!running) {
                    break;
                }
                setPlaying(true);
                AudioTrackPool tracks = trackPool();
                long start = System.currentTimeMillis();
                for (AudioUser user : active) {
                    if (user.hasFrame()) {
                        float[] frame = user.lastFrame;
                        for (int i = 0; i < FRAME_SIZE; i++) {
                            float f = Math.max(-1f, Math.min(1f, frame[i]));
                            pcm[i] = (short) (f * Short.MAX_VALUE);
                        }
                        tracks.write(user.getUser(), pcm, 0, FRAME_SIZE);
                    } else {
                        synchronized (users) {
                            playing.remove(user.getUser());
                        }
                        setTalkState(user.getUser(), STATE_PASSIVE);
                    }
                }
                // One frame every 60 ms, however fast the tracks take it.
                long left = 60 - (System.currentTimeMillis() - start);
                if (left > 0) {
                    Thread.sleep(left);
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "interrupted");
        } finally {
            setPlaying(false);
            if (pool != null) {
                pool.release();
            }
        }
    }
}
