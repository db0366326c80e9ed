/*
 * Stand-in for the ThinDownloadManager library, which no registry here serves: only the members
 * that the app calls. Downloads run one at a time on a thread of their own; as in the library,
 * their listeners are called on the main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThinDownloadManager {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> mDownloads = new ArrayList<>();
    private final Handler mCallbacks = new Handler(Looper.getMainLooper());

    /**
     * Unlike the library, add returns no download id and downloads run singly, not on a pool.
     */
    public synchronized void add(DownloadRequest request) {
        mDownloads.add(mExecutor.submit(() -> request.download(mCallbacks)));
    }

    public synchronized void cancelAll() {
        for (Future<?> download : mDownloads) {
            download.cancel(true);
        }
        mDownloads.clear();
    }

    public void release() {
        mExecutor.shutdownNow();
    }
}
