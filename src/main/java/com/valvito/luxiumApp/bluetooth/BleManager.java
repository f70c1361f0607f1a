/*
 * Manages Bluetooth LE links to a set of lamps by giving each device address one of twenty
 * numbered slots, each backed by its own bound service class, and routing commands and GATT events
 * through them. Callers fill an active-device list, either one address at a time or from a stored
 * group, and connectActiveDevices then binds a service for each unconnected address and registers
 * a broadcast receiver that picks out that address's events and forwards them to a single
 * CommunicationListener. Static maps keyed by address hold the slot, service, connection and
 * receiver; a device counts as connected once its service has bound and stored its slot, and
 * disconnectActiveDevice undoes all four and frees the slot. Commands go out as the bytes of a
 * string written to one characteristic, and a countdown timer blinks a lamp so it can be
 * identified. A one-shot action held in a shared global runs on the first device that is found
 * already connected or that finishes service discovery.
 */
package com.valvito.luxiumApp.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.database.Device;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BleManager {
	/**
	 * Tag used by every Log.d call in this class, so filtering the log on it shows the connect,
	 * send and teardown trail for all devices together.
	 */
	private final String TAG = "BleManager";

	/**
	 * Slot table from each service type to the address holding it, or null when the slot is free.
	 * The constructor seeds all 21 keys, NONE included, so lookups never miss;
	 * getConnectedBluetoothServiceType claims a slot and disconnectActiveDevice frees it. Because
	 * this is a HashMap, iterating it is not guaranteed to follow the enum's declared order.
	 */
	private HashMap<BLUETOOTH_SERVICE_TYPE, String> mConnectedBluetoothServiceTypeList = new HashMap<BLUETOOTH_SERVICE_TYPE,String>();
 
	/**
	 * One identify timer per address. An entry stays after its timer finishes, so a later start
	 * reuses the same object; only stopIdentifyLampTimer cancels and removes it.
	 */
	private Map<String, IdentifyLampTimer> mTimers = new HashMap<String, IdentifyLampTimer>();

	/**
	 * Address to slot for every device whose bound service has come up. The onServiceConnected
	 * callbacks are the only writers and disconnectActiveDevice the only remover; presence of a
	 * key is what isConnectedDevice and sendCommandToActiveDevice test. It is static, so every
	 * BleManager instance reads and writes the same map.
	 */
	public static HashMap<String, BLUETOOTH_SERVICE_TYPE> gConnectedBluetoothServiceTypeList = new HashMap<String, BLUETOOTH_SERVICE_TYPE>();
	/**
	 * Address to the bound service object. Values are stored as plain Service and cast back to the
	 * class matching the slot from the type map, so the two maps are written together in each
	 * connect callback and removed together in disconnectActiveDevice.
	 */
	public static HashMap<String, Service> gConnectedBluetoothServiceList = new HashMap<String, Service>();
	/**
	 * Address to the ServiceConnection passed to bindService; unbindService needs that very
	 * object, which is why it is kept here until disconnectActiveDevice uses it.
	 */
	public static HashMap<String, ServiceConnection> gConnectedServiceConnectionList = new HashMap<String, ServiceConnection>();
	/**
	 * Address to the receiver registered for that device's GATT broadcasts, kept so
	 * disconnectActiveDevice can unregister exactly that instance and no other device's receiver.
	 */
	public static HashMap<String, BroadcastReceiver> gConnectedBroadcastReceiverList = new HashMap<String, BroadcastReceiver>();
	/**
	 * Ordered addresses that the loops below walk: connect, reconnect, disconnect and send-to-all.
	 * Adding never checks for duplicates, and only initializeActiveDevices and
	 * disconnectActiveDevices clear it.
	 */
	private ArrayList<String> mActiveDeviceList = new ArrayList<String>();

	/**
	 * The one object that receives forwarded GATT events. Every receiver reads this field at each
	 * broadcast, and while it is null they still run their own teardown and pending actions but
	 * forward nothing.
	 */
	private CommunicationListener mCommunicationListener = null;

	/**
	 * Clears the four static maps, so building a second BleManager wipes what an earlier instance
	 * had recorded and leaves its bound services and receivers without map entries. Construct it
	 * once, before any device is connected.
	 */
	public BleManager()   {
		gConnectedBluetoothServiceTypeList.clear();
		gConnectedBluetoothServiceList.clear();
		gConnectedServiceConnectionList.clear();
		gConnectedBroadcastReceiverList.clear();
		mConnectedBluetoothServiceTypeList.clear();
		// Every key starts mapped to null so the slot search sees twenty free numbered slots; NONE
		// is present in the table but the search never hands it out.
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

	/**
	 * Starts blinking a lamp: the override enable command goes out first, then a timer runs for
	 * 3500 ms with a tick every 500 ms. All sends go through sendCommandToActiveDevice, so nothing
	 * reaches a lamp whose address is unregistered or whose service reports not connected,
	 * although the timer still runs.
	 */
	public void startIdentifyLampTimer(String deviceAddress)  {
		Log.d(TAG,"startIdentifyLampTimer "+deviceAddress);
		sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, Global.SET_OVERRIDE_ENABLE_CMD);
		// The first request for an address creates and stores a timer; every later one restarts
		// the stored timer, so an address never has two timers alive at once.
		if(!mTimers.containsKey(deviceAddress)) {
			IdentifyLampTimer timer = new IdentifyLampTimer(3500L, 500L, deviceAddress);
			timer.start();
			mTimers.put(deviceAddress, timer);
		}
		else  {
			// A restarted timer keeps its tick counter unless it already reached onFinish, which
			// resets it to 0. Example: restarted after three ticks, mCount is 3, so the first new
			// tick sends the black command rather than white.
			IdentifyLampTimer timer = mTimers.get(deviceAddress); 
			if (timer != null){
		         timer.start();
			}
		}
	}
	
	/**
	 * Ends identification at once: the override disable command is sent here directly, then the
	 * timer is cancelled. A cancelled CountDownTimer does not call onFinish, so this send is the
	 * only disable command the lamp gets in that case.
	 */
	public void stopIdentifyLampTimer(String deviceAddress)  {
		Log.d(TAG,"stopIdentifyLampTimer "+deviceAddress);
		sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.SET,Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, Global.SET_OVERRIDE_DISABLE_CMD);
		if(mTimers.containsKey(deviceAddress)) {
        	CountDownTimer timer = mTimers.get(deviceAddress);
			if (timer != null){
				timer.cancel();
				// Removal happens only when a non-null timer was found; the next start then builds
				// a fresh timer whose counter begins at 0, so it opens with white.
				mTimers.remove(deviceAddress);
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
		// Replaces any earlier listener, since the field holds one; because receivers read it per
		// broadcast, the change applies from the next event for every connected device.
		mCommunicationListener = communicationListener;
	}

	// ********************************************************************************************
	// * Function Name:unregisterCommunicationListener
	// * Description     :unRegisters the communication interface
	// * Arguments    :-
	// * Return Value    :void
	// ********************************************************************************************
	public void unregisterCommunicationListener()   {
		// After this the receivers still tear down on disconnect and still run pending actions on
		// discovery, but no event is forwarded to any caller.
		mCommunicationListener = null;
	}

	// ********************************************************************************************
	// * Function Name:isConnectedDevice
	// * Description     :checks whether the device is connected
	// * Arguments    :String deviceAddress
	// * Return Value    :boolean TRUE -- device is connected else FALSE
	// ********************************************************************************************
	public boolean isConnectedDevice(String deviceAddress)   {
		// True as soon as onServiceConnected has stored a slot for this address, which happens
		// right after connect is requested and before the GATT link is up; a slot only reserved by
		// getConnectedBluetoothServiceType does not count.
		Log.d(TAG,"isConnectedDevice device:"+deviceAddress);
		return gConnectedBluetoothServiceTypeList.containsKey(deviceAddress);
	}

	// ********************************************************************************************
	// * Function Name:getConnectedBluetoothServiceType
	// * Description   :This function returns the service type of the connected device, or a free one
	// * Arguments     :String deviceAddress
	// * Return Value   :BLUETOOTH_SERVICE_TYPE
	// ********************************************************************************************
	public BLUETOOTH_SERVICE_TYPE getConnectedBluetoothServiceType(String deviceAddress)   {
		// A known address gets its stored slot back. Otherwise the slot table is refreshed from
		// the connected map and the first numbered slot that is free, or already reserved for this
		// address, is claimed. Example: address A asked for twice before its service binds gets
		// the same slot both times, because the second search finds A's own reservation.
		Log.d(TAG,"getConnectedBluetoothServiceType device:"+deviceAddress);
		if(gConnectedBluetoothServiceTypeList.containsKey(deviceAddress)) return gConnectedBluetoothServiceTypeList.get(deviceAddress);
		else   {
			//find indexes of already connected device
			for(String deviceAddr: gConnectedBluetoothServiceTypeList.keySet()) {
				// HashMap permits a null key, so this guard keeps a null address from being
				// written into a slot as if it held it.
				if(deviceAddr != null)   {
					BLUETOOTH_SERVICE_TYPE bluetoothServiceType = gConnectedBluetoothServiceTypeList.get(deviceAddr);
					mConnectedBluetoothServiceTypeList.put(bluetoothServiceType, deviceAddr);
				}
			}

			//now find the available connection index, NONE is never handed out; the slot is taken
			//for this address at once, so the next device asked for gets another one
			for(BLUETOOTH_SERVICE_TYPE bluetoothServiceType: mConnectedBluetoothServiceTypeList.keySet()) {
				String slotAddress = mConnectedBluetoothServiceTypeList.get(bluetoothServiceType);
				// The equals test is what lets an address reclaim its own reservation. Since the
				// search walks the HashMap's order, the first device is not guaranteed to land in
				// TYPE_1; any free numbered slot may be chosen.
				if(bluetoothServiceType != BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_NONE && (slotAddress == null || slotAddress.equals(deviceAddress)))   {
					mConnectedBluetoothServiceTypeList.put(bluetoothServiceType, deviceAddress);
					return bluetoothServiceType;
				}
			}
			// Reached only when every numbered type has an address assigned.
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
		// Forgets the active list only; bound services, receivers and slots for those addresses
		// stay in place until disconnectActiveDevice runs for each of them.
		Log.d(TAG,"initializeActiveDevices");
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
		// Fetches the group's devices through the application's database helper; a null result
		// adds nothing, otherwise each address is appended in the order the helper returns them.
		ArrayList<Device> activeGroupDevices = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getDeviceListByGroupId(groupIndex);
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
		// Appends without a check, so the same address can appear twice and is then visited twice
		// by every loop over the list.
		mActiveDeviceList.add(deviceAddress);
	}

    /**
     * Walks the active list once. Addresses already registered get the pending global action right
     * away; every other address gets a slot, a ServiceConnection and a receiver, and its slot's
     * service class is bound. Binding completes later, so when this returns none of the newly
     * bound devices is registered yet.
     */
    public void connectActiveDevices() {
        Log.d(TAG, "connectActiveDevices");

        for (int i = 0; i < mActiveDeviceList.size(); i++)
        {
            // Final so the anonymous ServiceConnection and receiver built in this pass can capture
            // it; each closure keeps the address of its own loop pass.
            final String deviceAddress = mActiveDeviceList.get(i);
            // Goes through the application's BleManager rather than this instance, but the test
            // reads the static type map either way, so the answer is the same.
            if (MainApplication.getMainApplicationBleManager().isConnectedDevice(deviceAddress))
            {
                // Already connected: run the pending function right away
                if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                    startIdentifyLampTimer(deviceAddress);
                    Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                }
                else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                    // Both flags are set before the request is written, so code that inspects them
                    // afterwards sees a request that is in flight and not yet done.
                    Global.gGetDMXAddress = true;
                    Global.gGetDMXAddressDone = false;

                    sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                    Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                }
            }
            else
            {
                // Not connected: bind the service of the device's type and listen for its GATT broadcasts
                final BLUETOOTH_SERVICE_TYPE serviceType = getConnectedBluetoothServiceType(deviceAddress);

                // Twenty near-identical branches follow, one per slot. Each binds its own service
                // class because Android keeps at most one instance of a given Service class, so
                // every device linked at the same time needs a distinct class.
                switch (serviceType)
                {
                    // Slot 1. This block and the nineteen after it differ in the service class and
                    // type constant they name; slots 2 to 20 also address the DMX request with the
                    // captured address instead of asking the service. A change to one block needs
                    // the same change in the others.
                    case BLUETOOTH_SERVICE_TYPE_1:
                    {
                        // A new connection object per device and pass; it captures deviceAddress
                        // and is kept in the static connection map so the same object can later be
                        // unbound.
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // Null until the bind callback arrives and again after
                            // onServiceDisconnected. It belongs to this one connection only, which
                            // is why the receiver below reads the shared service map instead.
                            BluetoothService1 bluetoothService1;

                            // Runs on the main thread some time after bindService. The binder is
                            // cast to BluetoothService1's LocalBinder, which assumes the service
                            // runs in this same process.
                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection1 is connected.");

                                bluetoothService1 = ((BluetoothService1.LocalBinder) service).getService();

                                // When getService yields null nothing is registered: the address
                                // keeps its reserved slot, isConnectedDevice stays false, and a
                                // later connect pass for the same address reclaims that same slot.
                                if (bluetoothService1 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    // connect begins the GATT link to the captured address; the
                                    // two puts below then make the address visible to
                                    // isConnectedDevice and routable by sendCommandToActiveDevice,
                                    // though writes still wait until the service reports
                                    // isConnected.
                                    bluetoothService1.connect(deviceAddress);

                                    // The type and service entries are written in the same
                                    // callback so that every type entry has a matching service
                                    // entry for the slot-based casts elsewhere.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_1);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService1);
                                }
                            }

                            // Android calls this when the bound service is lost, such as its
                            // process dying, not after unbindService. The address is torn down
                            // through disconnectActiveDevice before the local reference is
                            // dropped.
                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection1 is disconnected.");

                                if (bluetoothService1 != null) {
                                    // Uses the service's own address. disconnectActiveDevice
                                    // unbinds, unregisters this device's receiver and frees slot
                                    // 1; its containsKey checks turn a second call for the same
                                    // address into a no-op.
                                    disconnectActiveDevice(bluetoothService1.getDeviceAddress());

                                    bluetoothService1.disconnect();
                                    bluetoothService1.close();

                                    // Clearing the field makes a repeated disconnect callback skip
                                    // the whole block.
                                    bluetoothService1 = null;
                                }
                            }
                        };

                        // Stored before binding so that disconnectActiveDevice can unbind this
                        // connection even if onServiceConnected never arrives.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        // Every per-device receiver is registered with the same filter, so each
                        // one sees every device's broadcasts and has to pick out its own.
                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Drops broadcasts meant for other addresses: with twenty devices
                                // bound, each broadcast reaches twenty receivers and nineteen
                                // return here. A missing address extra gives null, equals returns
                                // false, and the broadcast is ignored.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // Looked up on each event, so it is null before onServiceConnected
                                // registers the service and after teardown removes it; every
                                // branch below then does no forwarding.
                                BluetoothService1 bluetoothServiceType1 = (BluetoothService1)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                // Connection-state events are forwarded only when a listener is
                                // set and the service is registered; otherwise they are just
                                // logged.
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService1 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService1 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService1 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService1 is disconnected from GATT server.");

                                    // Teardown runs first. It unregisters this very receiver from
                                    // inside onReceive, which Android allows, and frees slot 1 for
                                    // another address.
                                    if (bluetoothServiceType1 != null) {
                                        disconnectActiveDevice(bluetoothServiceType1.getDeviceAddress());
                                    }

                                    // The local reference was taken before teardown removed the
                                    // map entry, so the listener still learns which address went
                                    // down.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService1 GATT service is discovered.");

                                    // Pending actions wait for service discovery, since the
                                    // command write targets the lamp service and its TX
                                    // characteristic.
                                    if (bluetoothServiceType1 != null) {
                                        // gFunctionType is shared by all devices, so whichever
                                        // device finishes discovery first consumes the action and
                                        // resets it to NONE; later devices see NONE.
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType1.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            // Slot 1 addresses the DMX request with the address
                                            // the service reports, which for this receiver matches
                                            // the captured address checked at the top.
                                            sendCommandToActiveDevice(bluetoothServiceType1.getDeviceAddress(), Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            // UNPAIR sends SET_RESET_WIDMX_RADIO_CMD and is
                                            // cleared like the other actions; this discovery path
                                            // is the only place it is acted on.
                                            sendCommandToActiveDevice(bluetoothServiceType1.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    // The listener hears about discovery after the pending action
                                    // has been sent and reset, so it observes gFunctionType
                                    // already at NONE.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService1 characteristic read.");

                                    // getByteArrayExtra returns null when the extra is absent, so
                                    // the listener can be handed null data and must cope with it.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType1.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService1 characteristic write is completed.");

                                    // The bytes passed on are whatever the service attached to the
                                    // completion broadcast, read under the same data key as reads
                                    // and notifications.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType1.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    // Descriptor completion carries no payload; only the address
                                    // is forwarded.
                                    Log.d(TAG, "BluetoothService1 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType1.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService1 characteristic is changed.");

                                    // Notification payloads use the same data key as reads, so
                                    // listeners tell them apart only by which callback is invoked.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType1 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType1.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        // Stored under the address before registering so that teardown can always
                        // find and unregister it.
                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        // Registered before binding, so the receiver is already listening when the
                        // service starts broadcasting connection progress.
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService1 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService1.class);
                        // BIND_AUTO_CREATE creates the service if it is not running; bindService
                        // returns at once and onServiceConnected follows later on the main thread.
                        MainApplication.getMainApplicationContext().bindService(intentService1, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    // Ends slot 1; without the break control would fall into slot 2 and bind a
                    // second service for the same address.
                    break;

                    // Slot 2, reached when the reservation handed this address TYPE_2; the address
                    // is paired with BluetoothService2, the only class used anywhere for slot 2.
                    case BLUETOOTH_SERVICE_TYPE_2:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // Holds the BluetoothService2 instance for this binding;
                            // onServiceDisconnected relies on it being non-null to know there is
                            // something to tear down.
                            BluetoothService2 bluetoothService2;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection2 is connected.");

                                bluetoothService2 = ((BluetoothService2.LocalBinder) service).getService();

                                if (bluetoothService2 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    // The service learns its target address only here, after
                                    // binding, from the captured loop variable; the bind Intent
                                    // carries no address.
                                    bluetoothService2.connect(deviceAddress);

                                    // From this write on, a later connectActiveDevices pass takes
                                    // the already-connected path for this address instead of
                                    // binding again.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_2);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService2);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection2 is disconnected.");

                                if (bluetoothService2 != null) {
                                    disconnectActiveDevice(bluetoothService2.getDeviceAddress());

                                    bluetoothService2.disconnect();
                                    bluetoothService2.close();

                                    bluetoothService2 = null;
                                }
                            }
                        };

                        // Keyed by address; a later put for the same address replaces this entry,
                        // and only the stored connection is what teardown unbinds.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // getStringExtra gives null for broadcasts without the address
                                // extra; equals then fails and this receiver ignores the
                                // broadcast.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // The cast to BluetoothService2 holds because only the slot-2
                                // connection stores a service under this address while TYPE_2 is
                                // its slot.
                                BluetoothService2 bluetoothServiceType2 = (BluetoothService2)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 is disconnected from GATT server.");

                                    // Teardown does not depend on a listener: the device is
                                    // released even when nobody is registered to hear about it.
                                    if (bluetoothServiceType2 != null) {
                                        disconnectActiveDevice(bluetoothServiceType2.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 GATT service is discovered.");

                                    if (bluetoothServiceType2 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType2.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            // These two globals change only in the DMX branch; the
                                            // FLASH and UNPAIR branches leave them as they were.
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            // Addressed with the captured address, which the check
                                            // at the top of onReceive has already matched to this
                                            // broadcast's address.
                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType2.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType2.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType2.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType2.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService2 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType2 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType2.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        // registerGattReceiver picks the export flag by Android version, so every
                        // slot registers the same way.
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService2 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService2.class);
                        // Bound on the application context, so the binding lasts until
                        // unbindService rather than ending with any screen.
                        MainApplication.getMainApplicationContext().bindService(intentService2, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 3: the reservation was recorded in the slot table before this point, so
                    // TYPE_3 is already unavailable to other addresses while this binding is in
                    // progress.
                    case BLUETOOTH_SERVICE_TYPE_3:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // Each pass builds a new anonymous ServiceConnection, so no two
                            // addresses share one and unbinding one device leaves the others
                            // bound.
                            BluetoothService3 bluetoothService3;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection3 is connected.");

                                // getService hands back the BluetoothService3 object itself; the
                                // receiver below never touches this field and reads the static map
                                // instead.
                                bluetoothService3 = ((BluetoothService3.LocalBinder) service).getService();

                                if (bluetoothService3 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService3.connect(deviceAddress);

                                    // Entries go in after connect is requested, so
                                    // isConnectedDevice turns true while the GATT connection may
                                    // still be forming.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_3);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService3);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection3 is disconnected.");

                                if (bluetoothService3 != null) {
                                    // When the service is lost, this call also unregisters the
                                    // address's receiver, so no further broadcasts for it are
                                    // handled afterwards.
                                    disconnectActiveDevice(bluetoothService3.getDeviceAddress());

                                    bluetoothService3.disconnect();
                                    bluetoothService3.close();

                                    bluetoothService3 = null;
                                }
                            }
                        };

                        // Recorded before bindService so an early disconnectActiveDevice can still
                        // unbind slot 3's connection.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Receivers for all twenty slots run this same check, so the
                                // address, not the slot number, decides which receiver acts.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // Null here means the slot-3 service has not bound yet, or this
                                // address was already torn down.
                                BluetoothService3 bluetoothServiceType3 = (BluetoothService3)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 is disconnected from GATT server.");

                                    // A disconnect broadcast releases slot 3 at once, so the next
                                    // connect pass may give it to a different address.
                                    if (bluetoothServiceType3 != null) {
                                        disconnectActiveDevice(bluetoothServiceType3.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 GATT service is discovered.");

                                    if (bluetoothServiceType3 != null) {
                                        // FLASH starts the blink through startIdentifyLampTimer,
                                        // which first sends the override enable command to this
                                        // lamp.
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType3.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            // The DMX request only goes out if
                                            // sendCommandToActiveDevice finds this address
                                            // registered and its service connected; otherwise the
                                            // flags stay set with no request sent.
                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            // The radio reset command is sent only in reaction to
                                            // discovery; setting UNPAIR while the lamp is already
                                            // connected does nothing until it is rediscovered.
                                            sendCommandToActiveDevice(bluetoothServiceType3.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 characteristic read.");

                                    // A read result arrives here only for the address this
                                    // receiver captured, never for another lamp.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType3.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType3.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType3.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService3 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType3 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType3.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        // The map holds one receiver per address; disconnectActiveDevice looks it
                        // up here to unregister it.
                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService3 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService3.class);
                        // The Intent names BluetoothService3 explicitly, so exactly that class is
                        // bound for slot 3.
                        MainApplication.getMainApplicationContext().bindService(intentService3, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 4: same sequence as the others, bound to BluetoothService4; every cast
                    // made later for this address uses that class because TYPE_4 is recorded with
                    // it.
                    case BLUETOOTH_SERVICE_TYPE_4:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService4 bluetoothService4;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection4 is connected.");

                                bluetoothService4 = ((BluetoothService4.LocalBinder) service).getService();

                                // A null service leaves slot 4 reserved for this address with no
                                // type entry, so sendCommandToActiveDevice ignores it and
                                // isConnectedDevice reports false.
                                if (bluetoothService4 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService4.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_4);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService4);
                                }
                            }

                            // Not called by the unbind in disconnectActiveDevice; it fires only
                            // when the connection to the service is lost unexpectedly.
                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection4 is disconnected.");

                                if (bluetoothService4 != null) {
                                    disconnectActiveDevice(bluetoothService4.getDeviceAddress());

                                    bluetoothService4.disconnect();
                                    bluetoothService4.close();

                                    bluetoothService4 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService4 bluetoothServiceType4 = (BluetoothService4)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                // The connecting notice lets the listener show progress before the
                                // link is up; it is passed only once the service is registered.
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService4 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService4 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService4 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService4 is disconnected from GATT server.");

                                    if (bluetoothServiceType4 != null) {
                                        disconnectActiveDevice(bluetoothServiceType4.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService4 GATT service is discovered.");

                                    if (bluetoothServiceType4 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType4.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            // The UNPAIR action consumes the global like FLASH and
                                            // DMX, so only one lamp receives the radio reset per
                                            // request.
                                            sendCommandToActiveDevice(bluetoothServiceType4.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService4 characteristic read.");

                                    // The payload is passed through as received; decoding its
                                    // contents is left to the listener.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType4.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService4 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType4.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    // Reported with the address the service gives, matching the
                                    // captured address this receiver filtered on.
                                    Log.d(TAG, "BluetoothService4 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType4.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService4 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType4 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType4.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        // Listening starts before binding so no early broadcast from the slot-4
                        // service is missed by the address check.
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService4 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService4.class);
                        MainApplication.getMainApplicationContext().bindService(intentService4, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 5, bound to BluetoothService5; the slot number also decides which case
                    // sendCommandToActiveDevice, reconnectActiveDevice and disconnectActiveDevice
                    // take for this address.
                    case BLUETOOTH_SERVICE_TYPE_5:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // Declared inside the anonymous class, so each device's connection has
                            // its own copy and slot-5 bindings never overwrite one another.
                            BluetoothService5 bluetoothService5;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection5 is connected.");

                                bluetoothService5 = ((BluetoothService5.LocalBinder) service).getService();

                                if (bluetoothService5 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    // Requesting the link before the map writes means the service
                                    // already has its target when the address first becomes
                                    // routable.
                                    bluetoothService5.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_5);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService5);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection5 is disconnected.");

                                if (bluetoothService5 != null) {
                                    disconnectActiveDevice(bluetoothService5.getDeviceAddress());

                                    bluetoothService5.disconnect();
                                    bluetoothService5.close();

                                    bluetoothService5 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Each receiver compares against its own captured address, so slot
                                // 5's receiver reacts to slot-5 traffic only, whatever service
                                // sent it.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService5 bluetoothServiceType5 = (BluetoothService5)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 is disconnected from GATT server.");

                                    // Only a registered service triggers teardown; a disconnect
                                    // broadcast that arrives before registration is just logged.
                                    if (bluetoothServiceType5 != null) {
                                        disconnectActiveDevice(bluetoothServiceType5.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 GATT service is discovered.");

                                    if (bluetoothServiceType5 != null) {
                                        // A pending FLASH blinks only the device that finishes
                                        // discovery first, then the global returns to NONE.
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType5.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType5.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType5.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType5.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType5.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService5 characteristic is changed.");

                                    // Changed-characteristic data is forwarded unaltered with the
                                    // address, like read results.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType5 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType5.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService5 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService5.class);
                        // Binding is asynchronous; a send issued to this address before the
                        // callback registers it is skipped without error.
                        MainApplication.getMainApplicationContext().bindService(intentService5, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 6 block: creates the connection, registers the receiver, then binds
                    // BluetoothService6 with TYPE_6 as the recorded slot.
                    case BLUETOOTH_SERVICE_TYPE_6:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService6 bluetoothService6;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection6 is connected.");

                                // The LocalBinder cast gives direct access to the
                                // BluetoothService6 object, which is what connect, reconnect and
                                // writeCharacteristic are called on.
                                bluetoothService6 = ((BluetoothService6.LocalBinder) service).getService();

                                if (bluetoothService6 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService6.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_6);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService6);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection6 is disconnected.");

                                // The null check guards a second loss callback after the field has
                                // already been cleared below.
                                if (bluetoothService6 != null) {
                                    disconnectActiveDevice(bluetoothService6.getDeviceAddress());

                                    bluetoothService6.disconnect();
                                    bluetoothService6.close();

                                    bluetoothService6 = null;
                                }
                            }
                        };

                        // Stored so disconnectActiveDevice can unbind the slot-6 binding by
                        // address later.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // Reading the map rather than a captured reference means this
                                // receiver stops forwarding as soon as teardown removes the
                                // address.
                                BluetoothService6 bluetoothServiceType6 = (BluetoothService6)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 is connected to GATT server.");

                                    // The connected notice goes to the listener only; sending
                                    // commands still depends on the service's own isConnected.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 is disconnected from GATT server.");

                                    if (bluetoothServiceType6 != null) {
                                        disconnectActiveDevice(bluetoothServiceType6.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 GATT service is discovered.");

                                    if (bluetoothServiceType6 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType6.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            // Both DMX flags are reset for each new request, so a
                                            // completed earlier request cannot be mistaken for
                                            // this one.
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType6.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType6.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType6.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType6.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService6 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType6 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType6.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        // One receiver per address in the map; registering without storing would
                        // leave teardown unable to unregister it.
                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService6 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService6.class);
                        MainApplication.getMainApplicationContext().bindService(intentService6, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 7 binds BluetoothService7; when twenty devices are active each of these
                    // blocks may be running for a different address.
                    case BLUETOOTH_SERVICE_TYPE_7:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService7 bluetoothService7;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection7 is connected.");

                                bluetoothService7 = ((BluetoothService7.LocalBinder) service).getService();

                                // Without a service object the connect never happens, so the lamp
                                // for slot 7 stays unlinked until a later pass binds again.
                                if (bluetoothService7 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService7.connect(deviceAddress);

                                    // The type entry is the marker for this address being
                                    // connected; writing it is what changes isConnectedDevice for
                                    // this address.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_7);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService7);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection7 is disconnected.");

                                if (bluetoothService7 != null) {
                                    disconnectActiveDevice(bluetoothService7.getDeviceAddress());

                                    bluetoothService7.disconnect();
                                    bluetoothService7.close();

                                    bluetoothService7 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Broadcasts from every slot's service reach this receiver; only
                                // those carrying slot 7's captured address pass.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService7 bluetoothServiceType7 = (BluetoothService7)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 is disconnected from GATT server.");

                                    if (bluetoothServiceType7 != null) {
                                        disconnectActiveDevice(bluetoothServiceType7.getDeviceAddress());
                                    }

                                    // The listener is told after slot 7 has been released, so it
                                    // can connect another device into the freed slot at once.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 GATT service is discovered.");

                                    if (bluetoothServiceType7 != null) {
                                        // Whether anything pending runs depends on the global at
                                        // the moment discovery completes, not at the moment this
                                        // device was bound.
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType7.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType7.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 characteristic read.");

                                    // Read data may be null if the broadcast carried none; it is
                                    // passed along either way.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType7.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType7.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType7.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService7 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType7 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType7.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService7 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService7.class);
                        MainApplication.getMainApplicationContext().bindService(intentService7, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    // The break keeps slot 7's binding from running slot 8's block as well for the
                    // same address.
                    break;

                    // Slot 8, tied to BluetoothService8; the same class is used when casting the
                    // stored service for commands and reconnects.
                    case BLUETOOTH_SERVICE_TYPE_8:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // The reference is cleared after loss handling so a stale service
                            // object is not disconnected twice by this connection.
                            BluetoothService8 bluetoothService8;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection8 is connected.");

                                bluetoothService8 = ((BluetoothService8.LocalBinder) service).getService();

                                if (bluetoothService8 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService8.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_8);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService8);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection8 is disconnected.");

                                if (bluetoothService8 != null) {
                                    disconnectActiveDevice(bluetoothService8.getDeviceAddress());

                                    // After disconnectActiveDevice has run, the service is
                                    // disconnected and closed here through the connection's own
                                    // reference as well.
                                    bluetoothService8.disconnect();
                                    bluetoothService8.close();

                                    bluetoothService8 = null;
                                }
                            }
                        };

                        // The connection map is what lets a later teardown find the binding; keyed
                        // by address, not slot.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // The cast to BluetoothService8 matches the slot-8 connection that
                                // stored this entry.
                                BluetoothService8 bluetoothServiceType8 = (BluetoothService8)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 is disconnected from GATT server.");

                                    if (bluetoothServiceType8 != null) {
                                        disconnectActiveDevice(bluetoothServiceType8.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 GATT service is discovered.");

                                    if (bluetoothServiceType8 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType8.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            // The DMX flags are set before the request is written,
                                            // so the reply path, arriving on a later broadcast,
                                            // finds them already set.
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType8.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType8.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType8.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 descriptor write is completed.");

                                    // Descriptor writes report completion with the address alone.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType8.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService8 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType8 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType8.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService8 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService8.class);
                        // Slot 8's service starts on first bind and keeps running while the
                        // application context stays bound to it.
                        MainApplication.getMainApplicationContext().bindService(intentService8, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 9: the block pairs the captured address with BluetoothService9 for the
                    // life of this binding.
                    case BLUETOOTH_SERVICE_TYPE_9:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService9 bluetoothService9;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection9 is connected.");

                                // getService returns the running BluetoothService9; because
                                // Android keeps one instance per class, only one address can use
                                // it at a time.
                                bluetoothService9 = ((BluetoothService9.LocalBinder) service).getService();

                                if (bluetoothService9 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    // The map writes follow connect, so a send attempted
                                    // immediately afterwards still waits on isConnected.
                                    bluetoothService9.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_9);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService9);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection9 is disconnected.");

                                if (bluetoothService9 != null) {
                                    disconnectActiveDevice(bluetoothService9.getDeviceAddress());

                                    bluetoothService9.disconnect();
                                    bluetoothService9.close();

                                    bluetoothService9 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // The address extra is the routing key for every broadcast; a
                                // broadcast whose extra names another lamp is ignored here.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService9 bluetoothServiceType9 = (BluetoothService9)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 is disconnecting from GATT server.");

                                    // The disconnecting notice is forwarded only; teardown waits
                                    // for the disconnected broadcast.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 is disconnected from GATT server.");

                                    if (bluetoothServiceType9 != null) {
                                        disconnectActiveDevice(bluetoothServiceType9.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 GATT service is discovered.");

                                    if (bluetoothServiceType9 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType9.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            // The UNPAIR command travels with the address the
                                            // service reports, matching the captured address
                                            // already checked.
                                            sendCommandToActiveDevice(bluetoothServiceType9.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType9.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 characteristic write is completed.");

                                    // Write completions carry the data echoed by the service,
                                    // forwarded with the address.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType9.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType9.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService9 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType9 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType9.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        // Registered before the bind call so every broadcast from the slot-9
                        // service passes through the address check.
                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService9 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService9.class);
                        MainApplication.getMainApplicationContext().bindService(intentService9, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 10, BluetoothService10; nothing in the block differs from the others
                    // except the class and the TYPE_10 constant.
                    case BLUETOOTH_SERVICE_TYPE_10:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService10 bluetoothService10;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection10 is connected.");

                                bluetoothService10 = ((BluetoothService10.LocalBinder) service).getService();

                                // A null service is only logged; the reservation of slot 10 for
                                // this address is kept in the slot table.
                                if (bluetoothService10 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService10.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_10);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService10);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection10 is disconnected.");

                                if (bluetoothService10 != null) {
                                    // Teardown first, so the slot is freed and the maps cleaned
                                    // before this connection disconnects and closes its own
                                    // reference.
                                    disconnectActiveDevice(bluetoothService10.getDeviceAddress());

                                    bluetoothService10.disconnect();
                                    bluetoothService10.close();

                                    bluetoothService10 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // A null lookup skips forwarding and pending actions, since every
                                // branch checks the service first.
                                BluetoothService10 bluetoothServiceType10 = (BluetoothService10)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 is disconnected from GATT server.");

                                    if (bluetoothServiceType10 != null) {
                                        // Releasing slot 10 here means a device that drops is no
                                        // longer reported by isConnectedDevice and must be
                                        // connected again through a new pass.
                                        disconnectActiveDevice(bluetoothServiceType10.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 GATT service is discovered.");

                                    if (bluetoothServiceType10 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            // The blink runs for the address the service reports,
                                            // which is the captured address this receiver matched.
                                            startIdentifyLampTimer(bluetoothServiceType10.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType10.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType10.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType10.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType10.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService10 characteristic is changed.");

                                    // Notifications are forwarded as they arrive, in broadcast
                                    // order.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType10 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType10.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService10 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService10.class);
                        // The bind request names BluetoothService10, matching the type written in
                        // onServiceConnected.
                        MainApplication.getMainApplicationContext().bindService(intentService10, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 11 block, binding BluetoothService11 and recording TYPE_11 once the
                    // service is available.
                    case BLUETOOTH_SERVICE_TYPE_11:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // Lives only as long as this connection object; another device bound
                            // to slot 11 later gets a fresh field.
                            BluetoothService11 bluetoothService11;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection11 is connected.");

                                bluetoothService11 = ((BluetoothService11.LocalBinder) service).getService();

                                if (bluetoothService11 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService11.connect(deviceAddress);

                                    // Once both entries exist the slot refresh in
                                    // getConnectedBluetoothServiceType keeps slot 11 marked for
                                    // this address.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_11);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService11);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection11 is disconnected.");

                                if (bluetoothService11 != null) {
                                    disconnectActiveDevice(bluetoothService11.getDeviceAddress());

                                    bluetoothService11.disconnect();
                                    bluetoothService11.close();

                                    bluetoothService11 = null;
                                }
                            }
                        };

                        // Stored before the bind so teardown can reach it even while binding is
                        // still pending.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Only one receiver acts per broadcast: the one whose captured
                                // address matches the extra.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService11 bluetoothServiceType11 = (BluetoothService11)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 is disconnected from GATT server.");

                                    if (bluetoothServiceType11 != null) {
                                        disconnectActiveDevice(bluetoothServiceType11.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 GATT service is discovered.");

                                    if (bluetoothServiceType11 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType11.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            // DMX requests use the captured address, already equal
                                            // to the broadcast's address after the filter.
                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType11.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType11.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType11.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 descriptor write is completed.");

                                    // The descriptor callback has no data, so only the device
                                    // address is handed on.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType11.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService11 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType11 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType11.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        // The export flag used depends on the Android version, chosen in
                        // registerGattReceiver.
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService11 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService11.class);
                        MainApplication.getMainApplicationContext().bindService(intentService11, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 12 binds BluetoothService12; the twelve-th slot is claimed only if the
                    // search finds it free or held by this address.
                    case BLUETOOTH_SERVICE_TYPE_12:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService12 bluetoothService12;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection12 is connected.");

                                // The service object comes from the LocalBinder, not from the
                                // connection's constructor, so it is unknown until this callback.
                                bluetoothService12 = ((BluetoothService12.LocalBinder) service).getService();

                                if (bluetoothService12 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService12.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_12);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService12);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection12 is disconnected.");

                                // Guards against a loss callback on a connection whose service was
                                // never received.
                                if (bluetoothService12 != null) {
                                    disconnectActiveDevice(bluetoothService12.getDeviceAddress());

                                    bluetoothService12.disconnect();
                                    bluetoothService12.close();

                                    bluetoothService12 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // Each event looks up the current entry, so a service replaced
                                // under the same address is used from the next event on.
                                BluetoothService12 bluetoothServiceType12 = (BluetoothService12)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 is connecting to GATT server.");

                                    // The connecting notice is suppressed while no listener is
                                    // registered; nothing is queued for later.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 is disconnected from GATT server.");

                                    if (bluetoothServiceType12 != null) {
                                        disconnectActiveDevice(bluetoothServiceType12.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 GATT service is discovered.");

                                    if (bluetoothServiceType12 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType12.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            // The reset command is written once per discovery
                                            // where UNPAIR is pending; the global then goes back
                                            // to NONE.
                                            sendCommandToActiveDevice(bluetoothServiceType12.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 characteristic read.");

                                    // A null payload is possible if the service did not attach
                                    // one; it is passed through unchanged.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType12.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType12.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType12.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService12 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType12 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType12.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService12 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService12.class);
                        // Binding may create BluetoothService12 if it is not already running.
                        MainApplication.getMainApplicationContext().bindService(intentService12, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 13: the branch reached when the slot search returned TYPE_13 for this
                    // address.
                    case BLUETOOTH_SERVICE_TYPE_13:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService13 bluetoothService13;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection13 is connected.");

                                bluetoothService13 = ((BluetoothService13.LocalBinder) service).getService();

                                // When this check fails, the log line is the only sign; connect is
                                // not called and no map entry is written.
                                if (bluetoothService13 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService13.connect(deviceAddress);

                                    // Registration here is what lets sendCommandToActiveDevice
                                    // route commands to BluetoothService13 for this address.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_13);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService13);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection13 is disconnected.");

                                if (bluetoothService13 != null) {
                                    disconnectActiveDevice(bluetoothService13.getDeviceAddress());

                                    bluetoothService13.disconnect();
                                    bluetoothService13.close();

                                    bluetoothService13 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // The filter compares strings with equals, so addresses must match
                                // exactly, including letter case.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService13 bluetoothServiceType13 = (BluetoothService13)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 is disconnected from GATT server.");

                                    if (bluetoothServiceType13 != null) {
                                        disconnectActiveDevice(bluetoothServiceType13.getDeviceAddress());
                                    }

                                    // Listener notification comes after teardown and uses the
                                    // address captured before removal.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 GATT service is discovered.");

                                    if (bluetoothServiceType13 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            // The identify blink starts only once discovery has
                                            // finished, so its first commands can reach the
                                            // characteristic.
                                            startIdentifyLampTimer(bluetoothServiceType13.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType13.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType13.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 characteristic write is completed.");

                                    // Completion data is forwarded without inspection.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType13.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType13.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService13 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType13 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType13.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService13 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService13.class);
                        MainApplication.getMainApplicationContext().bindService(intentService13, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    // Ends slot 13; the next loop pass then handles the next address in the active
                    // list.
                    break;

                    // Slot 14, bound to BluetoothService14; the type constant written later must
                    // match this class for the casts to hold.
                    case BLUETOOTH_SERVICE_TYPE_14:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // The field starts null; onServiceDisconnected does nothing if it
                            // never received a service.
                            BluetoothService14 bluetoothService14;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection14 is connected.");

                                bluetoothService14 = ((BluetoothService14.LocalBinder) service).getService();

                                if (bluetoothService14 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService14.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_14);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService14);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection14 is disconnected.");

                                if (bluetoothService14 != null) {
                                    disconnectActiveDevice(bluetoothService14.getDeviceAddress());

                                    // disconnect is called before close, the same order
                                    // disconnectActiveDevice uses for every slot.
                                    bluetoothService14.disconnect();
                                    bluetoothService14.close();

                                    bluetoothService14 = null;
                                }
                            }
                        };

                        // The connection is kept for unbinding; slots are freed separately in the
                        // slot table.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // Looks up by the captured address, never by the broadcast's
                                // extra, which has already been matched to it.
                                BluetoothService14 bluetoothServiceType14 = (BluetoothService14)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 is disconnected from GATT server.");

                                    if (bluetoothServiceType14 != null) {
                                        disconnectActiveDevice(bluetoothServiceType14.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 GATT service is discovered.");

                                    if (bluetoothServiceType14 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType14.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            // The DMX flags are set only for devices that reach
                                            // discovery while DMX is pending.
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType14.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType14.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType14.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType14.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService14 characteristic is changed.");

                                    // Changed-characteristic data is read under the same key used
                                    // for reads and write completions.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType14 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType14.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        // Storing the receiver by address is what lets disconnectActiveDevice
                        // unregister it later.
                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService14 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService14.class);
                        MainApplication.getMainApplicationContext().bindService(intentService14, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 15 block for BluetoothService15; the recorded TYPE_15 is what later
                    // switches use to pick this class.
                    case BLUETOOTH_SERVICE_TYPE_15:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService15 bluetoothService15;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection15 is connected.");

                                // The binder cast fails with a ClassCastException if the bound
                                // service is not BluetoothService15's local binder.
                                bluetoothService15 = ((BluetoothService15.LocalBinder) service).getService();

                                if (bluetoothService15 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService15.connect(deviceAddress);

                                    // The type entry makes isConnectedDevice true for this address
                                    // from this point on.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_15);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService15);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection15 is disconnected.");

                                if (bluetoothService15 != null) {
                                    disconnectActiveDevice(bluetoothService15.getDeviceAddress());

                                    bluetoothService15.disconnect();
                                    bluetoothService15.close();

                                    bluetoothService15 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Broadcasts for other lamps end here, before any map lookup or
                                // listener call.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService15 bluetoothServiceType15 = (BluetoothService15)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 is disconnecting from GATT server.");

                                    // Forwarding needs both a listener and a registered service;
                                    // either missing skips the call.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 is disconnected from GATT server.");

                                    if (bluetoothServiceType15 != null) {
                                        disconnectActiveDevice(bluetoothServiceType15.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 GATT service is discovered.");

                                    if (bluetoothServiceType15 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType15.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            // The DMX request goes through the same send path as
                                            // every command, with its connection checks.
                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType15.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType15.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType15.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 descriptor write is completed.");

                                    // Descriptor completions are reported per address, with no
                                    // data.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType15.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService15 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType15 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType15.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService15 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService15.class);
                        // The slot-15 service is bound with auto-create, so a stopped service is
                        // started for this device.
                        MainApplication.getMainApplicationContext().bindService(intentService15, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 16, BluetoothService16; claimed from the slot table before any binding
                    // starts.
                    case BLUETOOTH_SERVICE_TYPE_16:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService16 bluetoothService16;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection16 is connected.");

                                bluetoothService16 = ((BluetoothService16.LocalBinder) service).getService();

                                // A null service leaves the reserved slot with this address;
                                // retrying the same address lands on slot 16 again.
                                if (bluetoothService16 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService16.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_16);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService16);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection16 is disconnected.");

                                // The check skips the teardown when the connection never got a
                                // service.
                                if (bluetoothService16 != null) {
                                    disconnectActiveDevice(bluetoothService16.getDeviceAddress());

                                    bluetoothService16.disconnect();
                                    bluetoothService16.close();

                                    bluetoothService16 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // The map lookup returns null after teardown, so late broadcasts
                                // after a disconnect are ignored.
                                BluetoothService16 bluetoothServiceType16 = (BluetoothService16)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 is disconnected from GATT server.");

                                    // The disconnect broadcast is the normal route to releasing
                                    // slot 16 during operation.
                                    if (bluetoothServiceType16 != null) {
                                        disconnectActiveDevice(bluetoothServiceType16.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 GATT service is discovered.");

                                    if (bluetoothServiceType16 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType16.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            // UNPAIR is handled only here, after discovery, so a
                                            // lamp must be connected through a fresh pass for it
                                            // to run.
                                            sendCommandToActiveDevice(bluetoothServiceType16.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 characteristic read.");

                                    // Read results pass through untouched, with the captured
                                    // address's service reporting the address.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType16.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType16.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType16.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService16 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType16 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType16.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        // The map entry and the registration are made together so teardown always
                        // finds what was registered.
                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService16 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService16.class);
                        MainApplication.getMainApplicationContext().bindService(intentService16, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 17 block, binding BluetoothService17; the address reaches the service
                    // only through connect in the callback.
                    case BLUETOOTH_SERVICE_TYPE_17:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // A separate field per connection object keeps slot-17 bindings for
                            // different passes apart.
                            BluetoothService17 bluetoothService17;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection17 is connected.");

                                bluetoothService17 = ((BluetoothService17.LocalBinder) service).getService();

                                if (bluetoothService17 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService17.connect(deviceAddress);

                                    // The type entry and the service entry are written one after
                                    // the other so the casts in other methods find both.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_17);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService17);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection17 is disconnected.");

                                if (bluetoothService17 != null) {
                                    disconnectActiveDevice(bluetoothService17.getDeviceAddress());

                                    bluetoothService17.disconnect();
                                    bluetoothService17.close();

                                    bluetoothService17 = null;
                                }
                            }
                        };

                        // Put before the bind; teardown removes it right after unbinding.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Address matching happens before the action is inspected, so the
                                // action checks never run for another lamp.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService17 bluetoothServiceType17 = (BluetoothService17)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 is disconnected from GATT server.");

                                    if (bluetoothServiceType17 != null) {
                                        disconnectActiveDevice(bluetoothServiceType17.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 GATT service is discovered.");

                                    if (bluetoothServiceType17 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            // The blink timer is per address, so a second lamp in
                                            // FLASH later gets its own timer.
                                            startIdentifyLampTimer(bluetoothServiceType17.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType17.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType17.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 characteristic write is completed.");

                                    // Write completion payloads are forwarded with the address
                                    // reported by the service.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType17.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType17.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService17 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType17 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType17.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService17 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService17.class);
                        // The call returns at once; registration of slot 17 happens in the
                        // callback.
                        MainApplication.getMainApplicationContext().bindService(intentService17, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 18 binds BluetoothService18; the switch reached this case because the
                    // slot search returned TYPE_18.
                    case BLUETOOTH_SERVICE_TYPE_18:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService18 bluetoothService18;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection18 is connected.");

                                // The LocalBinder exposes BluetoothService18 directly; calls on it
                                // run in this process.
                                bluetoothService18 = ((BluetoothService18.LocalBinder) service).getService();

                                if (bluetoothService18 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService18.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_18);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService18);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection18 is disconnected.");

                                if (bluetoothService18 != null) {
                                    disconnectActiveDevice(bluetoothService18.getDeviceAddress());

                                    bluetoothService18.disconnect();
                                    // close follows disconnect on the connection's own reference,
                                    // after the shared teardown has already run.
                                    bluetoothService18.close();

                                    bluetoothService18 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // Each broadcast reads the current map state, so teardown by
                                // another path is seen immediately.
                                BluetoothService18 bluetoothServiceType18 = (BluetoothService18)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 is connecting to GATT server.");

                                    // The connecting notice is sent only when the service is
                                    // already registered under this address.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 is disconnected from GATT server.");

                                    if (bluetoothServiceType18 != null) {
                                        disconnectActiveDevice(bluetoothServiceType18.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 GATT service is discovered.");

                                    if (bluetoothServiceType18 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType18.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            // The DMX flags are shared globals; a second device's
                                            // DMX request would reset them again.
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType18.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType18.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType18.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 descriptor write is completed.");

                                    // Descriptor completion is forwarded only if a listener is
                                    // present.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType18.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService18 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType18 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType18.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        // One receiver per address keeps teardown per device; removing one never
                        // affects another.
                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService18 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService18.class);
                        MainApplication.getMainApplicationContext().bindService(intentService18, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 19 block for BluetoothService19; nearly the last of the twenty slots a
                    // full set of devices can hold.
                    case BLUETOOTH_SERVICE_TYPE_19:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            BluetoothService19 bluetoothService19;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection19 is connected.");

                                bluetoothService19 = ((BluetoothService19.LocalBinder) service).getService();

                                // If the LocalBinder yields no service, nothing about this address
                                // changes except the log line.
                                if (bluetoothService19 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService19.connect(deviceAddress);

                                    // Recording TYPE_19 here is what makes later switches pick
                                    // BluetoothService19 for this address.
                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_19);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService19);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection19 is disconnected.");

                                if (bluetoothService19 != null) {
                                    disconnectActiveDevice(bluetoothService19.getDeviceAddress());

                                    bluetoothService19.disconnect();
                                    bluetoothService19.close();

                                    bluetoothService19 = null;
                                }
                            }
                        };

                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Routing by address lets one shared filter serve all twenty
                                // receivers.
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                BluetoothService19 bluetoothServiceType19 = (BluetoothService19)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 is disconnected from GATT server.");

                                    if (bluetoothServiceType19 != null) {
                                        disconnectActiveDevice(bluetoothServiceType19.getDeviceAddress());
                                    }

                                    // The listener gets the address after teardown has freed slot
                                    // 19.
                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 GATT service is discovered.");

                                    if (bluetoothServiceType19 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType19.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            // The captured address and the broadcast's address are
                                            // equal here, because of the check at the top.
                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            sendCommandToActiveDevice(bluetoothServiceType19.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 characteristic read.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType19.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType19.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType19.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService19 characteristic is changed.");

                                    // Notification data is forwarded as is, possibly null.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType19 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType19.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService19 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService19.class);
                        // Binding BluetoothService19 may create it; the callback then finishes
                        // registration.
                        MainApplication.getMainApplicationContext().bindService(intentService19, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;

                    // Slot 20, the last numbered slot; once it is held by an address, the search
                    // returns NONE for any further new address.
                    case BLUETOOTH_SERVICE_TYPE_20:
                    {
                        ServiceConnection serviceConnection = new ServiceConnection()
                        {
                            // Kept only for this connection's loss handling; commands use the
                            // shared map instead.
                            BluetoothService20 bluetoothService20;

                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder service) {
                                Log.d(TAG, "ServiceConnection20 is connected.");

                                bluetoothService20 = ((BluetoothService20.LocalBinder) service).getService();

                                if (bluetoothService20 == null) {
                                    Log.d(TAG, MainApplication.getMainApplicationContext().getString(R.string.bluetooth_service_not_initalized));
                                }
                                else {
                                    bluetoothService20.connect(deviceAddress);

                                    gConnectedBluetoothServiceTypeList.put(deviceAddress, BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_20);
                                    gConnectedBluetoothServiceList.put(deviceAddress, bluetoothService20);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                Log.d(TAG, "ServiceConnection20 is disconnected.");

                                if (bluetoothService20 != null) {
                                    disconnectActiveDevice(bluetoothService20.getDeviceAddress());

                                    // The service's own disconnect and close follow the shared
                                    // teardown, using the connection's reference.
                                    bluetoothService20.disconnect();
                                    bluetoothService20.close();

                                    bluetoothService20 = null;
                                }
                            }
                        };

                        // Stored under the address so the binding can be undone by
                        // disconnectActiveDevice.
                        gConnectedServiceConnectionList.put(deviceAddress, serviceConnection);

                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (!deviceAddress.equals(intent.getStringExtra(Global.EXTRA_ADDRESS))) return;
                                // Null here means no service is registered for this address, so
                                // nothing is forwarded.
                                BluetoothService20 bluetoothServiceType20 = (BluetoothService20)gConnectedBluetoothServiceList.get(deviceAddress);

                                final String action = intent.getAction();
                                if (Global.ACTION_GATT_CONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 is connecting to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)){
                                        mCommunicationListener.onGATTConnecting(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_CONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 is connected to GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onGATTConnected(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTING.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 is disconnecting from GATT server.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onGATTDisconnecting(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_DISCONNECTED.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 is disconnected from GATT server.");

                                    if (bluetoothServiceType20 != null) {
                                        disconnectActiveDevice(bluetoothServiceType20.getDeviceAddress());
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onGATTDisconnected(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 GATT service is discovered.");

                                    if (bluetoothServiceType20 != null) {
                                        if (Global.gFunctionType == Global.FUNCTION_TYPE.FLASH_FUNCTION) {
                                            startIdentifyLampTimer(bluetoothServiceType20.getDeviceAddress());
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION){
                                            Global.gGetDMXAddress = true;
                                            Global.gGetDMXAddressDone = false;

                                            sendCommandToActiveDevice(deviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                        else if (Global.gFunctionType == Global.FUNCTION_TYPE.UNPAIR_FUNCTION){
                                            // The radio reset command goes to the address the
                                            // service reports, matching the filtered address.
                                            sendCommandToActiveDevice(bluetoothServiceType20.getDeviceAddress(), Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
                                            Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
                                        }
                                    }

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onGATTServicesDiscovered(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_READ.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 characteristic read.");

                                    // A missing data extra reaches the listener as null.
                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onCharacteristicRead(bluetoothServiceType20.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 characteristic write is completed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onCharacteristicWriteCompleted(bluetoothServiceType20.getDeviceAddress(), data);
                                    }
                                }
                                else if (Global.ACTION_DESCRIPTOR_WRITE_COMPLETED.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 descriptor write is completed.");

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onDescriptorWriteCompleted(bluetoothServiceType20.getDeviceAddress());
                                    }
                                }
                                else if (Global.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                                    Log.d(TAG, "BluetoothService20 characteristic is changed.");

                                    byte[] data = intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA);

                                    if ((mCommunicationListener != null) && (bluetoothServiceType20 != null)) {
                                        mCommunicationListener.onCharacteristicChanged(bluetoothServiceType20.getDeviceAddress(), data);
                                    }
                                }
                            }
                        };

                        gConnectedBroadcastReceiverList.put(deviceAddress, broadcastReceiver);
                        // Registered through registerGattReceiver like every other slot.
                        registerGattReceiver(broadcastReceiver);

                        Intent intentService20 = new Intent(MainApplication.getMainApplicationContext(), BluetoothService20.class);
                        // The last bind in the switch; BluetoothService20 starts if it is not
                        // already running.
                        MainApplication.getMainApplicationContext().bindService(intentService20, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    // Ends slot 20; control returns to the loop for the next address.
                    break;

                    // NONE lands here: no slot was free, so no connection, receiver or binding is
                    // created for this address on this pass.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registers one device's receiver on the application context with the shared GATT filter, so
     * it stays registered until disconnectActiveDevice unregisters it.
     */
    private void registerGattReceiver(BroadcastReceiver receiver) {
        Context context = MainApplication.getMainApplicationContext();
        // From API 33 the overload taking RECEIVER_NOT_EXPORTED is used, so the receiver accepts
        // broadcasts from this app only; older versions lack that overload and use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Calls reconnectActiveDevice for every non-null address in list order; unlike
     * disconnectActiveDevices, the list is kept afterwards.
     */
    public void reconnectActiveDevices() {
        Log.d(TAG, "reconnectActiveDevices");
        for (int i = 0; i < mActiveDeviceList.size(); i++) {
            String device = mActiveDeviceList.get(i);
            if (device != null) {
                reconnectActiveDevice(device);
            }
        }
    }

    /**
     * Asks each registered device's bound service to reconnect. Addresses without a type entry,
     * including those whose binding never completed, are skipped, and nothing new is bound here.
     */
    public void reconnectActiveDevice(String device) {
        Log.d(TAG, "reconnectActiveDevice device:" + device);
        if (device != null) {
            if (gConnectedBluetoothServiceTypeList.containsKey(device)) {
                BLUETOOTH_SERVICE_TYPE bluetoothServiceType = gConnectedBluetoothServiceTypeList.get(device);
                // The slot decides which service class the stored instance is cast to; the type
                // and service maps are written together, so the cast matches the class that stored
                // the entry.
                switch (bluetoothServiceType) {
                    case BLUETOOTH_SERVICE_TYPE_1: {
                        BluetoothService1 bluetoothService1 = (BluetoothService1)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService1 != null) {
                            // reconnect is called on the slot-1 service; a null entry is skipped.
                            bluetoothService1.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_2: {
                        BluetoothService2 bluetoothService2 = (BluetoothService2)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService2 != null) {
                            bluetoothService2.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_3: {
                        BluetoothService3 bluetoothService3 = (BluetoothService3)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService3 != null) {
                            bluetoothService3.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_4: {
                        BluetoothService4 bluetoothService4 = (BluetoothService4)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService4 != null) {
                            // Slot 4 follows the same pattern: cast to BluetoothService4,
                            // reconnect if present.
                            bluetoothService4.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_5: {
                        BluetoothService5 bluetoothService5 = (BluetoothService5)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService5 != null) {
                            bluetoothService5.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_6: {
                        BluetoothService6 bluetoothService6 = (BluetoothService6)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService6 != null) {
                            bluetoothService6.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_7: {
                        BluetoothService7 bluetoothService7 = (BluetoothService7)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService7 != null) {
                            bluetoothService7.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_8: {
                        BluetoothService8 bluetoothService8 = (BluetoothService8)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService8 != null) {
                            bluetoothService8.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_9: {
                        BluetoothService9 bluetoothService9 = (BluetoothService9)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService9 != null) {
                            // Each case uses its own class because the twenty services are
                            // distinct classes with no shared type in this file.
                            bluetoothService9.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_10: {
                        BluetoothService10 bluetoothService10 = (BluetoothService10)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService10 != null) {
                            bluetoothService10.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_11: {
                        BluetoothService11 bluetoothService11 = (BluetoothService11)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService11 != null) {
                            bluetoothService11.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_12: {
                        BluetoothService12 bluetoothService12 = (BluetoothService12)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService12 != null) {
                            bluetoothService12.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_13: {
                        BluetoothService13 bluetoothService13 = (BluetoothService13)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService13 != null) {
                            bluetoothService13.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_14: {
                        BluetoothService14 bluetoothService14 = (BluetoothService14)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService14 != null) {
                            bluetoothService14.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_15: {
                        BluetoothService15 bluetoothService15 = (BluetoothService15)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService15 != null) {
                            // Reconnecting keeps the slot and the maps unchanged; only the
                            // service's link is asked to come back.
                            bluetoothService15.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_16: {
                        BluetoothService16 bluetoothService16 = (BluetoothService16)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService16 != null) {
                            bluetoothService16.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_17: {
                        BluetoothService17 bluetoothService17 = (BluetoothService17)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService17 != null) {
                            bluetoothService17.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_18: {
                        BluetoothService18 bluetoothService18 = (BluetoothService18)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService18 != null) {
                            bluetoothService18.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_19: {
                        BluetoothService19 bluetoothService19 = (BluetoothService19)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService19 != null) {
                            bluetoothService19.reconnect();
                        }
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_20: {
                        BluetoothService20 bluetoothService20 = (BluetoothService20)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService20 != null) {
                            // The last slot; the default case below covers NONE, which never has a
                            // type entry.
                            bluetoothService20.reconnect();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Disconnects each non-null address, then empties the list, so a following
     * connectActiveDevices does nothing until addresses are added again.
     */
    public void disconnectActiveDevices() {
        Log.d(TAG, "disconnectActiveDevices");
        for (int i = 0; i < mActiveDeviceList.size(); i++) {
            String device = mActiveDeviceList.get(i);
            if (device != null) {
                disconnectActiveDevice(device);
            }
        }
        mActiveDeviceList.clear();
    }

    /**
     * Teardown order: unbind, unregister the receiver, disconnect and close the service, free its
     * slot, then drop the address from the type and service maps. Each step checks its map first,
     * so a second call, or a call for an unknown address, does nothing.
     */
    public void disconnectActiveDevice(String device) {
        Log.d(TAG, "disconnectActiveDevice device:" + device);
        if (device != null) {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // the entry is removed right after to keep a later call from unbinding it again.
            if (gConnectedServiceConnectionList.containsKey(device)) {
                ServiceConnection serviceConnection = gConnectedServiceConnectionList.get(device);
                if (serviceConnection != null) {
                    // unbindService does not trigger onServiceDisconnected, so the connection's
                    // own teardown does not run again from here.
                    MainApplication.getMainApplicationContext().unbindService(serviceConnection);
                }
                gConnectedServiceConnectionList.remove(device);
            }
            // unregisterReceiver also throws for a receiver that is not registered; removing the
            // entry keeps this to a single unregister.
            if (gConnectedBroadcastReceiverList.containsKey(device)) {
                BroadcastReceiver receiver = gConnectedBroadcastReceiverList.get(device);
                if (receiver != null) {
                    MainApplication.getMainApplicationContext().unregisterReceiver(receiver);
                }
                gConnectedBroadcastReceiverList.remove(device);
            }
            // Slots are freed only for registered addresses; a slot reserved for an address whose
            // service never connected stays reserved for that address.
            if (gConnectedBluetoothServiceTypeList.containsKey(device)) {
                BLUETOOTH_SERVICE_TYPE bluetoothServiceType = gConnectedBluetoothServiceTypeList.get(device);
                switch (bluetoothServiceType) {
                    case BLUETOOTH_SERVICE_TYPE_1: {
                        BluetoothService1 bluetoothService1 = (BluetoothService1)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService1 != null) {
                            bluetoothService1.disconnect();
                            bluetoothService1.close();
                        }
                        // Frees slot 1 in the slot table; without this the search would keep
                        // treating it as held by this address even after the maps are cleaned.
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_1, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_2: {
                        BluetoothService2 bluetoothService2 = (BluetoothService2)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService2 != null) {
                            bluetoothService2.disconnect();
                            bluetoothService2.close();
                        }
                        // Slot 2's service is disconnected before close, the same order used for
                        // every slot in this switch.
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_2, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_3: {
                        BluetoothService3 bluetoothService3 = (BluetoothService3)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService3 != null) {
                            bluetoothService3.disconnect();
                            bluetoothService3.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_3, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_4: {
                        BluetoothService4 bluetoothService4 = (BluetoothService4)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService4 != null) {
                            bluetoothService4.disconnect();
                            bluetoothService4.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_4, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_5: {
                        BluetoothService5 bluetoothService5 = (BluetoothService5)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService5 != null) {
                            bluetoothService5.disconnect();
                            bluetoothService5.close();
                        }
                        // Freeing slot 5 lets the next new address claim it in a later connect
                        // pass.
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_5, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_6: {
                        BluetoothService6 bluetoothService6 = (BluetoothService6)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService6 != null) {
                            bluetoothService6.disconnect();
                            bluetoothService6.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_6, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_7: {
                        BluetoothService7 bluetoothService7 = (BluetoothService7)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService7 != null) {
                            bluetoothService7.disconnect();
                            bluetoothService7.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_7, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_8: {
                        BluetoothService8 bluetoothService8 = (BluetoothService8)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService8 != null) {
                            bluetoothService8.disconnect();
                            bluetoothService8.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_8, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_9: {
                        BluetoothService9 bluetoothService9 = (BluetoothService9)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService9 != null) {
                            bluetoothService9.disconnect();
                            bluetoothService9.close();
                        }
                        // The slot table is per instance while the maps are static, so only this
                        // BleManager's table is updated here.
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_9, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_10: {
                        BluetoothService10 bluetoothService10 = (BluetoothService10)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService10 != null) {
                            bluetoothService10.disconnect();
                            bluetoothService10.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_10, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_11: {
                        BluetoothService11 bluetoothService11 = (BluetoothService11)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService11 != null) {
                            bluetoothService11.disconnect();
                            bluetoothService11.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_11, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_12: {
                        BluetoothService12 bluetoothService12 = (BluetoothService12)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService12 != null) {
                            bluetoothService12.disconnect();
                            bluetoothService12.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_12, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_13: {
                        BluetoothService13 bluetoothService13 = (BluetoothService13)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService13 != null) {
                            bluetoothService13.disconnect();
                            bluetoothService13.close();
                        }
                        // Slot 13 is marked free even if the stored service was null.
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_13, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_14: {
                        BluetoothService14 bluetoothService14 = (BluetoothService14)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService14 != null) {
                            bluetoothService14.disconnect();
                            bluetoothService14.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_14, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_15: {
                        BluetoothService15 bluetoothService15 = (BluetoothService15)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService15 != null) {
                            bluetoothService15.disconnect();
                            bluetoothService15.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_15, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_16: {
                        BluetoothService16 bluetoothService16 = (BluetoothService16)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService16 != null) {
                            bluetoothService16.disconnect();
                            bluetoothService16.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_16, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_17: {
                        BluetoothService17 bluetoothService17 = (BluetoothService17)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService17 != null) {
                            bluetoothService17.disconnect();
                            bluetoothService17.close();
                        }
                        // Each case frees exactly the slot it matched, never any other.
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_17, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_18: {
                        BluetoothService18 bluetoothService18 = (BluetoothService18)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService18 != null) {
                            bluetoothService18.disconnect();
                            bluetoothService18.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_18, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_19: {
                        BluetoothService19 bluetoothService19 = (BluetoothService19)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService19 != null) {
                            bluetoothService19.disconnect();
                            bluetoothService19.close();
                        }
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_19, null);
                        break;
                    }
                    case BLUETOOTH_SERVICE_TYPE_20: {
                        BluetoothService20 bluetoothService20 = (BluetoothService20)gConnectedBluetoothServiceList.get(device);
                        if (bluetoothService20 != null) {
                            bluetoothService20.disconnect();
                            bluetoothService20.close();
                        }
                        // Slot 20 freed; after this the search can again hand out a slot to a
                        // twenty-first address.
                        mConnectedBluetoothServiceTypeList.put(BLUETOOTH_SERVICE_TYPE.BLUETOOTH_SERVICE_TYPE_20, null);
                        break;
                    }
                    default:
                        break;
                }
                // Removing both entries last makes isConnectedDevice false and stops
                // sendCommandToActiveDevice from routing to the closed service.
                gConnectedBluetoothServiceTypeList.remove(device);
                gConnectedBluetoothServiceList.remove(device);
            }
        }
    }

    /**
     * Sends the same command to every non-null active address in list order; each goes through the
     * per-device checks, so addresses that are not connected are skipped.
     */
    public void sendCommandToActiveDevices(final Global.MAIN_CMD_TYPE cmdType, final Global.SUB_CMD_TYPE subCmdType, String cmdData) {
        Log.d(TAG, "sendCommandToActiveDevices " + cmdData);
        for (int count = 0; count < mActiveDeviceList.size(); count++) {
            String strAddress = mActiveDeviceList.get(count);
            if (strAddress != null) {
                sendCommandToActiveDevice(strAddress, cmdType, subCmdType, cmdData);
            }
        }
    }

    /**
     * Writes cmdData as bytes to the TX characteristic of the lamp service through the device's
     * own bound service. Nothing is written when the address has no type entry or its service
     * reports not connected, and no result comes back to the caller.
     */
    public void sendCommandToActiveDevice(String strDeviceAddress, final Global.MAIN_CMD_TYPE cmdType, final Global.SUB_CMD_TYPE subCmdType, String cmdData) {
        // Prints the address and command to standard output as well as to the log.
        System.out.println("Command " + strDeviceAddress + " " + cmdData);
        Log.d(TAG, "sendCommandToActiveDevice device:" + strDeviceAddress);
        // An unregistered address, including one still waiting for its bind callback, falls
        // through with no write.
        if (gConnectedBluetoothServiceTypeList.containsKey(strDeviceAddress)) {
            BLUETOOTH_SERVICE_TYPE serviceType = gConnectedBluetoothServiceTypeList.get(strDeviceAddress);

            // The slot picks the service class to cast to, matching the class that stored this
            // entry.
            switch (serviceType) {
                case BLUETOOTH_SERVICE_TYPE_1:
                    BluetoothService1 service1 = (BluetoothService1) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service1 != null) && service1.isConnected()) {
                        Log.d(TAG, "BluetoothService1 Send command:" + cmdData);
                        // String.getBytes uses the platform default charset, which is UTF-8 on
                        // Android, so the command text is sent as UTF-8 bytes.
                        service1.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_2:
                    BluetoothService2 service2 = (BluetoothService2) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    // isConnected is checked on every send, so commands issued while the link is
                    // forming are not queued.
                    if ((service2 != null) && service2.isConnected()) {
                        Log.d(TAG, "BluetoothService2 Send command:" + cmdData);
                        service2.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_3:
                    BluetoothService3 service3 = (BluetoothService3) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service3 != null) && service3.isConnected()) {
                        Log.d(TAG, "BluetoothService3 Send command:" + cmdData);
                        service3.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_4:
                    BluetoothService4 service4 = (BluetoothService4) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service4 != null) && service4.isConnected()) {
                        Log.d(TAG, "BluetoothService4 Send command:" + cmdData);
                        service4.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_5:
                    BluetoothService5 service5 = (BluetoothService5) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service5 != null) && service5.isConnected()) {
                        Log.d(TAG, "BluetoothService5 Send command:" + cmdData);
                        service5.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_6:
                    BluetoothService6 service6 = (BluetoothService6) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service6 != null) && service6.isConnected()) {
                        Log.d(TAG, "BluetoothService6 Send command:" + cmdData);
                        // Slot 6 writes through BluetoothService6, using the same service and
                        // characteristic constants as every slot.
                        service6.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_7:
                    BluetoothService7 service7 = (BluetoothService7) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service7 != null) && service7.isConnected()) {
                        Log.d(TAG, "BluetoothService7 Send command:" + cmdData);
                        service7.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_8:
                    BluetoothService8 service8 = (BluetoothService8) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service8 != null) && service8.isConnected()) {
                        Log.d(TAG, "BluetoothService8 Send command:" + cmdData);
                        service8.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_9:
                    BluetoothService9 service9 = (BluetoothService9) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service9 != null) && service9.isConnected()) {
                        Log.d(TAG, "BluetoothService9 Send command:" + cmdData);
                        service9.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_10:
                    BluetoothService10 service10 = (BluetoothService10) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service10 != null) && service10.isConnected()) {
                        Log.d(TAG, "BluetoothService10 Send command:" + cmdData);
                        service10.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_11:
                    BluetoothService11 service11 = (BluetoothService11) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service11 != null) && service11.isConnected()) {
                        Log.d(TAG, "BluetoothService11 Send command:" + cmdData);
                        // Every slot writes to the same characteristic constants; only the service
                        // instance differs.
                        service11.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_12:
                    BluetoothService12 service12 = (BluetoothService12) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service12 != null) && service12.isConnected()) {
                        Log.d(TAG, "BluetoothService12 Send command:" + cmdData);
                        service12.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_13:
                    BluetoothService13 service13 = (BluetoothService13) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service13 != null) && service13.isConnected()) {
                        Log.d(TAG, "BluetoothService13 Send command:" + cmdData);
                        service13.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_14:
                    BluetoothService14 service14 = (BluetoothService14) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service14 != null) && service14.isConnected()) {
                        Log.d(TAG, "BluetoothService14 Send command:" + cmdData);
                        service14.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_15:
                    BluetoothService15 service15 = (BluetoothService15) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service15 != null) && service15.isConnected()) {
                        Log.d(TAG, "BluetoothService15 Send command:" + cmdData);
                        service15.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_16:
                    BluetoothService16 service16 = (BluetoothService16) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service16 != null) && service16.isConnected()) {
                        Log.d(TAG, "BluetoothService16 Send command:" + cmdData);
                        // A slot-16 device whose service is missing or disconnected gets nothing,
                        // with no log line for the skip.
                        service16.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_17:
                    BluetoothService17 service17 = (BluetoothService17) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service17 != null) && service17.isConnected()) {
                        Log.d(TAG, "BluetoothService17 Send command:" + cmdData);
                        service17.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_18:
                    BluetoothService18 service18 = (BluetoothService18) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service18 != null) && service18.isConnected()) {
                        Log.d(TAG, "BluetoothService18 Send command:" + cmdData);
                        service18.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_19:
                    BluetoothService19 service19 = (BluetoothService19) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service19 != null) && service19.isConnected()) {
                        Log.d(TAG, "BluetoothService19 Send command:" + cmdData);
                        service19.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                case BLUETOOTH_SERVICE_TYPE_20:
                    BluetoothService20 service20 = (BluetoothService20) gConnectedBluetoothServiceList.get(strDeviceAddress);
                    if ((service20 != null) && service20.isConnected()) {
                        Log.d(TAG, "BluetoothService20 Send command:" + cmdData);
                        // The last slot; NONE has no case of its own and falls to the default.
                        service20.writeCharacteristic(Global.UUID_LAMP_SERVICE, Global.UUID_TX_CHARACTERISTIC, cmdData.getBytes());
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds the filter every per-device receiver shares; a new IntentFilter is made for each
     * registration. BOND_STATE_CHANGED is included, but no branch in the receivers handles it, so
     * such broadcasts end after the address check.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Global.ACTION_GATT_CONNECTING);
        intentFilter.addAction(Global.ACTION_GATT_CONNECTED);
        intentFilter.addAction(Global.ACTION_GATT_DISCONNECTING);
        intentFilter.addAction(Global.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(Global.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(Global.ACTION_CHARACTERISTIC_READ);
        intentFilter.addAction(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED);
        intentFilter.addAction(Global.ACTION_DESCRIPTOR_WRITE_COMPLETED);
        intentFilter.addAction(Global.ACTION_CHARACTERISTIC_CHANGED);
        return intentFilter;
    }

    /**
     * Blinks one lamp so the user can tell which physical device an address belongs to. Each tick
     * alternates between two override commands, and when the timer ends a final command is sent.
     * With a 3500 ms span and a 500 ms interval, roughly seven ticks alternate the lamp before
     * onFinish.
     */
    private class IdentifyLampTimer extends CountDownTimer {

        /**
         * Tick counter: even counts send the white identify command, odd counts black. Example:
         * counts 0, 1, 2, 3 send white, black, white, black. It resets to 0 only in onFinish.
         */
        private int mCount = 0;
        /**
         * Address this timer blinks; set once in the constructor and used for every command the
         * timer sends.
         */
        private String mAddress = "";

        /**
         * Private, so only startIdentifyLampTimer creates these, always with 3500 ms and 500 ms.
         */
        private IdentifyLampTimer(long millisInFuture, long countDownInterval, String strAddress) {
            super(millisInFuture, countDownInterval);
            mAddress = strAddress;
        }

        @Override
        public void onTick(long l) {

            // The parity test alternates the two commands on successive ticks regardless of the
            // time remaining.
            if ((mCount % 2) == 0) {
                sendCommandToActiveDevice(mAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, Global.SET_IDENTIFY_WHITE_CMD);
            } else {
                sendCommandToActiveDevice(mAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, Global.SET_IDENTIFY_BLACK_CMD);
            }

            // Incremented after the send, so the first tick of a fresh timer always sends white.
            mCount++;
        }

        /**
         * Runs when the span ends without a cancel: resets the counter so the next start opens
         * with white, then turns the override off. The timer stays in mTimers for reuse.
         */
        public void onFinish() {
            mCount = 0;
            sendCommandToActiveDevice(mAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE, Global.SET_OVERRIDE_DISABLE_CMD);
        }
    }

    /**
     * NONE, at ordinal 0, means no slot; the twenty numbered values are slots, each paired with
     * the BluetoothService class of the same number in every switch above.
     */
    public enum BLUETOOTH_SERVICE_TYPE {
        BLUETOOTH_SERVICE_TYPE_NONE, BLUETOOTH_SERVICE_TYPE_1, BLUETOOTH_SERVICE_TYPE_2, BLUETOOTH_SERVICE_TYPE_3, BLUETOOTH_SERVICE_TYPE_4, BLUETOOTH_SERVICE_TYPE_5, BLUETOOTH_SERVICE_TYPE_6, BLUETOOTH_SERVICE_TYPE_7, BLUETOOTH_SERVICE_TYPE_8, BLUETOOTH_SERVICE_TYPE_9, BLUETOOTH_SERVICE_TYPE_10,
        BLUETOOTH_SERVICE_TYPE_11, BLUETOOTH_SERVICE_TYPE_12, BLUETOOTH_SERVICE_TYPE_13, BLUETOOTH_SERVICE_TYPE_14, BLUETOOTH_SERVICE_TYPE_15, BLUETOOTH_SERVICE_TYPE_16, BLUETOOTH_SERVICE_TYPE_17, BLUETOOTH_SERVICE_TYPE_18, BLUETOOTH_SERVICE_TYPE_19, BLUETOOTH_SERVICE_TYPE_20
    }
}
