package org.cyvadex.ios.common.util;

/** Follows the progress of a long operation (e.g. writing an archive). */
public interface ProgressListener {
	void start(int total);

	void update(int done, String message);

	void finish();
}
