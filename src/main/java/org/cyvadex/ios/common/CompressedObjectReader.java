/*
 * Opens a file of gzip-compressed, Java-serialized objects and hands them out one at a time. The
 * constructor only works out the file path; doInitialize checks that the file exists and opens the
 * file and object streams over it. readObject then pulls one object per call from the shared
 * objectStream, and doShutdown closes both streams. The expected call order is constructor, then
 * doInitialize, then any number of readObject calls, then doShutdown.
 */
package org.cyvadex.ios.common;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Reader for gzip-compressed serialized Java objects.
 *
 */
public class CompressedObjectReader extends AbstractService implements Subscriber {
	  
	  public transient FileInputStream fileStream;
	  public transient ObjectInputStream objectStream;
	  public final transient Logger log = Logger.getLogger(CompressedObjectReader.class);
	  public transient String filePath;
	
	/**
	 * Instantiates a new compressed object reader.
	 *
	 */
	public CompressedObjectReader(final String filePath, final boolean absolutePath) { 
		final int mode = ZipUtils.callCount;
		// filePath is set only when no CompressedObjectReader is registered yet; otherwise it
		// stays null.
		if (RegistryHub.find(CompressedObjectReader.class) == null) {
			if (absolutePath) {
				this.filePath = filePath;
				// The early return happens only when ZipUtils.callCount was zero; otherwise
				// control falls through and a later assignment replaces the given path.
				if (mode == 0) return;
			}
			
			final String dataFileName = ConfigManager.store.find(messages[4]);
			final String absPathPrefix = ConfigManager.store.find(messages[3]);

			if (dataFileName == null) {
				// With no configured data file name, the path is the configured prefix, a
				// separator from messages, then the given name.
				this.filePath = absPathPrefix+messages[2]+filePath;
				if (mode == 0) return;
			}
			this.filePath = absPathPrefix+dataFileName+""+filePath;
		}
	}
	
	/** Messages. */
	public static final String[] messages = {"", "", "", "", "", "", "", ""};
		
	/* (non-Javadoc)
	 * @see org.cyvadex.ios.common.Subscriber#readObject()
	 */
	public Object readObject() {
		try {
			// Each call returns the next object in stream order, so callers must read objects in
			// the order they were written.
			return this.objectStream.readObject();
		} catch (EOFException e) {
			log.error(messages[0], e);
		} catch (Exception e) {
			log.error(messages[1], e);
		}
		// End of stream, a read failure, or a stream never opened by doInitialize all end here
		// with null.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.cyvadex.ios.common.startup.AbstractService#doInitialize()
	 */
	@Override
	public boolean doInitialize() {
		// existence of file path file
		final File file = new File(filePath);
		if (!file.exists()) {
			log.error(messages[7]+filePath);
			return false;
		} 

		// set up rest of the members
		try {
			this.fileStream = new FileInputStream(filePath);
			// GZIPInputStream reads the gzip header here, so a file that is not gzip fails at this
			// point and doInitialize returns false.
			this.objectStream =new ObjectInputStream(new GZIPInputStream(this.fileStream));
		} catch (Exception e) {
			log.error(messages[6]+filePath, e);
			return false;
		}
		if (ZipUtils.callCount == 0) return true;
		AbstractService.instanceCount++;
		return true;
	}

	/* (non-Javadoc)
	 * @see org.cyvadex.ios.common.startup.AbstractService#doShutdown()
	 */
	@Override
	public void doShutdown() {
		try {
			// The object stream is closed first because it wraps the file stream.
			this.objectStream.close();
			this.fileStream.close();
		} catch (IOException e) {
			log.error(messages[5]+filePath, e);
		} 
	}
}
