/*
 * Host stand-in: starts the app the way its box does and prints everything the management server
 * gets. Not a test: run it with -Dtest=DeviceHost (see README). Properties:
 * host.files (folder the server serves under /files/), host.actions (remote actions, one JSON a
 * line; ${files} stands for the served folder's URL, ${dir} for its local path), host.bootstrap
 * (offline bootstrap sent with the update check, same placeholders) and host.installed
 * (package:versionCode,... already installed).
 */
package host;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.receivers.AppUpdatesReceiver;
import com.android.devicecontrol.repository.Repository;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {

    @Test
    public void run() throws Exception {
        DeviceControl app = DeviceControl.getInstance();
        File files = new File(System.getProperty("host.files")).getAbsoluteFile();
        for (String installed : System.getProperty("host.installed", "").split(",")) {
            if (!installed.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = installed.split(":")[0];
                info.setLongVersionCode(Long.parseLong(installed.split(":")[1]));
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        }
        try (ManagementServer server = Host.start(files)) {
            String filesUrl = server.apiUrl() + "/files";
            Files.writeString(new File(app.getFilesDir(), Repository.BOOTSTRAP_FILE).toPath(),
                    String.join("\n", read("host.bootstrap")).replace("${files}", filesUrl)
                            .replace("${dir}", files.getPath()));
            System.out.println("[host] sends the update check");
            app.sendBroadcast(new Intent(AppUpdatesReceiver.ACTION_CHECK_APP_UPDATES));
            print(server);
            for (String action : read("host.actions")) {
                action = action.replace("${files}", filesUrl).replace("${dir}", files.getPath());
                System.out.println("[server] sends " + action);
                server.sendAction(action);
                print(server);
            }
        }
    }

    private static List<String> read(String property) throws Exception {
        return Files.readAllLines(new File(System.getProperty(property)).toPath());
    }

    /**
     * Prints what the server gets until it is quiet for three seconds.
     */
    private static void print(ManagementServer server) {
        while (true) {
            long quietUntil = System.currentTimeMillis() + 3000;
            Host.await(() -> !server.received.isEmpty()
                    || System.currentTimeMillis() > quietUntil);
            String received = server.received.poll();
            if (received == null) {
                return;
            }
            System.out.println("[server] got " + received);
        }
    }
}
