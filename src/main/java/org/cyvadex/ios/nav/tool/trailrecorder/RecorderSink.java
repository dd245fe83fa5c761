package org.cyvadex.ios.nav.tool.trailrecorder;

public interface RecorderSink {

	void writeInt(int value);
	void writeString(String value);
	
	boolean isReady();
	boolean isClosed();
	
}
