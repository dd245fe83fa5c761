package com.norvivex.android.exoplayer2.source.norvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.norvivex.flex.jni.OpusNative;
import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.libcapture.PushStreaming;
import com.norvivex.libcapture.streaming.mp4.AudioPacket;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player built the way the video screens build it plays what another user's capture sends: the
 * capture's packetizer (PushStreaming) streams H.264 and Opus to the address the player's client
 * announced to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NorvivexMediaSourceTest {
	static final byte[] START = {0, 0, 0, 1};
	static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x0c, (byte) 0xd9, 0x01, 0x41};
	static final byte[] PPS = {0x68, (byte) 0xcb, (byte) 0x83, (byte) 0xcb, 0x20};

	@Test
	public void thePlayerPlaysWhatAnotherCaptureSends() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		UdpDataSource.mediaConnection = null;
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
		SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, new DefaultRenderersFactory(context), trackSelector);
		List<Integer> states = new CopyOnWriteArrayList<>();
		List<TrackGroupArray> trackChanges = new CopyOnWriteArrayList<>();
		player.addListener(new Player.EventListener() {
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				states.add(playbackState);
			}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
				trackChanges.add(trackGroups);
			}
		});
		player.setPlayWhenReady(true);
		player.prepareAsync(new NorvivexMediaSource.Factory(NorvivexDefaultClient.factory().setNatMethod(1))
				.createMediaSource(Uri.parse("norvivex://127.0.0.1:" + server.getLocalPort())), true, false);

		// the client's NAT packet tells the server where the player listens
		DatagramPacket nat = new DatagramPacket(new byte[64], 64);
		server.receive(nat);
		assertEquals(0, (nat.getData()[0] >> 5) & 7);

		// a voice packet on the same port is no video and is skipped, though it holds an RTP packet
		byte[] voice = new byte[64];
		PacketDataStream pds = new PacketDataStream(voice);
		voice[0] = (byte) (4 << 5);
		pds.skip(1);
		pds.writeLong(9);
		pds.writeLong(1);
		pds.writeLong(20);
		System.arraycopy(new byte[] {(byte) 0x80, 100, 0, 1}, 0, voice, pds.size(), 4);
		server.send(new DatagramPacket(voice, pds.size() + 20, nat.getSocketAddress()));

		PushStreaming sender = new PushStreaming();
		sender.setUrl("127.0.0.1:" + nat.getPort());
		sender.setNORVIVEXSessionId(9);
		sender.setVideoParams(176, 144, 15, 300);
		sender.setAudioParams(true, 48000, 0x1208, "audio/opus");
		assertEquals(0, sender.start());
		sender.putHeaderVideo(ByteBuffer.wrap(concat(START, SPS, START, PPS)), null);
		int encoder = OpusNative.EncoderCreate(48000, true, false);
		for (int i = 0; i < 10; i++) {
			if (i < 5) sender.putVideo(frame(i == 0 ? 0x65 : 0x41, i == 0 ? 6000 : 700, i * 60L, i == 0));
			sender.putAudio(opus(encoder, i * 60L));
		}

		DecoderCounters video = player.getVideoDecoderCounters(), audio = player.getAudioDecoderCounters();
		// the key frame and three P frames are complete; the last P frame waits for the next timestamp
		waitFor(() -> video.renderedOutputBufferCount == 4 && audio.renderedOutputBufferCount == 10);
		Thread.sleep(100);
		assertEquals(10, audio.renderedOutputBufferCount);
		assertEquals(MimeTypes.VIDEO_H264, player.getVideoFormat().sampleMimeType);
		assertEquals(MimeTypes.AUDIO_RAW, player.getAudioFormat().sampleMimeType);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(states.contains(Player.STATE_READY));
		assertEquals(2, trackChanges.get(trackChanges.size() - 1).length);

		// the screens turn video off through the track selector: video samples are skipped from then on
		DefaultTrackSelector.MappedTrackInfo mapped = trackSelector.getCurrentMappedTrackInfo();
		assertEquals(C.TRACK_TYPE_VIDEO, player.getRendererType(0));
		assertEquals(1, mapped.getTrackGroups(0).length);
		assertEquals(1, mapped.getTrackGroups(1).length);
		assertEquals(0, mapped.getTrackGroups(2).length);
		trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(0, true));
		sender.putVideo(frame(0x41, 500, 600, false));
		sender.putVideo(frame(0x41, 500, 660, false));
		waitFor(() -> video.skippedOutputBufferCount == 2);
		assertEquals(4, video.renderedOutputBufferCount);

		OpusNative.EncoderDestroy(encoder);
		sender.stop();
		player.release();
		server.close();
	}

	static VideoFrame frame(int nalHeader, int size, long ptsMs, boolean key) {
		byte[] f = new byte[size];
		f[3] = 1;
		f[4] = (byte) nalHeader;
		for (int i = 5; i < size; i++) f[i] = (byte) (i * 11 + 3);
		VideoFrame v = new VideoFrame();
		v.buffer = ByteBuffer.wrap(f);
		v.pts = ptsMs;
		v.is_key = key;
		return v;
	}

	static AudioPacket opus(int encoder, long ptsMs) {
		short[] pcm = new short[2880];
		for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 48000.0));
		byte[] out = new byte[1500];
		int len = OpusNative.Encode(encoder, pcm, pcm.length, out, out.length);
		AudioPacket a = new AudioPacket();
		a.buffer = ByteBuffer.wrap(Arrays.copyOf(out, len));
		a.pts = ptsMs;
		return a;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.holds(); i++) Thread.sleep(10);
		assertTrue(condition.holds());
	}

	static byte[] concat(byte[]... parts) {
		ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts) b.put(p);
		return b.array();
	}
}
