package org.cyvadex.ios.nav.data;

/** The processing mode a measurement pack was taken in. */
public class ProcessingData extends Data {

	public static final long serialVersionUID = 1L;

	public char mode;

	public ProcessingData() {
		super(DataType.PROCESSING);
		setTimeStamp(System.currentTimeMillis());
	}

	public char getMode() {
		return mode;
	}

	public void setMode(char mode) {
		this.mode = mode;
	}
}
