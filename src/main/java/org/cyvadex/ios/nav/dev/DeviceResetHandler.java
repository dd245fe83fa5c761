package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Ustawia rozmiar bufora i resetuje go
 */
public class DeviceResetHandler implements ValueChecker {

    /**
     * Obslugiwany bufor
     */
    public final PackBuffer owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany bufor
     */
    public DeviceResetHandler(PackBuffer owner) {
        this.owner = owner;
    }

    /**
     * Konstruktor z dodatkowym, nieuzywanym parametrem
     *
     * @param owner obslugiwany bufor
     * @param unused nieuzywany
     */
    public DeviceResetHandler(PackBuffer owner, DeviceResetHandler unused) {
        this(owner);
    }

    /**
     * Ustawienie rozmiaru i reset bufora
     *
     * @param key klucz wartosci
     * @param value rozmiar bufora
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        PackBuffer.setBufferSize(owner, Integer.parseInt(value));
        owner.reset();
        return (true);
    }

}
