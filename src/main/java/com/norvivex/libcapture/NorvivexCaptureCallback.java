/*
 * Receives captured data buffers with size and timestamp, and status codes.
 */
package com.norvivex.libcapture;

import java.nio.ByteBuffer;

public interface NorvivexCaptureCallback {
	int onCaptureReceiveData(ByteBuffer buf,int type,int buf_size,long pts);

	int onCaptureStatus(int status);
}
