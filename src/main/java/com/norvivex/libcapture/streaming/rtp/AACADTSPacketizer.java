package com.norvivex.libcapture.streaming.rtp;

import android.os.Environment;
import android.os.SystemClock;

import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.streaming.audio.AACStream;
import com.norvivex.libcapture.streaming.mp4.AudioPacket;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * RFC 3640.  
 *  
 */
public class AACADTSPacketizer extends AbstractPacketizer implements Runnable {	
	public final static String TAG = "AACADTSPacketizer";
	public final static int LOG_LEVEL = 7;
	public static MLog Log = new MLog(TAG, LOG_LEVEL);

	public static final int MAXPACKETSIZE = 1400;

	public Thread t;
	public long mpts0; //milliseconds
	public long mpts_prev; // in AACstream time base
	public long mpts; // in AACstream time base
	public RandomAccessFile fdump_aac = null;

	public boolean VERBOSE = false;
	public final static int MEDIA_TYPE_AUDIO_AAC=4;

	public long mstart_time;
	public AACADTSPacketizer() throws IOException 
	{
	}
	
	/**
	 * Clocks and counters reset on every call, but a worker thread is only created when none
	 * exists, so restarting after pause reuses it.
	 */
	@Override
	public void start(long startMicroSeconds) {
		mpts = 0; // in AACstream time base
		mpts_prev = 0; // in AACstream time base

		mstart_time = startMicroSeconds; // requested start time

		is_ADTS_checked = false;
		mpts0 = SystemClock.elapsedRealtime();

		frames_in_sec = 0;
		time_statis = mstart_time;
		tot_duration = 0;

		m_state = 2; // started

		is_data_ready = false; //wait first packet

		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	@Override
	public void stop() {
		// Closing the input first lets a read blocked in run() fail with IOException, which ends
		// the loop.
		try {
			is.close();
		} catch (IOException ignore) {}
		t.interrupt();
		t = null;

		m_state = 0; // stopped

		if (fdump_aac != null) {
			try {
				fdump_aac.close();
			} catch (IOException e) {
				Log.w("Couldn't close fdump_aac");
			}
			fdump_aac = null;
		}

	}
	
	public int samplingRate = 8000; //def smp rate for ADTS
	public boolean is_ADTS_checked = false;

	public int frames_in_sec=0;
	public long time_statis=0;

	public long tot_duration;
	public boolean is_data_ready = false; //data is pending at  this time

	@Override
	public boolean is_data_ready()
	{
		return is_data_ready;
	}
	@Override
	public void pause() {
		Log.d("=>pause");
		m_state = 1; // paused

		Log.d("<=pause");

	}
	private void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = is.read(b, off, len);
			if (n < 0) throw new IOException("end of stream");
			off += n;
			len -= n;
		}
	}

	public void setSamplingRate(int samplingRate) {

		Log.d("samplingRate="+samplingRate);
		this.samplingRate = samplingRate;
	}

	@Override
	public void run() {
		long duration = 5000, delta, last_ts = SystemClock.elapsedRealtime();
		long rtcpElapsed = 5000;
		
		int header_len=14;// buffer[header_len-1] holds the 2nd ADTS header byte
		try {
			while (!Thread.interrupted()) {
				header_len = 14;

				// 	A.4.2 ADTS frame
								/*
								adts_fixed_header()
								{ syncword; 12 bslbf
								ID; 1 bslbf
								layer; 2 uimsbf
								protection_absent; 1 bslbf
								profile; 2 uimsbf
								channel_configuration; 3 bslbf
								original-copy; 1 bslbf
								home; 1 bslbf }

								adts_variable_header()
								{ copyright_identification_bit; 1 bslbf
								copyright_identification_start; 1 bslbf
								aac_frame_length; 13 bslbf
								adts_buffer_fullness; 11 bslbf
								number_of_raw_data_blocks_in_frame 2 uimsbf
								}
								adts_error_check()
								{ if( protection_absent == 0 ) crc_check; 16 rpchof }
								if( number_of_raw_data_blocks_in_frame == 0 )
								{ adts_raw_data_block();
								if( protection_absent == 0 ) raw_data_block_position; 16 }
								else
								{ adts_header_error_check()

								for( i = 1; i <=number_of_raw_data_blocks_in_frame; i++ )
								{ adts_raw_data_block(); }

								if( protection_absent == 0 )
								{ for( i = 0; i <number_of_raw_data_blocks_in_frame; i++ )
								{ raw_data_block_position i; 16 } }
								}

								}*/
				// Synchronisation stuff
				while (true) {
					// Scans byte by byte for the 12-bit ADTS syncword: 0xFF, then a byte whose
					// high nibble is 0xF.
					int c = is.read();
					if (c < 0) throw new IOException("end of stream");
					if ((c & 0xFF) == 0xFF) {
						buffer[header_len-1] = (byte) (is.read()&0xFF);
						if ((buffer[header_len-1]&0xF0) == 0xF0)
							break;
					}
				}
				
				is_data_ready = true;

				// Reads the remaining five header bytes, so buffer[13..18] hold header bytes 2 to
				// 7.
				readFully(buffer,header_len, 5);
				int available =  is.available();

				if (available > 4000)
					Log.i("delta. canread="+available);

				if (fdump_aac != null)
				{
					fdump_aac.writeByte((byte)0xFF);
					fdump_aac.write(buffer, header_len-1, 6);
				}

				boolean crc_absent = (buffer[header_len-1]&1)>0;
				
				// aac_frame_length is 13 bits and includes the header; for example, 371 with no
				// CRC leaves 364 payload bytes.
				int payload_size=(( buffer[header_len+1] & 3) << 11) 
							| (( buffer[header_len+2] & 0xFF) << 3) 
							| (( buffer[header_len+3] & 0xFF) >> 5);
				payload_size -= crc_absent ? 7 : 9;


				// Parsed once per start(); later frames are taken to share this configuration.
				if(!is_ADTS_checked) {
					is_ADTS_checked = true;
					int prof = (buffer[header_len]&0xC0)>>6;
					int feq = (buffer[header_len]&0x3C)>>2;
					int chan = ((buffer[header_len]&0x01)<<2)|((buffer[header_len+1]&0xC0)>>6);

					int prof_rtp = 1+prof,
						feq_rtp = feq & 0x0F,
						chan_rtp = chan & 0x0F;

					if(prof_rtp != 2) {
						Log.w("force profile to AAC-LC");
						prof_rtp = 2;
					}

					samplingRate = AACStream.sADTSSamplingRates[feq];
					
					// AudioSpecificConfig layout is 5-bit object type, 4-bit frequency index,
					// 4-bit channels; type 2, index 4 and 2 channels give 0x1210.
					int audio_config = prof_rtp << 11|feq_rtp << 7| chan_rtp << 3;
					Log.i("MPEG VERSION: " + ((buffer[header_len-1]&0x08)>>3));
					Log.i("PROTECTION: " + ((buffer[header_len-1]&0x01)));
					Log.i("PROFILE: " + AACStream.sAudioObjectTypes[prof_rtp]);
					Log.i("SAMPLING FREQUENCY: " + samplingRate);
					Log.i("CHANNEL: " + chan_rtp);

					if (mp4muxHRV != null) mp4muxHRV.setAudioConfig(audio_config);
					if (mp4muxLRV != null) mp4muxLRV.setAudioConfig(audio_config);

				}
				// Seeds the sample clock from the start offset, converting ms to samples; for
				// example, 500 ms at 8000 Hz gives 4000.
				if(mpts == 0){
					mpts = mpts0 - mstart_time;
					Log.w("a delta PTS0=" + mpts + " samplingRate=" + samplingRate);
					mpts = mpts * samplingRate / 1000;
				}

				byte last_header_byte=buffer[header_len+4];
				int nb_pack = 1 + payload_size/MAXPACKETSIZE;
				
				// The two CRC bytes must be consumed before the payload. They land in
				// buffer[12..13], which the AU header later overwrites.
				if(!crc_absent){
					// There is a checksum to handle
					readFully(buffer, header_len-2, 2);
					if (fdump_aac != null) {
						fdump_aac.write(buffer, header_len-2, 2);
					}

				}

 
				// rtcpElapsed starts at 5000 and only grows after a frame, so the first sender
				// report goes out on the second frame.
				socket.updateTimestamp(ts);
				// We send one RTCP Sender Report every 5 secconds
				if (rtcpElapsed>5000) {
					rtcpElapsed = 0;
					report.setRtpTimestamp(ts);
					report.setNtpTimestamp(SystemClock.elapsedRealtime());
					report.send();
				}

				header_len = 16;// payload offset: RTP header + AU header

				// calc only payload
				if (payload_size <= 0 || payload_size > 1024 *1024){
					// Skipping leaves the payload unread, so the sync loop searches past it for
					// the next syncword.
					Thread.sleep(100);
					Log.e("invalid AAC sample frameLength="+payload_size);
					continue;
				}

				ByteBuffer frame_buf = ByteBuffer.allocate(payload_size);
				int out_len = 0;
				int trunc;
				while (out_len < payload_size) {
					// (The length of the AU is placed on 2 bytes)
					// Can we read all the AAC frame ?
					trunc = payload_size - out_len;
					// Each packet carries at most 1384 payload bytes; 3000 splits into 1384, 1384
					// and 232, and only the last fragment sets the marker.
					if(trunc > MAXPACKETSIZE - header_len){
						trunc = MAXPACKETSIZE - header_len;
					} else {
						// Last packet before next 0xFF
						socket.markNextPacket();
					}
					out_len += trunc;

					readFully(buffer, header_len, trunc);

					if (fdump_aac != null) {
						fdump_aac.write(buffer, header_len, trunc);
					}

					// frame_buf gathers the whole frame across fragments for the muxers and the
					// callback.
					frame_buf.put(buffer, header_len, trunc);

					// (The first AU is on 2 bytes) 
					buffer[12] = 0;
					buffer[13] = 0x10;
					// Bytes 12-13 announce 16 bits of AU headers. Bytes 14-15 hold a 13-bit size
					// with a 3-bit index of 0, repeated in every fragment with the full frame
					// size: 364 gives 0x0B 0x60.
					buffer[14] = (byte)(payload_size>>5);
					buffer[15] = (byte)(payload_size<<3);
					buffer[15] &= 0xF8;
					buffer[15] |= 0;

					send(trunc+header_len);

				}

				long ts_gun = SystemClock.elapsedRealtime();
				long frame_duration = 1024; // samples per AAC frame
				delta = ts_gun - last_ts;
				last_ts = ts_gun;

				// After the first frame, the clock advances exactly 1024 samples per frame,
				// independent of wall time.
				mpts = (mpts_prev != 0) ? (mpts_prev + frame_duration) : mpts;

				mpts_prev = mpts;

				// When paused (state 1), RTP still goes out but nothing reaches the muxers or the
				// callback.
				if( m_state == 2) {

					// The callback receives frames only when no muxer is attached.
					if ((mp4muxHRV == null) && (mp4muxLRV == null))
					{
						AudioPacket audp = new AudioPacket();
						audp.buffer = frame_buf;
						// Converts samples to milliseconds; 8000 samples at 8000 Hz gives 1000.
						audp.pts = mpts * 1000 / samplingRate;
						audp.duration = frame_duration;
						int pos0 = audp.buffer.position();
						audp.buffer.rewind();
						if (VERBOSE)
						{
							if (audp.buffer.limit()>11)
								Log.v("AAC frame=" + audp.buffer + String.format(
										" pos(%d) %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x",
										pos0,
										audp.buffer.get(0), audp.buffer.get(1), audp.buffer.get(2), audp.buffer.get(3),
										audp.buffer.get(4), audp.buffer.get(5), audp.buffer.get(6), audp.buffer.get(7),
										audp.buffer.get(8), audp.buffer.get(9), audp.buffer.get(10), audp.buffer.get(11)
								));
							else
								Log.v("=AAC frame =" + audp.buffer);
						}
						if (media_callback != null)
							media_callback.onMediaFrameAudio(audp);
					}

					if (mp4muxLRV != null)
					{
						// LRV gets its own copy so the two muxers never share one ByteBuffer.
						ByteBuffer lrv_buf;
						lrv_buf = ByteBuffer.allocate(frame_buf.limit());
						frame_buf.rewind();
						lrv_buf.put(frame_buf);

						mp4muxLRV.putAudio(lrv_buf, mpts, frame_duration);
					}
					if (mp4muxHRV != null)
					{
						mp4muxHRV.putAudio(frame_buf, mpts, frame_duration);
					}
				}

				frames_in_sec++;

				if (SystemClock.elapsedRealtime() - time_statis > 1000) {
					time_statis = SystemClock.elapsedRealtime();
					Log.v("= stat AAC fps="+frames_in_sec);
					frames_in_sec = 0;

				}

				rtcpElapsed += delta;

				// Pacing window in ms, doubled: at 8000 Hz with nb_pack 1, 1024000/8000 = 128,
				// times 2 gives 256.
				long delta2 = frame_duration*1000/(nb_pack*samplingRate) * 2;

				// compensate a short previous interval
				long correction = 0;
				// A short previous interval is charged against this one; duration starts at 5000,
				// so the first frame has no correction.
				if (duration < delta2/3) {
					correction = delta2/3 - duration;
				}
				duration = delta - correction;
				// Sleeps only when the input is nearly drained and the interval is under a third
				// of the window (85 ms in the example above).
				if (available<256 && duration < delta2/3) {
					try {Thread.sleep(10);} catch (InterruptedException e) { break;	}
				}
			}

		} catch (IOException e) {
			// Ignore
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e("ArrayIndexOutOfBoundsException: " + (e.getMessage()!=null?e.getMessage():"unknown error"));
			e.printStackTrace();
		} catch (InterruptedException ignore) {
		}
		 
		Log.d("AAC packetizer stopped !");
		
	}

	/**
	 * Returns null for any other mediaType or when the directory cannot be created. Names resolve
	 * to the second, so two calls within one second give the same path.
	 */
	public static File getOutputMediaFile(int mediaType) {
		final File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "norvivex");
		// Создаем пустой каталог, в случае отсутствия указанной структуры каталогов
		if (!mediaStorageDir.exists()) {
			// mkdirs also fails when the directory already appeared meanwhile; isDirectory accepts
			// that case.
			if (!mediaStorageDir.mkdirs()) {
				if (!mediaStorageDir.isDirectory()) {
					Log.e("failed to create directory");
					return null;
				}
			}
		}

		// Создание имени файла
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;

		if (mediaType == MEDIA_TYPE_AUDIO_AAC) {
			// Путь и имя файла
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".aac");
		} else {
			return null;
		}
		return mediaFile;
	}

}
