/*
 * Runs as a bound Android service that owns a single BluetoothGatt connection and relays its GATT
 * events to the rest of the app as broadcast intents. A client binds, gets the instance through
 * LocalBinder, and calls connect with a device address. From then on, mGattCallback tracks the
 * connection state, starts service discovery once connected, and after a successful discovery
 * enables notifications on the TX characteristic of the lamp service. Reads, writes, descriptor
 * writes and notifications finish asynchronously in that callback and are rebroadcast, with
 * characteristic bytes in an extra. mBluetoothGatt and mDeviceAddress are the shared state: close
 * clears both, so reconnect only works again after a new connect.
 */
package com.valvito.luxiumApp.bluetooth;

import android.annotation.SuppressLint;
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

public class BluetoothService8 extends Service {

    private final String TAG = "BluetoothService8";
    /**
     * Address from the last connect call; reconnect reuses it, and close resets it to null.
     */
    private String mDeviceAddress;
    /**
     * Written only by mGattCallback on connect and disconnect events and read through isConnected,
     * so it reflects the last reported state rather than whether mBluetoothGatt exists.
     */
    private boolean mConnected = false;

    private BluetoothGatt mBluetoothGatt;
    /**
     * In-process binder; it hands out this service object itself, so bound clients call its
     * methods directly on the same instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * A single flag rather than a count: it becomes true on any bind and false when the system
     * calls onUnbind, which Android does only after every client has unbound.
     */
    private boolean mBind = false;

    /**
     * Holds 0 for connecting, 1 for connected, 2 for disconnecting and 3 for disconnected, as
     * assigned in mGattCallback, so the initial 3 matches the disconnected state; writes are made
     * while holding the lock on mGattCallback.
     */
    private int mConnectionState = Global.STATE_DISCONNECTED;

    /**
     * Sends an action-only broadcast, used for state changes that carry no payload.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }
    /**
     * Forwards the characteristic's current bytes under the ACTION_CHARACTERISTIC_DATA extra; a
     * null or zero-length value sends no broadcast at all, so receivers never see an empty
     * payload.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final Intent intent = new Intent(action);
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    /**
     * Null before the first connect and again after close.
     */
    public String getDeviceAddress() {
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


    public class LocalBinder extends Binder {
        public BluetoothService8 getService() {
            return BluetoothService8.this;
        }
    }

    /**
     * Connects to the GATT server
     */
    @SuppressLint("MissingPermission")
    public boolean connect(String address) {
        // Returning true only means a connection attempt was started; the outcome arrives later
        // through onConnectionStateChange as a CONNECTED or DISCONNECTED broadcast.
        Log.d(TAG, "connect");

        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        final BluetoothDevice mDevice = Global.gBluetoothAdapter.getRemoteDevice(address);
        if (mDevice == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // With autoConnect false the stack makes one direct connection attempt, and all events for
        // this connection go to the shared mGattCallback.
        mBluetoothGatt = mDevice.connectGatt(this, false, mGattCallback);
        // The address is stored only after connectGatt is called, so a rejected address leaves the
        // previous one in place for reconnect.
        mDeviceAddress = address;

        return true;
    }

    @SuppressLint("MissingPermission")
    public void reconnect() {
        // Tears down the current GATT client and opens a new one to the stored address; it does
        // nothing when close has already cleared that address.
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

        // The old client is disconnected and closed first because both clients would share
        // mGattCallback, and events from the old one would otherwise still change mConnected and
        // trigger broadcasts. Any exception is logged and ignored, so the new connection is still
        // attempted.
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception ex) {
            final boolean isDeadObject = (ex instanceof DeadObjectException);
            Log.d(TAG, ex.getMessage());
            ex.printStackTrace();
        }
        mBluetoothGatt = null;
        // autoConnect true lets the stack keep waiting in the background and connect whenever the
        // device becomes reachable, instead of making a single attempt.
        mBluetoothGatt = mDevice.connectGatt(this, true, mGattCallback);

        // Runs on the new client before it connects, so the service table found by the discovery
        // that follows the connection is read fresh rather than taken from the stack's cache.
        refreshDeviceCache(mBluetoothGatt);
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        Log.d(TAG, "disconnect");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The disconnect is asynchronous and mBluetoothGatt is kept, so reconnect or close can
        // still use it; mConnected changes only when STATE_DISCONNECTED reaches the callback.
        mBluetoothGatt.disconnect();
    }
    @SuppressLint("MissingPermission")
    public void close() {
        Log.d(TAG, "close");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Releases the client object; afterwards the callback receives no more events from it, so
        // mConnected keeps whatever value it last had.
        try {
            mBluetoothGatt.close();
        } catch (Exception ex) {
            final boolean isDeadObject = (ex instanceof DeadObjectException);
            Log.d(TAG, ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Cleared in finally so that a failed close still leaves the service with no client
            // and no address, which makes later calls log and return early.
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }

    /**
     * Gets supported GATT services on the connected device. This should be invoked only after `BluetoothGatt#discoverServices()` completes successfully.
     *
     * @return A `List` of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Callers must handle two empty results: null when there is no client, and a list that is
        // empty until discovery has completed.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }

        return mBluetoothGatt.getServices();
    }

    /**
     * Requests a read on a given GATT characteristic.
     *
     * @param characteristic The characteristic to read from.
     */
    @SuppressLint("MissingPermission")
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "readCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The boolean result of the request is discarded; the data arrives later through
        // onCharacteristicRead as an ACTION_CHARACTERISTIC_READ broadcast.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Requests a write on a given GATT characteristic.
     *
     * @param characteristic The characteristic to write to.
     */
    @SuppressLint("MissingPermission")
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "writeCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Makes a single attempt with no retry, unlike the UUID overload below; completion is
        // reported through onCharacteristicWrite.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
    /**
     * Write to a given `GattCharacteristic`.
     * @param serviceUUID The GATT service UUID.
     * @param characteristicUUID The GATT characteristic UUID.
     * @param value The value to write.
     * @return `True` if the write was successful, `false` otherwise.
     */
    @SuppressLint("MissingPermission")
    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }

        // getService returns null for any service the last discovery did not find, including every
        // service before discovery has run.
        final BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
        if (gattService == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }

        final BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUUID);
        if (gattCharacteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }
        // The value is stored on the characteristic object, and each retry resends that same
        // stored value.
        gattCharacteristic.setValue(value);

        // rewriteTimeout is post-decremented, so the loop retries for the values 10 down to 1: at
        // most 10 retries, 11 attempts in total, and about 600 ms of sleeping that blocks the
        // calling thread.
        int rewriteTimeout = Global.RESEND_COMMAND_COUNT;
        int rewriteTimes = 0;
        // A false result means the stack did not queue the write, for example while another GATT
        // operation is still pending, and that case is what the retries cover.
        boolean status = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        // Built only for logging; it decodes the bytes with the platform's default charset.
        String valString = new String(value);
        Log.d(TAG, "writeCharacteristic value:"+ valString +" to UUID:"+characteristicUUID.toString()+" status:"+status);
        // Retry a failed write up to 10 times, 60 ms apart
        while (!status && rewriteTimeout-- > 0) {
            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop keeps retrying; the thread's interrupted
                // flag is not restored.
                e.printStackTrace();
            }
            status = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
            Log.d(TAG, "writeCharacteristic value:"+ valString +" to UUID:"+characteristicUUID.toString()+" status:"+status+" rewrite times:"+(++rewriteTimes));
        }

        // True means the write was queued, not that the device acknowledged it; the
        // acknowledgement arrives as ACTION_CHARACTERISTIC_WRITE_COMPLETED.
        return status;
    }

    /**
     * Enables or disables notification on a give characteristic.
     * @param characteristic Characteristic to act on.
     * @param enabled If `true`, enable notification.  False otherwise.
     */
    @SuppressLint("MissingPermission")
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // `setCharacteristicNotification` does not actually write the value to the descriptor.  In order to do that, it's done manually here.
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }

            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The descriptor write finishes asynchronously and is reported through
            // onDescriptorWrite.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     * @param serviceUUID The GATT service UUID.
     * @param characteristicUUID The GATT characteristic UUID.
     * @param enabled If `true`, enable notification.  False otherwise.
     */
    @SuppressLint("MissingPermission")
    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled) {

        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Looks up the characteristic by UUID on the discovered services, so it returns early
        // without any effect if it is called before discovery.
        final BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
        if (gattService == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        final BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUUID);
        if (gattCharacteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, enabled);

        final BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }

        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // This is the step that makes the remote device start sending notifications; those then
        // reach onCharacteristicChanged.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Used to solve android library cannot re updated gatt device services
     * @param gatt The gatt.
     */
    public void refreshDeviceCache(BluetoothGatt gatt) {
        Log.d(TAG, "refreshDeviceCache");

        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // Looks up a public no-argument method named refresh on the client's runtime class
            // through reflection; if it is missing or the call fails, the exception is only logged
            // and the service keeps working without the refresh.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                localMethod.invoke(localBluetoothGatt, new Object[0]);
            }
        }
        catch (Exception localException) {
            Log.d(TAG, localException.getMessage());
            localException.printStackTrace();
        }
    }

    // Implements callback methods for GATT events that the app cares about.  For example, connection change, and services discovered
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is never checked, so the state is taken from newState alone.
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
            Log.d(TAG, "onServicesDiscovered status:"+status);
            // The services-discovered broadcast is sent before notifications are enabled, so
            // receivers can look up services while the descriptor write is still in progress.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);

                // Runs automatically after every successful discovery, so after a reconnect
                // notifications come back on without any call from the client.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead status:"+status);
            // Failed reads send no broadcast, so receivers get no failure signal and only see
            // successful data.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite status:"+status);
            // Broadcasts the written value, as held on the characteristic, with the completion
            // event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:"+status);
            // Completion of the notification setup started in onServicesDiscovered arrives here on
            // success.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // Notifications carry no status argument; each change is forwarded, and empty values
            // are dropped by broadcastUpdate.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }

    };
}
