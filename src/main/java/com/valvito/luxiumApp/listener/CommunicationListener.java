/*
 * Callback contract for one device's Bluetooth GATT lifecycle and data events, each keyed by the
 * device address, with the raw bytes handed over for characteristic writes, reads and changes.
 */
package com.valvito.luxiumApp.listener;

public interface CommunicationListener {
    void onGATTConnecting(String address);
    void onGATTConnected(String address);
    void onGATTServicesDiscovered(String address);
    void onGATTDisconnecting(String address);
    void onGATTDisconnected(String address);

    void onCharacteristicWriteCompleted(String address, byte[] value);
    void onCharacteristicRead(String address, byte[] value);
    void onCharacteristicChanged(String address, byte[] value);

    void onDescriptorWriteCompleted(String address);
}
