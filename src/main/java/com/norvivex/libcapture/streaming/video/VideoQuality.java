package com.norvivex.libcapture.streaming.video;

/**
 * Resolution, frame rate, bitrate (bit/s) and orientation (degrees) of a video stream.
 */
public class VideoQuality {

	/** 320x240 at 20 fps and 500 kbit/s, landscape. */
	public static final VideoQuality defaultVideoQuality = new VideoQuality(320, 240, 20, 500000, 0);

	public int resX;
	public int resY;
	public int framerate;
	public int bitrate;
	public int orientation;

	public VideoQuality(int resX, int resY, int framerate, int bitrate, int orientation) {
		this.resX = resX;
		this.resY = resY;
		this.framerate = framerate;
		this.bitrate = bitrate;
		this.orientation = orientation;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VideoQuality))
			return false;
		VideoQuality q = (VideoQuality) o;
		return q.resX == resX && q.resY == resY && q.framerate == framerate
				&& q.bitrate == bitrate && q.orientation == orientation;
	}

	@Override
	public int hashCode() {
		return (((resX * 31 + resY) * 31 + framerate) * 31 + bitrate) * 31 + orientation;
	}

	@Override
	public VideoQuality clone() {
		return new VideoQuality(resX, resY, framerate, bitrate, orientation);
	}

	@Override
	public String toString() {
		return resX + "x" + resY + " px, " + framerate + " fps, " + bitrate / 1000 + " kbps, " + orientation + " deg";
	}
}
