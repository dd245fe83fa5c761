package com.norvivex.flex.service.managers.version;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.norvivex.flex.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
    
    public static final double REPORT_STEP = 0.01;
    
    public Handler h;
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
            FileOutputStream fOutput;
            // input stream
            InputStream inputStream;
            // total file size
            int totalSize = 0;
            // downloaded file size
            int downloaded = 0;
            
            try {
                URL url = new URL(link);
                URLConnection urlConnection = url.openConnection();
                
                // Connect to server
                urlConnection.connect();
                // Get total size of download file
                totalSize = urlConnection.getContentLength();
                
                inputStream = new BufferedInputStream(url.openStream());
                
                String downloadedFileName = ctx.getString(R.string.apk_filename);
                
                fOutput = ctx.openFileOutput(downloadedFileName, Context.MODE_WORLD_WRITEABLE | Context.MODE_WORLD_READABLE);
                
                byte[] buff = new byte[1024];
                int len = 0;
                
                while ((len = inputStream.read(buff)) != -1 && shuldDownloading) {
                    fOutput.write(buff, 0, len);
                    // Increament file size
                    downloaded += len;
                    reportProgress(State.Downloading, (double) downloaded / (double) totalSize);
                }
                
                
                fOutput.flush();
                
                fOutput.close();
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.e("TMANAGERdown", "file not found " + e);
            } catch (Exception e) {
                Log.e("TMANAGERdown", "failed to download " + e);
            }
            
            if (downloaded == totalSize) {
                reportProgress(State.Finish, (double) downloaded / (double) totalSize);
            } else {
                reportProgress(State.Failed, (double) downloaded / (double) totalSize);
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
    
    public void start() {
        shuldDownloading = true;
        h = new Handler(ctx.getMainLooper());
        t.start();
    }
    
    private void stop() {
        shuldDownloading = false;
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
            //ignore
        }
    }
    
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
