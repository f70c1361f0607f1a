package com.valvito.luxiumApp.bluetooth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.util.Log;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.database.Device;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BleManager {
	private final String TAG = "BleManager";

	private HashMap<BLUETOOTH_SERVICE_TYPE, String> mConnectedBluetoothServiceTypeList = new HashMap<BLUETOOTH_SERVICE_TYPE,String>();
 
	private Map<String, IdentifyLampTimer> mTimers = new HashMap<String, IdentifyLampTimer>();

	public static HashMap<String, BLUETOOTH_SERVICE_TYPE> gConnectedBluetoothServiceTypeList = new HashMap<String, BLUETOOTH_SERVICE_TYPE>();
	public static HashMap<String, Service> gConnectedBluetoothServiceList = new HashMap<String, Service>();
	public static HashMap<String, ServiceConnection> gConnectedServiceConnectionList = new HashMap<String, ServiceConnection>();
	public static HashMap<String, BroadcastReceiver> gConnectedBroadcastReceiverList = new HashMap<String, BroadcastReceiver>();
	private ArrayList<String> mActiveDeviceList = new ArrayList<String>();

	private CommunicationListener mCommunicationListener = null;

	/**
	 * The static g* maps are shared by every instance, so constructing another BleManager wipes
	 * all connection bookkeeping held by earlier ones.
	 */
	public BleManager()   {
		gConnectedBluetoothServiceTypeList.clear();
		gConnectedBluetoothServiceList.clear();
		gConnectedServiceConnectionList.clear();
		gConnectedBroadcastReceiverList.clear();
		mConnectedBluetoothServiceTypeList.clear();
		// Every service type is seeded with null, meaning unassigned;
		// getConnectedBluetoothServiceType treats a null value as a free type.
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_NONE, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_1, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_2, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_3, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_4, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_5, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_6, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_7, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_8, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_9, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_10, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_11, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_12, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_13, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_14, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_15, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_16, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_17, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_18, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_19, null);
		mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_20, null);
	}

	public void startIdentifyLampTimer(String deviceAddress)  {
		Log.d(TAG,"startIdentifyLampTimer "+deviceAddress);
		// The override command is sent on every call, before the timer is started or restarted.
		sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, "So0001\n");
		if(!mTimers.containsKey(deviceAddress)) {
			// One timer per address, running 3500 ms with a 500 ms tick interval, so about 7 ticks
			// per run.
			IdentifyLampTimer timer = new IdentifyLampTimer(3500L, 500L, deviceAddress);
			timer.start();
			mTimers.put(deviceAddress, timer);
		}
		else  {
			// An existing timer is reused; calling start() again runs it for the full 3500 ms once
			// more.
			IdentifyLampTimer timer = mTimers.get(deviceAddress); 
			if (timer != null){
		         timer.start();
			}
		}
	}
	
	public void stopIdentifyLampTimer(String deviceAddress)  {
		Log.d(TAG,"stopIdentifyLampTimer "+deviceAddress);
		// The command is sent even when no timer exists for this address.
		sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, "So0000\n");
		if(mTimers.containsKey(deviceAddress)) {
        	CountDownTimer timer = mTimers.get(deviceAddress);
			if (timer != null){
				timer.cancel();
				mTimers.remove(null);
			}
			
		}
	}	
	
	// ********************************************************************************************
	// * Function Name:registerCommunicationListener
	// * Description  :registers the communication interface
	// * Arguments    :CommunicationListener
	// * Return Value    :void
	// ********************************************************************************************
	public void registerCommunicationListener(CommunicationListener communicationListener)   {
		mCommunicationListener = communicationListener;
	}

	// ********************************************************************************************
	// * Function Name:unregisterCommunicationListener
	// * Description     :unRegisters the communication interface
	// * Arguments    :-
	// * Return Value    :void
	// ********************************************************************************************
	public void unregisterCommunicationListener()   {
		mCommunicationListener = null;
	}

	// ********************************************************************************************
	// * Function Name:isConnectedDevice
	// * Description     :checks whether the device is connected
	// * Arguments    :String deviceAddress
	// * Return Value    :boolean TRUE -- device is connected else FALSE
	// ********************************************************************************************
	public boolean isConnectedDevice(String deviceAddress)   {
		Log.d(TAG,"isConnectedDevice device:"+deviceAddress);
		// Connection is decided only by the presence of the address in the shared type map, not by
		// the service or receiver maps.
		return gConnectedBluetoothServiceTypeList.containsKey(deviceAddress);
	}

	// ********************************************************************************************
	// * Function Name:getConnectedBluetoothServiceType
	// * Description   :This function returns the service type of the connected device, or a free one
	// * Arguments     :String deviceAddress
	// * Return Value   :BLUETOOTH_SERVICE_TYPE
	// ********************************************************************************************
	public BLUETOOTH_SERVICE_TYPE getConnectedBluetoothServiceType(String deviceAddress)   {
		Log.d(TAG,"getConnectedBluetoothServiceType device:"+deviceAddress);
		// A device that already holds a type keeps it, so repeated calls for a connected address
		// always return the same type.
		if(gConnectedBluetoothServiceTypeList.containsKey(deviceAddress)) return gConnectedBluetoothServiceTypeList.get(deviceAddress);
		else   {
			//find indexes of already connected device
			for(String deviceAddr: gConnectedBluetoothServiceTypeList.keySet()) {
				if(deviceAddr != null)   {
					BLUETOOTH_SERVICE_TYPE bluetoothServiceType = gConnectedBluetoothServiceTypeList.get(deviceAddr);
					mConnectedBluetoothServiceTypeList.put(bluetoothServiceType, deviceAddr);
				}
			}

			//now find the available connection index
			for(BLUETOOTH_SERVICE_TYPE bluetoothServiceType: mConnectedBluetoothServiceTypeList.keySet()) {
				if(mConnectedBluetoothServiceTypeList.get(bluetoothServiceType)== null)   {
					return bluetoothServiceType;
				}
			}
			// Reached only when every type, NONE included, has an address assigned.
			return BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_NONE;
		}
	}

	// ********************************************************************************************
	// * Function Name: initializeActiveDevices
	// * Description  : Initializes the active devices by clearing the active device list
	// * Arguments    : -
	// * Return Value : void
	// ********************************************************************************************
	public void initializeActiveDevices()   {
		Log.d(TAG,"initializeActiveDevices");
		// Only the in-memory list is cleared; the connection maps are left untouched.
		mActiveDeviceList.clear();
	}

	// ********************************************************************************************
	// * Function Name:createActiveGroupDevices
	// * Description   :Loads the devices of the given group as active devices in memory
	// * Arguments     :int groupIndex
	// * Return Value  :void
	// ********************************************************************************************
	public void createActiveGroupDevices(int groupIndex)   {
		Log.d(TAG,"createActiveGroupDevices group:"+groupIndex);
		ArrayList<Device> activeGroupDevices = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getDeviceListByGroupId(groupIndex);
		// A null result from the database helper leaves the active list unchanged.
		if(activeGroupDevices != null){
			//loads in memory the active device addresses from database
			for(int i=0; i < activeGroupDevices.size(); i++)   {
				createActiveDevices(activeGroupDevices.get(i).deviceAddress);
			}
		}
	}

	// ********************************************************************************************
	// * Function Name:createActiveDevices
	// * Description   :Adds the device to the active devices in memory
	// * Arguments     :String deviceAddress
	// * Return Value  :void
	// ********************************************************************************************
	public void createActiveDevices(String deviceAddress)   {
		Log.d(TAG,"createActiveDevices device:"+deviceAddress);
		// No duplicate check, so loading the same group twice adds each address twice.
		mActiveDeviceList.add(deviceAddress);
	}

}
