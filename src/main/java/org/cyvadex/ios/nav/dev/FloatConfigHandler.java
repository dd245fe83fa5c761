package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Walidator ustawiajacy wspolczynnik filtra
 */
public class FloatConfigHandler implements ValueChecker {

    /**
     * Referencja do wlasciciela
     */
    public final RssiFilter owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany filtr
     */
    public FloatConfigHandler(RssiFilter owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie wspolczynnika
     *
     * @param key klucz wartosci
     * @param value wartosc do tego klucza
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        RssiFilter.setAlpha(owner, Float.parseFloat(value));
        return (true);
    }
}
