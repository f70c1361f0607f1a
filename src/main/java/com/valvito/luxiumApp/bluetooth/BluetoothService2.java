/*
 * Runs a bound Android service that holds one BLE GATT client and turns its callbacks into
 * broadcast intents tagged with the device address. A caller binds, gets the instance from
 * LocalBinder and calls connect. Connection events then update the connection flags, and on
 * connect the callback starts service discovery, after which it subscribes to notifications on the
 * lamp service's TX characteristic. Reads, writes and notifications come back later as broadcasts
 * carrying the value bytes. Every operation goes through the shared mBluetoothGatt field and does
 * nothing, or returns false or null, while it is null.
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

public class BluetoothService2 extends Service {

    private final String TAG = "BluetoothService2";

    /**
     * The only GATT client. connect and reconnect replace it, close sets it to null, and the
     * callback never clears it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set true and false by the connection callback, and cleared by close because a closed client
     * reports no further events.
     */
    private boolean mConnected = false;
    /**
     * Kept across reconnect, which reads it, but cleared by close. Each broadcast carries it, so
     * events sent after close carry a null address.
     */
    private String mDeviceAddress;

    private final IBinder mBinder = new LocalBinder();
    private boolean mBind = false;

    // Internal state: 0 connecting, 1 connected, 2 disconnecting, 3 disconnected
    private int mConnectionState = Global.STATE_DISCONNECTED;

    /**
     * In-process binder: getService hands the bound caller this very instance, so callers invoke
     * its methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService2 getService() {
            return BluetoothService2.this;
        }
    }

    /**
     * One callback object is passed to every connectGatt call and also serves as the lock around
     * mConnectionState. Its methods are invoked on a Bluetooth binder thread, not the main thread.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                // Only newState chooses the branch; the status argument is not looked at. On
                // connect, service discovery is started, and its outcome arrives in
                // onServicesDiscovered.
                @Override
                // BluetoothProfile.STATE_CONNECTED (2)
                // BluetoothProfile.STATE_CONNECTING (1)
                // BluetoothProfile.STATE_DISCONNECTED (0)
                // BluetoothProfile.STATE_DISCONNECTING (3)
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    if (newState == BluetoothProfile.STATE_CONNECTING) {
                        Log.d(TAG, "Connecting to GATT server.");
                        synchronized (mGattCallback) {
                            mConnectionState = Global.STATE_CONNECTING;
                        }
                        broadcastUpdate(Global.ACTION_GATT_CONNECTING);
                    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "Connected to GATT server.");
                        // Attempts to discover services after successful connection.
                        mConnected = true;
                        synchronized (mGattCallback) {
                            mConnectionState = Global.STATE_CONNECTED;
                        }
                        broadcastUpdate(Global.ACTION_GATT_CONNECTED);
                        // Uses the field rather than the gatt argument, so discovery is skipped if
                        // close has already set the field to null.
                        if (mBluetoothGatt != null)
                            mBluetoothGatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                        Log.d(TAG, "Disconnecting from GATT server.");
                        synchronized (mGattCallback) {
                            mConnectionState = Global.STATE_DISCONNECTING;
                        }
                        broadcastUpdate(Global.ACTION_GATT_DISCONNECTING);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i(TAG, "Disconnected from GATT server.");
                        mConnected = false;
                        synchronized (mGattCallback) {
                            mConnectionState = Global.STATE_DISCONNECTED;
                        }
                        broadcastUpdate(Global.ACTION_GATT_DISCONNECTED);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.d(TAG, "onServicesDiscovered status:"+ status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The discovery broadcast goes out before the subscription starts, so
                        // receivers may act before the descriptor write finishes; that completion
                        // is reported separately as ACTION_DESCRIPTOR_WRITE_COMPLETED.
                        broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);
                        // Subscribe tx characteristic
                        setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    Log.d(TAG, "onCharacteristicRead status:"+ status);
                    // A failed read sends no broadcast, so receivers learn nothing of it. A
                    // successful read of an empty value also sends nothing, because the
                    // characteristic overload of broadcastUpdate drops it.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic, int status) {
                    Log.d(TAG, "onCharacteristicWrite status:"+ status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor, int status) {
                    Log.d(TAG, "onDescriptorWrite status:"+ status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    Log.d(TAG, "onCharacteristicChanged");
                    // Notifications are broadcast without a status check, but empty values are
                    // still filtered out by broadcastUpdate.
                    broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
                }
            };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);

        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * Sends only when the characteristic holds at least one byte; a null or zero-length value
     * returns without sending anything. The intent holds only the bytes and the address, not the
     * characteristic UUID, so receivers tell characteristics apart only by the action.
     */
    private void broadcastUpdate(final String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();

        if (data != null && data.length > 0) {
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
        } else {
            return;
        }

        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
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

    // Service Life Circle
    @Override
    public IBinder onBind(Intent intent) {
        // Records that a client is bound; onUnbind resets it.
        mBind = true;
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBind = false;
        Log.d(TAG, "onUnbind");
        // Service.onUnbind returns false by default, which tells the system not to call onRebind
        // for this service.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Returns true once connectGatt has started, not once connected; the outcome arrives later as
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. getRemoteDevice throws
     * IllegalArgumentException for a malformed address, and connect does not catch it.
     */
    public boolean connect(final String address) {
        Log.d(TAG, "connect");

        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        BluetoothDevice bluetoothDevice = Global.gBluetoothAdapter.getRemoteDevice(address);
        //We want to directly connect to the device, so we are setting the autoConnect
        //parameter to false.

        if (bluetoothDevice == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        mBluetoothGatt = bluetoothDevice.connectGatt(this, false, mGattCallback);

        // Assigned after close because close clears mDeviceAddress; in the reverse order the new
        // address would be wiped.
        mDeviceAddress = address;

        return true;
    }

    /**
     * Closes the current GATT connection and connects again to the last device
     * with autoConnect enabled, then refreshes the device cache.
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");

        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }

        BluetoothDevice bluetoothDevice = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);

        if (bluetoothDevice == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }

        // Unlike connect, this tears the old client down inline instead of calling close, so
        // mDeviceAddress survives for the new connection and mConnected keeps its value until the
        // callback updates it. Any exception from the old client is logged and the reconnect goes
        // on.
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

        mBluetoothGatt = null;

        // With autoConnect true, the stack waits and connects when the device becomes reachable,
        // instead of making a single direct attempt.
        mBluetoothGatt = bluetoothDevice.connectGatt(this, true, mGattCallback);

        // Runs on the new client right after connectGatt, before any connection event has arrived.
        refreshDeviceCache(mBluetoothGatt);
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Only requests the disconnect. The client is kept, and mConnected stays true until the
        // STATE_DISCONNECTED callback arrives.
        mBluetoothGatt.disconnect();
    }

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
            // Runs even when close throws, so the field, the flag and the address are reset in
            // every case.
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    /**
     * Returns null when there is no client. Otherwise it returns what discovery found on the
     * client, which stays empty until onServicesDiscovered has succeeded.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }

        return mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "readCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Whether the stack accepted the request is ignored. The value arrives later through
        // onCharacteristicRead as ACTION_CHARACTERISTIC_READ.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "writeCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Sends the value already set on the characteristic. Unlike the UUID overload, it neither
        // retries nor reports whether the stack accepted the write.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Looks up the service and characteristic on the current client, so it returns false before
     * discovery has filled them in, as well as when either one is absent.
     */
    public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] data) {
        Log.d(TAG, "writeCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }

        BluetoothGattService s = mBluetoothGatt.getService(service);

        if (s == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }

        BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);

        if (c == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        c.setValue(data);
        // writeCharacteristic returns false when the stack refuses the request, for example while
        // another GATT operation is pending, and the loop below retries in that case.
        boolean status = mBluetoothGatt.writeCharacteristic(c);

        String value = "";
        value = new String(data);
        Log.d(TAG, "writeCharacteristic value:"+ value+ " to UUID:"+ characteristic.toString() + " status:"+ status);
        int count = Global.RESEND_COMMAND_COUNT; // retry at most 10 times
        // The post-decrement allows at most RESEND_COMMAND_COUNT retries after the first attempt.
        // With a count of 3, the test sees 3, 2 and 1, so up to four writes and three sleeps of
        // SEND_COMMAND_PERIOD. The sleeps block the calling thread, so a call from the main thread
        // stalls it. An interrupt is caught and printed, and the retries go on.
        while(!status && count-- > 0) {
            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            status = mBluetoothGatt.writeCharacteristic(c);
            // The retry number is RESEND_COMMAND_COUNT minus the already decremented count, so it
            // reads 1 on the first retry.
            Log.d(TAG, "writeCharacteristic value:"+ value+ " to UUID:"+ characteristic.toString() + " status:"+ status+ " rewrite times:"+(Global.RESEND_COMMAND_COUNT-count));
        }

        return status;
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // This only routes incoming notifications to onCharacteristicChanged on this side; the
        // peripheral sends them only after the descriptor write below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // Only the TX characteristic gets its client configuration descriptor written. For others,
        // only local notification routing changes. The descriptor is set to enable or disable,
        // as enabled says.
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC))
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);

            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }

            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The outcome arrives in onDescriptorWrite, which broadcasts
            // ACTION_DESCRIPTOR_WRITE_COMPLETED on success.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * onServicesDiscovered uses this overload, so subscribing to the TX characteristic writes its
     * descriptor. Each failed lookup returns after a log line and gives the caller no result.
     */
    public void setCharacteristicNotification(UUID service, UUID characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        BluetoothGattService s = mBluetoothGatt.getService(service);

        if (s == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);

        if (c == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(c, enabled);

        // Unlike the overload above, this writes the configuration descriptor for any
        // characteristic that has one. It enables or disables notifications, as enabled says.
        BluetoothGattDescriptor descriptor = c.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);

        if (descriptor == null)
        {
            Log.d(TAG, "Descriptor not found.");
            return;
        }

        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * refresh is hidden from the public SDK, so it is looked up by name at run time and invoked by
     * reflection. Any failure, such as NoSuchMethodException, is logged and swallowed, and the
     * caller is not told.
     */
    public void refreshDeviceCache(BluetoothGatt gatt){
        Log.d(TAG, "refreshDeviceCache");

        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(localBluetoothGatt);
            }
        }
        catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
