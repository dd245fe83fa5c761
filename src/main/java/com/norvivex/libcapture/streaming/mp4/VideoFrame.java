package com.norvivex.libcapture.streaming.mp4;

import java.nio.ByteBuffer;

public class VideoFrame
{
	public ByteBuffer buffer = null;
	public long     pts = 0;
	public boolean  is_key = false;
	public int      frame_size = 0;
	public int      frame_num = 0;
	public int      flags = 0;
	public int      width = 0;
	/**
	 * Flag values are distinct powers of two, so they can be combined in flags.
	 */
	static public final int VIDEO_FRAME_FLAG_PROCESSED=1;
	static public final int VIDEO_FRAME_FLAG_END_OF_STREAM=2;

	static public final int VIDEO_FRAME_SPSPPS=4;

	public VideoFrame() {}
	/**
	 * Shallow copy: buffer refers to the source frame's ByteBuffer.
	 */
	public VideoFrame(VideoFrame frame)
	{
		buffer = frame.buffer;
		pts = frame.pts;
		is_key = frame.is_key;
		frame_size = frame.frame_size;
		frame_num = frame.frame_num;
		flags = frame.flags;
		width  = frame.width;
	}
}
