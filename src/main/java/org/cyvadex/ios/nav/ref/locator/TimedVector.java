/*
 * An immutable three-dimensional vector stamped with a time that is handed to TimedRecord. length
 * returns the Euclidean norm. toString prints the components and the start time through a format
 * string built once at class load.
 */
package org.cyvadex.ios.nav.ref.locator;

public final class TimedVector extends TimedRecord {

	public final double x, y, z;

    public TimedVector(double x, double y, double z, long time) {
    	super(time);
    	
        this.x = x;
        this.y = y;
        this.z = z;    
    }
    
    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }
    
    public static final String format;

    static {
        // Each character is XORed with a key that repeats every five positions.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            int key = mod == 0 ? 3 : mod == 1 ? 60 : mod == 2 ? 28 : mod == 3 ? 63 : 37;
            chars[i] = (char) (chars[i] ^ key);
        }
        format = new String(chars).intern();
    }

	@Override
	public String toString() {
		return String.format((java.util.Locale) null, format, x, y, z, super.getStartMillis());
	}
}
