/*
 * Streams the bytes of a caller-supplied InputStream as the body of one HTTPS POST on a background
 * thread and reports progress to a listener. The constructor builds the thread around r, and start
 * creates a Handler on the calling thread and launches that thread. r sends the data, reads and
 * logs the response, then posts Started, throttled Downloading updates, and finally Finish or
 * Failed through reportProgress. Progress values are the fraction of mLength sent, and every
 * callback runs on the thread that called start.
 */
package com.norvivex.flex.service.managers.transfer;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

public class Uploader {

    /**
     * Minimum growth of the sent fraction between Downloading callbacks. From a last report of
     * 0.0, a fraction of 0.005 is skipped and 0.015 is posted, so roughly a hundred updates arrive
     * per upload.
     */
    public static final double REPORT_STEP = 0.01;
    /**
     * Guard for the send loop, written by start and stop and read by the upload thread.
     */
    public boolean shuldDownloading;
    public Thread t;
    public final String mLink;
    public final long mLength;
    public final InputStream mInputStream;
    public final String mContentType;
    public final String mSha1;
    public Handler h;
    public double lastReportedProgress;
    public OnUploadProgressListener listener;

    public enum State {Started, Downloading, Finish, Failed};

    public Uploader(InputStream inputStream, String contentType, String sha1, String link, long length, OnUploadProgressListener onUploadProgressListener) {
        mInputStream = inputStream;
        mContentType = contentType;
        mSha1 = sha1;
        mLink = link;
        mLength = length;
        listener = onUploadProgressListener;
        // r is a field initializer, and those run before the constructor body, so r is already set
        // here. A Thread can only be started once, so each Uploader performs a single upload.
        t = new Thread(r);
    }

    public void start() {
        shuldDownloading = true;
        // Handler binds to the calling thread's Looper, so start must be called on a thread that
        // has one; every listener callback is posted there.
        h = new Handler();
        t.start();
    }

    private void stop() {
        // Clearing the flag ends the send loop after its current read; join then blocks until run
        // returns, and an interrupt while waiting is ignored.
        shuldDownloading = false;
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
        }
    }

    public final Runnable r = new Runnable() {
        @Override
        public void run() {
            // Started is never throttled and resets lastReportedProgress to 0.
            reportProgress(State.Started, 0);
            double downloaded = 0;
            long fileLength = mLength;
            boolean failed = false;
            HttpsURLConnection connection = null;
            DataOutputStream output = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(mLink);
                OkHttpClient client = new OkHttpClient();
                connection = (HttpsURLConnection) url.openConnection();
                connection.setHostnameVerifier(DO_NOT_VERIFY);
                connection.setUseCaches(false);
                // The 5-second limit applies to waiting for data while reading the server's reply.
                connection.setReadTimeout(5 * 1000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Fixed-length mode streams the body without buffering it in memory and sends
                // mLength as the content length, so the stream must deliver exactly that many
                // bytes.
                connection.setFixedLengthStreamingMode(mLength);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", mContentType);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Content-SHA1", mSha1);
                connection.connect();
                fileLength = mLength;

                InputStream bis = mInputStream;
                output = new DataOutputStream(connection.getOutputStream());
                byte[] data = new byte[1024];
                int count;
                // stops early once shuldDownloading is cleared
                while ((count = bis.read(data)) != -1 && shuldDownloading) {
                    output.write(data, 0, count);
                    // Kept as a double so the division below yields a fraction, e.g. 51200 of
                    // 204800 bytes gives 0.25.
                    downloaded += count;
                    reportProgress(State.Downloading, downloaded/fileLength);
                }
                // The caller's stream is closed here on the normal path and in finally when an
                // exception occurs.
                output.close();
                bis.close();

                // Asking for the input stream waits for the server's reply; the body is collected
                // line by line only to be logged, and the listener never receives it.
                BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
                reader.close();
                output.flush();
                Log.e("NORVIVEX_UPLOAD", "response " + response.toString());
                connection.disconnect();

            } catch (FileNotFoundException e) {
                failed = true;
                Log.e("NORVIVEX_UPLOAD", "file not found " + e);
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
                Log.e("NORVIVEX_UPLOAD", "failed to download " + e);
            } finally {
                // closeQuietly skips nulls and swallows IOException, so closing again what the
                // normal path already closed is harmless.
                closeQuietly(output);
                closeQuietly(mInputStream);
                closeQuietly(reader);
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // The outcome is Failed on any exception, including an error status; otherwise it
            // depends on bytes sent equalling mLength. A
            // stream longer than mLength reports Failed. With mLength 0 and
            // an empty stream, Finish is posted with 0.0/0, which is NaN.
            if (!failed && downloaded == fileLength) {
                reportProgress(State.Finish, downloaded/fileLength);
            } else {
                reportProgress(State.Failed, downloaded/fileLength);
            }

        }
    };

    // delegates to the platform's default hostname check
    public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    private void reportProgress(final State state, final double downloaded) {
        // Only Downloading is throttled: it is dropped unless the fraction grew by more than
        // REPORT_STEP since the last posted value, while Started, Finish and Failed always go out.
        if (state == State.Downloading && downloaded - lastReportedProgress <= REPORT_STEP) {
            return;
        }

        lastReportedProgress = downloaded;
        // The parameters are final, so the posted callback sees the state and fraction of this
        // call even if later reports follow; listener must be non-null, since it is called without
        // a check.
        h.post(new Runnable() {
                         @Override
                         public void run() {
                             listener.onUploadProgress(state, downloaded);
                         }
                     }
        );
    }

    /**
     * Ignores a null argument and any IOException from close, so it can be called on streams that
     * were never opened or are already closed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    public interface OnUploadProgressListener {
        /**
         * Called on the thread that invoked start; progress is bytes sent divided by the declared
         * length.
         */
        void onUploadProgress(State state, double progress);
    }

}
