/*
 * Keeps one Bluetooth LE GATT connection to a remote device inside a bound Android service and
 * passes every GATT event to the rest of the app as broadcast Intents. A client binds, gets the
 * instance through LocalBinder and calls connect with an address. It then asks for reads, writes
 * and notification changes, either by characteristic object or by service and characteristic UUID.
 * Results arrive later on mGattCallback, which updates the connection flags and starts service
 * discovery on connect. Once services are found it turns on lamp TX notifications and broadcasts
 * action strings, adding the characteristic bytes as an extra where there are any. mBluetoothGatt
 * and mDeviceAddress are the shared state: connect sets them, close clears them, and reconnect
 * replaces the handle using the stored address.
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

public class BluetoothService3 extends Service {
    private final String TAG = BluetoothService3.class.getSimpleName();

    /**
     * Address from the last successful connect call; reconnect reuses it and close sets it back to
     * null.
     */
    private String mDeviceAddress;
    /**
     * Handle for the current connection; every request method checks it first and returns early,
     * or returns false or null, when connect was never called or close has run.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Only the STATE_CONNECTED and STATE_DISCONNECTED callbacks write this, so it stays false
     * while connecting, and close does not change it.
     */
    private boolean mConnected = false;

    private final IBinder mBinder = new LocalBinder();
    /**
     * onBind sets this and onUnbind clears it, so it reads true only while a client is bound.
     */
    private boolean mBind = false;

    // 0: connecting, 1: connected, 2: disconnecting, 3: disconnected
    private int mConnectionState = Global.STATE_DISCONNECTED;

    // Code to manage Service lifecycle.
    public class LocalBinder extends Binder {
        /**
         * Returns the outer service instance itself, so a client in the same process can call its
         * public methods directly.
         */
        public BluetoothService3 getService() {
            return BluetoothService3.this;
        }
    } // end class LocalBinder extends Binder {

    // Implements callback methods for GATT events that the app cares about. For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Maps each newState to the numeric mConnectionState code and a matching broadcast; status
        // is not checked, so a failed attempt that ends in STATE_DISCONNECTED is reported the same
        // way as a normal disconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "Connecting to GATT server.");
                // Writes to mConnectionState are made while holding the callback object's monitor;
                // a reader who needs a consistent value has to lock the same object.
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTING;
                }
                broadcastUpdate(Global.ACTION_GATT_CONNECTING);

            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = Global.ACTION_GATT_CONNECTED;
                mConnected = true;

                Log.i(TAG, "Connected to GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTED;
                }
                // The broadcast goes out before discovery is requested, so receivers always see
                // CONNECTED before SERVICES_DISCOVERED, which only comes later from
                // onServicesDiscovered.
                broadcastUpdate(intentAction);
                // Attempts to discover services after successful connection.
                if (mBluetoothGatt != null) {
                    // Uses the stored handle instead of the gatt argument, so if close has already
                    // cleared mBluetoothGatt, discovery is skipped.
                    mBluetoothGatt.discoverServices();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "Disconnecting from GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTING;
                }
                broadcastUpdate(Global.ACTION_GATT_DISCONNECTING);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = Global.ACTION_GATT_DISCONNECTED;
                mConnected = false;

                Log.i(TAG, "Disconnected from GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTED;
                }
                broadcastUpdate(intentAction);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status:" + status);
            // Only GATT_SUCCESS leads to the broadcast and the notification setup; any other
            // status is just logged, and clients get no SERVICES_DISCOVERED event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);
                // Turns on notifications for the lamp service TX characteristic right after
                // discovery, so incoming data shows up as ACTION_CHARACTERISTIC_CHANGED without
                // any client call; the descriptor write it starts finishes later in
                // onDescriptorWrite.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Goes through the two-argument broadcastUpdate, so a successful read whose value
                // is null or empty sends no broadcast at all.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        // Callback reporting the result of a characteristic write operation.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The extra holds the bytes stored in the characteristic object, which for the
                // UUID-based writeCharacteristic are the bytes that were passed in.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
            }
        }

        @Override
        // Callback reporting the result of a descriptor write operation.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        @Override
        // Callback triggered as a result of a remote characteristic notification.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // Every notification with a non-empty value is broadcast with its bytes, whatever
            // characteristic it came from; receivers must tell sources apart themselves.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    }; // end private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

    /**
     * Sends an Intent carrying the action and the lamp's address to any receiver registered for it.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    // Overload of broadcastUpdate: sends the characteristic value as extra data,
    // only when the value is not empty.
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Reads the value cached in the characteristic object; for example, a 3-byte notification
        // gives an Intent with a 3-byte array extra, and a zero-length value gives no Intent.
        final byte[] data = characteristic.getValue();

        if (data != null && data.length > 0) {
            final Intent intent = new Intent(action);
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Reflects the last connection callback that arrived, not a live query of the link.
     */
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
        // Service.onUnbind returns false by default, so onRebind is not called for later binds;
        // new clients go through onBind again, which sets mBind back to true.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Opens a direct connection with autoConnect false and returns true once the request is made;
     * true does not mean connected, which is reported later through onConnectionStateChange, and
     * any earlier mBluetoothGatt reference is replaced.
     */
    public boolean connect(final String address) {
        Log.d(TAG, "connect");
        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }
        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
        // address, and this method does not catch it.
        BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }
        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mDeviceAddress = address;
        return true;
    }

    /**
     * Drops the current handle and reconnects to the stored address with autoConnect true, so the
     * system keeps waiting and connects once the device is reachable instead of giving up after a
     * timeout.
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");
        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }
        BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }
        // disconnect and close are wrapped together so that an exception on an old handle still
        // lets the new connection be requested below.
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            boolean isDeadObject = e instanceof DeadObjectException;
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        // Set to null before the new connectGatt, so if that call throws, the request methods find
        // no handle instead of the closed one.
        mBluetoothGatt = null;

        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        // Clears the cached service table on the new handle so that the discovery started on
        // connect reads services from the device again.
        refreshDeviceCache(mBluetoothGatt);
    }

    // Disconnects an existing connection or cancel a pending connection. The disconnection result
    // is reported asynchronously through the BluetoothGattCallback#onConnectionStateChange callback.
    public void disconnect() {
        Log.d(TAG, "disconnect");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Leaves mBluetoothGatt and mDeviceAddress in place, so reconnect can still use the
        // address; close is still needed to release the handle.
        mBluetoothGatt.disconnect();
    }

    /**
     * The finally block clears both fields even if BluetoothGatt.close throws; after this,
     * reconnect finds a null address and returns without connecting.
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
            boolean isDeadObject = e instanceof DeadObjectException;
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    // Retrieves a list of supported GATT services on the connected device. This should be
    // invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when there is no handle, so callers must check for
        // null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    // Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
    // asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt,
    // android.bluetooth.BluetoothGattCharacteristic, int)}
    // callback.
    // @param characteristic The characteristic to read from.
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "readCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // The boolean from BluetoothGatt.readCharacteristic is not passed back; the only sign of
        // completion is the READ broadcast from onCharacteristicRead.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    // Request a write of a given {@code BluetoothGattCharacteristic}. The write result is reported
    // asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
    // @param characteristic The characteristic to write to.
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    // Request a write of a given {@code BluetoothGattCharacteristic}. The write result is reported
    // asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
    // @param characteristic The characteristic to write to.
    public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] value) {
        // Finds the characteristic by service and characteristic UUID on the current handle,
        // stores the value in it and writes it, returning false if the handle, service or
        // characteristic is missing, or if every attempt is refused.
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        // getService returns null until discovery has filled the service list, so calling this
        // before SERVICES_DISCOVERED returns false.
        BluetoothGattService txService = mBluetoothGatt.getService(service);
        if (txService == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }
        BluetoothGattCharacteristic txCharacteristic = txService.getCharacteristic(characteristic);
        if (txCharacteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }
        txCharacteristic.setValue(value);
        boolean result = mBluetoothGatt.writeCharacteristic(txCharacteristic);

        // Turns the bytes into text with the platform default charset only for the log lines.
        String str = new String(value);
        Log.d(TAG, "writeCharacteristic value:" + str + " to UUID:" + characteristic.toString() + " status:" + result);

        // 전송 실패하면 재시도
        int retry = Global.RESEND_COMMAND_COUNT;
        // Counts the retries made so far, only for the log message.
        int retryCount = 0;
        // Post-decrement means the check passes with retry at 10 down to 1, giving at most 10 more
        // writes 60 ms apart; the caller's thread can block for about 600 ms plus write time, and
        // the last result is what gets returned.
        while (!result && retry-- > 0) {
            try {
                // An interrupt only cuts this one pause short; the loop goes on and the interrupt
                // flag is not restored.
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = mBluetoothGatt.writeCharacteristic(txCharacteristic);
            Log.d(TAG, "writeCharacteristic value:" +
                    str + " to UUID:" + characteristic.toString() + " status:" +
                    result + " rewrite times:" + ++retryCount);
        }
        return result;
    }

    // Enables or disables notification on a give characteristic.
    // @param characteristic Characteristic to act on.
    // @param enabled If true, enable notification. False otherwise.
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Changes local notification delivery for any characteristic, but writes the remote config
        // descriptor only when the characteristic is TX; for any other characteristic only the
        // local setting changes.
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // This is specific to TX.
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    // Enables or disables notification on a give characteristic.
    // @param characteristic Characteristic to act on.
    // @param enabled If true, enable notification. False otherwise.
    public void setCharacteristicNotification(UUID service, UUID characteristic, boolean enabled) {
        // Same steps as the object overload, but it finds the characteristic by UUIDs and writes
        // the config descriptor for whichever characteristic it finds; onServicesDiscovered uses
        // this form.
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        BluetoothGattService txService = mBluetoothGatt.getService(service);
        if (txService == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }
        BluetoothGattCharacteristic txCharacteristic = txService.getCharacteristic(characteristic);
        if (txCharacteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(txCharacteristic, enabled);

        // If the characteristic has no config descriptor, notifications are enabled locally but
        // the device is not told to send them.
        BluetoothGattDescriptor descriptor = txCharacteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // The result arrives in onDescriptorWrite as ACTION_DESCRIPTOR_WRITE_COMPLETED, only on
        // success.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    // Calls the hidden BluetoothGatt#refresh() to clear the cached GATT services.
    public void refreshDeviceCache(BluetoothGatt gatt) {
        // Looks up a public no-argument refresh method by reflection and calls it; any failure,
        // including NoSuchMethodException from getMethod, is only logged, so callers carry on as
        // if the cache were cleared.
        Log.d(TAG, "refreshDeviceCache");
        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
} // end public class BluetoothService3 extends Service {
