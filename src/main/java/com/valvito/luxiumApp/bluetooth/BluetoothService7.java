/*
 * A bound Android service that owns a single BluetoothGatt connection to a Bluetooth LE device and
 * turns each GATT callback into an app-wide broadcast Intent. Clients bind through LocalBinder,
 * call connect with a device address, and then listen for the ACTION_* broadcasts. A connected
 * event starts service discovery, and a successful discovery enables notifications on Global's TX
 * characteristic in the lamp service. Read, write and notification calls all use the shared
 * mBluetoothGatt field and return early, false or null while it is null, so connect or reconnect
 * must run first. close releases the handle and forgets the address, so reconnect does nothing
 * until connect supplies a new address.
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
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothService7 extends Service {
    private final String TAG = BluetoothService7.class.getSimpleName();
    /**
     * The one live GATT handle. connect and reconnect replace it, close and reconnect null it, and
     * every operation checks it before use.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Last address given to connect. reconnect reuses it and close clears it.
     */
    private String mDeviceAddress;
    /**
     * Set true by the STATE_CONNECTED callback and false by STATE_DISCONNECTED, and exposed
     * through isConnected.
     */
    private boolean mConnected = false;
    private final IBinder mBinder = new LocalBinder();
    /**
     * True from onBind until onUnbind, exposed through isBind.
     */
    private boolean mBind = false;
    /**
     * Uses the local numbering below, not BluetoothProfile's: here CONNECTED is 1, while
     * BluetoothProfile.STATE_CONNECTED is 2, so the two sets cannot be compared directly.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private static final int STATE_CONNECTING = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTING = 2;
    private static final int STATE_DISCONNECTED = 3;

    /**
     * Receivers must register an IntentFilter for these exact strings. Every action except
     * ACTION_CHARACTERISTIC_DATA is sent as an Intent action.
     */
    public final static String ACTION_GATT_CONNECTING = "com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING"; //廣播ACTION_GATT_CONNECTING
    public final static String ACTION_GATT_CONNECTED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED"; //廣播ACTION_GATT_CONNECTED
    public final static String ACTION_GATT_DISCONNECTING = "com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING"; //廣播ACTION_GATT_DISCONNECTING
    public final static String ACTION_GATT_DISCONNECTED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED"; //廣播ACTION_GATT_DISCONNECTED
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"; //廣播ACTION_GATT_SERVICES_DISCOVERED
    public final static String ACTION_DESCRIPTOR_WRITE_COMPLETED = "com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED"; //廣播ACTION_DESCRIPTOR_WRITE_COMPLETED
    public final static String ACTION_CHARACTERISTIC_CHANGED = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED"; //廣播ACTION_CHARACTERISTIC_CHANGED
    public final static String ACTION_CHARACTERISTIC_READ = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ"; //廣播ACTION_CHARACTERISTIC_READ
    public final static String ACTION_CHARACTERISTIC_WRITE_COMPLETED = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED"; //廣播ACTION_CHARACTERISTIC_WRITE_COMPLETED
    /**
     * Not sent as an action: it is the extra key under which the characteristic's byte[] value
     * travels in read, write and change broadcasts.
     */
    public final static String ACTION_CHARACTERISTIC_DATA = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA"; //廣播ACTION_CHARACTERISTIC_DATA

    /**
     * Used for connection, discovery and descriptor events, which carry no payload.
     */
    private void broadcastUpdate(final String action) { //廣播
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts only when the characteristic holds at least one byte, so a null or zero-length
     * value produces no event at all.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) { //廣播
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final Intent intent = new Intent(action);
            intent.putExtra(ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    /**
     * GATT callback; broadcasts connection state changes and characteristic data.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Maps the platform's newState onto the local state constants and sends the matching
            // broadcast. The four branches cover the four BluetoothProfile states.
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "Connecting to GATT server.");
                // The lock is the callback object itself, so any code that reads mConnectionState
                // must hold the same monitor to see a consistent value.
                synchronized (mGattCallback) {
                    mConnectionState = STATE_CONNECTING;
                }
                broadcastUpdate(ACTION_GATT_CONNECTING);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                mConnected = true;
                synchronized (mGattCallback) {
                    mConnectionState = STATE_CONNECTED;
                }
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts as soon as the link is up so that onServicesDiscovered can
                // enable notifications. The field is null-checked because close or reconnect may
                // have cleared it before this callback runs.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "Disconnecting from GATT server.");
                synchronized (mGattCallback) {
                    mConnectionState = STATE_DISCONNECTING;
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTING);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                mConnected = false;
                synchronized (mGattCallback) {
                    mConnectionState = STATE_DISCONNECTED;
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                // The descriptor write started here ends in onDescriptorWrite, which sends
                // ACTION_DESCRIPTOR_WRITE_COMPLETED. On a non-success status no broadcast is sent
                // and notifications stay off.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Sent through the payload overload, so a successful read of an empty value is not
                // broadcast.
                broadcastUpdate(ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The broadcast carries the characteristic's value as it stood after the write.
                broadcastUpdate(ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // Device notifications arrive here with no status argument. The new value goes out
            // under the ACTION_CHARACTERISTIC_DATA extra.
            broadcastUpdate(ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };


    public String getDeviceAddress() { //get mDeviceAddress
        return mDeviceAddress;
    }

    public boolean isConnected() { //return mConnected
        return mConnected;
    }

    public boolean isBind() { //return mBind
        return mBind;
    }


    /**
     * In-process binder: getService hands bound clients this service instance, so they call its
     * methods directly and not through IPC.
     */
    public class LocalBinder extends Binder {
        //return BluetoothService7
        public BluetoothService7 getService() {
            return BluetoothService7.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) { //Override onBind function
        Log.d(TAG, "onBind");
        mBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) { //Override onUnbind function
        Log.d(TAG, "onUnbind");
        mBind = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) { //Override onRebind function
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * call connectGatt to connect Bluetooth Low Energy device
     */
    public boolean connect(final String bluetoothDeviceAddress) {
        Log.d(TAG, "connect");
        // Returns true once connectGatt has been requested, not when the link is up. The real
        // outcome arrives later as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
        if (bluetoothDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // exception is not caught here.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);
        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }
        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // autoConnect false makes a direct connection attempt to the device.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mDeviceAddress = bluetoothDeviceAddress; //record mDeviceAddress
        return true;
    }

    /**
     * call connectGatt to reconnect Bluetooth Low Energy device
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");
        // Rebuilds the connection from the stored address. The old handle is disconnected and
        // closed, with any exception only logged. A new handle is opened with autoConnect true, so
        // the platform links up whenever the device comes into range.
        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        // Cleared before the new connectGatt call so that a closed handle is never left in the
        // field.
        mBluetoothGatt = null;

        mBluetoothGatt = device.connectGatt(this, true, mGattCallback); //true for auto-connect
        // Runs on the new handle so that the next discovery reads the device's services afresh and
        // does not reuse cached ones.
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * call disconnect to disconnect Bluetooth Low Energy device
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Keeps both the handle and the address. STATE_DISCONNECTED arrives later through the
        // callback, and close must still be called to release the handle.
        mBluetoothGatt.disconnect();
    }

    /**
     * call close to close Bluetooth Low Energy device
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
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            // The finally block clears both fields even if close throws. Afterwards reconnect
            // returns early until connect is called again.
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    /**
     * call getServices to getSupportedGattServices
     * @return getServices from BluetoothGatt
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }
        // The platform fills this list only after service discovery has finished, so it is empty
        // before ACTION_GATT_SERVICES_DISCOVERED.
        return mBluetoothGatt.getServices();
    }

    /**
     * call readCharacteristic to readCharacteristic
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "readCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Asynchronous: the value comes back through onCharacteristicRead as
        // ACTION_CHARACTERISTIC_READ. The platform call's boolean result is not returned.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * call writeCharacteristic to writeCharacteristic
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Sends the characteristic with whatever value the caller already set on it. Completion is
        // reported as ACTION_CHARACTERISTIC_WRITE_COMPLETED.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * call writeCharacteristic to writeCharacteristic
     * @param serviceUUID service UUID
     * @param characteristicUUID characteristic UUID
     * @param value to write characteristic
     * @return writeCharacteristic success or fail
     */
    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        // Each lookup failure logs a message and returns false, so false can mean no connection,
        // no such service, no such characteristic, or a write that was never accepted.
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

        boolean chk = false;
        characteristic.setValue(value);
        // The platform returns false when it cannot queue the write, for example while another
        // GATT operation is still pending.
        chk = mBluetoothGatt.writeCharacteristic(characteristic);
        String sValue = new String(value);
        Log.d(TAG,"writeCharacteristic value:" + sValue + " to UUID:" + characteristicUUID.toString()  + " status:" + chk);
        // One first attempt plus up to ten retries makes at most 11 attempts, sleeping 60 ms
        // before each retry. The loop blocks the calling thread for that time.
        long ReWriteSleep = Global.SEND_COMMAND_PERIOD;
        int ReWriteMax = Global.RESEND_COMMAND_COUNT;
        for (int i = 0; (i < ReWriteMax) && !chk; i++) { //ReWriteSleep * ReWriteMax = 60 * 10 = 600ms 可調整
            try {
                Thread.sleep(ReWriteSleep);
            } catch (InterruptedException e) {
                // An interrupted sleep only prints the trace, and the next attempt runs at once.
                e.printStackTrace();
            }
            chk = mBluetoothGatt.writeCharacteristic(characteristic);
            Log.d(TAG,"writeCharacteristic value:" + sValue + " to UUID:" + characteristicUUID.toString()  + " status:" + chk + " rewrite times:" + (i + 1));
        }
        // True means the platform accepted the write. The device's confirmation arrives later
        // through onCharacteristicWrite.
        return chk;
    }

    /**
     * call setCharacteristicNotification to setCharacteristicNotification;
     * for Global.UUID_TX_CHARACTERISTIC the client characteristic config descriptor is also written.
     * @param characteristic to setCharacteristicNotification
     * @param enabled enable or disable
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Enables delivery to onCharacteristicChanged on this side. Only the TX characteristic
        // also has its config descriptor written to the device.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }
            // Writing this descriptor makes the device start sending notifications. The result
            // arrives in onDescriptorWrite.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * call setCharacteristicNotification to setCharacteristicNotification
     * and write the client characteristic config descriptor.
     * @param serviceUUID service UUID
     * @param characteristicUUID characteristic UUID
     * @param enabled enable or disable
     */
    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // This UUID-based form is the one onServicesDiscovered uses. Every missing piece, from
        // connection to descriptor, logs and returns without writing anything.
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
        // Runs for any characteristic found, then always writes the client characteristic config
        // descriptor when it exists.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * refresh device cache via the hidden BluetoothGatt.refresh method
     * @param gatt
     */
    public void refreshDeviceCache(BluetoothGatt gatt) {
        // Looks up and invokes a public no-argument refresh method on the handle by reflection.
        // Its boolean result is ignored.
        Log.d(TAG, "refreshDeviceCache");
        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // When the method cannot be found or invoked, the exception is caught just below,
            // logged and printed, so the call never fails outward.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                localMethod.invoke(localBluetoothGatt);
            }
        } catch (Exception localException) {
            Log.d(TAG, localException.getMessage());
            localException.printStackTrace();
        }
    }
}
