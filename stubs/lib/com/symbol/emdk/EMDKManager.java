/*
 * Stand-in for the Zebra EMDK (com.symbol.emdk, a device vendor SDK that no registry serves): the
 * manager of a Zebra device's features, here a device with one built-in barcode scanner. Only the
 * members the app calls are here. getEMDKManager opens at once and reports onOpened on the main thread.
 */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private BarcodeManager barcodeManager;

    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        if (context == null || listener == null) {
            return new EMDKResults(EMDKResults.STATUS_CODE.NULL_POINTER, "context and listener are required");
        }
        final EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, "SUCCESS");
    }

    public Object getInstance(FEATURE_TYPE type) {
        if (barcodeManager == null) {
            barcodeManager = new BarcodeManager();
        }
        return barcodeManager;
    }

    public void release(FEATURE_TYPE type) {
        barcodeManager = null;
    }

    public void release() {
        release(FEATURE_TYPE.BARCODE);
    }
}
