package com.norvivex.flex.features.qr_scan

import android.content.Intent

import com.google.zxing.integration.android.IntentIntegrator
import com.norvivex.flex.app.main.view.BaseActivity
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.feature.FeatureManager

class QRScanActivity: BaseActivity()
{

    /**
     * Set once a result arrives, so the next onResume finishes instead of opening the scanner
     * again.
     */
    private var kill: Boolean = false

    override fun onResume()
    {
        Logger.i { "onResume" }
        super.onResume()

        // onResume runs again on returning from the scanner; without this check a new scan would
        // start every time.
        if (kill) {
            finish()
        } else {
            val integrator = IntentIntegrator(this)
            integrator.setOrientationLocked(false)
            integrator.initiateScan()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        Logger.i { "onActivityResult" }

        super.onActivityResult(requestCode, resultCode, data)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for request codes other than the scanner's; contents
        // are passed on unchecked.
        result?.let {
            ServiceManagers.get(FeatureManager::class.java)?.getFeature(QRFeature::class.java)?.onTagScaned(result.contents)
        }
        kill = true
        finish()
    }
}
