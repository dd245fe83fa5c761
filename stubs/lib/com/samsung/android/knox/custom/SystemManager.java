/*
 * Stand-in for the Samsung Knox SDK's SystemManager (device vendor SDK, served by no registry).
 * Mapping a hard key to a broadcast is a Knox-licensed call: with no active Knox licence (the licence
 * stand-in never activates one) it throws SecurityException, as the app expects without a licence.
 */
package com.samsung.android.knox.custom;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

public class SystemManager {

    public int setHardKeyIntentState(int mode, int keyCode, int keyState, int intentState) {
        if (!KnoxEnterpriseLicenseManager.isLicenseActive()) {
            throw new SecurityException("Knox licence not activated: setHardKeyIntentState(" + keyCode + ") refused");
        }
        return 0;
    }
}
