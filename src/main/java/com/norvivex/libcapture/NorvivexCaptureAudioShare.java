/*
 * A process-wide singleton that sends PCM audio to every registered callback. Adding a listener
 * starts a capture thread if none is active; that thread reads from an AudioRecord built from the
 * fields set by setConfig and delivers each buffer with a microsecond timestamp. With the push
 * source no thread is started, and callers feed data through pushAudioPacket instead. Removing the
 * last listener sets finish, which ends the loop. The thread then stops and releases the recorder
 * under the listener lock.
 */
package com.norvivex.libcapture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class NorvivexCaptureAudioShare implements Runnable{
	public final static String TAG = "NorvivexCaptureAudioShare";
	public static final int LOG_LEVEL = 2;
	public static volatile NorvivexCaptureAudioShare sInstance;
	public MLog Log = new MLog(TAG, LOG_LEVEL);
	public LinkedList<NorvivexCaptureCallback> mListeners = new LinkedList<NorvivexCaptureCallback>();
	public Thread mthread;
	public boolean finish = false;
	public int audioSource;
	public int sampleRate;
	public int channelConfig;
	public int audioFormat;
	public int bufferSize;
	
	public final static NorvivexCaptureAudioShare getInstance() {
		if(sInstance == null) {
			synchronized (NorvivexCaptureAudioShare.class) {
				if(sInstance == null) sInstance = new NorvivexCaptureAudioShare();
			}
		}
		return sInstance;
	}
	public void setConfig(int audioSource,int sampleRate,int channelConfig,int audioFormat,int bufferSize){
		this.audioSource = audioSource;
		this.sampleRate= sampleRate ;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.bufferSize = bufferSize;
	}
	
	public int addAudioShare(NorvivexCaptureCallback callback){
		synchronized (mListeners) {
			if(callback != null) mListeners.add(callback);
			// If a thread is still running and not finishing, only the listener is added. If the
			// old thread is stopping, a new one replaces it, and the old loop exits because
			// mthread no longer refers to it.
			if(mthread != null && !finish) return mListeners.size();
			finish = false;
			// source SOURCE_AUDIO_PUSH: audio is pushed in through pushAudioPacket instead of being recorded
			if(audioSource!= NorvivexCapture.SOURCE_AUDIO_PUSH){
				mthread = new Thread(this, TAG);
				mthread.start();
			}
			return mListeners.size();
		}		
	}
	public int removeAudioShare(NorvivexCaptureCallback callback){
		synchronized (mListeners) {
			if(callback != null) mListeners.remove(callback);
			// Reaching zero listeners only signals the loop to stop; the thread is not joined.
			if(mListeners.size() < 1) finish =true;
			return mListeners.size();
		}
	}
	/**
	 * Returns 0 when delivered, -22 for a null buffer, -2 when the source is not SOURCE_AUDIO_PUSH
	 * or sharing has finished.
	 */
	public int pushAudioPacket(ByteBuffer buf,int buff_size,long apts){
		int ret = 0;
		if(audioSource == NorvivexCapture.SOURCE_AUDIO_PUSH && !finish){
		 if(buf==null){
			 ret = -22;
		 }else if(mListeners != null && mListeners.size()>0){
			 synchronized (mListeners) {
				for(NorvivexCaptureCallback callback : mListeners){
					callback.onCaptureReceiveData(buf, 1, buff_size, apts);
				}
			 }
		 }
		}else ret = -2;
		return ret;
	}
	
	@Override
	public void run() {
		Log.e("=>"+TAG);
		AudioRecord mAudioRecord=null;
		ByteBuffer audiobuffer = null;
		try {
		if(audioSource!= NorvivexCapture.SOURCE_AUDIO_PUSH){
			mAudioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audiobuffer = ByteBuffer.allocateDirect(bufferSize);
			mAudioRecord.startRecording();
		}
		int read = 0;
		long last_apts = 0;
		long last_realtime=0;
		// The loop also ends when another thread has replaced this one as mthread.
		while(!finish && mthread == Thread.currentThread()) {
			if(mAudioRecord != null){
				read = mAudioRecord.read(audiobuffer,bufferSize);
				if ((read == AudioRecord.ERROR_INVALID_OPERATION) || (read == AudioRecord.ERROR_BAD_VALUE)) {
					  Log.e("An error occured with the AudioRecord API !"+" ret="+read);
					  try {
							// After a read error the loop waits 10 ms and retries.
							Thread.sleep(10);
					  } catch (InterruptedException e){
							break;
					  }
				}else{
					// Both clocks are in microseconds: nanoTime is divided by 1000 and
					// elapsedRealtime milliseconds are multiplied by 1000.
					long apts = System.nanoTime() / 1000L;
					long realtime = 1000 *  SystemClock.elapsedRealtime();
					// keep timestamps increasing: advance by elapsed realtime if the clock went backwards
					if(last_apts>=apts){
						// For example, with last_apts=5000, apts=4900 and realtime 20 above
						// last_realtime, apts becomes 5020.
						apts=realtime-last_realtime+last_apts;
						Log.e("=NorvivexCaptureAudioShare audio last_apts="+last_apts+" apts="+apts);
					}
					last_apts = apts;
					last_realtime = realtime;
					if(mListeners != null && mListeners.size()>0){
						synchronized (mListeners) {
							// Checked again under the lock, so a replaced thread delivers nothing
							// once a new thread has taken over.
							if(mthread != Thread.currentThread()) break;
							for(NorvivexCaptureCallback callback : mListeners){
								// The same direct buffer is overwritten by the next read.
								callback.onCaptureReceiveData(audiobuffer, 1, read, apts);
							}
						}
					}
				}
			}else{
				try {
					// Without a recorder the loop only idles until it is stopped.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}//while(!finish) 
		} finally {
		synchronized (mListeners) {
			// mthread is cleared only if this thread still owns it, so a newer thread's reference
			// is kept.
			if(mthread == Thread.currentThread()) mthread = null;
			if(mAudioRecord != null) { if(mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) mAudioRecord.stop(); mAudioRecord.release();}
		}
		}
		Log.e("<="+TAG);
	}
}
