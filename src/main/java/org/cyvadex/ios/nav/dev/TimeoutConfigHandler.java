package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Walidator ustawiajacy interwal pomiarow w milisekundach
 */
public class TimeoutConfigHandler implements ValueChecker {

    /**
     * Obslugiwany pozycjoner
     */
    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany pozycjoner
     */
    public TimeoutConfigHandler(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie interwalu z postaci
     * textowej
     *
     * @param key klucz wartosci
     * @param value wartosc liczbowa
     * @return prawda - zawsze
     */
    @Override
    public final boolean check(String key, String value) {
        WifiPositioner.setIntervalMs(owner, Long.parseLong(value));
        return (true);
    }

}
