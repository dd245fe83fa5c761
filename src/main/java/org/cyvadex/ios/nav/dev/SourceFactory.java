/*
 * Maps a source name to a new measurement source instance; the provider handler passes the result
 * to the positioner as its pack processor. Names are compared exactly against a five-entry table
 * built when the class loads, and an unmatched name yields null.
 */
package org.cyvadex.ios.nav.dev;

/**
 * Tworzenie zrodel pomiarow wedlug nazwy
 */
public final class SourceFactory {

    public static final String[] strings;

    static {
        // Five passes: _ic runs -1, 0, 1, 2, 3, filling slots 0 to 4 in that order, and the pass
        // at 3 publishes the array.
        String[] _init = new String[5];
        String _i = "";
        int _ic = -1;
        int _is = 0;
        while (true) {
            char[] _c = _i.toCharArray();
            int _k = _c.length;
            for (int _n = 0; _k > _n; _n++) {
                char _d = _c[_n];
                switch (_n % 5) {
                    case 0:
                        _d ^= ((char) 43);
                        break;
                    case 1:
                        _d ^= ((char) 65);
                        break;
                    case 2:
                        _d ^= ((char) 22);
                        break;
                    case 3:
                        _d ^= ((char) 124);
                        break;
                    default:
                        _d ^= ((char) 113);
                        break;
                }
                _c[_n] = _d;
            }
            _i = (new String(_c)).intern();
            switch (_ic) {
                case 0:
                    _init[_is] = _i;
                    _i = "";
                    _ic = 1;
                    _is = 2;
                    continue;
                case 1:
                    _init[_is] = _i;
                    _i = "";
                    _ic = 2;
                    _is = 3;
                    continue;
                case 2:
                    _init[_is] = _i;
                    _i = "";
                    _ic = 3;
                    _is = 4;
                    continue;
                case 3:
                    _init[_is] = _i;
                    strings = _init;
                    break;
                default:
                    _init[_is] = _i;
                    _ic = 0;
                    _is = 1;
                    _i = "";
                    continue;
            }
            break;
        }
    }

    /**
     * Utworzenie zrodla pomiarow
     *
     * @param name nazwa zrodla
     * @return zrodlo albo null dla nieznanej nazwy
     */
    public static MeasurementSource create(String name) {
        // Each comparison calls equals on the table entry, so a null name matches nothing and
        // falls through to null rather than throwing. Checks run in the order slot 3, 2, 4, 1, 0,
        // and each call builds a new object.
        if (strings[3].equals(name)) {
            return new SimpleMeasurementSource();
        }
        if (strings[2].equals(name)) {
            return new WlanMeasurementDevice();
        }
        // Slots 4 and 0 both produce a filter, so two names lead to the same kind of source.
        if (strings[4].equals(name)) {
            return new RssiFilter();
        }
        if (strings[1].equals(name)) {
            return new PackBuffer();
        }
        if (strings[0].equals(name)) {
            return new RssiFilter();
        }
        // Unknown names return null, which the caller then receives as its source.
        return null;
    }
}
