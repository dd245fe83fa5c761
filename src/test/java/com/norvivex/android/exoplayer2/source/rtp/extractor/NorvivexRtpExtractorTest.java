package com.norvivex.android.exoplayer2.source.rtp.extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.rtp.format.RtpVideoPayload;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TrackIdGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RTP packets in, H.264 access units out, as the player's source runs the extractor. */
@RunWith(RobolectricTestRunner.class)
public class NorvivexRtpExtractorTest {
	static final byte[] START = {0, 0, 0, 1};
	static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x0c, (byte) 0xd9};
	static final byte[] PPS = {0x68, (byte) 0xcb, (byte) 0x83};

	@Test
	public void videoPacketsBecomeAccessUnitsFromTheFirstKeyFrame() throws Exception {
		NorvivexRtpExtractor extractor = new NorvivexRtpExtractor(1);
		extractor.addTrack(new RtpVideoPayload(96, MimeTypes.VIDEO_H264, 90000), new TrackIdGenerator(0));
		Output output = new Output();
		extractor.addOutput(output, 0);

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

		PositionHolder position = new PositionHolder();
		while (extractor.read(in, position) != Extractor.RESULT_END_OF_INPUT) {
			// one packet a read
		}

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
			ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
			b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) seq).putInt((int) ts).putInt(0x1234);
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

	static class Output implements ExtractorOutput, TrackOutput {
		Format format;
		final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		final List<byte[]> samples = new ArrayList<>();
		final List<Integer> flags = new ArrayList<>();
		final List<Long> timesUs = new ArrayList<>();

		@Override
		public TrackOutput track(int id, int type) {
			assertEquals(C.TRACK_TYPE_VIDEO, type);
			return this;
		}

		@Override
		public void endTracks() {
		}

		@Override
		public void seekMap(SeekMap seekMap) {
		}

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
