package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.startup.Component;

/**
 * Interfejs abstrakcyjnego źródła pomiarów
 */
public interface MeasurementSource extends Component {

    /**
     * Pobranie pakietu pomiarów
     */
    public MeasurementPack getPack();

    /**
     * Przekazanie pakietu pomiarów
     * @param c pakiet pomiarów
     */
    void setPack(MeasurementPack c);

    /**
     * Resetowanie źródła
     */
    void reset();
}
