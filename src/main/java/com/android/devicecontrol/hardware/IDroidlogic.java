/*
 * Platform display, CEC and power LED operations, implemented by OutputModeManager through sysfs
 * files and global settings.
 */
package com.android.devicecontrol.hardware;

/**
 * The box platform's display, CEC and LED control.
 */
public interface IDroidlogic {

    void setDefaultResolution();

    String getCurrentResolution();

    void setResolution(String resolution);

    boolean getHdmiCecStatus();

    void controlHdmiCec(boolean status, boolean oneKeyPlay, boolean oneKeyStandby,
            boolean autoSwitchLanguage);

    void controlPowerLed(boolean status);
}
