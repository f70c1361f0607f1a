package com.valvito.luxiumApp.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.util.Log;
import com.valvito.luxiumApp.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends commands to connected Bluetooth devices, builds the GATT broadcast intent filter,
 * runs the lamp identify timer and defines the service type enum.
 */
public class BleManager {

    /**
     * Both maps are static, so they are shared by every BleManager instance and live as long as
     * the process; entries must be added and removed in pairs keyed by the same device address.
     */
    public static HashMap<String, BLUETOOTH_SERVICE_TYPE> gConnectedBluetoothServiceTypeList = new HashMap<String, BLUETOOTH_SERVICE_TYPE>();
    public static HashMap<String, Service> gConnectedBluetoothServiceList = new HashMap<String, Service>();
    private ArrayList<String> mActiveDeviceList;

    /**
     * Sends the same command to every address in the active list, one device at a time, in list
     * order. Null entries are skipped, and an address with no connected service is ignored by
     * sendCommandToActiveDevice. The list must be set before this is called, or the size call
     * throws.
     */
    public void sendCommandToActiveDevices(final Global.MAIN_CMD_TYPE cmdType, final Global.SUB_CMD_TYPE subCmdType, String cmdData) {
        Log.d("BleManager", "sendCommandToActiveDevices " + cmdData);
        for (int count = 0; count < mActiveDeviceList.size(); count++) {
            String strAddress = mActiveDeviceList.get(count);
            if (strAddress != null) {
                sendCommandToActiveDevice(strAddress, cmdType, subCmdType, cmdData);
            }
        }
    }

    /**
     * Looks up the service type recorded for the address and writes cmdData to the lamp TX
     * characteristic through the matching service class. cmdType and subCmdType are accepted but
     * not used in what is sent; only cmdData reaches the device.
     */
    public void sendCommandToActiveDevice(String strDeviceAddress, final Global.MAIN_CMD_TYPE cmdType, final Global.SUB_CMD_TYPE subCmdType, String cmdData) {
        // This prints to standard output in addition to the log line below, so every command
        // appears twice in logcat.
        System.out.println("Command " + strDeviceAddress + " " + cmdData);
        Log.d("BleManager", "sendCommandToActiveDevice device:" + strDeviceAddress);
        // The type map and the service map are separate, so an address must be in both; if only
        // the type map holds it, the lookup below yields null and nothing is sent. An address
        // missing from the type map is skipped silently.
        if (gConnectedBluetoothServiceTypeList.containsKey(strDeviceAddress)) {
            BLUETOOTH_SERVICE_TYPE serviceType = gConnectedBluetoothServiceTypeList.get(strDeviceAddress);

            // Switching on an enum unboxes it, so a null stored as the type for this address
            // throws a NullPointerException here instead of falling through to default.
            switch (serviceType) {
                case BLUETOOTH_SERVICE_TYPE_1:
                    // The cast must match the type recorded for this address; if the two maps
                    // disagree, this throws ClassCastException rather than skipping the device.
                    BluetoothService1 service1 = (BluetoothService1) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    // Writes are only attempted while the service reports itself connected; a
                    // disconnected device drops the command without retry or error.
                    if ((service1 != null) && service1.isConnected()) {
                        Log.d("BleManager", "BluetoothService1 Send command:" + cmdData);
                        // The command goes out as the string's bytes in the platform default
                        // charset, so callers should keep commands to plain ASCII to get the same
                        // bytes on every device.
                        service1.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_2:
                    BluetoothService2 service2 = (BluetoothService2) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service2 != null) && service2.isConnected()) {
                        Log.d("BleManager", "BluetoothService2 Send command:" + cmdData);
                        service2.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_3:
                    BluetoothService3 service3 = (BluetoothService3) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service3 != null) && service3.isConnected()) {
                        Log.d("BleManager", "BluetoothService3 Send command:" + cmdData);
                        service3.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_4:
                    BluetoothService4 service4 = (BluetoothService4) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service4 != null) && service4.isConnected()) {
                        Log.d("BleManager", "BluetoothService4 Send command:" + cmdData);
                        service4.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_5:
                    BluetoothService5 service5 = (BluetoothService5) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service5 != null) && service5.isConnected()) {
                        Log.d("BleManager", "BluetoothService5 Send command:" + cmdData);
                        service5.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_6:
                    BluetoothService6 service6 = (BluetoothService6) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service6 != null) && service6.isConnected()) {
                        Log.d("BleManager", "BluetoothService6 Send command:" + cmdData);
                        service6.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_7:
                    BluetoothService7 service7 = (BluetoothService7) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service7 != null) && service7.isConnected()) {
                        Log.d("BleManager", "BluetoothService7 Send command:" + cmdData);
                        service7.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_8:
                    BluetoothService8 service8 = (BluetoothService8) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service8 != null) && service8.isConnected()) {
                        Log.d("BleManager", "BluetoothService8 Send command:" + cmdData);
                        service8.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_9:
                    BluetoothService9 service9 = (BluetoothService9) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service9 != null) && service9.isConnected()) {
                        Log.d("BleManager", "BluetoothService9 Send command:" + cmdData);
                        service9.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_10:
                    BluetoothService10 service10 = (BluetoothService10) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service10 != null) && service10.isConnected()) {
                        Log.d("BleManager", "BluetoothService10 Send command:" + cmdData);
                        service10.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_11:
                    BluetoothService11 service11 = (BluetoothService11) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service11 != null) && service11.isConnected()) {
                        Log.d("BleManager", "BluetoothService11 Send command:" + cmdData);
                        service11.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_12:
                    BluetoothService12 service12 = (BluetoothService12) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service12 != null) && service12.isConnected()) {
                        Log.d("BleManager", "BluetoothService12 Send command:" + cmdData);
                        service12.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_13:
                    BluetoothService13 service13 = (BluetoothService13) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service13 != null) && service13.isConnected()) {
                        Log.d("BleManager", "BluetoothService13 Send command:" + cmdData);
                        service13.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_14:
                    BluetoothService14 service14 = (BluetoothService14) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service14 != null) && service14.isConnected()) {
                        Log.d("BleManager", "BluetoothService14 Send command:" + cmdData);
                        service14.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_15:
                    BluetoothService15 service15 = (BluetoothService15) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service15 != null) && service15.isConnected()) {
                        Log.d("BleManager", "BluetoothService15 Send command:" + cmdData);
                        service15.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_16:
                    BluetoothService16 service16 = (BluetoothService16) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service16 != null) && service16.isConnected()) {
                        Log.d("BleManager", "BluetoothService16 Send command:" + cmdData);
                        service16.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_17:
                    BluetoothService17 service17 = (BluetoothService17) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service17 != null) && service17.isConnected()) {
                        Log.d("BleManager", "BluetoothService17 Send command:" + cmdData);
                        service17.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_18:
                    BluetoothService18 service18 = (BluetoothService18) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service18 != null) && service18.isConnected()) {
                        Log.d("BleManager", "BluetoothService18 Send command:" + cmdData);
                        service18.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_19:
                    BluetoothService19 service19 = (BluetoothService19) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service19 != null) && service19.isConnected()) {
                        Log.d("BleManager", "BluetoothService19 Send command:" + cmdData);
                        service19.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_20:
                    BluetoothService20 service20 = (BluetoothService20) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service20 != null) && service20.isConnected()) {
                        Log.d("BleManager", "BluetoothService20 Send command:" + cmdData);
                        service20.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                // BLUETOOTH_SERVICE_TYPE_NONE lands here, so a device registered with that type is
                // known but never receives commands.
                default:
                    break;
            }
        }
    }

    /**
     * Collects the GATT lifecycle, characteristic and descriptor actions, plus the platform
     * bond-state change, so one receiver can follow connection, discovery, reads, writes and
     * notifications. A receiver registered with this filter gets only the actions listed here.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING");
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ");
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED");
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED");
        intentFilter.addAction("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED");
        return intentFilter;
    }

    /**
     * Blinks one lamp so the user can tell which physical device an address belongs to. Each tick
     * alternates between two override commands, and when the timer ends a final command is sent.
     * With a 4000 ms span and a 500 ms interval, roughly eight ticks alternate the lamp before
     * onFinish.
     */
    private class IdentifyLampTimer extends CountDownTimer {

        /**
         * The count decides which of the two commands a tick sends; even counts send the first
         * one, so the sequence always starts with it.
         */
        private int mCount = 0;
        private String mAddress = "";

        private IdentifyLampTimer(long millisInFuture, long countDownInterval, String strAddress) {
            super(millisInFuture, countDownInterval);
            mAddress = strAddress;
        }

        @Override
        public void onTick(long l) {

            // The two strings differ only in their last two characters, so the lamp toggles
            // between two output states on every tick.
            if ((mCount % 2) == 0) {
                sendCommandToActiveDevice(mAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, "S4000000000FF" + "\n");
            } else {
                sendCommandToActiveDevice(mAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, "S400000000000" + "\n");
            }

            mCount++;
        }

        /**
         * Resetting the count lets the same timer be started again and begin with the even-tick
         * command. The final command is sent even if the last tick left the lamp in either state.
         */
        public void onFinish() {
            mCount = 0;
            sendCommandToActiveDevice(mAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, "So0000" + "\n");
        }
    }

    /**
     * Ordinal order matters only if other code stores or compares ordinals; NONE comes first so
     * that it takes ordinal 0. Each numbered value must pair with the BluetoothService class of
     * the same number, because the send switch casts on that basis.
     */
    public enum BLUETOOTH_SERVICE_TYPE {
        BLUETOOTH_SERVICE_TYPE_NONE, BLUETOOTH_SERVICE_TYPE_1, BLUETOOTH_SERVICE_TYPE_2, BLUETOOTH_SERVICE_TYPE_3, BLUETOOTH_SERVICE_TYPE_4, BLUETOOTH_SERVICE_TYPE_5, BLUETOOTH_SERVICE_TYPE_6, BLUETOOTH_SERVICE_TYPE_7, BLUETOOTH_SERVICE_TYPE_8, BLUETOOTH_SERVICE_TYPE_9, BLUETOOTH_SERVICE_TYPE_10,
        BLUETOOTH_SERVICE_TYPE_11, BLUETOOTH_SERVICE_TYPE_12, BLUETOOTH_SERVICE_TYPE_13, BLUETOOTH_SERVICE_TYPE_14, BLUETOOTH_SERVICE_TYPE_15, BLUETOOTH_SERVICE_TYPE_16, BLUETOOTH_SERVICE_TYPE_17, BLUETOOTH_SERVICE_TYPE_18, BLUETOOTH_SERVICE_TYPE_19, BLUETOOTH_SERVICE_TYPE_20
    }
}
