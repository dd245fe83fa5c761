package com.norvivex.flex.service.managers.transfer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.norvivex.flex.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    public static final double REPORT_STEP = 0.01;

    public String              link;
    public final Context       ctx;
    public Handler             h;
    public OnDownloadProgressListener listener;
    public double              lastReportedProgress;

    public Thread              t;
    public boolean             shuldDownloading;

    public Downloader(final Context ctx, final String link, final OnDownloadProgressListener listener) {

        this.ctx = ctx;
        this.link = link;
        this.listener = listener;
        t = new Thread(r);
    }

    public void start() {

        shuldDownloading = true;
        h = new Handler();
        t.start();
    }

    private void stop() {

        shuldDownloading = false;
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException ignored) { }
    }

    public final Runnable r = new Runnable() {
        @Override
        public void run() {

            reportProgress(State.Started, 0.0d);

            int totalRead = 0;
            int fileLength = 0;
            try {
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                fileLength = connection.getContentLength();

                // download the file
                InputStream inputStream = new BufferedInputStream(url.openStream());
                FileOutputStream fileOutputStream = ctx.openFileOutput(ctx.getString(R.string.apk_filename), Context.MODE_WORLD_READABLE);
                byte data[] = new byte[1024];
                int read;

                while ((read = inputStream.read(data)) != -1 && shuldDownloading) {
                    fileOutputStream.write(data, 0, read);
                    totalRead += read;
                    reportProgress(State.Downloading, (double) totalRead / fileLength);
                }

                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();

            } catch (FileNotFoundException e) {
                Log.e("TMANAGERdown", "file not found " + e);
            } catch (Exception e) {
                Log.e("TMANAGERdown", "failed to download " + e);
            }

            if (totalRead == fileLength) {
                reportProgress(State.Finish, (double) totalRead / fileLength);
            } else {
                reportProgress(State.Failed, (double) totalRead / fileLength);
            }
        }
    };

    // REPORTING
    private void reportProgress(final State s, final double downloaded) {
        if (s != State.Downloading || downloaded - lastReportedProgress > REPORT_STEP) {

            lastReportedProgress = downloaded;
            h.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadProgress(s, downloaded);
                }
            });
        }
    }

    public interface OnDownloadProgressListener {
        void onDownloadProgress(State state, double downloaded);
    }

    public static enum State {
        Started,
        Downloading,
        Finish,
        Failed
    }
}
