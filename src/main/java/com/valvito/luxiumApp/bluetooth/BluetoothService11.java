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
 * Bound service that owns one BluetoothGatt at a time and reports every GATT event to the UI as a
 * broadcast Intent, so listeners register receivers for the ACTION_ strings below instead of
 * holding callbacks.
 */
public class BluetoothService11 extends Service {
    private final String TAG = BluetoothService11.class.getSimpleName();
    private BluetoothGatt mBluetoothGatt; // BLE related
    private String mDeviceAddress;
    private boolean mConnected = false;

    private final IBinder mBinder = new LocalBinder();
    private boolean mBind = false; // Keep track in which place we've bind.


    /**
     * Binder for local clients only: getService hands back this service instance directly, so
     * callers run its methods in the app's own process.
     */
    public class LocalBinder extends Binder {
        public BluetoothService11 getService() {
            return BluetoothService11.this;
        }
    }

    /**
     * Guarded by mGattCallback's monitor in every write below. mConnected is the flag exposed
     * through isConnected().
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private static final int STATE_CONNECTING = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTING = 2;
    private static final int STATE_DISCONNECTED = 3;
    public final static String ACTION_GATT_CONNECTING =
            Global.ACTION_GATT_CONNECTING;
    public final static String ACTION_GATT_CONNECTED =
            Global.ACTION_GATT_CONNECTED;
    public final static String ACTION_GATT_DISCONNECTING =
            Global.ACTION_GATT_DISCONNECTING;
    public final static String ACTION_GATT_DISCONNECTED =
            Global.ACTION_GATT_DISCONNECTED;
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            Global.ACTION_GATT_SERVICES_DISCOVERED;
    public final static String ACTION_CHARACTERISTIC_READ =
            Global.ACTION_CHARACTERISTIC_READ;
    public final static String ACTION_CHARACTERISTIC_WRITE_COMPLETED =
            Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED;
    public final static String ACTION_DESCRIPTOR_WRITE_COMPLETED =
            Global.ACTION_DESCRIPTOR_WRITE_COMPLETED;
    public final static String ACTION_CHARACTERISTIC_CHANGED =
            Global.ACTION_CHARACTERISTIC_CHANGED;
    /**
     * Extra key, not an action: it carries the raw characteristic bytes on READ, WRITE_COMPLETED
     * and CHANGED broadcasts.
     */
    public final static String ACTION_CHARACTERISTIC_DATA =
            Global.ACTION_CHARACTERISTIC_DATA;

    // Implements callback methods for GATT events that the app cares about. For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked, so a failed connect that ends in
            // STATE_DISCONNECTED is reported the same way as a normal disconnect.
            if(newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "Connecting to GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = STATE_CONNECTING;
                }
                // Notifying the registered UI for connecting progress.
                broadcastUpdate(ACTION_GATT_CONNECTING);
            } else if(newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server."); // newState == BluetoothProfile.STATE_CONNECTED
                mConnected = true;
                synchronized (mGattCallback) {
                    mConnectionState = STATE_CONNECTED;
                }
                // Notifying the registered UI that we have connected.
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Attempts to discover services after successful connection.
                if(mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
            } else if(newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "Disconnecting from GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = STATE_DISCONNECTING;
                }
                // Notifying the registered UI for disconnecting progress.
                broadcastUpdate(ACTION_GATT_DISCONNECTING);
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {// (newState == BluetoothProfile.STATE_DISCONNECTED)
                Log.i(TAG, "Disconnected from GATT server.");
                mConnected = false;
                synchronized (mGattCallback) {
                    mConnectionState = STATE_DISCONNECTED;
                }
                // Notifying the registered UI that we have disconnected.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status:" + status);
            // Notifying the registered UI that services were discovered.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // Listeners hear about discovery before the notification descriptor write is
                // queued. The descriptor result arrives later as
                // ACTION_DESCRIPTOR_WRITE_COMPLETED.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                // Subscribes to the lamp's TX characteristic right after discovery, so incoming
                // device data shows up as ACTION_CHARACTERISTIC_CHANGED without the UI asking.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            // Notifying the registered UI that characteristic/descriptor has good data read.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            // Notifying the registered UI that characteristic/descriptor has been written.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_CHARACTERISTIC_WRITE_COMPLETED,
                        characteristic);
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            // Notifying the registered UI that characteristic/descriptor has been written.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // Notifying the registered UI that characteristic/descriptor has data changed.
            broadcastUpdate(ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Broadcasts the raw characteristic value, if any.
        final byte[] data = characteristic.getValue();
        // Null or zero-length values send no Intent, so every broadcast that carries
        // ACTION_CHARACTERISTIC_DATA has at least one byte.
        if (data != null && data.length > 0) {
            final Intent intent = new Intent(action);
            intent.putExtra(ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    public String getDeviceAddress(){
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
        // Set on the first bind and cleared when all clients have unbound, because Android calls
        // onBind and onUnbind once per Intent, not once per client.
        mBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        mBind = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     *        is reported asynchronously through the
     *        {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *        callback.
     */
    public boolean connect(final String address) {
        // Returns true as soon as the request is handed to the stack. Success or failure of the
        // link comes later through onConnectionStateChange.
        Log.d(TAG, "connect");
        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }
        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback); // Connect to the GATT server on the device.
        mDeviceAddress = address;

        return true;
    }

    public void reconnect() {
        Log.d(TAG, "reconnect");
        // After close() the address is null, so reconnect() does nothing until connect() has been
        // called again.
        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }
        // The old handle is disconnected and closed first, so its callbacks stop before a second
        // GATT client is opened for the same device. A DeadObjectException here means the
        // Bluetooth process has died; it is logged and the code carries on.
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch(Exception e) {
            if (e instanceof DeadObjectException) {
                // What can we do? Reboot phone?
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        mBluetoothGatt = null;
        // Reconnect with the autoConnect parameter set to true.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback); // Connect to the GATT server on the device.
        // Clears the cached service table on the new handle, so the services discovered after the
        // link comes up are read fresh from the device.
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Only disconnects. The handle stays open for reuse, and close() must still be called to
        // release it.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        Log.d(TAG, "close");
        // After using a given BLE device, the app must call this method to ensure resources are
        // released properly.
        if(mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // The finally block clears the handle and the address even if close throws, so every later
        // call hits the null checks instead of a dead handle.
        try {
            mBluetoothGatt.close();
        } catch(Exception e) {
            if (e instanceof DeadObjectException) {
                // What can we do? Reboot phone?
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
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when no GATT handle exists. Callers must check for
        // both.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(
     * android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int) }
     * callback.
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "readCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Synchronous convenience write. It returns false when the service or characteristic is
     * missing from the discovered table, which happens before discovery has finished.
     */
    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] dataArray) {
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if(service == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }
        characteristic.setValue(dataArray);
        // writeCharacteristic returns false while another GATT operation is still in flight,
        // because the stack runs one operation at a time. That is what the retry loop below waits
        // out.
        boolean writeStatus = mBluetoothGatt.writeCharacteristic(characteristic);
        // Decoded with the platform default charset. Used for the log line only.
        String dataString = new String(dataArray);
        Log.d(TAG, "writeCharacteristic value:" + dataString + " to UUID:"
                + characteristicUUID.toString() + " status:" + writeStatus);

        // Retry a failed write up to 10 times.
        int retry = Global.RESEND_COMMAND_COUNT;
        // At most 10 retries spaced 60 ms apart, so a caller can be blocked for about 600 ms plus
        // the call time. Do not call this from the main thread. The log count is 10 - retry: after
        // the first retry, retry is 9, so it prints 1.
        while (writeStatus == false && retry-- > 0) {
            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeStatus = mBluetoothGatt.writeCharacteristic(characteristic);
            Log.d(TAG, "writeCharacteristic value:" + dataString + " to UUID:"
                    + characteristicUUID.toString() + " status:" + writeStatus
                    + " rewrite times:" + (Global.RESEND_COMMAND_COUNT - retry));
        }

        return writeStatus;
    }

    /**
     * Enables or disables notification on a give characteristic.
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // This call only routes notifications locally. The peripheral sends them only after its
        // client configuration descriptor has been written, which happens below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // Only the TX characteristic gets its descriptor written here. For any other
        // characteristic this overload changes local routing only.
        if(characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            // Note: If you don't enable notifications for a characteristic,
            // you won't receive notifications when the characteristic changes on the peripheral side
            // This descriptor belongs to given characteristic, so it's chained.
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }
            // Writes the enable or disable value, as enabled says.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID,
                                              boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if(service == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }
        // Same two steps as the overload above: local routing first, then the descriptor write
        // that the peripheral acts on. Both follow enabled.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // Note: If you don't enable notifications for a characteristic,
        // you won't receive notifications when the characteristic changes on the peripheral side
        // This descriptor belongs to given characteristic, so it's chained.
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // The return value is ignored. If another GATT operation is in flight, this write can be
        // refused without any log entry.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    // Clears the cached GATT services through the hidden BluetoothGatt.refresh() method.
    public void refreshDeviceCache(BluetoothGatt mBluetoothGatt){
        Log.d(TAG, "refreshDeviceCache");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try {
            // refresh() is not public API and is called by reflection. If the method does not
            // exist, the exception is caught and logged, and no cache is cleared.
            Method localMethod = mBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(mBluetoothGatt);
            }
        } catch (Exception localException) {
            Log.d(TAG, localException.getMessage());
            localException.printStackTrace();
        }
    }
}
