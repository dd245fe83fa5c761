package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Zapisuje poziom odniesienia kontrolera do konfiguracji
 */
public class DoubleConfigWriter implements ValueChecker {

    public static final String strings;

    static {
        char[] _c = "".toCharArray();
        int _k = _c.length;
        for (int _n = 0; _k > _n; _n++) {
            char _d = _c[_n];
            switch (_n % 5) {
                case 0:
                    _d ^= ((char) 4);
                    break;
                case 1:
                    _d ^= ((char) 48);
                    break;
                case 2:
                    _d ^= ((char) 62);
                    break;
                case 3:
                    _d ^= ((char) 66);
                    break;
                default:
                    _d ^= ((char) 118);
                    break;
            }
            _c[_n] = _d;
        }
        strings = (new String(_c)).intern();
    }

    /**
     * Referencja do obslugiwanego kontrolera
     */
    public final MacScanController owner;
    /**
     * Gdy ustawione, wartosc nie jest zapisywana
     */
    public transient boolean enabled;

    /**
     * Domyslny konstruktor
     */
    public DoubleConfigWriter(MacScanController owner) {
        this.owner = owner;
        this.enabled = false;
    }

    /**
     * Zapis poziomu odniesienia do konfiguracji
     *
     * @param key nazwa propertiesa
     * @param value wartosc tego propertiesa
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        if (!enabled) {
            ConfigManager.store.putProperty(strings, new Double(MacScanController.getReferenceLevel(owner)).toString());
        }
        return (true);
    }

}
