package org.cyvadex.ios.nav.data;

/**
 * A GPS fix as the NMEA sentences give it: position with hemispheres, fix quality, satellites, dilution, UTC time,
 * status, altitude, geoid separation, speed (km/h) and course, and the signal level of the fix.
 */
public class GPSData extends Data {

	public static final long serialVersionUID = 1L;

	public double latitude;
	public char latitudeDirection;
	public double longitude;
	public char longitudeDirection;
	public byte fixQuality;
	public byte satelliteCount;
	public float hdop;
	public long time;
	public char status;
	public float altitude;
	public float geoidSeparation;
	public float speed;
	public float course;
	public byte level;

	public GPSData() {
		super(DataType.GPS);
		setTimeStamp(System.currentTimeMillis());
	}

	public GPSData(double latitude, double longitude, char latitudeDirection, char longitudeDirection) {
		this();
		this.latitude = latitude;
		this.longitude = longitude;
		this.latitudeDirection = latitudeDirection;
		this.longitudeDirection = longitudeDirection;
	}

	public GPSData(GPSData other) {
		this();
		latitude = other.latitude;
		latitudeDirection = other.latitudeDirection;
		longitude = other.longitude;
		longitudeDirection = other.longitudeDirection;
		fixQuality = other.fixQuality;
		satelliteCount = other.satelliteCount;
		hdop = other.hdop;
		time = other.time;
		status = other.status;
		altitude = other.altitude;
		geoidSeparation = other.geoidSeparation;
		speed = other.speed;
		course = other.course;
		level = other.level;
		accuracy = other.accuracy;
		vdop = other.vdop;
		pdop = other.pdop;
		horizontalSpeedAccuracy = other.horizontalSpeedAccuracy;
		verticalSpeedAccuracy = other.verticalSpeedAccuracy;
		fixMode = other.fixMode;
		setTimeStamp(other.getTimeStamp());
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public char getLatitudeDirection() {
		return latitudeDirection;
	}

	public void setLatitudeDirection(char latitudeDirection) {
		this.latitudeDirection = latitudeDirection;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public char getLongitudeDirection() {
		return longitudeDirection;
	}

	public void setLongitudeDirection(char longitudeDirection) {
		this.longitudeDirection = longitudeDirection;
	}

	public byte getFixQuality() {
		return fixQuality;
	}

	public void setFixQuality(byte fixQuality) {
		this.fixQuality = fixQuality;
	}

	public byte getSatelliteCount() {
		return satelliteCount;
	}

	public void setSatelliteCount(byte satelliteCount) {
		this.satelliteCount = satelliteCount;
	}

	public float getHdop() {
		return hdop;
	}

	public void setHdop(float hdop) {
		this.hdop = hdop;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public char getStatus() {
		return status;
	}

	public void setStatus(char status) {
		this.status = status;
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public float getGeoidSeparation() {
		return geoidSeparation;
	}

	public void setGeoidSeparation(float geoidSeparation) {
		this.geoidSeparation = geoidSeparation;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getCourse() {
		return course;
	}

	public void setCourse(float course) {
		this.course = course;
	}

	public byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public long getTimestamp() {
		return getTimeStamp();
	}

	public void setTimestamp(long timestamp) {
		setTimeStamp(timestamp);
	}

	/** Accuracy of the position, vertical and position dilution of precision, fix mode and speed accuracies,
	 * as the record parser and NavDataFormat carry them besides the NMEA fields. */
	public float accuracy, vdop, pdop, horizontalSpeedAccuracy, verticalSpeedAccuracy;
	public char fixMode;

	public float getAccuracy() {
		return accuracy;
	}

	public void setPositionAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getVdop() {
		return vdop;
	}

	public float getPdop() {
		return pdop;
	}

	public char getFixMode() {
		return fixMode;
	}

	public void setHorizontalSpeedAccuracy(float accuracy) {
		this.horizontalSpeedAccuracy = accuracy;
	}

	public void setVerticalSpeedAccuracy(float accuracy) {
		this.verticalSpeedAccuracy = accuracy;
	}
}
