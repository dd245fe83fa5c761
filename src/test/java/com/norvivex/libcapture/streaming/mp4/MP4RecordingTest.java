package com.norvivex.libcapture.streaming.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.norvivex.libcapture.streaming.rtp.AACADTSPacketizer;
import com.norvivex.libcapture.streaming.rtp.H264Packetizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The packetizers read the encoders' output (MP4-framed H.264 and ADTS AAC), send it as RTP and
 * record it through the MP4 muxer; the file holds both tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class MP4RecordingTest {
	static final byte[] SPS = hex("6742c00cd90141fa1000000300100000030020f142a480");
	static final byte[] PPS = hex("68cb83cb20");

	@Test
	public void packetizedVideoAndAudioAreRecordedAsAnMp4File() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getCacheDir(), "clip_HRV.mp4");
		MP4Muxj mux = new MP4Muxj(MP4Muxj.MP4MUX_TYPE_HRV, context);
		mux.SetFile(file.getPath());
		mux.start(0);
		DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		rtp.setSoTimeout(5000);

		H264Packetizer video = new H264Packetizer();
		video.mp4muxHRV = mux;
		video.mconfig = new MP4Config(Base64.encodeToString(SPS, Base64.NO_WRAP), Base64.encodeToString(PPS, Base64.NO_WRAP), "42c00c");
		video.setDestination(InetAddress.getLoopbackAddress(), rtp.getLocalPort(), rtp.getLocalPort() + 1);
		PipedOutputStream videoEncoder = new PipedOutputStream();
		video.setInputStream(new PipedInputStream(videoEncoder, 1 << 20));
		DatagramSocket audioRtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		AACADTSPacketizer audio = new AACADTSPacketizer();
		audio.mp4muxHRV = mux;
		audio.setDestination(InetAddress.getLoopbackAddress(), audioRtp.getLocalPort(), audioRtp.getLocalPort());
		PipedOutputStream audioEncoder = new PipedOutputStream();
		audio.setInputStream(new PipedInputStream(audioEncoder, 1 << 16));
		long start = SystemClock.elapsedRealtime();
		video.start(start);
		audio.start(start);

		// the recorder's MP4 output: header atoms, then length-prefixed NAL units in mdat; a P frame
		// before the first key frame is skipped. A frame is written 40 ms after the one before.
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			byte[] f = nal(i == 0 || i == 3 ? 0x65 : 0x41, i == 0 ? 3000 : 500 + i);
			frames.add(f);
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			videoEncoder.write(i > 0 ? f : concat("\0\0\0\030ftypisom\0\0\0\0isomavc1\0\0\0\010free\0\0\0\0mdat".getBytes("ISO-8859-1"), nal(0x41, 400), f));
			videoEncoder.flush();
			for (int k = 0; k < 400 && video.stat_list_frames.size() <= i; k++) Thread.sleep(5);
			assertEquals(i + 1, video.stat_list_frames.size());
		}
		for (int i = 0; i < 5; i++)
			audioEncoder.write(adts(200 + i));
		audioEncoder.flush();
		for (int k = 0; k < 400 && mux.mAudioSamples.size() < 5; k++) Thread.sleep(5);
		assertEquals(5, mux.mAudioSamples.size());
		// pausing flushes the queued frames to the muxer; a last frame wakes the packetizer
		Thread pause = new Thread(video::pause);
		pause.start();
		while (video.m_state != 1) Thread.sleep(5);
		ShadowSystemClock.advanceBy(Duration.ofMillis(40));
		videoEncoder.write(nal(0x41, 300));
		videoEncoder.flush();
		pause.join(5000);
		video.stop();
		audio.stop();
		mux.stop();

		// RTP went out too: the 3000-byte key frame first, in FU-A fragments; each AAC frame behind an
		// AU header with its size (RFC 3640)
		DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
		rtp.receive(packet);
		assertEquals(96, packet.getData()[1] & 0x7F);
		assertEquals(28, packet.getData()[12] & 0x1F);
		assertEquals(0x85, packet.getData()[13] & 0xFF);
		audioRtp.setSoTimeout(5000);
		audioRtp.receive(packet);
		assertEquals(12 + 4 + 200, packet.getLength());
		assertEquals(200, ((packet.getData()[14] & 0xFF) << 5) | ((packet.getData()[15] & 0xFF) >> 3));
		rtp.close();
		audioRtp.close();

		ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		assertEquals("ftyp", type(mp4, 0));
		int mdat = box(mp4, 0, "mdat");
		int moov = box(mp4, 0, "moov");
		assertEquals(mp4.limit(), moov + mp4.getInt(moov));
		List<Integer> traks = boxes(mp4, moov, "trak");
		assertEquals(2, traks.size());

		int vstbl = path(mp4, traks.get(0), "mdia", "minf", "stbl");
		int avc1 = path(mp4, vstbl, "stsd") + 16;
		assertEquals("avc1", type(mp4, avc1));
		assertEquals(320, mp4.getShort(avc1 + 32));
		assertEquals(240, mp4.getShort(avc1 + 34));
		int avcC = avc1 + 86;
		assertEquals("avcC", type(mp4, avcC));
		assertArrayEquals(SPS, Arrays.copyOfRange(mp4.array(), avcC + 16, avcC + 16 + SPS.length));
		int stsz = path(mp4, vstbl, "stsz");
		assertEquals(6, mp4.getInt(stsz + 16));
		int stco = path(mp4, vstbl, "stco");
		// each sample is the frame's NAL unit with a 4-byte length, inside mdat
		for (int i = 0; i < 6; i++) {
			int offset = mp4.getInt(stco + 16 + 4 * i);
			assertTrue(offset > mdat && offset < moov);
			assertEquals(frames.get(i).length, mp4.getInt(stsz + 20 + 4 * i));
			assertArrayEquals(frames.get(i), Arrays.copyOfRange(mp4.array(), offset, offset + frames.get(i).length));
		}
		int stss = path(mp4, vstbl, "stss");
		assertEquals(2, mp4.getInt(stss + 12));
		assertEquals(1, mp4.getInt(stss + 16));
		assertEquals(4, mp4.getInt(stss + 20));
		// 40 ms between frames: 3600 ticks of 90 kHz
		int stts = path(mp4, vstbl, "stts");
		assertEquals(1, mp4.getInt(stts + 12));
		assertEquals(6, mp4.getInt(stts + 16));
		assertEquals(3600, mp4.getInt(stts + 20));

		int astbl = path(mp4, traks.get(1), "mdia", "minf", "stbl");
		int mp4a = path(mp4, astbl, "stsd") + 16;
		assertEquals("mp4a", type(mp4, mp4a));
		assertEquals(1, mp4.getShort(mp4a + 24));
		assertEquals(16000, mp4.getInt(mp4a + 32) >>> 16);
		int esds = mp4a + 36;
		assertEquals("esds", type(mp4, esds));
		byte[] e = Arrays.copyOfRange(mp4.array(), esds, esds + mp4.getInt(esds));
		// AudioSpecificConfig: AAC LC, 16 kHz, mono
		assertEquals(0x1408, indexOfConfig(e));
		int astsz = path(mp4, astbl, "stsz");
		assertEquals(5, mp4.getInt(astsz + 16));
		assertEquals(202, mp4.getInt(astsz + 20 + 4 * 2));
	}

	/** The length-prefixed NAL unit as MediaRecorder writes it into mdat. */
	static byte[] nal(int header, int size) {
		ByteBuffer b = ByteBuffer.allocate(4 + size);
		b.putInt(size).put((byte) header);
		while (b.hasRemaining()) b.put((byte) 0x11);
		return b.array();
	}

	/** An ADTS frame: AAC LC, 16 kHz (index 8), mono, no CRC, with payload bytes of payload. */
	static byte[] adts(int payload) {
		int length = 7 + payload;
		byte[] f = new byte[length];
		f[0] = (byte) 0xFF;
		f[1] = (byte) 0xF1;
		f[2] = (byte) ((1 << 6) | (8 << 2));
		f[3] = (byte) ((1 << 6) | (length >> 11));
		f[4] = (byte) (length >> 3);
		f[5] = (byte) (((length & 7) << 5) | 0x1F);
		f[6] = (byte) 0xFC;
		for (int i = 7; i < length; i++) f[i] = (byte) (0x20 + i % 64);
		return f;
	}

	static byte[] concat(byte[]... parts) {
		ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts) b.put(p);
		return b.array();
	}

	static int indexOfConfig(byte[] esds) {
		for (int i = 0; i + 3 < esds.length; i++)
			if (esds[i] == 5 && esds[i + 1] == 2) return ((esds[i + 2] & 0xFF) << 8) | (esds[i + 3] & 0xFF);
		return -1;
	}

	static String type(ByteBuffer b, int at) {
		return new String(b.array(), at + 4, 4);
	}

	/** The child boxes of the given type in the box at parent (0: the file). */
	static List<Integer> boxes(ByteBuffer b, int parent, String type) {
		int start = parent == 0 ? 0 : parent + 8;
		int end = parent == 0 ? b.limit() : parent + b.getInt(parent);
		List<Integer> found = new ArrayList<>();
		for (int at = start; at + 8 <= end; at += b.getInt(at)) {
			if (type(b, at).equals(type)) found.add(at);
			if (b.getInt(at) < 8) break;
		}
		return found;
	}

	static int box(ByteBuffer b, int parent, String type) {
		List<Integer> found = boxes(b, parent, type);
		assertEquals(type, 1, found.size());
		return found.get(0);
	}

	/** The box reached from box through one child of each type. */
	static int path(ByteBuffer b, int box, String... types) {
		for (String t : types) box = box(b, box, t);
		return box;
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
