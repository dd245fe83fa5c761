/* Stand-in for the Zebra EMDK's ScannerResults (see com.symbol.emdk.EMDKManager). */
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS, FAILURE }
