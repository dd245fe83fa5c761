/*
 * Callbacks for a count display, text output, the current motion state and flushing.
 */
package org.cyvadex.ios.nav.tool.trailrecorder;

public interface RecorderSink {

	void showCount(int value);
	void print(String value);
	
	boolean isInMotion();
	void flush();
	
}
