/*
 * Implements the platform operations with sysfs files and Settings.Global keys. The resolution is
 * read from the mode file, or chosen from the capability list's native entry and written back to
 * it; CEC state lives in four global integer settings, and the power LED is a brightness file. The
 * only state kept is the content resolver, and every failure is either logged or returned as null,
 * never thrown.
 */
package com.android.devicecontrol.hardware;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.android.devicecontrol.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Display mode, CEC and power LED control of Amlogic boxes.
 */
public class OutputModeManager implements IDroidlogic {

    private static final String TAG = "OutputModeManager";
    private static final String CHARSET = "UTF-8";

    /**
     * File of the current display mode, such as 1080p60hz.
     */
    private static final File DISPLAY_MODE_PATH = new File("/sys/class/display/mode");

    /**
     * File of the modes the display supports, one a line; the native one ends with '*'.
     */
    private static final File DISPLAY_CAP_PATH =
            new File("/sys/class/amhdmitx/amhdmitx0/disp_cap");

    private static final File POWER_LED_PATH = new File("/sys/class/leds/power/brightness");

    private static final String HDMI_CONTROL_ENABLED = "hdmi_control_enabled";
    private static final String HDMI_CONTROL_ONE_KEY_PLAY = "hdmi_control_one_key_play";
    private static final String HDMI_CONTROL_ONE_KEY_STANDBY = "hdmi_control_one_key_standby";
    private static final String HDMI_CONTROL_AUTO_LANGUAGE = "hdmi_control_auto_change_language";

    private final ContentResolver mResolver;

    public OutputModeManager(Context context) {
        mResolver = context.getContentResolver();
    }

    @Override
    public void setDefaultResolution() {
        try {
            // Takes the first line marked as native: for the lines '720p60hz' and '1080p60hz*', it
            // writes '1080p60hz'. If no line is marked, nothing is written.
            for (String mode : FileUtils.readLines(DISPLAY_CAP_PATH, CHARSET)) {
                if (mode.trim().endsWith("*")) {
                    setResolution(mode.trim().replace("*", ""));
                    return;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read display modes: " + e.getMessage());
        }
    }

    @Override
    public String getCurrentResolution() {
        try {
            // Trimmed so a trailing newline or spaces do not reach callers; a missing or
            // unreadable file returns null instead of throwing.
            return FileUtils.readFileToString(DISPLAY_MODE_PATH, CHARSET).trim();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void setResolution(String resolution) {
        writeSysfs(DISPLAY_MODE_PATH, resolution);
    }

    @Override
    public boolean getHdmiCecStatus() {
        // A missing setting counts as enabled through the default 1, and any non-zero stored value
        // reads as true.
        return Settings.Global.getInt(mResolver, HDMI_CONTROL_ENABLED, 1) != 0;
    }

    @Override
    public void controlHdmiCec(boolean status, boolean oneKeyPlay, boolean oneKeyStandby,
            boolean autoSwitchLanguage) {
        // All four settings are written on every call, so a caller that changes one flag must pass
        // the current values of the other three.
        Settings.Global.putInt(mResolver, HDMI_CONTROL_ENABLED, status ? 1 : 0);
        Settings.Global.putInt(mResolver, HDMI_CONTROL_ONE_KEY_PLAY, oneKeyPlay ? 1 : 0);
        Settings.Global.putInt(mResolver, HDMI_CONTROL_ONE_KEY_STANDBY, oneKeyStandby ? 1 : 0);
        Settings.Global.putInt(mResolver, HDMI_CONTROL_AUTO_LANGUAGE, autoSwitchLanguage ? 1 : 0);
    }

    @Override
    public void controlPowerLed(boolean status) {
        writeSysfs(POWER_LED_PATH, status ? "1" : "0");
    }

    /**
     * Writes the value with no trailing newline through a new stream each call; an error, such as
     * a missing path, is only logged, so callers never learn that the write failed.
     */
    private void writeSysfs(File file, String value) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(CHARSET));
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file + ": " + e.getMessage());
        }
    }
}
