/*
 * Runs the screen that finds lamps over Bluetooth LE and sorts them into groups kept in the app
 * database. Each resume starts a timed scan, filtered on the lamp service UUID on API 21 and
 * later. Every result goes through onDeviceFound, which lists only named lamps whose composite
 * name (Bluetooth name plus Global.getDeviceName of the address) matches no stored device. Tapping
 * a listed lamp appends an unsaved placeholder group and puts every group in add mode; an Add
 * button then stores the group and the lamp, connects it and redraws. The Edit/Done button toggles
 * delete mode, where titles are editable and groups or single lamps can be deleted. Deleting
 * restarts the scan with an empty list, and refreshView always redraws from mGroupList, which
 * getGroupData reloads from the database first.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.database.CustomSharedPreferences;
import com.valvito.luxiumApp.database.Device;
import com.valvito.luxiumApp.database.Group;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the back image, the back text and the Edit/Done button;
 * every other control gets an anonymous listener in initUI or refreshView.
 */
public class ConnectActivity extends Activity implements View.OnClickListener
{
    // region Field definition
    private final String TAG = "ConnectActivity";
    /**
     * Mode codes passed to refreshView and kept in each GroupViewHolder: ADD shows Add buttons,
     * DELETE shows Delete buttons, editable titles and lamp delete icons, and NONE hides both.
     * They are compared with equals, so a string matching none of them changes no visibility.
     */
    private static String ADD = "1";
    private static String DELETE = "2";
    private static String NONE = "0";
    
    /**
     * Fetched lazily in scanForDevices on API 21 and later; stopScanningForDevices only calls stop
     * when it has been fetched.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * setupScanCallbacks builds only one of these two callbacks, chosen by API level, and start
     * and stop use the same level test, so each stop gets the object its start was given.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    private DeviceListAdapter mDeviceListAdapter;
    private ListView listViewDevices;

    /**
     * Set by scanDevice(true) before scanForDevices runs, whether or not a scan actually starts,
     * and cleared by scanDevice(false).
     */
    private boolean mScanning = false;
    /**
     * Main-thread handler that runs the delayed stop posted by each scanDevice(true).
     */
    private Handler mScanHandler = new Handler();
    
    private ImageView imgViewBack, imgViewForward;
    private TextView txtViewTitle, txtViewBack, txtViewForward, txtViewNoDevice;
    private Button btnEdit;
    private LinearLayout linearGroups;
    
    /**
     * Lamp picked by the last row tap; cleared by clickDone and after the lamp is stored by an Add
     * button.
     */
    private BluetoothDevice mSelectedDevice = null;

    /**
     * Working copy of the stored groups, rebuilt by getGroupData; a row tap may append one unsaved
     * NEW_GROUP_ID entry, and refreshView draws exactly these entries in this order.
     */
    private ArrayList<Group> mGroupList = new ArrayList<>();
    /**
     * Scratch list that getDeviceData refills for one group at a time while refreshView builds
     * that group's rows.
     */
    private ArrayList<Device> mGroupDeviceList = new ArrayList<>();
    /**
     * Holders of the drawn groups in mGroupList order; swipe-delete listeners index into it by
     * group and lamp position.
     */
    private ArrayList<GroupViewHolder> mGroupViewHolderList = new ArrayList<>();
    /**
     * Reused for each group while refreshView builds lamp rows; every group keeps its own clone of
     * it.
     */
    private ArrayList<DeviceViewHolder> mDeviceViewHolderList = new ArrayList<>();
    /**
     * Address of the lamp last sent to identify, so its identify timer can be stopped when another
     * lamp's Id button is pressed.
     */
    private String mDeviceAddress = null;
    // endregion
    
    // region Overriden Methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // The layout must be set before initUI looks up views, and the scan callbacks are built
        // here so the scan started in onResume has one to use.
        setContentView(R.layout.activity_connect);

        setupScanCallbacks();
        initUI();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
        // Stops any running scan so scan results stop reaching this activity once it is gone.
        scanDevice(false);
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");

        super.onResume();
        // Starts a fresh timed scan each time the screen comes to the front.
        scanDevice(true);
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause");

        super.onPause();
        // Stops the scan and empties the scanned list, so after the next resume the list shows
        // only lamps found by that scan.
        scanDevice(false);
        mDeviceListAdapter.clear();
        mDeviceListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "onStart");

        super.onStart();
        // Registers a listener with the shared BLE manager on each start; of its events only a
        // disconnect does more than log, by showing a reconnect dialog over this screen.
        registerCommunicationListener();
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.img_back:
            case R.id.txt_back:
            {
                // Opens the group screen; no finish is called, so this activity stays on the back
                // stack.
                Intent i = new Intent(ConnectActivity.this, GroupActivity.class);
                startActivity(i);
                break;
            }
            case R.id.btn_edit:
            {
                // The button label is the mode flag: while it reads Edit, a press enters delete
                // mode; any other label means add or delete mode is active and a press ends it.
                if (btnEdit.getText().toString().equals(getString(R.string.btn_edit)))
                {
                    btnEdit.setText(R.string.btn_done);
                    refreshView(DELETE);
                }
                else
                {
                    // clickDone stores edited titles before getGroupData reloads from the
                    // database, so renamed groups show their new names and an unsaved placeholder
                    // group disappears.
                    clickDone();
                    btnEdit.setText(R.string.btn_edit);

                    getGroupData();
                    refreshView(NONE);
                }
                break;
            }
        }
    }
    // endregion

    // region private Methods
    /**
     * Register communication listener to get messages from BLE devices and connection status
     */
    private void registerCommunicationListener()
    {
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().registerCommunicationListener(new CommunicationListener()
        {
            @Override
            public void onGATTConnecting(String deviceAddress)
            {
                Log.d(TAG, "onGATTConnecting device:" + deviceAddress);
            }

            @Override
            public void onGATTConnected(String deviceAddress)
            {
                Log.d(TAG, "onGATTConnected device:" + deviceAddress);
            }

            @Override
            public void onGATTDisconnecting(String deviceAddress)
            {
                Log.d(TAG, "onGATTDisconnecting device:" + deviceAddress);
            }

            @Override
            public void onGATTDisconnected(String deviceAddress)
            {
                Log.d(TAG, "onGATTDisconnected device:" + deviceAddress);
                // On a lost connection the user can reconnect every active device with OK or just
                // close the dialog with Ignore.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this)
                        .setTitle(R.string.dialog_connection_problem)
                        .setMessage(R.string.txt_connection_problem)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();
                                    dialog.dismiss();
                                }
                            })
                        .setNegativeButton(R.string.btn_ignore, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
            }

            @Override
            public void onGATTServicesDiscovered(String deviceAddress)
            {
                Log.d(TAG, "onGATTServicesDiscovered device:" + deviceAddress);
            }

            @Override
            public void onCharacteristicRead(String deviceAddress, byte[] data)
            {
                // Payload bytes are logged as text decoded with the platform default charset.
                Log.d(TAG, "onCharacteristicRead device:" + deviceAddress + " data:" + new String(data));
            }

            @Override
            public void onCharacteristicWriteCompleted(String deviceAddress, byte[] data)
            {
                Log.d(TAG, "onCharacteristicWriteCompleted device:" + deviceAddress + " data:" + new String(data));
            }

            @Override
            public void onDescriptorWriteCompleted(String deviceAddress)
            {
                Log.d(TAG, "onDescriptorWriteCompleted device:" + deviceAddress);
            }

            @Override
            public void onCharacteristicChanged(String deviceAddress, byte[] data)
            {
                Log.d(TAG, "onCharacteristicChanged device:" + deviceAddress + " data:" + new String(data));
            }
        });
    }
    /**
     * Scan callbacks
     */
    private void setupScanCallbacks()
    {
        // Lollipop and later use the BluetoothLeScanner with a ScanCallback; older versions fall
        // back to BluetoothAdapter.startLeScan with an LeScanCallback.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Built once and kept, because stopScan must receive the same callback object that
            // startScan was given.
            if(mScanCallback == null)
            {
                mScanCallback = new ScanCallback()
                {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onScanResult(int callbackType, ScanResult result)
                    {
                        super.onScanResult(callbackType, result);
                        // Each result goes straight to onDeviceFound; on this path the service
                        // UUID filter set in scanForDevices already limits results to lamps.
                        onDeviceFound(result.getDevice());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results)
                    {
                        // Batch results are not used; with no report delay set in scanForDevices,
                        // results arrive one at a time through onScanResult.
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode)
                    {
                        super.onScanFailed(errorCode);
                        // Resets the running flag and the scanner through scanDevice(false) when
                        // the platform reports a failed scan.
                        if(mScanning)
                        {
                            scanDevice(false);
                        }
                    }
                };
            }
        }
        else
        {
            if(mLeScanCallback == null)
            {
                mLeScanCallback = new BluetoothAdapter.LeScanCallback()
                {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
                    {
                        // onDeviceFound changes the adapter and views, so the legacy callback
                        // hands the device over to the UI thread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                onDeviceFound(device);
                            }
                        });
                    }
                };
            }
        }
    }

    /**
     * Run/stop the scanning
     * @param enable
     *      Enable/disable
     */
    private void scanDevice(boolean enable)
    {
        // Turning scanning on always restarts it: a running scan is stopped first, then a stop is
        // posted to run Global.SCAN_PERIOD milliseconds later, so scanning ends on its own.
        if(enable)
        {
            // if scanning then stop
            if(mScanning)
            {
                scanDevice(false);
            }
            // Stops scanning after a pre-defined scan period.
            mScanHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scanDevice(false);
                }
            }, Global.SCAN_PERIOD);

            mScanning = true;
            scanForDevices();
        }
        else
        {
            mScanning = false;
            stopScanningForDevices();
        }
    }

    /**
     * Start device scanning
     */
    private void scanForDevices()
    {
        // Ensures Bluetooth is available on the device and it is enabled.
        if (null == Global.gBluetoothAdapter || !Global.gBluetoothAdapter.isEnabled())
        {
            // Returns without scanning; mScanning stays set and the stop posted by scanDevice
            // still runs later.
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(mBluetoothLeScanner == null)
            {
                // Fetched once and kept for later scans.
                mBluetoothLeScanner = Global.gBluetoothAdapter.getBluetoothLeScanner();

            }

            List<ScanFilter> filters = new ArrayList<>();

            // Only advertisements carrying the lamp service UUID are reported; the UUID goes
            // through its string form to become the ParcelUuid the filter needs.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Global.UUID_LAMP_SERVICE.toString())).build();
            filters.add(filter);

            // Low latency mode scans at the highest duty cycle, trading battery use for faster
            // discovery during the scan window.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mBluetoothLeScanner.startScan(filters, settings, mScanCallback);

        }
        else
        {
            // The legacy call has no UUID filter, so on older versions every nearby LE device
            // reaches onDeviceFound.
            Global.gBluetoothAdapter.startLeScan(mLeScanCallback);
        }


    }

    /**
     * On device scan found
     *
     * @param device
     *      Found device object
     */
    private void onDeviceFound(final BluetoothDevice device)
    {
        // A device counts as authorized when it is already stored, and an authorized device is
        // kept out of the list.
        boolean isAuthorized = false;
        // The whole device table is read again for every scan result.
        ArrayList<Device> deviceList = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getAllDeviceList();

        if (null != deviceList && deviceList.size() > 0)
        {
            for (int i = 0; i < deviceList.size(); i++)
            {
                // Stored names are the Bluetooth name followed by Global.getDeviceName(address),
                // the composite built when a lamp is saved; for example a lamp named L whose
                // address gives suffix S is hidden when a stored device is named LS.
                if (deviceList.get(i).deviceName.equals(device.getName() + Global.getDeviceName(device.getAddress())))
                {
                    isAuthorized = true;
                }
            }
        }

        // Devices with no advertised name are never listed, whatever the database holds.
        if (device.getName() == null)
            isAuthorized = true;

        if (!isAuthorized)
        {
            System.out.println("not found");
            // addDevice skips a device already in the list, so repeated advertisements of one lamp
            // still give one row.
            mDeviceListAdapter.addDevice(device);
        }
        // The list is redrawn and the empty-list hint toggled on every result, including results
        // that were not added.
        mDeviceListAdapter.notifyDataSetChanged();

        if(mDeviceListAdapter.getCount() > 0)
            txtViewNoDevice.setVisibility(View.GONE);
        else
            txtViewNoDevice.setVisibility(View.VISIBLE);
    }

    /**
     * Stop scanning
     */
    private void stopScanningForDevices()
    {
        // Uses the same API-level test as scanForDevices, so the stop reaches the scanner that was
        // started; nothing is called when no scanner was ever fetched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(mBluetoothLeScanner != null)
            {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
        }
        else
        {
            if(Global.gBluetoothAdapter != null)
            {
                Global.gBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    private void initUI()
    {
        Global.hideStatusbar(this);
        
        // The adapter must exist before refreshView runs, because refreshView reads its count to
        // toggle the empty-list hint.
        mDeviceListAdapter = new DeviceListAdapter();

        imgViewBack = findViewById(R.id.img_back);
        imgViewBack.setOnClickListener(this);
        txtViewBack = findViewById(R.id.txt_back);
        // The back control leads to the group screen; this screen has no forward control.
        txtViewBack.setText(R.string.txt_move_to_group);
        txtViewBack.setOnClickListener(this);
        
        txtViewTitle = findViewById(R.id.txt_title);
        txtViewTitle.setText(R.string.activity_connect);
        
        imgViewForward = findViewById(R.id.img_forward);
        imgViewForward.setVisibility(View.GONE);
        txtViewForward = findViewById(R.id.txt_forward);
        txtViewForward.setVisibility(View.GONE);

        listViewDevices = findViewById(R.id.list_devices);
        
        txtViewNoDevice = findViewById(R.id.txt_no_device);
        
        btnEdit = findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);
        
        // Groups are loaded before linearGroups is emptied and drawn by refreshView in normal
        // mode.
        getGroupData();

        linearGroups = findViewById(R.id.lin_groups);
        linearGroups.removeAllViews();

        refreshView(NONE);

        listViewDevices.setAdapter(mDeviceListAdapter);
        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                int newGroupCount;
                // Reloading from the database drops any earlier unsaved placeholder, so at most
                // one new group is shown at a time.
                getGroupData();

                // The new_group preference numbers placeholder names and grows on each row tap,
                // even when the group is never saved; both branches store the old value plus one,
                // so a stored 0 gives 1 and a stored 3 gives 4, naming the group as the new_group
                // string, a space and 4.
                if(MainApplication.getMainApplicationInstance().getMainApplicationCustomSharedPref().getPreferences("new_group", 0) == 0)
                {
                    newGroupCount = 1;
                    MainApplication.getMainApplicationInstance().getMainApplicationCustomSharedPref().setPreferences("new_group", newGroupCount);
                }
                else
                {
                    newGroupCount = MainApplication.getMainApplicationInstance().getMainApplicationCustomSharedPref().getPreferences("new_group", 0) + 1;
                    MainApplication.getMainApplicationInstance().getMainApplicationCustomSharedPref().setPreferences("new_group", newGroupCount);
                }

                String groupName = String.format("%s %d",getString(R.string.new_group), newGroupCount);
                Group group = new Group();
                // NEW_GROUP_ID marks a group that exists only in mGroupList and has no database
                // row yet; showGroupTitleButton checks for it to show the editable title.
                group.groupId = Global.NEW_GROUP_ID;
                group.groupName = groupName;
                mGroupList.add(group);

                // Add mode gives every group an Add button, so the tapped lamp can go into the new
                // group or any existing one.
                refreshView(ADD);
                btnEdit.setText(R.string.btn_done);
                // Remembers which scanned lamp will be saved when the new group's Add button is
                // pressed, even if the scan list is emptied and rebuilt meanwhile.
                mSelectedDevice = mDeviceListAdapter.getDevice(position);
                // Tints the tapped row to mark the lamp that an Add button will store.
                view.setBackgroundColor(getResources().getColor(R.color.new_group));
            }
        });
    }

    /**
     * Group ui with delete, add and edit mode
     * @param state "0" - normal mode
     *              "1" - add mode
     *              "2" - delete mode
     */
    private void refreshView(final String state)
    {
        LinearLayout linearDevice;
        // All group views are discarded and rebuilt from mGroupList, so mGroupList must already
        // hold what should be shown when this is called.
        linearGroups.removeAllViews();

        mGroupViewHolderList.clear();
        for(int i = 0; i < mGroupList.size(); i++)
        {
            // Create group view
            View groupView = inflaterGroupItem();
            final GroupViewHolder groupViewHolder = new GroupViewHolder();

            groupViewHolder.deviceViewHolders = new ArrayList<>();
            groupViewHolder.txtTitle = groupView.findViewById(R.id.txt_group_title);
            groupViewHolder.edtTitle = groupView.findViewById(R.id.edt_group_title);
            groupViewHolder.btnDeleteAdd = groupView.findViewById(R.id.btn_delete_add);
            groupViewHolder.btnColorControl = groupView.findViewById(R.id.btn_color_control);
            groupViewHolder.btnColorDirect = groupView.findViewById(R.id.btn_color_direct);
            groupViewHolder.state = state;
            groupViewHolder.groupId = mGroupList.get(i).groupId;

            // Button and title visibility follow the mode; in ADD only the NEW_GROUP_ID
            // placeholder gets an editable title.
            showGroupTitleButton(groupViewHolder, groupViewHolder.state);

            groupViewHolder.linDelete = groupView.findViewById(R.id.lin_delete);
            // Both title views receive the name, and showGroupTitleButton has already chosen which
            // one is visible.
            groupViewHolder.edtTitle.setText(mGroupList.get(i).groupName);
            groupViewHolder.txtTitle.setText(mGroupList.get(i).groupName);

            // Listeners capture the group position, not the Group, and read mGroupList at click
            // time.
            final int finalI = i;
            groupViewHolder.btnDeleteAdd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // if click delete button
                    if(groupViewHolder.btnDeleteAdd.getText().toString().equals(getString(R.string.btn_delete)))
                    {
                        // Each stored lamp of the group is disconnected before its rows are
                        // deleted, because the addresses come from those rows.
                        ArrayList<Device> deviceList = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getDeviceListByGroupId(mGroupList.get(finalI).groupId);
                        if(deviceList != null)
                            for(int i = 0; i < deviceList.size(); i++)
                            {
                                Device device =deviceList.get(i);
                                if(device != null)
                                {
                                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().disconnectActiveDevice(device.deviceAddress);
                                }
                            }
                        MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().deleteDeviceByGroupId(mGroupList.get(finalI).groupId);
                        // The group row is deleted only when a re-query finds no lamp left in it;
                        // a null result leaves the group in place.
                        deviceList = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getDeviceListByGroupId(mGroupList.get(finalI).groupId);
                        if(deviceList != null)
                            if(deviceList.size() == 0)
                            {
                                MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().deleteGroupById(mGroupList.get(finalI).groupId);
                            }

                        // The scan restarts with an empty list, so lamps just removed from the
                        // database are no longer authorized and can be listed again; the view
                        // stays in delete mode.
                        scanDevice(false);
                        getGroupData();
                        refreshView(DELETE);
                        btnEdit.setText(R.string.btn_done);

                        mDeviceListAdapter.clear();
                        scanDevice(true);
                    }
                    else
                    {
                        // The typed title is the group key: an existing group with exactly that
                        // name receives the lamp instead of a new group being created.
                        String groupName = groupViewHolder.edtTitle.getText().toString();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null && imm.isAcceptingText())
                        {
                            imm.hideSoftInputFromWindow(groupViewHolder.edtTitle.getWindowToken(), 0);
                        }

                        Group group = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getGroupByName(groupName);
                        if(group == null)
                        {
                            group = new Group();
                            // A new group gets an id no stored group has; the id returned by
                            // insertOrUpdateGroup replaces it and is what the new device is stored
                            // under.
                            group.groupId = 1;
                            // For example stored ids 2 and 5 give max(1, 3, 6) = 6; with no stored
                            // group the id stays 1.
                            for(Group storedGroup : MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getAllGroupList())
                                group.groupId = Math.max(group.groupId, storedGroup.groupId + 1);
                            group.groupName = groupName;
                            group.groupId = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().insertOrUpdateGroup(group);
                        }
                        Device device = new Device();
                        // mSelectedDevice is the lamp of the last row tap; it is null after
                        // clickDone or a completed add, so this assumes a row was tapped.
                        device.deviceName = mSelectedDevice.getName() + Global.getDeviceName(mSelectedDevice.getAddress());
                        device.deviceAddress = mSelectedDevice.getAddress();
                        device.deviceGroupId = group.groupId;

                        // The lamp is stored under the group's id with the same composite name
                        // onDeviceFound matches against, so later scans hide it.
                        device.deviceId = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().insertOrUpdateDevice(device);

                        // The BLE manager is driven in the same initialize, create, connect order
                        // as the Id button, here with the new lamp's address.
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().initializeActiveDevices();
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().createActiveDevices(device.deviceAddress);
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();
                        mSelectedDevice = null;
                        // Takes the stored lamp off the scan list by its composite name without
                        // waiting for a rescan.
                        mDeviceListAdapter.removeDevice(device.deviceName);
                        mDeviceListAdapter.notifyDataSetChanged();
                        btnEdit.setText(R.string.btn_edit);

                        getGroupData();
                        // Returning to normal mode redraws the groups, now including the saved
                        // lamp read from the database.
                        refreshView(NONE);
                    }
                }
            });

            groupViewHolder.btnColorControl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent(ConnectActivity.this, ColorControlActivity.class);
                    // Both color screens receive the group id and name as the extras groupId and
                    // groupName.
                    i.putExtra("groupId", mGroupList.get(finalI).groupId);
                    i.putExtra("groupName", mGroupList.get(finalI).groupName);
                    startActivity(i);
                }
            });

            groupViewHolder.btnColorDirect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent(ConnectActivity.this, ColorDirectActivity.class);
                    i.putExtra("groupId", mGroupList.get(finalI).groupId);
                    i.putExtra("groupName", mGroupList.get(finalI).groupName);
                    startActivity(i);
                }
            });

            groupViewHolder.txtTitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                }
            });


            linearDevice = groupView.findViewById(R.id.lin_devices);
            linearDevice.removeAllViews();

            // Fills mGroupDeviceList with this group's stored lamps; it is read only in the loop
            // below.
            getDeviceData(mGroupList.get(i).groupId);

            // Cleared per group; when the group is done its content is cloned into the group's
            // holder.
            mDeviceViewHolderList.clear();
            for( int j = 0; j < mGroupDeviceList.size(); j++)
            {
                View deviceView = inflaterDeviceItem();
                
                final DeviceViewHolder deviceViewHolder = new DeviceViewHolder();
                
                deviceViewHolder.txtTitle = deviceView.findViewById(R.id.txt_device);
                deviceViewHolder.btnInfo = deviceView.findViewById(R.id.btn_info);
                deviceViewHolder.btnId = deviceView.findViewById(R.id.btn_id);
                deviceViewHolder.imgDelete = deviceView.findViewById(R.id.img_delete);

                deviceViewHolder.txtTitle.setText(mGroupDeviceList.get(j).deviceName);
                deviceViewHolder.deviceName = mGroupDeviceList.get(j).deviceName;
                deviceViewHolder.deviceAddress = mGroupDeviceList.get(j).deviceAddress;
                deviceViewHolder.deviceGroupId = mGroupDeviceList.get(j).deviceGroupId;
                deviceViewHolder.swipeLayout = deviceView.findViewById(R.id.device_item_swipe);
                // The trash view sits in the swipe layout's hidden side, reached by swiping the
                // row or through the delete icon.
                deviceViewHolder.imgSwipeDelete = deviceViewHolder.swipeLayout.findViewById(R.id.trash);
                
                // The delete icon shows only in delete mode.
                showDeviceDeleteIcon(deviceViewHolder, state);
                
                deviceViewHolder.imgDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The icon toggles the swipe layout: after 50 ms it reads the current
                        // status, then after another 50 ms opens a closed row or closes an open
                        // one.
                        deviceViewHolder.swipeLayout.postDelayed(new Runnable() {
                            public void run() {
                                if(deviceViewHolder.swipeLayout.getOpenStatus() == SwipeLayout.Status.Close)
                                {
                                    deviceViewHolder.swipeLayout.postDelayed(new Runnable() {
                                        public void run()  {
                                            deviceViewHolder.swipeLayout.open();
                                        }
                                    }, 50);
                                }
                                else
                                {
                                    deviceViewHolder.swipeLayout.postDelayed(new Runnable() {
                                        public void run() {
                                            deviceViewHolder.swipeLayout.close();
                                        }
                                    }, 50);
                                }
                            }
                        }, 50);

                    }
                });

                // Position pair used to find this row's holder at click time; groups and lamps are
                // added in drawing order, so mGroupViewHolderList.get(i).deviceViewHolders.get(j)
                // is this row's holder.
                final int finalI1 = i;
                final int finalJ = j;
                deviceViewHolder.imgSwipeDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Disconnects and deletes this lamp by address, then deletes its group
                        // when a re-query finds no lamp left in it.
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().disconnectActiveDevice(mGroupViewHolderList.get(finalI1).deviceViewHolders.get(finalJ).deviceAddress);
                        MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().deleteDeviceByAddress(mGroupViewHolderList.get(finalI1).deviceViewHolders.get(finalJ).deviceAddress);
                        ArrayList<Device> deviceList = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getDeviceListByGroupId(mGroupViewHolderList.get(finalI1).deviceViewHolders.get(finalJ).deviceGroupId);
                        if(deviceList != null)
                            if(deviceList.size() == 0)
                            {
                                MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().deleteGroupById(mGroupViewHolderList.get(finalI1).deviceViewHolders.get(finalJ).deviceGroupId);
                            }
                        // Unlike a group delete, this returns to normal mode and resets the Edit
                        // label; the scan restarts with an empty list so the removed lamp can be
                        // found again.
                        scanDevice(false);
                        getGroupData();
                        refreshView(NONE);
                        btnEdit.setText(R.string.btn_edit);
                        mDeviceListAdapter.clear();
                        scanDevice(true);
                    }
                });

                deviceViewHolder.btnInfo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The function type is set globally before InfoActivity opens; the lamp's
                        // address and name go along as the extras deviceaddress and devicename.
                        Global.gFunctionType = Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION;
                        Intent i = new Intent(ConnectActivity.this, InfoActivity.class);

                        i.putExtra("deviceaddress", deviceViewHolder.deviceAddress);
                        i.putExtra("devicename", deviceViewHolder.deviceName);

                        startActivity(i);
                    }
                });

                deviceViewHolder.btnId.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        Global.gFunctionType = Global.FUNCTION_TYPE.FLASH_FUNCTION;

                        // Switching to another lamp stops the previous lamp's identify timer;
                        // pressing the same lamp again leaves its timer running.
                        if(mDeviceAddress != null && !mDeviceAddress.equals(deviceViewHolder.deviceAddress))
                            MainApplication.getMainApplicationInstance().getMainApplicationBleManager().stopIdentifyLampTimer(mDeviceAddress);
                        mDeviceAddress = deviceViewHolder.deviceAddress;
                        // The chosen lamp then goes through the BLE manager's initialize, create,
                        // connect sequence.
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().initializeActiveDevices();
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().createActiveDevices(mDeviceAddress);
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();
                    }
                });

                mDeviceViewHolderList.add(deviceViewHolder);

                linearDevice.addView(deviceView);
            }

            // The clone gives each group its own list; without it every group would share the one
            // list that is cleared for the next group.
            groupViewHolder.deviceViewHolders = (ArrayList<DeviceViewHolder>)mDeviceViewHolderList.clone();
            mGroupViewHolderList.add(groupViewHolder);

            linearGroups.addView(groupView);
        }

        // The empty-list hint depends only on scanned lamps, not on groups.
        if(mDeviceListAdapter.getCount() > 0)
            txtViewNoDevice.setVisibility(View.GONE);
        else
            txtViewNoDevice.setVisibility(View.VISIBLE);
    }

    /**
     * Ends add or delete mode: drops the selected lamp, hides the keyboard and stores each drawn
     * group's title from its edit field under that group's id.
     */
    private void clickDone()
    {
        mSelectedDevice = null;
        mDeviceListAdapter.notifyDataSetChanged();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        for(int j = 0; j < mGroupViewHolderList.size(); j++)
        {
            // Tried with each group's title field, since any of them may hold the focus.
            if (imm != null && imm.isAcceptingText())
            {
                imm.hideSoftInputFromWindow(mGroupViewHolderList.get(j).edtTitle.getWindowToken(), 0);
            }

            // groupId comes from the holder; the NEW_GROUP_ID placeholder of a group no lamp was
            // added to is not stored.
            Group group = new Group();
            group.groupId = mGroupViewHolderList.get(j).groupId;
            // Hidden edit fields still hold the name refreshView put there, so a group whose title
            // was not editable is stored unchanged.
            group.groupName = mGroupViewHolderList.get(j).edtTitle.getText().toString();

            if (group.groupId != Global.NEW_GROUP_ID)
                MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().insertOrUpdateGroup(group);
        }
    }

    /**
     * Change editing groups icon and title depending on add, delete and none modes
     *
     * @param groupViewHolder
     *      The group with properties
     * @param state
     *      "0" - none
     *      "1" - add
     *      "2" - delete
     */
    private void showGroupTitleButton(GroupViewHolder groupViewHolder, String state)
    {
        // NONE shows the plain title and no button.
        if(state.equals(NONE))
        {
            groupViewHolder.btnDeleteAdd.setVisibility(View.GONE);
            groupViewHolder.txtTitle.setVisibility(View.VISIBLE);
            groupViewHolder.edtTitle.setVisibility(View.GONE);
        }
        else if(state.equals(ADD))
        {
            groupViewHolder.btnDeleteAdd.setVisibility(View.VISIBLE);
            groupViewHolder.btnDeleteAdd.setText(R.string.btn_add);
            groupViewHolder.btnDeleteAdd.setBackgroundResource(R.drawable.button_background);
            if(groupViewHolder.groupId == Global.NEW_GROUP_ID)
            {
                groupViewHolder.txtTitle.setVisibility(View.GONE);
                groupViewHolder.edtTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                groupViewHolder.txtTitle.setVisibility(View.VISIBLE);
                groupViewHolder.edtTitle.setVisibility(View.GONE);
            }
        }
        else if(state.equals(DELETE))
        {
            // DELETE makes every title editable; clickDone stores the edited names later.
            groupViewHolder.btnDeleteAdd.setVisibility(View.VISIBLE);
            groupViewHolder.btnDeleteAdd.setText(R.string.btn_delete);
            groupViewHolder.btnDeleteAdd.setBackgroundResource(R.drawable.delete_button_clicked);
            groupViewHolder.txtTitle.setVisibility(View.GONE);
            groupViewHolder.edtTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Devices delete button visibility
     *
     * @param deviceViewHolder
     *      The device to get to change icon properties
     * @param state
     *      "0" - non-visible
     *      "1" - non-visible
     *      "2" - visible
     */
    private void showDeviceDeleteIcon(DeviceViewHolder deviceViewHolder, String state)
    {
        // Only DELETE shows the icon; NONE and ADD hide it.
        if(state.equals(NONE))
        {
            deviceViewHolder.imgDelete.setVisibility(View.GONE);
        }
        else if(state.equals(ADD))
        {
            deviceViewHolder.imgDelete.setVisibility(View.GONE);
        }
        else if(state.equals(DELETE))
        {
            deviceViewHolder.imgDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces mGroupList with fresh Group copies of every stored group in the order the database
     * returns them; a null or empty result leaves it empty.
     */
    private void getGroupData()
    {
        mGroupList.clear();

        ArrayList<Group> groupList = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getAllGroupList();
        if(groupList != null)
        {
            if(groupList.size() > 0)
            {
                for(int i = 0; i < groupList.size(); i++)
                {
                    Group group = new Group();
                    group.groupId = groupList.get(i).groupId;
                    group.groupName = groupList.get(i).groupName;
                    mGroupList.add(group);
                }
            }
        }
    }

    /**
     * Replaces mGroupDeviceList with copies of one group's stored lamps, taking id, name, address
     * and group id; a null or empty result leaves it empty.
     */
    private void getDeviceData(int groupId)
    {
        mGroupDeviceList.clear();

        ArrayList<Device> deviceList = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getDeviceListByGroupId(groupId);
        if(deviceList != null)
        {
            if(deviceList.size() > 0)
            {
                for(int i = 0; i < deviceList.size(); i++)
                {
                    
                    Device device = new Device();
                    device.deviceId = deviceList.get(i).deviceId;
                    device.deviceName = deviceList.get(i).deviceName;
                    device.deviceAddress = deviceList.get(i).deviceAddress;
                    device.deviceGroupId = deviceList.get(i).deviceGroupId;
                    
                    mGroupDeviceList.add(device);
                }
            }
        }
    }


    /**
     * Views and data for one drawn group; groupId tells stored groups apart from the NEW_GROUP_ID
     * placeholder, and deviceViewHolders holds the group's lamp rows in drawing order.
     */
    public class GroupViewHolder
    {
        int groupId;
        TextView txtTitle;
        EditText edtTitle;
        Button btnDeleteAdd, btnColorControl, btnColorDirect;
        String state;
        ArrayList<DeviceViewHolder> deviceViewHolders;
        LinearLayout linDelete;
    }

    /**
     * Views of one lamp row plus the stored address, name and group id that its buttons act on
     * after the row is drawn.
     */
    public class DeviceViewHolder
    {
        TextView txtTitle;
        Button btnInfo;
        ImageButton btnId;
        SwipeLayout swipeLayout;
        ImageView imgSwipeDelete, imgDelete;
        String deviceAddress;
        String deviceName;
        int deviceGroupId;
    }

    /**
     * Inflate device item layout
     *
     * @return
     */
    private View inflaterDeviceItem()
    {
        // Inflated without a parent; refreshView adds the view to its container itself.
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return li.inflate(R.layout.item_device, null);
    }

    /**
     * Inflate group item layout
     *
     * @return
     */
    private View inflaterGroupItem()
    {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return li.inflate(R.layout.item_group, null);
    }
    // endregion

    // region Devices adapter
    private class DeviceListAdapter extends BaseAdapter
    {
        /**
         * Scanned lamps in discovery order; positions here are the ListView positions the row-tap
         * listener passes to getDevice.
         */
        private ArrayList<BluetoothDevice> mDevices;
        private LayoutInflater mInflator;

        DeviceListAdapter()
        {
            super();
            mDevices = new ArrayList<>();
            mInflator = ConnectActivity.this.getLayoutInflater();
        }

        private void addDevice(BluetoothDevice device)
        {
            // BluetoothDevice equality compares addresses, so a lamp seen again is not added
            // twice.
            if (!mDevices.contains(device))
            {
                mDevices.add(device);
            }
        }
        
        private void removeDevice(String deviceName)
        {
            if(mDevices != null && mDevices.size() > 0)
            {
                for(int i = 0; i < mDevices.size(); i++)
                {
                    // Matches the composite name that onDeviceFound and getView build, which is
                    // the name a lamp is stored under.
                    if(deviceName.equals(mDevices.get(i).getName() + Global.getDeviceName(mDevices.get(i).getAddress())))
                    {
                        BluetoothDevice bluetoothDevice = mDevices.get(i);
                        mDevices.remove(bluetoothDevice);
                    }
                }
            }
        }

        private BluetoothDevice getDevice(int position)
        {
            // ArrayList.get throws for a position out of range; the row tap passes a position the
            // ListView drew from this list.
            return mDevices.get(position);
        }

        private void clear()
        {
            mDevices.clear();
        }

        @Override
        public int getCount()
        {
            return mDevices.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mDevices.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Positions double as ids, since rows have no stable ids.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder viewHolder;

            // Rows are recycled: only when no view is handed in is one inflated and its holder
            // stored in the tag.
            if (view == null)
            {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mDevices.get(i);
            final String deviceName = device.getName();

            // Named lamps show the same composite name used for storage; unnamed ones show the
            // unknown label, though onDeviceFound never adds unnamed devices.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName + Global.getDeviceName(device.getAddress()));
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceAddress.setText(device.getAddress());

            return view;
        }
    }

    /**
     * Caches the two text views of a scan list row so recycled rows skip findViewById.
     */
    public static class ViewHolder
    {
        TextView deviceName;
        TextView deviceAddress;
    }
    // endregion
}
