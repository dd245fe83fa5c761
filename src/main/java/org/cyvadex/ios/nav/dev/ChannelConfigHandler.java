package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Walidator ustawiajacy liczbe pakietow
 */
public class ChannelConfigHandler implements ValueChecker {

    /**
     * Obslugiwany pozycjoner
     */
    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany pozycjoner
     */
    public ChannelConfigHandler(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie liczby pakietow
     *
     * @param key klucz wartosci
     * @param value wartosc liczbowa
     * @return prawda - zawsze
     */
    @Override
    public final boolean check(String key, String value) {
        WifiPositioner.setPackCount(owner, Integer.parseInt(value));
        return (true);
    }

}
