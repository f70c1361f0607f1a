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

public class BluetoothService4 extends Service
{
    private final String TAG="BluetoothService4";

    private String mDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private boolean mConnected=false;

    private final IBinder mBinder=new LocalBinder();
    private boolean mBind=false;

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG,"onBind");
        // mBind tracks only the most recent bind or unbind call, not how many clients are bound.
        mBind=true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG,"onUnbind");
        mBind=false;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.d(TAG,"onRebind");
        super.onRebind(intent);
    }

    public class LocalBinder extends Binder
    {
        public BluetoothService4 getService()
        {
            return BluetoothService4.this;
        }
    }

    private static final String ACTION_GATT_CONNECTING = "com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING";
    private static final String ACTION_GATT_CONNECTED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTING = "com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING";
    private static final String ACTION_GATT_DISCONNECTED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_CHARACTERISTIC_READ = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ";
    private static final String ACTION_CHARACTERISTIC_WRITE_COMPLETED = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED";
    private static final String ACTION_CHARACTERISTIC_CHANGED = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED";
    private static final String ACTION_CHARACTERISTIC_DATA = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA";
    private static final String ACTION_DESCRIPTOR_WRITE_COMPLETED = "com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED";

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // Only newState is examined; status is ignored. So a connection that drops because of an
        // error is reported just like a normal disconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if(newState==BluetoothProfile.STATE_CONNECTING)
            {
                Log.d(TAG,"Connecting to GATT server.");
                synchronized(mGattCallback)
                {
                    mConnectionState = STATE_CONNECTING;
                }

                // Broadcast the message to activities.
                broadcastUpdate(ACTION_GATT_CONNECTING);
            }
            else if (newState==BluetoothProfile.STATE_CONNECTED)
            {
                Log.i(TAG,"Connected to GATT server.");
                // mConnected is written without the lock, while mConnectionState is written inside
                // the mGattCallback monitor. Readers of isConnected() get no ordering with those
                // writes.
                mConnected=true;
                synchronized(mGattCallback)
                {
                    mConnectionState = STATE_CONNECTED;
                }

                // Broadcast the message to activities.
                broadcastUpdate(ACTION_GATT_CONNECTED);

                // Attempts to discover services after successful connection.
                if(mBluetoothGatt!=null)
                {
                    // Services are only discovered if the gatt field is already set. The field is
                    // assigned in connect() or reconnect() after connectGatt returns.
                    mBluetoothGatt.discoverServices();
                }
            }
            else if (newState==BluetoothProfile.STATE_DISCONNECTING)
            {
                Log.d(TAG,"Disconnecting from GATT server.");
                synchronized(mGattCallback)
                {
                    mConnectionState = STATE_DISCONNECTING;
                }

                // Broadcast the message to activities.
                broadcastUpdate(ACTION_GATT_DISCONNECTING);
            }
            else if(newState==BluetoothProfile.STATE_DISCONNECTED)
            {
                // disconnected
                Log.i(TAG,"Disconnected from GATT server.");
                mConnected=false;
                synchronized(mGattCallback)
                {
                    mConnectionState = STATE_DISCONNECTED;
                }

                // Broadcast the message to activities.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.d(TAG,"onServicesDiscovered status:"+status);
            if(status==BluetoothGatt.GATT_SUCCESS)
            {
                // Broadcast the message to activities.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                // Enabling notifications on the TX characteristic here means every discovery,
                // including one after reconnect, re-subscribes. The descriptor write result comes
                // back through onDescriptorWrite.
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC,true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d(TAG,"onCharacteristicRead status:"+status);
            if(status==BluetoothGatt.GATT_SUCCESS)
            {
                // Broadcast the message to activities.
                broadcastUpdate(ACTION_CHARACTERISTIC_READ,characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d(TAG,"onCharacteristicWrite status:"+status);
            if(status==BluetoothGatt.GATT_SUCCESS)
            {
                // Broadcast the message to activities.
                broadcastUpdate(ACTION_CHARACTERISTIC_WRITE_COMPLETED,characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status)
        {
            Log.d(TAG,"onDescriptorWrite status:"+status);
            if(status==BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_DESCRIPTOR_WRITE_COMPLETED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Log.d(TAG,"onCharacteristicChanged");
            broadcastUpdate(ACTION_CHARACTERISTIC_CHANGED,characteristic);
        }
    };

    private void broadcastUpdate(final String action)
    {
        sendBroadcast(new Intent(action).putExtra(Global.EXTRA_ADDRESS, mDeviceAddress));
    }

    /**
     * Nothing is broadcast when the characteristic value is null or empty. Listeners never see
     * zero-length reads, writes or notifications.
     */
    private void broadcastUpdate(final String action,BluetoothGattCharacteristic characteristic)
    {
        byte[] value=characteristic.getValue();

        if(value!=null && value.length>0)
        {
            Intent intent = new Intent(action);
            // The payload travels under the ACTION_CHARACTERISTIC_DATA string, used here as the
            // extra key. Receivers must read it with that same key.
            intent.putExtra(ACTION_CHARACTERISTIC_DATA,value);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    // The gatt is in connecting state.
    private final static int STATE_CONNECTING=0;
    // The gatt is connected.
    private final static int STATE_CONNECTED=1;
    // The gatt is in disconnecting state.
    private final static int STATE_DISCONNECTING=2;
    // The gatt is disconnected.
    private final static int STATE_DISCONNECTED=3;
    /**
     * Starts as disconnected until the first state change arrives. It is written under the
     * mGattCallback lock in the callback.
     */
    private int mConnectionState=STATE_DISCONNECTED;

    /**
     * Get the connecting device address.
     */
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
     * Connect to Gatt server on the bluetooth.
     * @param deviceAddress Bluetooth device address.
     * @return true if the connection attempt was started and false for failed.
     */
    public boolean connect(String deviceAddress)
    {
        Log.d(TAG,"connect");
        if(deviceAddress==null)
        {
            Log.d(TAG,getString(R.string.bluetooth_address_null));
            return false;
        }

        // getRemoteDevice rejects a malformed address by throwing instead of returning null. Only
        // a well-formed address reaches the null check.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null)
        {
            Log.d(TAG,getString(R.string.device_not_found));
            return false;
        }
        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // The address is kept so reconnect() can reuse it. It is cleared only by close().
        mDeviceAddress = deviceAddress;
        return true;
    }

    /**
     * Connect to the bluetooth device again by it's address.
     */
    public void reconnect()
    {
        Log.d(TAG,"reconnect");
        if(mDeviceAddress==null)
        {
            Log.d(TAG,getString(R.string.bluetooth_address_null));
            return;
        }

        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null)
        {
            Log.d(TAG,"Device not found. Unable to connect.");
            return;
        }

        try
        {
            if(mBluetoothGatt!=null)
            {
                // Make sure disconnect and close finish for reconnect.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        }catch (Exception e)
        {
            if(e instanceof DeadObjectException)
            {
                // This is not critical error and no need to handle.
            }
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }

        // Drops the old reference even when close threw, so the closed gatt is never reused.
        mBluetoothGatt = null;
        // Reconnect passes autoConnect true, unlike connect(), so the stack keeps waiting for the
        // device to come back into range instead of failing fast.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);

        // The cache is refreshed on the new gatt right after connectGatt, so the next service
        // discovery reads services from the device rather than from the cached list.
        refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Disconnect the bluetooth connection.
     */
    public void disconnect()
    {
        Log.d(TAG,"disconnect");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG,getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Close the bluetooth connection object.
     */
    public void close()
    {
        Log.d(TAG,"close");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG,getString(R.string.bluetooth_gatt_null));
            return;
        }

        try
        {
            mBluetoothGatt.close();
        }catch (Exception e)
        {
            if(e instanceof DeadObjectException)
            {
                // This is not critical error and no need to handle.
            }
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }finally
        {
            // Runs even if close threw, so after this call the service holds neither a gatt nor an
            // address, and reconnect() will refuse to run.
            mBluetoothGatt=null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected=false;
            // The device address is only cleared when the connection is closed.
            mDeviceAddress=null;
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
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            // Returns null, not an empty list, when there is no gatt. Callers must check for null.
            return null;
        }

        return mBluetoothGatt.getServices();
    }

    /**
     * Requests a read on a given {@code BluetoothGattCharacteristic}. This will trigger
     * a onCharacteristicRead callback when the read completes.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG,"readCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Requests to write a given {@code BluetoothGattCharacteristic}. This will trigger
     * a onCharacteristicWrite callback when the write completes.
     *
     * @param characteristic The characteristic to write.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG,"writeCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(UUID serviceUUID,UUID characteristicUUID,byte[] data)
    {
        Log.d(TAG,"writeCharacteristic");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null)
        {
            Log.d(TAG, "GATT service not found.");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null)
        {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        // The value is stored on the shared characteristic object before the write. Two writes to
        // the same characteristic overwrite each other's pending value.
        characteristic.setValue(data);
        boolean success = mBluetoothGatt.writeCharacteristic(characteristic);
        // Decodes the bytes with the platform default charset, only for the log line. Binary
        // payloads show up garbled here.
        String displayValue=new String(data);
        Log.d(TAG,"writeCharacteristic value:" + displayValue +" to UUID:"+characteristicUUID.toString()+" status:"+success);
        if(success==false)
        {
            // Retry the write after a short delay, up to 10 times.
            int rewriteTimes=0;
            long delay = Global.SEND_COMMAND_PERIOD;
            int loop=Global.RESEND_COMMAND_COUNT;
            // Retries the same write up to 10 more times, sleeping 60 ms before each, so a failing
            // write blocks the calling thread about 600 ms in total. Call this off the main
            // thread.
            while(success==false && loop>0)
            {
                loop--;
                try
                {
                    Thread.sleep(delay);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                success = mBluetoothGatt.writeCharacteristic(characteristic);
                rewriteTimes++;
                Log.d(TAG, "writeCharacteristic value:" + displayValue +" to UUID:"+characteristicUUID.toString()+" status:" + success+" rewrite times:"+rewriteTimes);
            }
        }
        return success;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled)
    {
        Log.d(TAG,"setCharacteristicNotification");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // Only the TX characteristic gets its client configuration descriptor written. Other
        // characteristics change only the local notification flag.
        if(characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC))
        {
            // For setCharacteristic, we need UUID_CCC_DESCRIPTOR to express to peer which notification we want to interface
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if(descriptor==null)
            {
                Log.d(TAG,"Descriptor not found.");
                return;
            }

            // The descriptor is written with the enable or disable value, so disabling also
            // unsubscribes the peer.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param serviceUUID Service to act on.
     * @param characteristicUUID Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(UUID serviceUUID,UUID characteristicUUID,boolean enabled)
    {
        Log.d(TAG,"setCharacteristicNotification");
        if (mBluetoothGatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null)
        {
            Log.d(TAG, "GATT service not found.");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null)
        {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // For setCharacteristic, we need UUID_CCC_DESCRIPTOR to express to peer which notification we want to interface
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null)
        {
            Log.d(TAG, "Descriptor not found.");
            return;
        }

        // Same as the single-argument overload: the enable or disable value is written, as the
        // enabled flag is, for any characteristic that has the descriptor.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Clear all services.
     * By calling this function(call refresh by reflection), then call device.discoverServices() or mBluetoothGatt.discoverServices().
     * Will reinitialize service list.
     * @param gatt The gatt connection.
     */
    public void refreshDeviceCache(BluetoothGatt gatt)
    {
        Log.d(TAG,"refreshDeviceCache");

        if (gatt == null)
        {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try
        {
            // refresh is not public API, so it is looked up by reflection. If it is absent,
            // getMethod throws NoSuchMethodException, which is caught and logged below.
            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null)
            {
                localMethod.invoke(gatt,new Object[0]);
            }
        }
        catch (Exception e)
        {
            // getMessage may be null, and Log.d with a null message can itself throw, in this
            // catch and in the ones in reconnect() and close().
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
