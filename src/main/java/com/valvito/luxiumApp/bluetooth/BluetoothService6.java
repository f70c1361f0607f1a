/*
 * Runs one Bluetooth LE GATT connection as a bound Android service and turns every GATT callback
 * into an app-wide broadcast Intent. Clients bind through LocalBinder and call connect with an
 * address. They then issue reads, writes and notification setup through the shared mBluetoothGatt
 * handle. Results arrive asynchronously in mGattCallback and go out as broadcasts, with
 * characteristic bytes carried in an extra. Once connected, the callback starts service discovery
 * and, on success, subscribes to the TX characteristic of the lamp service. reconnect reuses the
 * stored address with autoConnect, while close drops both handle and address, so connect must run
 * again afterwards.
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

public class BluetoothService6 extends Service {

    private final String TAG = "BluetoothService6";

    /**
     * The one GATT handle every operation goes through; it is null before connect and after close,
     * and each public operation checks it and returns early (false, null or nothing) when unset.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Address of the last device given to connect; reconnect depends on it and close clears it.
     */
    private String mDeviceAddress;
    /**
     * Written only by onConnectionStateChange; isConnected returns it.
     */
    private boolean mConnected = false;


    //Service control
    private final IBinder mBinder = new LocalBinder();
    /**
     * True between onBind and onUnbind.
     */
    private boolean mBind = false;      //is this service bound.

    /**
     * Returned from onBind so a client in the same process can cast the IBinder and call
     * getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService6 getService() {
            return BluetoothService6.this;
        }
    }



    //GATT connection State: 0 connecting, 1 connected, 2 disconnecting, 3 disconnected.
    private int mConnectionState = Global.STATE_DISCONNECTED;



    //method
    private void broadcastUpdate(final String action) {
        // Broadcast with only the lamp's address, used for connection-state, discovery and
        // descriptor-write events.
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Uses the value cached on the characteristic object when the callback fires; a null or
        // empty value sends no broadcast at all, so listeners never get a zero-length payload.
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final Intent intent = new Intent(action);
            // Receivers fetch the raw bytes under this extra key.
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }



    //BluetoothGatt Callback
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // The branch is chosen by newState alone, so a transition is broadcast whatever status
            // comes with it.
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

                // Discovery starts automatically once connected, and its outcome arrives in
                // onServicesDiscovered; the null check covers a callback arriving after close has
                // cleared the handle.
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
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Discovery success is broadcast before the subscription starts; the descriptor
                // write that subscription issues completes later through onDescriptorWrite, which
                // sends ACTION_DESCRIPTOR_WRITE_COMPLETED.
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            // A failed read is only logged; listeners get no broadcast for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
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
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // Notifications pushed by the device arrive here without a status and are broadcast
            // whenever their value is non-empty.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };






    public BluetoothService6() {
    }



    //getter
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


    /**
     * Returns false only for a null address or a null device; true means the connection request
     * was issued, not that the link is up, which the ACTION_GATT_CONNECTED broadcast signals
     * later.
     */
    public boolean connect(final String address) {
        Log.d(TAG, "connect");

        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        //Get the BluetoothDevice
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
        // Stored after connectGatt so reconnect can rebuild the connection from it.
        mDeviceAddress = address;

        return true;
    }

    /**
     * Needs an address left by an earlier connect; after close it logs and returns, because close
     * clears that address.
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");

        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }

        //Get the BluetoothDevice
        BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }

        // Drop the old connection, then reconnect with autoConnect enabled.
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            if (e instanceof DeadObjectException) {
            }
            Log.d(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        mBluetoothGatt = null;
        // Here autoConnect is true, unlike connect, so the connection completes whenever the
        // device becomes reachable.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);

        // Clears the cached services of the new handle; if connectGatt returned null,
        // refreshDeviceCache just logs and returns.
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Only asks the link to drop, and the handle is kept, so close is still needed to release it;
     * the state change reaches listeners through the callback.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.disconnect();
    }

    public void close() {
        Log.d(TAG, "close");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The finally block clears handle and address even if close throws, so only connect, not
        // reconnect, can be used afterwards.
        try {
            mBluetoothGatt.close();
        } catch (Exception e) {
            if (e instanceof DeadObjectException) {
            }
            Log.d(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        } finally {

            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }


    /**
     * Retrieves a list of supported GATT services on the connected device.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Callers must handle null here, which means there is no connection handle.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }

        // The list reflects the last successful service discovery.
        return mBluetoothGatt.getServices();
    }


    /**
     * The request result is discarded; the value reaches listeners only through the
     * ACTION_CHARACTERISTIC_READ broadcast.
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
     * The request result is discarded; completion is reported only through the
     * ACTION_CHARACTERISTIC_WRITE_COMPLETED broadcast.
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
     * Looks up the service and then the characteristic by UUID, returning false if either is
     * missing, then writes data and retries when the stack refuses the request.
     */
    public boolean writeCharacteristic(UUID service, UUID uuid, byte[] data) {
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }

        BluetoothGattService RxService = mBluetoothGatt.getService(service);
        if (RxService == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }

        BluetoothGattCharacteristic characteristic = RxService.getCharacteristic(uuid);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        characteristic.setValue(data);
        // This boolean only says whether the stack accepted the request, not whether the device
        // received the bytes.
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
        // Decodes the bytes with the default charset for the log message only.
        String valueString = new String(data);
        Log.d(TAG, "writeCharacteristic value:" + valueString + " to UUID:" + uuid.toString() + " status:" + status);

        int MAX_REWRITE_TIMES = Global.RESEND_COMMAND_COUNT;
        int rewrite_times = MAX_REWRITE_TIMES;
        int time = 0;
        // With rewrite_times starting at 10, the post-decrement test passes for 10,9,…,1 and fails
        // at 0, giving up to 10 retries, 11 calls in all, with about 600 ms of sleep on the
        // calling thread before false is returned.
        while(!status && (rewrite_times-- > 0)) {
            //sleep for a while then rewrite again.
            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            status = mBluetoothGatt.writeCharacteristic(characteristic);
            Log.d(TAG, "writeCharacteristic value:" + valueString + " to UUID:" + uuid.toString() + " status:" + status + " rewrite times:" + (++time));
        }

        return status;
    }

    /**
     * Enables local notification delivery for the given characteristic, but writes the client
     * configuration descriptor only when it is the TX characteristic.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // This enables callbacks on the phone side only; the device starts sending once the
        // descriptor write below succeeds.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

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

    /**
     * Resolves the characteristic by service and characteristic UUID, and is the form
     * onServicesDiscovered uses; any characteristic found with the configuration descriptor gets
     * it written.
     */
    public void setCharacteristicNotification(UUID service, UUID uuid, boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification");
        if  (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        BluetoothGattService RxService = mBluetoothGatt.getService(service);
        if (RxService == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        BluetoothGattCharacteristic characteristic = RxService.getCharacteristic(uuid);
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


    /**
     * Every failure, including a missing method or an exception from invoke, is logged here and
     * never reaches the caller.
     */
    public void refreshDeviceCache(BluetoothGatt gatt) {
        Log.d(TAG, "refreshDeviceCache");

        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // BluetoothGatt.refresh() is hidden, so it is called through reflection.
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // getMethod finds only public no-argument methods named refresh on the runtime class,
            // and throws rather than returning null when none exists.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                localMethod.invoke(localBluetoothGatt, new Object[0]);
            }
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

}
