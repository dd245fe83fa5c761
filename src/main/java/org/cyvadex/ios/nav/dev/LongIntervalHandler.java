/*
 * Sets the owning RSSI filter's timeout from text and, while the filter is enabled, scales it by a
 * per-mille factor from the shared configuration store. The static block builds a two-entry table
 * holding the configuration key and its default.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Handler do timeoutu rssiFilter'a
 */
public class LongIntervalHandler implements ValueChecker {

    public static final String[] strings;

    static {
        // Two passes: with _ic at -1 the first fills slot 0 and moves to slot 1; with _ic at 0 the
        // second fills slot 1 and publishes the array.
        String[] _init = new String[2];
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
                        _d ^= ((char) 120);
                        break;
                    case 1:
                        _d ^= ((char) 86);
                        break;
                    case 2:
                        _d ^= ((char) 77);
                        break;
                    case 3:
                        _d ^= ((char) 108);
                        break;
                    default:
                        _d ^= ((char) 4);
                        break;
                }
                _c[_n] = _d;
            }
            _i = (new String(_c)).intern();
            if (_ic == 0) {
                _init[_is] = _i;
                strings = _init;
                break;
            } else {
                _init[_is] = _i;
                _ic = 0;
                _is = 1;
                _i = "";
                continue;
            }
        }
    }

    /**
     * Referencja do filtra
     */
    public final RssiFilter owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany filtr
     */
    public LongIntervalHandler(RssiFilter owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie timeoutu; gdy filtr jest wlaczony, timeout jest
     * skalowany mnoznikiem z konfiguracji (w tysiecznych)
     *
     * @param key klucz wartosci
     * @param val nowa wartosc
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String val) {
        // The raw value is stored first because the scaling below reads it back from the filter;
        // text that is not a whole number throws NumberFormatException before anything changes.
        RssiFilter.setTimeoutMillis(owner, Long.parseLong(val));
        if (RssiFilter.isEnabled(owner)) {
            // Multiplies before dividing so integer division truncates only once, at the end: 500
            // ms with factor 1500 gives 750 ms, and with factor 999 gives 499 ms.
            RssiFilter.setTimeoutMillis(owner, RssiFilter.getTimeoutMillis(owner) *
                    Long.parseLong(ConfigManager.store.getWithDefault(
                            strings[1], strings[0])) / 1000);
        }
        return (true);
    }

}
