package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;

/**
 * Ustawia w pozycjonerze zrodlo pomiarow wybrane po nazwie
 */
public class ProviderHandler implements PropertyValidator, Checkable {

    /**
     * Nazwa providera
     */
    public String providerName;
    /**
     * Obslugiwany pozycjoner
     */
    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany pozycjoner
     */
    public ProviderHandler(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie zrodla o zapamietanej nazwie
     *
     * @return prawda - zawsze
     */
    @Override
    public final boolean isReady() {
        WifiPositioner.setPackProcessor(owner, SourceFactory.create(providerName));
        return (true);
    }

    /**
     * Walidator kluczy
     *
     * @param key klucz
     * @return prawda - zawsze
     */
    @Override
    public final boolean validateKey(String key) {
        return (true);
    }

    /**
     * Zapamietanie nazwy providera
     *
     * @param key klucz tej wartosci
     * @param value nazwa providera
     * @return prawda - zawsze
     */
    @Override
    public final boolean check(String key, String value) {
        this.providerName = value;
        return (true);
    }

    /**
     * Zapamietanie nazwy i ustawienie zrodla
     *
     * @param key klucz tej operacji
     * @param value nazwa providera
     * @return prawda - zawsze
     */
    @Override
    public final boolean checkPair(String key, String value) {
        this.providerName = value;
        WifiPositioner.setPackProcessor(owner, SourceFactory.create(providerName));
        return (true);
    }

}
