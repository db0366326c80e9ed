/*
 * Host stand-in: plays the box around the app under Robolectric. Registers the package and
 * hardware properties services, sets the SDK level to R (the code's own P to R target), starts
 * the management server on loopback and points the app's server settings at it.
 */
package host;

import android.os.Build;
import android.os.Looper;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public static ManagementServer start(File files) throws IOException {
        DeviceControl app = DeviceControl.getInstance();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        PackageService.register(app);
        HardwareProperties.register();
        ManagementServer server = new ManagementServer(files);
        Preferences.saveStringPreference(Preferences.SERVER_URL, server.socketUrl());
        Preferences.saveStringPreference(Preferences.API_URL, server.apiUrl());
        ISocketIoImpl.INSTANCE.connect();
        await(() -> server.clients() > 0);
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
