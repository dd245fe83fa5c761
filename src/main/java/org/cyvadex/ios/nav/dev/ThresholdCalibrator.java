/*
 * Reacts to a new base level for the scan controller. It stores the level and derives a 101-entry
 * table of levels stepping down by 1 from that base, with a floor read from configuration. It then
 * stores the table on the controller and, unless the controller is paused, reapplies its current
 * selection. The static block fills a three-entry table holding the configuration key, its default
 * and a debug prefix.
 */
package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Obsluga zmiany poziomu bazowego: buduje tablice 101 progow malejacych
 * o 1 od poziomu bazowego, ograniczonych od dolu progiem z konfiguracji.
 */
public class ThresholdCalibrator implements ValueChecker {

    public static final String[] strings;

    static {
        // Three passes: _ic at -1 fills slot 0, at 0 fills slot 1, and at 1 fills slot 2 and
        // publishes the array.
        String[] _init = new String[3];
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
                        _d ^= ((char) 49);
                        break;
                    case 1:
                        _d ^= ((char) 67);
                        break;
                    case 2:
                        _d ^= ((char) 24);
                        break;
                    case 3:
                        _d ^= ((char) 44);
                        break;
                    default:
                        _d ^= ((char) 98);
                        break;
                }
                _c[_n] = _d;
            }
            _i = (new String(_c)).intern();
            switch (_ic) {
                case 0:
                    _init[_is] = _i;
                    _ic = 1;
                    _is = 2;
                    _i = "";
                    continue;
                case 1:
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
     * Referencja do kontrolera, ktorego progi dotycza
     */
    public final MacScanController owner;

    /**
     * Konstruktor
     *
     * @param owner kontroler skanowania
     */
    public ThresholdCalibrator(MacScanController owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie poziomu bazowego i przeliczenie progow
     *
     * @param key klucz wartosci
     * @param value nowy poziom bazowy
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        boolean boolean_ = MeasurementPack.flowFlag;
        // The incoming text is logged before parsing, so a value that fails Double.parseDouble
        // still appears in the debug log.
        owner.log.debug(strings[2] + value);
        // The base level is stored before the floor is read, so a configured floor that fails to
        // parse still leaves the new base in place.
        MacScanController.setBaseLevel(owner, Double.parseDouble(value));
        //dolne ograniczenie progow
        double threshold = Double.parseDouble(ConfigManager.store.getOrDefault(
                strings[1], strings[0]));
        // Index i holds base minus i, for i from 0 to 100. Example: base -40 and floor -90 give
        // -40 at index 0 and -90 at index 50; index 51 would be -91 and is raised to the floor, as
        // are all later entries.
        float[] fit = new float[101];
        for (int i = 0; i < fit.length; i++) {
            fit[i] = (float) -i + (float) MacScanController.getBaseLevel(owner);
            // No entry goes below the floor. A floor above the base makes every entry equal to the
            // floor.
            if (fit[i] < threshold) {
                fit[i] = (float) threshold;
            }
        }
        boolean paused;
        //przy ustawionej fladze petla sie nie konczy
        do {
            // Levels are stored before the paused state is read and the selection reapplied, so
            // reapplying happens after the new table is in place.
            MacScanController.setLevels(owner, fit);
            paused = MacScanController.isPaused(owner);
        } while (boolean_);
        // While paused, the new levels are kept but the selection is not reapplied.
        if (!paused) {
            owner.apply(MacScanController.getSelection(owner));
        }
        return (true);
    }

}
