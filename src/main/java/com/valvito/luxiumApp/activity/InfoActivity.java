/*
 * Shows and edits the DMX address of one Bluetooth LE device whose address and name arrive as
 * intent extras. The address is kept in three synced forms: an int, a three-digit decimal string,
 * and a nine-character binary string mirrored by nine toggle buttons, with the binary holding the
 * address minus one. Decimal text changes update the toggles through
 * setDMXAddressControlFromDecimal, and toggle clicks update the text through
 * setDMXAddressControlFromBinary. Get sends a query, and the listener registered in onStart
 * assembles notification fragments into a reply and parses the digits after 'd'. Set saves the
 * address per device in CustomSharedPreferences, sends it, and checks the write echo against the
 * sent value.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.database.CustomSharedPreferences;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;

/**
 * Handles the four navigation views itself through onClick, while every other control gets its own
 * anonymous listener in initUI.
 */
public class InfoActivity extends Activity implements View.OnClickListener {

    private final String TAG = "InfoActivity";

    //UI Control and Layout
    private ImageView imgViewBack;
    private TextView txtViewBack;
    private TextView txtViewTitle;
    private ImageView imgViewForward;
    private TextView txtViewForward;
    /**
     * Displays the device name passed in the extras, not the address.
     */
    private TextView txtUnitNumber;
    /**
     * Three-digit decimal address, for example "005", shown to the user and watched so that every
     * change re-derives the toggle states.
     */
    private EditText edtDmxAddress;
    /**
     * Nine-digit binary form of the address minus one, kept equal to mDMXAddressBinary by its own
     * watcher.
     */
    private EditText edtDmxAddressBinary;
    /**
     * bit_1 is the most significant of the nine bits (value 256) and bit_9 the least (value 1),
     * matching string index 0 to 8.
     */
    private ToggleButton btn_dmx_bit_1;
    private ToggleButton btn_dmx_bit_2;
    private ToggleButton btn_dmx_bit_3;
    private ToggleButton btn_dmx_bit_4;
    private ToggleButton btn_dmx_bit_5;
    private ToggleButton btn_dmx_bit_6;
    private ToggleButton btn_dmx_bit_7;
    private ToggleButton btn_dmx_bit_8;
    private ToggleButton btn_dmx_bit_9;
    private Button btn_dmx_get;
    private Button btn_dmx_set;
    private Button btn_unpair;
    //UI Control and Layout

    //BLE Communication
    private String mDeviceAddress = "";
    private String mDeviceName = "";
    /**
     * Integer address, expected to be 1 to 512; the same value is written to preferences under
     * mDeviceAddress.
     */
    private int mnDMXAddressDecimal = 0;
    /**
     * Zero-padded three-digit text of the address, or empty while the decimal field is cleared.
     */
    private String mDMXAddressDecimal = "";
    private String mDMXAddressBinary = "";
    /**
     * The last three-digit address sent with Set. The write-completion callback compares its echo
     * to this value, and the value is cleared when the result dialog is closed.
     */
    private String mSetDMXAddress = "";
    /**
     * Set once a carriage return has arrived in the current reply.
     */
    private boolean mResultREnd = false;
    /**
     * Set once a line feed has arrived in the current reply; the reply counts as complete only
     * when both flags are true.
     */
    private boolean mResultNEnd = false;
    /**
     * Reply text collected across notification fragments, with CR and LF removed.
     */
    private String mResultData = "";
    //BLE Communication

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        //初期化
        Bundle bundle = getIntent().getExtras();
        // Without extras, both fields stay empty strings, and that empty address is then used as
        // the preference key and as the device to connect.
        if (bundle != null) {
            mDeviceAddress = bundle.getString("deviceaddress");
            mDeviceName = bundle.getString("devicename");
        }

        //DMXアドレス個別保存をCustomSharedPreferencesから取得します。
        // A stored value of 0 is treated as none, and the address then starts at 1. Zero is never
        // stored in practice, because Set raises 0 to 1 first.
        if (CustomSharedPreferences.getPreferences(mDeviceAddress, 0) != 0) {
            mnDMXAddressDecimal = CustomSharedPreferences.getPreferences(mDeviceAddress, 0);
            // Pads to three digits, so a stored 5 becomes "005", the form expected by the decimal
            // field and the Set command.
            mDMXAddressDecimal = String.format("%03d", mnDMXAddressDecimal);
        } else {
            mnDMXAddressDecimal = 1;
            mDMXAddressDecimal = String.format("%03d", mnDMXAddressDecimal);
        }
        //DMXアドレス個別保存をCustomSharedPreferencesから取得します。
        //初期化

        initUI();

        //デバイスに接続
        // The active device list is rebuilt for just this device before connecting, so later
        // commands go to mDeviceAddress.
        MainApplication.getMainApplicationBleManager().initializeActiveDevices();
        MainApplication.getMainApplicationBleManager().createActiveDevices(mDeviceAddress);
        // Connection progress and replies are reported to the listener that onStart registers, not
        // returned from these calls.
        MainApplication.getMainApplicationBleManager().connectActiveDevices();
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onResume() {

        Log.d(TAG, "onResume");

        super.onResume();
    }

    @Override
    protected void onStart() {

        Log.d(TAG, "onStart");

        super.onStart();

        // Registering here, on every start, also resets the reply buffer and its end flags.
        registerCommunicationListener();
    }

    @Override
    protected void onStop() {

        Log.d(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onClick(View v) {

        // Each image and its label lead to the same screen. This activity is not finished, so it
        // stays on the back stack.
        switch (v.getId()) {

            case R.id.img_back:
                startActivity(new Intent(this, ConnectActivity.class));
                break;

            case R.id.txt_back:
                startActivity(new Intent(this, ConnectActivity.class));
                break;

            case R.id.img_forward:
                startActivity(new Intent(this, GroupActivity.class));
                break;

            case R.id.txt_forward:
                startActivity(new Intent(this, GroupActivity.class));
                break;

        }
    }

    private void initUI() {

        // Has to run before the views are looked up; it only affects the status bar.
        Global.hideStatusbar(this);

        imgViewBack = findViewById(R.id.img_back);
        imgViewBack.setOnClickListener(this);

        txtViewBack = findViewById(R.id.txt_back);
        txtViewBack.setText(R.string.txt_move_to_connect);
        txtViewBack.setOnClickListener(this);

        txtViewTitle = findViewById(R.id.txt_title);
        txtViewTitle.setText(R.string.activity_info);

        imgViewForward = findViewById(R.id.img_forward);
        imgViewForward.setOnClickListener(this);

        txtViewForward = findViewById(R.id.txt_forward);
        txtViewForward.setText(R.string.txt_move_to_group);
        txtViewForward.setOnClickListener(this);

        //DMXアドレス
        txtUnitNumber = (TextView) findViewById(R.id.unit_number);
        txtUnitNumber.setText(mDeviceName);

        edtDmxAddress = (EditText) findViewById(R.id.edt_dmx_address);
        // Starts non-focusable, so the user cannot type here; the value changes through the
        // toggles or code, until clearing the text makes it focusable.
        edtDmxAddress.setFocusable(false);
        edtDmxAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String strDmxAddress = s.toString();
                // A non-empty value refreshes the int, the padded string and the toggles together,
                // which keeps all three forms in step.
                if (!strDmxAddress.isEmpty()) {
                    mnDMXAddressDecimal = Integer.parseInt(strDmxAddress);
                    mDMXAddressDecimal = String.format("%03d", mnDMXAddressDecimal);
                    setDMXAddressControlFromDecimal(strDmxAddress);
                } else {
                    // On empty text, the string form is cleared and the toggles are reset. The
                    // binary path then writes "001" back into this field.
                    edtDmxAddress.setText("");
                    edtDmxAddress.setFocusable(true);
                    mDMXAddressDecimal = "";
                    setDMXAddressControlFromDecimal("");
                }
            }

        });

        edtDmxAddressBinary = (EditText) findViewById(R.id.edt_dmx_address_binary);
        edtDmxAddressBinary.setFocusable(false);
        edtDmxAddressBinary.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors any change of the binary field into mDMXAddressBinary, including text
                // set by code.
                mDMXAddressBinary = s.toString();
            }

        });

        btn_dmx_bit_1 = (ToggleButton) findViewById(R.id.btn_dmx_bit_1);
        // All nine toggles share this handler: after the checked state flips, the whole nine-bit
        // value is rebuilt from every button.
        btn_dmx_bit_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_bit_2 = (ToggleButton) findViewById(R.id.btn_dmx_bit_2);
        btn_dmx_bit_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_bit_3 = (ToggleButton) findViewById(R.id.btn_dmx_bit_3);
        btn_dmx_bit_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_bit_4 = (ToggleButton) findViewById(R.id.btn_dmx_bit_4);
        btn_dmx_bit_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_bit_5 = (ToggleButton) findViewById(R.id.btn_dmx_bit_5);
        btn_dmx_bit_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_bit_6 = (ToggleButton) findViewById(R.id.btn_dmx_bit_6);
        btn_dmx_bit_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_bit_7 = (ToggleButton) findViewById(R.id.btn_dmx_bit_7);
        btn_dmx_bit_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_bit_8 = (ToggleButton) findViewById(R.id.btn_dmx_bit_8);
        btn_dmx_bit_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_bit_9 = (ToggleButton) findViewById(R.id.btn_dmx_bit_9);
        btn_dmx_bit_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDMXAddressControlFromBinary();
            }
        });

        btn_dmx_get = (Button) findViewById(R.id.btn_dmx_get);
        btn_dmx_get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These global flags tell the receive handler that a DMX address reply is expected
                // and not yet finished; they must be set before the query goes out.
                Global.gFunctionType = Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION;
                Global.gGetDMXAddress = true;
                Global.gGetDMXAddressDone = false;
                MainApplication.getMainApplicationBleManager().sendCommandToActiveDevice(mDeviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
            }
        });

        btn_dmx_set = (Button) findViewById(R.id.btn_dmx_set);
        btn_dmx_set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Set reads the field text instead of the int field, so what is sent is exactly
                // what the user sees.
                String strDmxAddress = edtDmxAddress.getText().toString();

                // Empty text or a value outside 0 to 512 only shows a warning, and nothing is
                // saved or sent.
                if (!checkOutValueRange(strDmxAddress)) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(InfoActivity.this);
                    dialog.setTitle(R.string.dialog_dmxaddress_value);
                    dialog.setMessage(R.string.txt_dmxaddress_outvalue);
                    dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                } else {

                    mnDMXAddressDecimal = Integer.parseInt(strDmxAddress);
                    // Zero is raised to 1. The save and send happen only when the user confirms
                    // the warning with OK.
                    if (mnDMXAddressDecimal == 0) {
                        mnDMXAddressDecimal = 1;
                        mDMXAddressDecimal = String.format("%03d", mnDMXAddressDecimal);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(InfoActivity.this);
                        dialog.setTitle(R.string.dialog_dmxaddress_value);
                        dialog.setMessage(R.string.txt_dmxaddress_lowvalue);
                        dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // mDMXAddressDecimal was just set to "001", so the command carries
                                // address 001 and preferences receive 1.
                                String setDMXAddress = String.format("%03d", Integer.parseInt(mDMXAddressDecimal));
                                mSetDMXAddress = setDMXAddress;
                                // The command is the Set prefix, the three digits and a newline,
                                // for example prefix + "042" + "\n" for address 42.
                                String SEND_DATA_SET_DMX_ADDRESS_CMD = Global.SET_DMX_ADDRESS_CMD + mSetDMXAddress + "\n";

                                //DMXアドレス個別保存をCustomSharedPreferencesへ登録します。
                                CustomSharedPreferences.setPreferences(mDeviceAddress, mnDMXAddressDecimal);
                                //DMXアドレス個別保存をCustomSharedPreferencesへ登録します。

                                MainApplication.getMainApplicationBleManager().sendCommandToActiveDevice(mDeviceAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_DMX_ADDRESS_CMD_TYPE, SEND_DATA_SET_DMX_ADDRESS_CMD);
                                dialog.dismiss();
                            }

                        });

                        dialog.show();

                    } else {
                        // Re-formats the string form, which the text watcher kept in sync with the
                        // field, to exactly three digits for the command.
                        String setDMXAddress = String.format("%03d", Integer.parseInt(mDMXAddressDecimal));
                        mSetDMXAddress = setDMXAddress;
                        String SEND_DATA_SET_DMX_ADDRESS_CMD = Global.SET_DMX_ADDRESS_CMD + mSetDMXAddress + "\n";

                        //DMXアドレス個別保存をCustomSharedPreferencesへ登録します。
                        // The address is stored under the device address before the command is
                        // sent, so the saved value does not depend on the device answering.
                        CustomSharedPreferences.setPreferences(mDeviceAddress, mnDMXAddressDecimal);
                        //DMXアドレス個別保存をCustomSharedPreferencesへ登録します。

                        MainApplication.getMainApplicationBleManager().sendCommandToActiveDevice(mDeviceAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_DMX_ADDRESS_CMD_TYPE, SEND_DATA_SET_DMX_ADDRESS_CMD);
                    }
                }
            }
        });

        btn_unpair = (Button) findViewById(R.id.btn_unpair);
        btn_unpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.gFunctionType = Global.FUNCTION_TYPE.UNPAIR_FUNCTION;
                // Sends the reset command to the active device and records the unpair function in
                // Global; no reply is handled here.
                MainApplication.getMainApplicationBleManager().sendCommandToActiveDevice(mDeviceAddress, Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_RESET_WIDMX_RADIO_CMD_TYPE, Global.SET_RESET_WIDMX_RADIO_CMD);
            }
        });

        // Shows the loaded or default address; setting the text fires the watcher above, which
        // derives the toggle states from it.
        edtDmxAddress.setText(mDMXAddressDecimal);
        setDMXAddressControlFromDecimal(mDMXAddressDecimal);
    }

    //BLE Communication
    private void registerCommunicationListener() {

        // Starts each registration with an empty reply, so a fragment left from an earlier screen
        // visit cannot merge into the next answer.
        mResultREnd = false;
        mResultNEnd = false;
        mResultData = "";

        MainApplication.getMainApplicationBleManager().registerCommunicationListener(new CommunicationListener() {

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

                // On loss of connection, OK asks the manager to reconnect the active devices, and
                // Ignore only closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(InfoActivity.this);
                dialog.setTitle(R.string.dialog_connection_problem);
                dialog.setMessage(R.string.txt_connection_problem);
                dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainApplication.getMainApplicationBleManager().connectActiveDevices();
                        dialog.dismiss();
                    }

                });

                dialog.setNegativeButton(R.string.btn_ignore, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

                dialog.show();

            }

            @Override
            public void onGATTServicesDiscovered(String deviceAddress) {
                Log.d(TAG, "onGATTServicesDiscovered device:" + deviceAddress);
            }

            @Override
            public void onCharacteristicRead(String deviceAddress, byte[] data) {
                Log.d(TAG, "onCharacteristicRead device:" + deviceAddress + " data:" + new String(data));
            }

            @Override
            public void onCharacteristicWriteCompleted(String deviceAddress, byte[] data) {
                // The manager reports the bytes that were written; only writes that carry the Set
                // prefix are checked here.
                String strSetData = new String(data);
                Log.d(TAG, "onCharacteristicWriteCompleted device:" + deviceAddress + " data:" + strSetData);
                if (strSetData.contains(Global.SET_DMX_ADDRESS_CMD)) {
                    // Removes the prefix and the newline, so a write of prefix + "042\n" leaves
                    // "042" to compare.
                    String setDMXAddress = strSetData.replace(Global.SET_DMX_ADDRESS_CMD, "").replace("\n", "");
                    // A match with the last sent value shows the saved address; a mismatch shows
                    // the not-saved message. Either dialog clears mSetDMXAddress on OK.
                    if (setDMXAddress.equals(mSetDMXAddress)) {
                        String strDialogMessage = getString(R.string.txt_dmxaddress_saved) + " " + setDMXAddress + ".";
                        AlertDialog.Builder dialog = new AlertDialog.Builder(InfoActivity.this);
                        dialog.setTitle(R.string.dialog_dmxaddress);
                        dialog.setMessage(strDialogMessage);
                        dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSetDMXAddress = "";
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(InfoActivity.this);
                        dialog.setTitle(R.string.dialog_dmxaddress);
                        dialog.setMessage(R.string.txt_dmxaddress_not_saved);
                        dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSetDMXAddress = "";
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            }

            @Override
            public void onDescriptorWriteCompleted(String deviceAddress) {
                Log.d(TAG, "onDescriptorWriteCompleted device:" + deviceAddress);
            }

            @Override
            public void onCharacteristicChanged(String deviceAddress, byte[] data) {
                // Replies may arrive split over several notifications, so fragments are joined
                // here until both a CR and an LF have been seen.
                String strReceiveData = new String(data);
                Log.d(TAG, "onCharacteristicChanged device:" + deviceAddress + " data:" + strReceiveData);

                // A fragment holding CR LF completes the reply at once, and both line-end
                // characters are stripped from the joined text.
                if (strReceiveData.contains("\r\n")) {
                    mResultREnd = true;
                    mResultNEnd = true;
                    mResultData = mResultData + strReceiveData;
                    mResultData = mResultData.replace("\r", "");
                    mResultData = mResultData.replace("\n", "");
                } else if (strReceiveData.contains("\r")) {
                    mResultREnd = true;
                    mResultData = mResultData + strReceiveData;
                    mResultData = mResultData.replace("\r", "");
                } else {
                    // After a CR, only a fragment that contains an LF is appended; a fragment
                    // without an LF is dropped.
                    if (mResultREnd) {
                        if (strReceiveData.contains("\n")) {
                            mResultNEnd = true;
                            mResultData = mResultData + strReceiveData;
                            mResultData = mResultData.replace("\n", "");
                        }
                    } else {
                        // Before any CR, fragments are appended as plain data, with stray line-end
                        // characters stripped.
                        mResultData = mResultData + strReceiveData;
                        mResultData = mResultData.replace("\r", "");
                        mResultData = mResultData.replace("\n", "");
                    }
                }

                // A complete reply containing 'd' is accepted only when it has three characters
                // besides one more, so "d042" (length 4, minus 1 = 3) finishes the query.
                if (mResultREnd && mResultNEnd && Global.gGetDMXAddress && (mResultData.contains("d"))) {
                    if ((mResultData.length() - 1) == 3) {
                        Global.gGetDMXAddress = false;
                        Global.gGetDMXAddressDone = true;
                    } else {
                        Global.gGetDMXAddress = true;
                    }
                }

                // Runs in the same callback right after the check above marks the query done, so
                // an accepted reply is parsed immediately.
                if (!Global.gGetDMXAddress && Global.gGetDMXAddressDone && (mResultData.contains("d"))) {

                    // Keeps only the text after the first 'd'; "d042" becomes "042".
                    int indexD = mResultData.indexOf("d");
                    mResultData = mResultData.substring(indexD + 1);
                    Log.d(TAG, "ReceiveData dmx address:" + mResultData);

                    // Exactly three characters are parsed as the address; any other length resets
                    // the buffer and sends the Get query again.
                    if ((mResultData.length() != 0) && (mResultData.length() == 3)) {

                        // The digits are saved for this device before the UI is updated, so the
                        // stored value matches what the device reported.
                        mnDMXAddressDecimal = Integer.parseInt(mResultData);

                        //DMXアドレス個別保存をCustomSharedPreferencesへ登録します。
                        CustomSharedPreferences.setPreferences(mDeviceAddress, mnDMXAddressDecimal);
                        //DMXアドレス個別保存をCustomSharedPreferencesへ登録します。

                        mDMXAddressDecimal = mResultData;
                        // Setting the field fires its watcher, so the int, the padded string and
                        // the toggles all follow the received value.
                        edtDmxAddress.setText(mDMXAddressDecimal);
                        setDMXAddressControlFromDecimal(mDMXAddressDecimal);

                        // Clears the buffer, the end flags and the done flag so that the next
                        // reply is parsed from scratch.
                        mResultREnd = false;
                        mResultNEnd = false;
                        mResultData = "";
                        Global.gGetDMXAddressDone = false;

                    } else {

                        mResultREnd = false;
                        mResultNEnd = false;
                        mResultData = "";
                        // Restores the same global state as the Get button and repeats the query.
                        Global.gFunctionType = Global.FUNCTION_TYPE.DMX_ADDRESS_FUNCTION;
                        Global.gGetDMXAddress = true;
                        Global.gGetDMXAddressDone = false;

                        MainApplication.getMainApplicationBleManager().sendCommandToActiveDevice(mDeviceAddress, Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, Global.GET_DMX_ADDRESS_CMD);
                    }
                }
            }

        });

    }
    //BLE Communication

    //DMX値設定
    private void setDMXAddressControlFromDecimal(String dmxAddressDecimal) {

        // An empty address clears every bit. The else branch then recomputes from all-off toggles,
        // which gives address 001.
        if (!dmxAddressDecimal.isEmpty()) {

            // The padding is prepended and then removed by parseInt, and "%09d" re-pads to exactly
            // nine digits. This works because the binary digits are read as a decimal number that
            // fits in an int.
            String strZeroPadding = "000000000";
            // The buttons hold the value minus one, so address 1 maps to all zeros and 512 to all
            // ones, and 0, which Set raises to 1, to all zeros too. Example: "005" gives 5 - 1 = 4,
            // binary "100", padded and reformatted to "000000100".
            mDMXAddressBinary = strZeroPadding + Integer.toBinaryString(Math.max(0, Integer.parseInt(dmxAddressDecimal) - 1));
            mDMXAddressBinary = String.format("%09d", Integer.parseInt(mDMXAddressBinary));
            edtDmxAddressBinary.setText(mDMXAddressBinary);

            // The toggles are updated only for a nine-character string, which holds for addresses
            // 1 to 512; a larger address gives ten digits and leaves the buttons as they were.
            if ((!mDMXAddressBinary.isEmpty()) && (mDMXAddressBinary.length() == 9)) {

                // Index i sets toggle i + 1, so the leftmost character drives bit_1, the most
                // significant bit.
                for (int i = 0; i < mDMXAddressBinary.length(); i++) {
                    switch (i) {
                        case 0:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_1.setChecked(true);
                            } else {
                                btn_dmx_bit_1.setChecked(false);
                            }
                            break;
                        case 1:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_2.setChecked(true);
                            } else {
                                btn_dmx_bit_2.setChecked(false);
                            }
                            break;
                        case 2:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_3.setChecked(true);
                            } else {
                                btn_dmx_bit_3.setChecked(false);
                            }
                            break;
                        case 3:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_4.setChecked(true);
                            } else {
                                btn_dmx_bit_4.setChecked(false);
                            }
                            break;
                        case 4:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_5.setChecked(true);
                            } else {
                                btn_dmx_bit_5.setChecked(false);
                            }
                            break;
                        case 5:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_6.setChecked(true);
                            } else {
                                btn_dmx_bit_6.setChecked(false);
                            }
                            break;
                        case 6:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_7.setChecked(true);
                            } else {
                                btn_dmx_bit_7.setChecked(false);
                            }
                            break;
                        case 7:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_8.setChecked(true);
                            } else {
                                btn_dmx_bit_8.setChecked(false);
                            }
                            break;
                        case 8:
                            if (mDMXAddressBinary.charAt(i) == '1') {
                                btn_dmx_bit_9.setChecked(true);
                            } else {
                                btn_dmx_bit_9.setChecked(false);
                            }
                            break;
                    }
                }
            }

        } else {

            // setChecked changes the state without running the click handlers, so the binary
            // rebuild below is called directly.
            btn_dmx_bit_1.setChecked(false);
            btn_dmx_bit_2.setChecked(false);
            btn_dmx_bit_3.setChecked(false);
            btn_dmx_bit_4.setChecked(false);
            btn_dmx_bit_5.setChecked(false);
            btn_dmx_bit_6.setChecked(false);
            btn_dmx_bit_7.setChecked(false);
            btn_dmx_bit_8.setChecked(false);
            btn_dmx_bit_9.setChecked(false);

            setDMXAddressControlFromBinary();
        }
    }
    //DMX値設定

    //DMX値設定
    private void setDMXAddressControlFromBinary() {

        // Builds the string from bit_1 to bit_9, most significant first, matching the order used
        // by setDMXAddressControlFromDecimal.
        String strBinary = "";

        if (btn_dmx_bit_1.isChecked()) {
            strBinary = "1";
        } else {
            strBinary = "0";
        }

        if (btn_dmx_bit_2.isChecked()) {
            strBinary = strBinary + "1";
        } else {
            strBinary = strBinary + "0";
        }

        if (btn_dmx_bit_3.isChecked()) {
            strBinary = strBinary + "1";
        } else {
            strBinary = strBinary + "0";
        }

        if (btn_dmx_bit_4.isChecked()) {
            strBinary = strBinary + "1";
        } else {
            strBinary = strBinary + "0";
        }

        if (btn_dmx_bit_5.isChecked()) {
            strBinary = strBinary + "1";
        } else {
            strBinary = strBinary + "0";
        }

        if (btn_dmx_bit_6.isChecked()) {
            strBinary = strBinary + "1";
        } else {
            strBinary = strBinary + "0";
        }

        if (btn_dmx_bit_7.isChecked()) {
            strBinary = strBinary + "1";
        } else {
            strBinary = strBinary + "0";
        }

        if (btn_dmx_bit_8.isChecked()) {
            strBinary = strBinary + "1";
        } else {
            strBinary = strBinary + "0";
        }

        if (btn_dmx_bit_9.isChecked()) {
            strBinary = strBinary + "1";
        } else {
            strBinary = strBinary + "0";
        }

        mDMXAddressBinary = strBinary;
        edtDmxAddressBinary.setText(mDMXAddressBinary);

        // Reads the toggles as a base-2 number and adds one, so "000000100" gives 4 + 1 = 5 and
        // "111111111" gives 511 + 1 = 512.
        mnDMXAddressDecimal = Integer.parseInt(mDMXAddressBinary, 2);
        mnDMXAddressDecimal = mnDMXAddressDecimal + 1;
        mDMXAddressDecimal = String.format("%03d", mnDMXAddressDecimal);
        // This fires the decimal watcher, which converts "005" back to the same nine bits, so the
        // round trip leaves the toggles unchanged.
        edtDmxAddress.setText(mDMXAddressDecimal);
    }
    //DMX値設定

    //DMX値設定
    private boolean checkOutValueRange(String inputValue) {

        // Empty text counts as out of range, so Set with a cleared field shows the range warning.
        if (inputValue.isEmpty()) {
            return false;
        }

        // Parses the text as a base-10 integer; leading zeros such as in "007" are accepted.
        int value = Integer.parseInt(inputValue);
        // Accepts 0 to 512; 0 is let through here because the Set handler raises it to 1 with its
        // own warning.
        if ((value < 0) || (value > 512)) {
            return false;
        }

        return true;
    }
    //DMX値設定
}
