/*
 * Base activity that binds a Bluetooth LE service and listens for its GATT broadcasts, sending
 * text commands to lamps by device address. Subclasses call bindServiceConnection before issuing
 * commands and unBindServiceConnection when done. When services are discovered, the global
 * function type decides the action: start a flashing identify timer, write the DMX address held in
 * mDMXAddressCmd, or reset the radio. Identify timers are kept per address in a map and cancelled
 * on unbind. Every command path checks for a live service and a connected device, so commands
 * issued without one are silently dropped.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.bluetooth.BluetoothLeService;
import com.valvito.luxiumApp.utils.Global;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {

	private final String TAG = "BaseActivity";

    protected String mDeviceAddress;
    protected String mDeviceName;
    /**
     * Payload that subclasses set before services are discovered in DMX address mode.
     */
    protected String mDMXAddressCmd;

    /**
     * Null until onServiceConnected succeeds, and again after loss or unbind.
     */
    private BluetoothLeService mBluetoothService;
    // Set from bind to unbind, whether or not the service has connected meanwhile.
    private boolean mBound;
    /**
     * At most one identify timer per device address. A timer that finishes stays in the map and is
     * reused on the next start.
     */
    private Map<String, IdentifyLampTimer> mTimers;

	public BaseActivity() {
        mDeviceAddress = "";
        mDeviceName = "";
        mDMXAddressCmd = "";

        mTimers = new HashMap<>();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Code to manage Service lifecycle.
	protected void bindServiceConnection() {
		// Bind to the BLE Service
        if (mBluetoothService == null || (mBluetoothService != null && !mBluetoothService.isBind())) {
            // The receiver is registered together with the bind, so unBindServiceConnection
            // unregisters it under the same mBound flag.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
	}
	
	protected void unBindServiceConnection() {
        // Stop all timers for all connected devices.
        for (String key : mTimers.keySet().toArray(new String[0])) {
            stopIdentifyLampTimer(key);
        }
        mTimers.clear();

        // Unbind BLE service, even before it connected or after it was lost.
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
        }
        if (mBluetoothService != null) {
            // Cleanup happens here directly because onServiceDisconnected is only called when the
            // service is lost unexpectedly, not on a normal unbind.
            mBluetoothService.disconnect();
            mBluetoothService.close();
            mBluetoothService = null;
        }
	}

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only because the service runs in the same process and returns its
            // LocalBinder.
            mBluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (mBluetoothService == null) {
                Log.d(TAG, getString(R.string.bluetooth_service_not_initalized));
                // Without a service the activity cannot send any command, so it closes itself.
                finish();
                return;
            }
            // Success bind service. Now you can connect to device.
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mBluetoothService != null) {
                mBluetoothService.disconnect();
                mBluetoothService.close();
                mBluetoothService = null;
            }
        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Identifies which device the broadcast concerns. It is null when the extra is absent.
            final String address = intent.getStringExtra(Global.EXTRA_ADDRESS);

            if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                // GATT server Connecting.
                Log.d(TAG, "Connecting to GATT server.");
            } else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                // GATT server Connected.
                Log.d(TAG, "Connected to GATT server.");
            } else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                // GATT server Disconnecting.
                Log.d(TAG, "Disconnecting from GATT server.");
            } else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                // GATT server DisConnected.
                Log.d(TAG, "Disconnected from GATT server.");
            } else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, "Discoverd GATT services.");
                // GATT Service Discovered. Now you can enable or read characteristic.
                if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                    startIdentifyLampTimer(address);
                } else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION) {
                    sendCommand(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_DMX_ADDRESS_CMD_TYPE, address, mDMXAddressCmd);
                } else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION) {
                    sendCommand(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, address, Global.SET_RESET_WIDMX_RADIO_CMD);
                }
            }
        }
    };

	/**
	 * Actions registered here but not matched in onReceive are delivered and ignored.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Global.ACTION_GATT_CONNECTING);
		intentFilter.addAction(Global.ACTION_GATT_CONNECTED);
        intentFilter.addAction(Global.ACTION_GATT_DISCONNECTING);
		intentFilter.addAction(Global.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(Global.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED);
		intentFilter.addAction(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
		intentFilter.addAction(Global.ACTION_CHARACTERISTIC_READ);
		return intentFilter;
	}

    protected boolean isConnected(String address) {
        Log.d(TAG, "isConnected " + address);
        if (mBluetoothService != null) {
            return mBluetoothService.isConnected(address);
        }
        return false;
    }

    protected void connect(String address) {
        Log.d(TAG, "connect to " + address);
        if (mBluetoothService != null) {
            mBluetoothService.connect(address);
        }
    }

    /**
     * Puts the lamp into static colour override, then flashes it for 6000 ms at 500 ms ticks,
     * alternating white and black about twelve times.
     */
    protected void startIdentifyLampTimer(String address) {
        Log.d(TAG, "startIdentifyLampTimer " + address);
        sendCommand(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, address, Global.SET_MODE_STATICCOLOR_CMD);
        sendCommand(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, address, Global.SET_OVERRIDE_ENABLE_CMD);
        if (!mTimers.containsKey(address)) {
            IdentifyLampTimer timer = new IdentifyLampTimer(6000L, 500L, address);
            timer.start();
            mTimers.put(address, timer);
        } else {
            IdentifyLampTimer timer = mTimers.get(address);
            if (timer != null) {
                timer.start();
            }
        }
    }

    protected void stopIdentifyLampTimer(String address) {
        Log.d(TAG, "stopIdentifyLampTimer " + address);
        // The disable command is sent even when no timer exists for the address.
        sendCommand(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, address, Global.SET_OVERRIDE_DISABLE_CMD);
        if (mTimers.containsKey(address)) {
            CountDownTimer timer = mTimers.get(address);
            if (timer != null) {
                timer.cancel();
                mTimers.remove(address);
            }
        }
    }

    protected void sendCommand(Global.MAIN_CMD_TYPE cmdType, Global.SUB_CMD_TYPE subType, String address, String value) {
        Log.d(TAG, "Send command " + value + " to " + address);
        // The value is encoded with the platform default charset and written to the lamp service's
        // TX characteristic.
        if (mBluetoothService != null && mBluetoothService.isConnected(address)) {
            mBluetoothService.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, value.getBytes(), address);
        }
    }

    // Flashes the lamp on and off on every tick until the countdown ends.
    private class IdentifyLampTimer extends CountDownTimer {
        private String mAddress;
        private int mCount = 0;

        private IdentifyLampTimer(long millisInFuture, long countDownInterval, String address) {
            super(millisInFuture, countDownInterval);
            mAddress = address;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // An even count sends white and an odd count sends black, so ticks 0, 1, 2 send white,
            // black, white.
            if (mCount % 2 == 0) {
                sendCommand(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mAddress, Global.SET_IDENTIFY_WHITE_CMD);
            } else {
                sendCommand(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mAddress, Global.SET_IDENTIFY_BLACK_CMD);
            }
            mCount ++;
        }

        @Override
        public void onFinish() {
            // Resetting the count makes a restarted timer begin with white again. Disabling the
            // override returns the lamp to its own output.
            mCount = 0;
            sendCommand(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, mAddress, Global.SET_OVERRIDE_DISABLE_CMD);
        }
    }
}
