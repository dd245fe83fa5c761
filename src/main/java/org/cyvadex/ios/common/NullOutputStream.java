package org.cyvadex.ios.common;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a <code>/dev/null</code> implementation of <code>OutputStream</code>
 * Emulates Linux counterpart, ignoring all streaming input
 * 
 * @see java.io.OutputStream
 */
public class NullOutputStream extends OutputStream{

	/** Writes a single byte - does nothing */
	@Override
	public void write(int b) throws IOException {
	}

	/** Writes a byte sequence - does nothing */
	@Override
	public void write(byte[] b) throws IOException {
	}

	/** Writes a byte sequence indicating starting point and number of bytes - does nothing */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
	}

}
