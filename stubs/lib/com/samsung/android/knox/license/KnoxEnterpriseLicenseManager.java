/*
 * Stand-in for the Samsung Knox SDK's licence manager (licence server of a device vendor, served by no
 * registry). It always refuses: activateLicense answers with the Knox licence-status broadcast
 * "fail" and no licence becomes active.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    /** error code of a refused activation (invalid licence) and result type of an activation */
    public static final int ERROR_INVALID_LICENSE = 201;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /** No licence is ever active on this stand-in. */
    public static boolean isLicenseActive() {
        return false;
    }

    public void activateLicense(String licenseKey) {
        Intent status = new Intent(ACTION_LICENSE_STATUS)
                .putExtra(EXTRA_LICENSE_STATUS, "fail")
                .putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE)
                .putExtra(EXTRA_LICENSE_RESULT_TYPE, LICENSE_RESULT_TYPE_ACTIVATION)
                .setPackage(context.getPackageName());
        context.sendBroadcast(status);
    }
}
