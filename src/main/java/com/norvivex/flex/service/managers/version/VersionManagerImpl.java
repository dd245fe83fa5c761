/*
 * Polls a remote updates service for the latest build of a fixed app name and branch and tells the
 * observer when that differs from the installed versionName. On request it downloads the package
 * into the public Downloads folder and opens the system installer. start() must run first: it sets
 * the context, and only when the gateway emits REST parameters does it create the repository and
 * start the hourly check thread. The repository's progress callback drives an ongoing
 * notification. Until the repository exists, checkVersion does nothing and download cannot run.
 * Every subscription is collected in one CompositeDisposable, which stop() disposes along with the
 * preference listener and the check thread.
 */
package com.norvivex.flex.service.managers.version;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.norvivex.connectiongateway.ConnectionGatewayManager;
import com.norvivex.connectiongateway.retrofit.beans.RestParameters;
import com.norvivex.connectiongateway.retrofit.updates.DownloadResponse;
import com.norvivex.connectiongateway.retrofit.updates.UpdatesApiRepository;
import com.norvivex.connectiongateway.retrofit.updates.VersionResponse;
import com.norvivex.flex.R;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper;
import com.norvivex.flex.service.managers.transfer.TransferManager;
import com.norvivex.flex.utils.CrashSilentHandler;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class VersionManagerImpl implements VersionManager,
                                           SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String BRANCH_NAME = "production";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour between checks, which fits in int arithmetic before
     * widening.
     */
    public final long PAUSE_BETWEEN_CHECKS = 60 * 60 * 1000;
    
    public static final String APP_NAME = "tfa";

    public Context ctx;

    /**
     * Written from Rx callbacks and the download chain, and read by the dialog on the main thread,
     * so writes are published across threads.
     */
    public volatile String versionAvailable;

    /**
     * Loop condition of the check thread. It is set at the end of start and cleared in stop.
     */
    public boolean started;

    public final IVersionObserver mVersionObserver;
    public final TransferManager mTransferManager;

    public SharedPreferences preferences;

    public Thread checkThread;

    public CompositeDisposable compositeDisposable;

    /**
     * Every notification call here uses ID + 76, that is 176, so the progress notification and all
     * the cancels refer to the same entry.
     */
    public static final int ID = 100;

    public NotificationManager notificationManager;

    /**
     * Holds the file name returned by the server, not a version string. install rebuilds the path
     * from it.
     */
    public String lastDownloadedVersion;

    /**
     * Stays null until the gateway first emits parameters, and is replaced on each later emission.
     */
    public UpdatesApiRepository updatesServiceRepository = null;


    public VersionManagerImpl(IVersionObserver observer, TransferManager transferManager) {
        mVersionObserver = observer;
        mTransferManager = transferManager;
    }

    @Override
    public void update() {
        download();
    }

    @Override
    public void later() {

    }

    @Override
    public String getCurrentVersion() {
        // Returns the installed versionName, or an empty string if the package lookup fails.
        return getVersion();
    }

    @Override
    public String getAvailableVersion() {
        return versionAvailable;
    }

    /**
     * Must be called before any other method, because ctx, the notification manager and the
     * disposable container are all created here.
     */
    public void start(Context context) {
        ctx = context;

        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        compositeDisposable = new CompositeDisposable();
        GatewayHelper helper = new GatewayHelper();
        // For each gateway emission, the REST parameters are mapped to a new repository, the check
        // thread is restarted, and one version lookup is chained. Its result or error goes to the
        // same handlers the hourly checks use.
        Disposable disposable = helper.observeGateway()
                                      .map(ConnectionGatewayManager::getRestParameters)
                                      .flatMap((RestParameters restParameters) -> {
                                          updatesServiceRepository = new UpdatesApiRepository(restParameters,
                                                                                              ServiceManagers.getTrafficRecorder(),
                                                                                              progress -> {
                                                                                                  // The callback rebuilds the whole notification on
                                                                                                  // each progress event and shows the value on a 0–100
                                                                                                  // bar. The text uses the current versionAvailable.
                                                                                                  NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx,
                                                                                                                                                                      "norvivex")
                                                                                                          .setContentTitle(
                                                                                                                  ctx.getString(
                                                                                                                          R.string.file_transfer_downloading))
                                                                                                          .setContentText(
                                                                                                                  ctx.getString(
                                                                                                                          R.string.file_transfer_lastversion_downloading,
                                                                                                                          versionAvailable))
                                                                                                          .setSmallIcon(
                                                                                                                  R.drawable.ic_notif_download)
                                                                                                          .setOngoing(true)
                                                                                                          .setPriority(
                                                                                                                  Notification.PRIORITY_HIGH);

                                                                                                  builder.setProgress(100,
                                                                                                                      progress,
                                                                                                                      false);
                                                                                                  notificationManager.notify(
                                                                                                          ID + 76,
                                                                                                          builder.build());
                                                                                              });
                                          // Restarting here ties the polling thread to the newest
                                          // repository, since earlier threads are interrupted.
                                          initCheckThread();
                                          return updatesServiceRepository.getLastVersion(APP_NAME, BRANCH_NAME);
                                      })
                                      .subscribe(this::updateVersionAvailable, this::registerError);

        compositeDisposable.add(disposable);
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Simulates a preference change so a check runs at startup. If the gateway has not emitted
        // yet, the repository is null and the call returns at once.
        onSharedPreferenceChanged(preferences, "version_branch");
        started = true;
    }

    /**
     * Interrupts any previous polling thread before creating the next one, so only the latest
     * thread keeps looping. Each pass checks, then sleeps up to one hour. An interrupt before or
     * during the wait ends the loop, as does started becoming false.
     */
    private void initCheckThread() {
        if (checkThread != null) {
            checkThread.interrupt();
        }
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (started) {
                    if (Thread.interrupted()) {
                        break;
                    }
                    checkVersion();
                    try {
                        // wait needs the monitor it waits on, here the anonymous Runnable. Nothing
                        // notifies that object, so the wait ends only on timeout or interrupt.
                        synchronized (this) {
                            wait(PAUSE_BETWEEN_CHECKS);
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "checkVersion");
        checkThread.start();
    }

    /**
     * Must follow start and be called once, because preferences is nulled here and a second call
     * would dereference it. Disposing the container also cancels any lookup or download chain
     * still running.
     */
    public void stop() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        preferences = null;
        compositeDisposable.dispose();
        started = false;
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }

    }


    private String getVersion() {
        String result = "";
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens the installer for the file named by lastDownloadedVersion in the public Downloads
     * folder, so download must have set that field first.
     */
    final void install() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                             lastDownloadedVersion);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            file.setReadable(true, false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file),
                                  "application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            try {
                ctx.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(ctx, R.string.t_update_not_support, Toast.LENGTH_LONG)
                     .show();
            }
        }

        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // The authority is the application package name plus .provider and must match the
            // provider declared for this app.
            Uri fileUri = FileProvider.getUriForFile(ctx,
                                                     ctx.getApplicationContext()
                                                        .getPackageName() + ".provider",
                                                     file);
            intent.setDataAndType(fileUri,
                                  "application/vnd.android.package-archive");

            try {
                ctx.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(ctx, R.string.t_update_not_support, Toast.LENGTH_LONG)
                     .show();
            }
        }

    }

    /**
     * Requires the repository to exist. The latest version is fetched again before downloading, so
     * the file and versionAvailable match what the server offers at click time. The chain runs on
     * the io scheduler.
     */
    private void download() {
        Disposable downloadDisposable = updatesServiceRepository.getLastVersion(APP_NAME, BRANCH_NAME)
                                                                .flatMap((VersionResponse v) -> {
                                                                    versionAvailable = v.getVersion();
                                                                    return updatesServiceRepository.downloadVersion(
                                                                            APP_NAME,
                                                                            BRANCH_NAME,
                                                                            versionAvailable);
                                                                })
                                                                .subscribeOn(Schedulers.io())
                                                                .subscribe((DownloadResponse d) -> {
                                                                    // The server-supplied name is checked against the
                                                                    // Downloads folder before use. A rejected name
                                                                    // clears the progress notification and is reported
                                                                    // without downloading.
                                                                    String filename = d.getFilename();
                                                                    File file;
                                                                    try {
                                                                        file = resolveDownloadFile(filename);
                                                                    } catch (IOException e) {
                                                                        notificationManager.cancel(ID + 76);
                                                                        registerError(e);
                                                                        return;
                                                                    }
                                                                    // Set before the transfer starts so that install,
                                                                    // called from onFinish, finds the same file.
                                                                    lastDownloadedVersion = filename;
                                                                    // Any older file with the same name is removed
                                                                    // first, so the transfer starts from an empty
                                                                    // target.
                                                                    if (file.exists()) {
                                                                        file.delete();
                                                                    }
                                                                    try {
                                                                        mTransferManager.downloadFileFromStream(
                                                                                d.getStream(),
                                                                                d.getLength(),
                                                                                file.getAbsolutePath(),
                                                                                d.getContentType(),
                                                                                new TransferManager.DownloadObserver() {

                                                                                    // A finished transfer removes the progress
                                                                                    // notification and immediately opens the installer.
                                                                                    @Override
                                                                                    public void onFinish(
                                                                                            String url,
                                                                                            String fileDst) {
                                                                                        notificationManager.cancel(
                                                                                                ID + 76);
                                                                                        install();
                                                                                    }

                                                                                    // A failed transfer shows a toast and removes the
                                                                                    // notification, but does not go through
                                                                                    // registerError.
                                                                                    @Override
                                                                                    public void onError() {
                                                                                        Toast.makeText(
                                                                                                ctx,
                                                                                                R.string.error_downloading_version,
                                                                                                Toast.LENGTH_LONG)
                                                                                             .show();
                                                                                        notificationManager.cancel(
                                                                                                ID + 76);
                                                                                    }

                                                                                    @Override
                                                                                    public boolean isSilent() {
                                                                                        return false;
                                                                                    }
                                                                                });
                                                                    } catch (Exception e) {
                                                                        registerError(e);
                                                                        notificationManager.cancel(ID + 76);
                                                                        Log.d("CHECKUPDATE", "Exc " + e);
                                                                    }
                                                                }, e -> {
                                                                    notificationManager.cancel(ID + 76);
                                                                    registerError(e);
                                                                });

        compositeDisposable.add(downloadDisposable);
    }

    /**
     * Accepts a name only if its canonical path stays under the canonical Downloads path. For
     * example, app.apk resolves to …/Download/app.apk and passes, while ../app.apk resolves
     * outside and throws. The separator appended to the base prevents a sibling folder such as
     * Download2 from matching the prefix.
     */
    private static File resolveDownloadFile(String name) throws IOException {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("version_branch".equals(key)) {
            Log.w("VersionCheck",
                  String.format("Version check start (%s)",
                                sharedPreferences.getString("version_branch", "")));
            checkVersion();
        }
    }

    /**
     * Runs one lookup with the current repository and adds its disposable to the shared container.
     * Each hourly pass adds another.
     */
    private void checkVersion() {
        if (updatesServiceRepository == null) {
            return;
        }
        Disposable disposable = updatesServiceRepository.getLastVersion(APP_NAME, BRANCH_NAME)
                                                        .subscribe(this::updateVersionAvailable,
                                                                   this::registerError);
        compositeDisposable.add(disposable);
    }

    /**
     * Stores the fetched version and compares it with the installed versionName by exact string
     * match. Installed 2.3 and offered 2.3 gives no call, while offered 2.4 calls the observer.
     * The same newer version therefore triggers the observer again on every hourly check.
     */
    private void updateVersionAvailable(@NotNull VersionResponse lastVersion) {
        versionAvailable = lastVersion.getVersion();
        if (getVersion().equals(versionAvailable)) {
            return;
        }
        mVersionObserver.newVersionAvailable();
    }

    /**
     * Prints the stack trace and passes the throwable to a new CrashSilentHandler, whose instance
     * is not kept.
     */
    private void registerError(@NotNull Throwable throwable) {
        throwable.printStackTrace();
        new CrashSilentHandler(throwable);
    }

}
