/*
 * Runs a bound Android service that owns one Bluetooth LE GATT client for a single device and
 * sends every connection and data event back to the app as broadcast intents. Clients bind, get
 * the service instance through LocalBinder, call connect or reconnect, and then issue reads,
 * writes and notification requests on the shared mBluetoothGatt. Results arrive on mGattCallback.
 * Once services are discovered, it turns on notifications for the TX characteristic of the lamp
 * service by itself. The callback then relays reads, write completions and notifications through
 * broadcastUpdate. close must be called to release the client and forget the address.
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

public class BluetoothService12 extends Service {
    private final String TAG = BluetoothService12.class.getSimpleName();

    /**
     * Address of the last device passed to connect; reconnect reads it and close clears it.
     */
    private String mDeviceAddress;
    /**
     * The single active GATT client; every operation returns early while it is null, connect and
     * reconnect replace it, and close nulls it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Written only from the connection callback, so it lags behind calls to connect or disconnect
     * until the stack reports the new state.
     */
    private boolean mConnected = false;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Tracks whether a client is bound; set in onBind and cleared in onUnbind.
     */
    private boolean mBind = false;
    // 0: connecting, 1: connected, 2: disconnecting, 3: disconnected
    private int mConnectionState = Global.STATE_DISCONNECTED;

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * Sends nothing when the characteristic value is null or zero-length, so an empty read or
     * notification produces no intent at all.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final Intent intent = new Intent(action);
            // The raw bytes travel under this fixed extra key, which receivers must use to read
            // them back.
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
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

    /**
     * Returns the outer service itself, so bound clients in the same process call its public
     * methods directly instead of going through IPC.
     */
    public class LocalBinder extends Binder {
        public BluetoothService12 getService() {
            return BluetoothService12.this;
        }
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
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Returns true as soon as the connection attempt is queued, not when it succeeds; the real
     * outcome arrives later through onConnectionStateChange broadcasts.
     */
    public boolean connect(final String deviceAddress) {
        Log.d(TAG, "connect");

        if (deviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // autoConnect is false here, so this is a direct attempt to reach a device in range now,
        // unlike the background attempt reconnect makes.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // The address is stored only after connectGatt has been called, so a failed lookup above
        // leaves the previous address in place.
        mDeviceAddress = deviceAddress;

        return true;
    }

    /**
     * Reuses the address saved by connect, so it does nothing after close or before any successful
     * connect call.
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");

        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }

        final BluetoothDevice mDevice = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (mDevice == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }

        /*
            BLE device will connect automatically anytime it gets in connection range.
            true: It will not connect if device out of range but will connect when it will come into range.
        */
        try {
            // The old client is disconnected and then closed before a new one is created. Any
            // exception is only logged, so the new connection below is still opened even if the
            // teardown fails.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            if (e instanceof DeadObjectException) {
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        mBluetoothGatt = null;
        mBluetoothGatt = mDevice.connectGatt(this, true, mGattCallback);

        // Runs on the new client right after it is created, so the stack's cached service table is
        // dropped before discovery and services are read fresh from the device.
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Keeps the GATT object alive, so close is still needed to release it; the disconnected state
     * is reported later through the callback.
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
     * The finally block clears both fields even if close throws, so afterwards reconnect has no
     * address and a fresh connect is required.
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
            if (e instanceof DeadObjectException) {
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
     * Returns null when no client exists; the list is only filled once onServicesDiscovered has
     * reported success.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * Starts an asynchronous read; the value comes back through onCharacteristicRead as a read
     * broadcast.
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
     * The caller must set the characteristic value beforehand; whether the write started is not
     * reported back.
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
     * Write value to GATT characteristic
     *
     * @param SERVICE_UUID        UUID of service
     * @param CHARACTERISTIC_UUID UUID of characteristic
     * @param value               value to write
     * @return true if the write was started, otherwise false
     */
    public boolean writeCharacteristic(final UUID SERVICE_UUID, final UUID CHARACTERISTIC_UUID, final byte[] value) {
        Log.d(TAG, "writeCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        // Looks up the service and then the characteristic by UUID and returns false if either is
        // absent, which is always the case before service discovery has finished.
        final BluetoothGattService service = mBluetoothGatt.getService(SERVICE_UUID);
        if (service == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }
        // set local byte array value
        characteristic.setValue(value);
        // whether the write operation was started
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);

        // Decodes the bytes with the platform default charset only to build the log line; the
        // bytes sent are not changed.
        String STRBuff = new String(value);
        Log.d(TAG, "writeCharacteristic value:" + STRBuff + " to UUID:"
                + CHARACTERISTIC_UUID.toString() + " status:" + status);

        // A false start is retried up to 10 more times, 60 ms apart, blocking the calling thread.
        // For example, if the first try fails and retries 1 to 3 fail but retry 4 succeeds, the
        // method returns true after about 240 ms of sleeping. If every retry fails, it returns
        // false after about 600 ms.
        int times = 0;
        while ((status == false) && (times < Global.RESEND_COMMAND_COUNT)) {
            times++;

            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The value was set once above, so every retry sends the same bytes.
            status = mBluetoothGatt.writeCharacteristic(characteristic);

            Log.d(TAG, "writeCharacteristic value:" + STRBuff + " to UUID:"
                    + CHARACTERISTIC_UUID.toString() + " status:" + status + " rewrite times:" + times);
        }

        // True only means a write was queued; its completion is reported in onCharacteristicWrite.
        return status;
    }

    /**
     * Local notification routing is switched for any characteristic, but the descriptor is written
     * only when the characteristic is the TX characteristic.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (!characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            return;
        }

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }
        // The descriptor is given the enable or disable value, as enabled holds; the descriptor
        // write is confirmed in onDescriptorWrite.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * With write descriptor enable can get notify
     *
     * @param SERVICE_UUID        UUID of service
     * @param CHARACTERISTIC_UUID UUID of characteristic
     * @param enabled             true: enable, false: disable
     */
    public void setCharacteristicNotification(final UUID SERVICE_UUID, final UUID CHARACTERISTIC_UUID, final boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Unlike the overload above, this one finds the characteristic itself and writes the
        // descriptor for any characteristic that has one, returning quietly if the service,
        // characteristic or descriptor is missing.
        BluetoothGattService service = mBluetoothGatt.getService(SERVICE_UUID);
        if (service == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Forces a re-discovery of any services offered by the remote peripheral.
     *
     * @param gatt API BluetoothGatt
     */
    public void refreshDeviceCache(final BluetoothGatt gatt) {
        Log.d(TAG, "refreshDeviceCache");

        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try {
            // refresh is not part of the public BluetoothGatt API, so it is reached through
            // reflection. Any failure, such as the method not existing, is logged and otherwise
            // ignored.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // The status argument is not checked; only newState drives the stored code (0 connecting
        // to 3 disconnected) and the broadcast that is sent.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "Connecting to GATT server.");

                // The connection state code is written while holding the callback object's lock,
                // so other code must lock mGattCallback to read it consistently.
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
                    // Discovery uses the field rather than the gatt argument, so it is skipped if
                    // close has already nulled the field.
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

        // On success, the service broadcast goes out first and then TX notifications are enabled
        // automatically, so clients need not request them; failures only log the status.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status:" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);

                setCharacteristicNotification(Global.UUID_LAMP_SERVICE,
                        Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        // Forwards successful reads; failed reads produce no broadcast, so receivers cannot tell a
        // failure from a read that never finished.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d(TAG, "onCharacteristicRead status:" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        // Fires once per queued write, including each write issued by the retry loop that actually
        // started.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.d(TAG, "onCharacteristicWrite status:" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
            }
        }

        // Success here, after the automatic TX setup, means notifications from the device will now
        // arrive.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        // Incoming notifications carry no status, so every non-empty value is forwarded, and an
        // empty value is dropped inside broadcastUpdate.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");

            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };
}
