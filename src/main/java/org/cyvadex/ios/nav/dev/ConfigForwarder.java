package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Zapisuje otrzymana wartosc do konfiguracji pod stalym kluczem
 */
public class ConfigForwarder implements ValueChecker {

    public static final String strings;

    static {
        char[] _c = "".toCharArray();
        int _k = _c.length;
        for (int _n = 0; _k > _n; _n++) {
            char _d = _c[_n];
            switch (_n % 5) {
                case 0:
                    _d ^= ((char) 62);
                    break;
                case 1:
                    _d ^= ((char) 59);
                    break;
                case 2:
                    _d ^= ((char) 127);
                    break;
                case 3:
                    _d ^= ((char) 53);
                    break;
                default:
                    _d ^= ((char) 52);
                    break;
            }
            _c[_n] = _d;
        }
        strings = (new String(_c)).intern();
    }

    /**
     * Referencja do kontrolera skanowania
     */
    public final MacScanController owner;
    /**
     * Gdy ustawione, wartosc nie jest zapisywana
     */
    public transient boolean enabled;

    /**
     * Konstruktor
     *
     * @param owner kontroler skanowania
     */
    public ConfigForwarder(MacScanController owner) {
        this.owner = owner;
        this.enabled = false;
    }

    /**
     * Przekazanie wartosci do konfiguracji
     *
     * @param key klucz wartosci, ktora zostala zmieniona
     * @param value nowa wartosc
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        if (!enabled) {
            ConfigManager.store.putProperty(strings, value);
        }
        return (true);
    }

}
