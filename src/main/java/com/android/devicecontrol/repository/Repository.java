/*
 * Process-wide singleton for the app's data. It parses the bootstrap JSON kept in the files dir,
 * writes app rows through a short-lived AppDatabase, and posts install failure reports as JSON to
 * the REST API base URL from the settings. Reads and database writes run on the calling thread.
 * Only the POST moves to an RxJava io thread, so sendInstallFailure returns at once and its
 * outcome is only logged.
 */
package com.android.devicecontrol.repository;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.database.AppDatabase;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.wetek.services.newapiretrofit.models.BootstrapData;
import com.wetek.services.newapiretrofit.models.ErrorFailure;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * The app's data: the offline bootstrap, the apps database and the management server's REST API.
 */
public class Repository {

    private static final String TAG = "Repository";

    /**
     * File in the app's files dir that keeps the last bootstrap for offline use.
     */
    public static final String BOOTSTRAP_FILE = "bootstrap.json";

    private static final String INSTALL_FAILURE_PATH = "/installFailure";

    private static Repository sInstance;

    private final Gson mGson = new Gson();

    /**
     * Synchronized so two threads making the first call together cannot create two instances.
     */
    public static synchronized Repository getInstance() {
        if (sInstance == null) {
            sInstance = new Repository();
        }
        return sInstance;
    }

    public BootstrapData loadOfflineBootstrap() {
        // Requires DeviceControl to have been created, because the path is built from its files
        // dir.
        File file = new File(DeviceControl.getInstance().getFilesDir(), BOOTSTRAP_FILE);
        if (!file.exists()) {
            return null;
        }
        try {
            // Malformed JSON or a read error returns null, the same as a missing file, so callers
            // only need to test for null.
            return mGson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8),
                    BootstrapData.class);
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "Cannot read offline bootstrap: " + e.getMessage());
            return null;
        }
    }

    public void insert(AppEntity appEntity) {
        // Opens a new helper for each insert and closes it with try-with-resources, so no database
        // handle stays open between calls.
        try (AppDatabase database = new AppDatabase(DeviceControl.getInstance())) {
            database.insert(appEntity);
        }
    }

    public void sendInstallFailure(ErrorFailure errorFailure) {
        String body = mGson.toJson(errorFailure);
        String apiUrl = Preferences.getStringPreference(Preferences.API_URL, null);
        // The URL is read on the calling thread; with no API_URL setting the string becomes
        // 'null/installFailure', which URL rejects, and the error is only logged.
        Schedulers.io().scheduleDirect(() -> post(apiUrl + INSTALL_FAILURE_PATH, body));
    }

    private void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the answer; the code is only logged,
            // so a non-2xx reply is not acted on.
            Log.i(TAG, "POST " + url + ": " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "POST " + url + " failed: " + e.getMessage());
        }
    }
}
