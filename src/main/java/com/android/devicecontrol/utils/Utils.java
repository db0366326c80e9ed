/*
 * Static helpers for the App addon: store the last update time as a preference, remove downloaded
 * APKs from a folder, and check free space before a download.
 */
package com.android.devicecontrol.utils;

import android.os.RemoteException;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;

/**
 * Helpers for the App addon.
 */
public class Utils {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String LAST_UPDATE_TIME = "last_update_time";

    public static void setLastUpdateTime(String time) {
        Preferences.saveStringPreference(LAST_UPDATE_TIME, time);
    }

    /**
     * Deletes the downloaded APK files in the given folder.
     */
    public static void deleteDownloadedFiles(File dir) {
        // Matches only the folder's direct files whose names end in .apk; a null folder, or one
        // that listFiles cannot read, leaves nothing to delete.
        File[] apks = dir == null ? null : dir.listFiles((FileFilter) file ->
                file.getName().endsWith(".apk"));
        if (apks != null) {
            for (File apk : apks) {
                FileUtils.deleteQuietly(apk);
            }
        }
    }

    /**
     * @return True if the folder's partition has room for size bytes.
     */
    public static boolean checkSpaceForFile(File dir, int size) throws RemoteException {
        // Compares bytes against the partition's usable space; a size of -1, the unknown-size
        // default, always passes.
        return dir.getUsableSpace() >= size;
    }
}
