package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Walidator ustawiajacy liczbe probek
 */
public class CountConfigHandler implements ValueChecker {

    /**
     * Obslugiwany pozycjoner
     */
    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany pozycjoner
     */
    public CountConfigHandler(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie liczby probek z postaci
     * textowej
     *
     * @param key klucz wartosci
     * @param value wartosc liczbowa
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        WifiPositioner.setSampleCount(owner, Integer.parseInt(value));
        return (true);
    }

}
