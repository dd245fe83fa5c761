package com.norvivex.flex.service.managers.transfer;

import android.net.Uri;

import com.norvivex.flex.service.managers.IServiceManager;

import java.io.IOException;
import java.io.InputStream;

public interface TransferManager extends IServiceManager {

    public static interface UploadObserver {
        public boolean isSilent();
        public void    onFinish( String data  );
        public void    onError();
    }

    public static interface DownloadObserver {
        public boolean isSilent();
        public void    onFinish( String path, String name );
        public void    onError();
    }

    public void downloadAttachment(String file_url, DownloadObserver observer);

    public void downloadFile(String url, DownloadObserver observer);

    public void downloadFile(String url, String filename, DownloadObserver observer);

    public void downloadFileFromStream(InputStream resultStream, long size, String mimeType, String fileName, DownloadObserver observer) throws IOException;

    public void uploadFile(Uri id, UploadObserver observer, String... flags);

    public void uploadData(byte[] data, String mimeType, String fileName, UploadObserver observer);

    public void stopTransfer(int id);
}
