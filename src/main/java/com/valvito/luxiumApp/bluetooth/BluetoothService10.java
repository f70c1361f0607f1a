/*
 * Runs a bound Android service that owns a single BLE GATT connection and relays its events to the
 * app as broadcast intents. Clients bind, get the instance through LocalBinder, then call connect
 * or reconnect with a device address. From there the GATT callback drives a chain: connected, then
 * discoverServices, then enabling TX notifications, then the descriptor-write result, broadcasting
 * an action at each step. Reads, writes and notifications come back through the callback into
 * broadcastUpdate, which attaches the characteristic bytes as an extra. mBluetoothGatt and
 * mDeviceAddress are shared by every method, and close clears both, after which each operation
 * returns early until connect is called again.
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

//Bluetooth Low Energy GATT service
public class BluetoothService10 extends Service {

    private final String TAG = "BluetoothService10";

    /**
     * Only assigned from onConnectionStateChange, each time while holding the callback object's
     * monitor; the stored number follows the order of BluetoothProfile states, so STATE_CONNECTED
     * becomes 1.
     */
    private int mConnectionState = Global.STATE_DISCONNECTED;                   //GATT is disconnected (states:0 = CONNECTING, 1 = CONNECTED, 2 = DISCONNECTING, 3 = DISCONNECTED)

    /**
     * Set true on STATE_CONNECTED and false on STATE_DISCONNECTED only; connecting and
     * disconnecting leave it unchanged, so isConnected still reports true while a disconnect is in
     * progress.
     */
    private boolean mConnected = false;
    /**
     * Set by connect and cleared by close; reconnect reads it but never changes it, so reconnect
     * only works between a connect and a close.
     */
    private String mDeviceAddress;                      //Bluetooth address of the connected device
    /**
     * Replaced by connect and reconnect and nulled by close or reconnect; every public GATT
     * operation checks it for null first and then does nothing beyond logging.
     */
    private BluetoothGatt mBluetoothGatt;               //Bluetooth GATT profile




    private final IBinder mBinder = new LocalBinder();           //Binder given to activity
    /**
     * True between onBind and onUnbind; onRebind leaves it untouched.
     */
    private  boolean mBind = false;

    //Bluetooth GATT callback
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        //Indicates status changes for a GATT server
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // The status argument is never checked, so a state change is broadcast even when it
            // arrives with an error status.
            if (newState == BluetoothProfile.STATE_CONNECTING) {

                Log.d(TAG, "Connecting to GATT server.");
                synchronized (mGattCallback) { mConnectionState = Global.STATE_CONNECTING; }           //Update connection state

                /*------------Broadcast to activity Bluetooth GATT connecting-------------*/
                broadcastUpdate(Global.ACTION_GATT_CONNECTING);

            } else if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Service discovery below is started on mBluetoothGatt rather than the gatt
                // argument, so it relies on connect or reconnect having stored the handle; its
                // result arrives in onServicesDiscovered.
                Log.i(TAG, "Connected to GATT server.");
                mConnected = true;
                synchronized (mGattCallback) { mConnectionState = Global.STATE_CONNECTED; }           //Update connection state

                /*------------Broadcast to activity Bluetooth GATT connected-------------*/
                broadcastUpdate(Global.ACTION_GATT_CONNECTED);

                //Attempts to discover services after successful connection
                if(mBluetoothGatt != null) mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {

                Log.d(TAG, "Disconnecting from GATT server.");
                synchronized (mGattCallback) { mConnectionState = Global.STATE_DISCONNECTING; }           //Update connection state

                /*------------Broadcast to activity Bluetooth GATT disconnecting-------------*/
                broadcastUpdate(Global.ACTION_GATT_DISCONNECTING);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Log.i(TAG, "Disconnected from GATT server.");
                // Only the flag, the state and the broadcast change here; mBluetoothGatt stays
                // open, so close or reconnect is still needed to release it.
                mConnected = false;
                synchronized (mGattCallback) { mConnectionState = Global.STATE_DISCONNECTED; }           //Update connection state

                /*------------Broadcast to activity Bluetooth GATT disconnected-------------*/
                broadcastUpdate(Global.ACTION_GATT_DISCONNECTED);
            }
        }

        //Callback indicating the result of a service discovery operation
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.d(TAG, "onServicesDiscovered status:"+status);

            // On failure nothing is broadcast, so listeners waiting for discovery hear nothing; on
            // success the notification setup writes the config descriptor, whose result comes back
            // in onDescriptorWrite.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                //Services successfully discovered. Broadcast to activity.
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);

                //Enable notification for TX characteristic (To receive notifications from BLE hardware)
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC,true);
            }
        }

        //Callback reporting the result of a characteristic read operation
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.d(TAG, "onCharacteristicRead status:"+status);

            // The broadcast is also skipped when the read value is empty, because the
            // characteristic form of broadcastUpdate drops null or zero-length data.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                //Characteristic successfully read. Broadcast to activity.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
            }
        }

        //Callback indicating the result of a characteristic write operation
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.d(TAG, "onCharacteristicWrite status:"+status);

            // Fires after a write issued by either writeCharacteristic overload completes, subject
            // to the same empty-value rule as reads.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                //Characteristic successfully wrote. Broadcast to activity.
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
            }
        }

        //Callback indicating the result of a descriptor write operation
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:"+status);

            // The intent carries no data, so a listener cannot tell which descriptor was written;
            // in this class only the client characteristic config descriptor is ever written.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                //Descriptor successfully wrote. Broadcast to activity.
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);

            }
        }


        //Callback triggered as a result of a remote characteristic notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Notification values arrive here after the descriptor write done during service
            // discovery; each one is forwarded unless its value is empty.
            Log.d(TAG, "onCharacteristicChanged");

            //Characteristic changed. Broadcast to activity.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };

    //Broadcast to activity
    private void broadcastUpdate(final String action) {

        // Each action is sent with the lamp's address through sendBroadcast; receivers match on the
        // action and the address.
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }


    //Boardcast to activity with characteristic data
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {

        // For reads and notifications this holds the bytes just received; for writes it holds the
        // value set before writing.
        final byte[] data = characteristic.getValue();
        // A null or empty value sends nothing at all, e.g. a read returning zero bytes produces no
        // ACTION_CHARACTERISTIC_READ broadcast.
        if (data != null && data.length > 0) {

            final Intent intent = new Intent(action);
            // The bytes travel under an extra key that looks like an action name; receivers must
            // use this exact string to get them.
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, data);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    //Get address of the connected device
    public String getDeviceAddress() { return this.mDeviceAddress; }

    //Check if GATT is connected to device
    public boolean isConnected() { return this.mConnected; }

    //Check if BLE Service is bind to activity
    public boolean isBind() { return this.mBind; }

    /*--------------------------------Interface methods------------------------------------*/
    //Class used for the client Binder
    public class LocalBinder extends Binder {
        public BluetoothService10 getService() { return BluetoothService10.this;}      //Return this instance of the service so clients can call public methods
    }

    @Override
    public IBinder onBind(final Intent intent) {

        Log.d(TAG, "onBind");

        mBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {

        Log.d(TAG, "onUnbind");

        mBind = false;
        // The default Service.onUnbind returns false, so the system will not call onRebind later;
        // a new bind goes through onBind, which sets mBind again.
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(final Intent intent) {

        Log.d(TAG, "onRebind");

        super.onRebind(intent);
    }


    /**
     * Starts a direct connection with autoConnect false and returns true once the request is
     * issued, not once connected; the outcome comes through onConnectionStateChange, and false is
     * returned only for a null address or a missing device object.
     */
    public boolean connect(final String address) {

        Log.d(TAG, "connect");

        if (address == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, and nothing
        // here catches it, so callers must pass a valid address.
        final BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }

        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        mBluetoothGatt = device.connectGatt(this , false , mGattCallback);
        // The address is saved only after connectGatt is called, so reconnect can later reuse it.
        this.mDeviceAddress = address;

        return  true;
    }

    /**
     * Tears down the current handle and opens a new one to the saved address with autoConnect
     * true, so the stack keeps waiting for the device to appear instead of giving up after one
     * attempt.
     */
    public void reconnect(){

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

        // disconnect and close share one try so that a failure from a stale handle or dead binder
        // does not stop the new connection below; the handle is nulled either way.
        try{
            if(mBluetoothGatt != null){
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch ( Exception e){
            if(e instanceof DeadObjectException){
                //No special handling for a dead remote object
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
       mBluetoothGatt = null;

        // The new handle is assigned before refreshDeviceCache runs, so the cache refresh is
        // requested on the new connection's handle.
        mBluetoothGatt = device.connectGatt(this , true , mGattCallback);
        refreshDeviceCache(mBluetoothGatt);
    }

    //Disconnect an existing connection or cancel a pending connection
    public void disconnect() {

        Log.d(TAG, "disconnect");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // Only requests the disconnect; the handle is kept and the result arrives later as
        // STATE_DISCONNECTED, so close must still follow to release it.
        mBluetoothGatt.disconnect();
    }


    //After using a given BLE device, the app must call this method to ensure resources are released properly.
    public void close() {

        Log.d(TAG, "close");

        // Calling close twice only logs: the second call sees the null handle and returns.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        try{
            mBluetoothGatt.close();
        } catch ( Exception e){
            if(e instanceof DeadObjectException){
                //No special handling for a dead remote object
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            // Cleared in finally so the service ends with no handle and no address even when close
            // throws; reconnect then returns early until connect is called again.
            mBluetoothGatt = null;
            // close drops the callback, so no disconnect event will clear the flag.
            mConnected = false;
            mDeviceAddress = null;
        }
    }


    //Get a list of supported GATT services on the connected device
    public List<BluetoothGattService> getSupportedGattServices() {

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }

        // Returns the list the stack filled during discovery, which is empty before
        // onServicesDiscovered succeeds; null comes back only when there is no handle.
        return mBluetoothGatt.getServices();
    }


    //Request a read on a given BluetoothGattCharacteristic. The read result is reported asynchronously through the  BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int) callback
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        Log.d(TAG, "readCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // The boolean returned by the stack is ignored, so a request refused locally gives no sign
        // to the caller and no read broadcast.
        mBluetoothGatt.readCharacteristic(characteristic);
    }


    //Writes a given characteristic and its values to the associated remote device.
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {

        Log.d(TAG, "writeCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Unlike the UUID overload, this makes a single attempt and ignores whether the stack
        // accepted it.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }



    //Writes a given characteristic and its values to the associated remote device.
    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] characteristicValue){

        Log.d(TAG, "writeCharacteristic");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }

        // status holds whether the stack accepted the write request, not whether the device
        // acknowledged it; acknowledgement arrives later in onCharacteristicWrite.
        boolean status = false;
        int rewriteTimes = 0;

        final BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);         //Get the desired service from GATT
        if (service == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);     //Get the desired characteristic from service
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        // The value is stored on the characteristic object before writing, so the same bytes are
        // resent on every retry below.
        characteristic.setValue(characteristicValue);     //set value
        status = mBluetoothGatt.writeCharacteristic(characteristic);

        // Decoded with the platform charset for the log only; non-text bytes show up garbled but
        // do not affect the write.
        String value = new String(characteristicValue);
        Log.d(TAG, "writeCharacteristic value:" + value + " to UUID:" + characteristicUUID.toString() + " status:" + status);

        // Retries happen only while the stack refuses the request, as it does while another GATT
        // operation is still pending. Retry-- > 0 passes for Retry values 10 down to 1, so a
        // persistently refused write is attempted 11 times with a 60 ms pause between tries,
        // blocking the calling thread for about 600 ms before returning false.
        int Retry = Global.RESEND_COMMAND_COUNT;
        while (!status && Retry-- > 0){

            try {
                // An interrupt cuts the current pause short and is logged; the loop keeps
                // retrying.
                Thread.sleep(Global.SEND_COMMAND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            status = mBluetoothGatt.writeCharacteristic(characteristic);        //try again
            // rewriteTimes counts retries only, so after the first attempt the log shows 1 up to
            // 10.
            Log.d(TAG, "writeCharacteristic value:" + value + " to UUID:" + characteristicUUID.toString() + " status:" + status + " rewrite times:" + (++rewriteTimes));
        }

        return status;

    }



    //Enables or disables notifications for a give characteristic
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled){

        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }


        // This only switches on local delivery of notifications; the device sends nothing until
        // its client config descriptor is written, which happens below only for the TX
        // characteristic.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {

            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);

            if(descriptor ==null){
                Log.d(TAG, "Descriptor not found.");
                return;
            }

            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Its result arrives in onDescriptorWrite; until then a writeCharacteristic request
            // may be refused by the stack and fall into its retry loop.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }


    //Enables or disables notifications for a give characteristic
    public void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enabled){

        Log.d(TAG, "setCharacteristicNotification");

        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // Called from onServicesDiscovered with the lamp service and TX UUIDs, so it runs right
        // after discovery; a missing service, characteristic or descriptor only logs and leaves
        // notifications unset on the device.
        final BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);         //Get the desired service from GATT
        if (service == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }

        // Unlike the overload taking a characteristic, this one goes on to write the config
        // descriptor for whichever characteristic is named, not only TX.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);


        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if(descriptor ==null){
            Log.d(TAG, "Descriptor not found.");
            return;
        }

        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }


    //Clears the internal cache and forces a refresh of the services from the
    // remote device.
    public void refreshDeviceCache(BluetoothGatt gatt){

        Log.d(TAG, "refreshDeviceCache");

        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }

        // refresh is a hidden BluetoothGatt method reached by reflection; where it does not exist
        // getMethod throws NoSuchMethodException, which the catch absorbs, so the call then does
        // nothing beyond logging.
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            // Invoked on the handle reconnect has just created, before its connection completes.
            if(localMethod != null) localMethod.invoke(gatt);

        } catch (Exception e){
            Log.d(TAG, e.getMessage());
            e.printStackTrace();

        }
    }
}
