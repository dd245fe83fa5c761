package com.norvivex.libcapture.streaming.audio;

import android.content.Context;
import android.media.MediaRecorder;

import com.norvivex.libcapture.streaming.MediaStream;
import com.norvivex.libcapture.streaming.rtp.AACADTSPacketizer;

import java.io.IOException;

/**
 * An AAC-LC audio stream: MediaRecorder writes ADTS frames that AACADTSPacketizer sends as RTP
 * (RFC 3640).
 */
public class AACStream extends MediaStream {

	/** The index is the ADTS sampling frequency index. */
	public static final int[] sADTSSamplingRates = {
			96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
			16000, 12000, 11025, 8000, 7350, -1, -1, -1};

	/** The index is the MPEG-4 audio object type. */
	public static final String[] sAudioObjectTypes = {
			"NULL", "AAC Main", "AAC LC (Low Complexity)", "AAC SSR (Scalable Sample Rate)",
			"AAC LTP (Long Term Prediction)"};

	public int mSamplingRate = 16000;
	public int mChannels = 1;
	public int mBitrate = 32000;

	public AACStream(Context context) throws IOException {
		super(context);
		mPacketizer = new AACADTSPacketizer();
	}

	@Override
	public void prepare(String media_filename) throws IllegalStateException, IOException {
		mMediaRecorder.reset();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setAudioChannels(mChannels);
		mMediaRecorder.setAudioSamplingRate(mSamplingRate);
		mMediaRecorder.setAudioEncodingBitRate(mBitrate);
		((AACADTSPacketizer) mPacketizer).setSamplingRate(mSamplingRate);
		super.prepare(media_filename);
	}

	@Override
	public String generateSessionDescription() {
		int freqIndex = 0;
		while (freqIndex < 13 && sADTSSamplingRates[freqIndex] != mSamplingRate)
			freqIndex++;
		int config = 2 << 11 | freqIndex << 7 | mChannels << 3;
		return "m=audio " + mRtpPort + " RTP/AVP 96\r\n"
				+ "a=rtpmap:96 mpeg4-generic/" + mSamplingRate + "\r\n"
				+ "a=fmtp:96 streamtype=5; profile-level-id=15; mode=AAC-hbr; config="
				+ Integer.toHexString(config) + "; SizeLength=13; IndexLength=3; IndexDeltaLength=3;\r\n";
	}
}
