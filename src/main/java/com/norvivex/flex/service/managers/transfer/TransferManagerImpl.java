/*
 * Moves files between the device and the connected host over HTTPS with OkHttp, showing progress
 * in transfer notifications and reporting results to observer callbacks. Public entry points
 * switch to the RxJava io scheduler, build a URL from the connected host name and the port held in
 * shared preferences, and pass it to private upload or download helpers that enqueue OkHttp calls
 * tagged with the notification id. Those helpers stream bytes through coppy, which feeds a
 * progress listener, and post the final success or error to the main thread through the shared
 * CompositeDisposable. start must run before any transfer because it supplies the context, the
 * notification manager and the port. stopTransfer records an id and cancels calls carrying that
 * tag, and the download failure paths check that record to mark the error notification as
 * cancelled.
 */
package com.norvivex.flex.service.managers.transfer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.norvivex.flex.R;
import com.norvivex.flex.common.BaseSchedulerProvider;
import com.norvivex.flex.common.SchedulerProvider;
import com.norvivex.flex.service.NorvivexConnection;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.transfer.notification.TransferNotification;
import com.norvivex.flex.service.managers.transfer.notification.TransferNotificationManager;
import com.norvivex.flex.service.managers.transfer.notification.TransferNotifications;
import com.norvivex.flex.utils.CrashSilentHandler;
import com.norvivex.flex.utils.Tls12SocketFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also listens for shared preference changes so that mFtPort stays current while the listener is
 * registered between start and stop.
 */
public class TransferManagerImpl implements TransferManager, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = TransferManagerImpl.class.getSimpleName();

    public static final HostnameVerifier DO_NOT_VERIFY = (hostname, session) -> true;

    @Nullable
    public SharedPreferences preferences;

    /**
     * Holds the Rx subscriptions created here so stop can dispose all of them with one clear,
     * which also drops results still queued for the main thread. After clear the container still
     * accepts new subscriptions.
     */
    public CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Notification ids of transfers stopped through stopTransfer. It is a concurrent set because
     * ids are added on a separate thread and read in OkHttp callback threads. The download error
     * paths remove an id once they have shown the cancelled state.
     */
    public ConcurrentSkipListSet<Integer> cancelledIds = new ConcurrentSkipListSet<>();

    @NotNull
    public final ConnectionManager mConnectionManager;
    @NotNull
    public final OkHttpClient client = new OkHttpClient();
    @Nullable
    public Context mCtx;
    /**
     * Port used in every transfer URL. It stays 0 until start reads the preference.
     */
    public int mFtPort;
    @Nullable
    public TransferNotificationManager transferNotificationManager;
    /**
     * Passed to each TransferNotification created here.
     */
    public BaseSchedulerProvider schedulerProvider;

    /**
     * Sets timeouts of 10 seconds for connect and write and 30 seconds for read. If the custom TLS
     * socket factory cannot be built, the exception is printed and construction continues without
     * it.
     */
    public TransferManagerImpl(@NotNull ConnectionManager connectionManager) {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setWriteTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        try {
            client.setSslSocketFactory(new Tls12SocketFactory(NorvivexConnection.getSocketFactory()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.setHostnameVerifier(DO_NOT_VERIFY);

        mConnectionManager = connectionManager;

        FileTransferUtils.trustAllHosts();

        // mCtx has not been assigned during construction, so the notification manager starts with
        // a null NotificationManager, and start supplies the real one later.
        NotificationManager notificationManager = (mCtx != null ?
                (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE) : null);

        transferNotificationManager = new TransferNotificationManager(notificationManager, new IdPool());
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * Must be called before any transfer, because the helpers dereference mCtx and the
     * notification manager it sets.
     */
    public void start(Context ctx) {
        mCtx = ctx;
        transferNotificationManager.setNotificationManager((NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE));

        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Reads the current port straight away, because the registered listener only fires on
        // later changes.
        onSharedPreferenceChanged(preferences, "ft_port_b");
    }

    /**
     * Unregisters first and nulls preferences, so a later start registers cleanly. Enqueued OkHttp
     * calls are not cancelled here, but clearing the disposable stops their queued main-thread
     * results from reaching observers.
     */
    public void stop() {
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        preferences = null;
        transferNotificationManager.cancel();
        cancelledIds.clear();
        disposable.clear();
    }

    /**
     * Has no body, so calling it has no effect on transfers or state.
     */
    public void clean() {

    }

    /**
     * Passes a null forced name, so the saved file is named from the File-Name response header.
     */
    @Override
    public void downloadFile(String name, DownloadObserver callback) {
        downloadFile(name, null, callback);
    }

    @Override
    public void downloadFile(String name, String forceName, DownloadObserver callback) {
        // A null name is reported at once on the caller's thread, and no notification is shown.
        if (name == null) {
            callback.onError();
            return;
        }
        disposable.add(Observable.just(0).observeOn(Schedulers.io()).subscribe(i -> {
            String link = String.format(Locale.ENGLISH, "https://%s:%d/get/%s", mConnectionManager.getConnectionState().getHost().getHostName(), mFtPort, name);
            download(link, forceName, callback);
        }));
    }

    @Override
    public void downloadAttachment(String name, DownloadObserver callback) {
        if (name == null) {
            callback.onError();
            return;
        }
        // For attachments the name is the whole URL. downloadAtt fetches it as given and takes the
        // file name from its last path segment.
        disposable.add(Observable.just(0).observeOn(Schedulers.io()).subscribe(i -> downloadAtt(name, callback)));
    }


    /**
     * Runs synchronously on the caller's thread and writes to fileName used as a path. A copy
     * failure is rethrown to the caller rather than passed to callback.onError.
     */
    @Override
    public void downloadFileFromStream(InputStream in, long len, String fileName, String type, DownloadObserver callback) throws IOException {
        download(in, len, fileName, type, callback);
    }

    @Override
    public void uploadFile(Uri uri, UploadObserver observer, String... fileName) {
        // If the uri cannot be resolved to a path, the method returns without calling the observer
        // or showing a notification.
        String path = FileTransferUtils.getPath(mCtx, uri);
        if (path == null) {
            return;
        }
        File file = new File(path);

        // The optional first vararg replaces the on-disk name as the name sent to the server, and
        // any further values are ignored.
        String fullFileName = (fileName.length > 0 ? fileName[0] : file.getName());

        disposable.add(Observable.just(0).observeOn(Schedulers.io()).subscribe(i -> {
            String type = FileTransferUtils.getMimeType(mCtx, uri);
            // The trailing "%s" is appended after the first format so that a second format can
            // insert the encoded name. For example, "my file.pdf" becomes .../put/my+file.pdf.
            String link = String.format(Locale.ENGLISH, "https://%s:%d/put/", mConnectionManager.getConnectionState().getHost().getHostName(), mFtPort) + "%s";
            try {
                // Reads the whole file once to get its size and SHA-1 for the Content-SHA1 header,
                // then upload streams it again from the start.
                FileTransferUtils.SizeSha1 res = FileTransferUtils.sha1(file);
                upload(new BufferedInputStream(new FileInputStream(file)), res.size, type, res.sha1, String.format(link, URLEncoder.encode(fullFileName)), observer);
            } catch (NoSuchAlgorithmException | IOException e) {
                e.printStackTrace();
                // Hashing or opening errors reach the observer on the main thread, and errors
                // thrown by the observer go to CrashSilentHandler.
                disposable.add(Observable.just(0).observeOn(AndroidSchedulers.mainThread()).subscribe(j -> observer.onError(), CrashSilentHandler::new));
            }
        }));
    }

    @Override
    public void uploadData(byte[] data, String type, String fileName, UploadObserver callback) {
        disposable.add(Observable.just(0).observeOn(Schedulers.io()).subscribe(i -> {
            InputStream in = new ByteArrayInputStream(data);
            String link = String.format(Locale.ENGLISH, "https://%s:%d/put/%s", mConnectionManager.getConnectionState().getHost().getHostName(), mFtPort, URLEncoder.encode(fileName));
            // In-memory data is sent with an empty Content-SHA1 header, and its length is the
            // array length.
            upload(in, data.length, type, "", link, callback);
        }));
    }

    /**
     * The id is added to cancelledIds before client.cancel, so the failing copy in a download's
     * catch block already finds it. The cancel runs on a new thread, while the notification is
     * hidden right away on the caller's thread.
     */
    @Override
    public void stopTransfer(int notificationId) {
        new Thread() {
            @Override
            public void run() {
                cancelledIds.add(notificationId);
                client.cancel(notificationId);
            }
        }.start();

        removeNotification(notificationId);
    }

    public enum State {
        Started,
        Downloading,
        Finish,
        Failed
    }

    /**
     * Takes the display name from the text after the last "/put/", URL-decoded. For example,
     * .../put/my+file.pdf shows "my file.pdf". If "/put/" is not found, the whole link is shown.
     */
    private void upload(final InputStream in, final long inSize, String mime, String sha, String link, final UploadObserver callback) {
        String fileName = link;
        final int index = link.lastIndexOf("/put/");
        if (index > 0) {
            fileName = URLDecoder.decode(link.substring(index + 5));
        }

        Log.i(TAG, String.format("upload(%s) from stream fileName=%s", link, fileName));

        TransferNotification builder = new TransferNotification(
                transferNotificationManager,
                new TransferNotifications.TransferNotificationBuilder(mCtx).title(mCtx.getString(R.string.file_transfer_uploading)).text(fileName).isUpload(true),
                new TransferNotifications.ErrorNotificationBuilder(mCtx).error(fileName).isUpload(true),
                new TransferNotifications.FinishUploadNotificationBuilder(mCtx).name(fileName),
                schedulerProvider,
                callback.isSilent()
        );

        builder.show();

        final TransferData transferData = new TransferData();

        // The percent is truncated to an integer, for example 512 of 2048 bytes gives 25. The
        // notification is updated only when that integer changes, so there are at most about a
        // hundred updates.
        CountingFileRequestBody.ProgressListener listener = numBytes -> {
            int progress = (int) ((float) numBytes / (float) inSize * 100);
            if (progress != transferData.progress) {
                transferData.progress = progress;
                Log.d(TAG, "upload progress " + progress);

                builder.updateProgress(progress);
            }
        };

        CountingFileRequestBody fileRequestBody =
                new CountingFileRequestBody(
                        in,
                        inSize,
                        mime,
                        listener
                );

        // The tag is the notification id, which lets stopTransfer cancel this call.
        final Request request = new Request.Builder()
                .tag(builder.getId())
                .url(link)
                .header("Content-SHA1", sha)
                .put(fileRequestBody)
                .build();

        // OkHttp runs these callbacks on its own dispatcher threads, so each outcome is posted to
        // the main thread before it touches the notification or the observer.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                Log.d(TAG, "upload onFailure id=" + builder.getId());

                e.printStackTrace();

                disposable.add(Observable.just(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
                    builder.error(e);
                    callback.onError();
                }, CrashSilentHandler::new));
            }

            @Override
            public void onResponse(final Response response) {
                Log.d(TAG, "upload onResponse id=" + builder.getId());

                String body;
                IOException failure;
                try {
                    // The body is read before the status is checked, which consumes it in both
                    // cases. A non-2xx code becomes an IOException such as "<link> : 500", and a
                    // read failure is reported the same way as a bad status.
                    body = response.body().string();
                    failure = response.isSuccessful() ? null : new IOException(link + " : " + response.code());
                } catch (IOException e) {
                    body = null;
                    failure = e;
                }
                final String result = body;
                final IOException error = failure;

                disposable.add(Observable.just(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
                    if (error == null) {
                        builder.complete();
                        callback.onFinish(result);

                    } else {
                        builder.error(error);
                        callback.onError();
                        error.printStackTrace();
                    }
                }, CrashSilentHandler::new));
            }
        });
    }

    /**
     * Blocks the caller's thread during the copy. Both streams are closed in finally even if the
     * copy fails. On failure the error notification is shown and the exception is rethrown, so the
     * callback hears only about success.
     */
    private void download(InputStream inStream, final long inSize, String outFileName, String mime, DownloadObserver callback) throws IOException {
        Log.i(TAG, String.format("download from stream forceName=%s", outFileName));

        File outFile = new File(outFileName);

        final TransferData transferData = new TransferData();
        OutputStream stream = new FileOutputStream(outFile, false);

        TransferNotification builder = new TransferNotification(
                transferNotificationManager,
                new TransferNotifications.TransferNotificationBuilder(mCtx).title(mCtx.getString(R.string.file_transfer_downloading)).text(outFile.getName()).isUpload(true),
                new TransferNotifications.ErrorNotificationBuilder(mCtx).error(outFile.getName()).isUpload(false),
                new TransferNotifications.FinishNotificationBuilder(mCtx).file(outFile).mime(mime),
                schedulerProvider,
                callback.isSilent()
        );

        builder.show();

        // Updates only when the integer percent changes and more than 1000 ms have passed since
        // the last update. sendDate starts at 0, so the first change always goes through. Counts
        // above inSize are ignored.
        CountingFileRequestBody.ProgressListener listener = new CountingFileRequestBody.ProgressListener() {
            private long sendDate;

            @Override
            public void transferred(long num) {
                if (num > inSize)
                    return;

                int progress = (int) ((float) num / (float) inSize * 100);
                if (progress != transferData.progress) {
                    transferData.progress = progress;
                    long now = new Date().getTime();
                    if (sendDate < now - 1000) {
                        sendDate = now;

                        Log.d(TAG, "download progress " + progress);

                        builder.updateProgress(progress);
                    }
                }
            }
        };

        try {
            coppy(inStream, stream, listener);

            stream.flush();
        } catch (IOException e) {
            builder.error(e);
            throw e;
        } finally {
            stream.close();
            inStream.close();
        }

        disposable.add(Observable.just(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
            callback.onFinish(outFile.getName(), mime);

            builder.complete();
        }, CrashSilentHandler::new));
    }

    /**
     * A non-null outFileName is used as a path exactly as given. Otherwise the server's File-Name
     * header chooses a unique file in the public Downloads directory.
     */
    private void download(final String link, String outFileName, final DownloadObserver callback) {
        Log.i(TAG, String.format("download file from link=%s forceName=%s", link, outFileName));

        String fileName = link;
        // For example, .../get/my%20doc.txt shows "my doc.txt" in the notification.
        int index = link.lastIndexOf("/get/");
        if (index > 0) {
            fileName = URLDecoder.decode(link.substring(index + 5));
        }

        TransferNotification builder = new TransferNotification(
                transferNotificationManager,
                new TransferNotifications.TransferNotificationBuilder(mCtx).title(mCtx.getString(R.string.file_transfer_downloading)).text(fileName).isUpload(false),
                new TransferNotifications.ErrorNotificationBuilder(mCtx).error(fileName).isUpload(false),
                new TransferNotifications.FinishNotificationBuilder(mCtx),
                schedulerProvider,
                callback.isSilent() );
        builder.show();

        final Request request = new Request.Builder()
                .tag(builder.getId())
                .url(link)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.d(TAG, "download failed: " + e.getMessage());
                builder.error(e);
                callback.onError();
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // Only status 200 counts as success. Any other code, including other 2xx codes,
                // closes the body and reports an error.
                if (response.code() != 200) {
                    response.body().close();
                    disposable.add(Observable.just(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
                        builder.error(new Exception(link + " : " + response.code()));
                        callback.onError();
                    }, CrashSilentHandler::new));
                    return;
                }

                // A missing Content-Length gives inSize 0. The num > inSize check then drops every
                // progress report, so the notification shows no percent progress for that
                // download.
                long inSize = response.header("Content-Length") != null ? Long.parseLong(response.header("Content-Length")) : 0;
                String mime = response.header("Content-Type");

                final File outFile;
                if (outFileName != null) {
                    outFile = new File(outFileName);

                } else if (response.header("File-Name") != null) {
                    // File.getName keeps only the last path component of the header value, so
                    // "dir/x.bin" is saved as x.bin in Downloads, renamed if that name is taken.
                    outFile = createFile(new File(response.header("File-Name")).getName(), false);

                } else {
                    response.body().close();
                    disposable.add(Observable.just(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
                        builder.error(new IllegalStateException("no file name"));
                        callback.onError();
                    }, CrashSilentHandler::new));
                    return;
                }

                final TransferData transferData = new TransferData();
                OutputStream stream = new FileOutputStream(outFile, false);

                try {
                    CountingFileRequestBody.ProgressListener listener = new CountingFileRequestBody.ProgressListener() {
                        private long sendDate;

                        @Override
                        public void transferred(long num) {
                            if (num > inSize)
                                return;

                            int progress = (int) ((float) num / (float) inSize * 100);
                            if (progress != transferData.progress) {
                                transferData.progress = progress;
                                long now = new Date().getTime();
                                if (sendDate < now - 1000) {
                                    sendDate = now;
                                    Log.d(TAG, "download progress=" + progress);

                                    builder.updateProgress(progress);
                                }
                            }
                        }
                    };

                    coppy(response.body().byteStream(), stream, listener);

                } catch (final IOException e) {

                    // A failed copy whose id is in cancelledIds is shown as cancelled. The id is
                    // then removed so that a later notification reusing that id is not marked as
                    // cancelled.
                    if (cancelledIds.contains(builder.getId())) {

                        ((TransferNotifications.ErrorNotificationBuilder) builder.getErrorBuilder()).canceled();

                        cancelledIds.remove(builder.getId());
                    }
                    ((TransferNotifications.ErrorNotificationBuilder) builder.getErrorBuilder()).error(outFile.getName());
                    builder.error(e);
                    new CrashSilentHandler(e);
                    callback.onError();
                    return;

                } finally {
                    // This finally block also runs after the return in the catch block, so the
                    // body and file stream are always closed. A partly written file stays on disk.
                    response.body().close();
                    stream.flush();
                    stream.close();
                }

                // Asks the media scanner to index the new file, and its callback only logs the
                // path and the resulting uri.
                MediaScannerConnection.scanFile(mCtx, new String[]{outFile.toString()}, null, (path, uri) -> {
                    Log.i(TAG, "Scanned " + path + ":");
                    Log.i(TAG, "-> uri=" + uri);
                });

                disposable.add(Observable.just(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
                    Log.d(TAG, "download complete file=" + outFile.getName());
                    callback.onFinish(outFile.getName(), mime);
                    ((TransferNotifications.FinishNotificationBuilder) builder.getCompleteBuilder()).file(outFile).mime(mime);
                    // The file and MIME type are set on the completion builder only now, because
                    // they were unknown when the notification was created.
                    builder.complete();
                }, CrashSilentHandler::new));
            }
        });
    }

    private void downloadAtt(final String link, final DownloadObserver callback) {
        Log.i(TAG, "download attachment from link= " + link);

        String fileName = link;
        int index = link.lastIndexOf("/");
        if (index > 0 && index < link.length() + 1) {
            fileName = link.substring(index + 1);
        }

        TransferNotification builder = new TransferNotification(
                transferNotificationManager,
                (TransferNotifications.TransferNotificationBuilder) new TransferNotifications.TransferNotificationBuilder(mCtx).title(mCtx.getString(R.string.file_transfer_downloading)).text(link).isUpload(false).setChannelId("norvivex_attachments"),
                (TransferNotifications.ErrorNotificationBuilder) new TransferNotifications.ErrorNotificationBuilder(mCtx).error(fileName).isUpload(false).setChannelId("norvivex_attachments"),
                (TransferNotifications.FinishNotificationBuilder) new TransferNotifications.FinishNotificationBuilder(mCtx).setChannelId("norvivex_attachments"),
                schedulerProvider,
                callback.isSilent() );
        builder.show();

        final Request request = new Request.Builder()
                .tag(builder.getId())
                .url(link)
                .build();

        String finalFileName = fileName;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.d(TAG, "download failed: " + e.getMessage());
                builder.error(e);
                callback.onError();
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                if (response.code() != 200) {
                    response.body().close();
                    disposable.add(Observable.just(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
                        builder.error(new Exception(link + " : " + response.code()));
                        callback.onError();
                    }, CrashSilentHandler::new));
                    return;
                }

                String mime = response.header("Content-Type");
                // stamp is false, so an existing file with the same name makes createFile pick a
                // free numbered name instead of overwriting it.
                File outFile = createFile(finalFileName, false);
                final TransferData transferData = new TransferData();

                OutputStream stream = new FileOutputStream(outFile, false);

                try {
                    // size is unknown here, so the progress stays indeterminate
                    CountingFileRequestBody.ProgressListener listener = bytesRead -> {
                        // After the first call sets transferData.progress to -1, later calls find
                        // the values equal and skip the update, so the indeterminate state is sent
                        // once.
                        int progress = -1;
                        if (progress != transferData.progress) {
                            transferData.progress = progress;
                            builder.updateProgress(progress);
                        }
                    };

                    coppy(response.body().byteStream(), stream, listener);

                } catch (final IOException e) {

                    if (cancelledIds.contains(builder.getId())) {
                        ((TransferNotifications.ErrorNotificationBuilder) builder.getErrorBuilder()).canceled();
                        cancelledIds.remove(builder.getId());
                    }
                    ((TransferNotifications.ErrorNotificationBuilder) builder.getErrorBuilder()).error(outFile.getName());
                    builder.error(e);
                    new CrashSilentHandler(e);
                    callback.onError();
                    return;

                } finally {
                    response.body().close();
                    stream.flush();
                    stream.close();
                }

                MediaScannerConnection.scanFile(mCtx, new String[]{outFile.toString()}, null, (path, uri) -> {
                    Log.i(TAG, "Scanned " + path + ":");
                    Log.i(TAG, "-> uri=" + uri);
                });

                disposable.add(Observable.just(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
                    Log.d(TAG, "download complete file=" + outFile.getName());
                    callback.onFinish(outFile.getName(), mime);
                    ((TransferNotifications.FinishNotificationBuilder) builder.getCompleteBuilder()).file(outFile).mime(mime).setAutoCancel(true).setOnlyAlertOnce(true);
                    // The finished attachment notification is set to auto-cancel and to alert only
                    // once.
                    builder.complete();
                }, CrashSilentHandler::new));
            }
        });
    }

    /**
     * Copies in chunks of up to 1024 bytes and reports the running total after each write. For
     * example, a 2500-byte stream could report 1024, 2048 and 2500. It does not close either
     * stream, because its callers do.
     */
    private void coppy(InputStream in, OutputStream out, CountingFileRequestBody.ProgressListener listener) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        long num = 0;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);

            num += read;
            listener.transferred(num);
        }
    }

    /**
     * When stamp is true the name is returned as given, even if a file with that name already
     * exists.
     */
    private File createFile(String outFileName, boolean stamp) {
        File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File outFile = new File(outDir, outFileName);

        if (!stamp) {
            // split off the last extension and append " (n)" until the name is free
            String[] parts = outFileName.split("\\.(?=[^\\.]+$)");
            String name = parts[0];
            String ext = (parts.length == 2 ? "." + parts[1] : "");

            // For example, report.tar.gz splits into "report.tar" and ".gz" and becomes
            // "report.tar (1).gz", then "(2)", and so on. A name with no dot, such as README,
            // becomes "README (1)".
            for (int n = 1; outFile.exists(); n++) {
                String newFileName = String.format(Locale.ENGLISH, "%s (%d)%s", name, n, ext);
                outFile = new File(outDir, newFileName);
            }
        }

        return outFile;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("ft_port_b".equals(key)) {
            // Other keys are ignored. A missing value falls back to 4000, and a non-numeric stored
            // value throws NumberFormatException.
            mFtPort = Integer.parseInt(sharedPreferences.getString("ft_port_b", "4000"));
        }
    }

    /**
     * Does nothing before start has set a context.
     */
    public void removeNotification(int notificationId) {
        if (mCtx == null) {
            return;
        }
        transferNotificationManager.hideNotification(notificationId);
    }
}
