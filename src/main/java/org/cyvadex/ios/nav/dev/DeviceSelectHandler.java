package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.PropertyValidator;

/**
 * Ustawia selektor pakietow bufora wybrany po nazwie
 */
public class DeviceSelectHandler implements PropertyValidator {

    /**
     * Obslugiwany bufor
     */
    public final PackBuffer owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany bufor
     */
    public DeviceSelectHandler(PackBuffer owner) {
        this.owner = owner;
    }

    /**
     * Konstruktor z dodatkowym, nieuzywanym parametrem
     *
     * @param owner obslugiwany bufor
     * @param unused nieuzywany
     */
    public DeviceSelectHandler(PackBuffer owner, DeviceSelectHandler unused) {
        this(owner);
    }

    /**
     * Powiadomienie biezacego selektora, jesli jest sluchaczem
     *
     * @param key klucz
     * @return prawda - zawsze
     */
    @Override
    public boolean validateKey(String key) {
        PackBuffer buffer = this.owner;
        boolean listening = PackBuffer.getListener(buffer) instanceof PackListener;
        PackBuffer.setNotifyOnWrap(buffer, listening);
        if (listening) {
            ((PackListener) PackBuffer.getListener(this.owner)).onBatch(PackBuffer.getBuffer(this.owner), 0);
        }
        return (true);
    }

    /**
     * Utworzenie i ustawienie nowego selektora
     *
     * @param key klucz
     * @param value nazwa selektora
     * @return prawda - zawsze
     */
    @Override
    public boolean check(String key, String value) {
        final PackSelector selector = SelectorFactory.create(value);
        boolean listening = selector instanceof PackListener;
        PackBuffer.setNotifyOnWrap(owner, listening);
        if (listening) {
            ((PackListener) selector).onBatch(PackBuffer.getBuffer(owner), 0);
        }
        PackBuffer.setListener(owner, selector);
        return (true);
    }

    /**
     * Ustawienie nowego selektora bez powiadamiania
     *
     * @param key klucz
     * @param value nazwa selektora
     * @return prawda - zawsze
     */
    @Override
    public boolean checkPair(String key, String value) {
        PackBuffer.setListener(owner, SelectorFactory.create(value));
        PackBuffer.setNotifyOnWrap(owner, PackBuffer.getListener(owner) instanceof PackListener);
        return (true);
    }
}
