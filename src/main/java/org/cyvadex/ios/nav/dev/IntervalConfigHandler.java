package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Walidator ustawiajacy wielkosc serii
 */
public class IntervalConfigHandler implements ValueChecker {

    /**
     * Obslugiwany pozycjoner
     */
    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany pozycjoner
     */
    public IntervalConfigHandler(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie wartosci z postaci
     * textowej
     *
     * @param key klucz wartosci
     * @param value wartosc liczbowa
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        WifiPositioner.setBurst(owner, Integer.parseInt(value));
        return (true);
    }

}
