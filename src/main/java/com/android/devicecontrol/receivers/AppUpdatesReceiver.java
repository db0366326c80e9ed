/*
 * Broadcast receiver with three roles, chosen by intent action. An update check compares the
 * offline bootstrap's app list with the installed packages and passes any outdated apps to a
 * callback. Install and uninstall session results go to the App addon. register must be called
 * before any broadcast arrives, and unregister later on the same object; both go through the
 * application instance.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.repository.Repository;
import com.wetek.services.newapiretrofit.models.AppData;
import com.wetek.services.newapiretrofit.models.BootstrapData;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives the app update check and the results of install and uninstall sessions.
 */
public class AppUpdatesReceiver extends BroadcastReceiver {

    public static final String ACTION_CHECK_APP_UPDATES =
            "com.android.devicecontrol.CHECK_APP_UPDATES";
    private static final String ACTION_INSTALLED = "SESSION_API_PACKAGE_INSTALLED";
    private static final String ACTION_UNINSTALLED = "SESSION_API_PACKAGE_UNINSTALLED";

    private final App mApp;
    private final Function1<List<AppData>, Unit> mOnAppsToUpdate;

    public AppUpdatesReceiver(App app, Function1<List<AppData>, Unit> onAppsToUpdate) {
        mApp = app;
        mOnAppsToUpdate = onAppsToUpdate;
    }

    public AppUpdatesReceiver register() {
        IntentFilter filter = new IntentFilter(ACTION_CHECK_APP_UPDATES);
        filter.addAction(ACTION_INSTALLED);
        filter.addAction(ACTION_UNINSTALLED);
        DeviceControl.getInstance().registerReceiver(this, filter);
        return this;
    }

    public void unregister() {
        DeviceControl.getInstance().unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Read for every action; an intent without the extra counts as STATUS_FAILURE, and the
        // update check ignores the value.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (ACTION_CHECK_APP_UPDATES.equals(action)) {
            List<AppData> apps = getAppsToUpdate(context.getPackageManager());
            // An empty list skips the callback, so a check with nothing to install starts no work.
            if (!apps.isEmpty()) {
                mOnAppsToUpdate.invoke(apps);
            }
        } else if (ACTION_INSTALLED.equals(action)) {
            mApp.processInstallationResult(action, status,
                    intent.getStringExtra("EXTRA_PACKAGE_NAME"));
        } else if (ACTION_UNINSTALLED.equals(action)) {
            mApp.showResult(action, status);
        }
    }

    /**
     * @return The bootstrap's apps that are not installed or are installed at a lower version.
     */
    private List<AppData> getAppsToUpdate(PackageManager packageManager) {
        List<AppData> apps = new ArrayList<>();
        BootstrapData bootstrapData = Repository.getInstance().loadOfflineBootstrap();
        // A missing or unreadable bootstrap file, or one with no apps list, gives an empty list
        // instead of null.
        if (bootstrapData == null || bootstrapData.getApps() == null) {
            return apps;
        }
        for (AppData appData : bootstrapData.getApps()) {
            try {
                // Compares the installed long version code with the bootstrap's int one: installed
                // 1 against listed 3 is queued, and installed 5 against listed 5 is not.
                if (packageManager.getPackageInfo(appData.getPackageName(), 0)
                        .getLongVersionCode() < appData.getVersionCode()) {
                    apps.add(appData);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed at all is always queued, even when its entry has
                // no download path.
                apps.add(appData);
            }
        }
        return apps;
    }
}
