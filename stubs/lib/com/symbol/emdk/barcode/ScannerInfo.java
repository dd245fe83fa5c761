/* Stand-in for the Zebra EMDK's ScannerInfo (see com.symbol.emdk.EMDKManager): a scanner's name. */
package com.symbol.emdk.barcode;

public class ScannerInfo {

    private final String friendlyName;
    private final boolean defaultScanner;

    ScannerInfo(String friendlyName, boolean defaultScanner) {
        this.friendlyName = friendlyName;
        this.defaultScanner = defaultScanner;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isDefaultScanner() {
        return defaultScanner;
    }
}
