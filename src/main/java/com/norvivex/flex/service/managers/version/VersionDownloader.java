/*
 * Downloads a URL on a separate thread into the app's files directory, under the name held in the
 * apk_filename string resource, and reports progress to a listener on the main thread. The
 * constructor only creates the worker thread. start() sets the downloading flag, builds the
 * main-looper Handler that reportProgress posts through, and launches the thread, so it must be
 * called once. The worker reports Started, then a throttled series of Downloading ratios, then one
 * Finish or Failed.
 */
package com.norvivex.flex.service.managers.version;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norvivex.flex.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VersionDownloader {
    
    public enum State {
        Started, Downloading, Finish, Failed
    }
    
    public interface OnDownloadProgressListener {
        
        void onDownloadProgress(State state, double progress);
    }
    
    /**
     * Minimum rise in the progress ratio, one percentage point, before another Downloading update
     * is posted.
     */
    public static final double REPORT_STEP = 0.01;
    
    public Handler h;
    /**
     * Checked on every loop pass, so clearing it ends the copy after the current 1024-byte chunk.
     */
    public boolean shuldDownloading;
    public String link;
    public Thread t;
    public Context ctx;
    
    public double lastReportedProgress;
    
    public final Runnable r = new Runnable() {
        
        @Override
        public void run() {
            reportProgress(State.Started, 0.0);
            // Output stream
            FileOutputStream fOutput = null;
            // input stream
            InputStream inputStream = null;
            // total file size
            int totalSize = 0;
            // downloaded file size
            int downloaded = 0;
            boolean completed = false;
            
            try {
                URL url = new URL(link);
                URLConnection urlConnection = url.openConnection();
                
                // Connect to server
                urlConnection.connect();
                // Get total size of download file
                totalSize = urlConnection.getContentLength();
                
                inputStream = new BufferedInputStream(url.openStream());
                
                String downloadedFileName = ctx.getString(R.string.apk_filename);
                
                // Below Android N the file is made world readable so another app can open it. From
                // N on, MODE_WORLD_READABLE throws a SecurityException, so private mode is used
                // there.
                fOutput = ctx.openFileOutput(downloadedFileName, Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE);
                
                byte[] buff = new byte[1024];
                int len = 0;
                
                // The flag is tested after each read, so a stop request still consumes one more
                // chunk without writing it.
                while ((len = inputStream.read(buff)) != -1 && shuldDownloading) {
                    fOutput.write(buff, 0, len);
                    // Increament file size
                    downloaded += len;
                    // getContentLength returns -1 when the server sends no length, which makes
                    // these ratios negative, so no Downloading update passes the throttle in that
                    // case.
                    reportProgress(State.Downloading, (double) downloaded / (double) totalSize);
                }
                
                
                fOutput.flush();
                
                fOutput.close();
                inputStream.close();
                // Success needs the stream to reach its end rather than the flag stopping the
                // loop, plus either an unknown size or an exact byte match. For example, 4096
                // bytes declared and 4096 received succeeds, while 3072 received fails.
                completed = len == -1 && (totalSize < 0 || downloaded == totalSize);
            } catch (FileNotFoundException e) {
                Log.e("TMANAGERdown", "file not found " + e);
            } catch (Exception e) {
                Log.e("TMANAGERdown", "failed to download " + e);
            } finally {
                closeQuietly(fOutput);
                closeQuietly(inputStream);
            }
            
            if (completed) {
                reportProgress(State.Finish, 1.0);
            } else {
                // Failure reports the fraction reached when the size was known, for example 512 of
                // 2048 gives 0.25, and 0.0 otherwise.
                reportProgress(State.Failed, totalSize > 0 ? (double) downloaded / (double) totalSize : 0.0);
            }
        }
    };
    
    public OnDownloadProgressListener listener;
    
    public VersionDownloader(Context ctx, String link, OnDownloadProgressListener listener) {
        this.ctx = ctx;
        this.link = link;
        this.listener = listener;
        t = new Thread(r);
    }
    
    /**
     * The Handler is created here, so reportProgress must not run before start. A Thread can be
     * started only once, so a second call throws.
     */
    public void start() {
        shuldDownloading = true;
        h = new Handler(ctx.getMainLooper());
        t.start();
    }
    
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }
    
    /**
     * Clears the flag, interrupts the worker and blocks the caller until the worker thread ends.
     */
    private void stop() {
        shuldDownloading = false;
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
            //ignore
        }
    }
    
    /**
     * Started, Finish and Failed are always posted. A Downloading value is posted only when it
     * exceeds the last posted one by more than 0.01: after 0.10, a value of 0.105 is dropped and
     * 0.111 is sent. Every posted state resets the baseline.
     */
    private void reportProgress(final State state, final double progress) {
        if (state != State.Downloading || progress - lastReportedProgress > REPORT_STEP) {
            lastReportedProgress = progress;
            h.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadProgress(state, progress);
                }
            });
        }
    }
}
