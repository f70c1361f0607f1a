/*
 * A bound Android service that owns a single BluetoothGatt connection to one remote device and
 * turns each GATT callback into an app-wide broadcast intent. Clients bind through LocalBinder and
 * call connect with a MAC address, then wait for broadcasts. A connected state starts service
 * discovery, successful discovery enables notifications on the lamp service's TX characteristic,
 * and later notifications are rebroadcast with their raw bytes as an extra. mBluetoothGatt and
 * mDeviceAddress are the shared state: connect and reconnect replace the handle, reconnect needs
 * an address stored by an earlier connect, and close clears both. Writes use the three-argument
 * writeCharacteristic, which retries a rejected request on the caller's thread.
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

/**
 * This class include a complete set of APIs that bluetooth connected is needed in application.<br>
 * Includes: <br>
 * bluetooth connecting, disconnecting, reconnecting, service discovering and character reading or writing.
 * All bluetooth operations implements asynchronous <br>
 */
public class BluetoothService16 extends Service {
    private final String TAG = "BluetoothService16";

    /**
     * The one active GATT handle, set by connect and reconnect and nulled by close; every
     * operation below logs and returns early while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Stored by connect and read by reconnect to rebuild the connection; close sets it back to
     * null, after which reconnect does nothing until connect is called again.
     */
    private String mDeviceAddress;
    /**
     * Written only from onConnectionStateChange, so it reflects the last state the stack reported,
     * not whether disconnect or close has been called.
     */
    private boolean mConnected = false;

    /**
     * The same binder instance is handed to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();
    public boolean isConnected() { return mConnected; }

    /** Global variable to determine whether service has bound or not */
    private boolean mBind = false;
    /**
     * Tracks only onBind and onUnbind; onRebind does not change it.
     */
    public boolean isBind() { return mBind; }

    /** Global variable to determine the current connection state:
     * 0 connecting, 1 connected, 2 disconnecting, 3 disconnected.
     */
    private int mConnectionState = Global.STATE_DISCONNECTED;

    /**
     * this class defines that its instances are in fact Services:<br>
     * {@link android.content.Context#bindService Context.bindService()}.
     */
    public class LocalBinder extends Binder {
        /**
         * Lets clients in the same process get this service object and call its methods directly.
         */
        public BluetoothService16 getService() { return BluetoothService16.this; }
    }

    /**
     * return communication channel to the service
     * @param intent
     * @return {@link IBinder}
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        mBind = true;
        return mBinder;
    }

    /**
     * called when all clients have disconnected from the service
     * @param intent
     * @return
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        mBind = false;
        // The base class result is returned, and onRebind is only invoked when that result is
        // true.
        return super.onUnbind(intent);
    }

    /**
     * called when a client is binding to the service with bindService(),<br>
     * after the service's onUnbind() method has already been called.
     * @param intent
     */
    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * the interface implements calls onServicesDiscovered(),
     * onCharacteristicRead(), onCharacteristicWrite(),
     * onDescriptorWrite() and onCharacteristicChanged() 
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /**
         * called when the connection state changed
         * @param gatt
         * @param status
         * @param newState
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not examined, so each reported state is stored and broadcast
            // whether or not the change succeeded; states map to mConnectionState as 0 connecting,
            // 1 connected, 2 disconnecting, 3 disconnected.
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "Connecting to GATT server.");
                // Writes to mConnectionState are guarded by the callback object's monitor;
                // mConnected is written outside these blocks.
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTING;
                }
                broadcastUpdate(Global.ACTION_GATT_CONNECTING);

            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                mConnected = true;
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTED;
                }
                broadcastUpdate(Global.ACTION_GATT_CONNECTED);
                // Attempts to discover services after successful connection.
                // Asynchronous method.
                if (mBluetoothGatt != null) {
                    // Discovery starts only if connect or reconnect has already stored the handle;
                    // its result arrives in onServicesDiscovered.
                    mBluetoothGatt.discoverServices();
                }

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

        /**
         * called when service has been discovered
         * @param gatt
         * @param status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status:" + status);
            // On any failed status nothing is broadcast and notifications are never enabled, so no
            // CHANGED broadcasts will follow for this connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);
                // Enable notifications on the TX characteristic as soon as services are known,
                // so that onCharacteristicChanged is invoked for incoming data.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        /**
         * called when characteristic has been read
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Goes through the two-argument broadcastUpdate, so a read that returns an empty
                // value produces no broadcast.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        /**
         * called when characteristic has been written
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Also dropped when the characteristic's current value is null or empty.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED,characteristic);
            }
        }

        /**
         * called when descriptor has been written
         * @param gatt
         * @param descriptor
         * @param status
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The only descriptor this class writes is the client characteristic configuration
                // descriptor, so this broadcast signals that the notification setup finished.
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        /**
         * called when characteristic changed as notify was enabled, char data was receiving via this callback.
         * @param gatt
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // No status is delivered here; every notification with a non-empty value is
            // rebroadcast.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };

    /**
     * send broadcast intent
     * @param action broadcast action
     */
    private void broadcastUpdate(final String action) {
        // The intent carries the action string and the lamp's address, so receivers filter on
        // these exact action names and on their own lamp.
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * send broadcast intent carrying the characteristic value
     * @param action as name
     * @param characteristic notified instance
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // This is the characteristic's current cached value, which is whatever was last read,
        // written or notified.
        byte[] data = characteristic.getValue();
        // Null or zero-length values produce no broadcast at all; for example, writing an empty
        // array yields no WRITE_COMPLETED broadcast, so receivers never see an empty payload.
        if (data != null && data.length > 0) {
            final Intent intent = new Intent(action);
            // The same extra key is used for read, write and changed broadcasts; receivers tell
            // them apart by action.
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }


    // Connect with the bluetooth device.
    // Note that the connecting is asynchronous; the connection state is broadcast
    // from onConnectionStateChange().
    /**
     * connect do establish Bluetooth connection and create :class:`BluetoothGatt` instance<br>
     * the connecting is asynchronous, application needs to return immediately.
     * @param address bluetooth device mac address
     * @return true if the connection was initiated, otherwise false
     */
    public boolean connect(String address) {
        Log.d(TAG, "connect");
        // Check whether or not bluetooth mac address is null.
        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        // Using remote device instance to connect.
        BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
        // Global.gBluetoothAdapter has to be initialised before connect is called.
        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // Connect to device using gatt, with autoConnect disabled (direct connection).
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);

        // Save mac address in field.
        mDeviceAddress = address;

        // True only means the attempt was started; the real outcome arrives later as a CONNECTED
        // or DISCONNECTED broadcast.
        return true;
    }

    public String getDeviceAddress() { return mDeviceAddress; }

    /**
     * reconnect do disconnect the last time bluetooth connection and re-connect
     * to address device, then assign this new :class:`BluetoothGatt` instance
     * to the old one, finally, refresh the device cache.
     */
    public void reconnect() {
        // Rebuilds the connection to the address saved by the last connect.
        Log.d(TAG, "reconnect");
        // Check whether or not bluetooth address is null.
        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }

        // Get the remote bluetooth device.
        BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }

        // Disconnect comes before close so the link is torn down before the client handle is
        // released.
        try {
            if (mBluetoothGatt != null) {
                // Disconnect
                mBluetoothGatt.disconnect();
                // Close the last time connection.
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            boolean bNotNull = e instanceof DeadObjectException;
            // The exception is logged and swallowed so the new connection below is still
            // attempted.
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        // The old handle is dropped so a failure in connectGatt can't leave a closed handle in the
        // field.
        mBluetoothGatt = null;
        // Connect to device again using gatt, with autoConnect enabled.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);

        // The new connection uses autoConnect true, unlike connect; the cache refresh runs on the
        // fresh handle right away, before discovery starts in onConnectionStateChange.
        refreshDeviceCache(mBluetoothGatt);
    }

    // Disconnect an existing connection or cancel a pending connection.
    // Note that the disconnection can also be initiated by the peer device,
    // so your application must always assume that communication could be
    // interrupted, and should monitor the return values of these calls to
    // verify that the operations have completed successfully.
    /**
     * disconnect bluetooth connection. the disconnection is asynchronous,
     * the onConnectionStateChange() callback in BluetoothGattCallback will be called
     * when disconnection completed.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Check whether or not mBluetoothGatt is null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The handle is kept so close or reconnect can still use it; the DISCONNECTED broadcast
        // comes later from the callback.
        mBluetoothGatt.disconnect();
    }

    /**
     * close :class:`BluetoothGatt` instance
     */
    public void close() {
        Log.d(TAG, "close");
        // Check whether or not mBluetoothGatt is null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try {
            // Releases the client side of the connection.
            mBluetoothGatt.close();
        } catch (Exception e) {
            boolean bNotNull = e instanceof DeadObjectException;
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            // Both fields are cleared in finally, even if close throws, so afterwards only a new
            // connect can open a connection.
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    /**
     * Get gatt services.
     * @return
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Check whether or not mBluetoothGatt is null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }

        // Callers must handle both null, when there is no handle, and whatever getServices returns
        // before discovery has finished.
        return mBluetoothGatt.getServices();
    }

    // Request a read on a given BluetoothGattCharacteristic. The read result is reported
    // asynchronously through the onCharacteristicRead callback.
    /**
     * read data from a specified :class:`BluetoothGattCharacteristic` characteristic
     * @param characteristic
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "readCharacteristic");
        // Check whether or not mBluetoothGatt is null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The boolean result of the request is ignored; a rejected read produces no broadcast.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * write characteristic to a specified :class:`BluetoothGattCharacteristic` characteristic
     * @param characteristic
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Unlike the UUID-based overload, this sends one request with no retry and ignores whether
        // it was accepted.
        Log.d(TAG, "writeCharacteristic");
        // Check whether or not mBluetoothGatt is null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The write result is reported asynchronously through the
        // BluetoothGattCallback#onCharacteristicWrite callback.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * write characteristic to a specified :class:`BluetoothGattCharacteristic` characteristic
     * @param serviceUuid
     * @param charUuid
     * @param data bytes array
     */
    public boolean writeCharacteristic(final UUID serviceUuid, final UUID charUuid, byte[] data) {
        // Looks up the characteristic by service and characteristic UUID, then writes with
        // retries; returns false at once if the handle, service or characteristic is missing.
        Log.d(TAG, "writeCharacteristic");
        // Check whether or not mBluetoothGatt is null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }

        // Get specified gatt service, check whether or not it is null.
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }

        // Get specified gatt characteristic, check whether or not it is null.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        // Write data to BLE device.
        // The write result is reported asynchronously through the
        // BluetoothGattCallback#onCharacteristicWrite callback.
        int rewriteTimes = 0;
        // Bounds the retry loop: after a rejected first attempt, the loop runs while this counts
        // down from 10 to 1, giving at most 11 write calls in total.
        int retriedTimes = Global.RESEND_COMMAND_COUNT;
        // The value is set once; every retry re-sends the same characteristic object with this
        // value.
        characteristic.setValue(data);
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
        // Decoded with the platform default charset purely for the log lines.
        String value = new String(data);

        Log.d(TAG, "writeCharacteristic value:" + value + " to UUID:" + charUuid.toString() + " status:" + status);

        // If mBluetoothGatt.writeCharacteristic() returned false, rewrite it at most
        // 10 times, waiting 60ms between rewrites.
        while ((retriedTimes-- > 0) && (status == false)) {
            // Each retry sleeps 60 ms on the calling thread, so ten retries block the caller for
            // at least 600 ms; call this off the main thread.
            try {
                // suspend this thread to release the CPU.
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                // An interrupt only logs the stack trace; the loop goes on retrying.
                e.printStackTrace();
            }

            status = mBluetoothGatt.writeCharacteristic(characteristic);
            rewriteTimes++;
            Log.d(TAG, "writeCharacteristic value:" + value +
                    " to UUID:" + charUuid.toString() + " status:" + status +
                    " rewrite times:" + rewriteTimes);
        }

        // True means the stack accepted the request; completion is reported later as a
        // WRITE_COMPLETED broadcast.
        return status;
    }

    /**
     * Enables or disables notifications on a specified characteristic.
     * @param characteristic
     * @param enabled
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Registers local notification delivery for any characteristic, but writes the remote
        // descriptor only for the TX characteristic.
        Log.d(TAG, "setCharacteristicNotification");
        // Check whether or not mBluetoothGatt is null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Register this app to get notified when the remote device changes this char.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // For every other UUID only the local registration above happens.
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            // Enabling notifications on the remote side requires writing the
            // client characteristic configuration descriptor.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);

            // Check whether or not descriptor is null.
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }

            /**
             * enable notification of the UUID_TX_CHARACTERISTIC descriptor
             **/
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            /**
             * write descriptor
             **/
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Enables or disables notifications on a specified characteristic.
     * @param serviceUuid
     * @param charUuid
     * @param enabled
     */
    public void setCharacteristicNotification(UUID serviceUuid, UUID charUuid, boolean enabled) {
        // Called from onServicesDiscovered; a missing service, characteristic or descriptor just
        // logs and returns, so no notifications arrive and no error is broadcast.
        Log.d(TAG, "setCharacteristicNotification");
        // Check whether or not mBluetoothGatt is null.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Get specified gatt service, check whether or not it is null.
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        // Get specified gatt characteristic, check whether or not it is null.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        // Register this app to get notified when the remote device changes this char.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // Enabling notifications on the remote side requires writing the
        // client characteristic configuration descriptor.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);

        // Check whether or not descriptor is null.
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }

        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // The result of this write is reported through onDescriptorWrite and its
        // DESCRIPTOR_WRITE_COMPLETED broadcast.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * refresh the cached services of the given :class:`BluetoothGatt` instance.
     * @param gatt
     */
    public void refreshDeviceCache(BluetoothGatt gatt)  {
        // Public so clients can force a refresh; reconnect calls it with the newly created handle.
        Log.d(TAG, "refreshDeviceCache");
        // Check whether or not gatt is null.
        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try {
            /*
             * There is a refresh() method in BluetoothGatt class, but it's hidden. We
             * call it using reflection.
             */
            Method refresh = gatt.getClass().getMethod("refresh");
            // getMethod throws NoSuchMethodException rather than returning null when the method is
            // absent; that case lands in the catch below.
            if (refresh != null) {
                refresh.invoke(gatt);
            }
        } catch (Exception e) {
            // Any reflection failure is logged and swallowed, so the cache simply isn't refreshed.
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
