/*
 * Turns a change of the MAC-list settings into an array of addresses for the scan controller.
 * check first updates either the controller's default-list flag or its list text, depending on the
 * key, and then picks the text to parse. When the controller's list holds the marker in slot 2,
 * that text is the list stored in configuration; otherwise it is the controller's own list. Tokens
 * are read as hexadecimal and filtered against the controller's known addresses. The result, or
 * null when the text is the marker itself, goes to the controller's apply.
 */
package org.cyvadex.ios.nav.dev;

import java.util.StringTokenizer;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Obsluga zmian ustawien listy adresow MAC: ustala liste (wlasna albo
 * domyslna z konfiguracji), parsuje ja i przekazuje do kontrolera skanowania.
 */
public class MacListHandler implements ValueChecker {

    /**
     * Nine-entry table of keys, markers, a delimiter set and log prefixes, filled once when the
     * class loads.
     */
    public static final String[] strings;

    static {
        String[] _init = new String[9];
        String _i = "";
        int _ic = -1;
        int _is = 0;
        // Each pass transforms the current text and stores it; _ic steps from -1 through 7, so
        // slots 0 to 8 fill in order, and the pass with _ic at 7 publishes the array and leaves
        // the loop.
        while (true) {
            char[] _c = _i.toCharArray();
            int _k = _c.length;
            for (int _n = 0; _k > _n; _n++) {
                char _d = _c[_n];
                switch (_n % 5) {
                    case 0:
                        _d ^= ((char) 13);
                        break;
                    case 1:
                        _d ^= ((char) 108);
                        break;
                    case 2:
                        _d ^= ((char) 64);
                        break;
                    case 3:
                        _d ^= ((char) 63);
                        break;
                    default:
                        _d ^= ((char) 84);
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
                    _i = "";
                    _ic = 4;
                    _is = 5;
                    continue;
                case 4:
                    _init[_is] = _i;
                    _i = "";
                    _ic = 5;
                    _is = 6;
                    continue;
                case 5:
                    _init[_is] = _i;
                    _i = "";
                    _ic = 6;
                    _is = 7;
                    continue;
                case 6:
                    _init[_is] = _i;
                    _ic = 7;
                    _is = 8;
                    _i = "";
                    continue;
                case 7:
                    _init[_is] = _i;
                    strings = _init;
                    break;
                default:
                    _init[_is] = _i;
                    _i = "";
                    _ic = 0;
                    _is = 1;
                    continue;
            }
            break;
        }
    }

    /**
     * Referencja do nadrzednego kontrolera skanowania
     */
    public final MacScanController owner;

    /**
     * Konstruktor, inicjowanie pola
     */
    public MacListHandler(MacScanController owner) {
        this.owner = owner;
    }

    /**
     * Rozpatrzenie nowej wartosci
     *
     * @param key identyfikator wlasnosci, ktora ulegla zmianie
     * @param value nowa wartosc tej wlasnosci
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        // Shared flag read once per call; below, it decides whether the key checks fall through
        // and where the default list text comes from.
        boolean b = MeasurementPack.flowFlag;
        //tablica adresow przekazywana do kontrolera
        long cons_[];
        keys:
        {
            // Key matching ignores case. For this key the default list turns on only when the
            // value matches slot 8, also ignoring case; any other value turns it off.
            if (key.equalsIgnoreCase(strings[4])) {
                MacScanController.setUseDefaultList(owner, value.equalsIgnoreCase(strings[8]));
                // When the flag is clear, the list-text key check is skipped for this key.
                if (!b) {
                    break keys;
                }
            }
            if (key.equalsIgnoreCase(strings[7])) {
                MacScanController.setMacList(owner, value);
            }
        }
        // With the default list on, the controller's list text is replaced by the marker, which
        // sends the next branch to the configuration.
        if (MacScanController.isUseDefaultList(owner)) {
            MacScanController.setMacList(owner, strings[2]);
        }
        //lista domyslna jest pobierana z konfiguracji
        String data;
        // Marker text selects the list stored in configuration under the key in slot 6. When the
        // flag is set, the marker itself is kept instead.
        if (MacScanController.getMacList(owner).equalsIgnoreCase(strings[2])) {
            data = ConfigManager.store.getProperty(strings[6]);
            if (b) {
                data = MacScanController.getMacList(owner);
            }
        } else {
            data = MacScanController.getMacList(owner);
        }
        // If the chosen text is still the marker, nothing is parsed and the controller receives
        // null instead of an array.
        if (data.equalsIgnoreCase(strings[2])) {
            cons_ = null;
        } else {
            StringTokenizer _st = new StringTokenizer(data, strings[5]);
            //zliczamy adresy (szesnastkowo), ktore sa znane kontrolerowi
            int _vc = 0;
            // This first pass only counts, so the array can be sized exactly. Tokens are read as
            // hexadecimal, so a token 1A yields 26, and text with no tokens counts 0.
            try {
                if (b || _st.hasMoreTokens()) {
                    do {
                        long _v = Long.parseLong(_st.nextToken().trim(), 16);
                        // A null known-address map accepts every parsed address; otherwise only
                        // addresses present as keys in the map are counted.
                        if (MacScanController.getKnownMacs(owner) == null
                                || MacScanController.getKnownMacs(owner).containsKey(_v)) {
                            _vc++;
                        }
                        //przy ustawionej fladze i braku tokenow petla sie nie konczy
                        while (b && !_st.hasMoreTokens()) {
                        }
                    } while (_st.hasMoreTokens());
                }
            } catch (Exception e) {
                // A bad token ends counting at that point with a warning. The addresses counted
                // before it still form the array, and the second pass stops at that same count
                // before it reaches the bad token.
                owner.log.warn(e.toString());
            }
            // Example: tokens 1A and FF with a known map holding only 26 give a count of 1 and a
            // one-element array.
            cons_ = new long[_vc];
            if (owner.log.isDebugEnabled()) {
                owner.log.debug(new StringBuilder(strings[3]).append(cons_.length).toString());
            }
            //drugi przebieg - wypelnienie tablicy
            _st = new StringTokenizer(data, strings[5]);
            int _i = 0;
            // Refills from a fresh tokenizer with the same filter, so entries land in the order
            // they were counted. With a count of 0 and the flag clear the loop is skipped and an
            // empty array is passed on.
            if (b || _i < _vc) {
                do {
                    long mac = Long.parseLong(_st.nextToken().trim(), 16);
                    if (MacScanController.getKnownMacs(owner) == null
                            || MacScanController.getKnownMacs(owner).containsKey(mac)) {
                        cons_[_i] = mac;
                        if (owner.log.isDebugEnabled()) {
                            owner.log.debug(strings[0] + _i + strings[1] +
                                    MacAddressUtil.formatMac(mac));
                        }
                        _i++;
                    }
                } while (_i < _vc);
            }
        }
        // The controller gets either null or the filtered array, and check reports success
        // whatever the outcome.
        owner.apply(cons_);
        return (true);
    }

}
