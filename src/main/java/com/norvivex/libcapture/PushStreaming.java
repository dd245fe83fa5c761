/*
 * Packetizes encoded H.264 video and audio frames into RTP and pushes them through PushRTPSocket.
 * Callers set the URL, media connection and parameters, then call start(), which configures and
 * opens the video socket and makes the audio socket that same object. Audio and video therefore
 * share one buffer, one destination and one sequence counter. putHeaderVideo() locates SPS and PPS
 * in the codec header for putVideo(), which sends a frame as one packet or as FU-A fragments,
 * while putAudio() sends each packet whole. An optional debug path decodes Opus audio into a raw
 * 16-bit PCM file.
 */
package com.norvivex.libcapture;

import android.os.Environment;

import com.norvivex.flex.jni.OpusNative;
import com.norvivex.flex.service.IMediaConnection;
import com.norvivex.libcapture.streaming.mp4.AudioPacket;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class PushStreaming {
	public MLog Log = new MLog(PushStreaming.TAG, PushStreaming.LOG_LEVEL);
	public boolean VERBOSE = false;
	public boolean VERBOSE_DUMP_AUDIO = false;
	
	public final static String TAG = "PushStreaming";
	public final static int LOG_LEVEL = 2;
	
	public static final boolean USE_DIRECT_UDP = false;
	public static final boolean USE_SINGLE_PORT = true;
	/**
	 * Video keeps prefix, RTP header and payload within 3896 (4096 - 200) bytes; audio compares
	 * only its payload against it.
	 */
	public static final int MAXPACKETSIZE = PushRTPSocket.MTU - 200;
	
	public boolean is_started = false;
	public int server_type = 0;
	public boolean is_video_enabled = false;
	public boolean is_audio_enabled = false;
	public ByteBuffer bheader_video;
	public boolean is_header = false;
	public IMediaConnection mediaConnection;
	
	// video
	public int width = 256;
	public int height = 144;
	public int fps = 30;
	public int bitrate = 375000;
	
	// audio
	public int mSamplingRate = 16000;
	public int mAudioConfig = 0;
	public String mAudioCodec_id = "audio/mp4a-latm";
	
	// ssrc
	public int mSSRC = new Random().nextInt();
	
	// header h.264
	public int SPS_pos = 4;   // 00 00 00 01
	/**
	 * Positions and sizes inside bheader_video, set by putHeaderVideo(); each range starts at the
	 * NAL header byte and omits the start code, and the PPS runs to the end of the header.
	 */
	public int SPS_size = 0;
	public int PPS_pos = 0;
	public int PPS_size = 0;
	
	/**
	 * Copied onto the socket before each packet.
	 */
	public int norvivexFlags = 0;
	public long norvivexSessionID = -1;
	
	public RandomAccessFile fdump_audio = null;
	/**
	 * Decoder handle for putAudio()'s dump path; -1 until created.
	 */
	public int opusDecoder = -1;
	
	// socket
	public PushRTPSocket mSocketVideo = new PushRTPSocket(PushRTPSocket.NORVIVEX_HEADER_LENGTH);
	public PushRTPSocket mSocketAudio = new PushRTPSocket(PushRTPSocket.NORVIVEX_HEADER_LENGTH);
	
	public boolean isStarted() {
		return is_started;
	}
	
	/**
	 * Calling this again while started does nothing. mSSRC is applied here, so a later
	 * setNORVIVEXSessionId takes effect only on the next start.
	 */
	public int start() {
		if (is_started) {
			return 0;
		}
		Log.v("=>start");
		int rc = 0;
		
		mSocketVideo.setSSRC(mSSRC);
		mSocketVideo.setPayloadType((byte) 96);
		rc = mSocketVideo.start(mediaConnection);
		if (rc != 0) {
			return rc;
		}
		
		// From here on, both media use one socket, so putAudio() sets its own payload type and
		// timestamp per packet.
		mSocketAudio = mSocketVideo;
		
		if (VERBOSE_DUMP_AUDIO) {
			try {
				fdump_audio = new RandomAccessFile(getOutputMediaFile(1), "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			opusDecoder = OpusNative.DecoderCreate(mSamplingRate);
		}
		
		is_started = true;
		Log.v("<=start");
		return rc;
	}
	
	public void stop() {
		if (!is_started) {
			return;
		}
		Log.v("=>stop");
		mSocketVideo.stop();
		// Normally the same object as mSocketVideo; when the socket is owned, this second stop()
		// finds it already closed.
		mSocketAudio.stop();
		
		if (fdump_audio != null) {
			try {
				fdump_audio.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fdump_audio = null;
		}
		is_started = false;
		Log.v("<=stop");
	}
	
	public void setUrl(String url) {
		// Only the video socket, which audio shares after start(); the address is applied at the
		// next start().
		mSocketVideo.setUrl(url);
	}
	
	public void setServerType(int t) {
		server_type = t;
	}
	
	public void setVideoParams(int w, int h, int f, int b) {
		is_video_enabled = true;
		Log.v("=setVideoParams width=" + w + " height=" + h +
				" fps=" + f + " bitrate=" + b);
		width = w;
		height = h;
		fps = f;
		bitrate = b;	
	}
	
	public void setNORVIVEXSessionId(long id) {
		norvivexSessionID = id;
		mSSRC = (int)id;   // truncate for use as a same value in RTP header
	}
	
	public void setNORVIVEXMediaConnection(IMediaConnection mediaConnection) {
		this.mediaConnection = mediaConnection;
	}
	
	public void setAudioParams(boolean is_audio_enabled, int samplingRate, int audioConfig, String mime) {
		this.is_audio_enabled = is_audio_enabled;
		mSamplingRate = samplingRate;
		mAudioConfig = audioConfig;
		mAudioCodec_id = mime;
		Log.i("=setAudioParams is_audio_enabled=" + this.is_audio_enabled +
				" mSamplingRate=" + mSamplingRate + " mAudioConfig=" + mAudioConfig + " codec_id=" + mAudioCodec_id);
	}
	
	public boolean isHead() {
		return is_header;
	}
	
	// 00000000 00000000 00000000 00000001 0x67 ... 0x68 ...
	public void putHeaderVideo(java.nio.ByteBuffer header1, java.nio.ByteBuffer header2) {
		// Ignored unless started.
		if (!is_started) {
			return;
		}
		is_video_enabled = true;
		Log.i("=>putHeaderVideo server_type=" + server_type);

		int length;
		
		header1.rewind();
		// A heap buffer: array() below needs a backing array, which a direct buffer has only on Android.
		bheader_video = java.nio.ByteBuffer.allocate(header1.remaining());
		bheader_video.put(header1);
		bheader_video.rewind();
		
		byte[] buffer = bheader_video.array();
		Log.i("header length=" + buffer.length + " offset=" + bheader_video.arrayOffset() +
				" size=" + bheader_video.remaining());
		
		length = bheader_video.remaining();
		SPS_pos = 4;
		
		// Skips the leading start code and the SPS NAL header byte before scanning.
		int magick = bheader_video.getInt();
		int nalu1 = (int) bheader_video.get();
		
		// Looks for 00 00 00 01 followed by a NAL header of type 8 (PPS), stopping just after that
		// byte; the loop ends once five or fewer bytes remain.
		while (bheader_video.remaining() - 5 > 0) {
			byte v = bheader_video.get();
			if (0 == v) {
				short s = bheader_video.getShort();
				
				if (0 == s) {
					byte k = bheader_video.get();
					
					if (1 == k) {
						v = bheader_video.get();
						
						if (8 ==  (v & 0x1f)) {
							is_header = true;
							break;
						}
					}
				}
			}
		}
		if (!is_header) {
			Log.i("<=putHeaderVideo invalid header");
			return;
		}
		
		// Example: 10-byte SPS at 4-13, start code at 14-17, 4-byte PPS at 18-21, length 22. The
		// scan stops at position 19 with 3 left, so PPS_pos = 22-3-1 = 18, PPS_size = 4 and
		// SPS_size = 18-4-4 = 10.
		PPS_pos = length - bheader_video.remaining() - 1;
		PPS_size = bheader_video.remaining() + 1;
		SPS_size = PPS_pos - SPS_pos - 4;
		Log.i("<=putHeaderVideo server_type=" + server_type);
	}
	
	/**
	 * The frame must begin with a 4-byte start code, which is dropped. Key frames need
	 * putHeaderVideo() first; SPS and PPS go out as separate packets with the frame's timestamp.
	 * Returns the frame's size in bytes once sent (the adaptive bitrate control counts them), or the
	 * negative result of a failed send.
	 */
	public int putVideo(VideoFrame vframe) {
		if (!is_started || !is_video_enabled) {
			return -1;
		}
		vframe.buffer.rewind();
		
		int rc = 0;
		byte[] buffer = mSocketVideo.getBuffer();
		int offset = mSocketVideo.getHeaderLength();
		int length = vframe.buffer.remaining();
		
		if (vframe.is_key) {
			bheader_video.rewind();
			bheader_video.remaining();
		}
		// The socket is shared with audio, so flags, session id and payload type are set again on
		// every frame, payload type before the marker.
		mSocketVideo.setNORVIVEXFlags(norvivexFlags);
		mSocketVideo.setNORVIVEXSessionId(norvivexSessionID);
		mSocketVideo.setPayloadType((byte) 96);
		
		length -= 4;
		vframe.buffer.getInt();
		if (VERBOSE) Log.d("----- video pts=" + vframe.pts + " ssrc=" + mSocketVideo.getSSRC() + " seq=" + mSocketVideo.getSequence());
		// pts times 90: pts 1000 gives RTP timestamp 90000.
		mSocketVideo.updateTimestamp(vframe.pts * 90L);
		
		// size of the last header packet sent, limits the single NAL unit below
		int lastSize = offset;
		// rc keeps the lowest send result, so any failure stays negative; SPS and PPS are sent
		// without the marker.
		if (vframe.is_key) {
			bheader_video.position(SPS_pos);
			bheader_video.get(buffer, offset, SPS_size);
			rc = Math.min(rc, mSocketVideo.send(offset + SPS_size));
			
			bheader_video.position(PPS_pos);
			bheader_video.get(buffer, offset, PPS_size);
			lastSize = offset + PPS_size;
			rc = Math.min(rc, mSocketVideo.send(lastSize));
		}
		
		// With the 45-byte offset, a non-key NAL of up to 3851 bytes goes out whole; after a key
		// frame the limit shrinks by PPS_size.
		if (length <= MAXPACKETSIZE - lastSize) {
			// Single NAL Unit Case
			vframe.buffer.get(buffer, offset, length);
			
			int size = offset + length;
			mSocketVideo.markNextPacket();
			rc = Math.min(rc, mSocketVideo.send(size));
			if (VERBOSE) Log.d("----- Single NAL unit - size:" + size);
		} else {
			// FU-A Case
			byte nalType = vframe.buffer.get();
			length = length - 1;
			
			buffer[offset + 1] = (byte) ((nalType & 0x1F)); // Seq bit will be clear
			buffer[offset + 1] |= 0x1 << 7; // Start bit set
			buffer[offset + 1] &= ~(0x1 << 6); // End bit clear
			
			buffer[offset] = (byte) (nalType & 0x60 & 0xFF);
			buffer[offset] |= 28;
			
			int is_os = 0;
			
			// Each fragment carries up to 3896 - 47 = 3849 bytes after the two FU bytes; a
			// 10000-byte NAL leaves 9999, sent as 3849, 3849 and 2301.
			while (is_os < length) {
				int len = length - is_os;
				int pos = offset + (is_os == 0 ? 2 : 2);
				
				if (len > MAXPACKETSIZE - pos) {
					len = MAXPACKETSIZE - pos;
				}
				vframe.buffer.get(buffer, pos, len);
				is_os += len;
				pos += len;
				
				// Last fragment: end bit and marker.
				if (is_os >= length) {
					buffer[offset + 1] |= 0x1 << 6; // Set End bit
					mSocketVideo.markNextPacket();
				}
				rc = Math.min(rc, mSocketVideo.send(pos));
				// Only middle and end fragments follow the first send.
				buffer[offset + 1] &= ~(1 << 7); // Start bit to zero
				if (VERBOSE) Log.d("----- FU-A unit, len:" + len);
			}
		}
		// limit() is the whole input, including the dropped start code.
		return rc < 0 ? rc : vframe.buffer.limit();
	}
	
	/**
	 * Returns 0 when not started or disabled, and for a packet over MAXPACKETSIZE, which is not
	 * sent; otherwise the bytes sent, or the negative result of a failed send. Every sent packet
	 * carries the marker bit.
	 */
	public int putAudio(AudioPacket aframe) {
		if (!is_started || !is_audio_enabled) {
			return 0;
		}
		int rc = 0;
		
		aframe.buffer.rewind();
		int length = aframe.buffer.remaining();
		
		if (VERBOSE_DUMP_AUDIO && fdump_audio != null) {
			byte[] bytesForOpus = new byte[length];
			aframe.buffer.get(bytesForOpus);
			// 2880 float samples; pcm_s16 holds two bytes for each.
			float[] pcm = new float[2880];
			int samples;
			try {
				samples = OpusNative.DecodeFloat(opusDecoder, bytesForOpus, length, pcm, pcm.length, 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return -1;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			
			byte[] pcm_s16 = new byte[5760];
			for (int i = 0; i < samples; i++) {
				float val = pcm[i];
				// Clamps to [-1, 1], then scales by 32767 and stores big-endian: 0.5 gives 16383,
				// bytes 3F FF.
				if (val < -1.0F) {
					val = -1F;
				} else if (pcm[i] > 1) {
					val = 1F;
				}
		        short ival = (short)(val * (float)Short.MAX_VALUE);
		        pcm_s16[i * 2] = (byte)((ival >> 8) & 0xFF);
		        pcm_s16[i * 2 + 1] = (byte)(ival & 0xFF);
			}
			try {
				// A negative sample count writes nothing.
				fdump_audio.write(pcm_s16, 0, Math.max(samples, 0) * 2);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The dump path consumed the buffer, so it is rewound before sending.
		aframe.buffer.rewind();
		length = aframe.buffer.remaining();
		byte[] buffer = mSocketAudio.getBuffer();
		int offset = mSocketAudio.getHeaderLength();
		mSocketAudio.setNORVIVEXFlags(norvivexFlags);
		mSocketAudio.setNORVIVEXSessionId(norvivexSessionID);
		// Overwrites byte 1, so it must precede markNextPacket().
		mSocketAudio.setPayloadType((byte) 100);
		
		// send() advances the sequence first, so the packet's number is one above the current
		// value.
		if (VERBOSE) Log.d("----- audio pts=" + aframe.pts + " ssrc=" + mSocketAudio.getSSRC() +
				" seq=" + (mSocketAudio.getSequence() + 1) + " size=" + length
				);
		// pts times 48: pts 1000 gives 48000.
		mSocketAudio.updateTimestamp(aframe.pts * 48L);
		
		// Only the payload is compared; 3896 plus the 45-byte offset still fits in the 4096-byte
		// buffer.
		if (length <= MAXPACKETSIZE) {
			aframe.buffer.get(buffer, offset, length);
			int size = offset + length;
			mSocketAudio.markNextPacket();
			rc = mSocketAudio.send(size);
			if (VERBOSE) Log.d("----- Audio Single NAL unit - size:" + size);
		}
		return rc < 0 || length > MAXPACKETSIZE ? rc : length;
	}
	
	/**
	 * Returns a file named with the current time under the public movies directory's norvivex
	 * folder, or null when that folder can't be made or type is not 0, 1 or 2.
	 */
	public static File getOutputMediaFile(int type) {
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	    		Environment.DIRECTORY_MOVIES), "norvivex");

	    if (!mediaStorageDir.exists()) {
	        if (!mediaStorageDir.mkdirs()) {
	            if (!mediaStorageDir.isDirectory()) {
	                return null;
	            }
	        }
	    }

	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile;
	    if (type == 2) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	    } else if (type == 0) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".264");
	    } else if (type == 1) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "AUD_"+ timeStamp + ".raw");
	    } else {
	        return null;
	    }

	    return mediaFile;
	}
	
	public static byte[] encodeFloat(float[] input) {
		// Big-endian, four bytes per float, ByteBuffer's default order.
		ByteBuffer byteBuffer = ByteBuffer.allocate(input.length * 4);
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		floatBuffer.put(input);
		return byteBuffer.array();
	}
	
	public static float[] decodeFloat(byte[] input) {
		// Trailing bytes beyond a multiple of four are ignored.
		float[] output = new float[input.length / 4];
		ByteBuffer.wrap(input).asFloatBuffer().get(output);
		return output;
	}
}
