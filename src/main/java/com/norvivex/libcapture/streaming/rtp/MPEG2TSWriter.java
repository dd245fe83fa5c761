package com.norvivex.libcapture.streaming.rtp;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The MPEG-2 TS dump file of a packetizer: opened by start(), closed by stop().
 */
public class MPEG2TSWriter {
	public final String fileName;
	public FileOutputStream out;

	public MPEG2TSWriter(String fileName) {
		this.fileName = fileName;
	}

	public void start() {
		try {
			out = new FileOutputStream(fileName);
		} catch (IOException e) {
			out = null;
		}
	}

	public void stop() {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException ignore) {
		}
		out = null;
	}
}
