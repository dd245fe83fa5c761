package org.cyvadex.ios.nav.tool;

/**
 * The fields the {@link SentenceParser} took from one NMEA sentence, by the kind of sentence (1 position fix,
 * 2 time/position/speed, 3 heading and speed, 100 other accepted, -1 rejected), whether it was accepted and the raw
 * sentence. Named setters fill the slots the reader copies: A/B latitude and longitude with hemispheres, bytes fix
 * quality and satellites, floats HDOP, altitude, geoid separation, course and speed, C the status.
 */
public class TaggedValue {

	public final int kind;
	public boolean flag;
	public byte[] sentence;
	public long time;
	public double doubleA, doubleB;
	public char charA, charB, charC;
	public byte byteA, byteB;
	public float floatA, floatB, floatC, floatD, floatE;

	public TaggedValue(int kind) {
		this(kind, false);
	}

	public TaggedValue(int kind, boolean flag) {
		this(kind, flag, null);
	}

	public TaggedValue(int kind, boolean flag, byte[] sentence) {
		this.kind = kind;
		this.flag = flag;
		this.sentence = sentence;
	}

	/** Clears the values. */
	public void reset() {
		time = 0;
		doubleA = doubleB = 0;
		charA = charB = charC = 0;
		byteA = byteB = 0;
		floatA = floatB = floatC = floatD = floatE = 0;
	}

	public int getKind() {
		return kind;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setSentence(byte[] sentence) {
		this.sentence = sentence;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getDoubleA() {
		return doubleA;
	}

	public void setDoubleA(double value) {
		doubleA = value;
	}

	public void setLatitude(double value) {
		doubleA = value;
	}

	public double getDoubleB() {
		return doubleB;
	}

	public void setDoubleB(double value) {
		doubleB = value;
	}

	public void setLongitude(double value) {
		doubleB = value;
	}

	public char getCharA() {
		return charA;
	}

	public void setCharA(char value) {
		charA = value;
	}

	public void setLatitudeHemisphere(char value) {
		charA = value;
	}

	public char getCharB() {
		return charB;
	}

	public void setCharB(char value) {
		charB = value;
	}

	public void setLongitudeHemisphere(char value) {
		charB = value;
	}

	public char getCharC() {
		return charC;
	}

	public void setCharC(char value) {
		charC = value;
	}

	public void setStatus(char value) {
		charC = value;
	}

	public byte getByteA() {
		return byteA;
	}

	public void setByteA(byte value) {
		byteA = value;
	}

	public void setFixQuality(byte value) {
		byteA = value;
	}

	public byte getByteB() {
		return byteB;
	}

	public void setByteB(byte value) {
		byteB = value;
	}

	public void setSatelliteCount(byte value) {
		byteB = value;
	}

	public float getFloatA() {
		return floatA;
	}

	public void setFloatA(float value) {
		floatA = value;
	}

	public void setHdop(float value) {
		floatA = value;
	}

	public float getFloatB() {
		return floatB;
	}

	public void setFloatB(float value) {
		floatB = value;
	}

	public void setAltitude(float value) {
		floatB = value;
	}

	public float getFloatC() {
		return floatC;
	}

	public void setFloatC(float value) {
		floatC = value;
	}

	public void setGeoidSeparation(float value) {
		floatC = value;
	}

	public float getFloatD() {
		return floatD;
	}

	public void setFloatD(float value) {
		floatD = value;
	}

	public void setCourse(float value) {
		floatD = value;
	}

	public float getFloatE() {
		return floatE;
	}

	public void setFloatE(float value) {
		floatE = value;
	}

	public void setSpeed(float value) {
		floatE = value;
	}
}
