/*
 * Reads a length-prefixed H.264 stream from the inherited input stream, after skipping to the MP4
 * mdat atom, and sends each NAL unit as RTP packets, either whole or split into FU-A fragments. A
 * worker thread launched by start() runs run(), which calls send() in a loop. send() also copies
 * each NAL unit, behind a 0 0 0 1 start code, into a VideoFrame queued in stat_list_frames.
 * send_ready_frames() later stamps the queued frames with evenly spaced 90 kHz timestamps and
 * hands them to the high- and low-resolution MP4 muxers or, when neither is set, to the media
 * callback. m_state is shared between the caller's thread and the worker: 2 is running, 1 is
 * pausing while the queue drains, 0 is stopped.
 */
package com.norvivex.libcapture.streaming.rtp;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;

import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class H264Packetizer extends AbstractPacketizer implements Runnable{
	public final static String TAG = "H264Packetizer";
	public static final int LOG_LEVEL = 7;
	public static MLog Log = new MLog(TAG, LOG_LEVEL);
	/**
	 * Upper bound for one RTP packet; the payload per packet is this minus 12 header bytes and 2
	 * FU bytes, so 1386 bytes.
	 */
	public final static int MAXPACKETSIZE = 1400;
	
    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO_264 = 2;
    public final static int MEDIA_TYPE_VIDEO_MP4 = 3;

	public Thread t = null;
	public int naluLength = 0;
	/**
	 * Running average, in milliseconds, of how long one send loop takes; it is added to the RTP
	 * timestamp before each NAL unit.
	 */
	public long delay = 0;
	public long mstart_time = 0;
	public Statistics stats = new Statistics();
	public int 						frame_num = 0;
    public RandomAccessFile            fdump_mp4 = null;
    public RandomAccessFile            fdump_264 = null;
	public boolean 					is_sps_pps_sent = false;

	public MPEG2TSWriter				mpegts = null;

	/**
	 * PTS of the next frame to be released; it stays 0 until the first NAL unit arrives and is
	 * then kept in 90 kHz ticks.
	 */
	public long mpts = 0;

	public int frames_in_sec = 0;
	public long time_statis = 0;

	public long tot_duration = 0;

	public boolean is_data_ready = false;
	public boolean is_check_required = false;

	/**
	 * Frames waiting for a PTS; send() fills it on the worker thread and send_ready_frames()
	 * drains it.
	 */
	public ArrayList <VideoFrame> stat_list_frames = new ArrayList<>();
	/**
	 * While running, a batch is released only once it holds at least this many frames and more
	 * than stat_buf_limit milliseconds have passed.
	 */
	public int stat_max_frames_in_list = 30;

	/**
	 * Elapsed-realtime millisecond time at which the current batch began collecting; its span sets
	 * the PTS spread.
	 */
	public long stat_start_time = 0;
	public long stat_start_time0 = 0;

	public long stat_buf_limit = 1000;

	public long time_start_gc = 0;
	
	public H264Packetizer() throws IOException {
		super();
	}
	
	/**
	 * Resets all per-session counters and sets the state to running before the worker is launched,
	 * so run() starts from a clean state; a thread that already exists is kept rather than a
	 * second one started.
	 */
	@Override
	public void start(long start_time) throws IOException {
		is_sps_pps_sent = false;
		mpts = 0;
		mstart_time = start_time;
		frame_num = 0;
		frames_in_sec = 0;
		time_statis = mstart_time;
		tot_duration = 0;
		stat_list_frames.clear();
		stat_start_time = 0;
		m_state = 2; // running
		is_data_ready = false;
		is_check_required = false;

		if (mpegts != null)
			mpegts.start();

		if (t == null) {
			t = new Thread(this);
			t.start();
		}
		
	}

	/**
	 * Closing the input stream first makes a blocking read in the worker throw, which ends run()
	 * together with the interrupt; the dump files are closed afterwards and the state is set to
	 * stopped.
	 */
	@Override
	public void stop() {
		Log.d("=>stop");
		try {
			is.close();
		} catch (IOException e) {}
		t.interrupt();
		t = null;
		if (mpegts != null)
			mpegts.stop();
		if (fdump_264 != null) {
			try {
				fdump_264.close ();
			} catch (IOException e) {
				Log.e ("Couldn't close fdump_264");
			}
			fdump_264 = null;
		}
		if (fdump_mp4 != null) {
			try {
				fdump_mp4.close ();
			} catch (IOException e) {
				Log.e ("Couldn't close fdump_mp4");
			}
			fdump_mp4 = null;
		}


		m_state = 0; // stopped
		Log.d("<=stop");
	}

	/**
	 * Switches to state 1 and polls every 5 ms until the worker has flushed the queue or the state
	 * has become stopped, logging about every 500 ms while it waits.
	 */
	@Override
	public void pause() {
		Log.d("=>pause");
		m_state = 1; // waiting for the queued frames to be sent
		int counter = 0;
		while (m_state != 0 && stat_list_frames.size() != 0) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (counter % 100 == 0)
				Log.i("=pause m_state=" + m_state + " frames=" + stat_list_frames.size());
			counter++;
		}
		Log.d("<=pause");
	}

	@Override
	public boolean is_data_ready() {
		return is_data_ready;
	}

	/**
	 * Skips input up to the first 'm' followed by "dat", where the NAL data begins; an end of
	 * stream before that point ends the thread.
	 */
	public void run() {
		long delta;
		byte[] header = new byte[4];
		// Skip all atoms preceding mdat atom
		try {
			while (true) {
				int c;
				while ((c = is.read()) != 'm')
					if (c < 0) throw new IOException("End of stream");
				is.read(header,0,3);
				if (header[0] == 'd' && header[1] == 'a' && header[2] == 't') break;
			}
		} catch (IOException e) {
			Log.e("Couldn't skip mp4 header :/");
			return;
		}

		long duration10SecCount=10000;

		try {
			while (!Thread.interrupted()) {
				long t_next = SystemClock.elapsedRealtime();

				// Marks the start of a batch when the queue is empty and no start time has been
				// set yet.
				if (stat_list_frames.size() == 0 && stat_start_time == 0)
					stat_start_time = t_next;

				// Until the first NAL unit is parsed, the duration is still reported every 500 ms,
				// so the callback sees progress during startup.
				if (!is_data_ready &&
						SystemClock.elapsedRealtime() - time_statis > 500 &&
						m_state == 2) {
					time_statis = SystemClock.elapsedRealtime();
					if (media_callback != null) {
						media_callback.onUpdateDuration(time_statis - mstart_time, false);
					}
				}

				send();

				delta = SystemClock.elapsedRealtime()-t_next;
				duration10SecCount += delta;
                if (duration10SecCount > 5000)
                	duration10SecCount = 0;

				stats.push(delta);

				// Seems to be a good averaging
				delay = stats.average();

				// send the rest of the queue while pausing
				if (m_state == 1) {
					// While pausing, the queue is flushed on every loop regardless of batch size
					// or age, which is what pause() waits for.
					send_ready_frames();
				}

			} //end while

		} catch (IOException e) {
        } catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("H264 packetizer stopped !");
	}

	/**
	 * Reads one NAL unit, validating or resyncing its length prefix, sends it over RTP, queues a
	 * copy as a VideoFrame and then tries to release the queue; bytes 0 to 11 of buffer are left
	 * for the RTP header.
	 */
	private void send() throws IOException, InterruptedException {
		// NAL units are preceded by their length, we parse the length
		fill(12, 4);
		byte[] mBufferAVC1 = {0, 0, 0, 1};
		// The four bytes at offsets 12 to 15 are read as a big-endian NAL length.
		naluLength = (buffer[15] & 0xFF) | (buffer[14] & 0xFF) << 8 | (buffer[13] & 0xFF) << 16
				| (buffer[12] & 0xFF) << 24;
		int len, buff_len, type = 0;
		// Once a resync has happened, is_check_required stays true until the next start(), so
		// every later prefix is validated as well.
		if (is_data_ready && !is_check_required) {
			// looks like we have a valid length prefix, the type is read below
		} else {
			boolean first_run = !is_data_ready && !is_check_required;
			byte b12 = buffer[12];
			byte b13 = buffer[13];

			fill(12, 1);
			type = buffer[12] & 0x1F; //nature id

			// A prefix is accepted only if its top byte is 0 and the next byte's high nibble is 0,
			// which keeps the length below 1048576, and if the header is an IDR slice (type 5) on
			// the first NAL unit, or a type 5 or 1 slice afterwards.
			if (b12 != 0 || (b13 & 0xf0) != 0 || (first_run && type != 5) || (!first_run && type != 5 && type != 1)) {
				// seems that we don't have valid nalu header
				// finding naluHeader
				Log.i ("=>send H264 finding H264 startcode");
				// This will skip NAL units
				while (m_state == 2) {
					// Byte-by-byte scan: a zero byte, then three bytes with a clear high nibble in
					// the first, then a matching header byte; on any miss, reading continues with
					// the next unread byte.
					fill(12, 1);
					if (buffer[12] != 0) {
						continue;
					}
					fill(12 + 1, 4);
					if ((buffer[12 + 1] & 0xf0) != 0) {
						continue;
					}

					// the first run accepts only an IDR slice (0x65), later runs type 5 or 1
					if (first_run) {
						if (buffer[12 + 4] != 0x65)
							continue;
					} else if ((buffer[12 + 4] & 0x1F) != 5 && (buffer[12 + 4] & 0x1F) != 1) {
						continue;
					}

					type = buffer[12 + 4] & 0x1F;
					// The length comes from the four matched bytes and the header byte is copied
					// to offset 12, leaving the stream just after the header, as on the normal
					// path.
					naluLength = (buffer[12 + 3] & 0xFF) | (buffer[12 + 2] & 0xFF) << 8 | (buffer[12 + 1] & 0xFF) << 16
							| (buffer[12] & 0xFF) << 24;
					// move the NAL header byte to the payload start
					buffer[12] = buffer[12 + 4];
					is_check_required = true;
					break;
				}

				Log.i ("<=send H264 finding H264 startcode. type=" + type + " naluLength=" + naluLength);
				// If the state leaves running during the scan, nothing is sent.
				if (m_state != 2)
					return;
			}

		}

		is_data_ready = true;

		// On the first NAL unit, the first PTS is the time since start(). With AV sync on, a NAL
		// unit 1500 ms after start gives 1500 - 1000 = 500 ms and a 2000 ms batch window, then
		// 45000 ticks after multiplying by 90. With AV sync off, batches are released after 100 ms
		// whatever their size. If the time is exactly 0, this block runs again on the next NAL
		// unit.
		if (mpts == 0) {
			stat_start_time = stat_start_time0 = SystemClock.elapsedRealtime();
			mpts = stat_start_time - mstart_time;
			if (mConfigMain != null && !mConfigMain.isUseAVSync()) {
				stat_buf_limit = 100;
				stat_max_frames_in_list = 0;
				Log.w("v avsync off");
			} else if (mpts > 1000) {
				mpts -= 1000;
				stat_buf_limit = 2000;
			}

			int avail = is.available();

			Log.w ("v delta PTS0=" + mpts + " mbitrate=" + mbitrate + " ms_buff=" + 0 + " avail=" + avail);
			mpts = mpts * 90;


		}

		// type is still 0 only on the trusted-prefix path, where the header byte has not been read
		// yet.
		if (type==0) {
			// looks like we have valid 0 0 0 1 in the beginning
			// let's get the type
			fill(12, 1);
			type = buffer[12] & 0x1F; //nature id
		}

		//send sps and pps only the first time
		if (!is_sps_pps_sent && mconfig != null) {
			String sSPSb64 = mconfig.getB64SPS();
			String sPPSb64 = mconfig.getB64PPS();

			byte spsb64Bytes[] = Base64.decode(sSPSb64, Base64.DEFAULT);
			byte ppsB64Bytes[] = Base64.decode(sPPSb64, Base64.DEFAULT);

			if (mp4muxHRV == null && mp4muxLRV == null) {
				// both (low and high res) are empty, so the
				// codec config goes to the callback
				VideoFrame frame = new VideoFrame();
				frame.buffer = ByteBuffer.allocate(mBufferAVC1.length + spsb64Bytes.length + mBufferAVC1.length + ppsB64Bytes.length);
				frame.buffer.put(mBufferAVC1);
				frame.buffer.put(spsb64Bytes);
				frame.buffer.put(mBufferAVC1);
				frame.buffer.put(ppsB64Bytes);
				frame.buffer.rewind();
				frame.flags = VideoFrame.VIDEO_FRAME_SPSPPS;
				frame.is_key = true;
				frame.frame_size = mBufferAVC1.length + spsb64Bytes.length + ppsB64Bytes.length;
				frame.frame_num = 0; //it's header, no frame assigned


				if (media_callback != null) {
					// does not use the list, since it's the first one
					media_callback.onMediaFrameVideo(frame);
				}
			}

			if (mp4muxHRV != null) {
				ByteBuffer bb = ByteBuffer.allocate(mBufferAVC1.length + spsb64Bytes.length);
				bb.put(mBufferAVC1);
				bb.put(spsb64Bytes);
				mp4muxHRV.putSPS(bb);
				bb = ByteBuffer.allocate(mBufferAVC1.length + ppsB64Bytes.length);
				bb.put(mBufferAVC1);
				bb.put(ppsB64Bytes);
				mp4muxHRV.putPPS(bb);
			}
			if (mp4muxLRV != null) {
				ByteBuffer bb = ByteBuffer.allocate(mBufferAVC1.length + spsb64Bytes.length);
				bb.put(mBufferAVC1);
				bb.put(spsb64Bytes);
				mp4muxLRV.putSPS(bb);
				bb = ByteBuffer.allocate(mBufferAVC1.length + ppsB64Bytes.length);
				bb.put(mBufferAVC1);
				bb.put(ppsB64Bytes);
				mp4muxLRV.putPPS(bb);
			}

			is_sps_pps_sent = true;
			Log.w ("v first ms=" + (SystemClock.elapsedRealtime() - mstart_time));

		}

		// ts advances by the average loop time in milliseconds and is scaled by 90 to the 90 kHz
		// RTP clock.
		ts += delay;
		socket.updateTimestamp (ts * 90);

		len = naluLength;

		// A length outside 1 to 2097152 is dropped after a 100 ms sleep; the next call reads the
		// following four bytes as a new prefix.
		if (len > 0 && len <= 2097152) {
		} else {
			Log.v ("=send. invalid packet. it's possible closing. type=" + type + " naluLength=" + naluLength);
			Thread.sleep(100);
			return;
		}

		// first to save - 0 0 0 1 and nature ID
		ByteBuffer bb = ByteBuffer.allocate(mBufferAVC1.length + len);
		// bb holds the whole NAL unit behind a start code, so it is sized len plus 4; the header
		// byte at offset 12 goes in first.
		bb.put(mBufferAVC1);
		bb.put(buffer, 12, 1);

		// Small NAL unit => Single NAL unit
		if (len<=MAXPACKETSIZE-12-2) {

			// A NAL unit of up to 1386 bytes goes in one packet: 12 header bytes plus the NAL
			// unit, its header byte included.
			buff_len = len;
			fill (12+1, len-1);

			// send the rest of the data
			bb.put(buffer, 12 + 1, buff_len-1);

			bb.rewind();

			if (m_state == 2) {
				// Only type 1 slices are marked non-key; every other type, IDR included, counts as
				// key.
				VideoFrame frame = new VideoFrame ();
				frame.buffer = bb;
				// 5 and others - key frames
				frame.is_key = (type != 1);
				frame.frame_size = len;
				frame.frame_num = frame_num;
				++frame_num;

				stat_list_frames.add (frame);
			}

			socket.markNextPacket();
			super.send(len + 12);

		}
		// Large NAL unit => Split nal unit
		else {
			
			// Set FU-A header
			buffer[12+1] = (byte) (buffer[12] & 0x1F);  // FU header type
			// The FU header carries the original NAL type with the start bit set, and the FU
			// indicator keeps the original NRI bits with type 28, which marks FU-A.
			buffer[12+1] += 0x80; // Start bit
			
			// Set FU-A indicator
			buffer[12] = (byte) ((buffer[12] & 0x60) & 0xFF); // FU indicator NRI
			buffer[12] += 28;
			
			// sum starts at 1 because the original header byte travels in the FU indicator and
			// header rather than in the payload. Example: len 3000 gives chunks of 1386, 1386 and
			// 227 bytes, the last with the end bit, sent as packets of 1400, 1400 and 241 bytes.
			int sum = 1;
			while (sum < len) {
				if (len-sum > MAXPACKETSIZE-12-2) buff_len = MAXPACKETSIZE-12-2; 
				else buff_len = len-sum;
				
				buff_len = fill(12+2, buff_len);
				if (buff_len < 0)
					return;
				if (sum + buff_len >= len) {
					buffer[12+1] += 0x40; // End bit
					socket.markNextPacket();
				}
				// skip 2
				bb.put(buffer, 12 + 2, buff_len);

				super.send(buff_len+2+12);

				sum += buff_len;
				// Clears the start bit so that only the first fragment carries it.
				buffer[12+1] &= 0x7F;
			}

			if (m_state == 2) {
				bb.rewind();
				VideoFrame frame = new VideoFrame ();
				frame.buffer = bb;
				// 5 and others - key frames
				frame.is_key = (type != 1);
				frame.frame_size = len;
				frame.frame_num = frame_num;
				++frame_num;

				stat_list_frames.add (frame);
			}
		}
		
		// The queue is released here once the batch is both old and large enough.
		send_ready_frames();
		if (time_start_gc == 0)
			time_start_gc = SystemClock.elapsedRealtime();
		else {
			long now = SystemClock.elapsedRealtime();
			// forcing gc
			if (now - time_start_gc > 30000) {
				System.gc();
				time_start_gc = now;
				Log.v("=== FORCE GC!!! ====");
			}
		}
		frames_in_sec ++;
		// The duration callback fires at most every 500 ms while running; frames_in_sec counts NAL
		// units within that window and is reset with it.
		if (SystemClock.elapsedRealtime() - time_statis > 500 &&
				m_state == 2) {
			time_statis = SystemClock.elapsedRealtime();
			frames_in_sec = 0;
			if (media_callback != null) {
				media_callback.onUpdateDuration(time_statis - mstart_time, false);
			}
		}

	}

	// assigns PTS to the queued frames and hands them to the callback or the muxers
	private void send_ready_frames() {
		// A clock that has gone backwards restarts the batch window without releasing anything.
		long t_curr = SystemClock.elapsedRealtime();
		long t_delta = t_curr - stat_start_time;

		if (t_delta < 0) {
			Log.e ("send_ready_frames clock reverted t_delta=" + t_delta);
			stat_start_time = t_curr;
			return;
		}

		if (m_state == 0 || stat_list_frames.size() <= 0)
			return;

		// While running, frames are held until both batch thresholds are met; pausing releases
		// whatever is queued.
		if (m_state != 1) {
			if (stat_list_frames.size() < stat_max_frames_in_list ||
					t_delta <= stat_buf_limit)
				return;
		}

		// Reachable only while pausing with zero elapsed time; the span is then taken as 1000 ms.
		if (t_delta <= 0) {
			Log.e("v t_delta<=0 =" + (t_delta = 1000));
		}

		// The batch's wall-clock span is spread evenly over its frames. Example: 30 frames over
		// 1200 ms give 108000 ticks, so 3600 ticks per frame.
		long diff = t_delta * 90;
		long pts_increment = diff / stat_list_frames.size();
		long buff_size = 0;
		int frame_counter = 0;

		for (VideoFrame frame: stat_list_frames) {
			++frame_counter;
			if (frame == null)
				break;

			frame.pts = mpts;

			if (mp4muxHRV == null && mp4muxLRV == null) {
				frame.buffer.rewind();
				// The callback receives PTS in milliseconds, while the muxers receive 90 kHz
				// ticks.
				frame.pts = frame.pts / 90;
				if (media_callback != null) {
					media_callback.onMediaFrameVideo(frame);
				}
			}

			if (mp4muxHRV != null) {
				// The high-resolution muxer gets its own copy of the data, and while pausing the
				// last frame of the batch is flagged as end of stream.
				VideoFrame f2mp4 = new VideoFrame(frame);
				f2mp4.buffer = ByteBuffer.allocate(frame.buffer.limit());
				//reset to start
				frame.buffer.rewind();
				f2mp4.buffer.put(frame.buffer);
				if (m_state == 1 && frame_counter == stat_list_frames.size())
					f2mp4.flags |= VideoFrame.VIDEO_FRAME_FLAG_END_OF_STREAM;
				mp4muxHRV.putFrame(f2mp4);
			}

			if (mp4muxLRV != null) {
				frame.buffer.rewind();
				mp4muxLRV.putFrame(frame);
				if (m_state == 1 && frame_counter == stat_list_frames.size())
					frame.flags |= VideoFrame.VIDEO_FRAME_FLAG_END_OF_STREAM;
            }

			mpts += pts_increment;

			buff_size += frame.frame_size;
		}

		stat_list_frames.clear();

		// The next batch's span starts at this call's time.
		stat_start_time = t_curr;
	}

	
	/**
	 * Loops until exactly length bytes are stored in buffer at offset, so it returns length
	 * whenever it returns; an end of stream throws instead.
	 */
	private int fill(int offset,int length) throws IOException {
		int sum = 0, len;
		
		while (sum < length) {
			len = is.read(buffer, offset+sum, length-sum);
			if (len<0) {
				throw new IOException("End of stream");
			}
			else sum+=len;
		}
		
		return sum;
	}

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(int type){
		// Files go to a norvivex folder under the public Movies directory; null is returned if
		// that folder cannot be created or the type is unknown. Only the File path is built, and
		// nothing is written to disk.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MOVIES), "norvivex");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				if (! mediaStorageDir.isDirectory()) {
					Log.e("failed to create directory");
					return null;
				}
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO_264) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"VID_"+ timeStamp + "HRV.264");
		} else if(type == MEDIA_TYPE_VIDEO_MP4) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"VID_"+ timeStamp + "HRV.mp4");
		} else {
			return null;
		}

		return mediaFile;
	}
}
