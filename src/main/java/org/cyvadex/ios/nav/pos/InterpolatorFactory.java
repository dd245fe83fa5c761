/*
 * Maps a configuration name to a new Interpolator by comparing it with the three entries of
 * strings. Each call returns a fresh object, and null or any other name gives null.
 */
package org.cyvadex.ios.nav.pos;

/**
 * Manufactures Interpolator implementations by name. Currently three are supported.
 * 
 * @see org.cyvadex.ios.nav.pos.Interpolator
 * @see org.cyvadex.ios.nav.pos.PositionAverager
 * @see org.cyvadex.ios.nav.pos.UnweightedPositionAverager
 * @see org.cyvadex.ios.nav.pos.NewestPositionInterpolator
 * 
 */
public abstract class InterpolatorFactory {

    public static Interpolator create(java.lang.String name) {
        if (name == null) {
            return null;
        }
        // Comparison uses equals, so it is exact and case-sensitive, and the checks run in the
        // order strings[2], strings[0], strings[1].
        if (name.equals(strings[2])) {
            return new UnweightedPositionAverager();
        }
        if (name.equals(strings[0])) {
            return new PositionAverager();
        }
        if (name.equals(strings[1])) {
            return new NewestPositionInterpolator();
        }
        return null;
    }

    public static final String[] strings;

    static {
        String[] values = new String[3];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        strings = values;
    }

    /**
     * XOR-decodes an embedded string.
     */
    private static String decode(String s) {
        // Each character is XORed with a key that cycles every five positions, with positions 0
        // and 1 both using 18; for example, index 7 gives 7 % 5 = 2 and uses 40. XOR is its own
        // inverse, so applying decode twice returns the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
            case 1:
                key = 18;
                break;
            case 2:
                key = 40;
                break;
            case 3:
                key = 26;
                break;
            default:
                key = 33;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern lets equal results share one String instance.
        return new String(chars).intern();
    }
}
