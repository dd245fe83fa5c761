package org.cyvadex.ios.nav.dev;

/**
 * Selektor wybierajacy pakiet pomiarow z zestawu
 */
public interface PackSelector {

    /**
     * Metoda selekcyjna tego selektora
     *
     * @param packs wejsciowy zestaw pakietow
     * @param timeout parametr liczbowy selekcji
     * @return wybrany pakiet
     */
    MeasurementPack select(MeasurementPack[] packs, int timeout);

}
