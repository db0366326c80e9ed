/*
 * Stand-in for the ThinDownloadManager library's retry policy (see ThinDownloadManager): the
 * first timeout, how many times a failed connection is tried again, and how much the timeout
 * grows each time.
 */
package com.thin.downloadmanager;

public class DefaultRetryPolicy {

    int mTimeoutMs;
    final int mMaxRetries;
    final float mBackoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mTimeoutMs = initialTimeoutMs;
        mMaxRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }
}
