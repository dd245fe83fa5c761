package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Walidator ustawiajacy tryb, nie mniejszy niz 1
 */
public class MinOneIntHandler implements ValueChecker {

    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany pozycjoner
     */
    public MinOneIntHandler(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie wartosci, z dolnym ograniczeniem do 1
     *
     * @param key klucz wartosci
     * @param value wartosc liczbowa
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        WifiPositioner.setMode(owner, Integer.parseInt(value));
        if (WifiPositioner.getMode(owner) < 1) {
            WifiPositioner.setMode(owner, 1);
        }
        return (true);
    }

}
