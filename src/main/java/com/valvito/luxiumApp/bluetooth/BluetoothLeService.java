/*
 * Manages GATT connections to several BLE devices at once, keyed by device address. connect opens
 * or reuses a BluetoothGatt and records it in three maps: the address list, the gatt per address
 * and the connection state. The per-connection callback updates the state map, starts service
 * discovery once connected, and reports each event as a broadcast Intent carrying the address,
 * plus the characteristic bytes where there are any. Clients bind through LocalBinder to reach
 * this instance, then call connect, read, write and notification methods with an address. close
 * removes entries from all maps, while disconnect keeps them so a later connect can reuse the
 * gatt.
 */
package com.valvito.luxiumApp.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.utils.Global;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class BluetoothLeService extends Service
{
    private final String TAG = "BluetoothLeService";
    /**
     * Holds the addresses that have a gatt created by connect. It is kept in step with
     * mBluetoothGattList and emptied only by close.
     */
    private ArrayList<String> mDeviceAddressList = new ArrayList<>();
    private HashMap<String, BluetoothGatt> mBluetoothGattList = new HashMap<String, BluetoothGatt>();
    // Stored connection states: 0 = connecting, 1 = connected, 3 = disconnected
    private HashMap<String, Integer> mConnectionStateList = new HashMap<String, Integer>();
    /**
     * Returned from onBind so that a bound client in the same process can call getService and use
     * this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set to true in onBind and to false in onUnbind, and read through isBind.
     */
    private boolean mBind = false;

    /**
     * The extra identifies the device, so receivers handling several connections can tell their
     * events apart.
     */
    private void broadcastUpdate(final String action, final String deviceAddress)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, deviceAddress);
        sendBroadcast(intent);
    }

    /**
     * Nothing is broadcast when the characteristic value is null or empty, so receivers never get
     * an empty payload.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, final String deviceAddress)
    {
        final byte[] data = characteristic.getValue();
        if ((data != null) && (data.length > 0))
        {
            final Intent intent = new Intent(action);
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, deviceAddress);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns true only if the recorded state is connected. Null and unknown addresses give false.
     * The state changes only when the gatt callback reports a new one.
     */
    public boolean isConnected(final String address)
    {
        Log.d(TAG, "isConnected");
        if (address == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        if (mConnectionStateList.containsKey(address))
        {
            return Global.STATE_CONNECTED == mConnectionStateList.get(address);
        }

        return false;
    }

    public boolean isBind()
    {
        Log.d(TAG, "isBind");
        return mBind;
    }

    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind");
        mBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind");
        mBind = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * If a gatt is already stored for the address, it is reused and marked connecting when its
     * connect call is accepted. A rejected reconnect returns false without opening a new gatt. An
     * unknown address, or one listed without a gatt, gets a new gatt opened with autoConnect
     * false, and all three maps are filled with the connecting state. A true result means the
     * request was issued, not that the link is up.
     */
    public boolean connect(final String address)
    {
        Log.d(TAG, "connect");
        if (address == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }
        if (mDeviceAddressList.contains(address))
        {
            BluetoothGatt _btGatt = mBluetoothGattList.get(address);
            if (_btGatt != null)
            {
                Log.d(TAG, "Trying to use an existing BluetoothGatt for connection " + address);
                if (_btGatt.connect())
                {
                    mConnectionStateList.put(address, Global.STATE_CONNECTING);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        final BluetoothDevice _btDevice = Global.gBluetoothAdapter.getRemoteDevice(address);
        if (_btDevice == null)
        {
            Log.d(TAG,getString(R.string.device_not_found));
            return false;
        }

        // The callback captures address, so every broadcast and state update is tagged with the
        // device this gatt was opened for, not read from the gatt argument.
        BluetoothGatt _btGatt = _btDevice.connectGatt(this, false, new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                if (newState == BluetoothProfile.STATE_CONNECTING)
                {
                    Log.d(TAG, "Connecting to GATT server.");
                    broadcastUpdate(Global.ACTION_GATT_CONNECTING, address);
                }
                else if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    Log.i(TAG, "Connected to GATT server.");
                    broadcastUpdate(Global.ACTION_GATT_CONNECTED, address);
                    mConnectionStateList.put(address, Global.STATE_CONNECTED);
                    // Discovery is started on the stored gatt. ACTION_GATT_SERVICES_DISCOVERED
                    // follows only if discovery reports success; a failed discovery sends no
                    // broadcast.
                    BluetoothGatt _btGatt = mBluetoothGattList.get(address);
                    if (_btGatt != null)
                    {
                        _btGatt.discoverServices();
                    }
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTING)
                {
                    Log.d(TAG, "Disconnecting from GATT server.");
                    broadcastUpdate(Global.ACTION_GATT_DISCONNECTING, address);
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    Log.i(TAG, "Disconnected from GATT server.");
                    broadcastUpdate(Global.ACTION_GATT_DISCONNECTED, address);
                    // Disconnection records the state but keeps the gatt in the maps, so a later
                    // connect can reuse it.
                    mConnectionStateList.put(address, Global.STATE_DISCONNECTED);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                Log.d(TAG, "Service discovered status:" + status);
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED, address);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic, address);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic, address);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED, address);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
            {
                // Notifications are broadcast under the same action as reads, so receivers handle
                // pushed values and read results alike.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic, address);
            }
        });

        mDeviceAddressList.add(address);
        mBluetoothGattList.put(address, _btGatt);
        mConnectionStateList.put(address, Global.STATE_CONNECTING);

        return true;
    }

    /**
     * Only requests disconnection. The state map changes when the callback reports the disconnect,
     * and the gatt stays stored for reuse. Addresses without a stored gatt are ignored.
     */
    public void disconnect(final String address)
    {
        Log.d(TAG, "disconnect");
        if (address == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }
        BluetoothGatt _btGatt = mBluetoothGattList.get(address);
        if (_btGatt != null)
        {
            _btGatt.disconnect();
        }
    }

    /**
     * Requests disconnection on every stored gatt without removing any map entry.
     */
    public void disconnect()
    {
        Log.d(TAG, "disconnect");
        for (String _address : mBluetoothGattList.keySet())
        {
            BluetoothGatt _btGatt = mBluetoothGattList.get(_address);
            if (_btGatt != null)
            {
                _btGatt.disconnect();
            }
        }
    }

    public void close(final String address)
    {
        Log.d(TAG, "close");
        if (address == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }
        BluetoothGatt _btGatt = mBluetoothGattList.get(address);
        if (_btGatt != null)
        {
            // The closed gatt leaves all maps, so a later connect for this address opens a new one.
            _btGatt.close();
        }
        mDeviceAddressList.remove(address);
        mBluetoothGattList.remove(address);
        mConnectionStateList.remove(address);
    }

    /**
     * Closes every stored gatt, then empties all three maps. After this, connect must open new
     * gatts.
     */
    public void close()
    {
        Log.d(TAG, "close");
        for (String _address : mBluetoothGattList.keySet())
        {
            BluetoothGatt _btGatt = mBluetoothGattList.get(_address);
            if (_btGatt != null)
            {
                _btGatt.close();
            }
        }
        mDeviceAddressList.clear();
        mBluetoothGattList.clear();
        mConnectionStateList.clear();
    }


    /**
     * The result arrives later, as ACTION_CHARACTERISTIC_READ, and only if the read succeeds.
     * Nothing happens when no gatt is stored for the address.
     */
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic, final String address)
    {
        Log.d(TAG, "readCharacteristic");
        BluetoothGatt _btGatt = mBluetoothGattList.get(address);
        if (_btGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        _btGatt.readCharacteristic(characteristic);
    }

    /**
     * Looks up the service and characteristic on the stored gatt, so services must already have
     * been discovered. A missing gatt, service or characteristic returns false without any write
     * attempt.
     */
    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value, final String address)
    {
        boolean status=false;
        Log.d(TAG, "writeCharacteristic");
        BluetoothGatt _btGatt = mBluetoothGattList.get(address);
        if (_btGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        BluetoothGattService gattService = _btGatt.getService(serviceUUID);
        if (gattService == null)
        {
            Log.d(TAG, "GATT service not found.");
            return status;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUUID);
        if (gattCharacteristic == null)
        {
            Log.d(TAG,"GATT characteristic not found.");
            return status;
        }
        gattCharacteristic.setValue(value);

        // Makes up to RESEND_COMMAND_COUNT + 1 attempts as i counts down to 0, sleeping
        // SEND_COMMAND_PERIOD after each one, the successful one included, before returning true.
        // For a count of 2 that is three attempts, with i at 2, 1 and 0. The calling thread blocks
        // during the sleeps.
        for (int i = Global.RESEND_COMMAND_COUNT; i >= 0; i--)
        {
            status = _btGatt.writeCharacteristic(gattCharacteristic);
            Log.d(TAG, "writeCharacteristic status = " +status);
            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!status)
                Log.d(TAG,"writeCharacteristic status:"+status + " i:"+0);
            if (status)
                return status;
        }
        // Reached only when every attempt returned false. A true result returned earlier means
        // only that the write was accepted; its completion is reported as
        // ACTION_CHARACTERISTIC_WRITE_COMPLETED.
        return status;  //returns write charecteristic success/fail
    }

    /**
     * Once a gatt is found, local notification delivery is switched for any characteristic. Only
     * for the TX characteristic is the client configuration descriptor also written, so that the
     * device starts or stops sending. That write's completion is reported as
     * ACTION_DESCRIPTOR_WRITE_COMPLETED.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, final String address)
    {
        Log.d(TAG, "setCharacteristicNotification");
        BluetoothGatt _btGatt = mBluetoothGattList.get(address);
        if (_btGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        _btGatt.setCharacteristicNotification(characteristic, enabled);
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC))
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null)
            {
                Log.d(TAG,"Descriptor not found.");
                return;
            }

            // The descriptor is set to enable or disable notifications, as enabled says.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            _btGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Looks up a method named refresh on the gatt's runtime class by reflection and invokes it.
     * Any exception, such as the method not existing, is caught and logged so the caller carries
     * on.
     */
    public void refreshDeviceCache(BluetoothGatt _btGatt)
    {
        Log.d(TAG,"refreshDeviceCache");
        if (_btGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try
        {
            BluetoothGatt localBluetoothGatt = _btGatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null)
            {
                localMethod.invoke(localBluetoothGatt);
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
