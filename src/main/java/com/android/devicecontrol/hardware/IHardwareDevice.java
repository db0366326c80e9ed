package com.android.devicecontrol.hardware;

/**
 * Control of the box's hardware: lock status, HDMI, resolution, CEC and LED.
 */
public interface IHardwareDevice {

    int getBoxLockedStatus();

    void setBoxLockedStatus(int lockStatus);

    boolean isHdmiCablePlugged();

    void setDefaultResolution();

    String getCurrentResolution();

    void setResolution(String resolution);

    boolean getHdmiCecStatus();

    void controlHdmiCec(boolean status, boolean oneKeyPlay, boolean oneKeyStandby,
            boolean autoSwitchLanguage);

    void controlPowerLed(boolean status);
}
