/*
 * Sets up process-wide state when the process starts: it publishes an AppComponent through the
 * companion, creates the service managers, gives osmdroid a user agent, then installs LeakCanary,
 * Crashlytics, typefaces, notification channels, a global crash handler and Koin. In the
 * LeakCanary analyzer process onCreate stops after the osmdroid step, so there only component and
 * ServiceManagers are ready. Other code reaches the shared AppComponent and the RefWatcher through
 * the companion object.
 */
package com.norvivex.flex.app.main

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.facebook.stetho.Stetho
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher
import com.norvivex.flex.Globals
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.di.fdxCallModule
import com.norvivex.flex.di.uajModule
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Utils
import io.fabric.sdk.android.Fabric
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.osmdroid.config.Configuration

open class FlexApplication : MultiDexApplication() {

    /**
     * Stays null in the analyzer process, because onCreate returns before LeakCanary.install, so
     * getRefWatcher can return null there.
     */
    private var refWatcher: RefWatcher? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned before the analyzer-process check so component is set in every process; the
        // main process assigns a second, fresh instance further down.
        component = AppComponent(this)
        ServiceManagers.createInstance(this)

        val config = Configuration.getInstance()
        // osmdroid sends this value as the User-Agent header on its network requests.
        config.userAgentValue = packageName

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        refWatcher = LeakCanary.install(this)
        applicationSetup()

        initNotificationChannel()

        // Replaces the default handler for every thread; each uncaught exception is only passed to
        // a new CrashSilentHandler, and the earlier default handler is not chained.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            CrashSilentHandler(e)
        }

        component = AppComponent(this)

        // Koin is started last, after component is set, with both modules given to one startKoin
        // call.
        startKoin {
            androidContext(this@FlexApplication)
            modules(listOf(fdxCallModule, uajModule))
        }
    }

    private fun initNotificationChannel() {
        // Notification channels and groups exist only from API 26, so on older devices this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            run {
                // A single channel with id "norvivex" and low importance; the groups created below
                // are not attached to it.
                val channel = NotificationChannel("norvivex",
                        resources.getString(R.string.notification_channel_name),
                        NotificationManager.IMPORTANCE_LOW)
                notificationManager.createNotificationChannel(channel)
            }

            notificationManager.createNotificationChannelGroup(
                    NotificationChannelGroup("norvivex_lwp",
                            resources.getString(R.string.notification_channel_group_lwp_name)))
            notificationManager.createNotificationChannelGroup(
                    NotificationChannelGroup("norvivex_sc",
                            resources.getString(R.string.notification_channel_group_sc_name)))
            notificationManager.createNotificationChannelGroup(
                    NotificationChannelGroup("norvivex_emergency",
                            resources.getString(R.string.notification_channel_group_emergency_name)))
            notificationManager.createNotificationChannelGroup(
                    NotificationChannelGroup("norvivex_dispatcher",
                            resources.getString(R.string.notification_channel_group_dispatcher_name)))
            notificationManager.createNotificationChannelGroup(
                    NotificationChannelGroup("norvivex_ya",
                            resources.getString(R.string.notification_channel_group_yellowalarm_name)))
        }
    }

    private fun stethoInit() {
        val initializerBuilder = Stetho.newInitializerBuilder(this)
        initializerBuilder.enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
        initializerBuilder.enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
        Stetho.initialize(initializerBuilder.build())
    }

    private fun applicationSetup() {
        Fabric.with(applicationContext, Crashlytics())

        // Crashlytics reporting follows the user's isAllowLog setting read once at startup; Fabric
        // itself is initialised before this in every case.
        Utils.USE_CRASHLYTICS = Settings(applicationContext).isAllowLog

        // createFromAsset throws if a font file is missing from assets, which would abort
        // application startup.
        NorvivexTypeface.LIGHT = Typeface.createFromAsset(assets, "SourceSansPro-Light.ttf")
        NorvivexTypeface.REGULAR = Typeface.createFromAsset(assets, "SourceSansPro-Regular.ttf")
        NorvivexTypeface.BOLD = Typeface.createFromAsset(assets, "SourceSansPro-Bold.ttf")

        // Reset to false first, so useenc ends up true only when the package has exactly one
        // signing signature and that signature's hashCode equals the fixed constant; a
        // NameNotFoundException leaves it false.
        Globals.useenc = false

        try {
            val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

            val signatures = pInfo.signatures

            if (signatures != null && signatures.size == 1) {
                if (signatures[0].hashCode() == 557175425) Globals.useenc = true
            }
        } catch (e: PackageManager.NameNotFoundException) {

        }
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException; the
         * private setter means only this class assigns it.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var component: AppComponent
            private set

        /**
         * Throws ClassCastException if the application context is not a FlexApplication.
         */
        fun getRefWatcher(context: Context): RefWatcher? {
            val application: FlexApplication = context.applicationContext as FlexApplication
            return application.refWatcher
        }
    }
}
