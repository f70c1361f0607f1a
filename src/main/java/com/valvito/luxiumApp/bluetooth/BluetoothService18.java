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

public class BluetoothService18 extends Service
{
    private final String TAG = "BluetoothService18";

    private boolean mConnected = false;

    private BluetoothGatt mBluetoothGatt;

    private String mDeviceAddress;

    private final IBinder mBinder = new LocalBinder();

    private boolean mBind = false;

    // 0 = connecting, 1 = connected, 2 = disconnecting, 3 = disconnected
    private int mConnectionState = Global.STATE_DISCONNECTED;

    /**
     * Implements callbacks for GATT events.  The main focus is on advertising new data.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        /**
         * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
         * @param gatt		The GATT client
         * @param status	Status of the connect or disconnect operation. GATT_SUCCESS if the operation succeeds.
         * @param newState	Returns the new connection state. Can be one of BluetoothProfile.STATE_DISCONNECTED or BluetoothProfile.STATE_CONNECTED
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
			// Each state change updates mConnectionState under the callback's lock and then
			// broadcasts a matching action. Receivers see the new state after the field is set.
			if (newState == BluetoothProfile.STATE_CONNECTING)
			{
				Log.d(TAG, "Connecting to GATT server.");
				synchronized (mGattCallback) 
				{
					mConnectionState = Global.STATE_CONNECTING;
				}
				broadcastUpdate(Global.ACTION_GATT_CONNECTING);
			}
            else if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.i(TAG, "Connected to GATT server.");
                // mConnected only tracks connected versus disconnected. It is written outside the
                // lock, unlike mConnectionState.
                mConnected = true;

                synchronized (mGattCallback)
                {
                    mConnectionState = Global.STATE_CONNECTED;
                }

                // Attempts to discover services after successful connection.
                broadcastUpdate(Global.ACTION_GATT_CONNECTED);
                // Discovery starts only after CONNECTED. Its result arrives in
                // onServicesDiscovered, which enables TX notifications.
                if (mBluetoothGatt != null)
                    mBluetoothGatt.discoverServices();

            }
			else if (newState == BluetoothProfile.STATE_DISCONNECTING)
			{
				Log.d(TAG, "Disconnecting from GATT server.");
				synchronized (mGattCallback) 
				{
					mConnectionState = Global.STATE_DISCONNECTING;
				}
				broadcastUpdate(Global.ACTION_GATT_DISCONNECTING);
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.i(TAG, "Disconnected from GATT server.");
                // The GATT client is neither closed nor nulled here. Callers must call close() or
                // reconnect() to release it.
                mConnected = false;
                synchronized (mGattCallback)
                {
                    mConnectionState = Global.STATE_DISCONNECTED;
                }

                broadcastUpdate(Global.ACTION_GATT_DISCONNECTED);
            }
        }

        /**
         * Callback invoked when the list of remote services, characteristics and descriptors for the remote device have been updated, ie new services have been discovered.
         * @param gatt		The GATT client invoked from {@link BluetoothGatt#discoverServices BluetoothGatt.discoverServices()}
         * @param status	{@link BluetoothGatt#GATT_SUCCESS} if the remote device has been explored successfully.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.d(TAG, "onServicesDiscovered status:" + status);
            // On failure nothing is broadcast and notifications stay off, so listeners get no
            // signal that discovery failed.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);

                // Enables notifications from the lamp's TX characteristic.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
            }
        }

        /**
         * Callback reporting the result of a characteristic read operation.
         * @param gatt					GATT client invoked {@link BluetoothGatt#readCharacteristic}
         * @param characteristic		Characteristic that was read from the associated remote device.
         * @param status				{@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d(TAG, "onCharacteristicRead status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        /**
         * Callback indicating the result of a characteristic write operation.
         * If this callback is invoked while a reliable write transaction is in progress, the value of the characteristic represents the value reported by the remote device. An application should compare this value to the desired value to be written. If the values don't match, the application must abort the reliable write transaction.
         * @param gatt					GATT client invoked {@link BluetoothGatt#writeCharacteristic}
         * @param characteristic		Characteristic that was written to the associated remote device.
         * @param status				{@link BluetoothGatt#GATT_SUCCESS} if the write operation was completed successfully.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
            }
        }

        /**
         * Callback indicating the result of a descriptor write operation.
         * @param gatt				GATT client invoked {@link BluetoothGatt#writeDescriptor}
         * @param descriptor		Descriptor that was written to the associated remote device.
         * @param status			{@link BluetoothGatt#GATT_SUCCESS} if the write operation was completed successfully
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
        }

        /**
         * Callback triggered as a result of a remote characteristic notification.
         * @param gatt					GATT client the characteristic is associated with
         * @param characteristic		Characteristic that has been updated as a result of a remote notification event
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Log.d(TAG, "onCharacteristicChanged");
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };

    /**
     * Sends a broadcast with the given action.
     * @param action
     */
    private void broadcastUpdate(final String action)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast carrying the characteristic's raw value; nothing is sent if the value is empty.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic)
    {
        // Reads the value at callback time. The payload goes out under a fixed extra key shared by
        // read, write and changed actions.
        final byte[] data = characteristic.getValue();
        // Empty or null values produce no broadcast at all, so receivers never see a zero-length
        // payload.
        if (data != null && data.length > 0)
        {
            final Intent intent = new Intent(action);
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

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

    public class LocalBinder extends Binder
    {
        public BluetoothService18 getService()
        {
            return BluetoothService18.this;
        }
    }

    public BluetoothService18()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind");
        // mBind reflects only the most recent bind or unbind, not a count of bound clients.
        mBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind");
        mBind = false;
        // The default implementation returns false, so onRebind is not called for later binds.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    public boolean connect(final String address)
    {
        Log.d(TAG, "connect");
        // A null address fails early; getRemoteDevice would reject it otherwise.
        if (address == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }
        
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // connectGatt returns at once; connection progress arrives through mGattCallback.
        // autoConnect false asks for a direct, one-shot attempt. Any earlier mBluetoothGatt is
        // replaced here without being closed.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Stored so reconnect() can rebuild the client from the same address.
        mDeviceAddress = address;
        return true;
    }

    public void reconnect()
    {
        Log.d(TAG, "reconnect");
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

        try
        {
            if (mBluetoothGatt != null)
            {
                // The old client is disconnected and closed before a new one is opened, so two
                // GATT clients never share mGattCallback.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e)
        {
            if (e instanceof DeadObjectException)
            {
            }

            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        // Cleared even when close threw, so a half-closed client is never reused.
        mBluetoothGatt = null;

        // Reconnect with autoConnect enabled.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);

        // Runs right after connectGatt, before any connection exists, so cached services are
        // cleared before the next discovery. Failure to find or invoke the method is logged and
        // ignored.
        refreshDeviceCache(mBluetoothGatt);
    }

    public void disconnect()
    {
        Log.d(TAG, "disconnect");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        mBluetoothGatt.disconnect();
    }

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
            mBluetoothGatt.close();

        } catch (Exception e)
        {
            if (e instanceof DeadObjectException)
            {
            }

            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally
        {
            // Runs even when close() throws. After this, reconnect() has no address and returns
            // early until connect() is called again.
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            // Clearing the address also makes getDeviceAddress() return null after close.
            mDeviceAddress = null;

        }
    }

    public List<BluetoothGattService> getSupportedGattServices()
    {
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }

        // Empty until service discovery has completed on the current client.
        return mBluetoothGatt.getServices();
    }

    /**
     * Requests a read on a given {@code BluetoothGattCharacteristic}. The read results are reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     * @param characteristic	The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG, "readCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Requests to write a given {@code BluetoothGattCharacteristic}. The write results are reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite} callback.
     * @param characteristic
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value)
    {
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
        if (gattService == null)
        {
            Log.d(TAG, "GATT service not found.");
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUUID);
        if (gattCharacteristic == null)
        {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        // The value is stored on the shared characteristic object, so a concurrent write to the
        // same characteristic replaces it before the request is sent.
        gattCharacteristic.setValue(value);
        // Returns false when the stack refuses the request, for example while an earlier GATT
        // operation is still pending. The retries below count on that case clearing within a few
        // hundred milliseconds.
        boolean status = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        // Decodes the bytes with the platform default charset for logging only; a non-text payload
        // may log as garbled text.
        String strTemp = new String(value);
        Log.d(TAG, "writeCharacteristic value:" + strTemp + " to UUID:" + characteristicUUID.toString() + " status:" + status);

        // Retry up to 10 times
        int cnt = Global.RESEND_COMMAND_COUNT;
        // Up to 10 more attempts 60 ms apart, so the caller can block for about 600 ms in the
        // worst case. The post-decrement makes cnt run 9..0 inside the loop, so the logged retry
        // number runs 1..10. The last status is returned, so false means all 11 attempts were
        // refused.
        while (status == false && cnt-->0)
        {                   
        	
        	// Wait 60 ms before retrying the write
            try {
                // An interrupt is only logged; the loop keeps retrying and the thread's interrupt
                // flag is not restored.
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            status = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
            
            Log.d(TAG, "writeCharacteristic value:" + strTemp + " to UUID:" + characteristicUUID.toString() + " status:" + status + " rewrite times:" + (Global.RESEND_COMMAND_COUNT - cnt));
        }

        return status;
    }

    /**
     * Enables or disables notification on a give characteristic.
     * For the TX characteristic the notification descriptor on the remote BLE device is written as well.
     * @param characteristic	Characteristic to act on.
     * @param enabled			If true, enable notification. False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // This only switches local delivery. The remote device sends notifications only after its
        // client configuration descriptor is written below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // This is specific to the TX Characteristic.
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC))
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null)
            {
                Log.d(TAG, "Descriptor not found.");
                return;
            }

            // The descriptor gets the enable or disable value, so passing false turns remote
            // notifications off.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The descriptor write is asynchronous and may fail if another GATT operation is still
            // in flight; the return value is ignored.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled)
    {
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
        if (gattService == null)
        {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUUID);
        if (gattCharacteristic == null)
        {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        // Unlike the characteristic overload, this writes the descriptor for any characteristic
        // that has one, not just TX.
        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, enabled);

        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null)
        {
            Log.d(TAG, "Descriptor not found.");
            return;
        }

        // Enables or disables, as enabled says. The result comes back via
        // onDescriptorWrite.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() via reflection to clear the cached services.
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
			// refresh() is not public API. getMethod throws when it is absent, which the catch
			// absorbs, so the null check is only a guard.
			Method method = gatt.getClass().getMethod("refresh", new Class[0]);
			if (method != null) 
			{
	            method.invoke(gatt);
			}
		}
		catch(Exception e) 
		{
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}    
	}
}
