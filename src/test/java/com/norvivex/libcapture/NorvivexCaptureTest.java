package com.norvivex.libcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodec;
import android.os.Looper;

import com.norvivex.flex.jni.OpusNative;
import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.libcapture.recordmc.TextureMovieEncoder;
import com.norvivex.libcapture.recordmc.VideoEncoderCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A capture opened with a streaming config, started the way the video screens start it, gets
 * the encoder's output through its InternalDataCallback and sends it to the server as NORVIVEX
 * packets carrying RTP. The test is the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NorvivexCaptureTest {
	static final byte[] SPS = hex("6742c00cd90141fa1000000300100000030020f142a480");
	static final byte[] PPS = hex("68cb83cb20");
	static final long SESSION_ID = 77;

	DatagramSocket server;
	NorvivexCapture capture;
	final List<Integer> statuses = new CopyOnWriteArrayList<>();
	long ptsBaseUs;

	@Before
	public void server() throws Exception {
		server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		ptsBaseUs = System.nanoTime() / 1000;
	}

	/** Opens a capture of the mode with the screens' streaming settings and starts it. */
	void openAndStart(NorvivexCaptureConfig.CaptureModes mode) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		capture = new NorvivexCapture(activity, null);
		activity.setContentView(capture);

		NorvivexCaptureConfig config = new NorvivexCaptureConfig();
		config.setCaptureMode(mode.val());
		config.setCaptureSource(NorvivexCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val());
		config.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_320x240);
		config.setAudioFormat("audio/opus");
		config.setAudioSamplingRate(48000);
		config.setAudioChannels(1);
		config.setAudioBitrate(24);
		config.setUrl("127.0.0.1:" + server.getLocalPort());
		config.setNORVIVEXSessionId(SESSION_ID);
		assertEquals(0, capture.open(config, new NorvivexCaptureCallback() {
			@Override
			public int onCaptureReceiveData(ByteBuffer buf, int type, int buf_size, long pts) {
				return 0;
			}

			@Override
			public int onCaptureStatus(int status) {
				statuses.add(status);
				return 0;
			}
		}));
		capture.start();
		// the off-screen surface reports ready through the main looper; recording starts then
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NorvivexCapture.CaptureState.Started, capture.getState());
	}

	@After
	public void close() {
		capture.stop();
		capture.close();
		server.close();
	}

	@Test
	public void encodedFramesLeaveAsRtpPacketsOfTheSession() throws Exception {
		openAndStart(NorvivexCaptureConfig.CaptureModes.PP_MODE_VIDEO);
		assertTrue(statuses.contains(NorvivexCapture.CaptureNotifyCodes.CAP_SURFACE_CREATED.value));
		byte[] early = frame(0x41, 500);
		byte[] key = frame(0x65, 6000);
		byte[] p1 = frame(0x41, 800);
		byte[] p2 = frame(0x41, 900);

		// a frame before the codec config cannot be decoded and is dropped
		encoderOutput(early, 0, 0);
		encoderOutput(concat(new byte[] {0, 0, 0, 1}, SPS, new byte[] {0, 0, 0, 1}, PPS), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
		encoderOutput(key, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0);
		encoderOutput(p1, 0, 40_000);
		encoderOutput(p2, 0, 80_000);

		Rtp sps = receive(), pps = receive();
		assertArrayEquals(SPS, sps.payload);
		assertArrayEquals(PPS, pps.payload);
		// the 6000-byte key frame is cut into FU-A fragments; the last one has the end bit and the marker
		ByteBuffer keyNal = ByteBuffer.allocate(key.length);
		keyNal.put((byte) 0x65);
		Rtp fragment;
		do {
			fragment = receive();
			assertEquals(28, fragment.payload[0] & 0x1F);
			assertEquals(5, fragment.payload[1] & 0x1F);
			keyNal.put(fragment.payload, 2, fragment.payload.length - 2);
		} while ((fragment.payload[1] & 0x40) == 0);
		assertTrue(fragment.marker);
		assertArrayEquals(Arrays.copyOfRange(key, 4, key.length), Arrays.copyOf(keyNal.array(), keyNal.position()));

		Rtp first = receive(), second = receive();
		assertArrayEquals(Arrays.copyOfRange(p1, 4, p1.length), first.payload);
		assertArrayEquals(Arrays.copyOfRange(p2, 4, p2.length), second.payload);
		assertTrue(first.marker && second.marker);
		// 90 kHz timestamps from the frames' pts; sequence numbers without a gap
		assertEquals(sps.timestamp, fragment.timestamp);
		assertEquals(3600, first.timestamp - sps.timestamp);
		assertEquals(7200, second.timestamp - sps.timestamp);
		assertEquals(1, (second.sequence - first.sequence) & 0xFFFF);
		for (Rtp r : new Rtp[] {sps, first, second}) {
			assertEquals(96, r.payloadType);
			assertEquals(SESSION_ID, r.session);
			assertEquals((int) SESSION_ID, r.ssrc);
		}
	}

	@Test
	public void bitrateChangesReachTheRunningEncoder() throws Exception {
		openAndStart(NorvivexCaptureConfig.CaptureModes.PP_MODE_VIDEO);
		TextureMovieEncoder encoder = capture.offscreenRenderer.mVideoEncoderMain;
		VideoEncoderCore core = waitForEncoder(encoder);
		assertEquals(1000 * 1000, core.mBitRate);

		capture.applyVideoBitrate(700, false);
		waitForBitrate(core, 700_000);
		assertEquals(700, capture.getConfig().getVideoBitrate());

		// adaptive bitrate: a send queue backlog lowers the encoder's bitrate, down to the 400 kbit/s
		// floor, when the bandwidth measured over at least 5 s is lower; the configured bitrate stays
		encoderOutput(concat(new byte[] {0, 0, 0, 1}, SPS, new byte[] {0, 0, 0, 1}, PPS), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
		encoderOutput(frame(0x65, 30000), MediaCodec.BUFFER_FLAG_KEY_FRAME, 0);
		backlog(1);
		assertEquals(700_000, core.mBitRate);

		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		backlog(100);
		waitForBitrate(core, 400_000);
		assertEquals(700, capture.getConfig().getVideoBitrate());
	}

	@Test
	public void aSecondStartAfterStopEncodesVideoAgain() throws Exception {
		// as push-to-video does on every press and release of the PTT
		openAndStart(NorvivexCaptureConfig.CaptureModes.PP_MODE_VIDEO);
		TextureMovieEncoder encoder = capture.offscreenRenderer.mVideoEncoderMain;
		VideoEncoderCore first = waitForEncoder(encoder);
		capture.stop();
		capture.start();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 500 && (encoder.mVideoEncoder == null || encoder.mVideoEncoder == first); i++) Thread.sleep(10);
		assertTrue(encoder.mVideoEncoder != null && encoder.mVideoEncoder != first);
	}

	/** While the video is off the frames pile up in the send queue; then the queue is worked off. */
	void backlog(int firstFrame) throws InterruptedException {
		capture.setVideoEnable(false);
		for (int i = firstFrame; i < firstFrame + 40; i++)
			encoderOutput(frame(0x41, 2000), 0, i * 33_000L);
		capture.setVideoEnable(true);
		while (capture.streamThread.listFrames_v.size() > 0) Thread.sleep(5);
		Thread.sleep(50);
	}

	@Test
	public void recordedAudioLeavesAsOpusRtpPackets() throws Exception {
		// the microphone hears a 440 Hz tone, at the pace of real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long sample;

			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
				ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < sizeInBytes / 2; i++, sample++)
					out.putShort((short) (10000 * Math.sin(2 * Math.PI * 440 * sample / 48000.0)));
				try {
					Thread.sleep(sizeInBytes / 96);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
		openAndStart(NorvivexCaptureConfig.CaptureModes.PP_MODE_AUDIO);

		int decoder = OpusNative.DecoderCreate(48000);
		float[] pcm = new float[2880];
		Rtp previous = null;
		for (int p = 0; p < 4; p++) {
			Rtp r = receive();
			assertEquals(100, r.payloadType);
			assertTrue(r.marker);
			assertEquals(SESSION_ID, r.session);
			if (previous != null) {
				// numbered in order; a frame the encoder drops under load leaves a gap, and buffers it takes
				// up late within one millisecond share their time stamp
				int step = (r.sequence - previous.sequence) & 0xFFFF;
				assertTrue("sequence step " + step, step >= 1 && step < 50);
				assertTrue(r.timestamp >= previous.timestamp);
			}
			previous = r;
			// 60 ms of Opus: 2880 samples of the tone, about 53 zero crossings
			assertEquals(2880, OpusNative.DecodeFloat(decoder, r.payload, r.payload.length, pcm, 2880, 0));
		}
		int crossings = 0;
		for (int i = 1; i < pcm.length; i++)
			if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
		assertTrue("crossings " + crossings, crossings >= 45 && crossings <= 60);
		OpusNative.DecoderDestroy(decoder);
		ShadowAudioRecord.clearSource();
	}

	VideoEncoderCore waitForEncoder(TextureMovieEncoder encoder) throws InterruptedException {
		for (int i = 0; i < 500 && encoder.mVideoEncoder == null; i++) Thread.sleep(10);
		assertTrue(encoder.mVideoEncoder != null);
		return encoder.mVideoEncoder;
	}

	static void waitForBitrate(VideoEncoderCore core, int bitrate) throws InterruptedException {
		for (int i = 0; i < 500 && core.mBitRate != bitrate; i++) Thread.sleep(10);
		assertEquals(bitrate, core.mBitRate);
	}

	/** What the H.264 encoder hands the capture for one output buffer. */
	void encoderOutput(byte[] data, int flags, long ptsOffsetUs) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		info.set(0, data.length, ptsBaseUs + ptsOffsetUs, flags);
		capture.onMediaCodecFrame(0, 320, ByteBuffer.wrap(data), info);
	}

	static byte[] frame(int nalHeader, int size) {
		byte[] f = new byte[size];
		f[3] = 1;
		f[4] = (byte) nalHeader;
		for (int i = 5; i < size; i++) f[i] = (byte) (i * 7 + 1);
		return f;
	}

	static class Rtp {
		long session;
		boolean marker;
		int payloadType, sequence, ssrc;
		long timestamp;
		byte[] payload;
	}

	/** One NORVIVEX packet: a type byte (0, video), session, sequence and length varints, then RTP. */
	Rtp receive() throws Exception {
		byte[] buf = new byte[8192];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			server.receive(packet);
		} catch (SocketTimeoutException e) {
			throw new AssertionError("no packet from the capture");
		}
		assertEquals(0, buf[0]);
		PacketDataStream pds = new PacketDataStream(buf);
		pds.skip(1);
		Rtp r = new Rtp();
		r.session = pds.readLong();
		pds.readLong();
		int length = (int) pds.readLong();
		ByteBuffer rtp = ByteBuffer.wrap(buf, pds.size(), length);
		assertEquals(packet.getLength(), pds.size() + length);
		assertEquals(0x80, rtp.get() & 0xFF);
		int b = rtp.get() & 0xFF;
		r.marker = (b & 0x80) != 0;
		r.payloadType = b & 0x7F;
		r.sequence = rtp.getShort() & 0xFFFF;
		r.timestamp = rtp.getInt() & 0xFFFFFFFFL;
		r.ssrc = rtp.getInt();
		r.payload = new byte[rtp.remaining()];
		rtp.get(r.payload);
		return r;
	}

	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) n += p.length;
		ByteBuffer b = ByteBuffer.allocate(n);
		for (byte[] p : parts) b.put(p);
		return b.array();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
