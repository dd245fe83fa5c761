package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;

/**
 * Ustawia w pozycjonerze urzadzenie WiFi wybrane po nazwie
 */
public class WiFiDeviceHandler implements PropertyValidator, Checkable {

    /**
     * Identyfikator urzadzenia
     */
    public String deviceId;
    /**
     * Obslugiwany pozycjoner
     */
    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwany pozycjoner
     */
    public WiFiDeviceHandler(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie urzadzenia o zapamietanym identyfikatorze
     *
     * @return prawda - zawsze
     */
    @Override
    public final boolean isReady() {
        WifiPositioner.setWifiDevice(owner, (WiFiDevice) DeviceRegistry.findByName(deviceId));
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
     * Zapamietanie identyfikatora urzadzenia
     *
     * @param key klucz tej wartosci
     * @param value identyfikator urzadzenia
     * @return prawda - zawsze
     */
    @Override
    public final boolean check(String key, String value) {
        this.deviceId = value;
        return true;
    }

    /**
     * Zapamietanie identyfikatora i ustawienie urzadzenia
     *
     * @param key klucz tej operacji
     * @param value identyfikator urzadzenia
     * @return prawda - zawsze
     */
    @Override
    public final boolean checkPair(String key, String value) {
        this.deviceId = value;
        WifiPositioner.setWifiDevice(owner, (WiFiDevice) DeviceRegistry.findByName(deviceId));
        return (true);
    }

}
