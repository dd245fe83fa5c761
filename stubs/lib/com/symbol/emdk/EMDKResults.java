/* Stand-in for the Zebra EMDK's EMDKResults (see EMDKManager): the status of an EMDK call. */
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE { SUCCESS, FAILURE, NULL_POINTER }

    public final STATUS_CODE statusCode;
    public final String statusString;

    public EMDKResults(STATUS_CODE statusCode, String statusString) {
        this.statusCode = statusCode;
        this.statusString = statusString;
    }
}
