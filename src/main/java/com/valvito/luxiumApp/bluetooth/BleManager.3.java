package com.valvito.luxiumApp.bluetooth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.util.Log;
import com.valvito.luxiumApp.application.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tracks Bluetooth services per device. The four static maps are keyed by the same device string
 * and shared by every instance. The type slot map and the active device list belong to each
 * instance. A device is fully known only when the type map and the service map both hold an entry
 * for it.
 */
public class BleManager {
    /**
     * Calls reconnectActiveDevice for each device in the active list, keeping the order of the
     * list.
     */
    public void reconnectActiveDevices() {
        Log.d("BleManager", "reconnectActiveDevices");
        // The loop walks the list by index and never changes it. Null entries are skipped, so a
        // gap in the list does not stop the devices after it.
        for (int i = 0; i < mActiveDeviceList.size(); i++) {
            String device = mActiveDeviceList.get(i);
            if (device != null) {
                reconnectActiveDevice(device);
            }
        }
    }

    /**
     * Asks the stored service object for the device to reconnect. A device with no type entry, or
     * with no stored service object, is left unchanged. Nothing is bound or registered here; only
     * the existing object is reused.
     */
    public void reconnectActiveDevice(String device) {
        Log.d("BleManager", "reconnectActiveDevice device:" + device);
        if (device != null) {
            if (gConnectedBluetoothServiceTypeList.containsKey(device)) {
                BLUETOOTH_SERVICE_TYPE bluetoothServiceType = gConnectedBluetoothServiceTypeList.get(device);
                // The type stored for the device picks the concrete class used in the cast below.
                // The object stored under the same key in gConnectedBluetoothServiceList must be
                // of that class, or the cast throws ClassCastException.
                switch (bluetoothServiceType) {
                    case BLUETOOTH_SERVICE_TYPE_1: {
                        // A null service under a known type is skipped, so that type/device pair
                        // does nothing.
                        BluetoothService1 bluetoothService1 = (BluetoothService1)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService1 != null) {
                            bluetoothService1.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_2: {
                        BluetoothService2 bluetoothService2 = (BluetoothService2)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService2 != null) {
                            bluetoothService2.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_3: {
                        BluetoothService3 bluetoothService3 = (BluetoothService3)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService3 != null) {
                            bluetoothService3.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_4: {
                        BluetoothService4 bluetoothService4 = (BluetoothService4)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService4 != null) {
                            bluetoothService4.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_5: {
                        BluetoothService5 bluetoothService5 = (BluetoothService5)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService5 != null) {
                            bluetoothService5.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_6: {
                        BluetoothService6 bluetoothService6 = (BluetoothService6)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService6 != null) {
                            bluetoothService6.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_7: {
                        BluetoothService7 bluetoothService7 = (BluetoothService7)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService7 != null) {
                            bluetoothService7.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_8: {
                        BluetoothService8 bluetoothService8 = (BluetoothService8)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService8 != null) {
                            bluetoothService8.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_9: {
                        BluetoothService9 bluetoothService9 = (BluetoothService9)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService9 != null) {
                            bluetoothService9.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_10: {
                        BluetoothService10 bluetoothService10 = (BluetoothService10)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService10 != null) {
                            bluetoothService10.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_11: {
                        BluetoothService11 bluetoothService11 = (BluetoothService11)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService11 != null) {
                            bluetoothService11.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_12: {
                        BluetoothService12 bluetoothService12 = (BluetoothService12)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService12 != null) {
                            bluetoothService12.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_13: {
                        BluetoothService13 bluetoothService13 = (BluetoothService13)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService13 != null) {
                            bluetoothService13.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_14: {
                        BluetoothService14 bluetoothService14 = (BluetoothService14)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService14 != null) {
                            bluetoothService14.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_15: {
                        BluetoothService15 bluetoothService15 = (BluetoothService15)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService15 != null) {
                            bluetoothService15.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_16: {
                        BluetoothService16 bluetoothService16 = (BluetoothService16)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService16 != null) {
                            bluetoothService16.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_17: {
                        BluetoothService17 bluetoothService17 = (BluetoothService17)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService17 != null) {
                            bluetoothService17.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_18: {
                        BluetoothService18 bluetoothService18 = (BluetoothService18)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService18 != null) {
                            bluetoothService18.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_19: {
                        BluetoothService19 bluetoothService19 = (BluetoothService19)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService19 != null) {
                            bluetoothService19.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_20: {
                        BluetoothService20 bluetoothService20 = (BluetoothService20)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService20 != null) {
                            bluetoothService20.reconnect();
                        }
                        break;
                    }
                    // Any type without a case here is ignored and nothing happens.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tears down every active device and then forgets the list. Calling this again on an empty
     * list does nothing.
     */
    public void disconnectActiveDevices() {
        Log.d("BleManager", "disconnectActiveDevices");
        for (int i = 0; i < mActiveDeviceList.size(); i++) {
            String device = mActiveDeviceList.get(i);
            if (device != null) {
                disconnectActiveDevice(device);
            }
        }
        // The list is cleared only after the loop finishes. Clearing or removing items inside the
        // loop would shift the indices it walks.
        mActiveDeviceList.clear();
    }

    /**
     * Releases everything held for one device across the static maps and clears its type slot. A
     * null device, or one with no entries, does nothing.
     */
    public void disconnectActiveDevice(String device) {
        Log.d("BleManager", "disconnectActiveDevice device:" + device);
        if (device != null) {
            // Teardown runs in a fixed order: unbind the service connection, unregister the
            // broadcast receiver, then disconnect and close the service object. The map entries
            // are removed last, so the service is still reachable while its connection and
            // receiver are released.
            if (gConnectedServiceConnectionList.containsKey(device)) {
                ServiceConnection serviceConnection = gConnectedServiceConnectionList.get(device);
                if (serviceConnection != null) {
                    MainApplication.getMainApplicationContext().unbindService(serviceConnection);
                }
                // The key is removed even when the stored connection was null. A stale key would
                // otherwise make later calls find an entry that has nothing to unbind.
                gConnectedServiceConnectionList.remove(device);
            }
            if (gConnectedBroadcastReceiverList.containsKey(device)) {
                BroadcastReceiver receiver = gConnectedBroadcastReceiverList.get(device);
                if (receiver != null) {
                    // Android throws IllegalArgumentException when asked to unregister a receiver
                    // that is not registered. Removing the entry right after keeps a second call
                    // for the same device from reaching this line.
                    MainApplication.getMainApplicationContext().unregisterReceiver(receiver);
                }
                // As with the connection map, the entry goes away even when the stored value was
                // null.
                gConnectedBroadcastReceiverList.remove(device);
            }
            if (gConnectedBluetoothServiceTypeList.containsKey(device)) {
                BLUETOOTH_SERVICE_TYPE bluetoothServiceType = gConnectedBluetoothServiceTypeList.get(device);
                // This switch mirrors the one in reconnectActiveDevice. A new service type has to
                // be added to both, or that type is silently skipped by the default branch.
                switch (bluetoothServiceType) {
                    case BLUETOOTH_SERVICE_TYPE_1: {
                        BluetoothService1 bluetoothService1 = (BluetoothService1)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService1 != null) {
                            // Disconnect comes before close, so the link is dropped while the
                            // service object is still usable. Both calls are skipped if no service
                            // object is stored for the device.
                            bluetoothService1.disconnect();
                            bluetoothService1.close();
                        }
                        // The slot for this type is set to null rather than removed. Afterwards
                        // the map still holds the type as a key, but no device is attached to it.
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_1, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_2: {
                        BluetoothService2 bluetoothService2 = (BluetoothService2)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService2 != null) {
                            bluetoothService2.disconnect();
                            bluetoothService2.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_2, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_3: {
                        BluetoothService3 bluetoothService3 = (BluetoothService3)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService3 != null) {
                            bluetoothService3.disconnect();
                            bluetoothService3.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_3, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_4: {
                        BluetoothService4 bluetoothService4 = (BluetoothService4)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService4 != null) {
                            bluetoothService4.disconnect();
                            bluetoothService4.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_4, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_5: {
                        BluetoothService5 bluetoothService5 = (BluetoothService5)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService5 != null) {
                            bluetoothService5.disconnect();
                            bluetoothService5.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_5, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_6: {
                        BluetoothService6 bluetoothService6 = (BluetoothService6)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService6 != null) {
                            bluetoothService6.disconnect();
                            bluetoothService6.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_6, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_7: {
                        BluetoothService7 bluetoothService7 = (BluetoothService7)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService7 != null) {
                            bluetoothService7.disconnect();
                            bluetoothService7.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_7, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_8: {
                        BluetoothService8 bluetoothService8 = (BluetoothService8)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService8 != null) {
                            bluetoothService8.disconnect();
                            bluetoothService8.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_8, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_9: {
                        BluetoothService9 bluetoothService9 = (BluetoothService9)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService9 != null) {
                            bluetoothService9.disconnect();
                            bluetoothService9.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_9, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_10: {
                        BluetoothService10 bluetoothService10 = (BluetoothService10)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService10 != null) {
                            bluetoothService10.disconnect();
                            bluetoothService10.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_10, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_11: {
                        BluetoothService11 bluetoothService11 = (BluetoothService11)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService11 != null) {
                            bluetoothService11.disconnect();
                            bluetoothService11.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_11, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_12: {
                        BluetoothService12 bluetoothService12 = (BluetoothService12)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService12 != null) {
                            bluetoothService12.disconnect();
                            bluetoothService12.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_12, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_13: {
                        BluetoothService13 bluetoothService13 = (BluetoothService13)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService13 != null) {
                            bluetoothService13.disconnect();
                            bluetoothService13.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_13, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_14: {
                        BluetoothService14 bluetoothService14 = (BluetoothService14)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService14 != null) {
                            bluetoothService14.disconnect();
                            bluetoothService14.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_14, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_15: {
                        BluetoothService15 bluetoothService15 = (BluetoothService15)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService15 != null) {
                            bluetoothService15.disconnect();
                            bluetoothService15.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_15, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_16: {
                        BluetoothService16 bluetoothService16 = (BluetoothService16)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService16 != null) {
                            bluetoothService16.disconnect();
                            bluetoothService16.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_16, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_17: {
                        BluetoothService17 bluetoothService17 = (BluetoothService17)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService17 != null) {
                            bluetoothService17.disconnect();
                            bluetoothService17.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_17, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_18: {
                        BluetoothService18 bluetoothService18 = (BluetoothService18)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService18 != null) {
                            bluetoothService18.disconnect();
                            bluetoothService18.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_18, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_19: {
                        BluetoothService19 bluetoothService19 = (BluetoothService19)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService19 != null) {
                            bluetoothService19.disconnect();
                            bluetoothService19.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_19, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_20: {
                        BluetoothService20 bluetoothService20 = (BluetoothService20)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService20 != null) {
                            bluetoothService20.disconnect();
                            bluetoothService20.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_20, null);
                        break;
                    }
                    // Unknown types skip the service calls, but their map entries are still
                    // removed below.
                    default:
                        break;
                }
                // Both per-device entries are dropped only inside this branch. A device that has a
                // service entry but no type entry keeps its service entry.
                gConnectedBluetoothServiceTypeList.remove(device);
                gConnectedBluetoothServiceList.remove(device);
            }
        }
    }

    /**
     * Maps each device to the type of service bound for it. It is static, so it is shared by all
     * instances.
     */
    public static HashMap<String, BLUETOOTH_SERVICE_TYPE> gConnectedBluetoothServiceTypeList = new HashMap<String, BLUETOOTH_SERVICE_TYPE>();

    /**
     * Holds the service object for each device. Its class must match the type recorded for that
     * device in gConnectedBluetoothServiceTypeList.
     */
    public static HashMap<String, Service> gConnectedBluetoothServiceList = new HashMap<String, Service>();

    /**
     * Holds the connection used to bind each device's service. It is passed back to unbindService
     * when the device is torn down.
     */
    public static HashMap<String, ServiceConnection> gConnectedServiceConnectionList = new HashMap<String, ServiceConnection>();

    /**
     * Holds the receiver registered for each device. It is unregistered on the application context
     * when the device is torn down.
     */
    public static HashMap<String, BroadcastReceiver> gConnectedBroadcastReceiverList = new HashMap<String, BroadcastReceiver>();

    /**
     * Maps each service type back to a device string. disconnectActiveDevice sets the value to
     * null when that type's device is torn down.
     */
    private HashMap<BLUETOOTH_SERVICE_TYPE, String> mConnectedBluetoothServiceTypeList;

    /**
     * Devices treated as active by the reconnect and disconnect loops. It may contain null
     * entries, which both loops skip.
     */
    private ArrayList<String> mActiveDeviceList;
}
