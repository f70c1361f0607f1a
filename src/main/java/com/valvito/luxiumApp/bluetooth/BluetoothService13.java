/*
 * Keeps a single Bluetooth LE GATT connection inside an Android bound service and turns every GATT
 * callback into an app-wide broadcast intent. In-process clients bind through LocalBinder, call
 * connect with a device address, and then wait for the broadcasts. After the link comes up, the
 * callback starts service discovery. A successful discovery enables notifications on the TX
 * characteristic listed in Global. Data the peripheral sends back reaches listeners as intent byte
 * extras. mBluetoothGatt and mDeviceAddress are shared by every method: connect sets them,
 * reconnect replaces the handle, and close clears both, so read, write and notification requests
 * do nothing until connect has been called again.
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

public class BluetoothService13 extends Service
{
    private final String TAG = "BluetoothService13";

    /**
     * The only GATT handle. It is null before connect and after close, and every request method
     * checks it and returns early (or returns false or null) while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only from the connection callback, not by connect itself, so it stays false until the
     * system reports STATE_CONNECTED.
     */
    private boolean mConnected = false;
    /**
     * Stored by connect, reused by reconnect to rebuild the link, and cleared by close.
     */
    private String mDeviceAddress;

    private final IBinder mBinder = new LocalBinder();
    /**
     * True between onBind and onUnbind, as reported by the framework; isBind exposes it.
     */
    private boolean mBind = false;

    /**
     * Uses its own numbering (0 connecting, 1 connected, 2 disconnecting, 3 disconnected), not the
     * BluetoothGatt constants, and starts as disconnected.
     */
    private int mConnectionState = Global.STATE_DISCONNECTED;


    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // 当连接上设备或者失去连接时会回调该函数
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState)
        {
            String intentAction;
            // Each of the four states broadcasts its own action, but only STATE_CONNECTED starts
            // further work (service discovery).
            if (newState == BluetoothGatt.STATE_CONNECTING)
            {
                Log.d(TAG, "Connecting to GATT server.");
                // Writes to mConnectionState are done while holding the callback object's monitor.
                synchronized (mGattCallback)
                {
                    mConnectionState = Global.STATE_CONNECTING;
                }
                intentAction = Global.ACTION_GATT_CONNECTING;
                broadcastUpdate(intentAction);
            }
            else if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                Log.i(TAG, "Connected to GATT server.");
                mConnected = true;
                synchronized (mGattCallback)
                {
                    mConnectionState = Global.STATE_CONNECTED;
                }
                intentAction = Global.ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);

                // Attempts to discover services after successful connection.
                if (mBluetoothGatt != null)
                {
                    // The result arrives in onServicesDiscovered, so notifications are set up only
                    // after a successful discovery. The null check covers a handle already cleared
                    // by close.
                    mBluetoothGatt.discoverServices();
                }

            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTING)
            {
                Log.d(TAG, "Disconnecting from GATT server.");
                synchronized (mGattCallback)
                {
                    mConnectionState = Global.STATE_DISCONNECTING;
                }
                intentAction = Global.ACTION_GATT_DISCONNECTING;
                broadcastUpdate(intentAction);
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                Log.i(TAG, "Disconnected from GATT server.");
                // mConnected goes back to false here. The handle is not closed, so close or
                // reconnect is still needed to release it.
                mConnected = false;
                synchronized (mGattCallback)
                {
                    mConnectionState = Global.STATE_DISCONNECTED;
                }
                intentAction = Global.ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intentAction);
            }
        }

        // 建立连接后发现有新服务的时候，会回调此函数
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.d(TAG, "onServicesDiscovered status:" + status);
            // A failed discovery broadcasts nothing, so listeners get no services-discovered event
            // and notifications are never enabled.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);

                // The UUID overload looks up the characteristic and writes its client
                // configuration descriptor. The outcome comes back through onDescriptorWrite as
                // ACTION_DESCRIPTOR_WRITE_COMPLETED.
                setCharacteristicNotification(
                        Global.UUID_LAMP_SERVICE,
                        Global.UUID_TX_CHARACTERISTIC,
                        true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // The value read is attached by the two-argument broadcastUpdate, which sends
                // nothing when the value is empty.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Sent only on GATT_SUCCESS. A failed write is logged with its status and never
                // broadcast.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status)
        {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        // 当remote 或者 led 发送数据的时候会回调这个函数
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic)
        {
            Log.d(TAG, "onCharacteristicChanged");
            // Incoming notifications are forwarded with no status check. An empty or null payload
            // is dropped by broadcastUpdate.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };

    /**
     * Sends an intent with the action and the lamp's address, through Context.sendBroadcast, so
     * every receiver registered for that action gets it and can tell which lamp sent it.
     */
    private void broadcastUpdate(final String action)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
            final BluetoothGattCharacteristic characteristic)
    {
        // The bytes are read from the characteristic object at callback time and attached as the
        // ACTION_CHARACTERISTIC_DATA extra.
        final byte[] data = characteristic.getValue();
        // A null or zero-length value suppresses the whole broadcast. For example, a 0-byte
        // notification produces no intent at all.
        if (data != null && data.length > 0)
        {
            final Intent intent = new Intent(action);
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    //For BLE connecting
    public String getDeviceAddress()
    {
        return mDeviceAddress;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public boolean isBind()
    {
        return mBind;
    }

    /**
     * Hands bound clients the service instance itself, so they call connect, write and so on
     * directly, with no IPC.
     */
    public class LocalBinder extends Binder
    {
        public BluetoothService13 getService()
        {
            return BluetoothService13.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind");
        mBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind");
        mBind = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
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
    public boolean connect(final String address)
    {
        Log.d(TAG, "connect");
        if (address == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        // Global.gBluetoothAdapter is dereferenced without a check, so it must be set up before
        // connect is called.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, /* autoConnect = */false,
                mGattCallback);
        // The address is saved only after connectGatt has been issued, and reconnect later depends
        // on it.
        mDeviceAddress = address;
        // True means the connection request was issued, not that the device is connected. The
        // outcome arrives through onConnectionStateChange.
        return true;
    }

    /**
     * Reconnects to the GATT server hosted on the last connected Bluetooth LE device.
     */
    public void reconnect()
    {
        Log.d(TAG, "reconnect");
        // After close the address is null, so reconnect does nothing until connect runs again.
        if (mDeviceAddress == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }

        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null)
        {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }
        // 关闭旧的GATT，然后重新连接并刷新cache
        try
        {
            // The old handle is disconnected and closed before a new one is opened. Any exception
            // is only logged, so reconnect still goes on.
            if (mBluetoothGatt != null)
            {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        }
        catch (Exception e)
        {
            if (e instanceof DeadObjectException)
            {
                //这表示绑定服务将死，客户端应该做后续能力。
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        mBluetoothGatt = null;
        // Unlike connect, this uses autoConnect true, so the system keeps waiting for the device
        // to become reachable instead of failing fast.
        mBluetoothGatt = device.connectGatt(this, /* autoConnect = */true, mGattCallback);

        // Runs on the new handle right after the connect request, clearing its cached service
        // table so the next discovery reads services fresh from the device.
        refreshDeviceCache(mBluetoothGatt);


    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect()
    {
        Log.d(TAG, "disconnect");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Only the link is dropped. The handle and address are kept, so close must still be called
        // to free the handle, and reconnect can still use the address.
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close()
    {
        Log.d(TAG, "close");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try
        {
            // Any exception from close is logged and ignored.
            mBluetoothGatt.close();
        }
        catch (Exception e)
        {
            if (e instanceof DeadObjectException)
            {
                //这表示绑定服务将死，客户端应该做后续能力。
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // Runs whether or not close threw, so afterwards every request method sees a null
            // handle and reconnect has no address.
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
    public List<BluetoothGattService> getSupportedGattServices()
    {

        // Returns null rather than an empty list when there is no handle, so callers must check
        // for null. Before discovery the list may be empty.
        if (mBluetoothGatt == null)
        {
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
    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG, "readCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The boolean from readCharacteristic is ignored, so a rejected request gives no feedback
        // and no read broadcast.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes a given characteristic and its values to the associated remote device.
     *
     * Once the write operation has been completed, the callback
     * {@link BluetoothGattCallback#onCharacteristicWrite} is invoked, reporting the result of the
     * operation.
     *
     * @param characteristic Characteristic to write on the remote device
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The result of writeCharacteristic is ignored here. Only the UUID overload checks it and
        // retries.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Writes a given characteristic and its values to the associated remote device.
     *
     * Once the write operation has been completed, the callback
     * {@link BluetoothGattCallback#onCharacteristicWrite} is invoked, reporting the result of the
     * operation.
     *
     * @param serviceUuid         Service uuid.
     * @param characteristicUuid  Characteristic uuid to write on.
     * @param value               Bytes to write.
     *
     * @return true if the write was initiated.
     */
    public boolean writeCharacteristic(final UUID serviceUuid, final UUID characteristicUuid,
            final byte[] value)
    {
        // Finds the characteristic by service and characteristic UUID on the current handle,
        // writes value, and retries if the stack refuses to queue the write.
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service == null)
        {
            Log.d(TAG, "GATT service not found.");
            return false;
        }
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristicUuid);
        if (characteristic == null)
        {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        // The bytes are stored on the shared characteristic object, so every retry below sends the
        // same value.
        characteristic.setValue(value);
        boolean status = false;
        // A true result only means the write was accepted for sending. Android refuses a new GATT
        // request while another operation is still pending, which is why a false result is
        // retried.
        status = mBluetoothGatt.writeCharacteristic(characteristic);

        //失败时最多重写10次
        int times = Global.RESEND_COMMAND_COUNT;
        int count = 0;
        // The bytes are decoded with the platform default charset only so they can be logged.
        String value2 = new String(value);
        Log.d(TAG, "writeCharacteristic value:" + value2 + " to UUID:"
                + characteristicUuid.toString()
                + " status:" + status);
        // times-- is a post-decrement, so the loop runs while the counts 10 through 1 pass the
        // check. That is at most 10 retries after the first attempt (11 tries in all), with a
        // blocking delay of about 600 ms in the worst case on the caller's thread.
        while(!status && times-- > 0)
        {
            try
            {
                // Waits 60 ms so a pending GATT operation has time to finish. An interrupt only
                // cuts this wait short, and the loop continues.
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            }catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            status = mBluetoothGatt.writeCharacteristic(characteristic);
            Log.d(TAG, "writeCharacteristic value:" + value2
                    + " to UUID:" + characteristicUuid.toString()
                    + " status:" + status
                    + " rewrite times:" + (++count));
        }

        // Still false after all retries have been used up.
        return status;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled)
    {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Only registers notifications locally with the stack. The peripheral starts sending only
        // after its client configuration descriptor is written below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The descriptor is only written for the TX characteristic.
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC))
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null)
            {
                Log.d(TAG, "Descriptor not found.");
                return;
            }
            // The descriptor write finishes asynchronously and is reported by onDescriptorWrite.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param serviceUuid        Service uuid.
     * @param characteristicUuid Characteristic uuid to act on.
     * @param enabled            If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(UUID serviceUuid, UUID characteristicUuid,
            boolean enabled)
    {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service == null)
        {
            Log.d(TAG, "GATT service not found.");
            return;
        }
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristicUuid);
        if (characteristic == null)
        {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        // Unlike the overload that takes a characteristic, this one writes the configuration
        // descriptor for any characteristic it finds, not only TX.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null)
        {
            Log.d(TAG, "Descriptor not found.");
            return;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Called from onServicesDiscovered, so this write is the first GATT request made after
        // discovery.
        mBluetoothGatt.writeDescriptor(descriptor);

    }

    /**
     * Refreshes the device cache.
     *
     * @param gatt  Used to refresh device cache.
     */
    public void refreshDeviceCache(BluetoothGatt gatt)
    {
        Log.d(TAG, "refreshDeviceCache");
        if (gatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try
        {
            // BluetoothGatt#refresh is hidden, so it is called by reflection.
            BluetoothGatt localBluetoothGatt = gatt;
            // getMethod throws if refresh is not present. That exception is caught below, so the
            // refresh is simply skipped.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");

            if (localMethod != null)
            {
                // The return value of refresh is ignored. Success shows up only in later service
                // discovery.
                localMethod.invoke(localBluetoothGatt);
            }
        }
        catch (Exception localException)
        {
            // Every reflection failure ends here and is logged, and the caller carries on.
            Log.d(TAG, localException.getMessage());
            localException.printStackTrace();
        }
    }
}
