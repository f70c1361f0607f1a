package com.valvito.luxiumApp.bluetooth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;

public class BleManager {
    private ArrayList<String> mActiveDeviceList;

    private CommunicationListener mCommunicationListener;

    public static HashMap<String, BLUETOOTH_SERVICE_TYPE> gConnectedBluetoothServiceTypeList = new HashMap<String, BLUETOOTH_SERVICE_TYPE>();
    public static HashMap<String, Service> gConnectedBluetoothServiceList = new HashMap<String, Service>();
    public static HashMap<String, ServiceConnection> gConnectedServiceConnectionList = new HashMap<String, ServiceConnection>();
    public static HashMap<String, BroadcastReceiver> gConnectedBroadcastReceiverList = new HashMap<String, BroadcastReceiver>();

    public void connectActiveDevices() {
        Log.d("BleManager", "connectActiveDevices");

        for (int i = 0; i < mActiveDeviceList.size(); i++)
        {
            final String deviceAddress = mActiveDeviceList.get(i);
            if (MainApplication.getMainApplicationBleManager().isConnectedDevice(deviceAddress))
            {
                // Already connected: run the pending function right away
                if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                    startIdentifyLampTimer(deviceAddress);
                    Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                }
                else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                    Global.gGetDMXAddress = true;
                    Global.gGetDMXAddressDone = false;

                    sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                    Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                }
            }
            else
            {
                // Not connected: bind the service of the device's type and listen for its GATT broadcasts
                final BLUETOOTH_SERVICE_TYPE serviceType = getConnectedBluetoothServiceType(deviceAddress);

                switch (serviceType)
                {
                    case BLUETOOTH_SERVICE_TYPE_1:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService1 bluetoothService1;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection1 is connected.");

                                bluetoothService1 = ((BluetoothService1.LocalBinder) service).getService();

                                if (bluetoothService1 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService1.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_1);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService1);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection1 is disconnected.");

                                if (bluetoothService1 != null) {
                                    disconnectActiveDevice(bluetoothService1.getDeviceAddress());

                                    bluetoothService1.disconnect();
                                    bluetoothService1.close();

                                    bluetoothService1 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService1 bluetoothServiceType1 = (BluetoothService1)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 is disconnected from GATT server.");

                                    if (bluetoothServiceType1 != null) {
                                        disconnectActiveDevice(bluetoothServiceType1.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 GATT service is discovered.");

                                    if (bluetoothServiceType1 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType1.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(bluetoothServiceType1.getDeviceAddress(), Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType1.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType1.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType1.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService1 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType1.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService1 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService1.class);
                        MainApplication.getMainApplicationContext().bindService(intentService1, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_2:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService2 bluetoothService2;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection2 is connected.");

                                bluetoothService2 = ((BluetoothService2.LocalBinder) service).getService();

                                if (bluetoothService2 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService2.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_2);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService2);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection2 is disconnected.");

                                if (bluetoothService2 != null) {
                                    disconnectActiveDevice(bluetoothService2.getDeviceAddress());

                                    bluetoothService2.disconnect();
                                    bluetoothService2.close();

                                    bluetoothService2 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService2 bluetoothServiceType2 = (BluetoothService2)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 is disconnected from GATT server.");

                                    if (bluetoothServiceType2 != null) {
                                        disconnectActiveDevice(bluetoothServiceType2.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 GATT service is discovered.");

                                    if (bluetoothServiceType2 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType2.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType2.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType2.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType2.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService2 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType2.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService2 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService2.class);
                        MainApplication.getMainApplicationContext().bindService(intentService2, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_3:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService3 bluetoothService3;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection3 is connected.");

                                bluetoothService3 = ((BluetoothService3.LocalBinder) service).getService();

                                if (bluetoothService3 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService3.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_3);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService3);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection3 is disconnected.");

                                if (bluetoothService3 != null) {
                                    disconnectActiveDevice(bluetoothService3.getDeviceAddress());

                                    bluetoothService3.disconnect();
                                    bluetoothService3.close();

                                    bluetoothService3 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService3 bluetoothServiceType3 = (BluetoothService3)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 is disconnected from GATT server.");

                                    if (bluetoothServiceType3 != null) {
                                        disconnectActiveDevice(bluetoothServiceType3.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 GATT service is discovered.");

                                    if (bluetoothServiceType3 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType3.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType3.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType3.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType3.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService3 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType3.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService3 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService3.class);
                        MainApplication.getMainApplicationContext().bindService(intentService3, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_4:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService4 bluetoothService4;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection4 is connected.");

                                bluetoothService4 = ((BluetoothService4.LocalBinder) service).getService();

                                if (bluetoothService4 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService4.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_4);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService4);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection4 is disconnected.");

                                if (bluetoothService4 != null) {
                                    disconnectActiveDevice(bluetoothService4.getDeviceAddress());

                                    bluetoothService4.disconnect();
                                    bluetoothService4.close();

                                    bluetoothService4 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService4 bluetoothServiceType4 = (BluetoothService4)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 is disconnected from GATT server.");

                                    if (bluetoothServiceType4 != null) {
                                        disconnectActiveDevice(bluetoothServiceType4.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 GATT service is discovered.");

                                    if (bluetoothServiceType4 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType4.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType4.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType4.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType4.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService4 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType4.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService4 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService4.class);
                        MainApplication.getMainApplicationContext().bindService(intentService4, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_5:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService5 bluetoothService5;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection5 is connected.");

                                bluetoothService5 = ((BluetoothService5.LocalBinder) service).getService();

                                if (bluetoothService5 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService5.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_5);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService5);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection5 is disconnected.");

                                if (bluetoothService5 != null) {
                                    disconnectActiveDevice(bluetoothService5.getDeviceAddress());

                                    bluetoothService5.disconnect();
                                    bluetoothService5.close();

                                    bluetoothService5 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService5 bluetoothServiceType5 = (BluetoothService5)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 is disconnected from GATT server.");

                                    if (bluetoothServiceType5 != null) {
                                        disconnectActiveDevice(bluetoothServiceType5.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 GATT service is discovered.");

                                    if (bluetoothServiceType5 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType5.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType5.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType5.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType5.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService5 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType5.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService5 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService5.class);
                        MainApplication.getMainApplicationContext().bindService(intentService5, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_6:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService6 bluetoothService6;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection6 is connected.");

                                bluetoothService6 = ((BluetoothService6.LocalBinder) service).getService();

                                if (bluetoothService6 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService6.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_6);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService6);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection6 is disconnected.");

                                if (bluetoothService6 != null) {
                                    disconnectActiveDevice(bluetoothService6.getDeviceAddress());

                                    bluetoothService6.disconnect();
                                    bluetoothService6.close();

                                    bluetoothService6 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService6 bluetoothServiceType6 = (BluetoothService6)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 is disconnected from GATT server.");

                                    if (bluetoothServiceType6 != null) {
                                        disconnectActiveDevice(bluetoothServiceType6.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 GATT service is discovered.");

                                    if (bluetoothServiceType6 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType6.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType6.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType6.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType6.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService6 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType6.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService6 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService6.class);
                        MainApplication.getMainApplicationContext().bindService(intentService6, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_7:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService7 bluetoothService7;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection7 is connected.");

                                bluetoothService7 = ((BluetoothService7.LocalBinder) service).getService();

                                if (bluetoothService7 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService7.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_7);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService7);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection7 is disconnected.");

                                if (bluetoothService7 != null) {
                                    disconnectActiveDevice(bluetoothService7.getDeviceAddress());

                                    bluetoothService7.disconnect();
                                    bluetoothService7.close();

                                    bluetoothService7 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService7 bluetoothServiceType7 = (BluetoothService7)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 is disconnected from GATT server.");

                                    if (bluetoothServiceType7 != null) {
                                        disconnectActiveDevice(bluetoothServiceType7.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 GATT service is discovered.");

                                    if (bluetoothServiceType7 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType7.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType7.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType7.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType7.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService7 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType7.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService7 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService7.class);
                        MainApplication.getMainApplicationContext().bindService(intentService7, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_8:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService8 bluetoothService8;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection8 is connected.");

                                bluetoothService8 = ((BluetoothService8.LocalBinder) service).getService();

                                if (bluetoothService8 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService8.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_8);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService8);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection8 is disconnected.");

                                if (bluetoothService8 != null) {
                                    disconnectActiveDevice(bluetoothService8.getDeviceAddress());

                                    bluetoothService8.disconnect();
                                    bluetoothService8.close();

                                    bluetoothService8 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService8 bluetoothServiceType8 = (BluetoothService8)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 is disconnected from GATT server.");

                                    if (bluetoothServiceType8 != null) {
                                        disconnectActiveDevice(bluetoothServiceType8.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 GATT service is discovered.");

                                    if (bluetoothServiceType8 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType8.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType8.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType8.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType8.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService8 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType8.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService8 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService8.class);
                        MainApplication.getMainApplicationContext().bindService(intentService8, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_9:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService9 bluetoothService9;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection9 is connected.");

                                bluetoothService9 = ((BluetoothService9.LocalBinder) service).getService();

                                if (bluetoothService9 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService9.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_9);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService9);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection9 is disconnected.");

                                if (bluetoothService9 != null) {
                                    disconnectActiveDevice(bluetoothService9.getDeviceAddress());

                                    bluetoothService9.disconnect();
                                    bluetoothService9.close();

                                    bluetoothService9 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService9 bluetoothServiceType9 = (BluetoothService9)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 is disconnected from GATT server.");

                                    if (bluetoothServiceType9 != null) {
                                        disconnectActiveDevice(bluetoothServiceType9.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 GATT service is discovered.");

                                    if (bluetoothServiceType9 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType9.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType9.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType9.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType9.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService9 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType9.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService9 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService9.class);
                        MainApplication.getMainApplicationContext().bindService(intentService9, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_10:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService10 bluetoothService10;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection10 is connected.");

                                bluetoothService10 = ((BluetoothService10.LocalBinder) service).getService();

                                if (bluetoothService10 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService10.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_10);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService10);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection10 is disconnected.");

                                if (bluetoothService10 != null) {
                                    disconnectActiveDevice(bluetoothService10.getDeviceAddress());

                                    bluetoothService10.disconnect();
                                    bluetoothService10.close();

                                    bluetoothService10 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService10 bluetoothServiceType10 = (BluetoothService10)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 is disconnected from GATT server.");

                                    if (bluetoothServiceType10 != null) {
                                        disconnectActiveDevice(bluetoothServiceType10.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 GATT service is discovered.");

                                    if (bluetoothServiceType10 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType10.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType10.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType10.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType10.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService10 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType10.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService10 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService10.class);
                        MainApplication.getMainApplicationContext().bindService(intentService10, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_11:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService11 bluetoothService11;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection11 is connected.");

                                bluetoothService11 = ((BluetoothService11.LocalBinder) service).getService();

                                if (bluetoothService11 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService11.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_11);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService11);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection11 is disconnected.");

                                if (bluetoothService11 != null) {
                                    disconnectActiveDevice(bluetoothService11.getDeviceAddress());

                                    bluetoothService11.disconnect();
                                    bluetoothService11.close();

                                    bluetoothService11 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService11 bluetoothServiceType11 = (BluetoothService11)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 is disconnected from GATT server.");

                                    if (bluetoothServiceType11 != null) {
                                        disconnectActiveDevice(bluetoothServiceType11.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 GATT service is discovered.");

                                    if (bluetoothServiceType11 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType11.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType11.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType11.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType11.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService11 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType11.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService11 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService11.class);
                        MainApplication.getMainApplicationContext().bindService(intentService11, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_12:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService12 bluetoothService12;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection12 is connected.");

                                bluetoothService12 = ((BluetoothService12.LocalBinder) service).getService();

                                if (bluetoothService12 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService12.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_12);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService12);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection12 is disconnected.");

                                if (bluetoothService12 != null) {
                                    disconnectActiveDevice(bluetoothService12.getDeviceAddress());

                                    bluetoothService12.disconnect();
                                    bluetoothService12.close();

                                    bluetoothService12 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService12 bluetoothServiceType12 = (BluetoothService12)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 is disconnected from GATT server.");

                                    if (bluetoothServiceType12 != null) {
                                        disconnectActiveDevice(bluetoothServiceType12.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 GATT service is discovered.");

                                    if (bluetoothServiceType12 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType12.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType12.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType12.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType12.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService12 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType12.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService12 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService12.class);
                        MainApplication.getMainApplicationContext().bindService(intentService12, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_13:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService13 bluetoothService13;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection13 is connected.");

                                bluetoothService13 = ((BluetoothService13.LocalBinder) service).getService();

                                if (bluetoothService13 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService13.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_13);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService13);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection13 is disconnected.");

                                if (bluetoothService13 != null) {
                                    disconnectActiveDevice(bluetoothService13.getDeviceAddress());

                                    bluetoothService13.disconnect();
                                    bluetoothService13.close();

                                    bluetoothService13 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService13 bluetoothServiceType13 = (BluetoothService13)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 is disconnected from GATT server.");

                                    if (bluetoothServiceType13 != null) {
                                        disconnectActiveDevice(bluetoothServiceType13.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 GATT service is discovered.");

                                    if (bluetoothServiceType13 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType13.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType13.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType13.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType13.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService13 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType13.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService13 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService13.class);
                        MainApplication.getMainApplicationContext().bindService(intentService13, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_14:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService14 bluetoothService14;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection14 is connected.");

                                bluetoothService14 = ((BluetoothService14.LocalBinder) service).getService();

                                if (bluetoothService14 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService14.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_14);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService14);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection14 is disconnected.");

                                if (bluetoothService14 != null) {
                                    disconnectActiveDevice(bluetoothService14.getDeviceAddress());

                                    bluetoothService14.disconnect();
                                    bluetoothService14.close();

                                    bluetoothService14 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService14 bluetoothServiceType14 = (BluetoothService14)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 is disconnected from GATT server.");

                                    if (bluetoothServiceType14 != null) {
                                        disconnectActiveDevice(bluetoothServiceType14.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 GATT service is discovered.");

                                    if (bluetoothServiceType14 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType14.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType14.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType14.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType14.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService14 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType14.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService14 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService14.class);
                        MainApplication.getMainApplicationContext().bindService(intentService14, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_15:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService15 bluetoothService15;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection15 is connected.");

                                bluetoothService15 = ((BluetoothService15.LocalBinder) service).getService();

                                if (bluetoothService15 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService15.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_15);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService15);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection15 is disconnected.");

                                if (bluetoothService15 != null) {
                                    disconnectActiveDevice(bluetoothService15.getDeviceAddress());

                                    bluetoothService15.disconnect();
                                    bluetoothService15.close();

                                    bluetoothService15 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService15 bluetoothServiceType15 = (BluetoothService15)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 is disconnected from GATT server.");

                                    if (bluetoothServiceType15 != null) {
                                        disconnectActiveDevice(bluetoothServiceType15.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 GATT service is discovered.");

                                    if (bluetoothServiceType15 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType15.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType15.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType15.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType15.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService15 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType15.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService15 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService15.class);
                        MainApplication.getMainApplicationContext().bindService(intentService15, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_16:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService16 bluetoothService16;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection16 is connected.");

                                bluetoothService16 = ((BluetoothService16.LocalBinder) service).getService();

                                if (bluetoothService16 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService16.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_16);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService16);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection16 is disconnected.");

                                if (bluetoothService16 != null) {
                                    disconnectActiveDevice(bluetoothService16.getDeviceAddress());

                                    bluetoothService16.disconnect();
                                    bluetoothService16.close();

                                    bluetoothService16 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService16 bluetoothServiceType16 = (BluetoothService16)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 is disconnected from GATT server.");

                                    if (bluetoothServiceType16 != null) {
                                        disconnectActiveDevice(bluetoothServiceType16.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 GATT service is discovered.");

                                    if (bluetoothServiceType16 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType16.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType16.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType16.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType16.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService16 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType16.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService16 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService16.class);
                        MainApplication.getMainApplicationContext().bindService(intentService16, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_17:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService17 bluetoothService17;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection17 is connected.");

                                bluetoothService17 = ((BluetoothService17.LocalBinder) service).getService();

                                if (bluetoothService17 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService17.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_17);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService17);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection17 is disconnected.");

                                if (bluetoothService17 != null) {
                                    disconnectActiveDevice(bluetoothService17.getDeviceAddress());

                                    bluetoothService17.disconnect();
                                    bluetoothService17.close();

                                    bluetoothService17 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService17 bluetoothServiceType17 = (BluetoothService17)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 is disconnected from GATT server.");

                                    if (bluetoothServiceType17 != null) {
                                        disconnectActiveDevice(bluetoothServiceType17.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 GATT service is discovered.");

                                    if (bluetoothServiceType17 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType17.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType17.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType17.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType17.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService17 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType17.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService17 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService17.class);
                        MainApplication.getMainApplicationContext().bindService(intentService17, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_18:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService18 bluetoothService18;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection18 is connected.");

                                bluetoothService18 = ((BluetoothService18.LocalBinder) service).getService();

                                if (bluetoothService18 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService18.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_18);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService18);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection18 is disconnected.");

                                if (bluetoothService18 != null) {
                                    disconnectActiveDevice(bluetoothService18.getDeviceAddress());

                                    bluetoothService18.disconnect();
                                    bluetoothService18.close();

                                    bluetoothService18 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService18 bluetoothServiceType18 = (BluetoothService18)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 is disconnected from GATT server.");

                                    if (bluetoothServiceType18 != null) {
                                        disconnectActiveDevice(bluetoothServiceType18.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 GATT service is discovered.");

                                    if (bluetoothServiceType18 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType18.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType18.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType18.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType18.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService18 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType18.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService18 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService18.class);
                        MainApplication.getMainApplicationContext().bindService(intentService18, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_19:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService19 bluetoothService19;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection19 is connected.");

                                bluetoothService19 = ((BluetoothService19.LocalBinder) service).getService();

                                if (bluetoothService19 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService19.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_19);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService19);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection19 is disconnected.");

                                if (bluetoothService19 != null) {
                                    disconnectActiveDevice(bluetoothService19.getDeviceAddress());

                                    bluetoothService19.disconnect();
                                    bluetoothService19.close();

                                    bluetoothService19 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService19 bluetoothServiceType19 = (BluetoothService19)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 is disconnected from GATT server.");

                                    if (bluetoothServiceType19 != null) {
                                        disconnectActiveDevice(bluetoothServiceType19.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 GATT service is discovered.");

                                    if (bluetoothServiceType19 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType19.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType19.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType19.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType19.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService19 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType19.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService19 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService19.class);
                        MainApplication.getMainApplicationContext().bindService(intentService19, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    case BLUETOOTH_SERVICE_TYPE_20:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService20 bluetoothService20;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d("BleManager", "ServiceConnection20 is connected.");

                                bluetoothService20 = ((BluetoothService20.LocalBinder) service).getService();

                                if (bluetoothService20 == null) {
                                    Log.d("BleManager", MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService20.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_20);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService20);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d("BleManager", "ServiceConnection20 is disconnected.");

                                if (bluetoothService20 != null) {
                                    disconnectActiveDevice(bluetoothService20.getDeviceAddress());

                                    bluetoothService20.disconnect();
                                    bluetoothService20.close();

                                    bluetoothService20 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                BluetoothService20 bluetoothServiceType20 = (BluetoothService20)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 is disconnected from GATT server.");

                                    if (bluetoothServiceType20 != null) {
                                        disconnectActiveDevice(bluetoothServiceType20.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 GATT service is discovered.");

                                    if (bluetoothServiceType20 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType20.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, "Gd\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType20.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, "Sx000\n");
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType20.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType20.getDeviceAddress(), data);
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if ("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                                    Log.d("BleManager", "BluetoothService20 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra("com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType20.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService20 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService20.class);
                        MainApplication.getMainApplicationContext().bindService(intentService20, serviceConnection, MainApplication.getMainApplicationContext().BIND_AUTO_CREATE);
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    private void registerGattReceiver(BroadcastReceiver receiver) {
        Context context = MainApplication.getMainApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, makeGattUpdateIntentFilter());
        }
    }
}
