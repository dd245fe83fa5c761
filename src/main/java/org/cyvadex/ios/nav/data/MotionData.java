package org.cyvadex.ios.nav.data;

/** Whether the device moved when a measurement pack was taken. */
public class MotionData extends Data {

	public static final long serialVersionUID = 1L;

	public boolean inMotion;

	public MotionData() {
		super(DataType.MOTION);
		setTimeStamp(System.currentTimeMillis());
	}

	public void setInMotion(boolean inMotion) {
		this.inMotion = inMotion;
	}

	public boolean getMotionState() {
		return inMotion;
	}
}
