package com.android.devicecontrol.hardware;

import android.content.Context;
import android.os.HardwarePropertiesManager;

import com.android.devicecontrol.addons.AndroidSystem;
import com.android.devicecontrol.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Class for getting CPU data
 */
public class Cpu {

    private static final String TAG = "DeviceControlCpu";

    /**
     * File of CPU's load average.
     */
    private static final File LOAD_AVERAGE = new File("/proc/loadavg");

    /**
     * Path of CPU's file containing CPU's current frequency.
     */
    private static final String CPUFREQ_CUR_FREQ =
            "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq";

    /**
     * Path of CPU's file containing CPU's minimum frequency.
     */
    private static final String CPUFREQ_MIN_FREQ =
            "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_min_freq";

    /**
     * Path of CPU's file containing CPU's maximum frequency.
     */
    private static final String CPUFREQ_MAX_FREQ =
            "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq";

    /**
     * Path of the CPU frequency directory.
     */
    private static final String CPUFREQ_FOLDER = "/sys/devices/system/cpu/cpu%d/cpufreq";

    /**
     * Path of the CPU's temperature file.
     */
    private static final File CPU_TEMPERATURE_PATH =
            new File("/sys/class/thermal/thermal_zone0/temp");

    /**
     * Path of the command to get CPU usage.
     */
    private static final String CMD_CPU_USAGE = "/system/xbin/get_cpu_usage";

    /**
     * Counts processors available to the runtime. getCpuInfo still returns null for any id whose
     * cpufreq folder is missing, so callers looping up to this count must handle null.
     */
    public static int getTotalCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Custom check if CPU with given id exists.
     *
     * @param id CPU number
     * @return True if /sys/devices/system/cpu/cpu%d/cpufreq folder exists, otherwise false.
     */
    private static boolean isOnline(int id) {
        // Locale.US keeps the formatted id in ASCII digits, so the sysfs path matches under any
        // default locale.
        File cpuDir = new File(String.format(Locale.US, CPUFREQ_FOLDER, id));
        return cpuDir.exists();
    }

    /**
     * Get CPU info array.
     *
     * @return Array which contains info about CPU in strings (frequencies)
     */
    public static String[] getCpuInfo(int id) {
        if (!isOnline(id)) return null;

        try {
            // Slots are fixed: 0 is current, 1 is minimum and 2 is maximum frequency, each the
            // trimmed text of its scaling file. One failed read discards all three and returns
            // null.
            String[] cpuInfo = new String[3];

            cpuInfo[0] = FileUtils.readFileToString(
                    new File(String.format(Locale.US, CPUFREQ_CUR_FREQ, id)),
                    "UTF-8"
            ).trim();
            cpuInfo[1] = FileUtils.readFileToString(
                    new File(String.format(Locale.US, CPUFREQ_MIN_FREQ, id)),
                    "UTF-8"
            ).trim();
            cpuInfo[2] = FileUtils.readFileToString(
                    new File(String.format(Locale.US, CPUFREQ_MAX_FREQ, id)),
                    "UTF-8"
            ).trim();

            return cpuInfo;
        } catch (IOException e) {
            Log.v(TAG, "Cannot get CPU info for cpu " + id, e);
        }

        return null;
    }

    /**
     * Get system's CPU load average.
     *
     * @param androidSystemAccess Instance of AndroidSystem class.
     * @return Array containing 3 different values with load average for the past 1, 5 or 15 mins.
     */
    public static String[] getLoadAverage(AndroidSystem androidSystemAccess) {
        try {
            List<String> cmdOutput = AndroidSystem.executeSystemCommand("uptime");
            // Only the first output line is parsed. A null or empty result falls through to null.
            if (cmdOutput != null && cmdOutput.size() > 0) {
                // Takes the text after the last ':' and splits on ", ". Fewer than three parts
                // throws inside the try and ends as null.
                String[] loadAvg = cmdOutput.get(0).substring(
                                cmdOutput.get(0).lastIndexOf(':') + 1
                ).split(", ");

                return new String[]{loadAvg[0].trim(), loadAvg[1].trim(), loadAvg[2].trim()};
            }
        } catch (Exception e) {
            // Cannot get CPU load average.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get system's CPU temperature from hardware properties manager.
     */
    public static int getCpuTemperature(Context context) {
        HardwarePropertiesManager hardwarePropertiesManager = (HardwarePropertiesManager)
                    context.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE);
        // Index 0 is the first value returned, and the cast drops the fraction, so 47.8 becomes
        // 47. An empty array throws.
        return (int) hardwarePropertiesManager.getDeviceTemperatures(
                HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                HardwarePropertiesManager.TEMPERATURE_CURRENT)[0];
    }

    /**
     * Get active CPU usage of the first CPU from hardware properties manager.
     */
    public static String getCPUUsage(Context context, AndroidSystem androidSystem) {
        HardwarePropertiesManager hardwarePropertiesManager = (HardwarePropertiesManager)
                    context.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE);
        // getActive() is cumulative active time of the first CPU, not a percentage, so two
        // readings must be subtracted to get a rate.
        return String.valueOf(hardwarePropertiesManager.getCpuUsages()[0].getActive());
    }
}
