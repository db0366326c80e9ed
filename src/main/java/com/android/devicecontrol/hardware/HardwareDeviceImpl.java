/*
 * Implements the hardware device interface for a set-top box by reading sysfs and /dev nodes and
 * by delegating display and control calls. Resolution, HDMI-CEC and power LED calls go to a
 * delegate that the constructor picks by Android SDK level. The lock status lives in app
 * preferences, and the HDMI plug state comes from a sysfs flag file. Tuner modes are decoded from
 * a packed nim type value plus a count of frontend device nodes. The key file paths are fixed
 * once, at class load, by checking whether one sysfs directory exists.
 */
package com.android.devicecontrol.hardware;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.devicecontrol.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Hardware device implementation for Amlogic devices.
 */
public class HardwareDeviceImpl implements IHardwareDevice {
    private static final int TUNER_ONE = 0;
    private static final int TUNER_TWO = 1;

    private static final File TUNER_TYPE_PATH = new File("/sys/class/stb/nimtype");
    private static final String TAG = "AmlogicHardwareDevice";

    private static final String KEY_NAME = "locked";
    // Here you will see all keys supported by the device stored.
    private static final boolean USES_AML_KEYS = new File(
            "/sys/class/aml_keys/aml_keys").exists();
    /**
     * Decided once by USES_AML_KEYS, so the name, read and write paths always come from the same
     * sysfs family.
     */
    private static final File KEY_NAME_PATH = USES_AML_KEYS ?
            new File("/sys/class/aml_keys/aml_keys/key_name") :
            new File("/sys/class/unifykeys/name");
    // Here you will read key's value in hex bytes.
    private static final File KEY_READ_PATH = USES_AML_KEYS ?
            new File("/sys/class/aml_keys/aml_keys/key_read") :
            new File("/sys/class/unifykeys/read");
    // Here you will write hex bytes to key's value.
    private static final File KEY_WRITE_PATH = USES_AML_KEYS ?
            new File("/sys/class/aml_keys/aml_keys/key_write") :
            new File("/sys/class/unifykeys/write");

    /**
     * A file that will contain state of HDMI-cable (plugged, unplugged).
     */
    private static final File HDMI_HOTPLUG_PATH =
            new File("/sys/class/amhdmitx/amhdmitx0/hpd_state");

    /**
     * Path of the CPU's temperature file.
     */
    private static final File CPU_TEMPERATURE_PATH =
            new File("/sys/class/thermal/thermal_zone0/temp");

    private static final String CHARSET = "UTF-8";

    private static final int NO_TUNER = 0;
    private static final int TUNER_TYPE_DVB_S = 1;
    private static final int TUNER_TYPE_DVB_T_C = 2;
    private static final int TUNER_TYPE_ATSC = 3;
    private static final int TUNER_TYPE_ISDB = 4;
    private static final int MODE_QPSK = 0;
    private static final int MODE_QAM = 1;
    private static final int MODE_OFDM = 2;
    private static final int MODE_ATSC = 3;
    private static final int MODE_ANALOG = 4;
    private static final int MODE_DTMB = 5;
    private static final int MODE_ISDBT = 6;
    private static final int KERNEL_MODE_QPSK = 0x01; //QPSK
    private static final int KERNEL_MODE_QAM = 0x01 << 1; // ALL QAM MODE
    private static final int KERNEL_MODE_OFDM = 0x01 << 2; // ALL OFDM MODE
    private static final int KERNEL_MODE_ATSC = 0x01 << 3; // ATSC
    private static final int KERNEL_MODE_ANALOG = 0x01 << 4; // ANALOG
    private static final int KERNEL_MODE_DTMB = 0x01 << 5; // DTMB
    private static final int KERNEL_MODE_ISDBT = 0x01 << 6; // ISDBT
    /**
     * The nim type packs tuner one's mode flags into bits 0 to 7 and tuner two's into bits 8 to
     * 15. Each byte is masked and then shifted down to bit 0 before the KERNEL_MODE flags are
     * tested.
     */
    private static final int TUNER_1_BIT_MASK = 0x000000ff;
    private static final int TUNER_1_BIT_POSITION = 0;
    private static final int TUNER_2_BIT_MASK = 0x0000ff00;
    private static final int TUNER_2_BIT_POSITION = 8;

    /**
     * A file that will contain the MPI vendor.
     */
    private static final File MPI_VENDOR_PATH =
            new File("/sys/devices/aml_pm/mpi_vendor");

    private IDroidlogic mDroidlogic;

    /**
     * Only SDK levels P, Q and R get an OutputModeManager. Any other level throws
     * IllegalArgumentException, so no instance can exist without a delegate.
     */
    public HardwareDeviceImpl(Context context) {
        switch (Build.BOARD) {
            case "n200C":
            case "m201":
                // Do absolutely nothing.
                break;
        }
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.P:
            case Build.VERSION_CODES.Q:
            case Build.VERSION_CODES.R:
                mDroidlogic = new OutputModeManager(context);
                break;
            default:
                throw new IllegalArgumentException("This Android version is not supported");
        }
    }

    @Override
    public int getBoxLockedStatus() {
        // Read from preferences under the key "locked", not from the sysfs key files, with a
        // default of 0 when nothing has been saved yet.
        return Preferences.getIntPreference(KEY_NAME, 0);
    }

    @Override
    public void setBoxLockedStatus(int lockStatus) {
        Preferences.saveIntPreference(KEY_NAME, lockStatus);
        Log.i(TAG, "Box locked status set to: " + lockStatus);
    }

    @Override
    public boolean isHdmiCablePlugged() {
        try {
            // Returns true only when the file exists, is readable and its trimmed content is
            // exactly "1". A read error or any other content gives false.
            if (HDMI_HOTPLUG_PATH.exists() && HDMI_HOTPLUG_PATH.canRead()) {
                String currentState = FileUtils.readFileToString(
                        HDMI_HOTPLUG_PATH, CHARSET).trim();
                return currentState.equals("1");
            }
        } catch (IOException ignored) {}
        return false;
    }

    @Override
    public void setDefaultResolution() {
        // The display and control methods below add nothing of their own and pass straight to the
        // delegate chosen in the constructor.
        mDroidlogic.setDefaultResolution();
    }

    @Override
    public String getCurrentResolution() {
        return mDroidlogic.getCurrentResolution();
    }

    @Override
    public void setResolution(String resolution) {
        mDroidlogic.setResolution(resolution);
    }

    @Override
    public boolean getHdmiCecStatus() {
        return mDroidlogic.getHdmiCecStatus();
    }

    @Override
    public void controlHdmiCec(boolean status, boolean oneKeyPlay, boolean oneKeyStandby,
            boolean autoSwitchLanguage) {
        mDroidlogic.controlHdmiCec(status, oneKeyPlay, oneKeyStandby, autoSwitchLanguage);
    }

    @Override
    public void controlPowerLed(boolean status) {
        mDroidlogic.controlPowerLed(status);
    }

    private boolean isDualTuner() {
        // Counts entries in /dev matching dvb0.frontend plus one character, without recursing. Two
        // or more such nodes count as a dual tuner.
        Collection<File> dvbNodes = FileUtils.listFiles(
                new File("/dev"), new WildcardFileFilter("dvb0.frontend?"), null);
        return dvbNodes.size() > 1;
    }

    private int getNimType() {
        try {
            // An IOException gives NO_TUNER. Only IOException is caught here.
            String nimtype = FileUtils.readFileToString(TUNER_TYPE_PATH, CHARSET).trim();
            return Integer.parseInt(nimtype);
        } catch (IOException ignored) { }
        return NO_TUNER;
    }

    private int getTunerMode(int tunerId) {
        int type;
        int mask;
        int bitMask;
        int bitPosition;

        /* check if a tuner exists */
        if (tunerId == TUNER_TWO
                && !isDualTuner()) return NO_TUNER;

        /* get nim type */
        type = getNimType();
        // A nim type of 0 means no tuner, so the method returns before any decoding.
        if (type == NO_TUNER) return NO_TUNER;

        // Ids other than TUNER_ONE and TUNER_TWO fall through to a full-width mask with no shift.
        if (tunerId == TUNER_ONE) {
            mask = TUNER_1_BIT_MASK;
            bitPosition = TUNER_1_BIT_POSITION;
        } else if (tunerId == TUNER_TWO) {
            mask = TUNER_2_BIT_MASK;
            bitPosition = TUNER_2_BIT_POSITION;
        } else {
            // Other tuners use the whole nim type.
            mask = 0xffffffff;
            bitPosition = 0;
        }
        // Example: with nim type 0x0204, tuner one gives (0x0204 & 0xff) >> 0 = 0x04, which is the
        // OFDM bit, so MODE_OFDM (2). Tuner two gives (0x0204 & 0xff00) >> 8 = 0x02, the QAM bit,
        // so MODE_QAM (1).
        bitMask = ((type & mask) >> bitPosition);

        // The flags are tested from the lowest bit up, so a byte with several bits set returns the
        // lowest listed mode. For example, 0x06 gives MODE_QAM.
        if ((bitMask & KERNEL_MODE_QPSK) != 0) {
            return MODE_QPSK;
        } else if ((bitMask & KERNEL_MODE_QAM) != 0) {
            return MODE_QAM;
        } else if ((bitMask & KERNEL_MODE_OFDM) != 0) {
            return MODE_OFDM;
        } else if ((bitMask & KERNEL_MODE_ATSC) != 0) {
            return MODE_ATSC;
        } else if ((bitMask & KERNEL_MODE_ISDBT) != 0) {
            return MODE_ISDBT;
        }

        return NO_TUNER;
    }
}
