/*
 * Builds the ordered list of function tests for a user. Optional tests are added only when the
 * matching flag in LwpUserProperties is true, and a null properties object leaves them all out.
 */
package com.norvivex.flex.loneworker.mvp.presenter

import android.content.Context

import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.loneworker.mvp.tests.BatteryTest
import com.norvivex.flex.loneworker.mvp.tests.BluetoothTest
import com.norvivex.flex.loneworker.mvp.tests.EmergencyCallTest
import com.norvivex.flex.loneworker.mvp.tests.FallTest
import com.norvivex.flex.loneworker.mvp.tests.GPSTest
import com.norvivex.flex.loneworker.mvp.tests.MandownTest
import com.norvivex.flex.loneworker.mvp.tests.MovementTest
import com.norvivex.flex.loneworker.mvp.tests.PanicCallTest
import com.norvivex.flex.loneworker.mvp.tests.WifiTest
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest

class LwpTestFabric {
    fun buildFunctionTests(
        context: Context,
        lwpUserProperties: LwpUserProperties?
    ): List<IFunctionTest> = ArrayList<IFunctionTest>().apply {
        // PanicCallTest goes first, and only when enableGsmTest is exactly true.
        if (lwpUserProperties?.enableGsmTest == true) add(PanicCallTest(lwpUserProperties, context))

        // These five tests are added whatever the properties hold.
        add(EmergencyCallTest(context))
        add(MandownTest(context))
        add(MovementTest(context))
        // BatteryTest unwraps the level with !!, so the properties and their batteryLevelWarning
        // must be non-null here or this throws NullPointerException.
        add(BatteryTest(context, lwpUserProperties?.batteryLevelWarning))
        add(FallTest(context))

        // GPS, Bluetooth and Wi-Fi tests come last, in that order, each behind its own flag.
        if (lwpUserProperties?.enableGpsTest == true) add(GPSTest(context))
        if (lwpUserProperties?.enableBluetoothTest == true) add(BluetoothTest(context))
        if (lwpUserProperties?.enableWifiTest == true) add(WifiTest(context))
    }
}
