package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.dev.WiFiDeviceConfiguration;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.cyvadex.ios.nav.util.SignalCalibration;

/**
 * Wątek cyklicznie pobierający pomiary z urządzenia WiFi
 */
public class MeasurementThread extends Thread {
    /**
     * Właściciel wątku
     */
    public final WifiPositioner owner;

    /**
     * Konstruktor
     *
     * @param owner właściciel wątku
     */
    public MeasurementThread(WifiPositioner owner) {
        this.owner = owner;
    }

    /**
     * Pętla pomiarowa działająca do zatrzymania właściciela
     */
    @Override
    public void run() {
        while (!WifiPositioner.isStopped(owner)) {
            long st = System.currentTimeMillis();
            MeasurementPack pack = WifiPositioner.getWifiDevice(owner).getPack();
            WiFiDeviceConfiguration conf = WifiPositioner.getWifiDevice(owner).getConfiguration();
            if (conf != null && conf.isScanning()) {
                SignalCalibration.calibrateRssi(pack, conf.getWeights());
            }
            WifiPositioner.setCurrentPack(owner, pack);
            //pakiet z pierwszym adresem rownym 1 nie jest przekazywany dalej
            if (pack != null) {
                if (pack.MAC.length > 0 && pack.MAC[0] == 1) {
                    pack = null;
                }
            }
            WifiPositioner.processPackFor(owner, pack);
            //uspienie na pozostala czesc interwalu
            ThreadUtil.sleepRemainder(System.currentTimeMillis() - st, WifiPositioner.getIntervalMs(owner));
        }
    }

}
