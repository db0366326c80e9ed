/*
 * Installs and uninstalls packages through the package manager's binder interface. installPackage
 * builds a full-install session with replace, downgrade and all-users flags, sizes it from the APK
 * file, creates it for the system user under this app's package name, streams the file in as
 * base.apk and commits it. The outcome is reported through a broadcast PendingIntent that carries
 * the package name and the command flag. Any failure after the session is created abandons it.
 * deletePackage uninstalls the highest version for all users and reports through another
 * broadcast.
 */
package com.android.devicecontrol.utils;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionInfo;
import android.content.pm.PackageInstaller.SessionParams;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.VersionedPackage;
import android.content.pm.parsing.ApkLiteParseUtils;
import android.content.pm.parsing.PackageLite;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.android.devicecontrol.DeviceControl;
import com.android.internal.content.InstallLocationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Helper class for PackageManager.
 */
public class PackageManagerHelper {
    private static final String TAG = "PackageManagerHelper";

    /**
     * A binder proxy fetched once from ServiceManager under "package". Every session call in this
     * class goes through it.
     */
    private final IPackageManager mPm;

    private boolean clearData;

    public PackageManagerHelper() {
        mPm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

    /**
     * Callers must handle RemoteException from session creation or commit. The APK at filePath is
     * deleted at the end whether or not the install succeeds.
     */
    public void installPackage(String filePath, String packageName, boolean clearData,
               boolean fromCommand) throws RemoteException {
        this.clearData = clearData;
        SessionParams params = new SessionParams(SessionParams.MODE_FULL_INSTALL);
        params.installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
        params.installFlags |= PackageManager.INSTALL_REQUEST_DOWNGRADE;
        params.installFlags |= PackageManager.INSTALL_ALL_USERS;

        // When bit 0x8 is set, the size comes from parsing the APK for its installed size;
        // otherwise it is the raw file length.
        boolean isExternal = (params.installFlags & 0x8) != 0;
        Log.d(TAG, "[runInstall] Trying to install " + filePath +
                ", isExternal: " + isExternal);

        File apkFile = null;
        // The size is filled in only when it is still negative, the path is non-empty and it names
        // a regular file. apkFile stays null otherwise, which also means the finally block deletes
        // nothing.
        if (params.sizeBytes < 0 && !TextUtils.isEmpty(filePath) &&
                (apkFile = new File(filePath)).isFile()) {
            if (isExternal) {
                try {
                    PackageParser.parseApkLite(apkFile, 0);
                    final PackageLite pkgLite = ApkLiteParseUtils.parseMonolithicPackageLite(
                            ParseTypeImpl.forDefaultParsing(), apkFile, 0).getResult();
                    params.setSize(InstallLocationUtils.calculateInstalledSize(pkgLite, false,
                            params.abiOverride));
                } catch (IOException | PackageParser.PackageParserException e) {
                    // A parse failure returns before any session exists, so nothing is abandoned
                    // and the file is not deleted.
                    return;
                }
            } else {
                params.setSize(apkFile.length());
            }
        }

        // The session id from here is the key for every later write, commit and abandon call.
        final int sessionId = mPm.getPackageInstaller().createSession(
                params, DeviceControl.getInstance().getPackageName(), null, UserHandle.USER_SYSTEM);
        boolean success = false;
        try {
            // If the size was never set, doWriteSplit sees sizeBytes <= 0 and returns 1. That case
            // is then logged as "Cannot write file" and the session is abandoned.
            if (TextUtils.isEmpty(filePath) && params.sizeBytes == 0) {
                Log.d(TAG, "[runInstall] Invalid file");
            } else if (doWriteSplit(sessionId, filePath, params.sizeBytes, "base.apk")
                    != 0) {
                Log.d(TAG, "[runInstall] Cannot write file");
            } else {
                doCommitSession(sessionId, packageName, fromCommand);
                success = true;
            }
        } finally {
            // success turns true only after commit returns without throwing, so write failures and
            // commit exceptions both abandon the session. Errors from abandoning are swallowed,
            // which lets the original exception propagate.
            if (!success) {
                try {
                    doAbandonSession(sessionId);
                } catch (Exception ignored) {
                }
            }
            // Runs on both success and failure, so the caller's copy of the APK is always removed
            // once installation is attempted.
            if (apkFile != null) {
                FileUtils.deleteQuietly(apkFile);
            }
        }
    }

    /**
     * Write split into session.
     */
    private int doWriteSplit(int sessionId, String inPath, long sizeBytes, String splitName)
            throws RemoteException {
        // Returns 0 on success and 1 on any failure. installPackage treats anything non-zero as a
        // write failure.
        if (sizeBytes <= 0) {
            return 1;
        }

        SessionInfo info = mPm.getPackageInstaller().getSessionInfo(sessionId);

        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            session = new PackageInstaller.Session(
                    mPm.getPackageInstaller().openSession(sessionId));
            in = new FileInputStream(inPath);
            out = session.openWrite(splitName, 0, sizeBytes);

            int total = 0;
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                total += c;
                out.write(buffer, 0, c);

                // Progress is reported per chunk as a fraction of the session size. Example: a
                // 200,000-byte file is read in chunks of 65536, 65536, 65536 and 3392 bytes. The
                // first three chunks each add about 0.328 and the last about 0.017, summing to
                // 1.0.
                if (info.sizeBytes > 0) {
                    final float fraction = (float) c / info.sizeBytes;
                    session.addProgress(fraction);
                }
            }
            // fsync flushes the written bytes to storage before the stream is closed and the
            // session is later committed.
            session.fsync(out);

            Log.i(TAG, "[doWriteSplit] Success: streamed " + total + " bytes");
            return 0;
        } catch (IOException e) {
            Log.i(TAG, "[doWriteSplit] Error: ", e);
            return 1;
        } finally {
            // Closed in reverse order of opening, with errors ignored, so a failed open earlier in
            // the try still closes whatever did open.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(session);
        }
    }

    /**
     * Commit active install session.
     */
    private void doCommitSession(int sessionId, String pkg, boolean fromCommand)
            throws RemoteException {
        final PackageInstaller.Session session = new PackageInstaller.Session(
                mPm.getPackageInstaller().openSession(sessionId));
        Log.i(TAG, "doCommitSession for package: " + pkg);

        Intent intent = new Intent();
        intent.setAction("SESSION_API_PACKAGE_INSTALLED");
        intent.putExtra("EXTRA_PACKAGE_NAME", pkg);
        intent.putExtra("EXTRA_IS_COMMAND", fromCommand);
        // PendingIntents match on action and request code, not extras. With flags 0 an existing
        // match keeps its older extras, so the session id as request code keeps each install's
        // package name apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(DeviceControl.getInstance(),
                sessionId, intent, 0);
        // The commit is asynchronous. The install result arrives later at the broadcast receiver
        // for SESSION_API_PACKAGE_INSTALLED.
        session.commit(pendingIntent.getIntentSender());
        IOUtils.closeQuietly(session);
    }

    /**
     * Abandon install session.
     */
    private void doAbandonSession(int sessionId) throws RemoteException {
        final PackageInstaller.Session session = new PackageInstaller.Session(
                mPm.getPackageInstaller().openSession(sessionId));
        session.abandon();
        IOUtils.closeQuietly(session);
        Log.d(TAG, "[doAbandonSession] Success");
    }

    public void deletePackage(String packageName, boolean fromCommand) {
        if (TextUtils.isEmpty(packageName)) {
            Log.d(TAG, "[runUninstall] Package name invalid");
        }

        try {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
            intent.putExtra("EXTRA_IS_COMMAND", fromCommand);
            intent.setAction("SESSION_API_PACKAGE_UNINSTALLED");
            // This uses a fixed request code 2 with FLAG_UPDATE_CURRENT, so a newer uninstall
            // replaces the package name and command flag of any earlier pending one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(DeviceControl.getInstance(),
                    2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mPm.getPackageInstaller().uninstall(
                    new VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST),
                    DeviceControl.getInstance().getPackageName(), PackageManager.DELETE_ALL_USERS,
                    pendingIntent.getIntentSender(), UserHandle.USER_SYSTEM);
        } catch (IllegalArgumentException | RemoteException e) {
            // Both an invalid name and a remote failure end here. They are logged as the package
            // not being installed and not thrown to the caller.
            Log.d(TAG, "[runUninstall] Package name " + packageName + " is not installed");
        }
    }
}
