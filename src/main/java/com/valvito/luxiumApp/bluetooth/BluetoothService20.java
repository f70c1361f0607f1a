/*
 * Android bound service that keeps one BluetoothGatt client for one remote device at a time and
 * turns each GATT callback event into a broadcast Intent carrying the device address and, for
 * characteristic events, the value bytes. Callers bind through LocalBinder to get the instance,
 * call connect or reconnect, then read, write or change notifications; each of these returns early
 * when no client exists. A successful connection starts service discovery, and successful
 * discovery enables notifications on the lamp service's TX characteristic, so one connect call
 * leads to discovery and a descriptor write with no further caller action.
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

public class BluetoothService20 extends Service {

	private final String TAG = "BluetoothService20";

	//Notifies when service and device are connected
	private final static String ACTION_GATT_CONNECTED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private final static String ACTION_CHARACTERISTIC_READ = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ";
	private final static String ACTION_CHARACTERISTIC_WRITE_COMPLETED = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED";
	private final static String ACTION_DESCRIPTOR_WRITE_COMPLETED = "com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED";
	private final static String ACTION_CHARACTERISTIC_CHANGED = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED";

	private final static String ACTION_GATT_CONNECTING = "com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING";
	private final static String ACTION_GATT_DISCONNECTING = "com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING";
	
	/**
	 * Not an action: broadcastUpdate uses it as the Intent extra key under which the
	 * characteristic bytes travel.
	 */
	private final static String ACTION_CHARACTERISTIC_DATA = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA";

	private BluetoothGatt mBluetoothGatt;
	private String mDeviceAddress;
	private boolean mConnected = false;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set true in onBind and false in onUnbind; onRebind leaves it unchanged.
	 */
	private boolean mBind = false;

	//BLE Connection state
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * These codes are local to this class; the callback maps the BluetoothProfile states onto them
     * one by one.
     */
    private static final int STATE_CONNECTING = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTING = 2;
    private static final int STATE_DISCONNECTED = 3;

    /**
     * Passed to every connectGatt call in this class, so events from whichever client is current
     * all arrive in this one object.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

    	@Override
    	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		// Only newState picks the branch; status is not checked, so a failed connection
    		// attempt is handled like any other state change.
    		if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "Connecting to GATT server.");
    			String intentAction = ACTION_GATT_CONNECTING;
    			
    			// Writes to mConnectionState take the lock on mGattCallback, while mConnected is
    			// written outside any lock.
    			synchronized (mGattCallback) {
    				mConnectionState = STATE_CONNECTING;
				}

    			broadcastUpdate(intentAction);

    		} else if (newState == BluetoothProfile.STATE_CONNECTED) {
    			Log.i(TAG, "Connected to GATT server.");
    			String intentAction = ACTION_GATT_CONNECTED;

    			mConnected = true;

    			synchronized (mGattCallback) {
    				mConnectionState = STATE_CONNECTED;
				}
    			
    			broadcastUpdate(intentAction);
    			// Discovery starts only after the connected broadcast; the null check covers a
    			// client already released by close, and the result arrives in
    			// onServicesDiscovered.
    			if (mBluetoothGatt != null) {
    				mBluetoothGatt.discoverServices();
				}
				

    		} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "Disconnecting from GATT server.");
    			String intentAction = ACTION_GATT_DISCONNECTING;
    			synchronized (mGattCallback) {
    				mConnectionState = STATE_DISCONNECTING;
				}

    			broadcastUpdate(intentAction);

    		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
    			Log.i(TAG, "Disconnected from GATT server.");
    			String intentAction = ACTION_GATT_DISCONNECTED;

    			mConnected = false;

    			synchronized (mGattCallback) {
    				mConnectionState = STATE_DISCONNECTED;
				}
    			
    			broadcastUpdate(intentAction);
    		}
    	}

    	@Override
    	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    		Log.d(TAG, "onServicesDiscovered status:"+status);
    		// A failed discovery sends no broadcast and leaves notifications off.
    		if (status == BluetoothGatt.GATT_SUCCESS) {
    			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

    			// The outcome of this descriptor write comes back through onDescriptorWrite as
    			// ACTION_DESCRIPTOR_WRITE_COMPLETED.
    			setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, true);
    		} 
    	}

    	@Override
    	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    		Log.d(TAG, "onCharacteristicRead status:"+status);
    		if (status == BluetoothGatt.GATT_SUCCESS) {
    			broadcastUpdate(ACTION_CHARACTERISTIC_READ, characteristic);
    		}
    	}

    	@Override
    	public void onCharacteristicWrite(BluetoothGatt gatt,
    			BluetoothGattCharacteristic characteristic, int status) {
    		Log.d(TAG, "onCharacteristicWrite status:"+status);
    		if (status == BluetoothGatt.GATT_SUCCESS) {
    			// The broadcast carries the characteristic's current value, which for writes from
    			// this class is the bytes set just before the write.
    			broadcastUpdate(ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
    		}
    	}

    	@Override
    	public void onDescriptorWrite(BluetoothGatt gatt,
    			BluetoothGattDescriptor descriptor, int status) {
    		Log.d(TAG, "onDescriptorWrite status:"+status);
    		if (status == BluetoothGatt.GATT_SUCCESS) {
    			broadcastUpdate(ACTION_DESCRIPTOR_WRITE_COMPLETED);
    		}
    	}

    	@Override
    	public void onCharacteristicChanged(BluetoothGatt gatt,
    			BluetoothGattCharacteristic characteristic) {

    		Log.d(TAG, "onCharacteristicChanged");

    		// No status to check here; empty values are still dropped inside broadcastUpdate.
    		broadcastUpdate(ACTION_CHARACTERISTIC_CHANGED, characteristic);
    	}
    };

    /**
     * The address extra is null after close, since close clears mDeviceAddress.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * A null or zero-length value sends no broadcast at all, so receivers never get an empty
     * payload.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic)
    {
        final byte[] data = characteristic.getValue();
        
        if (data != null && data.length > 0)
        {
            final Intent intent = new Intent(action);
            intent.putExtra(ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }
    
    
	/**
	 * Class for clients to access. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Hands out this service instance itself, so callers invoke its methods directly.
		 */
		public BluetoothService20 getService() {
			return BluetoothService20.this;
		}
	}

	public String getDeviceAddress()
	{
		return mDeviceAddress;
	}
	
	public boolean isConnected() {
		// Follows the last callback transition, not whether a client object exists.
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
	 * Returns true once the connection is requested; whether it succeeds is only known later
	 * through the callback broadcasts.
	 */
	public boolean connect(final String address) {
		
		Log.d(TAG, "connect");

		if (address == null) {
			Log.d(TAG, getString(R.string.bluetooth_address_null));
			return false;
		}

		// A malformed address makes getRemoteDevice throw, and this method does not catch it.
		BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
		
		if (device == null) {
			Log.d(TAG, getString(R.string.device_not_found));
			return false;
		}

		// A client left from an earlier connect is released through close() before the new one
		// replaces it.
		if (mBluetoothGatt != null) close();
		// autoConnect is false here, so the stack makes a direct connection attempt.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		
		// Must come after close, because close resets mDeviceAddress to null.
		mDeviceAddress = address;
		
		return true;
	}
	
	//exception reconnection
	public void reconnect() {
		
		// Reuses the stored address, so it can only run after connect and before close.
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
		
		// Disconnects and releases the old client; whatever throws, the reference is dropped at
		// the assignment below before a new client is made.
		try {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
		} catch (Exception e) {
			if (e instanceof DeadObjectException) {
				mBluetoothGatt = null;
			}
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
		
		mBluetoothGatt = null;

		// autoConnect is true here, so the stack waits for the device to become available instead
		// of making a single direct attempt.
		mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
		// Refreshing the new client's cache makes the next discovery read the services from the
		// device again.
		refreshDeviceCache(mBluetoothGatt);
	}

	public void disconnect() {
		
		Log.d(TAG, "disconnect");
		
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}
		// Keeps the client and address; the DISCONNECTED callback updates the flags later, and
		// close is still needed to release the client.
		mBluetoothGatt.disconnect();
	}

	/**
	 * Afterwards the client and address are both null; mConnected is reset here only when close
	 * throws DeadObjectException.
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
				mBluetoothGatt = null;
				// close drops the callback, so no disconnect event will clear the flag.
				mConnected = false;
			}
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so after close there is never a client or address
			// left.
			mBluetoothGatt = null;
			mDeviceAddress = null;
		}
	}


	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return null;
		}
		// The list holds the device's services only after discovery has succeeded.
		return mBluetoothGatt.getServices();
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * @param characteristic The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		Log.d(TAG, "readCharacteristic");
		if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // The boolean from readCharacteristic is ignored; the value arrives through
        // ACTION_CHARACTERISTIC_READ.
        mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * The caller must have set the value on the characteristic already; the request result is
	 * discarded.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		Log.d(TAG, "writeCharacteristic");

		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Returns whether the stack accepted the request, not whether the device acknowledged it. If
	 * the first attempt is rejected, it retries up to RESEND_COMMAND_COUNT more times, sleeping
	 * SEND_COMMAND_PERIOD ms before each, blocking the calling thread: with a count of 3, at most
	 * 4 attempts and 3 sleeps.
	 */
	public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] data) {
		
		Log.d(TAG, "writeCharacteristic");
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return false;
		}

		boolean writeSuccess = false;

		BluetoothGattService LampService = mBluetoothGatt.getService(service);

		if (LampService == null) {
			Log.d(TAG, "GATT service not found.");
			return false;
		}
		BluetoothGattCharacteristic SLCharacteristic = LampService.getCharacteristic(characteristic);

		if (SLCharacteristic == null) {
			Log.d(TAG, "GATT characteristic not found.");
			return false;
		}

		SLCharacteristic.setValue(data);
		writeSuccess = mBluetoothGatt.writeCharacteristic(SLCharacteristic);
		
		// Decodes with the platform default charset, only to build the log text.
		String writeValue = new String(data);
		Log.d(TAG, "writeCharacteristic value:"+writeValue+" to UUID:"+characteristic.toString()+" status:"+writeSuccess);
		
		//rewrite 10 times
		int rewriteTime = 0;
		int rewriteMaxTime = Global.RESEND_COMMAND_COUNT;
		
		while (!writeSuccess && rewriteTime<rewriteMaxTime) {
			rewriteTime++;

			// An interrupt is printed and swallowed, so the loop keeps retrying and the thread's
			// interrupt flag stays cleared.
			try {
				Thread.sleep(Global.SEND_COMMAND_PERIOD);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			writeSuccess = mBluetoothGatt.writeCharacteristic(SLCharacteristic);
			Log.d(TAG, "writeCharacteristic value:"+writeValue+" to UUID:"+characteristic.toString()+" status:"+writeSuccess+" rewrite times:"+rewriteTime);
		}

		return writeSuccess;
	}

	/**
	 * The characteristic must be non-null, because its UUID is read right after the local call.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		Log.d(TAG, "setCharacteristicNotification");

		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		// Only the TX characteristic gets its client configuration descriptor written. For other
		// characteristics, notifications are enabled locally only. The descriptor is set to enable
		// or disable, as enabled says.
		if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
			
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
	 * Looks up service and characteristic on the current client; lookups fail until discovery has
	 * filled the service list.
	 */
	public void setCharacteristicNotification(UUID service, UUID characteristic, boolean enabled)
	{
		
		Log.d(TAG, "setCharacteristicNotification");
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}

		BluetoothGattService LampService = mBluetoothGatt.getService(service);
		
		if (LampService == null) {
			Log.d(TAG, "GATT service not found.");
			return;
		}

		BluetoothGattCharacteristic SLCharacteristic = LampService.getCharacteristic(characteristic);

		if (SLCharacteristic == null) {
			Log.d(TAG, "GATT characteristic not found.");
			return;
		}
		
		mBluetoothGatt.setCharacteristicNotification(SLCharacteristic, enabled);

		BluetoothGattDescriptor descriptor = SLCharacteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);

		if (descriptor != null) {
			// Writes the enable or disable value, so passing false stops the device from
			// notifying.
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		} else {
			Log.d(TAG, "Descriptor not found.");
		}
	}
	
	/**
	 * getMethod throws NoSuchMethodException rather than returning null when refresh is absent;
	 * every failure is only logged, so the caller goes on regardless.
	 */
	public void refreshDeviceCache(BluetoothGatt gatt){
		Log.d(TAG, "refreshDeviceCache");
		if (gatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}
		
	    try {
	        BluetoothGatt localBluetoothGatt = gatt;
	    	    
	        // Hidden API: clears the cached GATT services of the device
	        Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
	        if (localMethod != null) {
	            localMethod.invoke(localBluetoothGatt);
	        }	        
	    }catch (Exception localException) {
			Log.d(TAG, localException.getMessage());
			localException.printStackTrace();
	    }
	}

}
