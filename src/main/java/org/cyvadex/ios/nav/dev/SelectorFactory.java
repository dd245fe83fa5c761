/*
 * Maps a selector name to a new packet selector, as when a buffer's selector is chosen by name;
 * one name is recognised.
 */
package org.cyvadex.ios.nav.dev;

/**
 * Fabryka selektorow pakietow wedlug nazwy
 */
public abstract class SelectorFactory {

    /**
     * Recognised selector name, built once when the class loads.
     */
    public static final String strings;

    static {
        char[] _c = "".toCharArray();
        int _k = _c.length;
        for (int _n = 0; _k > _n; _n++) {
            char _d = _c[_n];
            switch (_n % 5) {
                case 0:
                    _d ^= ((char) 63);
                    break;
                case 1:
                    _d ^= ((char) 65);
                    break;
                case 2:
                    _d ^= ((char) 79);
                    break;
                case 3:
                    _d ^= ((char) 57);
                    break;
                default:
                    _d ^= ((char) 18);
                    break;
            }
            _c[_n] = _d;
        }
        strings = (new String(_c)).intern();
    }

    /**
     * Utworzenie selektora pakietow
     *
     * @param name nazwa selektora
     * @return selektor albo null dla nieznanej nazwy
     */
    public static PackSelector create(String name) {
        PackSelector result = null;
        // A null name, or any name not exactly equal (case-sensitive) to the recognised one, gives
        // null. A match yields a new averager on every call.
        if (name == null) {
            return result;
        }
        if (name.equals(strings)) {
            result = new FingerprintAverager();
        }
        return (result);
    }
}
