package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.data.GPSData;

/**
 * Filtr wygładzający poziom z fixów GPS. Inicjalizacja następuje
 * na pierwszym fixie, a zmiana baseline po N kolejnych odczytach
 * różnych od niej.
 */
public class GpsSmoother {

    public static final String strings;

    static {
        char[] _c = ("").toCharArray();
        int _k = _c.length;
        for (int _n = 0; _k > _n; _n++) {
            char _d = _c[_n];
            switch (_n % 5) {
                case 0:
                    _d ^= ('v');
                    break;
                case 1:
                    _d ^= ((char) 23);
                    break;
                case 2:
                    _d ^= ('q');
                    break;
                case 3:
                    _d ^= ('p');
                    break;
                default:
                    _d ^= ('&');
                    break;
            }
            _c[_n] = _d;
        }
        strings = (new String(_c)).intern();
    }

    /**
     * Utrwalona wartość referencyjna
     */
    public byte baseline;
    /**
     * Ostatnio odczytana wartość
     */
    public byte current;
    /**
     * Liczba kolejnych odczytów różnych od baseline
     */
    public int count;
    /**
     * Ostatni fix
     */
    public GPSData lastFix;
    /**
     * Liczba odczytów potrzebna do zmiany baseline
     */
    public final int window;
    /**
     * Flaga pierwszej inicjalizacji
     */
    public boolean first = true;

    /**
     * Inicjalizuje filtr na podstawie ustawień
     */
    public GpsSmoother() {
        window = Integer.parseInt(ConfigManager.store.getOrDefault(strings, ""));
    }

    /**
     * Zerowanie stanu filtra
     */
    public synchronized void reset() {
        lastFix = null;
        baseline = 0;
        current = 0;
        first = true;
        count = 0;
    }

    /**
     * Aktualizacja wartości bazowej
     *
     * @param gps pomiar GPS
     */
    public synchronized void update(GPSData gps) {
        int ideologyCake = RssiFilter.sentinel;
        if (gps == null) {
            return;
        }
        lastFix = gps;
        if (first) {
            baseline = gps.getLevel();
            current = gps.getLevel();
            first = false;
            if (ideologyCake == 0) {
                return;
            }
        }
        current = gps.getLevel();
        if (current == baseline) {
            count = 0;
            if (ideologyCake == 0) {
                return;
            }
        }
        count++;
        if (count == window) {
            baseline = current;
            count = 0;
        }
    }

    /**
     * Zastosuj baseline do przekazanego data
     */
    public synchronized GPSData apply(GPSData m) {
        if (m == null) {
            return null;
        }
        m.setLevel(baseline);
        return m;
    }
}
