/*
 * Runs an Android bound service that holds a single BLE GATT client and turns each GATT callback
 * into a broadcast Intent tagged with the device address. Callers bind, get the instance through
 * LocalBinder, then call connect. The callback tracks the connection state, starts service
 * discovery once connected, and after a successful discovery enables notifications on the TX
 * characteristic of the lamp service. Reads, writes and notification setup all go through the one
 * mBluetoothGatt field, which connect and reconnect replace and close clears, while mConnected and
 * mConnectionState are updated from the GATT callback thread.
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
import android.os.DeadObjectException;
import android.os.IBinder;
import android.util.Log;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.utils.Global;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BluetoothService17 extends Service {
    private final String TAG = "BluetoothService17";
    private BluetoothGatt mBluetoothGatt;
    private String mDeviceAddress;
    /**
     * Becomes true only on a STATE_CONNECTED callback; it goes back to false on a
     * STATE_DISCONNECTED callback or in close().
     */
    private boolean mConnected = false;

    // 使用LocalBinder實作IBinder
    private final IBinder mBinder = new BluetoothService17.LocalBinder();
    /**
     * Follows only the onBind and onUnbind calls, so it does not count how many clients are bound.
     */
    private boolean mBind = false;

    // 0 connecting, 1 connected, 2 disconnecting, 3 disconnected
    private int mConnectionState = Global.STATE_DISCONNECTED;

    /**
     * Android calls these methods on a binder thread, not the main thread. Each state write to
     * mConnectionState takes a lock on this callback object.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is never checked, so a disconnect caused by an error is
            // broadcast the same way as a normal one.
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                String intentAction;

                Log.d(TAG, "Connecting to GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTING;
                }
                intentAction = Global.ACTION_GATT_CONNECTING;
                broadcastUpdate(intentAction);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                String intentAction;

                Log.i(TAG, "Connected to GATT server.");
                // The flag is set outside the synchronized block, unlike mConnectionState just
                // below.
                mConnected = true;
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTED;
                }
                intentAction = Global.ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);

                // Attempts to discover services after successful connection.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                String intentAction;

                Log.d(TAG, "Disconnecting from GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTING;
                }
                intentAction = Global.ACTION_GATT_DISCONNECTING;
                broadcastUpdate(intentAction);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                String intentAction;

                Log.i(TAG, "Disconnected from GATT server.");
                mConnected = false;
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTED;
                }
                intentAction = Global.ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status:"+status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                String intentAction = Global.ACTION_GATT_SERVICES_DISCOVERED;
                broadcastUpdate(intentAction);

                final boolean enabled = true;
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, enabled);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d(TAG, "onCharacteristicRead status:"+status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                String intentAction = Global.ACTION_CHARACTERISTIC_READ;
                broadcastUpdate(intentAction, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d(TAG, "onCharacteristicWrite status:"+status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                String intentAction = Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED;
                broadcastUpdate(intentAction, characteristic);
            }
        }

        // The broadcast carries no descriptor data, only the action and the device address.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                          BluetoothGattDescriptor descriptor,
                                          int status) {
            Log.d(TAG, "onDescriptorWrite status:"+status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                String intentAction = Global.ACTION_DESCRIPTOR_WRITE_COMPLETED;
                broadcastUpdate(intentAction);
            }
        }

        // Notifications carry no status, so every change is forwarded, subject to the empty-value
        // check in broadcastUpdate.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            String intentAction = Global.ACTION_CHARACTERISTIC_CHANGED;
            broadcastUpdate(intentAction, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * A null or zero-length value sends nothing, so the receiver never hears of that event. The
     * bytes go under the key Global.ACTION_CHARACTERISTIC_DATA.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    /**
     * Returns the service object itself, so the binder is only usable by clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public BluetoothService17 getService() {
            return BluetoothService17.this;
        }
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isBind() {
        return mBind;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        mBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        mBind = false;
        // The default onUnbind returns false, so the system will not call onRebind for later
        // binds.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Returns true as soon as the connection is requested, not once it is made. The outcome
     * arrives later as a broadcast. A null address returns false.
     */
    public boolean connect(final String address) {
        boolean result = false;

        Log.d(TAG, "connect");

        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return result;
        }

        // Get the BLE device with specific address.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return result;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // With autoConnect false, Android makes one direct connection attempt instead of waiting
        // for the device to appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // This must come after close(), because close() sets the address to null.
        mDeviceAddress = address;
        result = true;
        return result;
    }

    /**
     * Reuses the stored address. It shuts down the old client with disconnect and close, then
     * opens a new one with autoConnect true. Unlike connect, it does not go through close(), so
     * mConnected and mDeviceAddress keep their current values.
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");

        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }

        // Get the BLE device with specific address.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);

        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }

        // Any exception from shutting down the old client is logged and swallowed, so a new client
        // is still created.
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            if(e instanceof DeadObjectException) {
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt = null;
        }

        // With autoConnect true, Android waits and connects whenever the device becomes reachable.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        // The cache is refreshed on the new client right after it is requested, before any
        // connection event has arrived.
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Keeps the client object. The callback later reports STATE_DISCONNECTED, and that is what
     * clears mConnected.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.disconnect();
    }

    /**
     * Releases the client. The finally block clears the client, the flag and the address even if
     * close throws, so the next connect always starts fresh.
     */
    public void close() {
        Log.d(TAG, "close");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try {
            mBluetoothGatt.close();
        } catch (Exception e) {
            if(e instanceof DeadObjectException) {
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    /**
     * Returns null when there is no client. Until onServicesDiscovered has fired, the list holds
     * nothing useful.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }

        return mBluetoothGatt.getServices();
    }

    /**
     * The boolean returned by the request is ignored. The value only arrives through the
     * onCharacteristicRead broadcast.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "readCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes whatever value is already set on the characteristic, and ignores whether the request
     * was accepted.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "writeCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Looks the characteristic up among the discovered services and returns false if the client,
     * the service or the characteristic is missing. A rejected write is retried, so this can block
     * the calling thread for several periods.
     */
    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        Log.d(TAG, "writeCharacteristic");
        boolean status = false;

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return status;
        }

        BluetoothGattService RxService = mBluetoothGatt.getService(serviceUUID);
        if (RxService == null) {
            Log.d(TAG, "GATT service not found.");
            return status;
        }

        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(characteristicUUID);
        if (RxChar == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return status;
        }

        // The value must be set on the characteristic before the write is requested, because
        // writeCharacteristic sends what the characteristic currently holds.
        RxChar.setValue(data);
        status = mBluetoothGatt.writeCharacteristic(RxChar);

        // Decodes the bytes with the platform default charset, and only for the log line.
        String value = new String(data);
        Log.d(TAG, "writeCharacteristic value:"+value+" to UUID:"+characteristicUUID.toString()+" status:"+status);

        int retry_times = 0;
        // There is one first attempt plus up to RESEND_COMMAND_COUNT retries, with
        // SEND_COMMAND_PERIOD milliseconds between them. For example, with a count of 3 and every
        // attempt rejected, there are 4 writes and 3 sleeps, and the method returns false.
        while (status == false && retry_times < Global.RESEND_COMMAND_COUNT) {
            retry_times ++;//write failed, will retry
            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            status = mBluetoothGatt.writeCharacteristic(RxChar);
            Log.d(TAG, "writeCharacteristic value:"+value+" to UUID:"+characteristicUUID.toString()+" status:"+status+" rewrite times:"+retry_times);
        }

        return status;
    }

    /**
     * Every characteristic gets local notification routing, but the remote descriptor is written
     * only for the TX characteristic. Any other characteristic is not enabled on the device side.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // This call only changes local routing. The peripheral sends nothing until its
        // configuration descriptor is written below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }

            // The descriptor is set to enable or disable notifications, as the enabled flag
            // says.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Called from onServicesDiscovered. Unlike the overload above, it writes the configuration
     * descriptor for any characteristic that has one. Missing pieces are logged and the method
     * returns without writing anything.
     */
    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        BluetoothGattService RxService = mBluetoothGatt.getService(serviceUUID);
        if (RxService == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(characteristicUUID);
        if (RxChar == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(RxChar, enabled);

        BluetoothGattDescriptor descriptor = RxChar.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        } else {
            // The enable or disable value is written, as enabled says.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Any exception from the reflective lookup or call is logged and ignored, so the caller
     * continues whether or not the refresh happened.
     */
    public void refreshDeviceCache(BluetoothGatt gatt) {
        Log.d(TAG, "refreshDeviceCache");

        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try {
            // hidden BluetoothGatt.refresh(), reached by reflection
            Method  localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod!= null){
                localMethod.invoke(gatt,new Object[0]);
            }
        }
        catch(Exception e){
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
