/*
 * Shows every stored light group as a two-column grid of buttons and offers standby and restore
 * actions that reach each group over Bluetooth LE. onCreate asks for location permission and
 * checks the Bluetooth LE radio, storing the manager and adapter in shared Global fields. onResume
 * then rebuilds the whole screen through initUI, which reloads mGroupList from the database via
 * getGroupData. Tapping a group opens ColorControlActivity with its id and name, and a long press
 * offers deletion. The floating buttons loop over mGroupList, and for each group they build,
 * connect and command the active devices through the application-wide BLE manager. Because initUI
 * runs on every resume and after each deletion, the grid is redrawn from the database each time.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.database.Device;
import com.valvito.luxiumApp.database.Group;
import com.valvito.luxiumApp.utils.Global;

import java.util.ArrayList;

public class GroupActivity extends Activity implements View.OnClickListener {
    private final String TAG = "GroupActivity";
    private ImageView imgViewBack, imgViewForward;
    private TextView txtViewBack, txtViewTitle, txtViewForward;
    private FloatingActionButton btnScan, btnStandBy, btnRestore;
    private GridLayout gridLayout;
    /**
     * Working copy of the groups read from the database. initUI and getGroupData clear and refill
     * it, and the grid buttons' listeners look groups up in it by position.
     */
    private ArrayList<Group> mGroupList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        Global.hideStatusbar(this);

        mGroupList = new ArrayList<Group>();
        // The permission request is asynchronous, so onCreate carries on before the user answers;
        // the answer arrives later in onRequestPermissionsResult.
        checkPermission();
        // checkBluetooth returns false only when there is no Bluetooth LE feature or no Bluetooth
        // service. In that case a group with id 1 and name "test" is passed to insertOrUpdateGroup
        // before the grid is first built.
        if (!checkBluetooth()) {
            Group group = new Group();
            group.groupId = 1;
            group.groupName = "test";
            MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().insertOrUpdateGroup(group);
        }
        // Global.gFunctionType is process-wide state; SequenceActivity also sets it to
        // NONE_FUNCTION when it is created.
        Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        // The grid is rebuilt on every resume rather than once in onCreate, so database changes
        // made while another activity was in front appear on return.
        initUI();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The result of checkPermission's request is only logged, and a denial does not stop
            // the activity.
            case Global.REQUEST_PERMISSION_LOCATION: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is treated the same as a denial here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission granted */
                    Log.d(TAG, getString(R.string.permission_granted));
                } else {
                    /* Permission denied */
                    Log.d(TAG, getString(R.string.permission_denied));
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + resultCode);

        switch (requestCode) {
            // If the user declines checkBluetooth's enable request, the activity closes rather than
            // running without a radio.
            case Global.REQUEST_ENABLE_BLUETOOTH: {
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, R.string.bluetooth_enabled, Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    private void checkPermission() {
        // Runtime permissions exist only from Android 6.0 (API 23); on older versions the
        // install-time grant applies and nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /* Android M Permission check */
            if ((ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)) {
                // A request is made only when neither fine nor coarse location is granted, so
                // holding either one skips it. Android ties Bluetooth LE scanning to location
                // access on these versions.
                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        Global.REQUEST_PERMISSION_LOCATION);
            }

        }
    }

    /**
     * Returns false only when the device lacks Bluetooth LE or the Bluetooth system service is
     * missing. A missing or switched-off adapter still returns true after the system enable prompt
     * is launched, and the user's answer comes back in onActivityResult. When the service is
     * missing, Global.gBluetoothManager is left null.
     */
    private boolean checkBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        Global.gBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (Global.gBluetoothManager == null) {
            Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }
        Global.gBluetoothAdapter = Global.gBluetoothManager.getAdapter();

        // Global.gBluetoothAdapter can still be null when this method returns true, so later
        // readers of that shared field see null on devices without an adapter.
        if (Global.gBluetoothAdapter == null || !Global.gBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, Global.REQUEST_ENABLE_BLUETOOTH);
        }

        return true;
    }

    /**
     * Rebuilds the screen from scratch on each call. It hides the header's back and forward
     * controls, clears the grid and mGroupList, and rewires the three floating buttons. It then
     * reloads groups from the database and inflates one button per group. Repeated calls work
     * because the previous views are removed first and each listener is simply replaced.
     */
    private void initUI() {
        imgViewBack = (ImageView) findViewById(R.id.img_back);
        imgViewBack.setVisibility(View.GONE);

        txtViewBack = (TextView) findViewById(R.id.txt_back);
        txtViewBack.setVisibility(View.GONE);

        txtViewTitle = (TextView) findViewById(R.id.txt_title);
        txtViewTitle.setText(R.string.activity_group);

        imgViewForward = (ImageView) findViewById(R.id.img_forward);
        imgViewForward.setVisibility(View.GONE);

        txtViewForward = (TextView) findViewById(R.id.txt_forward);
        txtViewForward.setVisibility(View.GONE);

        /* get grid layout */
        gridLayout = (GridLayout) findViewById(R.id.grid_layout);
        // Old group buttons must go first, because every call adds a fresh set and would otherwise
        // stack them next to the previous ones.
        gridLayout.removeAllViews();

        mGroupList.clear();

        btnScan = (FloatingActionButton) findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* move to connect page */
                Intent intent = new Intent(GroupActivity.this, ConnectActivity.class);
                startActivity(intent);
            }
        });

        btnStandBy = (FloatingActionButton) findViewById(R.id.btn_standby);
        btnStandBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For each group in turn, these four calls run in order: reset the active set,
                // fill it with that group's devices, connect them, and send the kill-enable value.
                // The set is therefore rebuilt for the current group before the command goes out.
                // With an empty mGroupList nothing is sent.
                for (int i = 0; i < mGroupList.size(); i++) {
                    /* initialize active devices and groups */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().initializeActiveDevices();

                    /* create active devices and group */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().createActiveGroupDevices(mGroupList.get(i).groupId);

                    /* connect to devices in active group */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();

                    /* send standby command */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(
                            Global.MAIN_CMD_TYPE.SET,
                            Global.SUB_CMD_TYPE.SET_KILL_CMD_TYPE,
                            Global.SET_KILL_ENABLE_CMD);
                }
            }
        });

        btnRestore = (FloatingActionButton) findViewById(R.id.btn_restore);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same per-group order as the standby button; it differs only in sending
                // SET_KILL_DISABLE_CMD.
                for (int i = 0; i < mGroupList.size(); i++) {
                    /* initialize active devices and groups */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().initializeActiveDevices();

                    /* create active devices and group */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().createActiveGroupDevices(mGroupList.get(i).groupId);

                    /* connect to devices in active group */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();

                    /* send restore command */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(
                            Global.MAIN_CMD_TYPE.SET,
                            Global.SUB_CMD_TYPE.SET_KILL_CMD_TYPE,
                            Global.SET_KILL_DISABLE_CMD);
                }
            }
        });


        /* get group data */
        getGroupData();

        /* get display matrix data */
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen width in pixels is used to give each grid cell half the display.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        /* add layout */
        for (int i = 0; i < mGroupList.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemGroupButton = inflater.inflate(R.layout.item_group_button, null);

            Button btnGroup = (Button) itemGroupButton.findViewById(R.id.btn_group);
            // The loop index is copied into a final local so the anonymous listeners can capture
            // it. They read mGroupList at that position when tapped, so the list order must match
            // the grid until the next rebuild.
            final int groupIndex = i;
            btnGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GroupActivity.this, ColorControlActivity.class);
                    intent.putExtra("groupId", mGroupList.get(groupIndex).groupId);
                    intent.putExtra("groupName", mGroupList.get(groupIndex).groupName);
                    startActivity(intent);
                }
            });

            btnGroup.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new AlertDialog.Builder(GroupActivity.this)
                            .setTitle(R.string.dialog_delete_group)
                            .setMessage(R.string.txt_delete_group)
                            .setPositiveButton(R.string.btn_group_delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    /* Get group by index and delete it from group list and database */
                                    Group group = mGroupList.get(groupIndex);
                                    if (group != null) {
                                        mGroupList.remove(group);

                                        /* get list of devices with group id */
                                        ArrayList<Device> deviceList = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getDeviceListByGroupId(group.groupId);
                                        // Each device in the group is disconnected by address
                                        // before its database rows are deleted. A null list or a
                                        // null entry is skipped.
                                        if (deviceList != null) {
                                            for (int i = 0; i < deviceList.size(); i++) {
                                                Device device = deviceList.get(i);
                                                if (device != null) {
                                                    /* disconnect device */
                                                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().disconnectActiveDevice(device.deviceAddress);
                                                }
                                            }
                                        }

                                        /* delete devices with group id in database */
                                        MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().deleteDeviceByGroupId(group.groupId);

                                        /* delete group with group id in database */
                                        MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().deleteGroupById(group.groupId);

                                        /* re-init ui */
                                        initUI();

                                    }
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire and open ColorControlActivity.
                    return true;
                }

            });
            btnGroup.setText(mGroupList.get(i).groupName);

            /* two columns per row */
            GridLayout.Spec rowSpec = GridLayout.spec(i / 2);
            // i - i / 2 * 2 equals i modulo 2. For i = 5 the button goes to row 5 / 2 = 2 and
            // column 5 - 4 = 1, so groups fill each row left to right, two per row.
            GridLayout.Spec columnSpec = GridLayout.spec(i - i / 2 * 2);

            GridLayout.LayoutParams itemParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
            // On a 1080-pixel-wide display each cell is 540 pixels wide. The button inside is set
            // 100 pixels narrower, 440, which leaves a margin within its cell.
            itemParams.width = screenWidth / 2;
            itemGroupButton.setLayoutParams(itemParams);
            int buttonWidth = itemParams.width - 100;
            btnGroup.setWidth(buttonWidth);

            gridLayout.addView(itemGroupButton, itemParams);
        }
    }

    /**
     * Replaces mGroupList with new Group objects holding only each group's id and name. A null or
     * empty result from getAllGroupList leaves the list empty and the grid blank.
     */
    private void getGroupData() {
        mGroupList.clear();

        ArrayList<Group> groupList = MainApplication.getMainApplicationInstance().getMainApplicationDBHelper().getAllGroupList();
        if (groupList != null && groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                Group group = new Group();
                group.groupId = groupList.get(i).groupId;
                group.groupName = groupList.get(i).groupName;
                mGroupList.add(group);
            }
        }
    }
}
