/*
 * A bound Android service that owns one Bluetooth LE GATT client for a single device and turns its
 * events into broadcast Intents. connect or reconnect creates the client with mGattCallback. On
 * connection the callback starts service discovery, and after discovery it enables notifications
 * on the TX characteristic of the lamp service. Callers bind through LocalBinder and call connect
 * before any read, write or notification call. Those calls only start operations: results arrive
 * later as broadcasts carrying the device address, not as return values. mBluetoothGatt,
 * mDeviceAddress and mConnected are shared by callers and the callback, and close clears all
 * three.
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

public class BluetoothService15 extends Service {
    private final String TAG = "BluetoothService15";

    /**
     * The one GATT client, null before connect and after close; each public operation logs and
     * returns early while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set true on STATE_CONNECTED and false on STATE_DISCONNECTED or in close; this is the value
     * isConnected reports.
     */
    private boolean mConnected = false;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Reported by isBind; set in onBind and cleared in onUnbind.
     */
    private boolean mBind = false;

    /**
     * Attached as EXTRA_ADDRESS to every broadcast and read by reconnect to rebuild the client;
     * close sets it to null, so broadcasts sent after close carry a null address.
     */
    private String mDeviceAddress;

    // 0 = connecting, 1 = connected, 2 = disconnecting, 3 = disconnected
    private int mConnectionState = Global.STATE_DISCONNECTED;

    /**
     * Gives in-process clients a direct reference to this service instance; onBind returns the
     * single mBinder created from it.
     */
    public class LocalBinder extends Binder {
        public BluetoothService15 getService() {
            return BluetoothService15.this;
        }
    }

    //BluetoothGattCallback是一个抽象类，实现它的抽象方法
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Each transition writes mConnectionState while holding the lock on mGattCallback,
            // then broadcasts the matching action with only the device address attached.
            if (newState == BluetoothProfile.STATE_CONNECTING) { // 链接状态更改：正在连接
                Log.d(TAG, "Connecting to GATT server.");

                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTING;
                }
                broadcastUpdate(Global.ACTION_GATT_CONNECTING);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) { // 链接状态更改：已连接
                Log.i(TAG, "Connected to GATT server.");
                // Set before the broadcast so a receiver that calls isConnected while handling
                // ACTION_GATT_CONNECTED already sees true.
                mConnected = true;

                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_CONNECTED;
                }
                broadcastUpdate(Global.ACTION_GATT_CONNECTED);
                // Attempts to discover services after successful connection.
                if(mBluetoothGatt != null)
                    // 调用该回调函数，之后搜到服务
                    //  onServicesDiscovered (BluetoothGatt mBluetoothGatt, int status)
                    mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) { // 链接状态更改：正在断开
                Log.d(TAG, "Disconnecting from GATT server.");

                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTING;
                }
                broadcastUpdate(Global.ACTION_GATT_DISCONNECTING);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 链接状态更改：已断开
                Log.i(TAG, "Disconnected from GATT server.");
                // Cleared before the broadcast for the same reason as on connect.
                mConnected = false;

                synchronized (mGattCallback) {
                    mConnectionState = Global.STATE_DISCONNECTED;
                }
                broadcastUpdate(Global.ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) { // 搜到服务
            Log.d(TAG, "onServicesDiscovered status:" + status);
            // On success, discovery is broadcast, then the UUID overload of
            // setCharacteristicNotification looks up the TX characteristic and writes its client
            // configuration descriptor. The result of that write arrives later through
            // onDescriptorWrite. A failed status is only logged, so no broadcast is sent and
            // notifications stay off.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Global.ACTION_GATT_SERVICES_DISCOVERED);

                UUID TxUUID = Global.UUID_TX_CHARACTERISTIC;
                setCharacteristicNotification(Global.UUID_LAMP_SERVICE, TxUUID, true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { // 读特征
            Log.d(TAG, "onCharacteristicRead status:" + status);
            // A failed read is only logged. A successful read with an empty value is also dropped
            // by the two-argument broadcastUpdate.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_READ, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { // 写特征
            Log.d(TAG, "onCharacteristicWrite status:" + status);
            // Same as reads: only successful writes with a non-empty value reach receivers.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { // 特征改变:通知
            Log.d(TAG, "onCharacteristicChanged");
            // No status is passed here, so every notification is forwarded unless its value is
            // null or empty.
            broadcastUpdate(Global.ACTION_CHARACTERISTIC_CHANGED, characteristic);
        }
    };

    /**
     * Used for state and descriptor events, which carry no payload, only the action and the
     * address.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
        sendBroadcast(intent);
    }

    /**
     * The payload goes under the key Global.ACTION_CHARACTERISTIC_DATA. When the value is null or
     * zero-length nothing is sent, so a receiver waiting for a read or write result gets no event
     * at all.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Only non-empty values are broadcast, as raw bytes.
        final byte[] mData = characteristic.getValue();
        if (mData != null && mData.length > 0) {
            final Intent intent = new Intent(action);
            intent.putExtra(Global.ACTION_CHARACTERISTIC_DATA, mData);
            intent.putExtra(Global.EXTRA_ADDRESS, mDeviceAddress);
            sendBroadcast(intent);
        }
    }

    public String getDeviceAddress(){return mDeviceAddress;}

    public boolean isConnected(){return mConnected;}

    public boolean isBind() {return mBind;}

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

    public boolean connect(String deviceAddress){
        // Returns true as soon as connectGatt has been called, not when the link is up;
        // ACTION_GATT_CONNECTED reports that later. autoConnect is false, so this is a single
        // direct attempt. Global.gBluetoothAdapter must already be set.
        Log.d(TAG, "connect");
        if (deviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return false;
        }
        BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            Log.d(TAG, getString(R.string.device_not_found));
            return false;
        }
        // A client left from an earlier connect is released through close() before the new one
        // replaces it.
        if (mBluetoothGatt != null) close();
        // 从BLE设备上连接到GATT服务器
        // 用指定的回调来的连接到 GATT
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Stored after the call to close(), because close sets mDeviceAddress to null.
        mDeviceAddress = deviceAddress;
        return true;
    }

    /** 清除本地缓存，重新连接设备  */
    public void reconnect() {
        // Works only after a connect and before any close, because it reuses mDeviceAddress. It
        // tears down the old client with disconnect then close, but keeps the address and does not
        // clear mConnected. The new client uses autoConnect true, so the stack connects whenever
        // the device becomes reachable. The outcome is reported only through broadcasts.
        Log.d(TAG, "reconnect");
        if (mDeviceAddress == null) {
            Log.d(TAG, getString(R.string.bluetooth_address_null));
            return;
        }
        BluetoothDevice device = Global.gBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.d(TAG, "Device not found. Unable to connect.");
            return;
        }

        // Exceptions from the old client are logged and swallowed so that the new client is still
        // created.
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            if(e instanceof DeadObjectException) {
                // 无法发送更多的读/写操作。
                //  安卓 app 或者 设备管理服务 应该释放所有已注册的接口，只要会话已关闭。
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        mBluetoothGatt = null;
        // 从BLE设备上连接到GATT服务器
        // 用指定的回调来的连接到 GATT
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        // The refresh runs on the newly created client, before its connection completes.
        refreshDeviceCache(mBluetoothGatt);
    }

    // 断开目前的连接或取消一个正在构建中的连接。安卓返回结果
    public void disconnect(){
        // Keeps the client and the address. mConnected is cleared later by the STATE_DISCONNECTED
        // callback. Call close afterwards to release the client.
        Log.d(TAG, "disconnect");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        mBluetoothGatt.disconnect();
    }

    public void close(){
        Log.d(TAG, "close");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // 关闭并释放资源
        try {
            // Any exception is logged, and the finally block still resets the fields, so after
            // close the service is always back in its unconnected state.
            mBluetoothGatt.close();
        } catch (Exception e) {
            if(e instanceof DeadObjectException) {
                // 无法发送更多的读/写操作。
                //  安卓 app 或者 设备管理服务 应该释放所有已注册的接口，只要会话已关闭。
            }
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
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
        // Returns null rather than an empty list when there is no client, so callers must check
        // for null. The list holds nothing useful until onServicesDiscovered has reported success.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return null;
        }
        // 安卓 可返回的结果
        return mBluetoothGatt.getServices();
    }

    /** 注意 要在 callback 中返回结果 */
    // The onCharacteristicRead callback will deliver the result of the read operation
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The boolean from readCharacteristic is ignored, so a read the stack refuses to start is
        // never reported to the caller.
        Log.d(TAG, "readCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // 读特征 安卓返回 结果供给 callback
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /** 注意 要在 callback 中返回结果 */
    // The onCharacteristicWrite callback will deliver the result of the write operation
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "writeCharacteristic");
        // As with reads, a refused write is silent. Use the UUID overload to get a result and
        // retries.
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // 写特征 安卓返回 结果供给 callback
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /** 注意 要在 callback 中返回结果 */
    // The onCharacteristicWrite callback will deliver the result of the write operation
    public boolean writeCharacteristic(UUID mServiceUuid, UUID mCharacteristicUuid, byte[] bytes) {
        // Returns false when there is no client, or when the service or the characteristic is
        // missing from the discovered services.
        Log.d(TAG, "writeCharacteristic");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return false;
        }
        BluetoothGattService mGattService = mBluetoothGatt.getService(mServiceUuid);
        if (mGattService == null) {
            Log.d(TAG, "GATT service not found.");
            return false;
        }
        BluetoothGattCharacteristic mGattCharacteristic =
                mGattService.getCharacteristic(mCharacteristicUuid);
        if (mGattCharacteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return false;
        }

        // The bytes are stored on the characteristic object the client holds, and a later
        // writeCharacteristic sends that value.
        mGattCharacteristic.setValue(bytes);

        boolean status = mBluetoothGatt.writeCharacteristic(mGattCharacteristic);

        // Decoded with the platform default charset only for logging; the bytes written are not
        // changed.
        String Value=new String(bytes);
        Log.d(TAG, "writeCharacteristic value:" + Value + " to UUID:" + mCharacteristicUuid.toString() + " status:" + status);

        int i = Global.RESEND_COMMAND_COUNT;// 最多重写10次
        int count = 0;
        // A false result means the stack did not accept the write, so the loop retries up to
        // RESEND_COMMAND_COUNT more times, sleeping SEND_COMMAND_PERIOD ms before each retry.
        // Example with count 3 and period 60: if every attempt fails, writeCharacteristic is
        // called four times and the calling thread blocks for about 180 ms.
        while(!status && i > 0){
            i--;
            try {
                Thread.sleep(Global.SEND_COMMAND_PERIOD); //二条命令的时间间隔为60毫秒
            }catch (InterruptedException E){
                E.printStackTrace();
            }
            // 写特征 安卓返回 结果供给 callback
            status = mBluetoothGatt.writeCharacteristic(mGattCharacteristic);
            Log.d(TAG, "writeCharacteristic value:" + Value + " to UUID:" + mCharacteristicUuid.toString() + " status:" + status + " rewrite times:" + ++count);
        }
        // True means only that the last attempt was accepted; completion arrives later as
        // ACTION_CHARACTERISTIC_WRITE_COMPLETED.
        return status;
    }

    // 视情况 特征启用或禁用 通知 或 指示
    // Enables or disables notification or indication on a given characteristic.
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Notification routing is always switched locally. The client configuration descriptor is
        // written only when the characteristic is the TX one, so any other characteristic gets no
        // remote change.
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        // 启用或禁用同一个特征 通知或指示便利
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        //server端要开发相应的特征进行通知, 这里要得到该特征的 描述符,添加里面
        if (characteristic.getUuid().equals(Global.UUID_TX_CHARACTERISTIC)) {
            //给该特征的descriptor才能打开通知
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found.");
                return;
            }
            // 设置值
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            // The boolean result is ignored; success shows up as
            // ACTION_DESCRIPTOR_WRITE_COMPLETED.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    // Enables or disables notification or indication on a given characteristic.
    public void setCharacteristicNotification(UUID mServiceUuid, UUID mCharacteristicUuid,
                                                     boolean isEnable) {
        // Unlike the overload above, this writes the configuration descriptor for any
        // characteristic that has one. A missing service, characteristic or descriptor only logs
        // and returns.
        Log.d(TAG, "setCharacteristicNotification");
        if (mBluetoothGatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        BluetoothGattService mGattService = mBluetoothGatt.getService(mServiceUuid);
        if (mGattService == null) {
            Log.d(TAG, "GATT service not found.");
            return;
        }
        BluetoothGattCharacteristic mGattCharacteristic =
                mGattService.getCharacteristic(mCharacteristicUuid);
        if (mGattCharacteristic == null) {
            Log.d(TAG, "GATT characteristic not found.");
            return;
        }
        // 启用或禁用同一个特征 通知或指示便利
        mBluetoothGatt.setCharacteristicNotification(mGattCharacteristic, isEnable);

        //server端要开发相应的特征进行通知, 这里要得到该特征的 描述符,添加里面
        //给该特征的descriptor才能打开通知
        BluetoothGattDescriptor descriptor =
                mGattCharacteristic.getDescriptor(Global.UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (descriptor == null) {
            Log.d(TAG, "Descriptor not found.");
            return;
        }
        // 设置值
        descriptor.setValue(isEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // 把和特征挂钩的描述符写入到这个特征中
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 清除蓝牙缓存，刷新数据
     * @param gatt
     */
    public void refreshDeviceCache(BluetoothGatt gatt) {
        // Uses reflection to call a method named refresh on the client's class. getMethod throws
        // rather than returning null when the method is absent, and the catch below logs that
        // case, so the caller continues either way.
        Log.d(TAG, "refreshDeviceCache");
        if (gatt == null) {
            Log.d(TAG, getString(R.string.bluetooth_gatt_null));
            return;
        }
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if(refresh != null) {
                //去除缓存
                refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
