/*
 * Records a trail to a gzip-compressed Java object stream under a configured directory, driven by
 * the RefCountedStartable lifecycle. doInitialize registers the interval and buffering listeners
 * and finds a WiFi device unless a locator is set. It then opens the stream, writes a long
 * identifier first and, when buffered, registers an AppConfig buffer of batchSize. doStart
 * launches a TrailRecorderThread, which reads state through the static getters; doStop flags and
 * interrupts it, onUpdate waits on it, and doShutdown closes the stream. output and thread are
 * null until doInitialize and doStart run.
 */
package org.cyvadex.ios.nav.tool.trailrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.tool.AppConfig;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.cyvadex.ios.common.util.io.RecordStore;

public class TrailRecorder extends RefCountedStartable {

	public static final String[] strings;

	public final static Logger LOG;

	/**
	 * Set the first time doInitialize reaches the file-name step and kept afterwards, so later
	 * files share this timestamp and differ only by fileCounter.
	 */
	public Long recordingStart;
	
	public final boolean enabled = true;
	public String path;
	public int batchSize; 
	public int fileCounter = 1;
	public long interval;
	/**
	 * Read only in doInitialize, so a change from EnabledConfigListener takes effect at the next
	 * initialization.
	 */
	public boolean buffered;
	public ObjectOutputStream output;
	public GZIPOutputStream gzipStream;
	public RecorderSink sink;
	public AppConfig buffer;

	
	public WiFiDevice device;
	
	public TrailRecorderThread thread;
	
	public WifiPositioner locator;

	public static Logger getLogger() {
		return LOG;
	}

	public static RecorderSink getSink(TrailRecorder rec) {
		return rec.sink;
	}

	public static int getBatchSize(TrailRecorder rec) {
		return rec.batchSize;
	}

	public static WiFiDevice getDevice(TrailRecorder rec) {
		return rec.device;
	}

	public static long getInterval(TrailRecorder rec) {
		return rec.interval;
	}

	public static String getPath(TrailRecorder rec) {
		return rec.path;
	}

	public static WifiPositioner getLocator(TrailRecorder rec) {
		return rec.locator;
	}

	public static AppConfig getBuffer(TrailRecorder rec) {
		return rec.buffer;
	}

	public static ObjectOutputStream getOutput(TrailRecorder rec) {
		return rec.output;
	}

	public static void setBuffered(TrailRecorder rec, boolean flag) {
		rec.buffered = flag;
	}

	public static void setBatchSize(TrailRecorder rec, int size) {
		rec.batchSize = size;
	}

	public void setLocator(WifiPositioner loc) {
		this.locator = loc;
		ConfigManager.store.putProperty(strings[3], "");
	}

	@Override
	public void onUpdate(long elapsed) {
		try {
			// Waits up to elapsed milliseconds for the recording thread to end; a zero value waits
			// until it ends. An interrupt is only traced, not rethrown.
			thread.join(elapsed);
		} catch (final InterruptedException ex) {
			if (LOG.isTraceEnabled())
				LOG.trace(new StringBuilder()
						.append(strings[13]).append(thread.getName())
						.append(strings[12]).toString());
		}
	}

	@Override
	public boolean doInitialize() {
		ConfigManager.store
				.putChecked(strings[3], Integer
						.toString(200),
						new IntervalConfigListener(this));

		ConfigManager.store.putChecked(strings[7],
				String.valueOf(false),
				new EnabledConfigListener(this));


		final String tmp = ConfigManager.store.getOrDefault(strings[2],
				strings[1]);
		path = new StringBuilder()
				.append(ConfigManager.store.getProperty(strings[8]))
				.append(tmp).toString();
		
		String fileName;
		
		RecordStore.saveNewRecord();
		
		if (locator == null) {
			// Without a locator, a registered WiFi device is required; if none is found,
			// initialization fails before any file is opened.
			device = (WiFiDevice) DeviceRegistry.findByKey(strings[5], 0);
			if (device == null)
				return false;
		}
		String prefix;
		if (locator != null) {
			prefix = strings[9];
		} else {
			prefix = ConfigManager.store.getOrDefault(strings[2],
					strings[1]);
		}
		
		if (recordingStart == null) {
			recordingStart = new Long(System.currentTimeMillis());
		}
		// fileCounter is post-incremented, so the first file uses 1 and the field becomes 2, even
		// if opening the file fails later.
		fileName = new StringBuilder().append(prefix)
				.append("").append(recordingStart
						.toString()).append("")
				.append(fileCounter++).append(strings[11])
				.toString();
		// path is rebuilt here from the base property and the subdirectory. The result of mkdirs
		// is ignored, and a missing directory surfaces as an IOException when the file is opened.
		path = new StringBuilder().append(ConfigManager.store.getProperty(strings[8]))
				.append(strings[6]).toString();
		final File dir = new File(path);
		dir.mkdirs();
		path = new StringBuilder().append(path).append(fileName).toString();
		// A value that isn't a decimal long makes Long.parseLong throw NumberFormatException,
		// which escapes this method.
		interval = Long.parseLong(ConfigManager.store
				.getWithDefault(strings[0],
						""));

		try {

			gzipStream = new GZIPOutputStream(new FileOutputStream(path));
			// The ObjectOutputStream writes its stream header into the gzip stream on
			// construction, before the identifier.
			output = new ObjectOutputStream(gzipStream);
			if (device != null) {
				output.writeLong(device.getHandle());
			} else if (locator != null)
				output.writeLong(locator.getWifiDeviceId());
			
		} catch (final IOException ioe) {
			this.status = new StringBuilder()
					.append(strings[10]).append(path)
					.append(strings[4]).toString();
			LOG.error(this.status, ioe);
			return false;
		}

		if (buffered) {
			buffer = new AppConfig(batchSize);
			buffer.initialize();
			RegistryHub.register(buffer);
		}
		
		return true;
	}

	@Override
	public void doShutdown() {
		try {
			// Flushing first moves buffered object data into the gzip stream; finish then writes
			// the gzip trailer before the stream is closed.
			output.flush();
			gzipStream.finish();
			output.close();
		} catch (final IOException ex) {
			LOG.error(new StringBuilder().append(strings[14]).append(path)
					.append(strings[4]).toString(), ex);
		}
		if (buffer != null) {
			buffer.shutdown();
		}
	}

	@Override
	public boolean doStart() {
		thread = new TrailRecorderThread(this);
		thread.start();
		return true;
	}

	@Override
	public void doStop() {
		// The flag tells the thread to end, and the interrupt wakes it if it is blocked.
		TrailRecorderThread.setStopRequested(thread, true);
		thread.interrupt();
	}

	// Decode the string constants
	static {
		final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		final String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			final char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int mod = i % 5;
				chars[i] = (char) (chars[i] ^ (mod == 0 ? 70 : mod == 1 ? 127 : mod == 2 ? 76 : mod == 3 ? 84 : 26));
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;

		LOG = Logger.getLogger(TrailRecorder.class);
	}
}
