/*
 * Host stand-in for the platform's hardware properties service ("hardware_properties" binder),
 * which Robolectric lacks: temperatures from this machine's thermal zones (UNDEFINED_TEMPERATURE
 * where it has none) and CPU usage from /proc/stat.
 */
package host;

import android.os.CpuUsageInfo;
import android.os.HardwarePropertiesManager;
import android.os.IHardwarePropertiesManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

public class HardwareProperties {

    public static void register() {
        ShadowServiceManager.addBinderService("hardware_properties",
                IHardwarePropertiesManager.class,
                PackageService.proxy(IHardwarePropertiesManager.class, (p, method, args) -> {
                    switch (method.getName()) {
                        // The type and source arguments are ignored: every type and source gets
                        // the same thermal-zone readings.
                        case "getDeviceTemperatures": return temperatures();
                        case "getCpuUsages": return cpuUsages();
                        // Fan speeds are always empty here, and other calls of the service answer
                        // null.
                        case "getFanSpeeds": return new float[0];
                        default: return null;
                    }
                }));
    }

    private static float[] temperatures() throws IOException {
        List<Float> values = new ArrayList<>();
        File[] zones = new File("/sys/class/thermal").listFiles(
                (dir, name) -> name.startsWith("thermal_zone"));
        for (File zone : zones == null ? new File[0] : zones) {
            values.add(Float.parseFloat(
                    Files.readString(new File(zone, "temp").toPath()).trim()) / 1000f);
        }
        if (values.isEmpty()) {
            values.add(HardwarePropertiesManager.UNDEFINED_TEMPERATURE);
        }
        float[] temperatures = new float[values.size()];
        for (int i = 0; i < temperatures.length; i++) {
            temperatures[i] = values.get(i);
        }
        return temperatures;
    }

    /**
     * One entry per "cpuN" line of /proc/stat: active time is all but idle and iowait.
     */
    private static CpuUsageInfo[] cpuUsages() throws IOException {
        List<CpuUsageInfo> usages = new ArrayList<>();
        for (String line : Files.readAllLines(new File("/proc/stat").toPath())) {
            if (line.matches("cpu\\d+ .*")) {
                String[] fields = line.split("\\s+");
                long total = 0;
                for (int i = 1; i < fields.length; i++) {
                    total += Long.parseLong(fields[i]);
                }
                long idle = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
                usages.add(new CpuUsageInfo(total - idle, total));
            }
        }
        return usages.toArray(new CpuUsageInfo[0]);
    }
}
