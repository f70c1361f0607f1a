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
 * Bluetooth Service class implementation.
 * This class provide Bluetooth GATT functionality, connect to GATT server,
 * write/read GATT characteristics, etc.
 *
 */
public class BluetoothService14 extends Service {
    private final String TAG = BluetoothService14.class.getSimpleName();

    private String mDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private boolean mConnected = false;
    private final IBinder mBinder = new LocalBinder();
    private boolean mBind = false;
    // Connection state: 0 connecting, 1 connected, 2 disconnecting, 3 disconnected
    private int mConnectionState = Global.STATE_DISCONNECTED;

    // Post broadcast message
    private void broadcastUpdate( final String action ) {
        final Intent intent = new Intent( action );
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    // Post broadcast message for receiving characteristic data
    private void broadcastUpdate( final String action, final BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        // Null or empty values are dropped without any broadcast, so listeners never see a
        // zero-length read, write or notification.
        if (data != null && data.length > 0) {
            final Intent intent = new Intent( action );
            intent.putExtra( Global.ACTION_CHARACTERISTIC_DATA, data );
            intent.putExtra( Global.EXTRA_ADDRESS, mDeviceAddress );
            sendBroadcast( intent );
        }
    }

    /**
     * Callbacks for Bluetooth communication
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState ) {
            if ( newState == BluetoothProfile.STATE_CONNECTING ) {
                Log.d( TAG, "Connecting to GATT server." );
                // Set the connection state
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTING;
                }
                // Post broadcast message
                broadcastUpdate( Global.ACTION_GATT_CONNECTING );
            } else if ( newState == BluetoothProfile.STATE_CONNECTED ) {
                Log.i( TAG, "Connected to GATT server." );
                mConnected = true;
                // Set the connection state
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTED;
                }
                // Post broadcast message
                broadcastUpdate( Global.ACTION_GATT_CONNECTED );

                // Attempts to discover services after successful connection.
                if ( mBluetoothGatt != null ) {
                    // Discovery starts only on the handle held by this service, so callbacks from
                    // a handle that was already replaced do not start it.
                    mBluetoothGatt.discoverServices();
                }
            } else if ( newState == BluetoothProfile.STATE_DISCONNECTING ) {
                Log.d( TAG, "Disconnecting from GATT server." );
                // Set the connection state
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTING;
                }
                // Post broadcast message
                broadcastUpdate( Global.ACTION_GATT_DISCONNECTING );
            } else if ( newState == BluetoothProfile.STATE_DISCONNECTED ) {
                Log.i( TAG, "Disconnected from GATT server." );
                mConnected = false;
                // Set the connection state
                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTED;
                }
                // Post broadcast message
                broadcastUpdate( Global.ACTION_GATT_DISCONNECTED );
            }
        }

        @Override
        public void onServicesDiscovered( BluetoothGatt gatt, int status ) {
            Log.d( TAG, "onServicesDiscovered status:" + status );
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                // Post broadcast message
                broadcastUpdate( Global.ACTION_GATT_SERVICES_DISCOVERED );

                // Notifications on the TX characteristic are enabled only after discovery
                // succeeds, because getService returns null until then. This write may collide
                // with a caller's write issued in response to the SERVICES_DISCOVERED broadcast
                // above.
                setCharacteristicNotification( Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true );
            }
        }

        @Override
        public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status ) {
            Log.d( TAG, "onCharacteristicRead status:" + status );
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                // Post broadcast message with data
                broadcastUpdate( Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status ) {
            Log.d( TAG, "onCharacteristicWrite status:" + status );
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                // Post broadcast message
                broadcastUpdate( Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic );
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d( TAG, "onDescriptorWrite status:" + status );
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                // Post broadcast message
                broadcastUpdate( Global.ACTION_DESCRIPTOR_WRITE_COMPLETED );
            }
        }

        // Used for cyclical update to get characteristic data
        @Override
        public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic ) {
            Log.d(TAG, "onCharacteristicChanged");
            // This is called on the Binder thread for every notification the device sends once the
            // TX notification is enabled.
            broadcastUpdate( Global.ACTION_CHARACTERISTIC_CHANGED, characteristic );
        }
    };

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isBind() {
        return mBind;
    }

    public class LocalBinder extends Binder {

        public BluetoothService14 getService() {
            return BluetoothService14.this;
        }
    }

    @Override
    public IBinder onBind( Intent intent ) {
        Log.d( TAG, "onBind" );
        // Tracks only whether a client is bound. After a rebind this flag stays false, because
        // onRebind does not set it.
        mBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        Log.d( TAG, "onUnbind" );
        mBind = false;
        // Returns the default false, so onRebind is not called for later binds and onBind runs
        // again.
        return super.onUnbind( intent );
    }

    @Override
    public void onRebind( Intent intent ) {
        Log.d( TAG, "onRebind" );
        super.onRebind(intent);
    }

    /*************************************
     *  Class methods implementation
     *************************************/

    /**
     * Connect to Device
     * @param address* : The address value of the bluetooth device
     * @return boolean : True if success, otherwise false
     */
    public boolean connect( final String address ) {
        Log.d(TAG, "connect");
        // Returns false only for a null address or device. true means the connection attempt
        // started, not that it finished, and the result arrives through onConnectionStateChange.
        if ( address == null ) {
            Log.d( TAG, getString(R.string.bluetooth_address_null) );
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException on a malformed address instead of
        // returning null, so that exception propagates to the caller.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice( address );
        if ( device == null ) {
            Log.d( TAG, getString(R.string.device_not_found) );
            return false;
        }
        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // Connect to Devices without auto connection
        mBluetoothGatt = device.connectGatt( this, false, mGattCallback );
        // The address is kept so reconnect() can rebuild the connection after a drop.
        mDeviceAddress = address;
        return true;
    }

    /**
     * Reconnect to Device
     */
    public void reconnect() {
        Log.d( TAG, "reconnect" );
        if ( mDeviceAddress == null ) {
            Log.d( TAG, getString(R.string.bluetooth_address_null) );
            return;
        }
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice( mDeviceAddress );
        if ( device == null ) {
            Log.d( TAG, "Device not found. Unable to connect." );
            return;
        }
        try {
            // The old handle is disconnected and closed before a new one is opened. This stops a
            // second live client from delivering duplicate callbacks to mGattCallback.
            if ( mBluetoothGatt != null ) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            Log.d( TAG, String.valueOf( e.getMessage() ) );
            e.printStackTrace();
        }
        // This is cleared even if close threw, so a half-closed handle is never reused.
        mBluetoothGatt = null;
        // Connect to Devices. To enable auto connection, the param is set as true
        mBluetoothGatt = device.connectGatt( this, true, mGattCallback );
        // Force the device to refresh
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     * The disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        Log.d( TAG, "disconnect" );
        if ( mBluetoothGatt == null ) {
            Log.d( TAG, getString(R.string.bluetooth_gatt_null) );
            return;
        }
        // This keeps the handle so reconnect() or close() can still use it. Only close() releases
        // it.
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        Log.d( TAG, "close" );
        if ( mBluetoothGatt == null ) {
            Log.d( TAG, getString(R.string.bluetooth_gatt_null) );
            return;
        }
        try {
            mBluetoothGatt.close();
        } catch (Exception e) {
            Log.d( TAG, String.valueOf( e.getMessage() ) );
            e.printStackTrace();
        } finally {
            // Both fields are cleared even when close throws, so a later reconnect() returns early
            // until connect() is called again.
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    /**
     * Get the supported GATT services by the GATT server which the app is connected
     * @return List<BluetoothGattService>, the service list supported by GATT server
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if ( mBluetoothGatt == null ) {
            Log.d( TAG, getString(R.string.bluetooth_gatt_null) );
            // Returns null instead of an empty list when there is no handle, and the list is empty
            // until discovery finishes.
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic( BluetoothGattCharacteristic characteristic ) {
        Log.d( TAG, "readCharacteristic" );
        if ( mBluetoothGatt == null ) {
            Log.d( TAG, getString(R.string.bluetooth_gatt_null) );
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Write value to the specified characteristic
     * @param characteristic* The characteristic need write
     */
    public void writeCharacteristic( BluetoothGattCharacteristic characteristic ) {
        Log.d( TAG, "writeCharacteristic" );
        if ( mBluetoothGatt == null ) {
            Log.d( TAG, getString(R.string.bluetooth_gatt_null) );
            return;
        }
        // The return value is discarded, so a write rejected because another operation is pending
        // fails without notice.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Write value to the specified UUID characteristic
     * @param serviceUuid         The UUID of the service which the characteristic is belong to
     * @param characteristicUuid* The UUID of the characteristic need write
     * @param value*              The value to be write
     */
    public boolean writeCharacteristic( UUID serviceUuid, UUID characteristicUuid, byte[] value ) {
        // Returns false if there is no handle, the service or characteristic is missing, or every
        // retry fails. true means the write was queued, and completion arrives through
        // onCharacteristicWrite.
        Log.d( TAG, "writeCharacteristic" );
        if ( mBluetoothGatt == null ) {
            Log.d( TAG, getString(R.string.bluetooth_gatt_null) );
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService ( serviceUuid );
        if ( service == null ) {
            Log.d( TAG, "GATT service not found." );
            return false;
        }

        // Get the localBLEService characteristic
        BluetoothGattCharacteristic characteristic = service.getCharacteristic( characteristicUuid );
        if ( characteristic == null ) {
            Log.d( TAG, "GATT characteristic not found." );
            return false;
        }

        // Set the localBLEService data value
        characteristic.setValue( value );
        // Write characteristic
        boolean ok = mBluetoothGatt.writeCharacteristic(characteristic);
        // The String is built only for logging and uses the platform default charset, so non-text
        // payloads show up garbled in the log. A null value would throw here, after the write has
        // already been issued.
        String oldValueStr = new String( value );
        Log.d( TAG, "writeCharacteristic value:" + oldValueStr + " to UUID:" + characteristicUuid.toString() + " status:" + ok );

        // Up to 10 retries 60 ms apart after the first attempt, so a write that keeps failing
        // blocks the calling thread for about 600 ms (10 × 60) before returning false. Android
        // GATT allows one outstanding operation per connection, so a false return usually means an
        // earlier read, write or descriptor write is still pending.
        int retry = Global.RESEND_COMMAND_COUNT;
        int times = 0;
        // The post-decrement tests the old value, which gives exactly 10 extra tries: retry goes
        // 10→9 on the first pass and the loop stops when it reads 0.
        while ( !ok && retry-- > 0 ) {
            try {
                // An interrupt is swallowed here, so the loop keeps retrying and the thread's
                // interrupted flag stays cleared afterward.
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ok = mBluetoothGatt.writeCharacteristic( characteristic );
            Log.d( TAG, "writeCharacteristic value:" + oldValueStr + " to UUID:" + characteristicUuid.toString()
                    + " status:" + ok + " rewrite times:" + (++times));
        }
        // If success stop rewriting, else continue rewriting
        return ok;
    }

    /**
     * Enables or disables notification on a give characteristic.
     * @param characteristic* the characteristic which need enable notification
     * @param enabled*         if ture, enable, if false, disable
     */
    public void setCharacteristicNotification( BluetoothGattCharacteristic characteristic, boolean enabled ) {
        Log.d(TAG, "setCharacteristicNotification");
        if ( mBluetoothGatt == null ) {
            Log.d( TAG, getString(R.string.bluetooth_gatt_null) );
            return;
        }
        mBluetoothGatt.setCharacteristicNotification( characteristic, enabled ); // Used to enable Notification in Android
        // Only the TX characteristic gets its descriptor written. For other characteristics only
        // local notification routing changes, so the device is never told to send.
        if ( characteristic.getUuid().equals( Global.UUID_TX_CHARACTERISTIC ) ) {
            // Create the descriptor
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor( Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR );
            if ( descriptor == null ) {
                Log.d( TAG, "Descriptor not found." );
                return;
            }
            // The descriptor is written with the enable or disable value, so the device starts or
            // stops sending too.
            descriptor.setValue( enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE );
            // Write descriptor
            mBluetoothGatt.writeDescriptor( descriptor );
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     * @param serviceUuid                 The UUID of the service which the characteristic is belong to
     * @param characteristicUuid*         The UUID of the characteristic which need enable notification
     * @param enabled*                    if ture, enable, if false, disable
     */
    public void setCharacteristicNotification( UUID serviceUuid, UUID characteristicUuid, boolean enabled ) {
        Log.d( TAG, "setCharacteristicNotification" );
        if ( mBluetoothGatt == null ) {
            Log.d( TAG, getString(R.string.bluetooth_gatt_null) );
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService( serviceUuid );
        if ( service == null ) {
            Log.d( TAG, "GATT service not found." );
            return;
        }
        // Get the localBLEService characteristic
        BluetoothGattCharacteristic characteristic = service.getCharacteristic( characteristicUuid );
        if ( characteristic == null ) {
            Log.d( TAG, "GATT characteristic not found." );
            return;
        }
        mBluetoothGatt.setCharacteristicNotification( characteristic, enabled );
        // Create the descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor( Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR );
        if ( descriptor == null ) {
            Log.d( TAG, "Descriptor not found." );
            return;
        }
        // Same as the other overload: the device side is told to enable or disable, as enabled
        // says.
        descriptor.setValue ( enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE );
        // Write descriptor
        mBluetoothGatt.writeDescriptor( descriptor );
    }

    /**
     * Force the device to refresh
     * @param gatt* The BluetoothGatt instance
     */
    public void refreshDeviceCache( BluetoothGatt gatt ){
        Log.d( TAG, "refreshDeviceCache" );
        if ( gatt == null ) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // refresh is a hidden BluetoothGatt method that clears the cached service table,
            // reached through reflection. Any lookup or invoke failure is logged and ignored, so a
            // missing method only skips the refresh.
            Method localMethod = localBluetoothGatt.getClass().getMethod( "refresh", new Class[0] );
            if (localMethod != null) {
                localMethod.invoke( localBluetoothGatt, new Object[0] );
            }
        } catch (Exception localException) {
            Log.d( TAG, String.valueOf( localException.getMessage() ) );
            localException.printStackTrace();
        }
    }
}
