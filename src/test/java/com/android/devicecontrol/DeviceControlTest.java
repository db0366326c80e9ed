/*
 * Robolectric tests that drive the running application end to end against a local management
 * server. The server is started for each test over a temporary folder, serves that folder's files
 * under /files/ and records what the device sends. Each test triggers the app through socket.io
 * remote actions, broadcasts or direct calls. It then polls the server's received messages,
 * ShadowLog or the latest toast through Host.await, whose false result fails the assertion.
 * Installed packages are faked through the shadow package manager, so version checks see
 * controlled codes.
 */
package com.android.devicecontrol;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.HardwarePropertiesManager;

import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.database.AppDatabase;
import com.android.devicecontrol.hardware.Cpu;
import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.receivers.AppUpdatesReceiver;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.Utils;
import com.google.gson.Gson;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.ThinDownloadManager;
import com.wetek.services.newapiretrofit.models.AppData;

import host.Host;
import host.ManagementServer;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private DeviceControl mContext;
    private App mApp;
    private File mFiles;
    private ManagementServer mServer;

    @Before
    public void setUp() throws IOException {
        // Relies on the application already having been created, so getInstance and getApp return
        // the started app and its addon.
        mContext = DeviceControl.getInstance();
        mApp = mContext.getApp();
        mFiles = mFolder.getRoot();
        // one.apk contains a manifest entry and is the served download that most tests fetch.
        apk("one.apk", true);
        mServer = Host.start(mFiles);
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /** Writes a zip into the served folder, with an AndroidManifest.xml when asked. */
    private File apk(String name, boolean withManifest) throws IOException {
        File file = new File(mFiles, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Only the entry name differs between a valid and an invalid file; the test with no
            // manifest expects 'Cannot install' and an invalid installation status.
            zip.putNextEntry(new ZipEntry(withManifest ? "AndroidManifest.xml" : "classes.dex"));
            zip.write("<manifest />".getBytes());
        }
        return file;
    }

    /**
     * Registers a fake installed package so getPackageInfo returns this version code, and the
     * update check and uninstall treat the package as present.
     */
    private void installed(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        shadowOf(mContext.getPackageManager()).installPackage(info);
    }

    /**
     * Builds the JSON by concatenation, so values must not contain quotes or backslashes; an empty
     * url or package name is sent as an empty string, not left out.
     */
    private void action(String id, String action, String url, String packageName) {
        mServer.sendAction("{\"remoteActionId\":\"" + id + "\",\"action\":\"" + action
                + "\",\"downloadUrl\":\"" + url + "\",\"packageName\":\"" + packageName + "\"}");
    }

    /** Waits until the server got something holding every part, and returns it. */
    private String received(String... parts) {
        // A one-slot array lets the lambda hand the match back out.
        String[] found = new String[1];
        // Each poll scans every message received so far, so the match can be one that arrived
        // before this call; this is why tests add ids or other distinct text to tell replies
        // apart.
        assertTrue("server got no " + String.join(" ", parts), Host.await(() -> {
            for (String received : mServer.received) {
                boolean all = true;
                for (String part : parts) {
                    all &= received.contains(part);
                }
                if (all) {
                    found[0] = received;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /** Downloads that finish before add returns, as a fast one may. */
    private static class FastDownloads extends ThinDownloadManager {
        @Override
        public synchronized void add(DownloadRequest request) {
            // Holds add until the addon logs that the download completed, checking every 20 ms; an
            // interrupt ends the wait early.
            super.add(request);
            while (ShadowLog.getLogsForTag("AppAddon").stream()
                    .noneMatch(log -> log.msg.equals("[install] Download completed"))) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Test
    public void startRegistersAppAndDestroyStopsIt() {
        // A receiver for the check action shows that the addon registered its AppUpdatesReceiver,
        // and the server's single client is the device's socket.io link.
        Intent check = new Intent(AppUpdatesReceiver.ACTION_CHECK_APP_UPDATES);
        assertEquals(1, mServer.clients());
        assertTrue(shadowOf(mContext).hasReceiverForIntent(check));
        // destroy must unregister that receiver, so afterwards nothing matches the check action.
        mApp.destroy();
        assertFalse(shadowOf(mContext).hasReceiverForIntent(check));
    }

    @Test
    public void updateCheckInstallsMissingAndOlderApps() throws Exception {
        // two is installed below its listed version 3 and three at its listed 5, so the check
        // should queue four, one and two, but not three.
        apk("two.apk", true);
        installed("com.example.two", 1);
        installed("com.example.three", 5);
        // A remote install before the check is no part of its batch.
        action("local", "install", apk("local.apk", true).getPath(), "com.example.local");
        // Waiting for the local install's reply first means it has finished before the check
        // starts, so it cannot leak into the batch summary.
        received("remote_response", "\"statusCode\":200", "\"local\"");
        String url = mServer.apiUrl() + "/files/";
        // Written straight into the files dir that loadOfflineBootstrap reads; Gson's lenient
        // parsing accepts the unquoted keys and single quotes.
        Files.writeString(new File(mContext.getFilesDir(), Repository.BOOTSTRAP_FILE).toPath(),
                "{configs: {remote: {toastActions: true}}, apps: ["
                + "{id: '4', packageName: 'com.example.four', versionCode: 1},"
                + "{id: '1', packageName: 'com.example.one', versionCode: 2, apkPath: '" + url + "one.apk'},"
                + "{id: '2', packageName: 'com.example.two', versionCode: 3, apkPath: '" + url + "two.apk',"
                + " uninstallPrevious: true},"
                + "{id: '3', packageName: 'com.example.three', versionCode: 5, apkPath: '" + url + "three.apk'}]}");
        // AppUpdatesReceiver compares this list with the fake packages and passes four, one and
        // two to the addon.
        mContext.sendBroadcast(new Intent(AppUpdatesReceiver.ACTION_CHECK_APP_UPDATES));

        // four has no apkPath, so a failure report naming its id and package with 'Download url
        // empty' is expected.
        received("installFailure", "4 com.example.four", "Download url empty");
        // The batch ends with one summary report listing successes and failures.
        String summary = received("installFailure", "Success: ");
        assertTrue(summary, summary.contains("com.example.one") && summary.contains("com.example.two")
                && summary.contains("Failed: com.example.four reason: download failed"));
        // three is already current and local was a separate remote install, so neither may appear
        // in the summary.
        assertFalse(summary, summary.contains("three") || summary.contains("local"));
        // Opens the app's database file directly and read-only to check which installs were
        // recorded.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mContext.getDatabasePath(AppDatabase.NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT id, package_name, installation_date FROM "
                     + AppDatabase.TABLE_APPS + " ORDER BY id", null)) {
            // Two rows, for one and two, the successful installs; four failed and has no row.
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            // Ordered by id, so id '1', com.example.one, comes first, and its installation date
            // must be set.
            assertEquals("com.example.one", rows.getString(1));
            assertNotNull(rows.getString(2));
        }
        // The bootstrap sets toastActions, and the test expects the summary to appear as a toast
        // starting with 'Success: '.
        assertTrue(Host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Success: ")));
    }

    @Test
    public void remoteInstallFromUrlAndLocalFile() throws IOException {
        // An install from a served URL and one from a local path must each answer 200 under its
        // own id.
        action("by-url", "install", mServer.apiUrl() + "/files/one.apk", "com.example.one");
        received("remote_response", "\"statusCode\":200", "\"remoteActionId\":\"by-url\"");
        action("local", "install", apk("local.apk", true).getPath(), "com.example.local");
        received("remote_response", "\"statusCode\":200", "\"remoteActionId\":\"local\"");
    }

    @Test
    public void installAppDataInstallsItsApk() {
        // Lenient Gson builds an AppData holding only the package, path and size; the other fields
        // keep their defaults.
        AppData appData = new Gson().fromJson("{packageName: 'com.example.one', apkPath: '"
                + mServer.apiUrl() + "/files/one.apk', fileSize: 100}", AppData.class);
        // Replaces the addon's private download manager so the download completes before add
        // returns.
        ReflectionHelpers.setField(mApp, "mThinDownloadManager", new FastDownloads());
        // Off the main thread, which delivers the download's result.
        Schedulers.io().scheduleDirect(() -> mApp.install(appData));
        // Success is judged by the addon's log line carrying the session status.
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("AppAddon").stream()
                .anyMatch(log -> log.msg.startsWith("status= " + PackageInstaller.STATUS_SUCCESS))));
    }

    @Test
    public void remoteUninstallAnswersTheAction() {
        // Only two is installed, so the three uninstalls cover a present package, a missing one
        // and an empty name, answered 200, 400 and 400.
        installed("com.example.two", 1);
        action("remove", "uninstall", "", "com.example.two");
        received("remote_response", "\"statusCode\":200", "\"remoteActionId\":\"remove\"");
        action("remove-missing", "uninstall", "", "com.example.missing");
        received("remote_response", "\"statusCode\":400", "remove-missing", "Cannot uninstall");
        action("remove-empty", "uninstall", "", "");
        received("remote_response", "\"statusCode\":400", "remove-empty", "Invalid package name");
    }

    @Test
    public void nonRemoteResultSendsDeviceStatus() {
        // A session result with no remote action behind it; the test expects a device status
        // report, the callback DeviceControl wires to sendDeviceStatus.
        mContext.sendBroadcast(new Intent("SESSION_API_PACKAGE_UNINSTALLED")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // The test host has no HDMI cable and no lock set, so false and 0 are expected, and
        // cpuCount must match Cpu on this host.
        received("device_status", "\"cpuCount\":" + Cpu.getTotalCount(), "loadAverage",
                "cpuTemperature", "cpuUsage", "\"hdmiPlugged\":false", "\"boxLocked\":0");
    }

    @Test
    public void setUpdateTimeStoresFormattedTime() {
        Date date = new Date(0);
        // The expected text is formatted with DATE_FORMAT and the default locale, the form the
        // stored preference must have.
        App.setUpdateTime(date);
        assertEquals(new SimpleDateFormat(Utils.DATE_FORMAT, Locale.getDefault()).format(date),
                Preferences.getStringPreference(Utils.LAST_UPDATE_TIME, null));
    }

    @Test
    public void cpuFiguresComeFromTheSystem() throws IOException {
        // The host's cpufreq folder sets the expectation: where it exists, the third field of cpu
        // 0's info is its scaling_max_freq; otherwise the info is null.
        File cpufreq = new File("/sys/devices/system/cpu/cpu0/cpufreq");
        String[] info = Cpu.getCpuInfo(0);
        if (cpufreq.exists()) {
            assertEquals(Files.readString(new File(cpufreq, "scaling_max_freq").toPath()).trim(),
                    info[2]);
        } else {
            assertNull(info);
        }
        // Three load averages with two decimals and either separator, since locales differ, for
        // example '0.52' or '0,52'.
        String[] loadAverage = Cpu.getLoadAverage(null);
        assertEquals(3, loadAverage.length);
        for (String value : loadAverage) {
            assertTrue(value, value.matches("\\d+[.,]\\d\\d"));
        }
        int temperature = Cpu.getCpuTemperature(mContext);
        // Either the undefined marker, when no sensor is readable, or a plausible reading between
        // -50 and 150 degrees.
        assertTrue(temperature == (int) HardwarePropertiesManager.UNDEFINED_TEMPERATURE
                || temperature > -50 && temperature < 150);
        // CPU usage is a positive number carried as a string.
        assertTrue(Long.parseLong(Cpu.getCPUUsage(mContext, null)) > 0);
    }

    @Test
    public void hardwareDeviceKeepsItsSettings() {
        HardwareDeviceImpl device = new HardwareDeviceImpl(mContext);
        // The lock status and CEC state must read back as they were set.
        device.setBoxLockedStatus(1);
        assertEquals(1, device.getBoxLockedStatus());
        device.controlHdmiCec(false, true, true, true);
        assertFalse(device.getHdmiCecStatus());
        device.controlHdmiCec(true, true, true, true);
        assertTrue(device.getHdmiCecStatus());
        // Expected to be null on the test host, which has no display mode.
        assertNull(device.getCurrentResolution());

        // Forces the SDK level to S; building the device must then throw IllegalArgumentException.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
        assertThrows(IllegalArgumentException.class, () -> new HardwareDeviceImpl(mContext));
    }

    @Test
    public void remoteInstallErrorsAreReported() throws IOException {
        // Each case has its own id because received scans every message so far; an empty or
        // unsupported URL expects 500, and a failed download or rejected APK expects 400.
        action("empty", "install", "", "com.example.one");
        received("remote_response", "\"statusCode\":500", "\"empty\"", "Download url empty");
        // The empty URL also posts an install failure with error code 0.
        received("installFailure", "\"errorCode\":0", "Download url empty");

        action("invalid", "install", "ftp://host/one.apk", "com.example.one");
        received("remote_response", "\"statusCode\":500", "\"invalid\"", "is not valid");

        action("missing", "install", mServer.apiUrl() + "/files/missing.apk", "com.example.one");
        received("remote_response", "\"statusCode\":400", "\"missing\"", "Download failed");

        action("no-file", "install", "/no/such/file.apk", "com.example.one");
        // A missing local path posts error code 1 with a message naming the path.
        received("installFailure", "\"errorCode\":1", "/no/such/file.apk does not exist");

        action("no-manifest", "install", apk("bad.apk", false).getPath(), "com.example.bad");
        received("remote_response", "\"statusCode\":400", "\"no-manifest\"", "Cannot install");
        received("installFailure", "installation status: invalid");
    }

    @Test
    public void emptyApkAbandonsItsSession() throws IOException {
        // A zero-byte file passes as a local path but holds no APK, so the session must be
        // abandoned and the file removed.
        File empty = new File(mFiles, "empty.apk");
        empty.createNewFile();
        action("empty-apk", "install", empty.getPath(), "com.example.empty");
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("PackageManagerHelper").stream()
                .anyMatch(log -> log.msg.contains("[doAbandonSession] Success"))));
        // The test expects the addon to delete the local file after abandoning the session.
        assertFalse(empty.exists());
    }
}
