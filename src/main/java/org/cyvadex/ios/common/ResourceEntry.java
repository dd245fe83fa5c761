package org.cyvadex.ios.common;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/** A resource file opened for reading, kept by the {@link ResourceCache}. */
public class ResourceEntry {
	public FileChannel channel;

	/** Opens the file the locator names. */
	public void open(final ResourceLocator locator) throws IOException {
		channel = new RandomAccessFile(locator.getName(), "r").getChannel();
	}

	public boolean isOpen() {
		return channel != null && channel.isOpen();
	}
}
