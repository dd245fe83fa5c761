package com.norvivex.libcapture.streaming.mp4;

/**
 * The H.264 parameter sets of a stream, in base64, as the SDP and the packetizer use them.
 */
public class MP4Config {
	public final String mSPS;
	public final String mPPS;
	public final String mProfileLevel;

	public MP4Config(String b64sps, String b64pps, String profileLevel) {
		mSPS = b64sps;
		mPPS = b64pps;
		mProfileLevel = profileLevel;
	}

	public String getB64SPS() {
		return mSPS;
	}

	public String getB64PPS() {
		return mPPS;
	}

	/** profile-level-id: the three bytes after the SPS NAL header, in hex. */
	public String getProfileLevel() {
		return mProfileLevel;
	}
}
