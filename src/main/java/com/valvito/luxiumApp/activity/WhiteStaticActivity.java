/*
 * Runs the static white lighting screen, which has twelve preset buttons, a 0 to 255 brightness
 * slider with a matching text field, a save button and back and forward links. Each user action
 * becomes a text command that goes to the application's BLE manager, which sends it to the active
 * devices. A preset click first resets the previously selected button, then sends the commands,
 * then highlights the new button. The mode command goes out only on the first preset click of this
 * instance. The fields mCurSelWhiteStatic and mbFirstSendCommand carry the state from one click to
 * the next, and a listener registered on each start logs BLE events and offers to reconnect after
 * a disconnect.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.listener.CommunicationListener;
import com.valvito.luxiumApp.utils.Global;

/**
 * Activity to control Static White
 */
public class WhiteStaticActivity extends Activity {
    /**
     * Log tag used by every lifecycle and BLE callback log line in this activity.
     */
    private final String TAG = "WhiteStaticActivity";

    /**
     * Becomes true once the first preset click has sent the mode command, and nothing resets it
     * for this instance, so later clicks send only the selector command. A recreated activity
     * starts with false again.
     */
    private boolean mbFirstSendCommand = false;
    // 현재 선택중인 white static index(1 based)
    private int mCurSelWhiteStatic = -1;

    /**
     * ButterKnife fills these view fields during the bind call in onCreate, so they are null until
     * then and nothing may use them earlier.
     */
    @BindView(R.id.txt_back)
    TextView txtViewBack;
    @BindView(R.id.txt_title)
    TextView txtViewTitle;
    @BindView(R.id.txt_forward)
    TextView txtViewForward;
    @BindView(R.id.img_back)
    ImageView imgViewBack;
    @BindView(R.id.img_forward)
    ImageView imgViewForward;
    /**
     * The twelve preset buttons map to indices 1 to 12 through getCurSelectWhiteStaticButton, and
     * each has its own click handler that passes the same number to sendCommand.
     */
    @BindView(R.id.btn_whitestatic_color_1)
    Button whiteStaticColorBtn1;
    @BindView(R.id.btn_whitestatic_color_2)
    Button whiteStaticColorBtn2;
    @BindView(R.id.btn_whitestatic_color_3)
    Button whiteStaticColorBtn3;
    @BindView(R.id.btn_whitestatic_color_4)
    Button whiteStaticColorBtn4;
    @BindView(R.id.btn_whitestatic_color_5)
    Button whiteStaticColorBtn5;
    @BindView(R.id.btn_whitestatic_color_6)
    Button whiteStaticColorBtn6;
    @BindView(R.id.btn_whitestatic_color_7)
    Button whiteStaticColorBtn7;
    @BindView(R.id.btn_whitestatic_color_8)
    Button whiteStaticColorBtn8;
    @BindView(R.id.btn_whitestatic_color_9)
    Button whiteStaticColorBtn9;
    @BindView(R.id.btn_whitestatic_color_10)
    Button whiteStaticColorBtn10;
    @BindView(R.id.btn_whitestatic_color_11)
    Button whiteStaticColorBtn11;
    @BindView(R.id.btn_whitestatic_color_12)
    Button whiteStaticColorBtn12;
    @BindView(R.id.btn_whitestatic_save)
    Button whiteStaticColorSaveBtn;

    /**
     * The slider and the text field mirror each other: dragging writes the number into the field,
     * and confirming a number in the field moves the slider.
     */
    @BindView(R.id.seekbar_brightness)
    SeekBar brightnessSeekBar;
    @BindView(R.id.edt_brightness)
    EditText brightnessEdtTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitestatic);
        // Binding must follow setContentView because ButterKnife finds the views in the inflated
        // layout, and initUI then needs every bound view to be present.
        ButterKnife.bind(this);
        initUI();

        // Global.gFunctionType is static state shared across the app, and this screen sets it to
        // NONE_FUNCTION each time it is created, after the UI is built.
        Global.gFunctionType = Global.FUNCTION_TYPE.NONE_FUNCTION;
    }

    /**
     * onDestroy, onResume and onStop only log the step and call through to the framework.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // This runs after super.onStart on every start, so each return from GroupActivity or from
        // the background hands a new listener object to the BLE manager.
        registerCommunicationListener();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Called once from onCreate after binding. It sets the texts and colours, then wires the
     * slider and the text field.
     */
    private void initUI() {
        Global.hideStatusbar(this);

        // The back, title and forward texts come from string resources. The casts that follow need
        // each preset button's background to be a GradientDrawable, or a ClassCastException is
        // thrown inside onCreate.
        txtViewBack.setText(R.string.txt_move_to_colordirect);
        txtViewTitle.setText(R.string.activity_white_static);
        txtViewForward.setText(R.string.txt_move_to_group);

        ((GradientDrawable) whiteStaticColorBtn1.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn2.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn3.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn4.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn5.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn6.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn7.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn8.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn9.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn10.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn11.getBackground()).setColor(getResources().getColor(R.color.platte_white));
        ((GradientDrawable) whiteStaticColorBtn12.getBackground()).setColor(getResources().getColor(R.color.platte_white));

        // A max of 255 keeps the progress within one byte, so the hex format below always gives
        // exactly two digits: 0 gives "00 ", 128 gives "80 " and 255 gives "FF ".
        brightnessSeekBar.setMax(255);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This fires on user drags and also when setProgress changes the value from code, as
            // the text field handler does. Each call overwrites the field with the decimal value
            // and sends the master level command at once, so a drag sends one command per progress
            // step.
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                brightnessEdtTxt.setText(String.valueOf(i));
                String command;
                // The command is the constant prefix, then the level as two uppercase hex digits
                // and a space, then a newline. For i = 200 the appended part is "C8 " followed by
                // the newline.
                command = Global.SET_GLOBAL_STATIC_MASTER_LEVEL_CMD + String.format("%02X ", i) + "\n";
                MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_GLOBAL_STATIC_MASTER_LEVEL_CMD_TYPE, command);
            }

            // Touch start and stop need no action, because every change is already sent in
            // onProgressChanged.
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        brightnessEdtTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to either a hardware Enter key event or the keyboard Done action. Other
                // actions, such as Next, go straight to the return false below.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    try {
                        // Integer.valueOf throws NumberFormatException for empty or non-numeric
                        // text such as "" or "abc". The catch below absorbs it, so the slider and
                        // the devices stay unchanged and no message appears.
                        int value = Integer.valueOf(brightnessEdtTxt.getText().toString());
                        // The range check matches the slider max: "255" is accepted, while "256"
                        // or "-3" shows the toast.
                        if (value >= 0 && value <= 255) {
                            // If the value differs from the current progress, setProgress triggers
                            // onProgressChanged, which rewrites the field and sends the same
                            // command before the send below. If the value is equal, only the send
                            // below runs.
                            brightnessSeekBar.setProgress(value);
                            String command;
                            command = Global.SET_GLOBAL_STATIC_MASTER_LEVEL_CMD + String.format("%02X ", value) + "\n";
                            MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_GLOBAL_STATIC_MASTER_LEVEL_CMD_TYPE, command);
                        } else {
                            Toast.makeText(WhiteStaticActivity.this, "Please Input Correct Number", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // of it still runs.
                return false;
            }
        });

        ((GradientDrawable) whiteStaticColorSaveBtn.getBackground()).setColor(getResources().getColor(R.color.blue_button_back));
    }

    // Interact with BLE devices
    private void registerCommunicationListener() {
        // The anonymous listener keeps a reference to this activity, which its disconnect callback
        // needs as the dialog context.
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().registerCommunicationListener(new CommunicationListener() {
            @Override
            public void onGATTConnecting(String _device) {
                Log.d(TAG, "onGATTConnecting device:" + _device);
            }

            @Override
            public void onGATTConnected(String _device) {
                Log.d(TAG, "onGATTConnected device:" + _device);
            }

            @Override
            public void onGATTDisconnecting(String _device) {
                Log.d(TAG, "onGATTDisconnecting device:" + _device);
            }

            @Override
            public void onGATTDisconnected(String _device) {
                // Every disconnect callback shows its own dialog. OK asks the manager to connect
                // the active devices again, and Ignore only closes the dialog.
                Log.d(TAG, "onGATTDisconnected device:" + _device);
                // Prompt dialog
                new AlertDialog.Builder(WhiteStaticActivity.this).setTitle(R.string.dialog_connection_problem).setMessage(R.string.txt_connection_problem).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reconnect call covers all active devices, not only the one named in
                        // _device.
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().connectActiveDevices();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }

            @Override
            public void onGATTServicesDiscovered(String _device) {
                Log.d(TAG, "onGATTServicesDiscovered device:" + _device);
            }

            @Override
            public void onCharacteristicRead(String _device, byte[] _data) {
                // new String(_data) decodes with the platform default charset, so payloads that
                // are not text appear as unreadable characters in the log.
                Log.d(TAG, "onCharacteristicRead device:" + _device + " data:" + new String(_data));
            }

            @Override
            public void onCharacteristicWriteCompleted(String _device, byte[] _data) {
                Log.d(TAG, "onCharacteristicWriteCompleted device:" + _device + " data:" + new String(_data));
            }

            @Override
            public void onDescriptorWriteCompleted(String _device) {
                Log.d(TAG, "onDescriptorWriteCompleted device:" + _device);
            }

            @Override
            public void onCharacteristicChanged(String _device, byte[] _data) {
                Log.d(TAG, "onCharacteristicChanged device:" + _device + " data:" + new String(_data));
            }
        });
    }

    @OnClick(R.id.img_back)
    protected void onClickBackImageView() {
        // Back returns to the colour direct screen beneath; each forward press starts a new
        // activity instance and does not finish this one.
        finish();
    }

    /**
     * Behaves the same as the back image.
     */
    @OnClick(R.id.txt_back)
    protected void onClickBackTextView() {
        finish();
    }

    @OnClick(R.id.img_forward)
    protected void onClickForwardImageView() {
        // GroupActivity is pushed on top, and this instance stays in the back stack with its
        // selection and flag still set for as long as it is not destroyed.
        Intent intent = new Intent(WhiteStaticActivity.this, GroupActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.txt_forward)
    protected void onClickForwardTextView() {
        // Behaves the same as the forward image, and each repeated press starts another
        // GroupActivity.
        Intent intent = new Intent(WhiteStaticActivity.this, GroupActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btn_whitestatic_color_1)
    protected void onClickWhiteStaticColorBtn1() {
        // The previously selected button is looked up before the index changes. On the first click
        // the index is -1, so the lookup returns null and nothing is reset.
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        // Sending happens before the index update and the highlight. During the pause inside
        // sendCommand the old button is already reset, but the new one is not yet highlighted.
        sendCommand(1);
        // Clicking the preset that is already selected resets and then re-highlights the same
        // button, and sends the commands again.
        mCurSelWhiteStatic = 1;

        // The highlight uses the select colour with white text, the reverse of the reset to a
        // white background with black text above.
        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_2)
    protected void onClickWhiteStaticColorBtn2() {
        // Same sequence as preset 1, with index 2: reset the old button, send, store the index,
        // highlight.
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        // Index 2 reaches the selector command as "02 ".
        sendCommand(2);
        mCurSelWhiteStatic = 2;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_3)
    protected void onClickWhiteStaticColorBtn3() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        sendCommand(3);
        mCurSelWhiteStatic = 3;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_4)
    protected void onClickWhiteStaticColorBtn4() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        sendCommand(4);
        mCurSelWhiteStatic = 4;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_5)
    protected void onClickWhiteStaticColorBtn5() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        // Index 5 is sent as "05 ", and afterwards only button 5 shows the select colour.
        sendCommand(5);
        mCurSelWhiteStatic = 5;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_6)
    protected void onClickWhiteStaticColorBtn6() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        sendCommand(6);
        mCurSelWhiteStatic = 6;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_7)
    protected void onClickWhiteStaticColorBtn7() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        sendCommand(7);
        mCurSelWhiteStatic = 7;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_8)
    protected void onClickWhiteStaticColorBtn8() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        // Index 8 is sent as "08 ". If preset 3 was selected before, button 3 returns to white
        // before this send.
        sendCommand(8);
        mCurSelWhiteStatic = 8;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_9)
    protected void onClickWhiteStaticColorBtn9() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        sendCommand(9);
        mCurSelWhiteStatic = 9;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_10)
    protected void onClickWhiteStaticColorBtn10() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }


        // Index 10 is formatted as "0A ", so the device receives the index in hex, not as decimal
        // digits.
        sendCommand(10);
        mCurSelWhiteStatic = 10;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_11)
    protected void onClickWhiteStaticColorBtn11() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        sendCommand(11);
        mCurSelWhiteStatic = 11;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_color_12)
    protected void onClickWhiteStaticColorBtn12() {
        Button curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.white));
            curBtn.setTextColor(getResources().getColor(R.color.black));
        }

        // Index 12 formats as "0C ", the highest value these buttons send.
        sendCommand(12);
        mCurSelWhiteStatic = 12;

        curBtn = getCurSelectWhiteStaticButton(mCurSelWhiteStatic);
        if (curBtn != null) {
            ((GradientDrawable) curBtn.getBackground()).setColor(getResources().getColor(R.color.select));
            curBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @OnClick(R.id.btn_whitestatic_save)
    protected void onClickWhiteStaticSaveBtn() {
        //Prompt dialog
        new AlertDialog.Builder(this).setTitle(R.string.dialog_save_white_static_color).setMessage(R.string.txt_save_white_static_color)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes sends the power-up command constant as it is, with no value or
                        // newline appended here, to every active device. No only dismisses the
                        // dialog.
                        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_CURRENT_MODE_POWERUP_CMD_TYPE, Global.SET_CURRENT_MODE_POWERUP_CMD);

                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    // Command to turn on lamp <Static White>
    // 2nd command set:{Sm0000A} command, {Sw000Nr} command
    private void sendCommand(int _value) {
        String strCommand;

        // Only the first preset click of this instance enters this block. It sends the white
        // static mode command three times in a row before any selector command, then sets the flag
        // so later clicks skip the block.
        if (!mbFirstSendCommand) {
            MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE, Global.SET_MODE_WHITE_STATIC_CMD);
            MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE, Global.SET_MODE_WHITE_STATIC_CMD);
            MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_MODE_CMD_TYPE, Global.SET_MODE_WHITE_STATIC_CMD);
            mbFirstSendCommand = true;
        }
        // _value is the 1-based preset index. For 7 the command is the selector prefix, then "07
        // ", then a newline.
        strCommand = Global.SET_STATIC_STANDARD_WHITE_SELECTOR_CMD + String.format("%02X ", (_value)) + "\n";
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_STATIC_STANDARD_WHITE_SELECTOR_CMD_TYPE, strCommand);
        try {
            // The same selector command is sent twice, a command period apart. The pause blocks
            // the calling thread, and click handlers run this on the UI thread, so the screen does
            // not respond for that time.
            Thread.sleep(Global.SEND_COMMAND_PERIOD);
        } catch (InterruptedException e) {
            // On interruption the stack trace is printed and the second send still runs, with the
            // pause cut short.
            e.printStackTrace();
        }
        // This is identical to the first selector send, and the mode command is not repeated here.
        MainApplication.getMainApplicationInstance().getMainApplicationBleManager().sendCommandToActiveDevices(Global.MAIN_CMD_TYPE.SET, Global.SUB_CMD_TYPE.SET_STATIC_STANDARD_WHITE_SELECTOR_CMD_TYPE, strCommand);
    }

    /**
     * Maps a 1-based index to its preset button. Any other value, including the initial -1, falls
     * to the empty default and returns null, which each caller checks before touching the button.
     */
    private Button getCurSelectWhiteStaticButton(int _index) {
        Button curButton = null;
        switch (_index) {
            case 1:
                curButton = whiteStaticColorBtn1;
                break;
            case 2:
                curButton = whiteStaticColorBtn2;
                break;
            case 3:
                curButton = whiteStaticColorBtn3;
                break;
            case 4:
                curButton = whiteStaticColorBtn4;
                break;
            case 5:
                curButton = whiteStaticColorBtn5;
                break;
            case 6:
                curButton = whiteStaticColorBtn6;
                break;
            case 7:
                curButton = whiteStaticColorBtn7;
                break;
            case 8:
                curButton = whiteStaticColorBtn8;
                break;
            case 9:
                curButton = whiteStaticColorBtn9;
                break;
            case 10:
                curButton = whiteStaticColorBtn10;
                break;
            case 11:
                curButton = whiteStaticColorBtn11;
                break;
            case 12:
                curButton = whiteStaticColorBtn12;
                break;
            default:
        }
        return curButton;
    }
}
