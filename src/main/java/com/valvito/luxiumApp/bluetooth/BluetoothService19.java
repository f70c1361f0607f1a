/*
 * Runs as a bound Android Service that owns one BluetoothGatt client for a single remote device
 * and turns its GATT callbacks into broadcast Intents, each tagged with the device address.
 * Clients bind through LocalBinder and call connect or reconnect with an address. When the link
 * comes up, the callback starts service discovery, and a successful discovery turns on
 * notifications for the lamp TX characteristic by writing its client configuration descriptor.
 * Reads, writes and notification changes all go through the shared mBluetoothGatt field, which
 * close and reconnect release and replace. The write-by-UUID path retries a write that fails to
 * queue, sleeping on the calling thread between attempts.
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

@SuppressLint("NewApi")
public class BluetoothService19 extends Service {
	
	private final String TAG = "BluetoothService19";
	
	/**
	 * The one active client; null until connect and again after close, and every public operation
	 * logs and returns early while it is null.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Address last passed to connect; it is attached to every broadcast as EXTRA_ADDRESS, reused
	 * by reconnect, and cleared by close.
	 */
	private String mDeviceAddress;
	/**
	 * Set by the connection callback on the connected and disconnected states, and forced back to
	 * false by close.
	 */
	private boolean mConnected = false;
	
	/**
	 * Handed out by onBind; LocalBinder returns this instance, so a bound client in the same
	 * process calls the service methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	public class LocalBinder extends Binder {
		public BluetoothService19 getService() {
			return BluetoothService19.this;
		}
	}
	
	/**
	 * True from onBind until onUnbind.
	 */
	private boolean mBind = false;
	
	// 0 = connecting, 1 = connected, 2 = disconnecting, 3 = disconnected
	private int mConnectionState = Global.STATE_DISCONNECTED;
	
	public String getDeviceAddress() {
		return mDeviceAddress;
	}
	
	public boolean isConnected() {
		return mConnected;
	}
	
	public boolean isBind() {
		return mBind;
	}
	
// Implements callback methods for GATT events that the app cares about
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		
		// Maps each new link state to a Global STATE_* value and a matching broadcast; the status
		// argument is not checked, so a failed attempt that ends in the disconnected state is
		// reported like any other disconnect.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {			
			if (newState == BluetoothProfile.STATE_CONNECTING) {				
				Log.d(TAG, "Connecting to GATT server.");
				synchronized(mGattCallback) {
					mConnectionState = Global.STATE_CONNECTING;
				}
				broadcastUpdate(Global.ACTION_GATT_CONNECTING);
			}
			else if (newState == BluetoothProfile.STATE_CONNECTED) {
				final String intentAction;
				intentAction = Global.ACTION_GATT_CONNECTED;

				Log.i(TAG, "Connected to GATT server.");
				mConnected = true;
				synchronized(mGattCallback) {
					mConnectionState = Global.STATE_CONNECTED;
				}
				broadcastUpdate(intentAction);
				// Attempts to discover services after successful connection.
				if (mBluetoothGatt != null) {
					// Discovery result arrives later in onServicesDiscovered.
					mBluetoothGatt.discoverServices();
				}
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				Log.d(TAG, "Disconnecting from GATT server.");
				synchronized(mGattCallback) {
					mConnectionState = Global.STATE_DISCONNECTING;
				}
				broadcastUpdate(Global.ACTION_GATT_DISCONNECTING);
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				final String intentAction;
				intentAction = Global.ACTION_GATT_DISCONNECTED;	
				Log.i(TAG, "Disconnected from GATT server.");
				mConnected = false;
				synchronized(mGattCallback) {
					mConnectionState = Global.STATE_DISCONNECTED;
				}
				broadcastUpdate(intentAction);
			}
		}

		// On success this broadcasts and then enables TX notifications, which leads to a
		// descriptor write whose completion comes back as ACTION_DESCRIPTOR_WRITE_COMPLETED;
		// failure statuses are only logged.
		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered status:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);
				setCharacteristicNotification(Global.UUID_LAMP_SERVICE,Global.UUID_TX_CHARACTERISTIC,true);
			}
		}

		// A read result is broadcast only when the status is success, and broadcastUpdate also
		// drops it if the value is empty.
		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
			Log.d(TAG, "onCharacteristicRead status:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ,characteristic);
			}
		}
		
		// Characteristic writing completed
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
			// Only a successful write is broadcast, and it carries the value the characteristic
			// now holds.
			Log.d(TAG, "onCharacteristicWrite status:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED,characteristic);
			}
		}
		
		// Descriptor writing completed
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
			// Only a successful descriptor write is broadcast, with no data beyond the address.
			Log.d(TAG, "onDescriptorWrite status:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
			}
		}
		
		// Characteristic notification
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
			// Notifications carry no status, so every one with a non-empty value is forwarded.
			Log.d(TAG, "onCharacteristicChanged");
			broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED,characteristic);
		}
	};
	
	
	/**
	 * Status-only broadcast: the action plus the device address, so receivers can tell which
	 * device it concerns.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the characteristic bytes under ACTION_CHARACTERISTIC_DATA; a null or zero-length value
	 * sends no broadcast at all, so an empty payload is silent.
	 */
	private void broadcastUpdate(final String action,final BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue();
		if (value != null && value.length > 0) {
			final Intent intent = new Intent(action);
			intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, value);
			intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
			sendBroadcast(intent);		
		}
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
		// Clears mBind and returns whatever the base Service returns.
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
		super.onRebind(intent);
	}
	
	/**
	 * Returns true as soon as connectGatt is issued; whether the link actually comes up is
	 * reported later through the connection callback. Global.gBluetoothAdapter must already be
	 * set.
	 */
	public boolean connect(final String address) {
		Log.d(TAG, "connect");
		if (address == null) {
			Log.d(TAG, getString(R.string.bluetooth_address_null));
			return false;
		}		
		final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.d(TAG, getString(R.string.device_not_found));
			return false;
		}
		// A client left from an earlier connect is released through close() before the new one
		// replaces it.
		if (mBluetoothGatt != null) close();
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// This must follow the close call above, because close resets mDeviceAddress to null.
		mDeviceAddress = address;
		return true;
	}
	
	/**
	 * Works only while an address is stored, so it fails with a log after close. It tears down the
	 * old client directly rather than through close, which keeps mDeviceAddress and leaves
	 * mConnected as the callback last set it. It then opens a new client with autoConnect true and
	 * asks for the service cache to be refreshed.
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
		
		// reconnect
		try {
			// issue a disconnect first if app is still connected
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			}
		}
		catch (Exception e) {
			// Teardown errors are logged and swallowed so that the new connection is still
			// attempted.
			if (e instanceof DeadObjectException) {
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
			}
			else
			{
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		
		// reset mGatt state
		mBluetoothGatt = null;
		
		// set device to autoconnect (background connection)
		mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
		
		// Clear cached services
		refreshDeviceCache(mBluetoothGatt);
	}
	
	/**
	 * Asks the link to drop but keeps the client; the callback later reports the disconnected
	 * state, and the client can be reconnected or released with close.
	 */
	public void disconnect() {
		Log.d(TAG, "disconnect");
		if (mBluetoothGatt == null) {
			Log.d(TAG,getString(R.string.bluetooth_gatt_null));
			return;
		} 
		mBluetoothGatt.disconnect();
	}
	
	/**
	 * Releases the client; the finally block resets the fields even if close throws, because after
	 * close no disconnect callback will arrive to update them.
	 */
	public void close() {
		Log.d(TAG,"close");
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}

		try {
			mBluetoothGatt.close();
		}
		catch (Exception e) {
			if (e instanceof DeadObjectException) {
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
			}
			else
			{
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		finally {
			mBluetoothGatt = null;
			// close drops the callback, so no disconnect event will clear the flag.
			mConnected = false;
			mDeviceAddress = null;
		}
	}
	
	// Retrieves a list of supported GATT services on the connected device. This should be
	// invoked only after BluetoothGatt#discoverServices() completes successfully.
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return null;
		}	
		// Before discovery completes, this list holds no services.
		return mBluetoothGatt.getServices();
	}
	
	// Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	// asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	// callback.
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "readCharacteristic");
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}
		// Only queues the read; the value comes back as an ACTION_CHARACTERISTIC_READ broadcast.
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Single attempt with no retry, and the queueing result is discarded; the caller must set the
	 * characteristic value beforehand.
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
	 * Returns false if there is no client, or if the service or characteristic is missing from the
	 * discovered set. A true result means only that the write was queued; completion arrives
	 * through onCharacteristicWrite.
	 */
	public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
		Log.d(TAG, "writeCharacteristic");
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return false;
		}
		final BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
		if (gattService == null) {
			Log.d(TAG, "GATT service not found.");
	        return false;
	    }
		final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
		if (characteristic == null) {
			Log.d(TAG, "GATT characteristic not found.");
			return false;
		}
	    characteristic.setValue(value);
	    boolean writeStatus;
	    writeStatus = mBluetoothGatt.writeCharacteristic(characteristic);
	    // Used only for logging; the bytes are decoded with the platform default charset.
	    String valueString = new String(value);
        Log.d(TAG, "writeCharacteristic value:" + valueString + " to UUID:" + characteristicUUID.toString() + " status:" + writeStatus);
	    
        // reschedule if writeCharacteristic was unsuccessful
        int retry = Global.RESEND_COMMAND_COUNT;
        int count = 0;
        // The post-decrement allows RESEND_COMMAND_COUNT extra attempts. For example, with a count
        // of 3 the checks are 3>0, 2>0, 1>0 and then 0>0, giving at most 4 writes in total, and
        // the result of the last write is returned.
        while ((writeStatus == false) && (retry-- > 0)) {
        	
        	// wait before the next write attempt
        	try {
				// Blocks the calling thread for SEND_COMMAND_PERIOD milliseconds before each
				// retry.
				Thread.sleep(Global.SEND_COMMAND_PERIOD);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	
        	writeStatus = mBluetoothGatt.writeCharacteristic(characteristic);
        	count++;
	        Log.d(TAG, "writeCharacteristic value:" + valueString + " to UUID:" + characteristicUUID.toString() + " status:" + writeStatus + " rewrite times:" + count);   	
        }
	    
		return writeStatus;
	}
	
	// Enables or disables notification on a give characteristic.
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enable) {
		Log.d(TAG, "setCharacteristicNotification");
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
		
	    // This is specific to lamp Rx.
		if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
					Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
			if (descriptor == null) {
				Log.d(TAG, "Descriptor not found.");
				return;
			}
	        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	        // The return value is not checked; completion shows up as
	        // ACTION_DESCRIPTOR_WRITE_COMPLETED.
	        mBluetoothGatt.writeDescriptor(descriptor);
		}	
	}
	
	
	/**
	 * Looks the characteristic up by UUID and, unlike the other overload, writes the configuration
	 * descriptor for any characteristic that has one. Missing pieces end the call with only a log.
	 */
	public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
		Log.d(TAG, "setCharacteristicNotification");
		if (mBluetoothGatt == null) {
			Log.d(TAG, getString(R.string.bluetooth_gatt_null));
			return;
		}
		final BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
		if (gattService == null) {
			Log.d(TAG, "GATT service not found.");
	        return;
	    }
		final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
		if (characteristic == null) {
			Log.d(TAG, "GATT characteristic not found.");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
		
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
		if (descriptor == null) {
			Log.d(TAG, "Descriptor not found.");
			return;
		}
	    descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	    mBluetoothGatt.writeDescriptor(descriptor);	
	}
	
	// call to clear cached services
	public void refreshDeviceCache(BluetoothGatt gatt){
		Log.d(TAG, "refreshDeviceCache");
		if (gatt == null) {
			Log.d(TAG,getString(R.string.bluetooth_gatt_null));
			return;
		}
		try {
	   		// getMethod throws rather than returning null when the method is missing, so that case
	   		// ends in the catch block.
	   		Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
	    	if (localMethod != null) {
	    		localMethod.invoke(gatt);
	    	}
	    }
		catch (Exception e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}	 
	}
	
};
