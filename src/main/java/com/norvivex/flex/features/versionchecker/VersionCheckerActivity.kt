package com.norvivex.flex.features.versionchecker

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.norvivex.connectiongateway.retrofit.OnProgressDownloadListener
import com.norvivex.connectiongateway.retrofit.updates.LightUpdatesApiRepository
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.AppVersionFormatterImpl
import com.norvivex.flex.app.main.view.LoginActivity
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.transfer.TransferManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shown at startup to decide whether the app may go on to login or must first download and install
 * a newer build; every exit path opens LoginActivity and finishes, except a successful download,
 * which launches the package installer.
 */
class VersionCheckerActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate only after both early-exit checks pass, so checkVersion and
     * downloadVersion must not run before that point or the lateinit access throws.
     */
    lateinit var manager: LightVersionManagerImpl
    private var preferences: SharedPreferences? = null
    /**
     * Guards initContentView so the logo, version label and retry click listener are set up once,
     * even though checkVersion runs again each time the retry layout is tapped.
     */
    private val alreadyInitialized = AtomicBoolean(false)
    /**
     * Holds both the version-check and download subscriptions so onDestroy can cancel whichever
     * are still running.
     */
    private val disposables = CompositeDisposable()

    companion object {

        @JvmStatic
        fun show(context: Context) {
            val intent = Intent(context, VersionCheckerActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an instance already on top of the stack instead of
            // stacking a second one, and NEW_TASK allows starting it from a non-activity context.
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_versionchecker)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The preference stores an orientation constant as a string; the default "-1" is
        // SCREEN_ORIENTATION_UNSPECIFIED, and portrait is used only when preferences is null.
        requestedOrientation = preferences?.getString("select_orientation", "-1")?.toInt() ?: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val settings = Settings(applicationContext)
        // With auto-login on, the update check is skipped entirely.
        if (settings.autoLogin())
        {
            LoginActivity.firstShow(applicationContext)
            finish()
            return
        }
        val server = settings.getServer()
        val serviceUrl = settings.getServiceUrl()
        // Skips only when both are empty, so a server alone is enough to continue, even though
        // only serviceUrl is passed to the repository.
        if (server.isEmpty() && serviceUrl.isEmpty()) {
            LoginActivity.firstShow(applicationContext)
            finish()
            return
        }
        val resourceHolder = ResourceHolderImpl(applicationContext)
        val updateApi = LightUpdatesApiRepository(serviceUrl, object : OnProgressDownloadListener {

            // Drives the determinate bar, which enableRetryPanel(false) makes visible before the
            // download starts.
            override fun onProgressDownloadUpdate(percent: Int) {
                val progressBar = findViewById<View>(R.id.loginProgressBar) as ProgressBar
                progressBar.progress = percent
            }
        })
        val formatter = AppVersionFormatterImpl()
        manager = LightVersionManagerImpl(resourceHolder, updateApi, formatter)
        checkVersion()
    }

    private fun initContentView() {
        // compareAndSet flips the flag and returns true only on the first call.
        if (alreadyInitialized.compareAndSet(false, true)) {
            findViewById<View>(R.id.ll_top_logo)?.visibility = View.VISIBLE

            val about_version_tv = findViewById<View>(R.id.about_version) as TextView?
            about_version_tv?.text = getString(R.string.version_pattern, getString(R.string.version))
            about_version_tv?.visibility = View.VISIBLE
            if ("airsys".toLowerCase().startsWith("entel") || "airsys".toLowerCase().startsWith("basf") || "airsys".toLowerCase().startsWith("lyondellbasell")) {
                if (("airsys".toLowerCase().startsWith("entel")))
                    (findViewById<View>(R.id.labelApplication) as TextView?)?.setText(resources.getString(R.string.name_application,(getString(R.string.app_version_name)).capitalize()))
                else (findViewById<View>(R.id.labelApplication) as TextView?)?.setText(resources.getString(R.string.name_application,(getString(R.string.app_version_name)).toUpperCase()))
                (findViewById<View>(R.id.labelApplication) as TextView?)?.visibility = View.VISIBLE
            }
            if ("airsys".toLowerCase().startsWith("tasstasamsungtrial")) {
                (findViewById<View>(R.id.labelApplication) as TextView?)?.setText(resources.getString(R.string.samsung_trial_version))
                (findViewById<View>(R.id.labelApplication) as TextView?)?.visibility = View.VISIBLE
            }
            // Tapping retry re-runs the whole version check, not just the download.
            val retryButton = findViewById<View>(R.id.layoutRetry) as RelativeLayout
            retryButton.setOnClickListener { checkVersion() }
        }
    }


    override fun onDestroy() {
        // Disposing before super.onDestroy keeps pending results from touching views or calling
        // finish on a destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }

    @SuppressLint("CheckResult")
    private fun checkVersion() {
        // getLastVersion emits a pair: first tells whether an update should be downloaded, and
        // second is the version string handed to downloadVersion; a false flag or any error sends
        // the user to login.
        disposables.add(manager.getLastVersion()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { findViewById<View>(R.id.loginProgressBar2).visibility = View.VISIBLE }
            .doOnTerminate { findViewById<View>(R.id.loginProgressBar2).visibility = View.INVISIBLE }
            .subscribe(Consumer {
                if (it.first) {
                    initContentView()
                    enableRetryPanel(false)
                    downloadVersion(it.second)
                } else {
                    LoginActivity.firstShow(applicationContext)
                    finish()
                }
            }, Consumer {
                LoginActivity.firstShow(applicationContext)
                finish()
            }))
    }

    @SuppressLint("CheckResult")
    private fun downloadVersion(version: String) {
        disposables.add(manager.download(version)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // The destructured version shadows the parameter with the value the download
                // result reports, and name becomes the file name in the public Downloads folder.
                val (version, name, mime, stream) = it
                if (stream != null) {
                    val fileToDownload = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
                    // An existing file with the same name is deleted first so the transfer writes
                    // a fresh copy.
                    if (fileToDownload.exists())
                        fileToDownload.delete()

                    // If no TransferManager is registered, the safe call skips the download and
                    // the screen stays as it is.
                    val transferManager = ServiceManagers.get(TransferManager::class.java)
                    transferManager?.downloadFileFromStream(stream, version, fileToDownload.absolutePath, mime, object : TransferManager.DownloadObserver {
                        override fun onFinish(fileName: String, mime: String) {
                            // finishAffinity closes this activity and those below it in the same
                            // task before the installer is launched.
                            finishAffinity()
                            install(name)
                        }

                        override fun onError() {
                            throw Exception()
                        }

                        override fun isSilent(): Boolean = false
                    })
                } else {
                    // A result without a stream is treated as no update to install.
                    LoginActivity.firstShow(applicationContext)
                    finish()
                }
            }, Consumer {
                // A failed download shows the retry panel rather than leaving for login, unlike a
                // failed version check.
                enableRetryPanel(true)
            }))
    }

    fun install(lastDownloadedVersion: String) {
        // Looks the file up by the same name downloadVersion wrote it under in the public
        // Downloads folder.
        val sourceFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), lastDownloadedVersion)

        // Below API 24 a file URI can be passed to the installer, so the file is made readable by
        // all; from API 24 exposing a file URI raises FileUriExposedException, so a FileProvider
        // content URI with a read grant is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            sourceFile.setReadable(true, false)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(Uri.fromFile(sourceFile), "application/vnd.android.package-archive")

            try {
                applicationContext.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(applicationContext, R.string.t_update_not_support, Toast.LENGTH_LONG).show()
            }

        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // getUriForFile throws IllegalArgumentException unless a FileProvider is declared with
            // this authority and its paths cover the Downloads file.
            intent.setDataAndType(FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".provider",sourceFile), "application/vnd.android.package-archive")

            try {
                applicationContext.startActivity(intent)
            } catch (e: Exception) {
                // Reached when no activity can open the package archive, so the user sees that
                // updating is not supported.
                Toast.makeText(applicationContext, R.string.t_update_not_support, Toast.LENGTH_LONG).show()
            }

        }
    }

    /**
     * true shows the retry button and hides the download progress bar and label; false does the
     * reverse, readying the screen for a download.
     */
    private fun enableRetryPanel(enable: Boolean) {
        if (enable) {
            findViewById<View>(R.id.layoutRetry).visibility = View.VISIBLE
            findViewById<View>(R.id.loginProgressBar).visibility = View.GONE
            findViewById<View>(R.id.labelDownloadApplication).visibility = View.GONE
        } else {
            findViewById<View>(R.id.layoutRetry).visibility = View.GONE
            findViewById<View>(R.id.loginProgressBar).visibility = View.VISIBLE
            findViewById<View>(R.id.labelDownloadApplication).visibility = View.VISIBLE
        }
    }

}
