package com.norvivex.android.exoplayer2.source.rtp.extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.rtp.format.RtpAudioPayload;
import com.google.android.exoplayer2.source.rtp.format.RtpVideoPayload;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TrackIdGenerator;
import com.norvivex.flex.jni.OpusNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** RTP packets in, H.264 access units and PCM out, as the player's source runs the extractor. */
@RunWith(RobolectricTestRunner.class)
public class NorvivexRtpExtractorTest {
	static final byte[] START = {0, 0, 0, 1};
	static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x0c, (byte) 0xd9};
	static final byte[] PPS = {0x68, (byte) 0xcb, (byte) 0x83};

	@Test
	public void videoPacketsBecomeAccessUnitsFromTheFirstKeyFrame() throws Exception {
		NorvivexRtpExtractor extractor = new NorvivexRtpExtractor(1);
		Track output = videoOutput(extractor);

		byte[] idr = nal(0x65, 3000);
		byte[] p7 = nal(0x41, 300), p9 = nal(0x41, 200), p10 = nal(0x41, 250), idr11 = nal(0x65, 400);
		Packets in = new Packets();
		in.add(1, 0, true, nal(0x41, 100));             // before any key frame: dropped
		in.add(2, 1000, false, SPS);
		in.add(3, 1000, false, PPS);
		in.add(4, 1000, false, fuA(idr, 1, 1200, true, false)); // the IDR in three FU-A fragments
		in.add(5, 1000, false, fuA(idr, 1200, 2400, false, false));
		in.add(6, 1000, true, fuA(idr, 2400, idr.length, false, true));
		in.add(7, 4000, true, p7);
		in.add(9, 7000, true, p9);                      // 8 is lost
		in.add(10, 10000, true, p10);                   // so this P frame is dropped
		in.add(11, 13000, true, idr11);                 // until the next key frame
		in.add(12, 16000, true, nal(0x41, 10));

		readAll(extractor, in);

		assertEquals(MimeTypes.VIDEO_H264, output.format.sampleMimeType);
		assertEquals(4, output.samples.size());
		assertArrayEquals(concat(START, SPS, START, PPS, START, idr), output.samples.get(0));
		assertArrayEquals(concat(START, p7), output.samples.get(1));
		assertArrayEquals(concat(START, p9), output.samples.get(2));
		assertArrayEquals(concat(START, idr11), output.samples.get(3));
		assertEquals(Arrays.asList(C.BUFFER_FLAG_KEY_FRAME, 0, 0, C.BUFFER_FLAG_KEY_FRAME), output.flags);
		// microseconds from the first sample's 90 kHz timestamp
		assertEquals(Arrays.asList(0L, 33_333L, 66_666L, 133_333L), output.timesUs);
	}

	@Test
	public void sequenceNumberWrappingFrom65535To0IsNotALoss() throws Exception {
		NorvivexRtpExtractor extractor = new NorvivexRtpExtractor(1);
		Track output = videoOutput(extractor);

		byte[] idr = nal(0x65, 400), p1 = nal(0x41, 100), p2 = nal(0x41, 110), p3 = nal(0x41, 120);
		Packets in = new Packets();
		in.add(65534, 1000, true, idr);
		in.add(65535, 4000, true, p1);
		in.add(0, 7000, true, p2);                      // the 16-bit counter wraps: no packet is lost
		in.add(1, 10000, true, p3);
		in.add(2, 13000, true, nal(0x41, 10));          // its start closes the previous access unit

		readAll(extractor, in);

		assertEquals(4, output.samples.size());
		assertArrayEquals(concat(START, idr), output.samples.get(0));
		assertArrayEquals(concat(START, p2), output.samples.get(2));
		assertArrayEquals(concat(START, p3), output.samples.get(3));
	}

	@Test
	public void opusPacketsBecomePcmAndAnAudioOnlyStreamGetsAPlaceholderPicture() throws Exception {
		NorvivexRtpExtractor extractor = new NorvivexRtpExtractor(2);
		extractor.addTrack(new RtpVideoPayload(96, MimeTypes.VIDEO_H264, 90000), new TrackIdGenerator(0));
		extractor.addTrack(new RtpAudioPayload(100, MimeTypes.AUDIO_OPUS, 48000, 1), new TrackIdGenerator(1));
		Output outputs = new Output();
		extractor.addOutput(outputs, 0);
		extractor.addOutput(outputs, 1);

		// 16 Opus packets of 60 ms of a 440 Hz tone, as the capture's audio encoder makes them
		int encoder = OpusNative.EncoderCreate(48000, true, false);
		OpusNative.EncoderSetBitrate(encoder, 24000);
		Packets in = new Packets();
		short[] pcm = new short[2880];
		byte[] packet = new byte[1500];
		for (int p = 0; p < 16; p++) {
			for (int i = 0; i < pcm.length; i++)
				pcm[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * (p * 2880 + i) / 48000.0));
			int len = OpusNative.Encode(encoder, pcm, pcm.length, packet, packet.length);
			in.add(100, 500 + p, p * 2880L, true, Arrays.copyOf(packet, len));
		}
		OpusNative.EncoderDestroy(encoder);
		readAll(extractor, in);
		extractor.release();

		Track audio = outputs.tracks.get(C.TRACK_TYPE_AUDIO);
		assertEquals(MimeTypes.AUDIO_RAW, audio.format.sampleMimeType);
		assertEquals(48000, audio.format.sampleRate);
		assertEquals(16, audio.samples.size());
		assertEquals(900_000L, (long) audio.timesUs.get(15));
		// each packet becomes 2880 16-bit samples; the tone comes back: 440 Hz is 53 zero crossings in 60 ms
		ByteBuffer last = ByteBuffer.wrap(audio.samples.get(15)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(5760, last.remaining());
		int crossings = 0;
		long energy = 0;
		short prev = last.getShort(0);
		for (int i = 1; i < 2880; i++) {
			short v = last.getShort(2 * i);
			if ((prev < 0) != (v < 0)) crossings++;
			energy += (long) v * v;
			prev = v;
		}
		assertTrue("crossings " + crossings, crossings >= 48 && crossings <= 58);
		assertTrue("rms " + Math.sqrt(energy / 2880.0), Math.sqrt(energy / 2880.0) > 3000);

		// no video came: every 8th audio packet puts the extractor's placeholder picture on the video track
		Track video = outputs.tracks.get(C.TRACK_TYPE_VIDEO);
		assertEquals(1, video.samples.size());
		assertEquals(C.BUFFER_FLAG_KEY_FRAME, (int) video.flags.get(0));
		assertArrayEquals(concat(START, extractor.SPS, START, extractor.PPS, START, extractor.IDR), video.samples.get(0));
	}

	/** One H.264 track (payload type 96) on the extractor, and what its output receives. */
	static Track videoOutput(NorvivexRtpExtractor extractor) throws Exception {
		extractor.addTrack(new RtpVideoPayload(96, MimeTypes.VIDEO_H264, 90000), new TrackIdGenerator(0));
		Output outputs = new Output();
		extractor.addOutput(outputs, 0);
		return outputs.tracks.get(C.TRACK_TYPE_VIDEO);
	}

	static void readAll(NorvivexRtpExtractor extractor, Packets in) throws Exception {
		PositionHolder position = new PositionHolder();
		while (extractor.read(in, position) != Extractor.RESULT_END_OF_INPUT) {
			// one packet a read
		}
	}

	static byte[] nal(int header, int size) {
		byte[] n = new byte[size];
		n[0] = (byte) header;
		for (int i = 1; i < size; i++) n[i] = (byte) (i * 13 + 5);
		return n;
	}

	/** The FU-A packet carrying nal[from, to) (from > 0; the NAL header goes into the FU bytes). */
	static byte[] fuA(byte[] nal, int from, int to, boolean start, boolean end) {
		byte[] p = new byte[2 + to - from];
		p[0] = (byte) ((nal[0] & 0xE0) | 28);
		p[1] = (byte) ((nal[0] & 0x1F) | (start ? 0x80 : 0) | (end ? 0x40 : 0));
		System.arraycopy(nal, from, p, 2, to - from);
		return p;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** RTP packets, one per read. */
	static class Packets implements ExtractorInput {
		final ArrayDeque<byte[]> packets = new ArrayDeque<>();

		void add(int seq, long ts, boolean marker, byte[] payload) {
			add(96, seq, ts, marker, payload);
		}

		void add(int payloadType, int seq, long ts, boolean marker, byte[] payload) {
			ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
			b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) seq).putInt((int) ts).putInt(0x1234);
			b.put(payload);
			packets.add(b.array());
		}

		@Override
		public int read(byte[] target, int offset, int length) {
			byte[] p = packets.poll();
			if (p == null) return C.RESULT_END_OF_INPUT;
			System.arraycopy(p, 0, target, offset, p.length);
			return p.length;
		}
	}

	/** Collects the samples of the tracks, one Track per type. */
	static class Output implements ExtractorOutput {
		final Map<Integer, Track> tracks = new HashMap<>();

		@Override
		public TrackOutput track(int id, int type) {
			Track t = new Track();
			tracks.put(type, t);
			return t;
		}

		@Override
		public void endTracks() {
		}

		@Override
		public void seekMap(SeekMap seekMap) {
		}
	}

	static class Track implements TrackOutput {
		Format format;
		final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		final List<byte[]> samples = new ArrayList<>();
		final List<Integer> flags = new ArrayList<>();
		final List<Long> timesUs = new ArrayList<>();

		@Override
		public void format(Format format) {
			this.format = format;
		}

		@Override
		public void sampleData(ParsableByteArray data, int length) {
			pending.write(data.data, data.getPosition(), length);
			data.skipBytes(length);
		}

		@Override
		public void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData) {
			assertEquals(pending.size(), size);
			samples.add(pending.toByteArray());
			pending.reset();
			this.flags.add(flags);
			timesUs.add(timeUs);
		}
	}
}
