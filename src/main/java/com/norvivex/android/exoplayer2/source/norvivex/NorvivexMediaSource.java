package com.norvivex.android.exoplayer2.source.norvivex;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.rtp.format.RtpAudioPayload;
import com.google.android.exoplayer2.source.rtp.format.RtpVideoPayload;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.TrackIdGenerator;
import com.norvivex.android.exoplayer2.source.rtp.extractor.NorvivexRtpExtractor;

import java.io.IOException;

/**
 * The live stream of a norvivex://host:port URI: H.264 video (payload type 96, 90 kHz) and Opus
 * audio (48 kHz, mono) as PushStreaming sends them, received by a NorvivexDefaultClient and
 * extracted by NorvivexRtpExtractor. The path "/audio" asks for the audio track alone.
 */
public final class NorvivexMediaSource implements MediaSource {
	public static final String AUDIO_ONLY_PATH = "/audio";
	public static final int PAYLOAD_TYPE_VIDEO = 96;
	public static final int PAYLOAD_TYPE_AUDIO = 100;
	public static final int VIDEO_CLOCK_RATE = 90000;
	public static final int AUDIO_CLOCK_RATE = 48000;
	public static final int AUDIO_CHANNELS = 1;

	public static final class Factory {
		private final NorvivexDefaultClient.Factory clientFactory;

		public Factory(NorvivexDefaultClient.Factory clientFactory) {
			this.clientFactory = clientFactory;
		}

		public NorvivexMediaSource createMediaSource(Uri uri) {
			return new NorvivexMediaSource(uri, clientFactory);
		}
	}

	private final Uri uri;
	private final NorvivexDefaultClient.Factory clientFactory;
	private final PositionHolder positionHolder = new PositionHolder();
	private volatile NorvivexDefaultClient client;
	private volatile NorvivexRtpExtractor extractor;
	private ExtractorInput input;

	private NorvivexMediaSource(Uri uri, NorvivexDefaultClient.Factory clientFactory) {
		this.uri = uri;
		this.clientFactory = clientFactory;
	}

	public Uri getUri() {
		return uri;
	}

	@Override
	public synchronized void prepareSource(ExtractorOutput output) throws IOException {
		final NorvivexDefaultClient c = clientFactory.create(uri);
		c.open();
		boolean audioOnly = AUDIO_ONLY_PATH.equals(uri.getPath());
		NorvivexRtpExtractor e = new NorvivexRtpExtractor(audioOnly ? 1 : 2);
		if (!audioOnly) {
			e.addTrack(new RtpVideoPayload(PAYLOAD_TYPE_VIDEO, MimeTypes.VIDEO_H264, VIDEO_CLOCK_RATE),
					new TrackIdGenerator(0));
		}
		e.addTrack(new RtpAudioPayload(PAYLOAD_TYPE_AUDIO, MimeTypes.AUDIO_OPUS, AUDIO_CLOCK_RATE, AUDIO_CHANNELS),
				new TrackIdGenerator(1));
		for (int i = 0; i < e.trackCount; i++)
			e.addOutput(output, i);
		input = new ExtractorInput() {
			@Override
			public int read(byte[] target, int offset, int length) throws IOException {
				int n = c.read(target, offset, length);
				return n < 0 ? C.RESULT_END_OF_INPUT : n;
			}
		};
		client = c;
		extractor = e;
	}

	@Override
	public boolean continueLoading() throws IOException, InterruptedException {
		NorvivexRtpExtractor e = extractor;
		return e != null && e.read(input, positionHolder) != Extractor.RESULT_END_OF_INPUT;
	}

	@Override
	public synchronized void releaseSource() {
		if (client != null) {
			client.close();
			client = null;
		}
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
	}
}
