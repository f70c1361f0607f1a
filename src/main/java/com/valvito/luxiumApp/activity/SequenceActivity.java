/*
 * Presents eight preset light sequences for one group as a two-column grid of images and sends the
 * chosen sequence to that group's devices over Bluetooth LE. onCreate reads the group id and name
 * from the launching intent and builds the grid. It then resets, fills and connects the shared BLE
 * manager's active devices for that group. While the screen is visible the devices are put in
 * ballyhoo mode by onResume and returned to static-color mode by onStop, and onStart registers a
 * listener for GATT events. Tapping an image highlights only that image and sends its selector
 * command. After confirmation, the save button sends the commands that set the current mode for
 * power-up.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;

import java.util.ArrayList;

public class SequenceActivity extends Activity implements View.OnClickListener {
    private final String TAG = "SequenceActivity";
    private ImageView imgViewBack, imgViewForward;
    private TextView txtViewBack, txtViewTitle, txtViewForward;
    private GridLayout gridLayout;
    private Button btnNew, btnSave;
    private ArrayList<String> mSequenceList;
    private String mGroupName;
    /**
     * Stays -1 when the intent carries no extras and is then passed unchanged to
     * createActiveGroupDevices. If extras exist without "groupId", Bundle.getInt returns 0
     * instead.
     */
    private int mGroupId = -1;

    /**
     * Holds one grid cell's image view so a tap can clear the highlight on every other cell.
     */
    class ViewHolder {
        ImageView imgViewSequence;
    }

    /**
     * One holder per sequence, in grid order. initUI rebuilds it, and the tap handler walks it to
     * reset backgrounds.
     */
    private ArrayList<ViewHolder> mViewHolderList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sequence);

        mSequenceList = new ArrayList<String>();
        mViewHolderList = new ArrayList<ViewHolder>();

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mGroupId = extras.getInt("groupId");
            mGroupName = extras.getString("groupName", "");
        }

        initUI();

        Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;

        // The active set is reset, filled with this group's devices and connected, in that order,
        // once per creation. The mode and sequence commands sent later go to this set.
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().initializeActiveDevices();
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().createActiveGroupDevices(mGroupId);
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();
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

        // Every return to the foreground switches the group's devices to ballyhoo mode. This pairs
        // with onStop, which switches them back to static color when the screen is hidden.
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(
                Global.MAIN_CMD_TYPE.SET,
                Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE,
                Global.SET_MODE_BALLYHOO_CMD);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();

        /* register communication listener */
        registerCommunicationListener();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();

        // Sent after super.onStop, so the devices leave ballyhoo mode whenever this activity stops
        // being visible, including when GroupActivity is opened from the forward control.
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(
                Global.MAIN_CMD_TYPE.SET,
                Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE,
                Global.SET_MODE_STATICCOLOR_CMD);
    }

    @Override
    public void onClick(View view) {
        // Both back controls close this screen, and both forward controls open GroupActivity on
        // top of it.
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.txt_back:
                finish();
                break;
            case R.id.img_forward:
                startActivity(new Intent(SequenceActivity.this, GroupActivity.class));
                break;
            case R.id.txt_forward:
                startActivity(new Intent(SequenceActivity.this, GroupActivity.class));
                break;
            case R.id.btn_sequence_new:
                onClickSequenceNewButton();
                break;
            case R.id.btn_sequence_save:
                onClickSequenceSaveButton();
                break;
            default:
                break;
        }
    }

    private void initUI() {
        Global.hideStatusbar(this);

        imgViewBack = (ImageView) findViewById(R.id.img_back);
        imgViewBack.setOnClickListener(this);

        txtViewBack = (TextView) findViewById(R.id.txt_back);
        txtViewBack.setText(R.string.txt_move_to_colorcontrol);
        txtViewBack.setOnClickListener(this);

        txtViewTitle = (TextView) findViewById(R.id.txt_title);
        txtViewTitle.setText(mGroupName);

        imgViewForward = (ImageView) findViewById(R.id.img_forward);
        imgViewForward.setOnClickListener(this);

        txtViewForward = (TextView) findViewById(R.id.txt_forward);
        txtViewForward.setText(R.string.txt_move_to_group);
        txtViewForward.setOnClickListener(this);

        btnNew = (Button) findViewById(R.id.btn_sequence_new);
        btnNew.setOnClickListener(this);
        // The new-sequence button gets a listener but is hidden, so onClickSequenceNewButton runs
        // only if the button is made visible.
        btnNew.setVisibility(View.GONE);

        btnSave = (Button) findViewById(R.id.btn_sequence_save);
        btnSave.setOnClickListener(this);

        // Holders, grid views and the sequence list are all cleared before being rebuilt, so
        // another call to initUI does not duplicate cells.
        mViewHolderList.clear();

        /* get grid layout */
        gridLayout = (GridLayout) findViewById(R.id.grid_layout);
        gridLayout.removeAllViews();

        mSequenceList.clear();
        initSequence();

        /* get display matrix data */
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        /* add layout */
        for (int i = 0; i < mSequenceList.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemSequenceView = inflater.inflate(R.layout.item_sequence, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imgViewSequence = (ImageView) itemSequenceView.findViewById(R.id.img_sequence);

            // Images are chosen by position, so this switch must keep the same order as
            // initSequence. A position beyond 7 keeps the layout's default image.
            switch (i) {
                case 0:
                    viewHolder.imgViewSequence.setImageResource(R.drawable.fast);
                    break;
                case 1:
                    viewHolder.imgViewSequence.setImageResource(R.drawable.slow);
                    break;
                case 2:
                    viewHolder.imgViewSequence.setImageResource(R.drawable.colorswithwhite);
                    break;
                case 3:
                    viewHolder.imgViewSequence.setImageResource(R.drawable.salsa);
                    break;
                case 4:
                    viewHolder.imgViewSequence.setImageResource(R.drawable.traffic);
                    break;
                case 5:
                    viewHolder.imgViewSequence.setImageResource(R.drawable.xmas);
                    break;
                case 6:
                    viewHolder.imgViewSequence.setImageResource(R.drawable.winter);
                    break;
                case 7:
                    viewHolder.imgViewSequence.setImageResource(R.drawable.sunset);
                    break;
                default:
                    break;
            }

            /* two columns per row */
            GridLayout.Spec rowSpec = GridLayout.spec(i / 2);
            // For i = 5 this gives row 2 and column 1, so the eight sequences fill four rows of
            // two.
            GridLayout.Spec columnSpec = GridLayout.spec(i - (i / 2) * 2);
            GridLayout.LayoutParams itemParams = new GridLayout.LayoutParams(rowSpec, columnSpec);

            itemParams.width = screenWidth / 2;
            itemSequenceView.setLayoutParams(itemParams);
            gridLayout.addView(itemSequenceView, itemParams);

            /* set listener for sequence button */
            String sequenceCommand = Global.SET_BALLYHOO_SEQUENCE_SELECTOR_CMD + "0";
            sequenceCommand += String.valueOf(i + 1);
            sequenceCommand += "\n";

            // Captured in a final local so each cell's tap listener sends the command built for
            // that cell.
            final String cmd = sequenceCommand;
            viewHolder.imgViewSequence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /* change background color */
                    for (ViewHolder viewHolder : mViewHolderList) {
                        viewHolder.imgViewSequence.setBackgroundColor(Color.TRANSPARENT);
                    }

                    /* change sequence button background color */
                    view.setBackgroundColor(Color.LTGRAY);

                    /* send sequence command */
                    MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(
                            Global.MAIN_CMD_TYPE.SET,
                            Global.SUB_CMD_TYPE.SET_BALLYHOO_SEQUENCE_SELECTOR_CMD_TYPE,
                            cmd);
                }
            });

            mViewHolderList.add(viewHolder);
        }

        // The cast requires both buttons' backgrounds to be GradientDrawable; any other drawable
        // makes initUI throw ClassCastException.
        GradientDrawable drawable = (GradientDrawable) btnNew.getBackground();
        drawable.setColor(getResources().getColor(R.color.blue_button_back));

        drawable = (GradientDrawable) btnSave.getBackground();
        drawable.setColor(getResources().getColor(R.color.blue_button_back));
    }

    /**
     * The listener only logs GATT events, except on disconnect, where it asks the user whether to
     * reconnect the active devices or ignore the loss.
     */
    private void registerCommunicationListener() {

        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().registerCommunicationListener(new CommunicationListener() {
            @Override
            public void onGATTConnecting(String deviceAddress) {
                Log.d(TAG, "onGATTConnecting device:" + deviceAddress);
            }

            @Override
            public void onGATTConnected(String deviceAddress) {
                Log.d(TAG, "onGATTConnected device:" + deviceAddress);
            }

            @Override
            public void onGATTDisconnecting(String deviceAddress) {
                Log.d(TAG, "onGATTDisconnecting device:" + deviceAddress);
            }

            @Override
            public void onGATTDisconnected(String deviceAddress) {
                Log.d(TAG, "onGATTDisconnected device:" + deviceAddress);

                /* pop up dialog box to ask reconnection */
                new AlertDialog.Builder(SequenceActivity.this)
                        .setTitle(R.string.dialog_connection_problem)
                        .setMessage(R.string.txt_connection_problem)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* connect to active devices */
                                MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();

                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.btn_ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* do nothing */
                        dialog.dismiss();
                    }
                }).show();

            }

            @Override
            public void onGATTServicesDiscovered(String deviceAddress) {
                Log.d(TAG, "onGATTServicesDiscovered device:" + deviceAddress);
            }

            @Override
            public void onCharacteristicRead(String deviceAddress, byte[] data) {
                // new String(data) decodes the bytes with the platform default charset, and the
                // result is used only for logging.
                Log.d(TAG, "onCharacteristicRead device:" + deviceAddress + " data:" + new String(data));
            }

            @Override
            public void onCharacteristicWriteCompleted(String deviceAddress, byte[] data) {
                Log.d(TAG, "onCharacteristicWriteCompleted device:" + deviceAddress + " data:" + new String(data));
            }

            @Override
            public void onDescriptorWriteCompleted(String deviceAddress) {
                Log.d(TAG, "onDescriptorWriteCompleted device:" + deviceAddress);
            }

            @Override
            public void onCharacteristicChanged(String deviceAddress, byte[] data) {
                Log.d(TAG, "onCharacteristicChanged device:" + deviceAddress + " data:" + new String(data));
            }
        });
    }

    /**
     * initUI uses only the number of entries: it draws one cell per entry and picks each image and
     * selector number from the entry's position. The strings themselves are not read there.
     */
    private void initSequence() {
        mSequenceList.add("fast");
        mSequenceList.add("slow");
        mSequenceList.add("colorswithwhite");
        mSequenceList.add("salsa");
        mSequenceList.add("traffic");
        mSequenceList.add("xmas");
        mSequenceList.add("winter");
        mSequenceList.add("sunset");
    }

    private void onClickSequenceNewButton() {
        startActivity(new Intent(SequenceActivity.this, SequenceEditActivity.class));
    }

    private void onClickSequenceCustomButton() {
        startActivity(new Intent(SequenceActivity.this, SequenceListActivity.class));
    }

    /**
     * After confirmation, three commands go to the active devices in this order: override
     * disabled, mode set to ballyhoo, then the current mode stored for power-up. The mode is set
     * before the power-up command is sent, so ballyhoo is the current mode when that command
     * arrives. Choosing no only closes the dialog.
     */
    private void onClickSequenceSaveButton() {
        new AlertDialog.Builder(SequenceActivity.this)
                .setTitle(R.string.dialog_save_sequence)
                .setMessage(R.string.txt_save_sequence)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* send override command */
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(
                                Global.MAIN_CMD_TYPE.SET,
                                Global.SUB_CMD_TYPE.SET_OVERRIDE_CMD_TYPE,
                                Global.SET_OVERRIDE_DISABLE_CMD);

                        /* change to sequence mode */
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(
                                Global.MAIN_CMD_TYPE.SET,
                                Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE,
                                Global.SET_MODE_BALLYHOO_CMD);

                        /* set current mode on powerup */
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(
                                Global.MAIN_CMD_TYPE.SET,
                                Global.SUB_CMD_TYPE.SET_CURRENT_MODE_POWERUP_CMD_TYPE,
                                Global.SET_CURRENT_MODE_POWERUP_CMD);

                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

}
