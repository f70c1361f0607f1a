/*
 * A bound Android service that owns one Bluetooth LE GATT connection and passes its events to the
 * rest of the app as broadcast Intents. A client binds, gets the instance through LocalBinder and
 * calls connect with a device address. The Bluetooth stack then reports through mGattCallback,
 * which updates mConnected and mConnectionState, starts service discovery once connected, and
 * turns on notifications for the lamp service's TX characteristic once discovery succeeds. Reads,
 * writes and notification setup all go through the single mBluetoothGatt field, which connect and
 * reconnect replace and close clears along with mDeviceAddress.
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

public class BluetoothService5 extends Service {
    private final String TAG = "BluetoothService5";

    /**
     * Set true only on STATE_CONNECTED and false only on STATE_DISCONNECTED in the callback, so it
     * stays false after connect returns until the stack reports the link.
     */
    private boolean mConnected = false;
    public String getDeviceAddress() { return mDeviceAddress; }
    public boolean isConnected() { return mConnected; }
    private final IBinder mBinder = new LocalBinder();

    /**
     * onUnbind returns the base Service result, which is false, so a later bind comes through
     * onBind again rather than onRebind, and that sets this back to true.
     */
    private boolean mBind = false;
    public boolean isBind() { return mBind; }

    // Local connection state: 0 connecting, 1 connected, 2 disconnecting, 3 disconnected.
    private int mConnectionState = Global.STATE_DISCONNECTED;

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
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Hands back the service object itself, so callers in the same process call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService5 getService() {
            return BluetoothService5.this;
        }
    }

    /**
     * Returning true only means the connection request was made; the outcome arrives later in
     * onConnectionStateChange. Global.gBluetoothAdapter must already be set before this is called.
     */
    public boolean connect(final String address) {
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
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Kept so reconnect can rebuild the connection without the caller passing the address
        // again.
        mDeviceAddress = address;

        return true;
    }

    /**
     * Tears down the current GATT client and opens a new one to the stored address with
     * autoConnect set to true, so the stack keeps trying while the device is out of range.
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

        // Errors from the old client, such as a DeadObjectException, are logged and swallowed so
        // they never stop the new connection from being made.
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception ex) {
            if (ex instanceof DeadObjectException) {
                // the remote Bluetooth process has died
            }
            Log.d(TAG, String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }

        // Cleared even when close threw, so the old client is not used again.
        mBluetoothGatt = null;
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);//if disconnected, automatically reconnect.
        // Runs on the new client straight after connectGatt, so the cached service list is dropped
        // before discovery.
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Only asks the stack to drop the link; the client object and address stay, so close is still
     * needed to release them.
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
     * The finally block clears both fields even if close throws, so later calls hit the null
     * guards and reconnect finds no address.
     */
    public void close() {
        Log.d(TAG, "close");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try {
            mBluetoothGatt.close();
        } catch (Exception ex) {
            if (ex instanceof DeadObjectException) {
                // the remote Bluetooth process has died
            }
            Log.d(TAG, String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        } finally {
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    /**
     * Returns null when there is no client; the list is only filled in after
     * ACTION_GATT_SERVICES_DISCOVERED has been broadcast.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }
        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
        return gattServices;
    }

    /**
     * The value arrives asynchronously in onCharacteristicRead, which broadcasts it only if the
     * read succeeded and the value is non-empty.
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
     * Finds the service and characteristic among the discovered services, sets the value and asks
     * for a write. False means no client, a missing service or characteristic, or every attempt
     * refused. True means only that the write was queued; completion comes through
     * onCharacteristicWrite.
     */
    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        characteristic.setValue(value);
        boolean writeStatus = mBluetoothGatt.writeCharacteristic(characteristic);

        // Decoded with the platform default charset only for the log line.
        String data = new String(value);
        Log.d(TAG, "writeCharacteristic value:" + data + " to UUID:" + characteristicUUID.toString() + " status:" + writeStatus);
        int maxRewriteTimes = Global.RESEND_COMMAND_COUNT;
        int rewriteTimes = 0;
        // The check runs before the decrement, so counter values 10 down to 1 pass: at most one
        // first try plus ten retries, 60 ms apart, blocking the calling thread for up to about 600
        // ms. An interrupt is logged and the loop goes on.
        while (!writeStatus && maxRewriteTimes-- > 0) {
                try {
                    Thread.sleep(Global.SEND_COMMAND_PERIOD);// wait a little before retrying the write
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            writeStatus = mBluetoothGatt.writeCharacteristic(characteristic);
            Log.d(TAG, "writeCharacteristic value:" + data + " to UUID:" + characteristicUUID.toString() + " status:" + writeStatus +" rewrite times:"+(++rewriteTimes));
        }

        return writeStatus;
    }

    /**
     * Always sets the local notification flag, but writes the configuration descriptor only when
     * the characteristic is the TX characteristic; for any other characteristic only the local
     * flag changes.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (Global.UUID_TX_CHARACTERISTIC.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }

            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Looks the characteristic up by UUID and writes its configuration descriptor whatever
     * characteristic it is; onServicesDiscovered calls this, and the result comes back in
     * onDescriptorWrite.
     */
    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }

        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    private String mDeviceAddress;


    private BluetoothGatt mBluetoothGatt;

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Maps each profile state to the matching mConnectionState value and broadcast; the
            // status argument is not checked.
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "Connecting to GATT server.");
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
                if (mBluetoothGatt != null) {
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

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status:" + status);
            // A failed discovery is only logged; nothing retries it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);

                // Discovery is done, so the lamp service can now be found by UUID; the data the
                // device sends then arrives through onCharacteristicChanged.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Passes the characteristic so its bytes go out as an extra; empty values are
                // dropped by the helper.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Carries no data, so receivers cannot tell which descriptor was written.
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // Sent for every notification from a characteristic whose notifications were turned
            // on, with its latest bytes attached.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };

    /**
     * Sends an implicit broadcast, so any receiver registered for the action gets it.
     */
    private void broadcastUpdate(final String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * A null or zero-length value sends nothing, so, for example, writing an empty array never
     * produces a WRITE_COMPLETED broadcast.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Only broadcast when the characteristic carries data.
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            Intent intent = new Intent(action);
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    /**
     * If the method is missing or fails, the reflection exception is caught and logged, and the
     * cached services stay as they were.
     */
    public void refreshDeviceCache(BluetoothGatt gatt){
        Log.d(TAG, "refreshDeviceCache");
        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // BluetoothGatt.refresh() is hidden, so call it through reflection.
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(localBluetoothGatt);
            }
        } catch (Exception ex) {
            Log.d(TAG, String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }
    }

}
