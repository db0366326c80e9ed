/*
 * Stand-in for the ThinDownloadManager library's request (see ThinDownloadManager): an HTTP GET
 * of the URI into the destination file, retried on connection errors as the policy says.
 */
package com.thin.downloadmanager;

import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {

    private final Uri mUri;
    private Uri mDestinationUri;
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(5000, 1, 1f);
    private DownloadStatusListenerV1 mListener;

    public DownloadRequest(Uri uri) {
        mUri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        mDestinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        mListener = listener;
        return this;
    }

    void download(Handler callbacks) {
        String error = null;
        for (int attempt = 0; attempt <= mRetryPolicy.mMaxRetries; attempt++) {
            try {
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(mUri.toString()).openConnection();
                connection.setConnectTimeout(mRetryPolicy.mTimeoutMs);
                connection.setReadTimeout(mRetryPolicy.mTimeoutMs);
                int code = connection.getResponseCode();
                // Unlike the library, which maps statuses to its own error codes, any status but
                // 200 fails at once with the raw status as errorCode.
                if (code != HttpURLConnection.HTTP_OK) {
                    String message = connection.getResponseMessage();
                    callbacks.post(() -> mListener.onDownloadFailed(this, code, message));
                    return;
                }
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(new File(mDestinationUri.getPath()))) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        long downloaded = done;
                        callbacks.post(() -> mListener.onProgress(this, total, downloaded,
                                total > 0 ? (int) (downloaded * 100 / total) : -1));
                    }
                }
                callbacks.post(() -> mListener.onDownloadComplete(this));
                return;
            } catch (IOException e) {
                error = e.toString();
                mRetryPolicy.mTimeoutMs +=
                        (int) (mRetryPolicy.mTimeoutMs * mRetryPolicy.mBackoffMultiplier);
            }
        }
        String message = error;
        // Exhausted retries report errorCode 0 and the exception text, not one of the library's
        // error codes.
        callbacks.post(() -> mListener.onDownloadFailed(this, 0, message));
    }
}
