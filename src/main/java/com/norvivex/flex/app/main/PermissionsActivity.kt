/*
 * Asks the user for the missing runtime permissions in DPL and closes itself once the request is
 * settled, disconnecting the ConnectionManager on any denial. onCreate calls checkPermissions,
 * which returns null on API below 23 or when nothing is missing; with a list it requests those
 * permissions, otherwise it finishes at once. The answer arrives in onRequestPermissionsResult.
 * onActivityResult separately handles the result of the overlay-settings screen under its own
 * request code.
 */
package com.norvivex.flex.app.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager

class PermissionsActivity : Activity() {

    /**
     * Set only when onCreate found nothing missing; onActivityResult reads it to decide whether a
     * granted overlay permission lets the activity finish.
     */
    private var mainPermissionsGranted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i { "onCreate" }

        super.onCreate(savedInstanceState)

        val dmp = checkPermissions(this)
        // Request code 0; the outcome is delivered to onRequestPermissionsResult.
        dmp?.let { missedPermissions ->
            ActivityCompat.requestPermissions(this, missedPermissions.toTypedArray(), 0)
        } ?: run {
            mainPermissionsGranted = true
        }

        Logger.d { "all permissions are already granted" }
        // The activity finishes here only when nothing was missing; otherwise it stays open until
        // the permission results arrive.
        if (dmp == null) {
            finish()
        }
    }

    private fun hasOverlayPermission(): Boolean {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Settings.canDrawOverlays(this)
        } else {
            true
        }
    }

    private fun requestOverlayPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Logger.d { "requestOverlayPermission" }
            startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                data = Uri.parse("package:$packageName")
            }, REQUEST_CODE_OVERLAY_PERMISSION)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.i { "onActivityResult " }
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes are ignored. A denied overlay permission disconnects
        // and finishes, while a granted one finishes only if the main permissions were already
        // granted.
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            if (!hasOverlayPermission()) {
                Logger.d { "disconnect: overlay permission is not granted" }
                // The !! throws NullPointerException if no ConnectionManager is registered with
                // ServiceManagers.
                ServiceManagers.get(ConnectionManager::class.java)!!.disconnect()
                finish()
            } else if (mainPermissionsGranted) {
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.i { "onRequestPermissionsResult" }
        // grantResults follows the order of permissions, so index i names the denied entry; for
        // results [GRANTED, DENIED] it logs permissions[1], disconnects once and returns without
        // finishing, leaving the activity open. An empty array, as when the request is cancelled,
        // skips the loop and finishes.
        grantResults.forEachIndexed { i, result ->
            if (result != PackageManager.PERMISSION_GRANTED) {
                Logger.d { "disconnect: permission ${permissions[i]} is not granted" }
                ServiceManagers.get(ConnectionManager::class.java)!!.disconnect()
                return
            }
        }

        finish()
    }

    companion object {
        private const val FORCE_SHOW_OVERLAY_PERMISSION = false

        private const val REQUEST_CODE_OVERLAY_PERMISSION = 1

        private val DPL = listOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BROADCAST_STICKY,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.VIBRATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.NFC,
                Manifest.permission.SEND_SMS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY
        )

        private val DPLLight = listOf(
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.INTERNET
        )

        /**
         * Checks DPL in order, so the result keeps that order: if only CAMERA and SEND_SMS are
         * missing it returns [CAMERA, SEND_SMS]. Install-time permissions such as INTERNET are
         * normally already granted and so rarely appear.
         */
        fun checkPermissions(c: Context): List<String>? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null

            val missedPermissions = ArrayList<String>()

            for (permission in DPL) {
                if (!hasPermission(c, permission)) missedPermissions.add(permission)
            }

            return missedPermissions.takeIf { it.isNotEmpty() }
        }

        private fun hasPermission(c: Context, permission: String): Boolean {
            // Checking against this process's own pid and uid asks whether the app itself holds
            // the permission.
            return c.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
        }
    }
}
