/*
 * A bound Android service that owns one Bluetooth LE GATT connection and turns its asynchronous
 * callbacks into app-wide broadcast intents. A client binds through LocalBinder, calls connect()
 * with a device address, and then listens for action strings such as ACTION_GATT_CONNECTED. On
 * connection the callback starts service discovery. On successful discovery it enables
 * notifications on Global.UUID_TX_CHARACTERISTIC, and incoming values then arrive as
 * ACTION_CHARACTERISTIC_CHANGED broadcasts carrying the raw bytes. The public methods and the GATT
 * callback thread share mBluetoothGatt, mDeviceAddress and the connection flags, so read, write
 * and notify calls only do anything after connect() or reconnect() and before close().
 */
package com.valvito.luxiumApp.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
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
 * Clients get the running instance from LocalBinder.getService() and call its public methods
 * directly, in the same process.
 */
public class BluetoothService1 extends Service {
    private final String TAG = BluetoothService1.class.getSimpleName();

    /**
     * Written only by the GATT callback, on CONNECTED and DISCONNECTED, so it reflects the last
     * reported link state, not the outcome of a connect() call.
     */
    private boolean mConnected = false;
    /**
     * Replaced by connect() and reconnect() and nulled by close(). Every GATT operation below logs
     * and returns early while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by connect() and cleared by close(). reconnect() depends on it to find the device again.
     */
    private String mDeviceAddress;
    private final IBinder mBinder = new LocalBinder();

    // 是否有用戶端 bind 此服務
    private boolean mBind = false;

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isBind() {
        return mBind;
    }

    // 0: connecting, 1: connected, 2: disconnecting, 3: disconnected
    private int mConnectionState = Global.STATE_DISCONNECTED;

    /**
     * Sends an intent with the lamp's address through the service context; receivers branch on
     * the action string and ignore other lamps' addresses.
     */
    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action).putExtra(Global.EXTRA_ADDRESS, mDeviceAddress));
    }

    /**
     * A read, write or change with a null or zero-length value produces no broadcast at all, so
     * receivers waiting for that action hear nothing.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if ((data != null) && (data.length > 0)) {
            final Intent intent = new Intent(action);
            // Receivers read the characteristic bytes back under this exact key.
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    public BluetoothService1() {
    }

    // 類別用於用戶端綁定。
    // BluetoothService 保證其在與其在相同的程式序下運作
    public class LocalBinder extends Binder {
        public BluetoothService1 getService() {
            // 回傳目前 BluetoothService 從而用戶端可以衛存取公開方法
            return BluetoothService1.this;
        }
    }

    /**
     * Every bind sets mBind and returns the same binder object, so all clients share this one
     * service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        mBind = true;
        return mBinder;
    }

    // 在 Activity unbind 時呼叫
    @Override
    public boolean onUnbind(Intent intent) {
        // mBind is cleared on any unbind. With the default Service.onUnbind result (false), a
        // later client gets onBind again rather than onRebind.
        Log.d(TAG, "onUnbind");
        mBind = false;
        return super.onUnbind(intent);
    }

    // 當新用戶端與先前所有用戶端已 unbind 呼叫
    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * These callbacks run on a Bluetooth binder thread, not the main thread. mConnectionState is
     * updated under a lock on this callback object, while mConnected is written without one.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is ignored; only newState chooses the branch and the broadcast.
            if (newState == BluetoothGatt.STATE_CONNECTING) {
                Log.d(TAG, "Connecting to GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTING;
                }
                broadcastUpdate(Global.ACTION_GATT_CONNECTING);
            } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                mConnected = true;
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTED;
                }

                broadcastUpdate(Global.ACTION_GATT_CONNECTED);

                // Attempts to discover services after successful connection.
                if (mBluetoothGatt != null) {
                    // Uses the field rather than the gatt argument, so discovery starts only if
                    // connect() or reconnect() has already stored the handle.
                    mBluetoothGatt.discoverServices();
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
                Log.d(TAG, "Disconnecting from GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTING;
                }
                broadcastUpdate(Global.ACTION_GATT_DISCONNECTING);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                // The GATT handle is kept after a disconnect; only close() or reconnect() releases
                // it.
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
            // A failed discovery sends no broadcast and leaves notifications off.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);
                // This starts the chain that ends in onDescriptorWrite, where
                // ACTION_DESCRIPTOR_WRITE_COMPLETED tells clients the device can now push data.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            // Only successful reads are rebroadcast, together with the value bytes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            // Fires when the remote side confirms the write, which comes later than the queued
            // result returned by writeCharacteristic().
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED,
                        characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // Notifications have no status, so every change with a non-empty value is forwarded.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };

    /**
     * Returns true once the connection attempt is issued, not once the link is up; the real result
     * arrives as a CONNECTED or DISCONNECTED broadcast.
     */
    public boolean connect(final String address) {
        Log.d(TAG, "connect");

        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address string; only
        // null is checked above.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            String deviceNotFound = getString(R.string.device_not_found);
            Log.d(TAG, deviceNotFound);
            return false;
        }
        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // AutoConnect參數設為false，直接連接到已查詢裝置。
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Stored so reconnect() can reach the same device after the link drops.
        mDeviceAddress = address;
        return true;
    }

    /**
     * Requires an earlier connect() with no close() in between, otherwise mDeviceAddress is null
     * and this only logs. It releases the old handle, opens an autoConnect link and then clears
     * the service cache on the new handle.
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");

        if (mDeviceAddress == null) {
            String mBluetoothAddressNull = getString(R.string.bluetooth_address_null);
            Log.d(TAG, mBluetoothAddressNull);
            return;
        }
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }
        // 先關閉舊的連線
        try {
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
        // If connectGatt below throws, the field stays null instead of pointing at the closed
        // handle.
        mBluetoothGatt = null;

        // AutoConnect參數設為true，裝置可用時自動連接。
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        // Called right after connectGatt, so the next discovery reads services from the device
        // rather than from the cached table.
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Asks the stack to drop the link while keeping the handle and address, so reconnect() still
     * works afterwards. The DISCONNECTED broadcast follows asynchronously.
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
     * The finally block clears the handle and address even if close() throws, so after this call
     * reconnect() does nothing and connect() is needed.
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
     * Returns null, not an empty list, when there is no handle. Before discovery completes, the
     * list holds no services yet.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * The result comes back asynchronously as ACTION_CHARACTERISTIC_READ; whether the request was
     * queued is not reported.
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
     * The caller sets the value beforehand. Whether the write was queued is not reported.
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
     * Returns true only if a write was queued, and false if there is no handle, the service or
     * characteristic is missing, or all retries fail.
     */
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUUID, byte[] value) {
        Log.d(TAG, "writeCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        BluetoothGattService mService = mBluetoothGatt.getService(serviceUuid);
        if (mService != null) {
            BluetoothGattCharacteristic characteristic = mService.getCharacteristic(characteristicUUID);
            if (characteristic != null) {
                characteristic.setValue(value);
                boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
                // Decoded with the platform charset for the log line only; the bytes sent are
                // unchanged.
                String data = new String(value);
                Log.d(TAG, "writeCharacteristic value:" + data + " to UUID:" + characteristicUUID.toString() + " status:" + status);

                // 寫入失敗時每 60ms 重寫一次，最多重寫 10 次。
                if (!status) {
                    // The post-decrement allows at most ten retries after the first attempt,
                    // eleven writes in all, blocking the calling thread for up to about 600 ms.
                    // For example, if the third retry succeeds, reSendCount has gone 10→9→8→7 and
                    // the log prints "rewrite times:3".
                    int reSendCount = Global.RESEND_COMMAND_COUNT;
                    while (reSendCount-- > 0 && !status) {
                        try {
                            Thread.sleep(Global.SEND_COMMAND_PERIOD);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        status = mBluetoothGatt.writeCharacteristic(characteristic);
                        Log.d(TAG, "writeCharacteristic value:" + data + " to UUID:" + characteristicUUID.toString()
                                + " status:" + status + " rewrite times:" + (Global.RESEND_COMMAND_COUNT - reSendCount));
                    }
                }
                // Carries the result of the last attempt, so a success on any retry returns true.
                return status;
            } else {
                Log.d(TAG, "GATT characteristic not found.");
                return false;
            }
        } else {
            Log.d(TAG, "GATT service not found.");
            return false;
        }
    }

    /**
     * The client configuration descriptor is written only when the characteristic is the TX one.
     * Any other characteristic is only flagged on the local side.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // This is specific to Gatt Characteristic.
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            // Without this descriptor the remote device is never told to send notifications, so no
            // onCharacteristicChanged calls follow.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor != null) {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            } else {
                Log.d(TAG, "Descriptor not found.");
            }
        }
    }

    /**
     * Resolves the characteristic from the discovered services, so it only finds it after
     * onServicesDiscovered. Unlike the other overload, it writes the descriptor for any
     * characteristic it finds.
     */
    public void setCharacteristicNotification(UUID serviceUuid, UUID characteristicUuid, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        BluetoothGattService mService = mBluetoothGatt.getService(serviceUuid);
        if (mService != null) {
            BluetoothGattCharacteristic characteristic = mService.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

                // The descriptor write completes asynchronously and is reported through
                // onDescriptorWrite.
                BluetoothGattDescriptor mDescriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
                if (mDescriptor != null) {
                    mDescriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(mDescriptor);
                } else {
                    Log.d(TAG, "Descriptor not found.");
                }
            } else {
                Log.d(TAG, "GATT characteristic not found.");
            }
        } else {
            Log.d(TAG, "GATT service not found.");
        }
    }

    /**
     * Clears the device's GATT cache by calling the hidden BluetoothGatt.refresh() method via reflection,
     * so services are discovered again instead of being read from the cache.
     */
    public void refreshDeviceCache(BluetoothGatt gatt) {
        Log.d(TAG, "refreshDeviceCache");
        // A null handle, as after a failed connectGatt, only logs.
        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // getMethod throws NoSuchMethodException when the method is absent, which the catch
            // below logs and ignores, leaving the cache as it was.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");

            if (localMethod != null) {
                // refresh takes no arguments, so invoke is called with only the target object.
                localMethod.invoke(localBluetoothGatt);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

}
