/* Stand-in for the Zebra EMDK's ScanDataCollection (see com.symbol.emdk.EMDKManager): decoded items. */
package com.symbol.emdk.barcode;

import java.util.List;

public class ScanDataCollection {

    public static class ScanData {
        private final String data;

        public ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final ScannerResults result;
    private final List<ScanData> scanData;

    public ScanDataCollection(ScannerResults result, List<ScanData> scanData) {
        this.result = result;
        this.scanData = scanData;
    }

    public ScannerResults getResult() {
        return result;
    }

    public List<ScanData> getScanData() {
        return scanData;
    }
}
