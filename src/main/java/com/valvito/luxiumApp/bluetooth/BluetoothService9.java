/*
 * Runs an Android bound service that holds at most one BLE GATT client and turns its callbacks
 * into broadcast intents that carry the device address and, where present, characteristic bytes. A
 * client binds through LocalBinder and calls connect or reconnect. The connected callback then
 * starts service discovery, and a successful discovery enables notifications on the lamp's TX
 * characteristic by writing its client configuration descriptor. The fields mBluetoothGatt,
 * mDeviceAddress and mConnected are shared between caller methods and the GATT callback, and
 * close() clears all three.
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
 * Callers reach this service only through the binder and its public methods.
 */
public class BluetoothService9 extends Service {
    private final String TAG = "BluetoothService9";

    /**
     * The one current GATT client. It is null before connect, and close() sets it back to null.
     * connect and reconnect replace it, and every operation method checks it first.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set from the connected and disconnected callbacks and cleared by close(). isConnected
     * reports it.
     */
    private boolean mConnected = false;
    /**
     * Set by connect, reused by reconnect and cleared by close(). Every broadcast carries it, so
     * events that arrive after close() carry a null address.
     */
    private String mDeviceAddress;

    private final IBinder mBinder =  new LocalBinder();
    /**
     * True from onBind until onUnbind.
     */
    private boolean mBind = false;

    /** BLE connection state */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * These are this class's own codes, not the BluetoothProfile values. onConnectionStateChange
     * translates between them, and those writes happen under a lock on mGattCallback.
     */
    private static final int STATE_CONNECTING = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTING = 2;
    private static final int STATE_DISCONNECTED = 3;

    /**
     * Implements callback methods for GATT events that the app cares about.
     * For example, connection change and services discovered.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                // The new state is taken from newState alone. A value that matches none of the
                // four branches changes nothing and sends no broadcast.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // New connection state.
                    if (newState == BluetoothProfile.STATE_CONNECTING) {
                        Log.d(TAG, "Connecting to GATT server.");
                        synchronized (mGattCallback){
                            mConnectionState = STATE_CONNECTING;
                        }
                        broadcastUpdate(Global.ACTION_GATT_CONNECTING);
                    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "Connected to GATT server.");
                        mConnected = true;
                        synchronized (mGattCallback){
                            mConnectionState = STATE_CONNECTED;
                        }
                        broadcastUpdate(Global.ACTION_GATT_CONNECTED);
                        // Attempts to discover services after successful connection.
                        if(mBluetoothGatt != null){
                            mBluetoothGatt.discoverServices();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                        Log.d(TAG, "Disconnecting from GATT server.");
                        synchronized (mGattCallback){
                            mConnectionState = STATE_DISCONNECTING;
                        }
                        broadcastUpdate(Global.ACTION_GATT_DISCONNECTING);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i(TAG, "Disconnected from GATT server.");
                        mConnected = false;
                        synchronized (mGattCallback){
                            mConnectionState = STATE_DISCONNECTED;
                        }
                        broadcastUpdate(Global.ACTION_GATT_DISCONNECTED);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.d(TAG, "onServicesDiscovered status:"+status);
                    // On success the discovery broadcast goes out first, then notifications are
                    // enabled on the lamp TX characteristic. That descriptor write later produces
                    // onDescriptorWrite, which sends ACTION_DESCRIPTOR_WRITE_COMPLETED. A failed
                    // discovery sends nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);
                        setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.d(TAG, "onCharacteristicRead status:"+status);
                    // A failed read sends no broadcast, so a listener waiting for the result hears
                    // nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.d(TAG, "onCharacteristicWrite status:"+status);
                    // The broadcast carries whatever value the characteristic object holds after
                    // the write.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.d(TAG, "onDescriptorWrite status:"+status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Notifications are forwarded without a status, but broadcastUpdate drops any
                    // notification whose value is empty.
                    Log.d(TAG, "onCharacteristicChanged");
                    // notification
                    broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
                }
            };

    /**
     * Sends an action with the lamp's address to any registered receiver.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * The bytes go under the Global.ACTION_CHARACTERISTIC_DATA key. When the value is null or has
     * length 0, no intent is sent at all, so an empty notification produces no broadcast.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    /**
     * Hands the binding client this same instance, so it calls the public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService9 getService() {
            return BluetoothService9.this;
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

    // BindingがBindServiceを呼んだ時に呼び出される
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Every bind returns the same binder object.
        mBind = true;
        return mBinder;
    }

    // BindingがunbindServiceを呼んだ時に呼び出される
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        mBind = false;
        // Service.onUnbind returns false by default, so a later bindService goes through onBind
        // again, which sets mBind back to true.
        return super.onUnbind(intent);
    }

    // onUnbind後に再びbindServiceが呼ばれた時に呼び出される
    @Override
    public void onRebind(Intent intent) {
        // mBind is left as it is here.
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        Log.d(TAG, "connect");
        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        // Uses the adapter shared in Global. getRemoteDevice throws IllegalArgumentException for a
        // malformed address instead of returning null, and that exception is not caught here.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // With autoConnect false, this makes a direct connection attempt.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // This must come after close(), because close() sets mDeviceAddress to null.
        mDeviceAddress = address;

        return true;
    }

    /**
     * Reopens a client to the stored address. It tears down the old client, connects with
     * autoConnect true, then refreshes the new client's service cache. Unlike close(), it keeps
     * mDeviceAddress and mConnected, so it needs a connect that no close() has followed.
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");
        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }

        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }

        // Any exception from the teardown is logged, and the method goes on to open the new client
        // anyway.
        try {
            if(mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        }catch (Exception e) {
            if( e instanceof DeadObjectException ){
                // the remote device is gone; handled like any other failure
            }

            Log.d(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        mBluetoothGatt = null;

        // With autoConnect true, the stack keeps the request open and connects when the device
        // becomes available.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);

        // The refresh runs on the new client right after connectGatt, before any services are
        // discovered on it.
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
        // The client stays assigned after this call, so close() is still needed to release it once
        // the disconnected event arrives.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        Log.d(TAG, "close");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // The finally block resets the fields even when close throws. A later connect therefore
        // always starts from a null client.
        try {
            mBluetoothGatt.close();
        }catch (Exception e) {
            if( e instanceof DeadObjectException ){
                // the remote device is gone; handled like any other failure
            }
            Log.d(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }finally {
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no client. Before discovery completes, the returned list may
        // be empty.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "readCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // The boolean returned by the request is discarded. The data arrives only through
        // onCharacteristicRead.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * The caller must set the value on the characteristic first. This makes a single attempt and
     * discards the result.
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
     * Looks up the service, then the characteristic, and returns false if the client, the service
     * or the characteristic is missing. It then sets the value and writes, retrying only when the
     * stack refuses the request. The return value reports acceptance of the request, not
     * completion, which arrives in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }

        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(serviceUUID);
        if (bluetoothGattService == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
        if (bluetoothGattCharacteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        bluetoothGattCharacteristic.setValue(value);
        boolean status = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);

        // Decodes the bytes with the platform default charset, only for logging.
        String valueStr = new String( value);
        Log.d(TAG, "writeCharacteristic value:"+valueStr+" to UUID:"+characteristicUUID.toString()+" status:"+status);

        // retry a failed write up to 10 times
        int i = 0;
        // The sleeps block the calling thread. For example, with a count of 3 and a period of 50
        // ms, a stack that keeps refusing sees 4 attempts in total and about 150 ms of sleeping
        // before false is returned.
        while(!status && i < Global.RESEND_COMMAND_COUNT){
            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD);

            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps retrying.
                e.printStackTrace();
            }

            ++i;
            status = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            Log.d(TAG, "writeCharacteristic value:"+valueStr+" to UUID:"+characteristicUUID.toString()+" status:"+status+" rewrite times:"+i);

        }

        return status;
    }

    /**
     * Local notification delivery is switched for any characteristic. The remote configuration
     * descriptor is written only for the TX characteristic, so for other characteristics the
     * device is not told.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if(characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            // This is specific to device.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }
            // The descriptor is written with the enable or disable value, as the enabled flag
            // is.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Looks up the service and the characteristic by UUID, then writes the configuration
     * descriptor of whichever characteristic it finds. A missing service, characteristic or
     * descriptor ends the call quietly. onServicesDiscovered calls this version.
     */
    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(serviceUUID);
        if (bluetoothGattService == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
        if (bluetoothGattCharacteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled);

        // This is specific to device.
        BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Calls the hidden BluetoothGatt refresh() method through reflection to clear the
     * internal service cache.
     *
     * @param gatt this is the BluetoothGatt object for the current connected device
     */
    public void refreshDeviceCache(BluetoothGatt gatt){
        Log.d(TAG, "refreshDeviceCache");
        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // getMethod finds only a public no-argument method named refresh. If there is none,
            // the NoSuchMethodException is caught below and only logged.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                // The boolean result of the invoked method is ignored, so the caller cannot tell
                // whether the cache was cleared.
                localMethod.invoke(localBluetoothGatt);
            }

        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }
}
