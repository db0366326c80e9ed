/*
 * Adds the box lock status, an int code, and HDMI cable detection to the platform operations.
 */
package com.android.devicecontrol.hardware;

/**
 * Control of the box's hardware: lock status and HDMI cable, beside the platform's display, CEC
 * and LED control.
 */
public interface IHardwareDevice extends IDroidlogic {

    int getBoxLockedStatus();

    void setBoxLockedStatus(int lockStatus);

    boolean isHdmiCablePlugged();
}
