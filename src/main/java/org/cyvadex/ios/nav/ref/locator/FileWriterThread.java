/*
 * Runs one background thread that appends locator events to a text file. onPosition only enqueues
 * records into a bounded queue; run takes them one at a time and passes each to write, which sends
 * its text to the current writer. openWriter, reached through reopen, opens the file at filePath,
 * which setFilePath changes, and the constructor subscribes a PrefixConfigListener for this thread
 * under keys[2]. write and openWriter synchronize on the instance, so a reopen never overlaps a
 * write.
 */
package org.cyvadex.ios.nav.ref.locator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.common.conf.ConfigManager;

/**
 * Listener writing locator events to a file
 */
public final class FileWriterThread extends Thread implements LocatorListener {
	
	public final static String keys[];
	public static FileWriterThread instance;
	public static final Logger log;
	public volatile BufferedWriter writer;
	/**
	 * Instance fields are initialized after the static block has filled keys, so keys[1] is
	 * already set here.
	 */
	public String filePath = keys[1];
	/**
	 * Holds at most 100 records; offer drops a record and returns false when full instead of
	 * blocking the caller.
	 */
	public final BlockingQueue<TimedRecord> queue = new ArrayBlockingQueue<TimedRecord>(100);
	public boolean stopped;
	
	static {
		// Fills four keys in order 0 to 3: each pass XORs the chars of q with a repeating
		// five-entry mask, interns the result, and the i/j state picks the next slot.
		String[] values = new String[4];
		String q = "";
		int i = -1, j = 0;
		while(true) {
			char[] chars = q.toCharArray();
			for (int len = chars.length, d = 0; len > d; ++d) {
				char mask;
				switch (d % 5) {
				case 0:
					mask = 45;
					break;
				case 1:
					mask = 43;
					break;
				case 2:
					mask = 123;
					break;
				case 3:
					mask = 13;
					break;
				default:
					mask = 88;
					break;
				}
				chars[d] ^= mask;
			}
			q = new String(chars).intern();
			if(i !=0) {
				if(i!=1) {
					if(i !=2) {
						values[j] = q;
						i = 0;
						q = "";
						j = 1;
					} else {
						values[j] = q;
						break;
					}
				} else {
					values[j] = q;
					j = 3;
					i = 2;
					q = "";
				}
			} else {
				values[j] = q;
				j = 2;
				i = 1;
				q = "";
			}
		}
		keys = values;
		log = Logger.getLogger(FileWriterThread.class);
	}

	public FileWriterThread() {
		PrefixConfigListener listener = new PrefixConfigListener(this);
		ConfigManager.store.subscribe(keys[2], filePath, listener);
	}
	
	
	/**
	 * @return the singleton instance of this class.
	 */
	public static synchronized FileWriterThread getInstance() {
		// Synchronized lazy creation starts the thread once; later calls return the same instance.
		if (instance == null) {
			instance = new FileWriterThread();
			instance.start();
		}
		return instance;
	}
	
	private synchronized void write(final Object o) {
		// Records taken before a writer has been opened are discarded.
		if (writer == null) {
			return;
		}
		try 	
		{
			final String line = o.toString();
			writer.write(line);
			// Only ping records flush, so other records can stay buffered until the next ping or
			// close.
			if (o instanceof PingRequest) {
				writer.flush();
			}
		} 
		catch (IOException e) 	
		{
			log.error(e.getMessage());
		}
	}
	
	public static void reopen(final FileWriterThread parent) {
		parent.openWriter();
	}
	
	/**
	 * Changes only the path; the open writer keeps its file until reopen is called.
	 */
	public static void setFilePath(FileWriterThread complex, String pathToPrefixMap) {
		complex.filePath = pathToPrefixMap;
	}
	// привязывает файл
	private synchronized void openWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}

		try {
			final File f = new File(filePath);
			if (!f.exists()) 
			{ 
				f.createNewFile(); 
			}
			// Append mode keeps earlier content; keys[0] is the charset name, and an unknown one
			// raises UnsupportedEncodingException, an IOException caught below.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), keys[0]));
		} catch (IOException e) {
			log.error(e.getMessage());
		}
	}
	
	
	@Override
	public void onPosition(final SampleCollection<? extends Position3D> cloud, final LocatorEvent e) {
		if (e == null) {
			return;
		}
		
		// A null event has returned above; an event that is not a TimedRecord throws
		// ClassCastException here.
		queue.offer((TimedRecord) e);
			
		if (cloud != null && e instanceof PingRequest) 
		{
			Position3D p = cloud.current();
			if(p != null) {
				// Example: a ping whose current position is (1.0, 2.5, 0.0) enqueues keys[3]
				// followed by " 1.0 2.5 0.0 " and the location's short name.
				TimestampedName name = new TimestampedName(new StringBuilder().append(keys[3]).append(' ').append(p.x).append(' ').append(p.y).append(' ').append(p.z).append(' ').append(p.location.shortLocationName).toString());
				queue.offer(name);
			}
		}
	}
	
		
	@Override
	public void run() {
		boolean flag = AbstractSensorLocator.debugFlag;
		try
		{	
			// Outside debug mode, a thread stopped before it starts skips the loop; the finally
			// block still closes the writer.
			if (!flag && stopped) {
				return;
			}
			do {
				// take blocks while the queue is empty and stopped is read only after a write, so
				// setting it alone does not end a thread waiting here; an interrupt does, through
				// the catch.
				write(queue.take());
			} while (!stopped);
		}
		catch (InterruptedException ex) 
		{
			log.info(ex.getMessage());
		}
		finally
		{	
			try {
				if(writer != null) {
					writer.close();
				}
			} catch (IOException ex) {
				log.error(ex.getMessage());
			}
		}
	}
}
