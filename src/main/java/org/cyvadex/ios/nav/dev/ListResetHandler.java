package org.cyvadex.ios.nav.dev;

import java.util.ArrayList;
import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Ustawia nazwe urzadzenia i czysci jego liste wpisow
 */
public class ListResetHandler implements ValueChecker {

    /**
     * Obslugiwane urzadzenie
     */
    public final WlanMeasurementDevice owner;

    /**
     * Konstruktor
     *
     * @param owner obslugiwane urzadzenie
     */
    public ListResetHandler(WlanMeasurementDevice owner) {
        this.owner = owner;
    }

    /**
     * Ustawienie nazwy i nowej, pustej listy wpisow
     */
    @Override
    public boolean check(String key, String value) {
        WlanMeasurementDevice.setName(owner, value);
        WlanMeasurementDevice.setEntries(owner, new ArrayList());
        return (true);
    }
}
