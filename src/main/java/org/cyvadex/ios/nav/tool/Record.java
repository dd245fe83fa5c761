/*
 * A mutable value holder whose kind field selects which other fields toString prints. The
 * constructors chain from the no-arg one, so every instance is reset first and then given kind,
 * flag and bytes as supplied. The accessors are plain field reads and writes.
 */
package org.cyvadex.ios.nav.tool;

import java.util.Date;

public class Record {
	public int kind;
	
	public long time;

	public boolean flag;
	
	public double doubleA;
	public double doubleB;
	public char charA;
	public char charB;
	
	public byte byteA;
	public byte byteB;
	
	public  float floatA;
	public  float floatB;
	public  float floatC;

	public  char  charC;
	public  float floatD;
	public  float floatE;
	
	/**
	 * The array is held by reference, since setBytes assigns it directly, and toString never
	 * prints it.
	 */
	public  byte[] bytes;
	public static final String strings;

	public Record() { 
		reset();
	}

	public Record(int kind) {
		this();
		setKind(kind);
	}

	public Record(int kind, boolean flag) {
		this(kind);
		setFlag(flag);
	}
	
	public Record(int kind, boolean flag, byte[] bytes) {
		this(kind, flag);
		setBytes(bytes);
	}

	/**
	 * Sets the doubles, all floats and time to zero, chars A, B and C to 'U' and bytes to null.
	 * Kind, flag and byteB are not touched.
	 */
	public  void reset() {
		setDoubleA(0);
		setCharA('U');
		setDoubleB(0);
		setCharB('U');
		setByteA((byte)0);
		setFloatA(0);
		setFloatB(0);
		setFloatC(0);
		setTime(0);
		setCharC('U');
		setFloatD(0);
		setFloatE(0);
		setBytes(null);
	}

	public  void setByteA(byte byteA) {
		this.byteA = byteA;
	}

	public  void setCharA(char charA) {
		this.charA = charA;
	}

	public  void setDoubleA(double doubleA) {
		this.doubleA = doubleA;
	}

	public  void setFloatA(float floatA) {
		this.floatA = floatA;
	}

	public  void setKind(int kind) {
		this.kind = kind;
	}

	public  void setTime(long time) {
		this.time = time;
	}
	
	public  void setFlag(boolean flag) {
		this.flag = flag;
	}

	public  void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public  int getKind() {
		return kind;
	}

	public  void setByteB(byte byteB) {
		this.byteB = byteB;
	}

	public  void setCharB(char charB) {
		this.charB = charB;
	}

	public  void setDoubleB(double doubleB) {
		this.doubleB = doubleB;
	}

	public  void setFloatB(float floatB) {
		this.floatB = floatB;
	}

	public  double getDoubleA() {
		return doubleA;
	}

	public void setCharC(char charC) {
		this.charC = charC;
	}

	public void setFloatC(float floatC) {
		this.floatC = floatC;
	}

	public  char getCharA() {
		return charA;
	}

	public void setFloatD(float floatD) {
		this.floatD = floatD;
	}

	public  double getDoubleB() {
		return doubleB;
	}

	public void setFloatE(float floatE) {
		this.floatE = floatE;
	}

	public  char getCharB() {
		return charB;
	}

	public byte getByteA() {
		return byteA;
	}

	public byte getByteB() {
		return byteB;
	}

	public float getFloatA() {
		return floatA;
	}

	public float getFloatB() {
		return floatB;
	}

	public float getFloatC() {
		return floatC;
	}

	public boolean isFlag() {
		return flag;
	}

	public long getTime() {
		return time;
	}

	public char getCharC() {
		return charC;
	}

	public float getFloatD() {
		return floatD;
	}

	public float getFloatE() {
		return floatE;
	}

	/**
	 * The layout depends on kind. Kind 1 prints both value/char pairs, both bytes, floats A to C
	 * and flag. Kind 2 prints the pairs, time as a Date, charC and floats D and E. Kind 3 prints
	 * the static prefix and then floats D and E. Any other kind prints flag and then kind.
	 */
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		switch(kind) {
			// For example, after reset doubleA is 0 and charA is 'U', so the output starts with
			// 0.0 directly followed by U.
			case 1:
				s.append(doubleA);
				s.append(charA);
				s.append("");
				s.append(doubleB);
				s.append(charB);
				s.append("");
				s.append(byteA);
				s.append("");
				s.append(byteB);
				s.append("");
				s.append(floatA);
				s.append("");
				s.append(floatB);
				s.append("");
				s.append(floatC);
				s.append("");
				s.append(flag);
				break;
			case 2:
				s.append(doubleA);
				s.append(charA);
				s.append("");
				s.append(doubleB);
				s.append(charB);
				s.append("");
				// After reset time is 0, so this shows the epoch in the JVM's default time zone.
				s.append(new Date(time).toString());
				s.append("");
				s.append(charC);
				s.append("");
				s.append(floatD);
				s.append("");
				s.append(floatE);
				break;
			case 3:
				s.append(strings);
				s.append(floatD);
				s.append("");
				s.append(floatE);
				break;
			default:
				s.append(flag);
				s.append("");
				s.append(kind);
				break;
		}
		return s.toString();
	}
	
    static {
    	// Builds the kind-3 prefix by XORing each character with a key chosen by its index modulo
    	// 5.
    	char[] c = "".toCharArray();
    	int i = 0;
    	for(final int length = c.length; length > i; ++i) {
    		final char val = c[i];
    		final int key = i % 5;
    		c[i] = (char) (val ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 34 : 18) : 9) : 113) : 77));
    	}
    	strings = new String(c).intern();
    }
}
