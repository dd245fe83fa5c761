package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Walidator ustawiajacy wielkosc okna
 */
public class SampleRateHandler implements ValueChecker {

    /**
     * Obslugiwany pozycjoner
     */
    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany pozycjoner
     */
    public SampleRateHandler(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie wielkosci okna z postaci
     * textowej
     *
     * @param key klucz wartosci
     * @param value wartosc liczbowa
     * @return prawda - zawsze
     */
    @Override
    public final boolean check(String key, String value) {
        WifiPositioner.setWindowSize(owner, Integer.parseInt(value));
        return (true);
    }

}
