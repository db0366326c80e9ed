/*
 * Host stand-in for the platform's package service ("package" binder), which Robolectric lacks:
 * install sessions are written to files; a commit answers STATUS_SUCCESS for a zip that holds an
 * AndroidManifest.xml, else STATUS_FAILURE_INVALID; an uninstall answers by whether the package
 * is installed in Robolectric's package manager. Answers go through the given IntentSender.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstaller;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

public class PackageService {

    private final Context mContext;
    private final File mDir;
    private final Map<Integer, PackageInstaller.SessionInfo> mSessions = new HashMap<>();
    private int mNextSessionId = 1;

    private PackageService(Context context) {
        mContext = context;
        mDir = new File(context.getCacheDir(), "sessions");
        mDir.mkdirs();
    }

    public static void register(Context context) {
        PackageService service = new PackageService(context);
        IPackageInstaller installer = proxy(IPackageInstaller.class, service::installer);
        ShadowServiceManager.addBinderService("package", IPackageManager.class,
                proxy(IPackageManager.class, (p, method, args) ->
                        "getPackageInstaller".equals(method.getName()) ? installer : null));
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                handler));
    }

    private synchronized Object installer(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "createSession":
                PackageInstaller.SessionInfo info = new PackageInstaller.SessionInfo();
                info.sessionId = mNextSessionId++;
                // Only sizeBytes is kept from the params; mode, package name and the rest are
                // ignored.
                info.sizeBytes = ((PackageInstaller.SessionParams) args[0]).sizeBytes;
                mSessions.put(info.sessionId, info);
                return info.sessionId;
            case "getSessionInfo":
                return mSessions.get((Integer) args[0]);
            case "openSession":
                int sessionId = (Integer) args[0];
                return proxy(IPackageInstallerSession.class,
                        (p, m, a) -> session(sessionId, m.getName(), a));
            case "uninstall":
                String packageName = ((VersionedPackage) args[0]).getPackageName();
                int status = PackageInstaller.STATUS_SUCCESS;
                try {
                    mContext.getPackageManager().getPackageInfo(packageName, 0);
                    shadowOf(mContext.getPackageManager()).deletePackage(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    status = PackageInstaller.STATUS_FAILURE;
                }
                // No user confirmation is ever asked for, and the answer carries session id 0.
                answer((IntentSender) args[3], status, 0);
                return null;
            default:
                return null;
        }
    }

    private synchronized Object session(int sessionId, String method, Object[] args)
            throws IOException {
        File file = new File(mDir, sessionId + ".apk");
        switch (method) {
            case "openWrite":
                // Name, offset and length are ignored: each session has one file, truncated on
                // every open.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            case "commit":
                // Nothing is installed on success: the package manager's list stays as it was.
                answer((IntentSender) args[0], holdsManifest(file)
                        ? PackageInstaller.STATUS_SUCCESS
                        : PackageInstaller.STATUS_FAILURE_INVALID, sessionId);
                // fall through: a committed session is done
            case "abandon":
                mSessions.remove(sessionId);
                file.delete();
                return null;
            default:
                return null;
        }
    }

    private static boolean holdsManifest(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void answer(IntentSender sender, int status, int sessionId) {
        Intent fillIn = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        try {
            sender.sendIntent(mContext, 0, fillIn, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
