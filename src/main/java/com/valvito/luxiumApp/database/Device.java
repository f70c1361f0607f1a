/*
 * Mutable holder for one DeviceTable row, which DatabaseHelper fills and reads; ids default to -1
 * and text to empty.
 */
package com.valvito.luxiumApp.database;

public class Device {

    public int deviceId;
    public String deviceName;
    public String deviceAddress;
    public int deviceGroupId;

    public Device() {
        this.deviceId = -1;
        this.deviceName = "";
        this.deviceAddress = "";
        this.deviceGroupId = -1;
    }
}
