package com.norvivex.flex.app.main

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.core.content.FileProvider
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.api.NorvivexApiReceiver
import org.robolectric.shadows.ShadowMediaPlayer
import org.koin.core.context.stopKoin

/**
 * The application of every Robolectric test (Robolectric picks it by the Test prefix of the
 * manifest's FlexApplication). All tests share one JVM, while FlexApplication's Koin may be started
 * once and its ServiceManagers are created once per process: each test's application drops the
 * previous test's. Robolectric also builds the manifest's receivers before Application.onCreate
 * (Android builds them on a broadcast, after it), and WiredHeadsetReceiver looks the managers up as
 * it is built: the managers are made here, when the context is attached, and onCreate finds them.
 * A device always has the system's sticky battery broadcast (BatteryManagerImpl.start reads it):
 * here a discharging battery. The API receiver's registration flag is static (a new process starts with it clear). Its media player plays the app's sounds (Robolectric's knows no media until told):
 * every source is a clip of 150 ms. FileProvider keeps the roots it resolved (the storage of the test that first
 * shared a file) in a static cache: a new process starts without it.
 */
class TestFlexApplication : FlexApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        stopKoin()
        ServiceManagers.sManager = null
        ServiceManagers.createInstance(this)
        NorvivexApiReceiver.register.set(false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    override fun onCreate() {
        sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        super.onCreate()
    }
}
